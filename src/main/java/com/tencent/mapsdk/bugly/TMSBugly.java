/*
 * Implements rd by forwarding to the CrashReport library. init sets up and starts crash reporting,
 * setSceneParam attaches a scene tag and key-value data to later reports, and close shuts the
 * library down. init has to run first, because it stores the Context that setSceneParam uses.
 */
package com.tencent.mapsdk.bugly;

import android.content.Context;

import androidx.annotation.Keep;

import com.tencent.bugly.tmsdk.crashreport.CrashReport;
import com.tencent.mapsdk.internal.rd;
import com.tencent.mapsdk.internal.rh;

import java.util.Map;
import java.util.Set;

/**
 * TMS Bugly错误收集
 */
@Keep
public class TMSBugly implements rd {

    /**
     * 上下文参数
     */
    public Context mContext;

    @Override
    public void close() {
        CrashReport.closeBugly();
    }

    @Override
    public void init(Context context, String channel) {
        // Kept for setSceneParam, which passes it to each CrashReport call.
        mContext = context;
        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
        userStrategy.setAppChannel(rh.a(channel));
        userStrategy.setAppVersion(rh.a());
        userStrategy.setAppPackageName(mContext.getPackageName());
        // These settings are applied before initCrashReport, which starts collection with the
        // UserStrategy built above.
        CrashReport.setHandleNativeCrashInJava(true);
        CrashReport.setIsDevelopmentDevice(context, rh.d);
        CrashReport.setSdkExtraData(context, rh.m, rh.a());
        CrashReport.initCrashReport(context, rh.l, rh.d, userStrategy);
    }

    @Override
    public void setSceneParam(int id, Map<String, String> data) {
        CrashReport.setUserSceneTag(mContext, id);
        // A null or empty map only sets the scene tag; otherwise each entry is stored as one
        // user-data pair under its own key.
        if (data != null && !data.isEmpty()) {
            Set<Map.Entry<String, String>> entries = data.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                CrashReport.putUserData(mContext, entry.getKey(), entry.getValue());
            }
        }
    }

}
