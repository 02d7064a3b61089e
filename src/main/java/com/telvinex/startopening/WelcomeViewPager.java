/*
 * Hosts the app's tabbed shell. It is a pager of web-view fragments with a bottom tab bar and a
 * back bar, plus the bridge that returns scan, file, camera, location, recording and download
 * results to the web page. onCreate binds the views into static fields and registers this activity
 * as the app's web-view context, so static helpers such as setNavVisiable and tabClick can reach
 * it. It then starts a background request for startup settings, whose reply comes back through
 * WelcomeHandle on the UI thread. The field webshow1 is the shared target for every javascript:
 * URL built here: onPageSelected points it at the selected page's web view, and each result
 * handler loads into it. A file request from a page parks its callback in mUploadMsg before a
 * picker or camera starts; onActivityResult then routes by request code, and a non-null mUploadMsg
 * means the result answers that callback instead of being uploaded.
 */
package com.telvinex.startopening;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.telvinex.Util.Constant;
import com.telvinex.Util.DownloadManagerUtil;
import com.telvinex.Util.HttpProcessor;
import com.telvinex.Util.ImageUtil;
import com.telvinex.Util.UpdateAppManager;
import com.telvinex.Util.UploadUtil;
import com.telvinex.Util.UrlFilterUtil;
import com.telvinex.Util.WaitWebviewHelper;
import com.telvinex.Util.WaitviewObj;
import com.telvinex.adapter.FragmentAdapter;
import com.telvinex.custom.FixedSpeedScroller;
import com.telvinex.custom.XyjViewPager;
import com.telvinex.custom.XyjWebView;
import com.telvinex.hardware.XyjActivity;
import com.telvinex.javascriptinterface.AppInterace;
import com.telvinex.network.AppConnData;
import com.telvinex.network.NetworkRespondData;
import com.telvinex.network.SavedNetData;
import com.telvinex.network.offline_activity;
import com.telvinex.network.welcomeIntentServices;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.XyjWebChromeClient;
import com.telvinex.smartgas.app;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class WelcomeViewPager extends FragmentActivity implements XyjWebChromeClient.OpenFileChooserCallBack, EasyPermissions.PermissionCallbacks {
    /**
     * Static so the static helpers below can reach the pager without an instance; each onCreate
     * overwrites it with the newest activity's pager.
     */
    public static XyjViewPager viewPager;
    private ViewGroup viewGroup;
    private ArrayList<View> pageViews;

    /**
     * Views bound in onCreate and kept static for setNavVisiable, setTitlebarVisiable,
     * updateMsgNav and the tab handlers; they belong to whichever instance ran onCreate last.
     */
    public static View main_nav;
    public static View backbar;
    public static RadioGroup radiogroup;
    public static RadioButton main_tab_home, main_tab_1, main_tab_2, main_tab_3;
    /**
     * Badges on two tabs; updateMsgNav reads their text back as the running count while they are
     * visible, so that text must stay a plain integer.
     */
    public static TextView main_tab_new_message_tab3, main_tab_new_message_tab4;

    /**
     * String read by onPermissionsGranted after a grant: the JavaScript function name for scan
     * (code 1) and location (code 2), and the first argument to startDownload for code 5; when
     * empty, scan and location do nothing.
     */
    public static String EasyPermissionsCallback = "";

    /**
     * Web view of the page currently selected, and the target of every javascript: URL built in
     * this class; onPageSelected reassigns it, and onCreate resets it to null until a page is
     * selected.
     */
    public static XyjWebView webshow1;
    /**
     * When true, onCreate loads the URL saved in the launching intent's savednetdata extra.
     */
    public static boolean isloaddialog = false;

    /**
     * Written only when the startup request fails, as the two entries "false" and the error text.
     */
    public static List networklist = new ArrayList<>();
    /**
     * Startup reply payload parked by WelcomeHandle while no web view is selected;
     * loadParkedStartupPage consumes it and empties it.
     */
    public static String networksuccess = "";
    /**
     * Static, so the automatic update check in onCreate runs once per process rather than once per
     * activity instance.
     */
    public static boolean hasAutoCheckUpdate = false;
    /**
     * Builds the shell in an order the rest of the class relies on. The activity is registered as
     * web-view context first, because setNavVisiable and the tab handlers cast that context. Views
     * are bound before setNavVisiable(false) runs. webshow1 and networksuccess are cleared before
     * the startup request starts, so its reply either reaches a page this instance selects or is
     * parked for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
        app.getInstance().setWebviewcontext(this);
        viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.viewpagers, null);
        setContentView(viewGroup);
        viewPager = viewGroup.findViewById(R.id.viewPagers);

        backbar = viewGroup.findViewById(R.id.backbar);
        ImageButton outweb_backbtn = viewGroup.findViewById(R.id.title_back);
        outweb_backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlFilterUtil.handleBackWebview();
            }
        });
        main_nav = viewGroup.findViewById(R.id.main_nav);
        radiogroup = viewGroup.findViewById(R.id.main_tab_group);
        main_tab_home = viewGroup.findViewById(R.id.main_tab_home);
        main_tab_1 = viewGroup.findViewById(R.id.main_tab_1);
        main_tab_2 = viewGroup.findViewById(R.id.main_tab_2);
        main_tab_3 = viewGroup.findViewById(R.id.main_tab_3);
        main_tab_new_message_tab3 = viewGroup.findViewById(R.id.main_tab_new_message_tab3);
        main_tab_new_message_tab4 = viewGroup.findViewById(R.id.main_tab_new_message_tab4);
        main_tab_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClick(TAB_HOME);
            }
        });
        main_tab_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClick(TAB_1);
            }
        });
        main_tab_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClick(TAB_2);
            }
        });
        main_tab_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabClick(TAB_3);
            }
        });

        app.readConfig(getBaseContext());
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setScroll(false);
        // Keeps up to TAB_COUNT pages on each side of the current one attached, so switching tabs
        // within that range does not destroy a fragment's web view.
        viewPager.setOffscreenPageLimit(FragmentAdapter.TAB_COUNT);
        viewPager.setOnPageChangeListener(new NavigationPageChangeListener());

        // Uses webshow1 as it stands at this point, before the reset further down; with no
        // savednetdata extra nothing is loaded.
        if (isloaddialog) {
            Intent intent = getIntent();
            SavedNetData savednetdata = intent.getParcelableExtra("savednetdata");
            if (savednetdata != null) {
                webshow1.loadUrl(savednetdata.getSavedUrl());
            }
        }

        // Swaps the pager's private scroller by reflection so page changes use
        // FixedSpeedScroller's timing; if the field is missing or cannot be written, the stack
        // trace is printed and the default scroller stays.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The bottom nav stays hidden until a tab is selected; onPageSelected and tabClickAssist
        // show it again.
        setNavVisiable(false);
        webshow1 = null; // a closed pager's web view is not this one's: the reply waits for this home tab
        // Drops any reply parked by an earlier instance, so loadParkedStartupPage only sees this
        // instance's reply.
        networksuccess = "";
        // The handler is created here on the UI thread, so handleMessage runs on the UI thread
        // even though the request itself runs on a worker.
        requestStartupSetting(new WelcomeHandle(this));
        if (!hasAutoCheckUpdate) {
            hasAutoCheckUpdate = true;
            AppUpdate(this);
        }
    }
    /**
     * Fetches startup settings off the UI thread and reports to the handler. A non-empty body is
     * sent as what 3 with the raw body under XYJOK; otherwise it sends what 0 with an error text
     * under XYJERROR.
     */
    private void requestStartupSetting(final Handler welcomeHandle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The two parameters select the MobileSetting / getStartupSetting action at the
                // app's base URL.
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("xyjJspname", "MobileSetting"));
                nvps.add(new BasicNameValuePair("xyjid", "getStartupSetting"));
                // Blocks this worker thread until the request returns; the UI thread is not held.
                String response = HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), nvps);
                // obtainMessage ties the message to this handler, so sendMessage delivers it to
                // WelcomeHandle.handleMessage.
                Message msg = welcomeHandle.obtainMessage();
                // An empty body counts as a network failure, which makes WelcomeHandle open the
                // offline screen.
                if (response.length() > 0) {
                    msg.what = 3;
                    msg.getData().putString("XYJOK", response);
                } else {
                    msg.what = 0;
                    msg.getData().putString("XYJERROR", "网络连接失败");
                }
                welcomeHandle.sendMessage(msg);
            }
        }).start();
    }
    /**
     * Posts the change to the UI thread of the activity registered as web-view context, so worker
     * threads can call it; main_nav must already have been bound by onCreate.
     */
    public static void setNavVisiable(boolean visiable){
        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visiable)
                    WelcomeViewPager.main_nav.setVisibility(View.VISIBLE);
                else
                    WelcomeViewPager.main_nav.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Same pattern as setNavVisiable, for the back bar; false uses GONE, so the bar also gives up
     * its layout space.
     */
    public static void setTitlebarVisiable(boolean visiable){
        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visiable)
                    WelcomeViewPager.backbar.setVisibility(View.VISIBLE);
                else
                    WelcomeViewPager.backbar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Recomputes the two message badges on the UI thread. Type 0 sets them from integer counts in
     * map; type 1 takes each entry as a list and counts its items; type 2 reads only
     * MSG_C2C_INFO_FRIEND and MSG_GROUP_INFO. For types 1 and 2 the new numbers are added to what
     * the badges show now, while type 0 replaces it. Each key a type reads must be present, since
     * a null from map.get makes the following call throw.
     */
    public static void updateMsgNav(int type,Map map){
        //0初始,1提醒,2修改
        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All twelve counters start at zero, so a type that reads only some of them leaves
                // the rest as 0 in the sums.
                int MSG_C2C_NOTIFY=0,MSG_GROUP_NOTIFY=0,MSG_GROUP_TIPS=0,MSG_SYSTEM_NOTIFY=0,MSG_FORUM_REPLY=0,MSG_INFOR_REPLY=0,
                        MSG_YY_REPLY=0,MSG_YM_REPLY=0,MSG_RZ_REPLY=0,
                        MSG_C2C_INFO_FRIEND=0,MSG_C2C_INFO_NONE=0,MSG_GROUP_INFO=0;
                if(type==0){
                    // A value may be any object whose toString parses as an int, e.g. Integer 3 or
                    // the string "3"; anything else throws NumberFormatException.
                    MSG_C2C_NOTIFY=Integer.parseInt(map.get("MSG_C2C_NOTIFY").toString());
                    MSG_GROUP_NOTIFY=Integer.parseInt(map.get("MSG_GROUP_NOTIFY").toString());
                    MSG_GROUP_TIPS=Integer.parseInt(map.get("MSG_GROUP_TIPS").toString());
                    MSG_SYSTEM_NOTIFY=Integer.parseInt(map.get("MSG_SYSTEM_NOTIFY").toString());
                    MSG_FORUM_REPLY=Integer.parseInt(map.get("MSG_FORUM_REPLY").toString());
                    MSG_INFOR_REPLY=Integer.parseInt(map.get("MSG_INFOR_REPLY").toString());
                    MSG_YY_REPLY=Integer.parseInt(map.get("MSG_YY_REPLY").toString());
                    MSG_YM_REPLY=Integer.parseInt(map.get("MSG_YM_REPLY").toString());
                    MSG_RZ_REPLY=Integer.parseInt(map.get("MSG_RZ_REPLY").toString());
                    MSG_C2C_INFO_FRIEND=Integer.parseInt(map.get("MSG_C2C_INFO_FRIEND").toString());
                    MSG_C2C_INFO_NONE=Integer.parseInt(map.get("MSG_C2C_INFO_NONE").toString());
                    MSG_GROUP_INFO=Integer.parseInt(map.get("MSG_GROUP_INFO").toString());
                }else if(type==1){
                    // Here each value is a list, and only its size is used.
                    List MSG_C2C_NOTIFY_A=((List)map.get("MSG_C2C_NOTIFY"));
                    List MSG_GROUP_NOTIFY_A=((List)map.get("MSG_GROUP_NOTIFY"));
                    List MSG_GROUP_TIPS_A=((List)map.get("MSG_GROUP_TIPS"));
                    List MSG_SYSTEM_NOTIFY_A=((List)map.get("MSG_SYSTEM_NOTIFY"));
                    List MSG_FORUM_REPLY_A=((List)map.get("MSG_FORUM_REPLY"));
                    List MSG_INFOR_REPLY_A=((List)map.get("MSG_INFOR_REPLY"));
                    List MSG_YY_REPLY_A=((List)map.get("MSG_YY_REPLY"));
                    List MSG_YM_REPLY_A=((List)map.get("MSG_YM_REPLY"));
                    List MSG_RZ_REPLY_A=((List)map.get("MSG_RZ_REPLY"));
                    List MSG_C2C_INFO_FRIEND_A=((List)map.get("MSG_C2C_INFO_FRIEND"));
                    List MSG_C2C_INFO_NONE_A=((List)map.get("MSG_C2C_INFO_NONE"));
                    List MSG_GROUP_INFO_A=((List)map.get("MSG_GROUP_INFO"));
                    MSG_C2C_NOTIFY=MSG_C2C_NOTIFY_A.size();
                    MSG_GROUP_NOTIFY=MSG_GROUP_NOTIFY_A.size();
                    MSG_GROUP_TIPS=MSG_GROUP_TIPS_A.size();
                    MSG_SYSTEM_NOTIFY=MSG_SYSTEM_NOTIFY_A.size();
                    MSG_FORUM_REPLY=MSG_FORUM_REPLY_A.size();
                    MSG_INFOR_REPLY=MSG_INFOR_REPLY_A.size();
                    MSG_YY_REPLY=MSG_YY_REPLY_A.size();
                    MSG_YM_REPLY=MSG_YM_REPLY_A.size();
                    MSG_RZ_REPLY=MSG_RZ_REPLY_A.size();
                    MSG_C2C_INFO_FRIEND=MSG_C2C_INFO_FRIEND_A.size();
                    MSG_C2C_INFO_NONE=MSG_C2C_INFO_NONE_A.size();
                    MSG_GROUP_INFO=MSG_GROUP_INFO_A.size();
                }else if(type==2){
                    MSG_C2C_INFO_FRIEND=Integer.parseInt(map.get("MSG_C2C_INFO_FRIEND").toString());
                    MSG_GROUP_INFO=Integer.parseInt(map.get("MSG_GROUP_INFO").toString());
                }
                // The first badge sums five counters (C2C notify, group info, system notify,
                // friend and non-friend C2C info) and the second sums four reply counters; e.g.
                // type 2 with friend 2 and group 1 gives xiaoxi 3 and wo 0.
                int xiaoxi=MSG_C2C_NOTIFY+MSG_GROUP_INFO+MSG_SYSTEM_NOTIFY+MSG_C2C_INFO_FRIEND+MSG_C2C_INFO_NONE;
                int wo=MSG_RZ_REPLY+MSG_YY_REPLY+MSG_YM_REPLY+MSG_FORUM_REPLY;
                // Adds to a shown count only while that badge is visible, because a GONE badge
                // keeps its old text. Example: badge showing 4 plus a type 1 call with two
                // system-notify items gives 4 + 2 = 6.
                if(type!=0){
                    int xiaoxibase=0;
                    int wobase=0;
                    if(main_tab_new_message_tab3.getVisibility()==View.VISIBLE){
                        xiaoxibase=Integer.parseInt(main_tab_new_message_tab3.getText().toString());
                    }
                    if(main_tab_new_message_tab4.getVisibility()==View.VISIBLE){
                        wobase=Integer.parseInt(main_tab_new_message_tab4.getText().toString());
                    }
                    xiaoxi=xiaoxibase+xiaoxi;
                    wo=wobase+wo;
                }
                // A total of zero or less hides the badge instead of showing 0.
                if(xiaoxi>0){
                    main_tab_new_message_tab3.setVisibility(View.VISIBLE);
                    main_tab_new_message_tab3.setText(Integer.toString(xiaoxi));
                }else{
                    main_tab_new_message_tab3.setVisibility(View.GONE);
                }
                if(wo>0){
                    main_tab_new_message_tab4.setVisibility(View.VISIBLE);
                    main_tab_new_message_tab4.setText(Integer.toString(wo));
                }else{
                    main_tab_new_message_tab4.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * Switches the pager to one of the four main tabs and makes sure that tab's web view shows its
     * start page. For each tab it moves the pager and, when no user is logged in and the URL
     * contains Constant.mustloginstr, rewrites the URL through UrlFilterUtil.HandleUrl. It then
     * loads the URL only if the view is not already on it, shows the nav, registers the tab with
     * WaitWebviewHelper and calls againload() in webshow1. Any other tab value does nothing.
     */
    public static void tabClickAssist(int tab){
        String newurl = "";
        String jsFindData = "";
        switch (tab) {
            case TAB_HOME:
                // Animates only to a neighbouring page; farther moves jump without animation so
                // the pages between are not scrolled through. E.g. from TAB_HOME (1) to TAB_3 (4)
                // the distance is 3, so it jumps.
                if(Math.abs(viewPager.getCurrentItem()-TAB_HOME)>1){
                    viewPager.setCurrentItem(TAB_HOME,false);
                }else {
                    viewPager.setCurrentItem(TAB_HOME);
                }
                newurl = "file:///android_asset/hxsh/dist/index.html";
                if(app.getInstance().getLoginuser()==null&&newurl.contains(Constant.mustloginstr)) {
                    try {
                        // HandleUrl may throw; then the stack trace is printed and the unchanged
                        // URL is used.
                        newurl = UrlFilterUtil.HandleUrl(app.getInstance().getWebviewcontext(), newurl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                // Skips reloading a view already on this URL, so tapping the current tab keeps its
                // page state; a null getUrl, meaning nothing loaded yet, leads to a load.
                if (!(TabHome.webshow.getUrl()!=null&&TabHome.webshow.getUrl().equals(newurl))) {
                    TabHome.webshow.loadUrl(newurl);
                }
                setNavVisiable(true);
                // Registers this tab's web view, name and index with WaitWebviewHelper, matching
                // what onPageSelected registers for the same page.
                WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(TabHome.webshow, "TabHome",TAB_HOME));
                // Asks the page in webshow1 to refresh through JsInterace.againload(); webshow1 is
                // whichever view onPageSelected chose last.
                jsFindData = "javascript:window.JsInterace.againload()";
                ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
                break;
            // Same steps as TAB_HOME, for Tab1Fragment's web view and page.
            case TAB_1:
                if(Math.abs(viewPager.getCurrentItem()-TAB_1)>1){
                    viewPager.setCurrentItem(TAB_1,false);
                }else {
                    viewPager.setCurrentItem(TAB_1);
                }
                newurl = "file:///android_asset/demo.html";
                if(app.getInstance().getLoginuser()==null&&newurl.contains(Constant.mustloginstr)) {
                    try {
                        newurl = UrlFilterUtil.HandleUrl(app.getInstance().getWebviewcontext(), newurl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (!(Tab1Fragment.webshow.getUrl()!=null&&Tab1Fragment.webshow.getUrl().equals(newurl))) {
                    Tab1Fragment.webshow.loadUrl(newurl);
                }
                setNavVisiable(true);
                WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(Tab1Fragment.webshow, "Tab1Fragment",TAB_1));
                jsFindData = "javascript:window.JsInterace.againload()";
                ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
                break;
            // Same steps as TAB_HOME, for Tab2Fragment's web view and page.
            case TAB_2:
                if(Math.abs(viewPager.getCurrentItem()-TAB_2)>1){
                    viewPager.setCurrentItem(TAB_2,false);
                }else {
                    viewPager.setCurrentItem(TAB_2);
                }
                newurl = "file:///android_asset/demo.html";
                if(app.getInstance().getLoginuser()==null&&newurl.contains(Constant.mustloginstr)) {
                    try {
                        newurl = UrlFilterUtil.HandleUrl(app.getInstance().getWebviewcontext(), newurl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (!(Tab2Fragment.webshow.getUrl()!=null&&Tab2Fragment.webshow.getUrl().equals(newurl))) {
                    Tab2Fragment.webshow.loadUrl(newurl);
                }
                setNavVisiable(true);
                WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(Tab2Fragment.webshow, "Tab2Fragment",TAB_2));
                jsFindData = "javascript:window.JsInterace.againload()";
                ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
                break;
            // Same steps as TAB_HOME, for Tab3Fragment's web view and page.
            case TAB_3:
                if(Math.abs(viewPager.getCurrentItem()-TAB_3)>1){
                    viewPager.setCurrentItem(TAB_3,false);
                }else {
                    viewPager.setCurrentItem(TAB_3);
                }
                newurl = "file:///android_asset/demo.html";
                if(app.getInstance().getLoginuser()==null&&newurl.contains(Constant.mustloginstr)) {
                    try {
                        newurl = UrlFilterUtil.HandleUrl(app.getInstance().getWebviewcontext(), newurl);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                if (!(Tab3Fragment.webshow.getUrl()!=null&&Tab3Fragment.webshow.getUrl().equals(newurl))) {
                    Tab3Fragment.webshow.loadUrl(newurl);
                }
                setNavVisiable(true);
                WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(Tab3Fragment.webshow, "Tab3Fragment",TAB_3));
                jsFindData = "javascript:window.JsInterace.againload()";
                ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
                break;
        }
    }
    /**
     * Entry point for the four tab buttons; all work happens in tabClickAssist.
     */
    public static void tabClick(int tab){
        tabClickAssist(tab);
    }
    /**
     * Pager positions as onPageSelected handles them: 0 is the welcome page, 1 to 4 are the tabbed
     * pages, and 5 to 8 are the wait pages, which have no tab button.
     */
    public static final int TAB_WELCOME = 0;
    public static final int TAB_HOME = 1;
    public static final int TAB_1 = 2;
    public static final int TAB_2 = 3;
    public static final int TAB_3 = 4;
    public static final int TAB_WAIT1 = 5;
    public static final int TAB_WAIT2 = 6;
    public static final int TAB_WAIT3 = 7;
    public static final int TAB_WAIT4 = 8;


    /************************多媒体交互部分**************************/
    public static ValueCallback<Uri> mUploadMsg = null;    //定义参数，用于处理图片返回

    /**
     * The intent last started for a pick or capture; ImageUtil.retrievePath receives it along with
     * the result to resolve the file path.
     */
    public static Intent mSourceIntent = null;


    /**
     * Activity request codes for startActivityForResult and the dispatch in onActivityResult;
     * onPermissionsGranted also starts the scanner with code 1.
     */
    public static final int REQUEST_CODE_SCAN_AFTER = 1;   //二维码回调相关
    public static final int REQUEST_CODE_PICK_IMAGE = 2;    //图片返回
    public static final int REQUEST_CODE_IMAGE_CAPTURE = 3; //拍照返回
    public static final int REQUEST_CODE_MOVIE_CAPTURE = 4; //录制视频返回

    /**
     * Last scroll state from onPageScrollStateChanged; onPageScrolled corrects the position only
     * while this is SCROLL_STATE_DRAGGING.
     */
    private int currentPageScrollStatus;

    @Override
    protected void onResume(){
        super.onResume();
    }
    /**
     * Routes results by request code alone. resultCode is not checked, so a cancelled activity
     * still reaches its handler, which then has to cope with null data; unknown codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SCAN_AFTER:   //二维码反馈
                OnScanAfter(data);
                break;
            case REQUEST_CODE_PICK_IMAGE:   //图片反馈
                OnChooseAfter(data);
                break;
            case REQUEST_CODE_IMAGE_CAPTURE:   //拍照反馈
                OnCaptureAfter(data);
                break;
            case REQUEST_CODE_MOVIE_CAPTURE:   //录制视频反馈
                OnMovieAfter(data);
                break;
            default:
                break;
        }
    }
    /**
     * Sends the scanner's result to the page by calling the function named in the result's
     * callback extra, with the escaped text as a single string argument.
     */
    public void OnScanAfter(Intent data) {
        if (data != null) {
            Bundle bundle = data.getExtras();
            String scandata = bundle.getString("result");
            String callback = bundle.getString("callback");
            // escape the scanned text so it stays inside the JS string literal
            if (scandata != null) {
                scandata = escapeJsString(scandata);
            }
            // E.g. a callback named onScan gives javascript:onScan('...').
            String jsFindData = "javascript:" + callback + "('"+ scandata + "')";

            webshow1.loadUrl(jsFindData);
        }
    }
    /**
     * Handles a gallery pick. With a pending chooser callback, it hands back the file's Uri and
     * tells the page the path. Without one, it uploads the file to the base URL and reports the
     * outcome to Constant.PhotoPickcallback.
     */
    public void OnChooseAfter(Intent data) {
        String sourcePath = "";
        try {
            // No data or no Uri means nothing was picked, e.g. the user backed out, and the path
            // stays empty.
            if (data != null && (data.getData() != null)){
                sourcePath = ImageUtil.retrievePath(this, mSourceIntent, data);
            } else {
                sourcePath="";
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // mUploadMsg is non-null only while a page's file chooser waits; it is cleared after each
        // answer, so the callback is answered once.
        if (mUploadMsg != null){
            // The path must name an existing file; otherwise the chooser gets null, which ends its
            // request without a file.
            if(!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()){
                Uri uri = Uri.fromFile(new File(sourcePath));
                mUploadMsg.onReceiveValue(uri);
                String jsFindData = "javascript:window.JsInterace.callbackInputFileBtnPath('file://{path}')";
                jsFindData = jsFindData.replace("{path}", escapeJsString(sourcePath)); // a quote in the name stays inside the string

                webshow1.loadUrl(jsFindData);
                mUploadMsg = null;
            }else{
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
        }else{
            // Copied into a final local so the upload listener, which runs later, can include it
            // in its reply.
            final String localpath=sourcePath;
            Map<String,String> paramMap=new HashMap<String,String>();
            // Tells the server which input position the upload belongs to, taken from
            // Constant.PhotoPickcallbackPosition.
            paramMap.put("file_input",String.valueOf(Constant.PhotoPickcallbackPosition));
            UploadUtil.OnUploadProcessListener imgUploadListener=new UploadUtil.OnUploadProcessListener(){
                @Override
                public void initUpload(int fileSize) {}
                @Override
                public void onUploadProcess(int uploadSize) {}
                @Override
                public void onUploadDone(int responseCode, String message) {
                    // responseCode 1 counts as success, with message holding the server path; any
                    // other code passes message to Constant.returnError. The JavaScript load is
                    // posted to the UI thread because WebView calls belong there.
                    if(responseCode==1){
                        Map map=new HashMap();
                        map.put("file_input","");
                        map.put("serverpath", message);
                        map.put("localpath", "file://"+localpath);
                        final String jsFindData = "javascript:" + Constant.PhotoPickcallback + "('"+ Constant.returnSuccess(map) + "')";
                        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
                            public void run() {
                                webshow1.loadUrl(jsFindData);
                            }
                        });
                    }else {
                        final String jsFindData = "javascript:" + Constant.PhotoPickcallback + "('"+ Constant.returnError(message) + "')";
                        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
                            public void run() {
                                webshow1.loadUrl(jsFindData);
                            }
                        });
                    }
                }
            };
            // The listener is set on the shared UploadUtil instance before the upload starts,
            // replacing whatever listener it held.
            UploadUtil.getInstance().setOnUploadProcessListener(imgUploadListener);
            UploadUtil.getInstance().uploadFile(sourcePath,"file", app.getInstance().getBASEURL(),paramMap);
        }
    }
    /**
     * Handles a camera photo. A result carrying a Uri is resolved like a pick; with no Uri, the
     * photo at ImageUtil.capturepath is compressed and the compressed path is used.
     */
    public void OnCaptureAfter(Intent data) {
        String sourcePath = "";
        try {
            if (data != null && (data.getData() != null)) {
                sourcePath = ImageUtil.retrievePath(this, mSourceIntent,data);
            } else {
                sourcePath = ImageUtil.CompressIMG(ImageUtil.capturepath);
                // With nothing to upload and no chooser waiting, it returns; with a chooser
                // pending it goes on and answers null.
                if((sourcePath==null||sourcePath.length()==0)&&mUploadMsg==null){
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Same answer-or-upload split as OnChooseAfter.
        if (mUploadMsg != null){
            if(!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()){
                Uri uri = Uri.fromFile(new File(sourcePath));
                mUploadMsg.onReceiveValue(uri);
                String jsFindData = "javascript:window.JsInterace.callbackInputFileBtnPath('file://{path}')";
                jsFindData = jsFindData.replace("{path}", escapeJsString(sourcePath));

                webshow1.loadUrl(jsFindData);
                mUploadMsg = null;
            }else{
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
        }else{
            final String localpath=sourcePath;
            Map<String,String> paramMap=new HashMap<String,String>();
            paramMap.put("file_input",String.valueOf(Constant.PhotoPickcallbackPosition));
            UploadUtil.OnUploadProcessListener imgUploadListener=new UploadUtil.OnUploadProcessListener(){
                @Override
                public void initUpload(int fileSize) {}
                @Override
                public void onUploadProcess(int uploadSize) {}
                @Override
                public void onUploadDone(int responseCode, String message) {
                    if(responseCode==1){
                        Map map=new HashMap();
                        map.put("file_input","");
                        map.put("serverpath", message);
                        map.put("localpath", "file://"+localpath);
                        final String jsFindData = "javascript:" + Constant.PhotoPickcallback + "('"+ Constant.returnSuccess(map) + "')";
                        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
                            public void run() {
                                webshow1.loadUrl(jsFindData);
                            }
                        });
                    }else {
                        final String jsFindData = "javascript:" + Constant.PhotoPickcallback + "('"+ Constant.returnError(message) + "')";
                        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
                            public void run() {
                                webshow1.loadUrl(jsFindData);
                            }
                        });
                    }
                }
            };
            UploadUtil.getInstance().setOnUploadProcessListener(imgUploadListener);
            UploadUtil.getInstance().uploadFile(sourcePath,"file", app.getInstance().getBASEURL(),paramMap);
        }
    }
    /**
     * Handles a recorded video, falling back to ImageUtil.moviepath when there is no Uri. Only a
     * pending chooser receives the file; with mUploadMsg null nothing further happens and no
     * upload starts.
     */
    public void OnMovieAfter(Intent data) {
        String sourcePath = "";
        try {
            if (data != null && (data.getData() != null)) {
                sourcePath = ImageUtil.retrievePath(this, mSourceIntent,data);
            } else {
                sourcePath=ImageUtil.moviepath;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mUploadMsg != null) {
            if (!TextUtils.isEmpty(sourcePath) && new File(sourcePath).exists()) {
                Uri uri = Uri.fromFile(new File(sourcePath));
                mUploadMsg.onReceiveValue(uri);
                String jsFindData = "javascript:window.JsInterace.callbackInputFileBtnPath('file://{path}')";
                jsFindData = jsFindData.replace("{path}", escapeJsString(sourcePath));

                webshow1.loadUrl(jsFindData);
                mUploadMsg = null;
            } else {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
        }
    }
    /**
     * Answers a pending chooser with null when the options dialog is cancelled, so the page's
     * request ends instead of staying open.
     */
    private class ReOnCancelListener implements DialogInterface.OnCancelListener {
        public void onCancel(DialogInterface dialogInterface) {
            if (mUploadMsg!=null) {
                mUploadMsg.onReceiveValue(null);
                mUploadMsg = null;
            }
        }
    }
    /**
     * Called for a page's file input. It keeps uploadMsg, makes sure ImageUtil's directory exists,
     * then offers R.array.options. Choice 0 opens the gallery, 1 the camera for a photo and 2 the
     * camera for video, each with its request code. mSourceIntent is stored before each start so
     * the result handler can pass it to retrievePath.
     */
    @Override
    public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        try{
            mUploadMsg = uploadMsg;

            String path = ImageUtil.getDirPath();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setOnCancelListener(new ReOnCancelListener());
            alertDialog.setItems(R.array.options,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            if (which == 0) {
                                mSourceIntent = new Intent(Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(mSourceIntent, REQUEST_CODE_PICK_IMAGE);
                            } else if (which == 1) {
                                mSourceIntent = ImageUtil.takeBigPicture();
                                startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                            } else if (which == 2) {
                                mSourceIntent = ImageUtil.takeMovie();
                                startActivityForResult(mSourceIntent, REQUEST_CODE_MOVIE_CAPTURE);
                            }
                        }
                    });
            alertDialog.show();
        }catch(Exception e1){
            // Any failure while building or showing the dialog is logged under the method's name.
            Log.e("openFileChooserCallBack", e1.toString());
        }
    }

    /**
     * Keeps the tab bar, the nav, WaitWebviewHelper and webshow1 in step with the page the pager
     * shows.
     */
    private class NavigationPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
            currentPageScrollStatus = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // A drag resting on the welcome page (position 0) with no pixel offset snaps back to
            // TAB_HOME without animation; the next check does the same past TAB_3, snapping back
            // to TAB_3.
            if (position < TAB_HOME && positionOffsetPixels == 0 && currentPageScrollStatus == ViewPager.SCROLL_STATE_DRAGGING) {
                viewPager.setCurrentItem(TAB_HOME,false);
            }
            if (position > TAB_3 && positionOffsetPixels == 0 && currentPageScrollStatus == ViewPager.SCROLL_STATE_DRAGGING) {
                viewPager.setCurrentItem(TAB_3,false);
            }
        }

        @Override
        public void onPageSelected(int currentPage) {
            Log.i("currentPage", "currentPage is " + currentPage);
            String jsFindData="";
            switch (currentPage) {
                // The welcome page shares TabHome's web view as webshow1 but leaves the nav and
                // tab buttons untouched.
                case TAB_WELCOME:
                    webshow1=TabHome.webshow;
                    break;
                // Each main tab checks its radio button, makes its fragment's web view the
                // JavaScript target, shows the nav and registers with WaitWebviewHelper.
                case TAB_HOME:
                    main_tab_home.setChecked(true);
                    webshow1 = TabHome.webshow;
                    setNavVisiable(true);
                    WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(TabHome.webshow, "TabHome",TAB_HOME));
                    break;
                case TAB_1:
                    main_tab_1.setChecked(true);
                    webshow1 = Tab1Fragment.webshow;
                    setNavVisiable(true);
                    WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(Tab1Fragment.webshow, "Tab1Fragment",TAB_1));
                    break;
                case TAB_2:
                    main_tab_2.setChecked(true);
                    webshow1 = Tab2Fragment.webshow;
                    setNavVisiable(true);
                    WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(Tab2Fragment.webshow, "Tab2Fragment",TAB_2));
                    break;
                case TAB_3:
                    main_tab_3.setChecked(true);
                    webshow1 = Tab3Fragment.webshow;
                    setNavVisiable(true);
                    WaitWebviewHelper.getInstance().setTab_nav(new WaitviewObj(Tab3Fragment.webshow, "Tab3Fragment",TAB_3));
                    break;
                // Wait pages only switch webshow1; nav visibility and the checked tab stay as they
                // were.
                case TAB_WAIT1:
                    webshow1 = Wait1Fragment.webshow;
                    break;
                case TAB_WAIT2:
                    webshow1 = Wait2Fragment.webshow;
                    break;
                case TAB_WAIT3:
                    webshow1 = Wait3Fragment.webshow;
                    break;
                case TAB_WAIT4:
                    webshow1 = Wait4Fragment.webshow;
                    break;
            }
            // Runs for every selected position, wait pages included; a position outside 0 to 8
            // keeps the previous webshow1.
            jsFindData = "javascript:window.JsInterace.againload()";
            ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl(jsFindData);
        }
    }
    /**
     * Receives the startup-settings reply on the UI thread. what 3 parses the reply, may start
     * welcomeIntentServices for a newer startup image, loads or parks the start page and stores
     * the returned settings; what 0 records the failure in networklist and opens offline_activity.
     */
    private class WelcomeHandle extends Handler {

        private Activity activity = null;

        public WelcomeHandle(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    Bundle rebundle = msg.getData();
                    try {
                        // The body is a JSON array: element 0 is the success flag as a string, and
                        // element 1 is a JSON object string with the settings. A body of another
                        // shape is logged and otherwise ignored.
                        JSONArray json = new JSONArray(rebundle.getString("XYJOK"));
                        Bundle bundle = new Bundle();
                        NetworkRespondData networkresponddata = new NetworkRespondData();
                        // Only the exact string "true" gives isOk 1; values such as "TRUE" or "1"
                        // give 0.
                        networkresponddata.setIsOk(json.getString(0).equals("true") ? 1 : 0);
                        networkresponddata.setResData(json.getString(1));
                        bundle.putParcelable("netdata", networkresponddata);
                        try {
                            JSONObject jsonObj = new JSONObject(json.getString(1));
                            // Versions are compared as numbers: local 2 and server 2.5 give 2.0 <
                            // 2.5, so the service starts with the reply bundle, while equal
                            // versions start nothing.
                            final Double startupimgversion = Double.parseDouble(app.MOBILESTARTUPIMGVERSION);//本地图片版本
                            final Double serverstartupimgversion = Double.parseDouble(jsonObj.getString("MOBILESTARTUPIMGVERSION").toString());//服务器图片版本
                            if (startupimgversion < serverstartupimgversion) {
                                Intent intentS = new Intent(WelcomeViewPager.this, welcomeIntentServices.class);
                                intentS.putExtras(bundle);
                                startService(intentS);
                            }
                            // With no web view selected yet, the payload is parked for
                            // loadParkedStartupPage; otherwise the start page loads now.
                            if(webshow1==null){
                                WelcomeViewPager.networksuccess = json.getString(1);
                            }else {
                                loadStartupPage(jsonObj);
                            }
                            // Settings are saved in this order after the page is handled;
                            // getString throws at the first missing key, so that key and those
                            // after it are not saved.
                            app.writeConfig(getBaseContext(), "MOBILESTARTUPIMGPATH", jsonObj.getString("MOBILESTARTUPIMGPATH"));
                            app.writeConfig(getBaseContext(), "MOBILESTARTUPIMGVERSION", jsonObj.getString("MOBILESTARTUPIMGVERSION"));
                            app.writeConfig(getBaseContext(), "MOBILEHOMEPATH", jsonObj.getString("MOBILEHOMEPATH"));
                            app.writeConfig(getBaseContext(), "MOBILEFIRSTBOOTPSTH", jsonObj.getString("MOBILEFIRSTBOOTPSTH"));
                            // The Android path and version are read from keys ending in 1 but
                            // stored under names without it.
                            app.writeConfig(getBaseContext(), "MOBILEPATHANDROID", jsonObj.getString("MOBILEPATHANDROID1"));
                            app.writeConfig(getBaseContext(), "MOBILEPATHANDROIDVERSION", jsonObj.getString("MOBILEPATHANDROIDVERSION1"));
                            app.writeConfig(getBaseContext(), "MOBILEPATHIPHONE", jsonObj.getString("MOBILEPATHIPHONE"));
                            app.writeConfig(getBaseContext(), "MOBILEPATHIPHONEVERSION", jsonObj.getString("MOBILEPATHIPHONEVERSION"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    Bundle rebundle0 = msg.getData();
                    // networklist is reset to two entries: "false" and the error text.
                    if(networklist!=null)networklist.clear();
                    networklist.add("false");
                    networklist.add(rebundle0.getString("XYJERROR"));
                    Bundle bundle = new Bundle();
                    AppConnData appconndata = new AppConnData();
                    appconndata.setAppCon("networkmust");
                    bundle.putParcelable("appdata", appconndata);
                    Intent intent0 = new Intent(WelcomeViewPager.this, offline_activity.class);
                    intent0.putExtras(bundle);
                    startActivity(intent0);
                    break;
            }
        }
    }
    /**
     * Loads the first-boot page when app.isFirstRun is "1" and records first run as done in the
     * config; loads the home page when it is "0"; any other value loads nothing. webshow1 must be
     * non-null.
     */
    private void loadStartupPage(JSONObject jsonObj) throws JSONException {
        if (app.isFirstRun.equals("1")) {
            webshow1.loadUrl(jsonObj.getString("MOBILEFIRSTBOOTPSTH"));
            app.writeConfig(WelcomeViewPager.this, "isFirstRun", "0");
        }else if (app.isFirstRun.equals("0")) {
            webshow1.loadUrl(jsonObj.getString("MOBILEHOMEPATH"));
        }
    }
    // WelcomeFragment, on the way to the home tab: the reply that came while the welcome page showed,
    // used once; a saved offline page that this pager opened with stays.
    public void loadParkedStartupPage() {
        String parked = networksuccess;
        networksuccess = "";
        // networksuccess is emptied before this check, so a parked reply is used at most once even
        // when the method returns early here.
        if (parked.length() == 0 || getIntent().getParcelableExtra("savednetdata") != null) return;
        try {
            loadStartupPage(new JSONObject(parked));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * onCreate calls this once per process, guarded by hasAutoCheckUpdate; each call builds a new
     * UpdateAppManager for the given context.
     */
    public void AppUpdate(Context context) {
        UpdateAppManager updateManager = new UpdateAppManager(context, false);
        // 获取更新消息
        updateManager.getUpdateMsg();
    }

    /**
     * Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Any denial shows a toast. If a denied permission is marked never-ask-again, it opens the
     * dialog leading to the app's system settings, since the system will not prompt for it again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(getApplicationContext(), "用户授权失败", Toast.LENGTH_SHORT).show();

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * Finishes the action that needed the permission, chosen by permission request code: 1 starts
     * the scanner, 2 gets one location fix, 3 takes a photo, 4 starts audio recording, 5 starts a
     * download. These codes are separate from the activity request codes.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Toast.makeText(getApplicationContext(), "用户授权成功", Toast.LENGTH_SHORT).show();

        switch (requestCode) {
            case 1:
                // The callback name goes into the scanner's extras; OnScanAfter later reads a
                // callback extra from the scanner's result.
                if(EasyPermissionsCallback!=null&&EasyPermissionsCallback.length()>0){
                    Intent openCameraIntent = new Intent(app.getInstance().getWebviewcontext(),CaptureActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("callback", EasyPermissionsCallback);
                    openCameraIntent.putExtras(bundle);
                    ((Activity)(app.getInstance().getWebviewcontext())).startActivityForResult(openCameraIntent,REQUEST_CODE_SCAN_AFTER);
                }
                break;
            case 2:
                if(EasyPermissionsCallback!=null&&EasyPermissionsCallback.length()>0) {
                    // The name is also copied to AppInterace.CurrentLocationCallback, but the
                    // replies below read EasyPermissionsCallback as it is when they run.
                    AppInterace.CurrentLocationCallback = EasyPermissionsCallback;
                    TencentLocationRequest request = TencentLocationRequest.create();
                    request.setRequestLevel(3);
                    request.setInterval(1000);
                    // The location manager is created on first use and kept in AppInterace for
                    // later calls.
                    if(AppInterace.locationManager==null){
                        AppInterace.locationManager = TencentLocationManager.getInstance(app.getInstance().getWebviewcontext());
                    }
                    AppInterace.locationManager.requestLocationUpdates(request, new TencentLocationListener() {
                        @Override
                        public void onLocationChanged(TencentLocation tencentLocation, int error, String reason) {
                            // Removing updates in the first callback turns the repeating request
                            // into a one-shot, so only the first fix or error is reported.
                            AppInterace.locationManager.removeUpdates(this);
                            Map map=new HashMap();
                            // Success sends flag "true" with coordinates and address parts; an
                            // error sends flag "false" with a message that ends in the reason.
                            if (error == TencentLocation.ERROR_OK) {
                                map.put("flag","true");
                                map.put("latitude",tencentLocation.getLatitude());
                                map.put("longitude",tencentLocation.getLongitude());
                                map.put("addr",tencentLocation.getAddress());
                                map.put("country",tencentLocation.getNation());
                                map.put("province",tencentLocation.getProvince());
                                map.put("city",tencentLocation.getCity());
                                map.put("district",tencentLocation.getDistrict());
                                map.put("street",tencentLocation.getStreet());
                            } else {
                                map.put("flag", "false");
                                map.put("msg", "定位失败:" + reason);
                            }

                            ((Activity)(app.getInstance().getWebviewcontext())).runOnUiThread(new Runnable() {
                                public void run() {
                                    // The map is serialized by toJson and passed as one
                                    // single-quoted string argument; the load is skipped while no
                                    // web view is selected.
                                    final String jsFindData = "javascript:" + EasyPermissionsCallback + "('" + toJson(map) + "')";
                                    final WelcomeViewPager pager = (WelcomeViewPager) (app.getInstance().getWebviewcontext());
                                    if(pager.webshow1!=null){
                                        ((WelcomeViewPager) (app.getInstance().getWebviewcontext())).webshow1.loadUrl(jsFindData);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onStatusUpdate(String name, int status, String desc) {
                            Map map=new HashMap();
                            map.put("flag","false");
                            // Only status 2 is reported to the page, as a failure with flag
                            // "false".
                            if(status==2){
                                map.put("msg","定位权限被禁用!");
                            }else{
                                return; // an ordinary status change (wifi or gps switched on) is no failure
                            }

                            ((Activity)(app.getInstance().getWebviewcontext())).runOnUiThread(new Runnable() {
                                public void run() {
                                    final String jsFindData = "javascript:" + EasyPermissionsCallback + "('" + toJson(map) + "')";
                                    final WelcomeViewPager pager = (WelcomeViewPager) (app.getInstance().getWebviewcontext());
                                    if(pager.webshow1!=null){
                                        ((WelcomeViewPager) (app.getInstance().getWebviewcontext())).webshow1.loadUrl(jsFindData);
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            case 3:
                // With the camera permission now held, the capture starts; its result comes back
                // through OnCaptureAfter.
                mSourceIntent = ImageUtil.takeBigPicture();
                ((Activity)app.getInstance().getWebviewcontext()).startActivityForResult(mSourceIntent, REQUEST_CODE_IMAGE_CAPTURE);
                break;
            case 4:
                // before lets the catch block tell a recorder created in this call from one that
                // already existed.
                MediaRecorder before = AppInterace.mRecorder; // a recording already under way is left as it is
                try {
                    //删除文件
                    File tempFile = new File("record_tmp.mp3");
                    // The file checked here is a relative name; the recording itself goes to a new
                    // file from File.createTempFile.
                    if (tempFile.exists()) {
                        Log.d("startVoice", "file exist");
                        tempFile.delete();
                    }
                    // The setup follows the order MediaRecorder requires: source, format, output
                    // file, encoder, then prepare before start.
                    if (AppInterace.mRecorder == null) {
                        AppInterace.mPttFile = File.createTempFile("record_tmp", ".mp3");
                        AppInterace.mRecorder = new MediaRecorder();
                        AppInterace.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//从麦克风采集声音
                        AppInterace.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//内容输出格式
                        AppInterace.mRecorder.setOutputFile(AppInterace.mPttFile.getAbsolutePath());//文件输出路径
                        AppInterace.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        AppInterace.mRecorder.setPreviewDisplay(null);
                        AppInterace.mRecorder.prepare();
                    }
                    // Start time in milliseconds; the error listener turns it into a duration.
                    AppInterace.mPttRecordTime = System.currentTimeMillis();
                    AppInterace.mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                        public void onError(MediaRecorder mr, int what, int extra) {
                            // The listener tears the recorder down at most once: it unregisters
                            // itself, stops, releases and nulls the shared field. A stop that
                            // throws is logged and release still runs.
                            if (AppInterace.mRecorder != null) {
                                AppInterace.mRecorder.setOnErrorListener(null);
                                try {
                                    AppInterace.mRecorder.stop();
                                } catch (IllegalStateException e) {
                                    Log.e("cancelVoice", "stop Record error:" + e.getMessage());
                                } catch (Exception e) {
                                    Log.e("cancelVoice", "stop Record Exception:" + e.getMessage());
                                }
                                AppInterace.mRecorder.release();
                                AppInterace.mRecorder = null;
                            }
                            // Elapsed milliseconds, e.g. 125,000 after 125 seconds. Above 600,000
                            // (10 minutes) a length warning is shown, then the value is divided
                            // down to whole seconds, giving 125.
                            AppInterace.mPttRecordTime = (System.currentTimeMillis()-AppInterace.mPttRecordTime);//录音时间
                            if(AppInterace.mPttRecordTime>10*60*1000){
                                Toast.makeText(app.getInstance().getWebviewcontext(), "录音时间不能超过10分钟!", Toast.LENGTH_SHORT).show();
                            }
                            Log.d("cancelVoice",
                                    "time:" + SystemClock.elapsedRealtime());
                            AppInterace.mPttRecordTime=AppInterace.mPttRecordTime/1000;
                            Toast.makeText(app.getInstance().getWebviewcontext(), "录音发生错误:" + what, Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A recorder that already existed is started without a new prepare call.
                    AppInterace.mRecorder.start();
                } catch (Exception e) {
                    //录音不能使用！
                    if (AppInterace.mRecorder != before) { // a recorder set up here that failed is not kept: the next start sets up a new one
                        AppInterace.mRecorder.release();
                        AppInterace.mRecorder = null;
                    }
                    Toast.makeText(app.getInstance().getWebviewcontext(), "录音发生错误", Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 5:
                try {
                    // The stored string is the download's first argument, with the app name as
                    // title; any exception turns into a failure toast.
                    DownloadManagerUtil.getInstance().startDownload(EasyPermissionsCallback, app.getAppName(app.getInstance().getWebviewcontext()), "正在为您下载更新...", true);
                    Toast.makeText(app.getInstance().getWebviewcontext(), "正在后台为您下载更新...", Toast.LENGTH_LONG).show();
                }catch (Exception e) {
                    Toast.makeText(app.getInstance().getWebviewcontext(), "下载更新失败", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    /**
     * Serializes with a new Gson on each call; e.g. a map with flag "false" and msg "x" gives
     * {"flag":"false","msg":"x"}.
     */
    protected String toJson(Object list) {
        return new Gson().toJson(list);
    }
    private static String escapeJsString(String s) {
        // Capacity covers the worst case, where every char becomes six chars.
        StringBuilder sb = new StringBuilder(s.length() * 6);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                // Works per UTF-16 unit, so a character outside the BMP becomes two escapes, one
                // per surrogate, which JavaScript reads back as the same character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
