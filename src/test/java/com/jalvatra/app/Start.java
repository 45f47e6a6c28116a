/*
 * Provides the launcher intent and launch helpers the other tests use. Its own test prints the web
 * view URL, the two plugin classes and the notification channels, and main runs that test through
 * JUnitCore.
 */
package com.jalvatra.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import com.getcapacitor.Bridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here, the way the launcher does: its MAIN/LAUNCHER
 * intent takes MainActivity through its lifecycle to resumed. Prints what came up and asserts
 * nothing. Run with `mvn -q test-compile exec:java`; the tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Intent launcher() {
        // Sets MainActivity explicitly as the target, as a launcher tap on the app's icon does.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.jalvatra.app", MainActivity.class.getName());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup takes the activity to resumed and visible. idle then runs what was posted
        // meanwhile, so callers see the Bridge's startup work done.
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcher()).get();
        Bridge bridge = activity.getBridge();
        System.out.println("web view: " + bridge.getWebView().getUrl());
        for (String name : new String[] { "App", "PushNotifications" }) {
            System.out.println("plugin " + name + ": " + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        for (NotificationChannel channel :
                activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel " + channel.getId() + ": " + channel.getName()
                + ", importance " + channel.getImportance());
        }
    }

    public static void main(String[] args) {
        // Robolectric instruments the Android classes itself instead of loading preinstrumented
        // jars.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        // Prints each failure's trace and exits with 1 if any test failed, so a shell caller can
        // check the status.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
