/*
 * Type names that match the strings UdpClient sends and that the receive handler compares with
 * each array's third element.
 */
package com.telvinex.network;

public interface XyjpushDataType {
	public static final String REGISTER = "register";
	public static final String PING = "ping";
	public static final String FORWARD= "forward";
	public static final String KICK = "kick";
	public static final String FORWARDBACK = "forwardback";
}
