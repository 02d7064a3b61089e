// Stand-in for the Tencent location SDK's TencentLocation (no registry serves the SDK): one position fix and
// its address, as TencentLocationManager hands it to listeners.
package com.tencent.map.geolocation;

public interface TencentLocation {

	int ERROR_OK = 0;

	double getLatitude();

	double getLongitude();

	String getAddress();

	String getNation();

	String getProvince();

	String getCity();

	String getDistrict();

	String getStreet();
}
