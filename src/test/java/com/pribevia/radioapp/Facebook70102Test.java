/*
 * Drives the Facebook70102 web screen under Robolectric and checks its WebView through shadows,
 * with no real browser engine. Each test starts from open(), which builds and fully sets up the
 * activity. It then calls the WebViewClient, the download listener or the chrome client that the
 * activity installed directly, as the WebView itself would. The helpers read back the effects:
 * loaded() is the last URL passed to loadUrl, and next() takes the next activity start. noApps()
 * makes later starts fail when nothing resolves them, so the toast fallbacks can be reached.
 */
package com.pribevia.radioapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Facebook70102Test {
    /**
     * A fixed page URL that is never fetched; tests only pass it to client callbacks and compare
     * it with what gets reloaded.
     */
    static final String PAGE = "https://m.facebook.com/p";
    ActivityController<Facebook70102> controller;
    Facebook70102 a;
    WebView web;
    WebViewClient client;

    /**
     * Runs before every test with an empty intent, so tests see the default start page; a test
     * that needs another intent calls open(Intent) again, which replaces the controller and every
     * field below.
     */
    @Before
    public void open() {
        open(new Intent());
    }

    void open(Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so the WebView
        // exists and its clients are installed before the fields below read them.
        controller = Robolectric.buildActivity(Facebook70102.class, intent).setup();
        a = controller.get();
        web = a.findViewById(R.id.webView1);
        // The fields are read once per open(); after a recreate they still point at the old
        // activity's views unless reassigned, as the rotation test does for web.
        client = shadowOf(web).getWebViewClient();
    }

    String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    Intent next() {
        // getNextStartedActivity removes the intent it returns, so each call sees the following
        // start, and null means nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    void noApps() {
        // With checkActivities(true), startActivity throws ActivityNotFoundException for any
        // intent that resolves to no registered activity, which is how the no-app branches are
        // reached.
        shadowOf(a.getApplication()).checkActivities(true);
    }

    /**
     * A full press, down then up, so the activity's key handling sees the same sequence as a real
     * back press.
     */
    void back() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensStartPageOrAssetPage() {
        // Without an extra, the first URL loaded is the screen's content string resource; a
        // NAVIGATION_PAGE of "/a.html" is appended to the screen's asset folder instead.
        assertEquals(a.getString(R.string.Facebook70102_webview_content), loaded());
        open(new Intent().putExtra("com.pribevia.radioapp.NAVIGATION_PAGE", "/a.html"));
        assertEquals("file:///android_asset/Facebook70102/a.html", loaded());
    }

    @Test
    public void spinnerShowsWhileLoadingAndRefreshReloads() {
        // Idling the main looper lets posted work finish, so the toolbar menu is inflated before
        // the refresh item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // onPageStarted expands the refresh item's action view and onPageFinished collapses it;
        // clicking refresh afterwards reloads PAGE, the last page reported.
        client.onPageStarted(web, PAGE, null);
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(web, PAGE);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, loaded());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        // History is seeded by hand with the start page, then PAGE, so the first back returns to
        // the start page and keeps the activity, and the second back, with nothing left behind,
        // finishes it.
        shadowOf(web).pushEntryToHistory(loaded());
        shadowOf(web).pushEntryToHistory(PAGE);
        back();
        assertEquals(a.getString(R.string.Facebook70102_webview_content), web.getUrl());
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
        open();
        // A null detail argument is accepted, and back still finishes the activity afterwards.
        client.onRenderProcessGone(web, null);
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void schemeLinksStartIntentsOrNameMissingApp() {
        // Each row holds a link, the intent action expected for it, and the toast string shown
        // when no app can take it; every link must be consumed (true) and passed unchanged as the
        // intent's data.
        Object[][] links = {
                { "tel:555", Intent.ACTION_DIAL, R.string.dialer_not_available },
                { "sms:555", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url },
                { "smsto:555", Intent.ACTION_SENDTO, R.string.no_app_found_to_open_url },
                { "mailto:a@b.c", Intent.ACTION_VIEW, R.string.no_email_clients_configured },
                { "geo:1,2", Intent.ACTION_VIEW, R.string.no_app_found_to_open_map_location },
                { "market://details?id=x", Intent.ACTION_VIEW, R.string.no_app_found_to_open_market_link },
                { "vnd.youtube:v", Intent.ACTION_VIEW, R.string.no_app_found_to_open_url } };
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(web, (String) link[0]));
            Intent intent = next();
            assertEquals(link[1], intent.getAction());
            assertEquals(link[0], intent.getDataString());
        }
        client.shouldOverrideUrlLoading(web, "tel://555");
        assertEquals("tel:555", next().getDataString());
        client.shouldOverrideUrlLoading(web, "smsto:5?body=a%20b");
        Intent sms = next();
        assertEquals("smsto:5", sms.getDataString());
        assertEquals("a b", sms.getStringExtra("sms_body"));
        noApps();
        // With nothing resolvable, each link must show its own message; ShadowToast.reset() keeps
        // an earlier toast from satisfying the check.
        for (Object[] link : links) {
            ShadowToast.reset();
            client.shouldOverrideUrlLoading(web, (String) link[0]);
            assertEquals(a.getString((Integer) link[2]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void appLinkOpensItsScreenOrFails() {
        assertTrue(client.shouldOverrideUrlLoading(web, "andromo://Radio265249"));
        assertEquals(Radio265249.class.getName(), next().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "andromo://Nowhere"));
        assertNull(next());
        assertEquals(a.getString(R.string.failed_to_open_url, "andromo://Nowhere"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadGoesToAppForTypeElseBrowser() {
        String url = "https://x.org/a.mp3";
        DownloadListener listener = shadowOf(web).getDownloadListener();
        // When an app handles the MIME type, the intent carries both the type and the URL; once
        // that is blocked and an https browser is registered, the retry sends the bare URL with no
        // type.
        listener.onDownloadStart(url, "", "", "audio/mpeg", 1);
        Intent intent = next();
        assertEquals("audio/mpeg", intent.getType());
        assertEquals(url, intent.getDataString());
        noApps();
        ComponentName browser = new ComponentName("b", "b.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit starts add CATEGORY_DEFAULT to the intent, so the browser's filter must declare
        // it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        listener.onDownloadStart(url, "", "", "audio/mpeg", 1);
        intent = next();
        assertNull(intent.getType());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void loadErrorBlanksPageAndRetryReloads() {
        client.onPageStarted(web, PAGE, null);
        // A load error swaps the page for about:blank and shows a dialog; its positive button
        // reloads the failed URL, which is seen only after the main looper is idled.
        client.onReceivedError(web, -2, "", PAGE);
        assertEquals("about:blank", loaded());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, loaded());
    }

    @Test
    public void rotationKeepsHistoryAndGeolocationIsDenied() {
        shadowOf(web).pushEntryToHistory(loaded());
        shadowOf(web).pushEntryToHistory(PAGE);
        // recreate() destroys and rebuilds the activity; the two history entries and the current
        // URL must survive it, and web is reassigned because the old field holds the destroyed
        // view.
        controller.recreate();
        web = controller.get().findViewById(R.id.webView1);
        assertEquals(2, web.copyBackForwardList().getSize());
        assertEquals(PAGE, web.getUrl());
        // The answer goes into a one-element array because a lambda can capture only effectively
        // final locals; starting at true proves the prompt actively answered false.
        boolean[] allowed = { true };
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(PAGE,
                (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }
}
