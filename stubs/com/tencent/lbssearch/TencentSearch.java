// Stand-in for the Tencent search SDK (no registry serves the SDK). address2geo hands on to Android's Geocoder
// off the caller's thread (its listener form from Android 13, else a background thread): a place found ->
// onSuccess with result.location, none -> onSuccess with result null, no geocoding service -> onFailure.
package com.tencent.lbssearch;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.object.param.Address2GeoParam;
import com.tencent.lbssearch.object.result.Address2GeoResultObject;

import java.io.IOException;
import java.util.List;

public class TencentSearch {

	private Context context;

	public TencentSearch(Context context) {
		this.context = context.getApplicationContext();
	}

	public void address2geo(Address2GeoParam param, final HttpResponseListener listener) {
		final String name = (param.getRegion() == null ? "" : param.getRegion()) + param.getAddress();
		final Geocoder geocoder = new Geocoder(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
				@Override
				public void onGeocode(List<Address> found) {
					answer(found, listener);
				}

				@Override
				public void onError(String message) {
					listener.onFailure(-1, message, new IOException(message));
				}
			});
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					answer(geocoder.getFromLocationName(name, 1), listener);
				} catch (IOException e) {
					listener.onFailure(-1, e.getMessage(), e);
				}
			}
		}).start();
	}

	private static void answer(List<Address> found, HttpResponseListener listener) {
		Address2GeoResultObject reply = new Address2GeoResultObject();
		if (found != null && !found.isEmpty()) {
			reply.result = new Address2GeoResultObject.Result();
			reply.result.location = new Address2GeoResultObject.LatLng();
			reply.result.location.lat = found.get(0).getLatitude();
			reply.result.location.lng = found.get(0).getLongitude();
		}
		listener.onSuccess(0, reply);
	}
}
