// Stand-in for the Tencent location SDK's manager (no registry serves the SDK). It hands on to the device:
// Android's LocationManager gives the last known fix (GPS, then network, then passive) and Geocoder the
// address where it answers. Fixes are looked up off the main thread and delivered on the main looper,
// again every interval, until removeUpdates.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TencentLocationManager {

	private static final int ERROR_NO_FIX = 1;
	// the status code the listeners read as "permission denied"
	private static final int ERROR_PERMISSION = 2;

	private static TencentLocationManager instance;

	private Context context;
	private Handler main = new Handler(Looper.getMainLooper());
	private Map<TencentLocationListener, TencentLocationRequest> requests = new ConcurrentHashMap<TencentLocationListener, TencentLocationRequest>();

	private TencentLocationManager(Context context) {
		this.context = context.getApplicationContext();
	}

	// one manager per application: a new application (a restarted app) gets a new one
	public static synchronized TencentLocationManager getInstance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new TencentLocationManager(context);
		}
		return instance;
	}

	public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
		main.removeCallbacksAndMessages(listener);
		requests.put(listener, request);
		lookUp(request, listener);
		// This stub always returns 0, even when location permission is missing. The Tencent SDK
		// returns a nonzero code when it cannot start, for example on a key or manifest problem.
		// Here a missing permission shows up later, through deliver.
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		requests.remove(listener);
		main.removeCallbacksAndMessages(listener);
	}

	private void lookUp(final TencentLocationRequest request, final TencentLocationListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DeviceLocation found = locate(request.getRequestLevel() > 0);
				main.post(new Runnable() {
					@Override
					public void run() {
						deliver(request, listener, found);
					}
				});
			}
		}).start();
	}

	private void deliver(final TencentLocationRequest request, final TencentLocationListener listener, DeviceLocation found) {
		if (requests.get(listener) != request) {
			return; // removed or replaced meanwhile
		}
		if (found.error == ERROR_PERMISSION) {
			listener.onStatusUpdate(LocationManager.GPS_PROVIDER, ERROR_PERMISSION, found.reason);
		}
		listener.onLocationChanged(found, found.error, found.reason);
		if (requests.get(listener) == request) {
			main.postAtTime(new Runnable() {
				@Override
				public void run() {
					lookUp(request, listener);
				}
			}, listener, SystemClock.uptimeMillis() + request.getInterval());
		}
	}

	private DeviceLocation locate(boolean withAddress) {
		DeviceLocation found = new DeviceLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			// This stub requests no fresh position. It only reads each provider's last known fix,
			// so a device with no cached fix gets ERROR_NO_FIX every interval. The Tencent SDK
			// works out a new position itself.
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
				if (fix == null) {
					fix = lm.getLastKnownLocation(provider);
				}
			}
		} catch (SecurityException e) {
			found.error = ERROR_PERMISSION;
			found.reason = "定位权限被禁用";
			return found;
		}
		if (fix == null) {
			found.error = ERROR_NO_FIX;
			found.reason = "暂无位置信息，请打开定位服务后重试";
			return found;
		}
		found.error = TencentLocation.ERROR_OK;
		found.reason = "";
		found.latitude = fix.getLatitude();
		found.longitude = fix.getLongitude();
		if (withAddress) {
			try {
				List<Address> list = new Geocoder(context).getFromLocation(found.latitude, found.longitude, 1);
				if (list != null && !list.isEmpty()) {
					Address a = list.get(0);
					found.address = text(a.getAddressLine(0));
					found.nation = text(a.getCountryName());
					found.province = text(a.getAdminArea());
					found.city = text(a.getLocality());
					found.district = text(a.getSubLocality());
					found.street = text(a.getThoroughfare());
				}
			} catch (IOException e) {
				// no geocoding service on this device: the address fields stay empty
			}
		}
		return found;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private static class DeviceLocation implements TencentLocation {
		int error;
		String reason;
		double latitude;
		double longitude;
		String address = "";
		String nation = "";
		String province = "";
		String city = "";
		String district = "";
		String street = "";

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public String getAddress() {
			return address;
		}

		public String getNation() {
			return nation;
		}

		public String getProvince() {
			return province;
		}

		public String getCity() {
			return city;
		}

		public String getDistrict() {
			return district;
		}

		public String getStreet() {
			return street;
		}
	}
}
