// Does Unity's part, since Unity cannot run here and Robolectric is Android's host: an Activity as
// UnityPlayer.currentActivity, the device set from -Dproducts, -Dlocale, -Dcamera and -DnoViewer, then the static
// calls named in -Dcalls, as Unity's CallStatic makes them. Not named *Test: only -Dtest=UnityHost runs it.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.dallenex.nativeplugin.NativeUtils;
import com.dallenex.sbgooglebilling.SBGoogleBilling;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // Entries are separated by ';' and each one reads id=title=price=micros, for example
        // "gems_100=100 Gems=EUR 0.99=990000". Any entry without exactly four fields, including
        // the empty one from an unset property, is skipped. Non-numeric micros throw and end the
        // run.
        for (String product : System.getProperty("products", "").split(";")) {
            String[] fields = product.trim().split("=");
            if (fields.length == 4)
                BillingClient.catalogue.add(new SkuDetails(fields[0], fields[1], fields[2], Long.parseLong(fields[3])));
        }
        // A BCP 47 tag such as "de-AT".
        if (System.getProperty("locale") != null)
            Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale")));
        // Adds a single back camera, id 0, at the orientation given in degrees.
        if (System.getProperty("camera") != null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = Integer.parseInt(System.getProperty("camera"));
            ShadowCamera.addCameraInfo(0, info);
        }
        // The system's permission dialog, which a device always has, so requests work under -DnoViewer too
        ComponentName permissionController = new ComponentName("org.robolectric.permissioncontroller", "GrantPermissionsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(permissionController);
        IntentFilter requests = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        requests.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(permissionController, requests);
        // Boolean.getBoolean is true only when the property is "true", ignoring case. Activity
        // checks then make unresolved intents throw, while the permission controller registered
        // above still resolves requests.
        shadowOf(activity.getApplication()).checkActivities(Boolean.getBoolean("noViewer"));

        ShadowActivity.PermissionsRequest shownRequest = null;
        String shownDownloads = "[]";
        // Calls are separated by ';', for example
        // "GetIAPList(gems_100[gems_500);PurchaseIAP(gems_100)". A call with no '(' throws
        // StringIndexOutOfBoundsException and ends the run.
        for (String call : System.getProperty("calls", "").split(";")) {
            call = call.trim();
            if (call.isEmpty())
                continue;
            String name = call.substring(0, call.indexOf('('));
            String inside = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')'));
            // Every argument is passed as a String. Limit -1 keeps empty fields, so "F(a,)" gives
            // two arguments, "a" and "". "F()" gives none.
            Object[] args = inside.isEmpty() ? new Object[0] : inside.split(",", -1);
            Method method = find(name, args.length);
            try {
                Object result = method.invoke(null, args);
                if (method.getReturnType() != void.class)
                    System.out.println(name + " returned " + result);
            } catch (InvocationTargetException e) {
                System.out.println(name + " threw " + e.getCause());
            }

            // Drains every activity this call started. Permission dialogs are left to the request
            // report below, choosers are printed with the intent they wrap, and anything else is
            // printed as is.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()))
                    continue;
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println(inner == null ? "activity started: " + describe(started)
                        : "chooser \"" + started.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" over " + describe(inner));
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The request is compared by identity with the last one shown, so each request is
            // printed once even though it stays the last requested. Granting its permissions plays
            // a user who allows them.
            if (request != null && request != shownRequest) {
                shownRequest = request;
                System.out.println("permissions requested: " + Arrays.toString(request.requestedPermissions)
                        + " code " + request.requestCode + " (allowed)");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            }
            // list() gives null while Downloads does not exist, which prints as "null" and is not
            // reported. Otherwise the listing is printed only when it changes.
            String downloads = Arrays.toString(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list());
            if (!downloads.equals(shownDownloads) && !downloads.equals("null"))
                System.out.println("Downloads folder: " + (shownDownloads = downloads));
            // Once any dialog has been created, its state is printed after every later call.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null)
                System.out.println("dialog showing: " + dialog.isShowing());
        }
    }

    /**
     * Gives the action, the MIME type, then EXTRA_STREAM when set, otherwise the data URI.
     */
    private static String describe(Intent intent) {
        Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return intent.getAction() + " " + intent.getType() + " " + (stream != null ? "stream " + stream : "data " + intent.getData());
    }

    /**
     * Searches NativeUtils before SBGoogleBilling and matches public methods by name and parameter
     * count only. Among overloads with the same count, the one returned depends on getMethods
     * order, which Java leaves unspecified.
     */
    private static Method find(String name, int argumentCount) throws NoSuchMethodException {
        for (Class<?> plugin : new Class<?>[] {NativeUtils.class, SBGoogleBilling.class}) {
            for (Method method : plugin.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == argumentCount)
                    return method;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
