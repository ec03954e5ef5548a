/*
 * Tests how the shop WebView's file chooser is served. onShowFileChooser is called with a
 * recording callback, the activity starts a chooser for a result, and the delivered result answers
 * that callback. For image types with a camera present, the camera permission is asked first. The
 * chooser then also offers a capture intent whose output is a content URI into the cache camera
 * folder. chosen and answered are reset on each choose call.
 */
package com.AlreZo.ktmarkeetapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** File uploads from shop pages through the chooser, with the camera. */
public class UploadTest extends AppTestBase {
    /**
     * chosen is the last value given to the callback, null after a cancel.
     */
    private Uri[] chosen;
    /**
     * answered tells a null answer apart from no answer at all.
     */
    private boolean answered;

    @Test
    public void cameraPhotoIsOfferedAfterPermissionAndReturnedToThePage() throws Exception {
        MainActivity main = launchShop(null);
        // The camera feature and a resolvable capture activity are both set up before choosing.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // An image type asks for CAMERA first and starts no chooser until the grant.
        choose(main, "image/*");
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, ask.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The main pick intent carries the page's accept type.
        Intent content = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", content.getType());
        // The capture intent is the first initial intent of the chooser, with the photo URI as
        // EXTRA_OUTPUT.
        Intent capture = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo URI's authority is the app package plus ".files".
        assertEquals("com.AlreZo.ktmarkeetapk.files", photo.getAuthority());
        // The camera app writes the photo, then returns with no data.
        File file = new File(new File(app.getCacheDir(), "camera"), photo.getLastPathSegment());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // With RESULT_OK and no data, the callback receives the photo URI that was handed to the
        // camera.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);
    }

    @Test
    public void documentPickAndCancelAreAnswered() throws Exception {
        MainActivity main = launchShop(null);
        choose(main, "application/pdf");
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // A non-image type offers no capture intent.
        assertNull(chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Uri pdf = Uri.parse("content://com.example.docs/hoa-don.pdf");
        // A picked document's data URI is passed on as the single result.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pdf));
        assertArrayEquals(new Uri[]{pdf}, chosen);

        choose(main, "application/pdf");
        chooser = shadowOf(main).getNextStartedActivityForResult();
        // A cancel still answers the callback, with null.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, answered);
        assertNull(chosen);
    }

    /**
     * Starts a chooser for one accept type with MODE_OPEN and capture off.
     */
    private void choose(MainActivity main, String type) {
        answered = false;
        WebView web = web(main);
        // Records whatever the activity answers, including null.
        ValueCallback<Uri[]> callback = value -> {
            answered = true;
            chosen = value;
        };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback,
                new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{type}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    // createIntent returns null, so the chooser intent that the tests inspect was
                    // built by the activity.
                    @Override public Intent createIntent() { return null; }
                });
    }
}
