/*
 * Sets up a Robolectric phone for the tests and for StartApp, and walks the app's start the way a
 * launcher would. setUp writes the ANDROID_ID, the storage state and a ready SIM, sets
 * NativeGame's four values back to -1 and PermissionHelper.state to 0, then calls restartProcess,
 * which drops the DatabaseHelper and AppStorage singletons so the next launch finds none. launch
 * and open build an activity from an intent through its full lifecycle. startGame chains grantAll,
 * the launcher activity and waitASecond, then follows the intent the splash started into
 * AppActivity. onAndroid changes Build.VERSION.SDK_INT only while one step runs.
 */
package chen.jinhua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import chen.jinhua.ThreeMouseBaby.AppActivity;
import chen.jinhua.keystore.AppStorage;
import chen.jinhua.keystore.DatabaseHelper;
import chen.jinhua.logo.PermissionHelper;

import java.io.File;
import java.lang.reflect.Field;

import org.cocos2dx.cpp.NativeGame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The phone's part under Robolectric (grants, ANDROID_ID, storage, SIM), and starting the app as its launcher does. */
public final class Phone {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A phone with storage mounted or removed, a SIM and an ANDROID_ID, where the app's singletons start anew. */
    public static void setUp(String androidId, boolean mounted) throws Exception {
        // Tests use this as the device's identity: LogoActivityTest writes a different ANDROID_ID
        // between two launches so that the stored record belongs to another device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        // -1 means the game has not been told yet, so a test can tell a callback that never ran
        // (-1) from one that passed 0.
        NativeGame.permission = NativeGame.sd = NativeGame.vip = NativeGame.startLevel = -1;
        PermissionHelper.state = 0;
        restartProcess();
    }

    /** What a new process would have: the app's singletons, which outlive one Robolectric test, start anew. */
    public static void restartProcess() throws Exception {
        // The helper is closed before it is dropped, so the next launch's helper does not meet the
        // previous connection to the same file.
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
        }
        DatabaseHelper.instance = null;
        DatabaseHelper.database = null;
        // The field is not accessible from here, so it is reset by reflection; renaming it makes
        // this throw NoSuchFieldException.
        Field storage = AppStorage.class.getDeclaredField("instance");
        storage.setAccessible(true);
        storage.set(null, null);
        AppStorage.sdState = 0;
    }

    /** Runs the step as a phone with that Android version would, then gives the phone its own version back. */
    public static void onAndroid(int sdk, Runnable step) {
        // The phone's own level is saved first and put back in finally, so a step that throws
        // still leaves later tests on the Robolectric SDK level. For example, onAndroid(O, step)
        // runs the step at 26.
        int own = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            step.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", own);
        }
    }

    public static void grantAll() {
        // Only the permissions in PermissionHelper.PERMISSIONS are granted. A test that wants some
        // denied calls denyPermissions after this, or passes DENIED results itself.
        shadowOf(app()).grantPermissions(PermissionHelper.PERMISSIONS);
    }

    public static File database() {
        // This is the file that start-up writes when every permission is granted and storage is
        // mounted. Tests only check isFile or exists on it.
        return new File(Environment.getExternalStorageDirectory(), "ThreeMouseBaby/GuShiCi/Two.db");
    }

    /** Waits out the app's one-second splash or timer, then runs what it posted to the main thread. */
    public static void waitASecond() throws InterruptedException {
        // 1300 ms gives the one-second delay 300 ms of slack. idle() then runs the posted work,
        // such as starting the next activity, on the test thread.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that the launcher intent names. */
    public static Activity launch() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest names no launcher activity, and
        // open then throws NullPointerException.
        return open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Opens the activity that the intent names, as the system would. */
    public static Activity open(Intent intent) throws Exception {
        // The class is found by name from the intent's component, so the intent must be explicit;
        // an implicit intent has no component and fails here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the activity's start-up
        // code has run before this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** With every permission granted, from the launcher through the splash into the game. */
    public static ActivityController<AppActivity> startGame() throws Exception {
        grantAll();
        Activity logo = launch();
        waitASecond();
        // The intent the splash started after its delay becomes AppActivity. The controller is
        // returned rather than the activity, so tests can still destroy it.
        return Robolectric.buildActivity(AppActivity.class, shadowOf(logo).getNextStartedActivity()).setup();
    }
}
