/*
 * Shows a single full-screen WebView for a fixed store site, with a native failure panel layered
 * in the same FrameLayout. openWeb builds the WebView and its client, whose callbacks ask
 * NavPolicy which URLs may load, record the last allowed page in lastPage, and call fail to show
 * the panel with a message. The panel's two buttons reload lastPage or HOME, and rebuild the
 * WebView when web is null, as after a failed creation or a render-process crash. Lifecycle
 * methods forward pause and resume, flush cookies on stop and tear the WebView down on destroy.
 */
package com.lanvetro.lanvetro_customer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class MainActivity extends Activity {
    private static final int BASE = 0xFF242424;
    private static final int YELLOW = 0xFFFECF09;
    private FrameLayout root;
    private WebView web;
    private LinearLayout failure;
    /**
     * Starts at HOME and changes only in onPageStarted for URLs that NavPolicy allows, so a retry
     * never reloads a rejected URL.
     */
    private String lastPage = NavPolicy.HOME;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(BASE);
        getWindow().setNavigationBarColor(BASE);
        root = new FrameLayout(this);
        root.setBackgroundColor(BASE);
        setContentView(root);
        // The panel must exist before openWeb, because a creation failure or any client callback
        // calls fail, which reads the panel's first child.
        makeFailure();
        try {
            // If building the WebView throws a RuntimeException, the panel is shown instead of the
            // activity crashing, and web may stay null.
            openWeb();
        } catch (RuntimeException e) {
            fail("نمایش وب در گوشی در دسترس نیست. Android System WebView یا Chrome را به‌روز کنید.");
        }
    }

    /**
     * Scales by display density, so 24 at density 2.0 gives 48 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void makeFailure() {
        failure = new LinearLayout(this);
        failure.setGravity(Gravity.CENTER);
        failure.setOrientation(LinearLayout.VERTICAL);
        failure.setPadding(dp(24), dp(24), dp(24), dp(24));
        failure.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        failure.setBackgroundColor(BASE);
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        label.setTextSize(17);
        // The label must stay child 0, since fail casts getChildAt(0) to TextView.
        failure.addView(label);
        Button retry = new Button(this);
        retry.setText("تلاش دوباره");
        retry.setTextColor(YELLOW);
        retry.setMinHeight(dp(48));
        retry.setOnClickListener(view -> {
            failure.setVisibility(View.GONE);
            // A null web means there is no usable WebView, so a new one is built, which also loads
            // lastPage; otherwise the existing one reloads lastPage.
            try { if (web == null) openWeb(); else web.loadUrl(lastPage); }
            catch (RuntimeException e) { fail("به‌روزرسانی Android System WebView یا Chrome لازم است."); }
        });
        failure.addView(retry);
        Button home = new Button(this);
        home.setText("صفحهٔ اول");
        home.setTextColor(YELLOW);
        home.setMinHeight(dp(48));
        home.setOnClickListener(view -> {
            // Resetting lastPage first makes the following load, and any later retry, start from
            // the home page.
            lastPage = NavPolicy.HOME;
            failure.setVisibility(View.GONE);
            try { if (web == null) openWeb(); else web.loadUrl(lastPage); }
            catch (RuntimeException e) { fail("نمایش وب در گوشی در دسترس نیست."); }
        });
        failure.addView(home);
        failure.setVisibility(View.GONE);
        // openWeb inserts the WebView at index 0, so this panel always sits on top of it.
        root.addView(failure, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The WebView is not hidden; the opaque panel simply covers it until a button or back hides it
     * again.
     */
    private void fail(String text) { ((TextView) failure.getChildAt(0)).setText(text); failure.setVisibility(View.VISIBLE); }

    @SuppressLint("SetJavaScriptEnabled")
    private void openWeb() {
        web = new WebView(this);
        web.setBackgroundColor(BASE);
        // This is a static switch, so it turns off content debugging for every WebView in the
        // process.
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) settings.setSafeBrowsingEnabled(true);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are refused for this WebView only, while first-party cookies stay
        // on.
        cookies.setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String target = request.getUrl().toString();
                // Purchase links tapped on the sleeve page open in the external browser.
                if (request.isForMainFrame() && request.hasGesture() && NavPolicy.isSleevePurchase(lastPage, target)) {
                    // The BROWSABLE category limits handlers to apps that accept web links;
                    // returning true below stops the WebView from loading the link whether or not
                    // an app opened it.
                    try {
                        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
                        open.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(open);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "برای خرید، مرورگر گوشی لازم است.", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                // Returning true cancels the navigation, and since allows rejects every
                // non-main-frame URL, all subframe navigations are cancelled.
                return !NavPolicy.allows(target, request.isForMainFrame());
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // The panel is left as it is: a main-frame error can arrive before this call, and
                // the buttons and back hide it before each load they start.
                if (NavPolicy.allows(url, true)) { lastPage = url; }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors on images, scripts and other subresources are ignored so they don't cover
                // a page that loaded.
                if (request.isForMainFrame()) fail("ارتباط با فروشگاه برقرار نشد. اینترنت را بررسی کنید.");
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && response.getStatusCode() >= 400) fail("صفحه باز نشد. دوباره امتحان کنید.");
            }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, but the panel appears only when the
                // failing URL exactly matches lastPage.
                handler.cancel();
                if (error.getUrl().equals(lastPage)) fail("ارتباط امن با فروشگاه برقرار نشد.");
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A WebView whose renderer is gone can't be reused, so it is detached and
                // destroyed; returning true reports the crash as handled so the app keeps running,
                // and nulling web makes the buttons build a fresh one.
                root.removeView(view); view.destroy();
                if (view == web) web = null;
                fail("نمایش برنامه متوقف شد. دوباره امتحان کنید.");
                return true;
            }
        });
        // Index 0 puts the WebView under the failure panel added in makeFailure.
        root.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.loadUrl(lastPage);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override public void onBackPressed() {
        // With the panel up and history available, back hides the panel and returns to the
        // previous page; with no history it falls through to the default back action.
        if (failure.getVisibility() == View.VISIBLE && web != null && web.canGoBack()) {
            failure.setVisibility(View.GONE); web.goBack();
        } else if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override protected void onPause() { if (web != null) web.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    /**
     * flush writes session cookies to storage so they survive if the process is killed while
     * stopped.
     */
    @Override protected void onStop() { if (web != null) CookieManager.getInstance().flush(); super.onStop(); }
    @Override protected void onDestroy() {
        // Removing the view and stopping the load before destroy keeps a destroyed WebView out of
        // the layout.
        if (web != null) { root.removeView(web); web.stopLoading(); web.destroy(); web = null; }
        super.onDestroy();
    }
}
