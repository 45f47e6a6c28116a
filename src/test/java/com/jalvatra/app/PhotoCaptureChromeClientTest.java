/*
 * Checks the WebChromeClient that the Bridge's WebView uses for file inputs. A capture input that
 * accepts only images, with a camera app installed, starts ACTION_IMAGE_CAPTURE. The camera writes
 * into a new JPEG_ file in cache/camera, shared through the app's FileProvider. Every other input,
 * or a missing camera, falls through to Capacitor's chooser. Each finished press hands the page
 * one value, collected in answers.
 */
package com.jalvatra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoCaptureChromeClientTest {
    private MainActivity activity;
    private File photos;
    /**
     * Every value the page's callback received, in order. A null entry means a press ended with no
     * file.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /** A file input as the page declares it: its accept types and capture attribute. */
    private static final class Input extends WebChromeClient.FileChooserParams {
        private final boolean capture;
        private final String[] types;

        Input(boolean capture, String... types) {
            this.capture = capture;
            this.types = types;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The tests recognize the fallback chooser by this GET_CONTENT action.
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    }

    @Before
    public void start() {
        activity = Start.launch(Start.launcher()).get();
        photos = new File(activity.getCacheDir(), "camera");
    }

    /** The page's file input is pressed; returns the intent the app started for its result. */
    private Intent press(Input input) {
        WebView webView = activity.getBridge().getWebView();
        // onShowFileChooser must return true to claim the request, and answers::add is the
        // callback the result goes to.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, answers::add, input));
        // This takes the started intent off the queue. If nothing was started, it throws.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void installCamera() {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        // The filter needs CATEGORY_DEFAULT so an implicit IMAGE_CAPTURE intent resolves to this
        // activity.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @Test
    public void captureAnswersTheWrittenPhotoAndDropsAnEmptyOne() throws IOException {
        installCamera();
        // An accept type with a leading space and capitals still counts as an image, so types are
        // compared trimmed and ignoring case.
        Intent capture = press(new Input(true, " Image/JPEG"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("com.jalvatra.app.fileprovider", uri.getAuthority());
        // The camera gets both read and write access to the URI, so it can fill the file.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, capture.getFlags() & grants);
        File photo = new File(photos, uri.getLastPathSegment());
        // The photo file already exists, empty, before the camera returns.
        assertTrue(photo.getName().matches("JPEG_.*\\.jpg") && photo.isFile());
        // After one byte is written and the result is RESULT_OK, the page gets exactly that URI.
        Files.write(photo.toPath(), new byte[] { 1 });
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { uri }, answers.get(0));

        // An empty photo answers null and is deleted whether the result is OK or cancelled.
        // Counting the first press, that makes three answers.
        for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
            capture = press(new Input(true, "image/*"));
            photo = new File(photos, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment());
            shadowOf(activity).receiveResult(capture, result, null);
            assertNull(answers.get(answers.size() - 1));
            assertFalse(photo.exists());
        }
        assertEquals(3, answers.size());
    }

    @Test
    public void withoutACameraAppThePickerOpens() {
        assertEquals(Intent.ACTION_GET_CONTENT, press(new Input(true, "image/*")).getAction());
        // A null list means the camera folder was never created, so no file was made for the
        // chooser path.
        assertNull(photos.list());
    }

    @Test
    public void otherInputsGoToCapacitorsChooser() {
        installCamera();
        for (Input input : new Input[] {
                new Input(false, "image/*"), new Input(true, "image/*", "video/*"), new Input(true, "") }) {
            assertEquals(Intent.ACTION_GET_CONTENT, press(input).getAction());
        }
        assertNull(photos.list());
    }
}
