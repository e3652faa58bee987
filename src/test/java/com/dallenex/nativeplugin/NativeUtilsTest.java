/*
 * Checks the NativeUtils plug-in's static calls against Robolectric's Android. Each test gets a
 * fresh Activity set as UnityPlayer.currentActivity and an emptied message list, makes its calls,
 * then inspects what Android recorded: started chooser intents, permission grants and requests,
 * camera info, dialogs and files in Downloads. Robolectric lets an activity start even when
 * nothing resolves it, so sharing and viewing calls are expected to start a chooser. The one test
 * that turns on activity checks expects a copy to Downloads instead, reported to the game as
 * Success or Fail.
 */
package com.dallenex.nativeplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    /**
     * A fresh directory for each test, deleted after it, so a written source file never leaks into
     * another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start other
        // activities and show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // The message list is static and outlives a test, so it is cleared to keep each test's
        // assertions to its own sends.
        UnityPlayer.messages.clear();
        // As on Android 7 or later, where a file:// URI that leaves the app throws
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
    }

    /**
     * Pops the next started activity, so repeated calls check intents in the order they were
     * started. It asserts a chooser with the given title, then unwraps the intent inside it and
     * checks that intent's action and MIME type.
     */
    private Intent chooserOver(String title, String action, String type) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        assertEquals(type, inner.getType());
        return inner;
    }

    @Test
    public void pdfOpensInChooser() {
        // The source path need not exist: when a viewer can be started, no file is read and no
        // message is expected.
        NativeUtils.CopyFileToDownloadsFolder("/tmp/in.pdf", "out.pdf", "Menu", "OnPdf");

        Intent view = chooserOver("Open File", Intent.ACTION_VIEW, "application/pdf");
        // The expected URI is the file's absolute path placed under the provider authority and the
        // "root" segment, with read permission granted to the receiving app.
        assertEquals(Uri.parse("content://com.dallenex.nativeplugin.fileprovider/root/tmp/in.pdf"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void pdfIsCopiedToDownloadsWhereNothingOpensIt() throws Exception {
        // With activity checks on, starting an intent that no installed app handles throws
        // ActivityNotFoundException, as on a device with no PDF viewer.
        shadowOf(activity.getApplication()).checkActivities(true);
        File source = folder.newFile("in.pdf");
        Files.write(source.toPath(), "%PDF-1.4".getBytes());

        NativeUtils.CopyFileToDownloadsFolder(source.getPath(), "out.pdf", "Menu", "OnPdf");
        // A source that does not exist is expected to report Fail and leave no file named
        // none.pdf.
        NativeUtils.CopyFileToDownloadsFolder(source.getPath() + ".missing", "none.pdf", "Menu", "OnPdf");

        // Messages arrive in call order, addressed to the game object and function given as the
        // third and fourth arguments.
        assertEquals(Arrays.asList("Menu.OnPdf(Success)", "Menu.OnPdf(Fail)"), UnityPlayer.messages);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals("%PDF-1.4".getBytes(), Files.readAllBytes(new File(downloads, "out.pdf").toPath()));
        assertFalse(new File(downloads, "none.pdf").exists());
    }

    @Test
    public void imageAndVideoAreShared() {
        // Each share pops its own chooser before the next call, so the image and video intents
        // cannot be confused.
        NativeUtils.SaveImage("/tmp/a.png");
        Intent image = chooserOver("Share via", Intent.ACTION_SEND, "image/png");
        assertEquals(Uri.parse("content://com.dallenex.nativeplugin.fileprovider/root/tmp/a.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));

        NativeUtils.SaveVideo("/tmp/b.mp4");
        Intent video = chooserOver("Share via", Intent.ACTION_SEND, "video/mp4");
        assertEquals(Uri.parse("content://com.dallenex.nativeplugin.fileprovider/root/tmp/b.mp4"), video.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Robolectric grants nothing by default. Granting one permission at a time shows that each
     * check reads only its own permission.
     */
    @Test
    public void accessIsTrueOnlyWhenGranted() {
        assertFalse(NativeUtils.HasCameraAccess());
        assertFalse(NativeUtils.HasStorageAccess());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(NativeUtils.HasCameraAccess());
        assertFalse(NativeUtils.HasStorageAccess());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NativeUtils.HasStorageAccess());
    }

    @Test
    public void accessIsRequestedWithCodeOne() {
        // The last request is read right after each call, because the second request replaces it.
        NativeUtils.RequestCameraAccess();
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        NativeUtils.RequestStorageAccess();
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();

        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, camera.requestedPermissions);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        assertEquals(1, camera.requestCode);
        assertEquals(1, storage.requestCode);
    }

    /**
     * Registers a CameraInfo under the given id with ShadowCamera, so the camera queries made by
     * the plug-in see it.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void cameraOrientationIsTheFirstBackCamerasOrZero() {
        // Worked case: no cameras gives 0, and a lone front camera at 270 still gives 0. With back
        // cameras at ids 1 (90) and 2 (180), the first back camera by id wins, giving 90.
        assertEquals(0, NativeUtils.GetCameraOrientation());

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        assertEquals(0, NativeUtils.GetCameraOrientation());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 180);
        assertEquals(90, NativeUtils.GetCameraOrientation());
    }

    @Test
    public void spinnerShowsAndHides() {
        NativeUtils.ShowLoadingSpinner();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The window token is set only when the dialog's window is attached to the activity's
        // window, so the spinner is shown over the game.
        assertNotNull(spinner.getWindow().getAttributes().token);

        NativeUtils.HideLoadingSpinner();
        assertFalse(spinner.isShowing());
    }
}
