/*
 * Parcelable holder for one string, appCon, so it can travel in an Intent or Bundle. writeToParcel
 * writes that single field and CREATOR reads it back.
 */
package com.telvinex.network;

import android.os.Parcel;
import android.os.Parcelable;

public class AppConnData implements Parcelable{

	private String appCon;

	public String getAppCon() {
		return appCon;
	}

	public void setAppCon(String appCon) {
		this.appCon = appCon;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appCon);
	}

    public static final Parcelable.Creator<AppConnData> CREATOR = new Creator<AppConnData>() { 
    	
        @Override
      public AppConnData createFromParcel(Parcel in) {
    	  // Reads fields in the order writeToParcel wrote them; here that is just one string,
    	  // which may be null.
    	  AppConnData appconndata = new AppConnData();
    	  appconndata.appCon = in.readString();
          return appconndata;
      }

        @Override
      public AppConnData[] newArray(int size) {
          return new AppConnData[size];
      }
  };
}
