/*
 * Hosts the Capacitor web app and adapts its WebView. Before the bridge is built it registers
 * AppPushPlugin and drops a stale push message id. Afterwards it deletes old capture files,
 * installs the photo-capture chrome client, sends http and https downloads to outside apps, and
 * clears history on the error page. BackCallback then routes the back button to the page, to
 * WebView history or to the background.
 */
package com.jalvatra.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A restored activity or one relaunched from history still carries the
        // old push extras; drop the message id so that tap isn't handled again.
        if (savedInstanceState != null
                || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // This runs before super.onCreate, so the id is gone before the bridge and its plugins
            // exist; the message's other extras stay.
            getIntent().removeExtra("google.message_id");
        }

        // The bridge is built in super.onCreate, so the plugin must be added first.
        initialPlugins.add(AppPushPlugin.class);
        super.onCreate(savedInstanceState);

        Bridge bridge = getBridge();
        // Without a bridge, neither the WebView setup nor the back callback is installed.
        if (bridge == null) return;

        WebView webView = bridge.getWebView();
        PhotoCaptureChromeClient.deleteOldPhotos(this);
        webView.setWebChromeClient(new PhotoCaptureChromeClient(bridge));

        // Downloads are handed to an outside app.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                openOutside(Uri.parse(url)));

        // Keep back navigation from returning to the error page.
        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // With history cleared, canGoBack is false on the error page, so back sends the
                // task to the background.
                if (view.getUrl() != null && view.getUrl().equals(bridge.getErrorUrl())) {
                    view.clearHistory();
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new BackCallback(bridge));
    }

    private void openOutside(Uri uri) {
        String scheme = uri.getScheme();
        // Other schemes, such as blob: or data: URLs, are ignored without any action.
        if (!"https".equals(scheme) && !"http".equals(scheme)) return;

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ignored) {
            // No app on the device can open this url.
        }
    }

    private final class BackCallback extends OnBackPressedCallback {

        private final Bridge bridge;

        BackCallback(Bridge bridge) {
            super(true);
            this.bridge = bridge;
        }

        @Override
        public void handleOnBackPressed() {
            WebView webView = bridge.getWebView();
            // Disabling this callback before re-dispatching hands the press to the next enabled
            // callback instead of looping back here; re-enabling it afterwards lets the next press
            // come here again.
            if (pageListensForBack()) {
                // The page listens for `backButton`: pass the press on to the
                // other callbacks instead of navigating here.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            } else if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // The task moves behind others instead of the activity finishing.
                moveTaskToBack(true);
            }
        }

        private boolean pageListensForBack() {
            PluginHandle app = bridge.getPlugin("App");
            if (app == null || app.getInstance() == null) return false;

            try {
                // hasListeners is not public on Plugin, so it is reached by reflection; any
                // reflective failure counts as no listener, and back is handled natively.
                Method hasListeners = Plugin.class.getDeclaredMethod("hasListeners", String.class);
                hasListeners.setAccessible(true);
                return Boolean.TRUE.equals(hasListeners.invoke(app.getInstance(), "backButton"));
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    }
}
