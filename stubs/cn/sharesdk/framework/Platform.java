// Stand-in for ShareSDK's Platform (no registry serves the SDK): here only the name of where a share went.
package cn.sharesdk.framework;

public class Platform {

	private String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
