/*
 * Checks the push plugin as the page reaches it through Capacitor: the channels made at start,
 * register and unregister with and without a FirebaseApp, the permission answers on both sides of
 * Android 13, and the order in which settings pages are tried. Each test launches MainActivity
 * through Start, wraps its Bridge in a Page, calls "PushNotifications" methods and reads the
 * Answers. FirebaseApp keeps its instances in static state, so clearFirebase runs after every
 * test. Otherwise the one test that initializes Firebase would leak a configured app into the
 * tests that expect none.
 */
package com.jalvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import com.getcapacitor.JSObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppPushPluginTest {
    /**
     * The Robolectric application is the same context the launched activity uses, so the channels
     * it creates can be read back through this manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @After
    public void clearFirebase() {
        // Without this, a default app initialized in one test would still exist in the next, and a
        // second initializeApp under the default name is refused.
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Page.call returns only after the Bridge has run the method, so an answer given at once is
     * already in the list. A method that has not answered yet makes get(0) throw.
     */
    private static Page.Answer call(Page page, String method) {
        return page.call("PushNotifications", method, new JSObject()).get(0);
    }

    @Test
    public void startCreatesTheChannelsAndLeavesExistingOnes() {
        Start.launch(Start.launcher());
        NotificationChannel messages = notifications.getNotificationChannel(AppPushPlugin.CHANNEL_MESSAGES);
        assertEquals(context.getString(R.string.notification_channel_messages), messages.getName());
        assertEquals(context.getString(R.string.notification_channel_messages_description), messages.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_MAX, messages.getImportance());
        assertTrue(messages.shouldVibrate() && messages.canShowBadge());
        NotificationChannel events = notifications.getNotificationChannel(AppPushPlugin.CHANNEL_EVENTS);
        assertEquals(context.getString(R.string.notification_channel_events), events.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, events.getImportance());

        // Replaces the events channel with one named "Old" at low importance. The relaunch must
        // keep both values, so start must not pass its own channel again for an id that already
        // exists.
        notifications.deleteNotificationChannel(AppPushPlugin.CHANNEL_EVENTS);
        notifications.createNotificationChannel(
            new NotificationChannel(AppPushPlugin.CHANNEL_EVENTS, "Old", NotificationManager.IMPORTANCE_LOW));
        Start.launch(Start.launcher());
        events = notifications.getNotificationChannel(AppPushPlugin.CHANNEL_EVENTS);
        assertEquals("Old", events.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, events.getImportance());
    }

    @Test
    public void withoutFirebaseRegisterIsUnavailableAndUnregisterResolves() {
        Page page = new Page(Start.launch(Start.launcher()).get().getBridge());
        // The listener is added before register so the registrationError event sent during the
        // call lands in this list.
        List<Page.Answer> errors = page.listen("PushNotifications", "registrationError");
        Page.Answer register = call(page, "register");
        // With no FirebaseApp, register rejects with code UNAVAILABLE and the NOT_CONFIGURED text,
        // and it also sends that text as a registrationError event. Unregister resolves instead of
        // rejecting.
        assertFalse(register.success());
        assertEquals("UNAVAILABLE", register.data().getString("code"));
        assertEquals(AppPushPlugin.NOT_CONFIGURED, register.data().getString("message"));
        assertEquals(AppPushPlugin.NOT_CONFIGURED, errors.get(0).data().getString("error"));
        assertTrue(call(page, "unregister").success());
    }

    @Test
    public void withFirebaseCapacitorsRegisterAndUnregisterRun() {
        // The plugin treats Firebase as configured once a default FirebaseApp exists before
        // launch. clearFirebase removes it after the test.
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
            .setApiKey("AIza" + "0".repeat(35))
            .setApplicationId("1:1234567890:android:0123456789abcdef")
            .setProjectId("jalvatra-test")
            .build());
        Page page = new Page(Start.launch(Start.launcher()).get().getBridge());
        List<Page.Answer> errors = page.listen("PushNotifications", "registrationError");
        // register turns FirebaseMessaging auto-init on, and unregister turns it off again at
        // 95–96.
        assertTrue(call(page, "register").success());
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Offline, with no Play services, the token fetch fails and says so to the listeners.
        Page.waitFor(() -> !errors.isEmpty());
        // Only the end is compared, because the error text has more in front of the exception name
        // and reason.
        assertTrue(errors.get(0).data().getString("error").endsWith("IOException: MISSING_INSTANCEID_SERVICE"));

        assertTrue(call(page, "unregister").success());
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }

    @Test
    public void fromAndroid13PermissionsAreCapacitorsPostNotifications() {
        MainActivity activity = Start.launch(Start.launcher()).get();
        Page page = new Page(activity.getBridge());
        // The Robolectric SDK here is at or above Android 13, where "receive" follows the runtime
        // POST_NOTIFICATIONS permission. It starts as "prompt".
        assertEquals("prompt", call(page, "checkPermissions").data().getString("receive"));
        // The answer is not read, because requestPermissions waits for the user's response.
        // waitFor runs the looper until the activity has recorded the permission request.
        page.call("PushNotifications", "requestPermissions", new JSObject());
        Page.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Granting the permission on the shadow application is enough for checkPermissions to
        // report "granted".
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", call(page, "checkPermissions").data().getString("receive"));
    }

    @Test
    public void belowAndroid13PermissionsAreTheNotificationSwitch() {
        Page page = new Page(Start.launch(Start.launcher()).get().getBridge());
        // SDK_INT is lowered after launch, so only the plugin calls see S_V2. The finally puts
        // VANILLA_ICE_CREAM back even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            shadowOf(notifications).setNotificationsEnabled(false);
            // Below Android 13 there is no prompt. requestPermissions answers at once from the
            // notifications-enabled switch: off gives "denied", on gives "granted".
            assertEquals("denied", call(page, "requestPermissions").data().getString("receive"));
            shadowOf(notifications).setNotificationsEnabled(true);
            assertEquals("granted", call(page, "checkPermissions").data().getString("receive"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void openSettingsTriesNotificationsThenDetailsThenRejects() {
        MainActivity activity = Start.launch(Start.launcher()).get();
        Page page = new Page(activity.getBridge());
        // With checkActivities on, Robolectric resolves each started intent against the registered
        // activities. None is registered yet, so every settings intent fails and the call rejects.
        shadowOf(activity.getApplication()).checkActivities(true);
        Page.Answer none = call(page, "openSettings");
        assertEquals("UNAVAILABLE", none.data().getString("code"));
        assertEquals("No settings page for this app", none.data().getString("message"));

        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        packages.addActivityIfNotPresent(settings);
        // The details intent carries a "package:" URI and is resolved with CATEGORY_DEFAULT, so
        // the filter needs both the scheme and the category to match.
        IntentFilter details = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        details.addDataScheme("package");
        details.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(settings, details);
        assertTrue(call(page, "openSettings").success());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.parse("package:com.jalvatra.app"), started.getData());

        // Once both filters exist, the notification settings page wins. That shows it is tried
        // first. Its package goes in EXTRA_APP_PACKAGE rather than in a data URI, so no scheme is
        // needed.
        IntentFilter notificationSettings = new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        notificationSettings.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(settings, notificationSettings);
        assertTrue(call(page, "openSettings").success());
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.jalvatra.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
