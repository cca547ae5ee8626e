/*
 * Drives the WebView page lifecycle against the hosts in MainActivity.trustedHosts. Page starts
 * inject a boot script; commit and finish events reset state flags, mirror the auth cookie and
 * trigger ready checks; main-frame errors switch to either a stored shell page or an offline
 * placeholder. The static WebShellUtils flags shellSaving, shellPending and shellDirty are shared
 * by onPageCommitVisible, onReceivedError and shouldInterceptRequest and decide whether a root
 * request is answered from shell_last.html on disk. Navigation rules keep most trusted-host loads
 * in the WebView and hand the rest to the activity.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galrirel.app.App;
import com.galrirel.app.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ShellWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public ShellWebViewClient(MainActivity activity) {
        this.activity = activity;
    }
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        // String.valueOf turns a null host into the text "null", so a URL without a host is looked
        // up as that string instead of throwing; the same pattern recurs in the methods below.
        if (url != null && MainActivity.trustedHosts.contains(String.valueOf(Uri.parse(url).getHost()))) {
            // pageReady is reset at the start of each trusted-host load, before the ready checks
            // started from onPageCommitVisible and onPageFinished.
            this.activity.pageReady = false;
            // Boot script for pages where it was not injected at document start.
            if (!this.activity.docStartInjected) {
                // The __secxAppBoot guard makes the script run once per document. The nav inset
                // comes from SecXApp.navInset(), falling back to localStorage, and feeds the
                // injected CSS variable. Bar colors are found by walking up from the element at
                // the top row and at the row above the inset, blending background colors
                // outermost-first over white, or black when dark, until one is at least 0.995
                // opaque: rgba(0,0,0,0.5) over white gives 127.5, rounded to #808080. Reports are
                // sent only when their key changes; bar checks are debounced by 160 ms and also
                // polled every 2 s, 15 times.
                view.evaluateJavascript("(function(){if(window.__secxAppBoot)return;window.__secxAppBoot=1;window.SECX_IS_APP=true;"
                        + "try{document.documentElement.classList.add('secx-app')}catch(e){}"
                        + "try{var H=document.documentElement,N=0;try{N=SecXApp.navInset()}catch(x){N=+(localStorage.getItem('secx_nav_inset')||0)}"
                        + "H.classList.add('secx-app-fb');H.style.setProperty('--secx-app-nav-inset',(N||0)+'px');"
                        + "var S=document.createElement('style');S.id='secx-app-fb-css';S.textContent="
                        + JSONObject.quote("html.secx-app-fb:not(.secx-chat-shell-active) body #app{padding-bottom:var(--secx-app-nav-inset,0px)!important;box-sizing:border-box!important}html.secx-app-fb:not(.secx-chat-shell-active)::after{content:\"\";position:fixed;left:0;right:0;bottom:0;height:var(--secx-app-nav-inset,0px);background:var(--secx-app-navbg,#122039);z-index:1;pointer-events:none}html.secx-app-fb.secx-chat-shell-active body #page-chat-window>.chat-input-bar{margin-bottom:calc(10px + var(--secx-app-nav-inset,0px))!important}html.secx-app-fb:not([data-theme=dark]){--secx-app-navbg:#ffffff}") + ";"
                        + "H.appendChild(S)}catch(e){}"
                        + "window.AndroidClearBadge=function(){try{SecXApp.clearBadge()}catch(e){}};"
                        + "window.__capAck=function(t){try{SecXApp.capAck(String(t))}catch(e){}};"
                        // Reports the theme and the colors painted under the
                        // status and navigation bars to the app.
                        + "var lastT='';function sendTheme(){try{var h=document.documentElement,t=h.getAttribute('data-theme')||'',m=document.querySelector('meta[name=\"theme-color\"]'),"
                        + "c=m?(m.getAttribute('content')||''):'';var k=t+'|'+c;if(k===lastT)return;lastT=k;SecXApp.setTheme(t,c)}catch(e){}}"
                        + "function rgb(s){var m=/rgba?\\(([^)]+)\\)/.exec(s||'');if(!m)return null;"
                        + "var p=m[1].split(/[\\s,\\/]+/).filter(Boolean).map(parseFloat);"
                        + "return [p[0],p[1],p[2],p.length>3?p[3]:1]}"
                        + "var G='';function paint(x,y){var el=document.elementFromPoint(x,y),L=[];"
                        + "while(el&&el.nodeType===1){var cs=getComputedStyle(el),gi=cs.backgroundImage;"
                        + "if(gi&&gi!=='none')G+=gi.length+gi.slice(0,40);"
                        + "var c=rgb(cs.backgroundColor);if(c&&c[3]>0){L.push(c);if(c[3]>=0.995)break}el=el.parentElement}"
                        + "var dark=(document.documentElement.getAttribute('data-theme')==='dark')||(!document.documentElement.getAttribute('data-theme')&&matchMedia('(prefers-color-scheme: dark)').matches);"
                        + "var r=dark?0:255,g=r,b=r;for(var i=L.length-1;i>=0;i--){var a=L[i][3];"
                        + "r=L[i][0]*a+r*(1-a);g=L[i][1]*a+g*(1-a);b=L[i][2]*a+b*(1-a)}"
                        + "function hx(v){v=Math.max(0,Math.min(255,Math.round(v)));return(v<16?'0':'')+v.toString(16)}"
                        + "return '#'+hx(r)+hx(g)+hx(b)}"
                        + "var lastB='',pend=0;function sendBars(){pend=0;try{if(!document.body)return;var w=innerWidth,h=innerHeight;G='';"
                        + "var ins=parseFloat(getComputedStyle(document.documentElement).getPropertyValue('--secx-app-nav-inset'))||0;"
                        + "var top=paint(Math.round(w*0.5),1),bot=paint(Math.round(w*0.5),Math.max(1,h-1-ins));"
                        + "var pf=document.documentElement.getAttribute('data-secx-bars')==='paint'?1:0;"
                        + "var k=top+'|'+bot+'|'+G+'|'+pf;if(k===lastB)return;lastB=k;"
                        + "SecXApp.setBarColors(top,bot,pf)}catch(e){}}"
                        + "function soon(){if(pend)return;pend=setTimeout(function(){requestAnimationFrame(sendBars)},160)}"
                        + "window.secxReportBars=function(){lastB='';sendBars()};"
                        // Forwards page tone changes to the app, debounced.
                        + "var tq=0;document.addEventListener('secx:tonechange',function(){clearTimeout(tq);"
                        + "tq=setTimeout(function(){try{SecXApp.tonesChanged()}catch(e){}},800)});"
                        + "var lastE=null;function sendEdge(){try{var on=document.documentElement.classList.contains('secx-chat-shell-active');"
                        + "if(on===lastE)return;lastE=on;SecXApp.setChatEdge(on)}catch(e){}}"
                        + "try{new MutationObserver(function(){sendTheme();sendEdge();soon()}).observe(document.documentElement,{attributes:true,attributeFilter:['data-theme','class','style']})}catch(e){}"
                        + "document.addEventListener('DOMContentLoaded',function(){sendTheme();soon();try{new MutationObserver(sendTheme).observe(document.head,{subtree:true,childList:true,attributes:true,attributeFilter:['content']});"
                        + "new MutationObserver(soon).observe(document.body,{subtree:true,childList:true,attributes:true,attributeFilter:['class','style','hidden','open']})}catch(e){}});"
                        + "addEventListener('load',soon);addEventListener('resize',soon);addEventListener('transitionend',soon,true);addEventListener('animationend',soon,true);addEventListener('popstate',soon);"
                        + "document.addEventListener('visibilitychange',function(){if(!document.hidden){lastB='';soon()}});"
                        + "(function(){var n=0,t=setInterval(function(){if(++n>15){clearInterval(t);return}if(!document.hidden)sendBars()},2000)})();"
                        + "try{matchMedia('(prefers-color-scheme: dark)').addEventListener('change',function(){setTimeout(function(){sendTheme();lastB='';sendBars()},60)})}catch(e){}"
                        + "sendTheme();})();", null);
            }
        }
    }

    public void onPageCommitVisible(WebView view, String url) {
        // URLs containing #secx-offline, the fragment onReceivedError puts in the placeholder's
        // history URL, do not count as a real trusted page.
        if (url != null && MainActivity.trustedHosts.contains(String.valueOf(Uri.parse(url).getHost())) && !url.contains("#secx-offline")) {
            this.activity.unusedFlag = false;
            this.activity.secondaryFlag = false;
            // shellDirty set to true keeps shouldInterceptRequest from serving the stored shell
            // afterwards, unless onReceivedError sets shellSaving again.
            WebShellUtils.shellPending = false;
            WebShellUtils.shellDirty = true;
        }
        // Runs for every committed page, trusted or not.
        this.activity.startReadyCheck();
    }

    public void onPageFinished(WebView view, String url) {
        // Cookies are flushed to persistent storage before the auth cookie is read below.
        CookieManager.getInstance().flush();
        // unusedFlag is set by onReceivedError, so secondaryFlag is cleared here only when no
        // main-frame error has come since the last commit.
        if (url != null && MainActivity.trustedHosts.contains(String.valueOf(Uri.parse(url).getHost())) && !url.contains("#secx-offline") && !this.activity.unusedFlag) {
            this.activity.secondaryFlag = false;
        }
        // Mirror the current auth cookie into the preferences.
        if (url != null && MainActivity.trustedHosts.contains(String.valueOf(Uri.parse(url).getHost()))) {
            try {
                // A null token means the cookie header holds no auth cookie.
                String ck = NetUtil.extractAuthToken(NetUtil.buildCookieHeader(this.activity));
                SharedPreferences sp = App.getPrefs(this.activity);
                String had = sp.getString("auth_ck", "");
                if (ck == null) {
                    // When the cookie is gone but a value was stored, auth_ck and reply_queue are
                    // removed together; an unchanged token causes no write.
                    if (!had.isEmpty()) {
                        this.activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().remove("auth_ck").remove("reply_queue").apply();
                    }
                } else if (!ck.equals(had)) {
                    this.activity.getSharedPreferences("secx", Context.MODE_PRIVATE).edit().putString("auth_ck", ck).apply();
                }
            } catch (Throwable th) {
            }
        }
        NetUtil.startOnce(this.activity);
        // 21 and this are passed through to PostedTask as given; the task runs on the main handler
        // after 300 ms.
        this.activity.mainHandler.postDelayed(new androidx.activity.PostedTask(21, this), 300);
        this.activity.startReadyCheck();
    }

    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource errors are ignored; only a failing main frame triggers a fallback.
        if (request.isForMainFrame()) {
            Log.w("SecXApp", "main frame error " + error.getErrorCode() + " " + error.getDescription());
            // Setting unusedFlag keeps the following onPageFinished from clearing secondaryFlag.
            this.activity.unusedFlag = true;
            // secondaryFlag already set means a fallback is active, so repeated errors neither
            // reload nor schedule another ready check.
            if (this.activity.secondaryFlag) {
                return;
            }
            // With a stored, authorized shell, shellSaving makes shouldInterceptRequest serve
            // shell_last.html for the reload of ai.php whatever the other flags say.
            if (WebShellUtils.hasShellHtmlFile(this.activity) && WebShellUtils.isShellAuthorized(this.activity)) {
                this.activity.secondaryFlag = true;
                WebShellUtils.shellSaving = true;
                WebShellUtils.shellPending = false;
                this.activity.registerNetworkCallback();
                view.loadUrl("https://talkly.example/ai.php");
            } else {
                this.activity.secondaryFlag = true;
                this.activity.registerNetworkCallback();
                // Offline placeholder page.
                boolean dark = MainActivity.isDarkTheme(this.activity);
                String bg = dark ? "#0A1628" : "#FFFFFF";
                String fg = dark ? "#E7ECF3" : "#1B2733";
                String html = "<!doctype html><meta name='viewport' content='width=device-width,initial-scale=1'><body style='margin:0;background:"
                        + bg + ";color:" + fg
                        + ";font-family:sans-serif;display:flex;align-items:center;justify-content:center;min-height:100vh'><div style='text-align:center;padding:24px'><img src='/uploads/app_icon-192.png' alt='' style='width:88px;height:88px;border-radius:22px'><div style='margin-top:14px;font-size:20px;font-weight:600'>TalkHub</div><div style='margin-top:12px'><span id='d' style='display:inline-block;width:8px;height:8px;border-radius:50%;background:#1E90FF'></span></div></div><script>var o=1;setInterval(function(){o=o?0:1;document.getElementById('d').style.opacity=o?1:.3},600);</script></body>";
                // The base URL lets the relative icon path resolve against the site host, and the
                // history URL carries the #secx-offline marker the commit and finish callbacks
                // test for.
                view.loadDataWithBaseURL("https://talkly.example/ai.php", html, "text/html", "utf-8", "https://talkly.example/ai.php#secx-offline");
            }
            this.activity.scheduleReadyCheck();
        }
    }

    // Serves the stored shell page for main-frame GETs of the site root when
    // allowed; everything else goes to the request interceptor.
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Stays null whenever the stored shell is not served, including after any exception, so
        // the request falls through to RequestInterceptor.
        WebResourceResponse hostHtml = null;
        if (request != null) {
            try {
                Uri currentUri = request.getUrl();
                if (currentUri != null) {
                    String currentMethod = request.getMethod();
                    String currentHost = currentUri.getHost();
                    String currentPath = currentUri.getPath();
                    boolean currentMainFrame = request.isForMainFrame();
                    // Only main-frame GETs, with a null method counted as not GET, to the two root
                    // hosts for an empty path, "/", "/index.php" or "/ai.php" can get the stored shell.
                    if (currentMainFrame && "GET".equalsIgnoreCase(currentMethod == null ? "" : currentMethod) && ("talkly.example".equals(currentHost) || "web.talkly.example".equals(currentHost)) && (currentPath == null || currentPath.isEmpty() || "/".equals(currentPath) || "/index.php".equals(currentPath) || "/ai.php".equals(currentPath))) {
                        // shellSaving, set by the onReceivedError fallback, forces the stored
                        // shell without checking the file flag, authorization, shellPending or
                        // shellDirty.
                        boolean needsHostHtml = WebShellUtils.shellSaving;
                        boolean serveStored = true;
                        if (!needsHostHtml) {
                            boolean hasShellHtmlFile = WebShellUtils.hasShellHtmlFile(this.activity);
                            boolean isShellAuthorized = WebShellUtils.isShellAuthorized(this.activity);
                            boolean shellPending = WebShellUtils.shellPending;
                            boolean shellDirty = WebShellUtils.shellDirty;
                            // Otherwise all four conditions must hold: file present, authorized,
                            // not pending and not dirty.
                            if (!hasShellHtmlFile || !isShellAuthorized || shellPending || shellDirty) {
                                serveStored = false;
                            }
                        }
                        if (serveStored) {
                            File shellFile = new File(this.activity.getFilesDir(), "shell_last.html");
                            // A missing file also falls through to RequestInterceptor.
                            if (shellFile.isFile()) {
                                // The stream is opened before the flags change, so a failed open
                                // leaves them as they were.
                                FileInputStream in = new FileInputStream(shellFile);
                                // Serving is one-shot: shellPending blocks the next stored serve
                                // unless shellSaving is set again, and shellSaving is consumed
                                // here.
                                WebShellUtils.shellPending = true;
                                WebShellUtils.shellSaving = false;
                                Map<String, String> headers = new HashMap<>();
                                // no-store keeps the stored page out of the HTTP cache;
                                // X-SecX-Stored-Shell marks the response as the stored copy.
                                headers.put("Cache-Control", "no-store");
                                headers.put("X-SecX-Stored-Shell", "1");
                                hostHtml = new WebResourceResponse("text/html", "utf-8", 200, "OK", headers, in);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
        if (hostHtml != null) {
            return hostHtml;
        }
        // Every request that did not get the stored shell, including all subresources, goes to
        // RequestInterceptor.
        return RequestInterceptor.intercept(this.activity, request);
    }

    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            // didCrash is logged as false when detail is null.
            DiagnosticsLogger.log(this.activity, "renderer_gone didCrash=" + (detail != null && detail.didCrash()) + " ts=" + System.currentTimeMillis());
        } catch (Throwable th) {
        }
        this.activity.recreate();
        // Returning true tells the WebView the app has handled the lost renderer, after the
        // activity was recreated above.
        return true;
    }

    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // A null scheme becomes "null", which matches no branch and ends in openExternalUrl.
        String scheme = String.valueOf(uri.getScheme());
        if ("https".equals(scheme) || "http".equals(scheme)) {
            if (MainActivity.trustedHosts.contains(String.valueOf(uri.getHost()))) {
                String path = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
                // The path is lowercased, so the extension is too: /data/a/Report.PDF gives ext
                // "pdf"; a path without a dot gives "", which can yield a null MIME type.
                if (path.startsWith("/data/")) {
                    int u = path.lastIndexOf('.');
                    String ext = u >= 0 ? path.substring(u + 1) : "";
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    this.activity.downloadFile(uri.toString(), view.getSettings().getUserAgentString(), null, mime);
                    return true;
                } else if (!request.isForMainFrame()) {
                    return false;
                } else {
                    String lowerPath = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
                    // Main-frame loads stay in the WebView except /download*, any .apk, /privacy*
                    // and /terms*, which fall through to openExternalUrl, as do untrusted http and
                    // https hosts.
                    if (!lowerPath.startsWith("/download") && !lowerPath.endsWith(".apk") && !lowerPath.startsWith("/privacy") && !lowerPath.startsWith("/terms")) {
                        return false;
                    }
                }
            }
        }
        // about:, blob: and data: URLs stay in the WebView.
        if ("about".equals(scheme) || "blob".equals(scheme) || "data".equals(scheme)) {
            return false;
        }
        // Every other scheme and host is opened outside the WebView.
        this.activity.openExternalUrl(uri.toString());
        return true;
    }
}
