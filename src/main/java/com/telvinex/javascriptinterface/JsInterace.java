/*
 * Holds the JavaScript URL strings that native code loads into the web view. Each one calls a
 * method on the page's window.JsInterace object.
 */
package com.telvinex.javascriptinterface;

public interface JsInterace {
	
	public static final String prefix ="javascript:window.JsInterace.";
	
	public static final String shareCancleBack = prefix+"sharecancleback()";
	public static final String shareSuccessBack = prefix+"sharesuccessback()";
	public static final String shareErrorBack = prefix+"shareerrorback()";
	public static final String againload = prefix+"againload()";
	public static final String callbackInputFileBtnPath = prefix+"callbackInputFileBtnPath('file://{path}')";
	/**
	 * Callers swap the {data} or {path} placeholder with String.replace. The receive handler
	 * escapes data first because it lands inside a single-quoted JavaScript string.
	 */
	public static final String recvMsg = prefix+"recvMsg('{data}')";
	public static final String forward_back = prefix+"forward_back('{data}')";
	public static final String forward_recv = prefix+"forward_recv('{data}')";
	public static final String vue_back = prefix+"vue_back()";
}
