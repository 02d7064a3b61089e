/*
 * Plain holder for the signed-in user's identity fields, filled through setters. Only cuserid and
 * key can be read back. The other four fields have setters but no getters, so they are write-only
 * from outside.
 */
package com.telvinex.Util;

/**
 * The signed-in user; key is the pay key that UdpClient fetches from the backend (Member/getMyKey).
 */
public class BaseUser {
	private String cuserid;
	private String userno;
	private String username;
	private String identifier;
	private String usersig;
	private String key;

	public String getCuserid() {
		return cuserid;
	}

	public void setCuserid(String cuserid) {
		this.cuserid = cuserid;
	}

	public void setUserno(String userno) {
		this.userno = userno;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setUsersig(String usersig) {
		this.usersig = usersig;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
