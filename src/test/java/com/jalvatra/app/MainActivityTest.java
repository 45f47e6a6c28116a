/*
 * Exercises MainActivity as the Bridge's host: the plugins and start URL, delivery of a
 * notification tap, cleanup of captured photos, hand-off of downloads, clearing history on the
 * error page, and the order in which back presses are handled. Each test launches through Start,
 * which idles the main looper. It then reads results through Robolectric shadows or through a Page
 * that listens and calls like the page's script.
 */
package com.jalvatra.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.capacitorjs.plugins.app.AppPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import java.io.File;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Listeners on this event also receive the retained tap, so a listener added after launch
     * still sees it.
     */
    private static final String TAPPED = "pushNotificationActionPerformed";

    /** What the page's links do: each url is a new entry in the web view's history. */
    private static void navigate(WebView webView, String... urls) {
        // ShadowWebView's history drives getUrl and canGoBack, so pages are "visited" without
        // loading anything.
        for (String url : urls) shadowOf(webView).pushEntryToHistory(url);
    }

    @Test
    public void launcherBringsUpTheBridgeWithTheAppsPlugins() {
        Bridge bridge = Start.launch(Start.launcher()).get().getBridge();
        assertTrue(bridge.getPlugin("PushNotifications").getInstance() instanceof AppPushPlugin);
        assertTrue(bridge.getPlugin("App").getInstance() instanceof AppPlugin);
        assertEquals("https://localhost", bridge.getWebView().getUrl());
    }

    @Test
    public void notificationTapIsHandledOnlyOnTheFirstLaunch() {
        // The "google.message_id" extra marks the launch as a notification tap. It turns into one
        // retained event with actionId "tap" and the message id as notification.id.
        ActivityController<MainActivity> controller =
            Start.launch(Start.launcher().putExtra("google.message_id", "m1"));
        List<Page.Answer> taps = new Page(controller.get().getBridge()).listen("PushNotifications", TAPPED);
        assertEquals(1, taps.size());
        assertEquals("tap", taps.get(0).data().getString("actionId"));
        assertEquals("m1", taps.get(0).data().getJSObject("notification").getString("id"));

        // recreate builds a new activity from the same intent, as on a configuration change. The
        // tap must not be delivered again.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        assertTrue(new Page(controller.get().getBridge()).listen("PushNotifications", TAPPED).isEmpty());

        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a reopen from recents, which replays the old
        // intent and its extras. Such a launch must not report a tap.
        Intent fromHistory = Start.launcher().putExtra("google.message_id", "m2")
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        Bridge bridge = Start.launch(fromHistory).get().getBridge();
        assertTrue(new Page(bridge).listen("PushNotifications", TAPPED).isEmpty());
    }

    @Test
    public void everyStartDeletesOldPhotosOnly() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File camera = new File(context.getCacheDir(), "camera");
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(camera, "kept").mkdirs());
        // Only a file directly in cache/camera and a JPEG_-named file in Pictures must go. A file
        // in a subfolder of camera and a differently named picture must survive a start.
        File[] deleted = { new File(camera, "photo.jpg"), new File(pictures, "JPEG_1.jpg") };
        File[] kept = { new File(camera, "kept/photo.jpg"), new File(pictures, "notes.jpg") };
        for (File file : new File[] { deleted[0], deleted[1], kept[0], kept[1] }) {
            assertTrue(file.createNewFile());
        }
        Start.launch(Start.launcher());
        assertFalse(deleted[0].exists() || deleted[1].exists());
        assertTrue(kept[0].exists() && kept[1].exists());
    }

    @Test
    public void downloadsOfHttpUrlsOpenInAnOutsideApp() {
        MainActivity activity = Start.launch(Start.launcher()).get();
        DownloadListener downloads = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // An http(s) URL becomes ACTION_VIEW with CATEGORY_BROWSABLE, so a browser or other
        // outside app handles it.
        downloads.onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a.pdf"), view.getData());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        // A blob: URL is not handed to another app, so no activity starts.
        downloads.onDownloadStart("blob:https://localhost/1", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // No app can open it: nothing is started and nothing is thrown.
        shadowOf(activity.getApplication()).checkActivities(true);
        downloads.onDownloadStart("http://example.com/a.pdf", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadingTheErrorPageClearsTheHistory() {
        Bridge bridge = Start.launch(Start.launcher()).get().getBridge();
        WebView webView = bridge.getWebView();
        // The shadow loads nothing, so the test pushes history itself and calls the client's
        // onPageFinished by hand.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        navigate(webView, "https://localhost", "https://localhost/page.html");
        client.onPageFinished(webView, "https://localhost/page.html");
        assertTrue(webView.canGoBack());

        navigate(webView, bridge.getErrorUrl());
        // Finishing on the Bridge's error URL clears history, so back cannot return to the page
        // that failed.
        client.onPageFinished(webView, bridge.getErrorUrl());
        assertFalse(webView.canGoBack());
    }

    @Test
    public void backGoesToThePageListenerThenHistoryThenBackground() {
        MainActivity activity = Start.launch(Start.launcher()).get();
        WebView webView = activity.getBridge().getWebView();
        navigate(webView, "https://localhost", "https://localhost/page.html");
        Page page = new Page(activity.getBridge());
        // While the App plugin has a backButton listener, a press goes only to the page and the
        // URL stays the same.
        List<Page.Answer> presses = page.listen("App", "backButton");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, presses.size());
        assertEquals("https://localhost/page.html", webView.getUrl());

        page.call("App", "removeAllListeners", new JSObject());
        // With no listener left, back walks the WebView history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("https://localhost", webView.getUrl());

        // On the first entry, back moves the task to the background instead of finishing the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
