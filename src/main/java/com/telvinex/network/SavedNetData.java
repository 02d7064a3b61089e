package com.telvinex.network;

import android.os.Parcel;
import android.os.Parcelable;

public class SavedNetData implements Parcelable{

	private String savedUrl;

	public String getSavedUrl() {
		return savedUrl;
	}

	public void setSavedUrl(String savedUrl) {
		this.savedUrl = savedUrl;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(savedUrl);
	}

    public static final Parcelable.Creator<SavedNetData> CREATOR = new Creator<SavedNetData>() { 
    	
        @Override
      public SavedNetData createFromParcel(Parcel in) {
    	  SavedNetData savednetdata = new SavedNetData();
    	  savednetdata.savedUrl = in.readString();
          return savednetdata;
      }

        @Override
      public SavedNetData[] newArray(int size) {
          return new SavedNetData[size];
      }
  };
}
