/*
 * Pairs a web view with a text flag and a pager tab index, so WaitWebviewHelper can hand out a
 * wait fragment's view together with its pager position.
 */
package com.telvinex.Util;

import com.telvinex.custom.XyjWebView;

public class WaitviewObj {
	public WaitviewObj(XyjWebView webshow, String flag, int tab) {
		this.webshow = webshow;
		this.flag = flag;
		this.tab = tab;
	}
	private XyjWebView webshow;
	private String flag;
	private int tab;
	public XyjWebView getWebshow() {
		return webshow;
	}
	public void setWebshow(XyjWebView webshow) {
		this.webshow = webshow;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public int getTab() {
		return tab;
	}
	public void setTab(int tab) {
		this.tab = tab;
	}

}
