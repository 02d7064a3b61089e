// Stand-in for the Alipay SDK's environment switch (no registry serves the SDK): remembers which Alipay
// environment payments are meant for; PayTask names it in its reply.
package com.alipay.sdk.app;

public class EnvUtils {

	public enum EnvEnum {
		ONLINE, SANDBOX
	}

	private static EnvEnum env = EnvEnum.ONLINE;

	public static void setEnv(EnvEnum e) {
		env = e;
	}

	static boolean isSandbox() {
		return env == EnvEnum.SANDBOX;
	}
}
