package com.telvinex.smartgas.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/*
  此类用于支付完成回调，包名必须是”应用包名.wxapi” 即：
 com.telvinex.smartgas.wxapi，类名必须是：WXPayEntryActivity
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
