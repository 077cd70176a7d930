/*
 * Walks one user through a first start under Robolectric and prints each step with an "[app]"
 * prefix. It reads the splash's name, the agreement dialog and its page, the permissions asked
 * after the tap, the database file after granting, and the activity opened after the splash. It
 * asserts nothing, so a change in the app shows up only in the printed text or as a
 * NullPointerException or ClassCastException from a missing view or dialog.
 */
package chen.jinhua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.TextView;

import chen.jinhua.ThreeMouseBaby.R;
import chen.jinhua.logo.PermissionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric from the launcher intent (not a test: run it with the README's start command).
 * It does only the phone's part, a user who agrees and grants, and prints what that user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * How many toasts have been printed so far. ShadowToast's count only grows within a run, so a
     * larger count means new toasts.
     */
    int toasts = 0;

    void see(String what) {
        System.out.println("[app] " + what);
        // Only the latest toast's text is printed, so when two toasts appear between calls, only
        // the second one is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void start() throws Exception {
        Phone.setUp("5a6b7c8d9e0f1a2b", true);
        Activity logo = Phone.launch();
        see("screen " + logo.getClass().getSimpleName() + ": " + ((TextView) logo.findViewById(R.id.logo_name)).getText());
        // getLatestDialog is null if the splash showed none, and the next line then throws
        // NullPointerException.
        Dialog agreement = ShadowDialog.getLatestDialog();
        see("dialog " + agreement.getClass().getSimpleName() + ": "
                + shadowOf((android.webkit.WebView) agreement.findViewById(R.id.web_view)).getLastLoadedUrl());

        agreement.findViewById(R.id.yesbutton).performClick();
        see("the user taps 同意; the app asks for " + String.join(", ", shadowOf(logo).getLastRequestedPermission().requestedPermissions));

        // The grants are set on the phone before the result is delivered, so the phone's granted
        // set agrees with the three GRANTED results handed in.
        Phone.grantAll();
        logo.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // " (missing)" is appended when start-up wrote no file there.
        see("the user grants them; the database is at " + Phone.database() + (Phone.database().isFile() ? "" : " (missing)"));

        Phone.waitASecond();
        // getNextStartedActivity is null if the splash started nothing within the wait, and open
        // then throws NullPointerException.
        Activity game = Phone.open(shadowOf(logo).getNextStartedActivity());
        see("screen " + game.getClass().getSimpleName() + " (the game; its engine and native code are not part of this build)");
    }
}
