/*
 * Acts as the page's script on a Bridge. Page builds PluginCalls under its own callback ids and
 * passes them to Bridge.callPluginMethod, and Capacitor's answers come back through
 * sendResponseMessage, filed under each call's id. A list handed out by call keeps growing as
 * later answers arrive, which is how listeners collect events.
 */
package com.jalvatra.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.json.JSONException;

/**
 * The page's side of the Bridge: calls plugin methods and adds listeners as its script does, and
 * keeps every answer that Capacitor would send back to it.
 */
final class Page extends MessageHandler {
    /** One answer to a call or listener: data on success, the rejection (message, code) else. */
    record Answer(boolean success, JSObject data) {}

    private final Bridge bridge;
    /**
     * Counts up from 1 to give each call its own callback id within this Page.
     */
    private int callbacks;
    /**
     * The map is concurrent because answers can be filed from the Bridge's thread or the main
     * looper while the test thread reads.
     */
    private final Map<String, List<Answer>> answers = new ConcurrentHashMap<>();

    Page(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            // The list must already exist, because call registers it before the method runs. An
            // error wins when both results are given, and a missing success becomes an empty
            // object.
            answers.get(call.getCallbackId()).add(error != null
                ? new Answer(false, new JSObject(error.toString()))
                : new Answer(true, new JSObject(success == null ? "{}" : success.toString())));
        } catch (JSONException e) {
            // A malformed answer fails the test instead of being lost.
            throw new AssertionError(e);
        }
    }

    /** Calls a plugin method through the Bridge; returns once the Bridge has run it. */
    List<Answer> call(String plugin, String method, JSObject data) {
        String callbackId = String.valueOf(++callbacks);
        List<Answer> got = new CopyOnWriteArrayList<>();
        answers.put(callbackId, got);
        bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, callbackId, method, data));
        // The latch's countDown is queued on the Bridge after the plugin call, so once it has run,
        // the method has run too.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        return got;
    }

    /** Adds a listener for the plugin's event; its events, retained ones too, arrive in the list. */
    List<Answer> listen(String plugin, String event) {
        JSObject data = new JSObject();
        data.put("eventName", event);
        return call(plugin, "addListener", data);
    }

    /** Runs the main looper, where the app and Firebase answer, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The wait gives up with a failure after 10 seconds.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle runs what was posted to the main looper, and yield gives the Bridge and
            // Firebase threads time to post more.
            shadowOf(getMainLooper()).idle();
            Thread.yield();
        }
    }
}
