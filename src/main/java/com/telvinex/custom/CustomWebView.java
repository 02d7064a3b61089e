/*
 * A WebView subclass that can report scroll changes to a listener, plus a static helper that
 * configures an instance for the app's pages. Every constructor first passes the context through
 * wrapContext. initWebView applies the settings and registers the JavaScript bridge. It then
 * attaches the chrome client, a WebViewClient that holds a non-cancelable loading dialog, and a
 * key listener, and loads the URL through MainActivity.loadPage when it is not blank.
 */
package com.telvinex.custom;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telvinex.smartgas.MainActivity;
import com.telvinex.smartgas.R;

import app.lib.common.WebViewKeyListener;
import app.lib.web.CustomWebChromeClient;
import app.lib.web.LoadingWebViewClient;
import app.lib.web.bridge.JsInterface;

/**
 * 自定义WebView
 */
public class CustomWebView extends WebView {

    /**
     * Gets every scroll change after the WebView itself has handled it; null means no listener is
     * set.
     */
    public ScrollListener scrollListener;

    public CustomWebView(Context context) {
        super(wrapContext(context));
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(wrapContext(context), attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(wrapContext(context), attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(wrapContext(context), attrs, defStyleAttr, defStyleRes);
    }

    /**
     * On API 21 and 22 only, the WebView is built on a context made from a new, empty
     * Configuration instead of the caller's own; on every other version the given context comes
     * back unchanged. It is static so the constructors can call it inside their super calls.
     */
    public static Context wrapContext(Context context) {
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            context = context.createConfigurationContext(new Configuration());
        }
        return context;
    }

    /**
     * Returns the same instance it was given, now configured, so the result can be used inline.
     * url must not be null because it is trimmed; an empty or whitespace-only url sets the view up
     * without loading anything.
     */
    public static CustomWebView initWebView
            (Context context, CustomWebView webview, String url, int progressBar) {
        //设置WebView初始缩放比例
        webview.setInitialScale(100);

        webview.requestFocus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This static switch covers every WebView in the process, so remote debugging is off
            // even for views not set up through this method.
            WebView.setWebContentsDebuggingEnabled(false);
        }

        //声明WebSettings子类
        WebSettings webSettings = webview.getSettings();
        //支持javascript
        webSettings.setJavaScriptEnabled(true);
        // 设置可以支持缩放
        webSettings.setSupportZoom(true);
        //设置缩放的百分比,标准为100
        webSettings.setTextZoom(100);
        //设置网络加载模式
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        //开启DOM存储
        webSettings.setDomStorageEnabled(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        //允许JS弹窗
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //设置自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //设置webView渲染条件
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //js交互接口
        JsInterface js = new JsInterface(context);
        // Page scripts see the bridge as window.AppInterace only from API 17, where exposed
        // methods need @JavascriptInterface; on older versions only a log line is written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //API 17 以上加入 @JavascriptInterface
            webview.addJavascriptInterface(js, "AppInterace");
        } else {
            Log.e("WebView:initWebview", "");
        }
        //设置WebChromeClient
        CustomWebChromeClient aWebClient = new CustomWebChromeClient(context);
        webview.setWebChromeClient(aWebClient);
        //加载中对话框
        LoadingWebViewClient arcProgressWebViewClient = new LoadingWebViewClient();
        // Inflated with no parent, so its layout params are given explicitly when it becomes the
        // dialog's content below.
        View view = LayoutInflater.from(webview.getContext()).inflate(R.layout.dialog_loading, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.dialog_loading);
        ImageView spaceshipImage = (ImageView) view.findViewById(R.id.dialog_loading_img);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.dialog_loading_animation);
        // The loading image starts its animation here, once, while the WebView is being set up.
        spaceshipImage.startAnimation(animation);

        Dialog dialog = new Dialog(context, R.style.dialog_loading);
        // Non-cancelable, so the back key and touches outside cannot close the loading dialog;
        // only code that holds the dialog can dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(linearLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The WebViewClient's loadingDialog field is the only reference kept to this dialog;
        // nothing in this method shows it.
        arcProgressWebViewClient.loadingDialog = dialog;
        webview.setWebViewClient(arcProgressWebViewClient);
        webview.setOnKeyListener(new WebViewKeyListener());
        //加载URL
        if (url.trim().length() > 0) {
            MainActivity.loadPage(webview, url);
        }
        return webview;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    /**
     * 滑动监听
     */
    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    /**
     * Replaces any earlier listener; passing null stops scroll notifications.
     */
    public void setiCustomWebViewScrollChanged(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
