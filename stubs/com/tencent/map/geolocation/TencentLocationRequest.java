// Stand-in for the Tencent location SDK's request (no registry serves the SDK): how often to deliver a fix,
// and the level: 0 coordinates only, above 0 also the address.
package com.tencent.map.geolocation;

public class TencentLocationRequest {

	private int requestLevel = 0;
	private long interval = 10000;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int requestLevel) {
		this.requestLevel = requestLevel;
		return this;
	}

	public TencentLocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}

	int getRequestLevel() {
		return requestLevel;
	}

	long getInterval() {
		return interval;
	}
}
