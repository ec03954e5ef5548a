/*
 * The start: brings up the stand-in shop, then the app in Robolectric as Android would (the
 * manifest's launcher intent, KtApp, MainActivity, with Host's part of the system), and prints
 * what the screen shows at each stop: the gate, an open dialog or a permission prompt, and the URL
 * that the shop WebView loads. A dialog is answered with its first button and a permission prompt
 * with "allow", as a user would, until the shop loads or the gate holds. Run it with the README's
 * start command; it is not part of the test run.
 */
package com.AlreZo.ktmarkeetapk.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.AlreZo.ktmarkeetapk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShopStub shop = ShopStub.start();
        try {
            Application app = Host.boot();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            ShadowActivity.PermissionsRequest answered = null;
            for (int step = 0; step < 10; step++) {
                settle(activity);
                AlertDialog dialog = ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing()
                        ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
                ShadowActivity.PermissionsRequest ask =
                        shadowOf(activity).getLastRequestedPermission();
                String url = shadowOf((WebView) activity.findViewById(
                        com.AlreZo.ktmarkeetapk.R.id.web)).getLastLoadedUrl();
                if (dialog != null) {
                    print("dialog", text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)),
                            text(dialog.findViewById(android.R.id.message)));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                } else if (ask != null && ask != answered) {
                    print("Android asks", String.join(", ", ask.requestedPermissions), "allow");
                    shadowOf(app).grantPermissions(ask.requestedPermissions);
                    int[] granted = new int[ask.requestedPermissions.length];
                    answered = ask;
                    activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                            granted);
                } else if (url != null) {
                    print("shop", "WebView loads", url);
                    return;
                } else {
                    View gate = activity.findViewById(com.AlreZo.ktmarkeetapk.R.id.gate);
                    print("gate", text(activity.findViewById(com.AlreZo.ktmarkeetapk.R.id.gateTitle)),
                            gate.getVisibility() == View.VISIBLE ? text(activity.findViewById(
                                    com.AlreZo.ktmarkeetapk.R.id.gateBody)) : "(hidden)");
                    return;
                }
            }
        } finally {
            shop.stop();
        }
    }

    /** Runs the main looper until the gate's worker has answered and nothing more is queued. */
    private static void settle(Activity activity) throws InterruptedException {
        View gate = activity.findViewById(com.AlreZo.ktmarkeetapk.R.id.gate);
        View spinner = activity.findViewById(com.AlreZo.ktmarkeetapk.R.id.gateSpinner);
        for (int wait = 0; wait < 300; wait++) {
            ShadowLooper.idleMainLooper();
            if (wait > 5 && (gate.getVisibility() != View.VISIBLE
                    || spinner.getVisibility() != View.VISIBLE)) return;
            Thread.sleep(100);
        }
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static void print(String what, String title, String body) {
        System.out.println("[screen] " + what + ": " + title + "\n         " + body.replace("\n", "\n         "));
    }
}
