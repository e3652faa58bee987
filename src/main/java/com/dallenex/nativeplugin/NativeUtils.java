/*
 * Static helpers called from Unity through UnityPlayer.currentActivity open or save a PDF, share
 * an image or video, check and request camera and storage permissions, read the back camera's
 * angle and show a spinner. Every call needs a running Unity activity. File paths are turned into
 * content URIs by getContentUri before they reach other apps. The only result sent back goes
 * through UnitySendMessage to an object and method the caller names.
 */
package com.dallenex.nativeplugin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class NativeUtils {

    //Files go to other apps as content:// URIs from the FileProvider that the manifest declares
    private static Uri getContentUri(File file) {
        // The authority string must match the provider's authorities entry in the manifest, and
        // FileProvider throws IllegalArgumentException for a file outside the paths that provider
        // serves.
        return FileProvider.getUriForFile(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Tries to open the PDF in a viewer first, and copies it to the public Downloads folder only
     * when starting the chooser throws. Unity gets "Success" or "Fail" only from that copy path,
     * never when the chooser opens.
     */
    public static void CopyFileToDownloadsFolder(String pdfLocation, String fileName, String callbackGameObject, String callbackFunctionName) {

        File file = new File(pdfLocation);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getContentUri(file), "application/pdf");
        // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the receiving
        // app open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            Intent chooser = Intent.createChooser(intent, "Open File");
            UnityPlayer.currentActivity.startActivity(chooser);
        } catch (Exception e) {
            //On devices where a pdf viewer isn't installed, fall back to copying the file directly to download folder
            String downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + fileName;
            File copy = new File(downloadPath);
            try {
                FileUtils.copyFile(file, copy);

                UnityPlayer.UnitySendMessage(callbackGameObject, callbackFunctionName, "Success");

            } catch (IOException ioException) {
                ioException.printStackTrace();

                UnityPlayer.UnitySendMessage(callbackGameObject, callbackFunctionName, "Fail");
            }
        }
    }

    /**
     * SaveImage and SaveVideo differ only in MIME type, which decides whether the chooser lists
     * apps that accept PNG images or MP4 videos.
     */
    public static void SaveImage(String fullFilepath) {

        File file = new File(fullFilepath);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");

        share.putExtra(Intent.EXTRA_STREAM, getContentUri(file));

        Intent chooser = Intent.createChooser(share, "Share via");
        UnityPlayer.currentActivity.startActivity(chooser);
    }



    public static void SaveVideo(String fullFilepath) {

        File file = new File(fullFilepath);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/mp4");

        share.putExtra(Intent.EXTRA_STREAM, getContentUri(file));

        Intent chooser = Intent.createChooser(share, "Share via");
        UnityPlayer.currentActivity.startActivity(chooser);
    }


    public static boolean HasCameraAccess(){
        return ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }


    public static boolean HasStorageAccess(){
        return ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestCameraAccess(){
        // Both permission requests use request code 1, so that code alone cannot tell a camera
        // result from a storage result.
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.CAMERA}, 1);
    }

    public static void RequestStorageAccess(){
        ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    public static int GetCameraOrientation(){
        //Orientation of the first back facing camera, 0 if there is none
        int numberOfCameras = Camera.getNumberOfCameras();

        for (int i = 0; i < numberOfCameras; i++) {

            // CameraInfo orientation is 0, 90, 180 or 270: the clockwise rotation the sensor image
            // needs to match the display's natural orientation.
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return info.orientation;
            }
        }

        return 0;
    }

    private static ProgressDialog _progressDialog;

    public static void ShowLoadingSpinner(){
        // The dialog is built once, bound to the activity that is current on the first call, and
        // reused after that. Being cancelable lets the back button close it.
        if(_progressDialog == null) {
            _progressDialog = new ProgressDialog( UnityPlayer.currentActivity);
            _progressDialog.setCancelable(true);
            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        _progressDialog.show();
    }

    public static void HideLoadingSpinner(){

        // hide keeps the dialog object so it can be shown again, and does nothing if no dialog was
        // ever created.
        if(_progressDialog != null)
            _progressDialog.hide();
    }
}
