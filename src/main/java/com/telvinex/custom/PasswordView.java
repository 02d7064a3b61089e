package com.telvinex.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvinex.Util.HttpProcessor;
import com.telvinex.pay.Paymentcode;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Pay box of Paymentcode: shows the POS scan order and takes the 6-digit pay password from its own
 * keypad. The 6th digit confirms the order with the backend.
 */
public class PasswordView extends LinearLayout {
	private static final int[] KEYS = {R.id.pwd_key0, R.id.pwd_key1, R.id.pwd_key2, R.id.pwd_key3, R.id.pwd_key4,
			R.id.pwd_key5, R.id.pwd_key6, R.id.pwd_key7, R.id.pwd_key8, R.id.pwd_key9};
	private static final int[] BOXES = {R.id.pwd_box1, R.id.pwd_box2, R.id.pwd_box3, R.id.pwd_box4, R.id.pwd_box5, R.id.pwd_box6};
	private TextView payinfoText;
	private StringBuilder pwd = new StringBuilder();
	private Map payinfo;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public PasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_password, this, true);
		payinfoText = findViewById(R.id.pwd_payinfo);
		for (int i = 0; i < KEYS.length; i++) {
			final String digit = String.valueOf(i);
			findViewById(KEYS[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Six digits mean the order is being confirmed: further keys wait for the reply.
					if (pwd.length() < 6) {
						pwd.append(digit);
						showBoxes();
						if (pwd.length() == 6) {
							confirm(payinfo.get("ID").toString(), pwd.toString());
						}
					}
				}
			});
		}
		findViewById(R.id.pwd_key_del).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pwd.length() > 0 && pwd.length() < 6) {
					pwd.deleteCharAt(pwd.length() - 1);
					showBoxes();
				}
			}
		});
	}

	/**
	 * The order as Paymentcode.checkPosScan read it (string values); MONEY is shown when present.
	 */
	public void setPayinfo(Map map) {
		payinfo = map;
		String info = map.get("CODETYPE") + "\n订单号：" + map.get("CODE");
		if (map.get("MONEY") != null) {
			info = info + "\n金额：" + map.get("MONEY") + "元";
		}
		payinfoText.setText(info + "\n请输入6位支付密码");
		clear();
	}

	private void clear() {
		pwd.setLength(0);
		showBoxes();
	}

	private void showBoxes() {
		for (int i = 0; i < BOXES.length; i++) {
			((TextView) findViewById(BOXES[i])).setText(i < pwd.length() ? "●" : "");
		}
	}

	private void confirm(final String id, final String paypwd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				boolean ok = false;
				try {
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					nvps.add(new BasicNameValuePair("xyjJspname", "PayByPosScan"));
					nvps.add(new BasicNameValuePair("xyjid", "appConfirmPosScanPayOrder"));
					nvps.add(new BasicNameValuePair("id", id));
					nvps.add(new BasicNameValuePair("userid", app.getInstance().getLoginuser().getCuserid()));
					nvps.add(new BasicNameValuePair("paypwd", paypwd));
					String response = HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), nvps);
					JSONArray jsonResult = (JSONArray) new JSONTokener(response).nextValue();
					ok = jsonResult.getString(0).equals("true");
					msg = ok ? "支付成功" : jsonResult.getString(1);
				} catch (Exception e) {
					// No reply or not a JSON array.
					e.printStackTrace();
					msg = "支付失败，请重试";
				}
				final boolean okF = ok;
				final String msgF = msg;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (okF) {
							Paymentcode.popupWindow.dismiss();
						}
						clear();
						Toast.makeText(getContext(), msgF, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
