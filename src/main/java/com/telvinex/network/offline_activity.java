package com.telvinex.network;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

/**
 * Offline screen. Opened with "savednetdata" (a page that failed or started offline) or with
 * "appdata" = "networkmust" (start-up settings could not load); retry reopens WelcomeViewPager,
 * with the saved page when there is one, once the network is back.
 */
public class offline_activity extends Activity {
	private SavedNetData savednetdata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline);
		app.getInstance().addActivity(this);
		savednetdata = getIntent().getParcelableExtra("savednetdata");
		Button retry = findViewById(R.id.offline_retry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!network.isNetworkConnected(offline_activity.this)) {
					Toast.makeText(offline_activity.this, "网络仍不可用，请检查网络设置", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(offline_activity.this, WelcomeViewPager.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				if (savednetdata != null && savednetdata.getSavedUrl() != null && savednetdata.getSavedUrl().length() > 0) {
					// WelcomeViewPager and FragmentAdapter.webviewInit load this page.
					intent.putExtra("savednetdata", savednetdata);
				}
				startActivity(intent);
				finish();
			}
		});
	}
}
