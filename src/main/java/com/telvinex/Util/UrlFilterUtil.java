/*
 * Loads URL rewrite rules from an XML asset into static lists and applies them to WebView
 * navigation in the main WelcomeViewPager screen. getUrlFilter has to run before HandleUrl: each
 * item element becomes a map of fromurl, tourl, desc, contenttype and type, added to UrlFilter
 * and, by contenttype, to htmlFilter or filepathFilter. HandleUrl uses those lists and the login
 * state to send remote URLs to bundled asset pages or to the login and personal-info pages.
 * handleGoWebview and handleBackWebview move forward and back through the WaitWebviewHelper web
 * views, switching pager tabs and showing or hiding the title bar and bottom navigation.
 * getLastUrl reads the previous history entry, and getMimeType picks a content type from a file
 * extension.
 */
package com.telvinex.Util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.telvinex.custom.XyjWebView;
import com.telvinex.smartgas.R;
import com.telvinex.smartgas.app;
import com.telvinex.startopening.WelcomeViewPager;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class UrlFilterUtil {
    /**
     * Every parsed rule, whatever its contenttype; like the two lists below it is static and never
     * cleared here, so a second getUrlFilter call adds each rule again.
     */
    public static List UrlFilter = new ArrayList();
    public static List htmlFilter = new ArrayList();
    public static List filepathFilter = new ArrayList();

    public static void getUrlFilter(Context mContext, String xmlpath) throws Throwable {
        int eventType;
        XmlPullParser parser = Xml.newPullParser();

        // The item being built; it is created at an item start tag and set back to null once filed
        // at the item end tag.
        Map urlmap =null;

        InputStream inStream = mContext.getAssets().open(xmlpath);
        parser.setInput(inStream, "UTF-8");

        for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            String name=null;

            switch(eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    name=parser.getName();
                    if (name.equals("item")){
                        if(urlmap ==null){
                            urlmap = new HashMap();
                        }
                    } else if(name.equals("fromurl")){
                        // nextText reads the element's text and moves the parser to its end tag,
                        // so the END_TAG case only ever sees the item closing.
                        urlmap.put("fromurl", parser.nextText());
                    } else if(name.equals("tourl")){
                        urlmap.put("tourl", parser.nextText());
                    } else if(name.equals("desc")){
                        urlmap.put("desc", parser.nextText());
                    } else if(name.equals("contenttype")){
                        urlmap.put("contenttype", parser.nextText());
                    } else if(name.equals("type")){
                        urlmap.put("type", parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name=parser.getName();
                    // An item with no child values stays empty and isn't filed.
                    if (name.equals("item") && !urlmap.isEmpty()){
                        // contenttype is compared ignoring case; any value other than html or
                        // filepath puts the rule only in UrlFilter.
                        if(urlmap.get("contenttype").toString().equalsIgnoreCase("html")){
                            htmlFilter.add(urlmap);
                        }else if(urlmap.get("contenttype").toString().equalsIgnoreCase("filepath")){
                            filepathFilter.add(urlmap);
                        }
                        UrlFilter.add(urlmap);
                        urlmap = null;
                    }
                    break;
            }//end switch
        }//end for
        inStream.close();
    }

    public static String HandleUrl(Context mContext,String oldurl) throws Throwable {
        Log.d("HandleUrl", "oldurl="+oldurl);
        String url=null;
        String params = "";

        // Alipay scheme links are returned unchanged, before any rewriting.
        if(oldurl.contains("alipays://")){
            return oldurl;
        }

        // The query or fragment is split off, e.g. "a.html?x=1#y" gives params "?x=1#y"; a URL
        // ending in a bare "?" gives just "?".
        if(oldurl.indexOf("?")>-1){
            String[] urls = oldurl.split("\\?");
            if(urls.length>1){
                params = "?"+urls[1];
            }else{
                params = "?";
            }
        }else if(oldurl.indexOf("#")>-1){
            String[] urls = oldurl.split("\\#");
            if(urls.length>1){
                params = "#"+urls[1];
            }else{
                params = "#";
            }
        }
        String baseurl = mContext.getResources().getString(R.string.defulturl);
        // Removing "ServletIn" turns the default servlet URL into the site base that filepath
        // rules are joined to.
        baseurl = baseurl.replace("ServletIn","");
        url = "";

        // A plain substring test, so ".htm" anywhere in the URL, even in its query, makes it count
        // as a page.
        if(oldurl.indexOf(".html")>-1 || oldurl.indexOf(".htm")>-1){//仅检测html页面
            url = oldurl;
            app application = app.getInstance();
            if(application.getLoginuser()==null) {//未登录
                //是否必须登录
                if(url.contains(Constant.mustloginstr)){
                    url = Constant.loginpage + "?goby=" + URLEncoder.encode(url);
                }
                for(int i=0;i<htmlFilter.size();i++){
                    Map tmpmap = (Map) htmlFilter.get(i);
                    if(url.contains(tmpmap.get("fromurl").toString())){
                        url = "file:///android_asset/" + tmpmap.get("tourl").toString() + "?goby="+ URLEncoder.encode(url);
                        break;
                    }
                }
            } else {//已登录
                // When logged in, a request for the login page is sent to the personal-info page
                // instead.
                if(url.contains(Constant.loginpage)){
                    url = Constant.myinfopage;
                }
            }
        }else{//非html页面，多次替换，先手工做
            url = oldurl;
            for(int i=0;i<filepathFilter.size();i++){
                Map tmpmap = (Map) filepathFilter.get(i);
                // The base is joined to the rule prefix with no, one or two slashes, so each of
                // these URL forms matches.
                String fromurl = baseurl + tmpmap.get("fromurl");
                String fromurl1 = baseurl + "/" + tmpmap.get("fromurl");
                String fromurl2 = baseurl + "//" + tmpmap.get("fromurl");
                // Only "start" rules rewrite; "contains" and "end" rules match nothing.
                if(tmpmap.get("type").toString().equalsIgnoreCase("start")){
                    if(url.startsWith(fromurl) || url.startsWith(fromurl1) || url.startsWith(fromurl2)){
                        // split treats fromurl as a regular expression and parts[1] is the text
                        // after its first occurrence, e.g. prefix "static/" on base +
                        // "static/img/a.png" gives the asset path of tourl followed by
                        // "img/a.png".
                        String[] parts = url.split(tmpmap.get("fromurl").toString(), -1); // a URL that ends with the prefix keeps an empty rest
                        url = "file:///android_asset/" + tmpmap.get("tourl").toString() + parts[1];
                        break;
                    }
                } else if(tmpmap.get("type").toString().equalsIgnoreCase("contains")) {
                }else if(tmpmap.get("type").toString().equalsIgnoreCase("end")) {
                }
            }
            // Non-page URLs return here, with the original URL when nothing changed.
            if(url.equals("")){url=oldurl;}
            return url;
        }

        if(url.equals("")){url=oldurl;}
        return url;
    }

    /**
     * Returns false, changing only the title bar, when either URL involves the login page, oriurl
     * is null or both URLs are equal; otherwise it loads url in the next waiting web view and
     * returns true.
     */
    public static boolean handleGoWebview(String oriurl,String url){
        boolean result = true;
        if(url.toLowerCase().startsWith("file:///")){//隐藏顶部导航条
            WelcomeViewPager.setTitlebarVisiable(false);
        } else{//显示顶部导航条
            WelcomeViewPager.setTitlebarVisiable(true);
        }

        if(!url.contains(Constant.loginpage) && oriurl!=null && !oriurl.contains(Constant.loginpage)
            && !(oriurl!=null && oriurl.equals(url))){
            WaitviewObj webviewObj = WaitWebviewHelper.getInstance().getNextWaitviewObj();

            // More than two pages away the pager jumps without animation, otherwise it slides.
            if(Math.abs(WelcomeViewPager.viewPager.getCurrentItem()-webviewObj.getTab())>2){
                WelcomeViewPager.viewPager.setCurrentItem(webviewObj.getTab(), false);//无滑动效果
            } else{
                WelcomeViewPager.viewPager.setCurrentItem(webviewObj.getTab());
            }

            if(webviewObj.getWebshow() !=null){
                webviewObj.getWebshow().loadUrl(url);
            }
            WelcomeViewPager.setNavVisiable(false);

        } else{
            result = false;
        }

        return result;
    }

    public static String getLastUrl(XyjWebView firstwebview){
        WebBackForwardList backforwardlist = firstwebview.copyBackForwardList();
        WebHistoryItem item = null;
        // blankpage is returned for a missing or empty history, and it stays the result when no
        // item comes back for the entry before the current one.
        String lastitemurl = Constant.blankpage;

        if(backforwardlist == null){
            return Constant.blankpage;
        }
        if(backforwardlist.getSize() ==0){
            return Constant.blankpage;
        }

        int current = backforwardlist.getCurrentIndex();
        item = backforwardlist.getItemAtIndex(current-1);
        if (item != null) {
            lastitemurl = item.getUrl();
        }
        return lastitemurl;
    }

    public static void handleBackWebview(){
        ((Activity)app.getInstance().getWebviewcontext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WelcomeViewPager context_ = (WelcomeViewPager) app.getInstance().getWebviewcontext();//主界面
                // When webshow1 shows a local asset page, back is handed to the page's own
                // vue_back script and nothing else happens.
                if (WelcomeViewPager.webshow1.getUrl() !=null && WelcomeViewPager.webshow1.getUrl().contains("file:///")) {
                    ((WelcomeViewPager) app.getInstance().getWebviewcontext()).webshow1.loadUrl("javascript:window.JsInterace.vue_back()");
                    return;
                }

                WaitviewObj webviewObj = WaitWebviewHelper.getInstance().getPrevWaitviewObj();

                if(webviewObj==null){
                    WelcomeViewPager.main_tab_home.performClick();//切换至首页
                }else{
                    // A previous view showing about:blank is skipped by taking one more step back.
                    if("about:blank".equals(webviewObj.getWebshow().getUrl() ) ){
                        webviewObj = WaitWebviewHelper.getInstance().getPrevWaitviewObj();//跳过空白页
                    }

                    if(webviewObj==null){
                        WelcomeViewPager.main_tab_home.performClick();//切换至首页
                    } else if(WelcomeViewPager.viewPager.getCurrentItem()==webviewObj.getTab()){//同一标签
                        if(app.getInstance().getLoginuser() ==null){
                            try {
                                String lastUrl = UrlFilterUtil.getLastUrl(webviewObj.getWebshow());
                                if (lastUrl !=null && !lastUrl.toLowerCase().startsWith("file:///")) {//显示顶部导航条
                                    WelcomeViewPager.setTitlebarVisiable(true);
                                } else {
                                    WelcomeViewPager.setTitlebarVisiable(false);//隐藏顶部导航条
                                }
                                if(!lastUrl.contains(Constant.mustloginstr)){
                                    webviewObj.getWebshow().goBack();
                                }
                            }catch (Exception ex) {
                                WelcomeViewPager.viewPager.setCurrentItem(WelcomeViewPager.TAB_HOME, false);//移动到第1界面
                            }
                        }else {
                            switch(webviewObj.getTab()){
                                case WelcomeViewPager.TAB_HOME:
                                case WelcomeViewPager.TAB_1:
                                case WelcomeViewPager.TAB_2:
                                case WelcomeViewPager.TAB_3:
                                    WelcomeViewPager.setTitlebarVisiable(false);//隐藏顶部导航条
                                    WelcomeViewPager.tabClick(webviewObj.getTab());
                                    break;
                                default:
                                    WelcomeViewPager.setTitlebarVisiable(false);//隐藏顶部导航条
                                    WelcomeViewPager.main_tab_home.performClick();//切换至首页
                                    WelcomeViewPager.viewPager.setCurrentItem(WelcomeViewPager.TAB_HOME, false);//移动到第1界面
                                    break;
                            }
                        }
                    }else {
                        // Different tab: a logged-out user's must-login page is run through
                        // HandleUrl again, so it is reloaded as the login redirect or its asset
                        // rewrite.
                        if(app.getInstance().getLoginuser() ==null && webviewObj.getWebshow().getUrl().contains(Constant.mustloginstr)) {
                            String newurl = webviewObj.getWebshow().getUrl();
                            try {
                                newurl = UrlFilterUtil.HandleUrl(app.getInstance().getWebviewcontext(),newurl);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (newurl.toLowerCase().startsWith("file:///")) {//隐藏顶部导航条
                                WelcomeViewPager.setTitlebarVisiable(false);
                            } else {
                                WelcomeViewPager.setTitlebarVisiable(true);//显示顶部导航条
                            }
                            webviewObj.getWebshow().loadUrl(newurl);
                        }

                        // Here the threshold is one page, not the two used in handleGoWebview.
                        if(Math.abs(WelcomeViewPager.viewPager.getCurrentItem()-webviewObj.getTab())>1){
                            WelcomeViewPager.viewPager.setCurrentItem(webviewObj.getTab(), false);//无滑动效果移动到以前界面
                        }else{
                            WelcomeViewPager.viewPager.setCurrentItem(webviewObj.getTab());//动画移动到以前界面
                        }
                    }
                }

                WelcomeViewPager.setNavVisiable(false);
                // The bottom navigation is shown, with the title bar hidden, only when the pager
                // ends on one of the four fixed tabs.
                if((WelcomeViewPager.viewPager.getCurrentItem() ==WelcomeViewPager.TAB_HOME || WelcomeViewPager.viewPager.getCurrentItem() ==WelcomeViewPager.TAB_1
                   || WelcomeViewPager.viewPager.getCurrentItem() ==WelcomeViewPager.TAB_2 || WelcomeViewPager.viewPager.getCurrentItem() ==WelcomeViewPager.TAB_3)){//标签页显示底部导航
                    WelcomeViewPager.setNavVisiable(true);
                    WelcomeViewPager.setTitlebarVisiable(false);//隐藏顶部导航条
                } else{
                    WelcomeViewPager.setNavVisiable(false);
                }
            }
        });
    }

    public static Map getMimeType(String str) {
        Map mapTmp = new HashMap();
        String mimeType = "";
        // Extensions are tested by substring in this order and the first match wins, so "a.json"
        // contains ".js" and gets the JavaScript type; an unknown extension leaves mimeType empty,
        // and encoding is UTF-8 in every case.
        if(str.contains(".html") || str.contains(".htm")){
            mimeType = "text/html";
        }else if(str.contains(".css")){
            mimeType = "text/css";
        }else if(str.contains(".js")){
            mimeType = "application/x-javascript";
        }else if(str.contains(".jpg") || str.contains(".jpeg")){
            mimeType = "image/jpeg";
        }else if(str.contains(".png")){
            mimeType = "image/png";
        }else if(str.contains(".gif")){
            mimeType = "image/gif";
        }else if(str.contains(".cur")){
            mimeType = "image/ico";
        }else if(str.contains(".ico")){
            mimeType = "image/ico";
        }
        String encoding = "UTF-8";

        mapTmp.put("mimeType",mimeType);
        mapTmp.put("encoding",encoding);
        return mapTmp;
    }
}
