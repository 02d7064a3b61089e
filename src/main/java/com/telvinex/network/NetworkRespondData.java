/*
 * Parcelable pair of a status int and a response string. writeToParcel and CREATOR must keep the
 * same field order, the int and then the string, or unparceled objects get wrong values.
 */
package com.telvinex.network;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkRespondData implements Parcelable{

	private int isOk;
	private String resData;
	public int getIsOk() {
		return isOk;
	}

	public void setIsOk(int isOk) {
		this.isOk = isOk;
	}

	public String getResData() {
		return resData;
	}

	public void setResData(String resData) {
		this.resData = resData;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isOk);
		dest.writeString(resData);
	}

    public static final Parcelable.Creator<NetworkRespondData> CREATOR = new Creator<NetworkRespondData>() { 
    	
        @Override
      public NetworkRespondData createFromParcel(Parcel in) {
    	  // Must mirror writeToParcel: isOk is read first, then resData.
    	  NetworkRespondData networkresponddata = new NetworkRespondData();
    	  networkresponddata.isOk = in.readInt();
    	  networkresponddata.resData = in.readString();
          return networkresponddata;
      }

        @Override
      public NetworkRespondData[] newArray(int size) {
          return new NetworkRespondData[size];
      }
  };
}
