/*
 * Hands out the four wait-fragment web views one at a time from a single shared instance, keeping
 * CurrentWait as the index of the view in use. getNextWaitviewObj steps forward and, once all
 * views are in use, rotates the list to reuse the oldest view after blanking it.
 * getPrevWaitviewObj blanks the current view and steps back, returning tab_nav once the index
 * falls below zero. setTab_nav must run first, because it fills the list and resets the index.
 */
package com.telvinex.Util;

import com.telvinex.startopening.Wait1Fragment;
import com.telvinex.startopening.Wait2Fragment;
import com.telvinex.startopening.Wait3Fragment;
import com.telvinex.startopening.Wait4Fragment;
import com.telvinex.startopening.WelcomeViewPager;

import java.util.ArrayList;
import java.util.List;

public class WaitWebviewHelper {

	private List<WaitviewObj> WaitWebviews = new ArrayList<WaitviewObj>();

	/**
	 * Index into WaitWebviews of the view last handed out; -1 means none is in use and tab_nav is
	 * current.
	 */
	private int CurrentWait = -1;

	private static WaitWebviewHelper instance;

	private WaitviewObj tab_nav;

	public static WaitWebviewHelper getInstance() {
		if (instance == null) {
			instance = new WaitWebviewHelper();
		}
		return instance;
	}

	public WaitviewObj getNextWaitviewObj() {
		WaitviewObj obj = null;

		// Trace with four views [A,B,C,D]: calls one to four return A to D at indexes 0 to 3; the
		// fifth reaches 4, drops back to 3, reorders the list to [B,C,D,A] and returns A after
		// blanking it.
		CurrentWait++;
		if (CurrentWait == WaitWebviews.size()) {
			CurrentWait--;

			// every wait view is in use: reuse the first one after blanking it
			{
				List<WaitviewObj> rotated = new ArrayList<WaitviewObj>();
				for (int i = 1; i < WaitWebviews.size(); i++) {
					rotated.add(WaitWebviews.get(i));
				}
				// With an empty list the index is back at -1 and null is returned.
				if (WaitWebviews.size() == 0) {
					return null;
				}
				rotated.add(WaitWebviews.get(0));
				obj = WaitWebviews.get(0);
				WaitWebviews = rotated;
				if (obj != null && obj.getWebshow() != null) {
					obj.getWebshow().loadUrl(Constant.blankpage);
					
					try {
						// Blocks the calling thread for 70 ms after starting the blank-page load.
						Thread.sleep(70);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		} else {
			obj = WaitWebviews.get(CurrentWait);
		}

		return obj;
	}

	public WaitviewObj getPrevWaitviewObj() {
		WaitviewObj obj = null;
		// The view being left is blanked before the index moves back.
		if (CurrentWait > -1) {
			WaitviewObj prevobj = WaitWebviews.get(CurrentWait);
			if (prevobj != null && prevobj.getWebshow() != null) {
				prevobj.getWebshow().loadUrl(Constant.blankpage);
				
				try {
					Thread.sleep(70);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		CurrentWait--;
		// From index 0 or below, the index is clamped at -1 and tab_nav is returned instead of a
		// wait view.
		if (CurrentWait <= -1) {
			CurrentWait = -1;
			obj = tab_nav;
		} else {
			obj = WaitWebviews.get(CurrentWait);
		}
	
		return obj;
	}
	
	/**
	 * Replaces the list contents but leaves CurrentWait unchanged, so it can point past the new
	 * list's end.
	 */
	public void setWaitWebviews(List<WaitviewObj> waitWebviews) {
		WaitWebviews.clear();
		WaitWebviews.addAll(waitWebviews);
	}

	public WaitviewObj getTab_nav() {
		return tab_nav;
	}

	/**
	 * Reads each wait fragment's static webshow field at call time, so those fields must be set
	 * before this runs.
	 */
	public void setTab_nav(WaitviewObj tab_nav) {
		this.tab_nav = tab_nav;
    	WaitWebviews.clear();
    	CurrentWait = -1;
    	WaitWebviews.add(new WaitviewObj(Wait1Fragment.webshow, "Wait1Fragment", WelcomeViewPager.TAB_WAIT1));
    	WaitWebviews.add(new WaitviewObj(Wait2Fragment.webshow, "Wait2Fragment", WelcomeViewPager.TAB_WAIT2));
    	WaitWebviews.add(new WaitviewObj(Wait3Fragment.webshow, "Wait3Fragment", WelcomeViewPager.TAB_WAIT3));
    	WaitWebviews.add(new WaitviewObj(Wait4Fragment.webshow, "Wait4Fragment", WelcomeViewPager.TAB_WAIT4));

	}
}
