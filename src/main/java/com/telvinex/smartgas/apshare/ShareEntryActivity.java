/*
 * Adds no behaviour to ShareSDK's Alipay handler activity; it only subclasses it in this package.
 */
package com.telvinex.smartgas.apshare;

import cn.sharesdk.alipay.utils.AlipayHandlerActivity;

public class ShareEntryActivity extends AlipayHandlerActivity {
	
}
