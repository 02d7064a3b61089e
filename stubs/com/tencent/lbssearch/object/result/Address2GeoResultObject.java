// Stand-in for the Tencent search SDK's address lookup reply (no registry serves the SDK): result is null
// when no place was found, else result.location holds its latitude and longitude.
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.BaseObject;

public class Address2GeoResultObject extends BaseObject {

	public Result result;

	public static class Result {
		public LatLng location;
	}

	public static class LatLng {
		public double lat;
		public double lng;
	}
}
