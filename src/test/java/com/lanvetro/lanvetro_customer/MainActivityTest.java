/*
 * Drives MainActivity under Robolectric through its launcher intent and checks how it handles the
 * WebView it hosts. Each test calls start(), which stores the controller and the root view group.
 * The helpers then read that root by position: child 0 is the WebView while one exists, and the
 * last child is the failure panel. In that panel, child 0 holds the message and the children at
 * RETRY and HOME are buttons. Tests call the installed WebViewClient's callbacks directly with
 * hand-built requests and responses. They then assert on the panel text, the last loaded URL,
 * started intents, toasts and shadow call records.
 */
package com.lanvetro.lanvetro_customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TAPE = "https://storefront.example/customer-hub-v1/tape.html";
    private static final String ZIHASTIN = "https://storefront.example/customer-hub-v1/zihastin.html";
    /**
     * Child indexes of the retry and home buttons inside the failure panel; index 0 is the message
     * text.
     */
    private static final int RETRY = 1, HOME = 2;
    private ActivityController<MainActivity> controller;
    private ViewGroup root;

    /** Starts the activity that the app's LAUNCHER intent resolves to, as the phone would. */
    private MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.lanvetro.lanvetro_customer");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // Fails early if the launcher intent resolves to any activity other than MainActivity.
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The layout root is the single child of the content frame, and every helper below depends
        // on its child order.
        root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return controller.get();
    }

    /**
     * Gives null once the WebView has been removed from the root, as after the render process
     * dies, so tests can assert that it is gone.
     */
    private WebView web() { return root.getChildAt(0) instanceof WebView ? (WebView) root.getChildAt(0) : null; }
    private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    private String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
    private ViewGroup panel() { return (ViewGroup) root.getChildAt(root.getChildCount() - 1); }
    /**
     * Returns the message only while the panel is visible; null means no failure is displayed.
     */
    private String shown() { return panel().getVisibility() == View.VISIBLE ? ((TextView) panel().getChildAt(0)).getText().toString() : null; }

    /**
     * Minimal request stub that is always a GET with no headers and never a redirect; only the
     * URL, the main-frame flag and the gesture flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Response carrying just a status code and reason phrase, with no headers and no body stream,
     * for the HTTP error callback.
     */
    private static WebResourceResponse status(int code) { return new WebResourceResponse("text/html", "utf-8", code, "Status", null, null); }

    @Test public void launcherStartsMainActivityOnHome() {
        MainActivity activity = start();
        assertEquals("com.lanvetro.lanvetro_customer", activity.getPackageName());
        assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
        assertEquals(NavPolicy.HOME, loaded());
        assertNull(shown());
    }

    @Test public void navigationLoadsOnlyAllowedUrlsAndRecordsAllowedPages() {
        start();
        // A false return lets the WebView load the URL itself, while true means the load is taken
        // away from it. Allowed main-frame pages and images load. Another host is refused, and so
        // is a subframe request even to an allowed page.
        assertFalse(client().shouldOverrideUrlLoading(web(), request(TAPE, true, true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://www.storefront.example/uploads/items/a.webp", true, false)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://other.example/", true, true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request(TAPE, false, false)));
        // Only the allowed page is recorded as the last page, and the later start on another host
        // leaves it unchanged. So retry reloads TAPE even though the panel was never shown.
        client().onPageStarted(web(), TAPE, null);
        client().onPageStarted(web(), "https://other.example/", null);
        panel().getChildAt(RETRY).performClick();
        assertEquals(TAPE, loaded());
    }

    @Test public void purchaseLinkOnZihastinGoesToBrowserOrToast() {
        MainActivity activity = start();
        String buy = "https://storefront.example/s/42/زی‌حآستین";
        client().onPageStarted(web(), ZIHASTIN, null);
        // From the zihastin page, a purchase link is handed to an ACTION_VIEW intent in the
        // BROWSABLE category instead of being loaded in the WebView.
        assertTrue(client().shouldOverrideUrlLoading(web(), request(buy, true, true)));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(buy, open.getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Makes Robolectric throw ActivityNotFoundException when no activity resolves an intent.
        // The same purchase link must then produce a toast instead of opening anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web(), request(buy, true, true)));
        assertEquals("برای خرید، مرورگر گوشی لازم است.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failurePanelShowsForMainFrameFailuresOnly() {
        start();
        WebView web = web();
        // A one-element array lets the anonymous handler count its cancel calls.
        int[] cancels = {0};
        SslErrorHandler handler = new SslErrorHandler() { @Override public void cancel() { cancels[0]++; } };
        SslCertificate cert = new SslCertificate("storefront.example", "ca", "", "");
        String image = "https://storefront.example/uploads/a.png";
        // None of these must show the panel: a subresource load error, a subresource HTTP 500, a
        // main-frame status of 299, or an SSL error for an image URL. The SSL error is still
        // cancelled exactly once.
        client().onReceivedError(web, request(image, false, false), null);
        client().onReceivedHttpError(web, request(image, false, false), status(500));
        client().onReceivedHttpError(web, request(NavPolicy.HOME, true, false), status(299));
        client().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, cert, image));
        assertNull(shown());
        assertEquals(1, cancels[0]);
        // A main-frame failure shows the panel, and a following onPageStarted does not hide it.
        client().onReceivedError(web, request(NavPolicy.HOME, true, false), null);
        client().onPageStarted(web, NavPolicy.HOME, null);
        assertEquals("ارتباط با فروشگاه برقرار نشد. اینترنت را بررسی کنید.", shown());
        // Each later main-frame failure replaces the message with the one for its kind, in turn an
        // HTTP 400, an SSL error and a dead render process.
        client().onReceivedHttpError(web, request(NavPolicy.HOME, true, false), status(400));
        assertEquals("صفحه باز نشد. دوباره امتحان کنید.", shown());
        client().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, cert, NavPolicy.HOME));
        assertEquals("ارتباط امن با فروشگاه برقرار نشد.", shown());
        // Returning true reports the crash as handled. The activity must also remove the WebView,
        // so web() becomes null, and destroy it, which the kept reference confirms.
        assertTrue(client().onRenderProcessGone(web, null));
        assertEquals("نمایش برنامه متوقف شد. دوباره امتحان کنید.", shown());
        assertNull(web());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test public void retryReloadsLastPageOrBuildsNewWebView() {
        start();
        client().onPageStarted(web(), TAPE, null);
        client().onReceivedError(web(), request(TAPE, true, false), null);
        // While the WebView is still alive, retry hides the panel and reloads the last recorded
        // page.
        panel().getChildAt(RETRY).performClick();
        assertNull(shown());
        assertEquals(TAPE, loaded());
        // After the render process is gone there is no WebView left, so retry must build a new one
        // and load the same last page into it.
        client().onRenderProcessGone(web(), null);
        panel().getChildAt(RETRY).performClick();
        assertNotNull(web());
        assertEquals(TAPE, loaded());
        assertNull(shown());
    }

    @Test public void homeLoadsHomeAsLastPage() {
        start();
        client().onPageStarted(web(), TAPE, null);
        client().onReceivedError(web(), request(TAPE, true, false), null);
        // Home clears the panel and loads NavPolicy.HOME even though TAPE was the last page before
        // the failure.
        panel().getChildAt(HOME).performClick();
        assertNull(shown());
        assertEquals(NavPolicy.HOME, loaded());
    }

    @Test public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = start();
        // With history available, back hides the panel and calls goBack once instead of finishing;
        // with no history, back finishes the activity.
        shadowOf(web()).setCanGoBack(true);
        client().onReceivedError(web(), request(NavPolicy.HOME, true, false), null);
        activity.onBackPressed();
        assertNull(shown());
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** Counts flush calls on the host's in-memory cookie store, which keeps no record of them. */
    @Implements(CookieManager.class)
    public static class CountingCookies {
        static int flushes;
        private static final CookieManager COOKIES = new RoboCookieManager() { @Override public void flush() { flushes++; } };
        /**
         * While this shadow is active, every CookieManager.getInstance call returns the same
         * counting store, so the activity's flush lands in flushes.
         */
        @Implementation protected static CookieManager getInstance() { return COOKIES; }
    }

    @Test @Config(shadows = CountingCookies.class)
    public void lifecycleReachesWebViewAndRotationKeepsActivity() {
        MainActivity activity = start();
        WebView web = web();
        // Rotating and then finding the same instance shows the activity handles the configuration
        // change itself instead of being recreated.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Stopping must flush cookies exactly once.
        controller.stop();
        assertEquals(1, CountingCookies.flushes);
        // Destroy must both destroy the WebView and detach it from its parent.
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
    }
}
