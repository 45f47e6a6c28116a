/*
 * Serves file inputs that ask for image capture. The camera app writes to a temp file in the cache
 * "camera" directory, shared with it through a FileProvider URI, and that file's URI is returned
 * to the page's callback. Requests that aren't image captures go to BridgeWebChromeClient
 * unchanged. When the camera can't start, the parent gets the request with capture turned off
 * through PickOnlyParams. The three pending fields carry state from launch to result: they are set
 * just before launching and cleared on launch failure or in onCameraResult.
 */
package com.jalvatra.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

// Serves image capture file inputs by having the camera app write the
// full-size photo to a cache file.
final class PhotoCaptureChromeClient extends BridgeWebChromeClient {

    /**
     * launchCamera creates files here, and deleteOldPhotos empties it.
     */
    private static final String PHOTO_DIR = "camera";

    private final Bridge bridge;
    private final ActivityResultLauncher<Intent> cameraLauncher;

    /**
     * Only one capture is tracked, so a launch before the previous result arrives overwrites these
     * fields.
     */
    private ValueCallback<Uri[]> pendingCallback;
    private File pendingPhoto;
    private Uri pendingPhotoUri;

    PhotoCaptureChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
        this.cameraLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            this::onCameraResult);
    }

    // Removes photos left from earlier captures: every file in the cache photo
    // directory and the JPEG_ files in the external pictures directory.
    static void deleteOldPhotos(Context context) {
        deleteFiles(new File(context.getCacheDir(), PHOTO_DIR), null);
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (pictures != null) deleteFiles(pictures, "JPEG_");
    }

    private static void deleteFiles(File directory, String namePrefix) {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable, for example before
        // the first capture.
        if (files == null) return;

        for (File file : files) {
            // Only regular files are deleted; subdirectories and their contents are left, and with
            // a null prefix every file matches.
            if (file.isFile()
                && (namePrefix == null || file.getName().startsWith(namePrefix))) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     FileChooserParams params) {
        if (!takesPhoto(params)) {
            return super.onShowFileChooser(webView, callback, params);
        }
        // Returning true tells WebView that the callback will be called later, from
        // onCameraResult.
        if (launchCamera(callback)) return true;

        // The camera couldn't be started: show the picker without capture.
        return super.onShowFileChooser(webView, callback, new PickOnlyParams(params));
    }

    private static boolean takesPhoto(FileChooserParams params) {
        // Only image captures; a video/* type leaves the request to the
        // default handling.
        if (!params.isCaptureEnabled()) return false;

        boolean image = false;
        for (String type : params.getAcceptTypes()) {
            type = type.trim().toLowerCase(Locale.ROOT);
            if (type.equals("video/*")) return false;
            if (type.startsWith("image/")) image = true;
        }
        return image;
    }

    private boolean launchCamera(ValueCallback<Uri[]> callback) {
        Activity activity = bridge.getActivity();

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No camera app to take the photo.
        if (capture.resolveActivity(activity.getPackageManager()) == null) return false;

        File photo;
        Uri uri;
        try {
            File directory = new File(activity.getCacheDir(), PHOTO_DIR);
            if (!directory.isDirectory() && !directory.mkdirs()) return false;

            // createTempFile picks a unique name starting with "JPEG_", the same prefix that
            // deleteOldPhotos looks for in the pictures directory.
            photo = File.createTempFile("JPEG_", ".jpg", directory);
            // The authority is the package name plus ".fileprovider". getUriForFile throws
            // IllegalArgumentException when the file lies outside that provider's configured
            // paths, which leads to the picker fallback.
            uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", photo);
        } catch (IOException | IllegalArgumentException ignored) {
            return false;
        }
        // Have the camera app write the full-size photo to the file.
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write the photo through the content URI.
        capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The fields are set before launching so that onCameraResult can find them.
        pendingCallback = callback;
        pendingPhoto = photo;
        pendingPhotoUri = uri;

        try {
            cameraLauncher.launch(capture);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Launch failed: clean up so the caller can fall back to the picker.
            pendingCallback = null;
            pendingPhoto = null;
            pendingPhotoUri = null;
            //noinspection ResultOfMethodCallIgnored
            photo.delete();
            return false;
        }
        return true;
    }

    /**
     * The fields are cleared before any use, so a repeated result finds a null callback and
     * returns.
     */
    private void onCameraResult(ActivityResult result) {
        ValueCallback<Uri[]> callback = pendingCallback;
        File photo = pendingPhoto;
        Uri photoUri = pendingPhotoUri;
        pendingCallback = null;
        pendingPhoto = null;
        pendingPhotoUri = null;

        if (callback == null) return;

        // A cancelled capture can leave an empty file behind.
        if (result.getResultCode() == Activity.RESULT_OK && photo.length() > 0) {
            // A photo counts only with RESULT_OK and a non-empty file; otherwise the file is
            // deleted and null ends the chooser with no file chosen.
            callback.onReceiveValue(new Uri[] { photoUri });
        } else {
            //noinspection ResultOfMethodCallIgnored
            photo.delete();
            callback.onReceiveValue(null);
        }
    }

    /**
     * Every getter delegates to the original except isCaptureEnabled, so the parent sees the same
     * request with capture turned off.
     */
    private static final class PickOnlyParams extends FileChooserParams {

        private final FileChooserParams original;

        PickOnlyParams(FileChooserParams original) {
            this.original = original;
        }

        @Override public int getMode() { return original.getMode(); }
        @Override public String[] getAcceptTypes() { return original.getAcceptTypes(); }
        @Override public CharSequence getTitle() { return original.getTitle(); }
        @Override public String getFilenameHint() { return original.getFilenameHint(); }
        @Override public Intent createIntent() { return original.createIntent(); }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }
    }
}
