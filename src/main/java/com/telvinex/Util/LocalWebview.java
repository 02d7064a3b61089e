package com.telvinex.Util;

/**
 * Whether the web views currently block network images while a page loads.
 */
public class LocalWebview {
	private static Boolean blockLoadingNetworkImage = null;

	public static Boolean getblockLoadingNetworkImage() {
		return blockLoadingNetworkImage;
	}

	public static void setblockLoadingNetworkImage(Boolean block) {
		blockLoadingNetworkImage = block;
	}
}
