/*
 * Callback contract that takes a command string and a status TextView and returns a boolean.
 */
package com.telvinex.network;

import android.widget.TextView;

public interface IHandler {
	public boolean receive(String cmd, TextView statusTextView);
}
