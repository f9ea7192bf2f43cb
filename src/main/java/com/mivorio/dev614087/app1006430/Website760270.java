/*
 * Hosts a WebView that opens on a local asset page named by the launching intent, on restored
 * saved state, or on a configured start URL. PageClient sorts each navigation: special schemes go
 * to other apps through intents, and other URLs load in place. Along the way it records
 * currentPageUrl and lastUrl, so refresh, Retry and about:blank recovery reload the right page.
 * Page start and finish set pageLoading and show or remove a progress view on the refresh menu
 * item. ChromeClient answers geolocation prompts through runtime permission requests, keeping the
 * callback and origin until onRequestPermissionsResult gets request code 1. WebView pause and
 * resume and cookie syncing follow the activity lifecycle.
 */
package com.mivorio.dev614087.app1006430;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website760270
        extends MivorioActivity {
    /**
     * Both permissions are requested together with request code 1, and the result counts as
     * granted only if every entry is granted.
     */
    private static String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    WebView webView;
    MenuItem refreshItem;
    private String currentPageUrl;
    /**
     * True between onResume and onPause. The offline dialog is shown only while this is true.
     */
    private boolean resumed;
    /**
     * -1 means not yet resolved, and onCreate then reads it from the toolbar_theme attribute.
     */
    int themeStyle = -1;
    private int pendingFlag = -1;
    /**
     * When true, handleUrl lets web URIs load in place and sends other links to a browser. SMS
     * links then take that path instead of the SMS branch.
     */
    private boolean externalLinksEnabled = false;
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
     */
    private boolean zoomEnabled = true;
    /**
     * The callback and origin are set together while a runtime permission request or rationale
     * dialog is open, and onRequestPermissionsResult clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it where unavailable.
    private void invokeWebViewMethod(String methodName) {
        // The method is looked up by name through reflection. It is called with no arguments, and
        // the three listed reflection exceptions are ignored.
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException throwable) {}
        }
    }

    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress layout. onPageFinished
            // restores the icon by setting the action view back to null.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website760270_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.themeStyle == -1) {
            this.themeStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        }
        this.setToolbarTitle(R.string.Website760270_activity_title);
        // CookieSyncManager.getInstance needs this instance, and onResume, onPause and
        // onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name under the app's data directory.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are set only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Display controls are always hidden, so pinch zoom works without on-screen buttons when
        // zoomEnabled is true.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener(){

            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // The download URL and its MIME type go to any app that can view them. If no
                // activity matches, the URL opens in a browser instead.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Website760270.this.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException activityNotFoundException) {
                    IntentFactory.openInBrowser(Website760270.this.webView.getContext(), url);
                    return;
                }
            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev614087.app1006430.NAVIGATION_PAGE");
        }
        if (page != null && !page.equals("")) {
            String pageUrl = "file:///android_asset/Website760270" + page;
            this.webView.loadUrl(pageUrl);
        } else if (bundle != null) {
            this.webView.restoreState(bundle);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website760270_webview_content));
        }
        AdBanner.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a page started loading before the menu existed, the progress view is shown right
        // away.
        if (this.pageLoading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key walks WebView history first and reaches the activity only
        // when there is none or the view is gone.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // currentPageUrl holds the last page that started other than about:blank, so refresh
            // after an error reloads the failed page, not the blank one.
            if (this.currentPageUrl != null) {
                this.webView.loadUrl(this.currentPageUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches both requestPermissions calls in ChromeClient. Without a stored callback
        // and origin, the result goes to the superclass.
        if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
            boolean granted = false;
            // An empty result, as when the request is interrupted, counts as denied, and so does
            // any entry other than PERMISSION_GRANTED.
            if (grantResults.length > 0) {
                int count = grantResults.length;
                int index = 0;
                granted = true;
                while (index < count) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                    ++index;
                }
            }
            // The third argument false means WebView does not remember this decision for the
            // origin.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
            // Both fields are cleared so that a later result cannot answer this prompt again.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // Pairs with restoreState in onCreate, which is used only when the intent names no
            // page.
            this.webView.saveState(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    final class PageClient
            extends WebViewClient {
        /**
         * Holds the last URL handled or loaded, and is used to replay a navigation when
         * about:blank is requested.
         */
        String lastUrl = "";

        private PageClient() {
        }

        private void showOfflineDialog(final WebView view, String failingUrl) {
            // Only an error on the current main page takes this path, so failed subresources on
            // another URL do nothing.
            if (Website760270.this.currentPageUrl != null && Website760270.this.currentPageUrl.equals(failingUrl)) {
                // The blank page replaces the error page. onPageStarted skips about:blank, so
                // currentPageUrl still names the failed page for Retry.
                view.loadUrl("about:blank");
                // The dialog appears only while the activity is resumed and not finishing.
                // Otherwise the page stays blank with no prompt.
                if (Website760270.this.resumed) {
                    if (Website760270.this.isFinishing()) {
                        return;
                    }
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website760270.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener(){

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            if (Website760270.this.currentPageUrl != null) {
                                view.loadUrl(Website760270.this.currentPageUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                    return;
                }
            }
        }

        private boolean openExternalUri(Uri uri, String scheme) {
            // lastUrl is updated before the attempt, so it is set even when no activity is found.
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentFactory.buildIntent(uri, scheme);
                Website760270.this.startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                Toast.makeText(Website760270.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        // Hands special schemes to other apps; returns true when the WebView must not load the URL itself.
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Links recognized by isMivorioUri are always consumed, and a toast reports when they
            // cannot be opened.
            if (UriScheme.isMivorioUri(uri)) {
                if (!IntentFactory.tryOpenUri(Website760270.this, uri)) {
                    Toast.makeText(Website760270.this.getApplicationContext(), Website760270.this.getString(R.string.failed_to_open_url, UriScheme.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // DIAL opens the dialer with the number filled in rather than placing a call.
                this.startIntent("android.intent.action.DIAL", UriIntents.buildUri(UriScheme.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Website760270.this.externalLinksEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.openExternalUri(UriIntents.buildUri(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriIntents.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriIntents.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriIntents.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startIntent("android.intent.action.VIEW", UriIntents.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external-link mode, web URIs load in the WebView. Anything else is normalized and
            // sent to a browser, and a missing browser only shows a toast.
            if (Website760270.this.externalLinksEnabled) {
                String normalizedUrl = null;
                Uri normalizedUri = null;
                try {
                    if (UriScheme.isWebUri(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    normalizedUri = UriIntents.normalizeUri(uri);
                    normalizedUrl = normalizedUri.toString();
                    try {
                        IntentFactory.openInBrowser(view.getContext(), normalizedUrl);
                    }
                    catch (ActivityNotFoundException activityNotFoundException) {
                        Toast.makeText(Website760270.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = normalizedUrl;
                    return true;
                }
                catch (Exception exception) {
                    // Opening failed: report it below.
                }
                // Reached only after an exception from the checks or normalization above. Web URIs
                // are reported with a quoted display name.
                if (UriScheme.isWebUri(uri)) {
                    Toast.makeText(Website760270.this.getApplicationContext(), Website760270.this.getString(R.string.failed_to_open_url, UriScheme.quote(UriScheme.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else {
                    // If normalization succeeded before the failure, the normalized form is
                    // reported and stored as lastUrl.
                    if (normalizedUri != null) {
                        Toast.makeText(Website760270.this.getApplicationContext(), Website760270.this.getString(R.string.failed_to_open_url, UriScheme.getDisplayName(normalizedUri)), Toast.LENGTH_SHORT).show();
                        this.lastUrl = normalizedUrl;
                        return true;
                    }
                    Toast.makeText(Website760270.this.getApplicationContext(), Website760270.this.getString(R.string.failed_to_open_url, UriScheme.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = url;
                return true;
            }
            // This exact asset URL loads in place and leaves lastUrl unchanged.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // Instead of loading a blank page, the previous URL is replayed. A special scheme goes
            // back through handleUrl, and anything else loads in the WebView. For example, lastUrl
            // "tel:123" makes the dialer open again.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri previousUri = Uri.parse(this.lastUrl);
                boolean isSpecialScheme = false;
                if (previousUri != null) {
                    String previousScheme = previousUri.getScheme();
                    isSpecialScheme = "mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme);
                }
                if (isSpecialScheme) {
                    this.handleUrl(view, previousUri);
                } else {
                    view.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL loads in the WebView and becomes lastUrl.
            this.lastUrl = url;
            return false;
        }

        private boolean startIntent(String action, Uri uri, int errorMessageId) {
            // lastUrl is set before the attempt. An errorMessageId of 0 stops the failure toast.
            this.lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                Website760270.this.startActivity(intent);
                return true;
            }
            catch (Exception exception) {
                if (errorMessageId != 0) {
                    Toast.makeText(Website760270.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView webView, String url) {
        }

        @Override
        public final void onPageFinished(WebView webView, String url) {
            Website760270.this.pageLoading = false;
            if (Website760270.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(Website760270.this.refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank page leaves onKeyDown no earlier pages to go back
            // to.
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // about:blank never becomes currentPageUrl, so refresh and Retry keep pointing at the
            // real page.
            if (!url.equals("about:blank")) {
                Website760270.this.currentPageUrl = url;
            }
            Website760270.this.pageLoading = true;
            Website760270.this.updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // The older and the API 24 error callbacks both end in showOfflineDialog, each with
            // the failing URL as a string.
            this.showOfflineDialog(webView, failingUrl);
        }

        @Override
        @TargetApi(value=24)
        public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
            this.showOfflineDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
            // The dead view is destroyed and the field is set to null. The null checks in
            // onKeyDown, onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod then
            // skip it. Returning true reports that the crash was handled.
            if (Website760270.this.webView != null) {
                Website760270.this.webView.destroy();
                Website760270.this.webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @Override
        @TargetApi(value=24)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
                return this.handleUrl(webView, Uri.parse(url));
            }
            this.lastUrl = url;
            return true;
        }

    }

    final class ChromeClient
            extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size, so an estimate of 5,000,000 bytes grants
            // 10,000,000.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Website760270.this.geolocationEnabled) {
                // With both permissions already granted, the origin is allowed at once and the
                // choice is not retained.
                if (ContextCompat.checkSelfPermission(Website760270.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website760270.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before either path below, because onRequestPermissionsResult and the
                // dialog listeners both read these fields.
                Website760270.this.pendingGeoCallback = callback;
                Website760270.this.pendingGeoOrigin = origin;
                // If neither permission needs a rationale, the request is made directly. Otherwise
                // an explanation dialog comes first, and its positive button makes the request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Website760270.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Website760270.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    ActivityCompat.requestPermissions(Website760270.this, LOCATION_PERMISSIONS, 1);
                    return;
                }
                String message = Website760270.this.getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button requests permission. The negative button falls out of
                        // the switch and denies. Any other button does nothing.
                        switch (which) {
                            default: {
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Website760270.this, LOCATION_PERMISSIONS, 1);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Website760270.this.pendingGeoCallback.invoke(Website760270.this.pendingGeoOrigin, false, false);
                    }
                };
                // Dismissing the dialog with back or a tap outside denies the origin, like the
                // negative button.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Website760270.this.pendingGeoCallback.invoke(Website760270.this.pendingGeoOrigin, false, false);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(Website760270.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
                return;
            }
            // Reached only when geolocation is disabled for this activity.
            callback.invoke(origin, false, false);
        }
    }

}
