/*
 * Shadows WebView and ServiceWorkerController with fixed answers for the calls Capacitor's Bridge
 * makes while MainActivity launches, so the app can come up under Robolectric.
 */
package com.jalvatra.app;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Stand-in for what a device's WebView has and Robolectric's lacks, for Capacitor's Bridge: an
// installed WebView package, a page that reports 100% progress once loaded, and a service-worker
// controller that does nothing. ShadowWebView keeps the history, clients and download listener.
@Implements(WebView.class)
public class DeviceWebView extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Every call returns a new PackageInfo with the same package and version name, so any
        // version check in the Bridge always sees the same values.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "130.0.0.0";
        return info;
    }

    @Implementation
    protected int getProgress() {
        // Progress is always 100, so anything waiting for the page to finish loading proceeds at
        // once.
        return 100;
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller. Its settings are null, and a client passed to it
            // is dropped.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
