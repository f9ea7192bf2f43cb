/*
 * Drives the Website760270 activity under Robolectric to check several behaviours: it loads its
 * bundled start page, and a spinner shows on the refresh item during loads. Back presses go
 * through the web view history, and special links and downloads become intents or toasts. Each
 * test starts from open(), which builds a fresh activity and drains the main looper, then captures
 * the shadow web view and its client. Tests call the client's callbacks directly and read what the
 * activity started from its shadow.
 */
package com.mivorio.dev614087.app1006430;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Website760270Test {
    private Website760270 activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void open() {
        this.activity = Robolectric.buildActivity(Website760270.class).setup().get();
        // Idling the main looper runs the tasks posted during setup, so the start page has been
        // loaded before the web view and its client are read.
        shadowOf(Looper.getMainLooper()).idle();
        this.web = shadowOf(this.activity.webView);
        this.client = this.web.getWebViewClient();
    }

    /**
     * A true result means the web view does not load the link itself; the returned intent is the
     * next one the activity started, or null if none was.
     */
    private Intent click(String url) {
        assertTrue(this.client.shouldOverrideUrlLoading(this.activity.webView, url));
        return shadowOf(this.activity).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageAndRefreshShowsTheSpinnerWhileAPageLoads() {
        assertEquals("file:///android_asset/Website760270/index.html", this.web.getLastLoadedUrl());
        assertNotNull(this.activity.refreshItem);
        // Starting a load should put a spinner action view on the refresh item, and finishing it
        // should clear that view again.
        this.client.onPageStarted(this.activity.webView, "file:///android_asset/Website760270/about.html", null);
        assertNotNull(this.activity.refreshItem.getActionView());
        this.client.onPageFinished(this.activity.webView, "file:///android_asset/Website760270/about.html");
        assertNull(this.activity.refreshItem.getActionView());

        // Refresh reloads the last page the client reported, here about.html rather than the start
        // page.
        this.activity.onOptionsItemSelected(this.activity.refreshItem);
        assertEquals("file:///android_asset/Website760270/about.html", this.web.getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        // Two history entries leave about.html current, so back has a page to return to.
        this.web.pushEntryToHistory("file:///android_asset/Website760270/index.html");
        this.web.pushEntryToHistory("file:///android_asset/Website760270/about.html");
        assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("file:///android_asset/Website760270/index.html", this.activity.webView.getUrl());
        assertFalse(this.activity.isFinishing());

        // Once the renderer is gone and its view dropped, back reaches the activity.
        assertTrue(this.client.onRenderProcessGone(this.activity.webView, null));
        assertTrue(this.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void specialLinksAreHandedToTheirIntents() {
        // The test expects the slashes and the ?x=1 query to be dropped and the plus sign
        // percent-encoded, leaving tel:%2B15550100 on an ACTION_DIAL intent.
        Intent dial = this.click("tel://+15550100?x=1");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B15550100", dial.getDataString());
        assertEquals(Intent.ACTION_SENDTO, this.click("sms:+15550100").getAction());
        assertEquals("mailto:info@example.com", this.click("mailto:info@example.com").getDataString());
        assertEquals("geo:0,0?q=Main", this.click("geo:0,0?q=Main").getDataString());
        assertEquals(Intent.ACTION_VIEW, this.click("market://details?id=x").getAction());

        // A link in the app's own scheme restarts Website760270, passing the path after the host,
        // /about.html, as the NAVIGATION_PAGE extra.
        Intent inApp = this.click("mivorio://Website760270/about.html");
        assertEquals(Website760270.class.getName(), inApp.getComponent().getClassName());
        assertEquals("/about.html", inApp.getStringExtra("com.mivorio.dev614087.app1006430.NAVIGATION_PAGE"));

        // Ordinary pages stay in the web view.
        assertFalse(this.client.shouldOverrideUrlLoading(this.activity.webView, "file:///android_asset/Website760270/about.html"));

        // The arguments are the URL, user agent, content disposition, MIME type and length; the
        // started intent should carry the URL as its data and the MIME type as its type.
        this.web.getDownloadListener().onDownloadStart("http://localhost/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent download = shadowOf(this.activity).getNextStartedActivity();
        assertEquals("audio/mpeg", download.getType());
        assertEquals(Uri.parse("http://localhost/a.mp3"), download.getData());
    }

    @Test
    public void linksNothingHandlesShowTheirToast() {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // activity's fallback toasts are what get shown.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(this.client.shouldOverrideUrlLoading(this.activity.webView, "mailto:info@example.com"));
        assertEquals(this.activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());

        assertTrue(this.client.shouldOverrideUrlLoading(this.activity.webView, "mivorio://NoSuchScreen"));
        assertEquals(this.activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGeolocationPromptIsDenied() {
        // The flag starts true, so the assertion fails unless the callback actually runs with
        // allow set to false.
        final boolean[] answer = {true};
        this.web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answer[0] = allow;
            }
        });
        assertFalse(answer[0]);
    }

    @Test
    public void aNavigationPageFromTheIntentLoadsInsteadOfTheStartPage() {
        // The extra replaces the start page, and the loaded URL is the asset folder followed by
        // the given path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Website760270.class).putExtra("com.mivorio.dev614087.app1006430.NAVIGATION_PAGE", "/about.html");
        WebView view = Robolectric.buildActivity(Website760270.class, intent).setup().get().webView;
        assertEquals("file:///android_asset/Website760270/about.html", shadowOf(view).getLastLoadedUrl());
    }
}
