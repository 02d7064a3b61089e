// Stand-in for the Tencent location SDK's listener (no registry serves the SDK): receives each fix from
// TencentLocationManager (error TencentLocation.ERROR_OK or an error code with its reason) and status changes.
package com.tencent.map.geolocation;

public interface TencentLocationListener {

	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
