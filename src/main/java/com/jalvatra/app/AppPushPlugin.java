/*
 * Registers under the JavaScript name PushNotifications and declares POST_NOTIFICATIONS under the
 * alias "receive". Loading runs the parent's setup and then creates two notification channels.
 * register and unregister check for an initialized Firebase app before delegating to the parent.
 * Below Android 13 the permission methods answer from the app's notification switch instead of the
 * parent. openSettings walks a short list of settings intents, and the static createChannels needs
 * only a Context.
 */
package com.jalvatra.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.firebase.FirebaseApp;

// Capacitor's PushNotificationsPlugin that tolerates a build without
// Firebase and creates the app's notification channels.

@CapacitorPlugin(
    name = "PushNotifications",
    permissions = @Permission(alias = "receive", strings = Manifest.permission.POST_NOTIFICATIONS)
)
public class AppPushPlugin extends PushNotificationsPlugin {

    /**
     * The system keys channels by these ids, and createChannel skips an id that already exists, so
     * a changed id yields a new channel beside the old one rather than altering it.
     */
    static final String CHANNEL_MESSAGES = "messages";
    static final String CHANNEL_EVENTS = "events";

    /**
     * The same text goes both to event listeners through sendError and to the rejected call.
     */
    static final String NOT_CONFIGURED =
        "Push notifications are not available in this build: Firebase is not configured.";

    @Override
    public void load() {
        // The parent's setup runs before the channels are created.
        super.load();
        createChannels(getContext());
    }

    @Override
    @PluginMethod
    public void register(PluginCall call) {
        // Without Firebase there is no token: report the error to listeners
        // and reject the call.
        if (!isFirebaseConfigured()) {
            sendError(NOT_CONFIGURED);
            call.unavailable(NOT_CONFIGURED);
            return;
        }
        super.register(call);
    }

    @Override
    @PluginMethod
    public void unregister(PluginCall call) {
        // Nothing was ever registered if Firebase isn't configured.
        if (!isFirebaseConfigured()) {
            // The call resolves with no data, so the caller sees unregister succeed.
            call.resolve();
            return;
        }
        super.unregister(call);
    }

    private boolean isFirebaseConfigured() {
        // An empty list from getApps means no FirebaseApp was initialized for this context.
        return !FirebaseApp.getApps(getContext()).isEmpty();
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        // Before Android 13 there is no POST_NOTIFICATIONS runtime permission,
        // so the app's notification switch stands for it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolveSwitch(call);
            return;
        }
        super.checkPermissions(call);
    }

    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        // Nothing is shown to the user here; the current switch state is only reported, so a
        // "denied" can only change through the system settings, for example via openSettings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            resolveSwitch(call);
            return;
        }
        super.requestPermissions(call);
    }

    private void resolveSwitch(PluginCall call) {
        JSObject result = new JSObject();
        // The key matches the "receive" alias in @Permission; with notifications switched off the
        // call resolves with {"receive": "denied"}.
        result.put("receive",
            NotificationManagerCompat.from(getContext()).areNotificationsEnabled() ? "granted" : "denied");
        call.resolve(result);
    }

    // Opens the app's notification settings, falling back to its details page.
    @PluginMethod
    public void openSettings(PluginCall call) {
        String packageName = getContext().getPackageName();
        Intent appDetails = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null));
        // The per-app notification screen exists from Android 8.0; below that both entries in the
        // loop are the same details intent.
        Intent notifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            : appDetails;
        // Intents are tried in order, and the first that starts resolves the call;
        // ActivityNotFoundException moves on to the next.
        for (Intent intent : new Intent[] { notifications, appDetails }) {
            try {
                getActivity().startActivity(intent);
                call.resolve();
                return;
            } catch (ActivityNotFoundException ignored) {
                // No such settings page; try the next.
            }
        }
        // Reached only when every intent threw ActivityNotFoundException.
        call.unavailable("No settings page for this app");
    }

    static void createChannels(Context context) {
        // Channels exist only from Android 8.0, so older versions skip channel creation entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager =
            context.getSystemService(NotificationManager.class);
        // Without a NotificationManager, no channel is created and no error is reported.
        if (manager == null) return;

        // Messages get IMPORTANCE_MAX and events IMPORTANCE_HIGH; because existing channels are
        // skipped, changing these values does not affect a channel already on the device.
        createChannel(context, manager, CHANNEL_MESSAGES,
            R.string.notification_channel_messages,
            R.string.notification_channel_messages_description,
            NotificationManager.IMPORTANCE_MAX);
        createChannel(context, manager, CHANNEL_EVENTS,
            R.string.notification_channel_events,
            R.string.notification_channel_events_description,
            NotificationManager.IMPORTANCE_HIGH);
    }

    private static void createChannel(Context context, NotificationManager manager,
            String id, int name, int description, int importance) {
        // An existing channel is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || manager.getNotificationChannel(id) != null) return;

        // The name and description are resolved in the locale current at creation, and they are
        // never refreshed later because existing channels are skipped.
        NotificationChannel channel = new NotificationChannel(
            id, context.getString(name), importance);
        channel.setDescription(context.getString(description));
        channel.enableVibration(true);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }
}
