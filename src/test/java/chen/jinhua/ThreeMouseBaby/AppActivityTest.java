/*
 * Tests AppActivity after Phone.startGame has brought a fresh phone, with storage mounted and
 * every permission granted, through the splash. The static entry points the native game would call
 * are called directly, and their answers are read from NativeGame's static fields, which the
 * NativeGame shadow fills in place of the native callbacks. Permission results are delivered by
 * calling onRequestPermissionsResult with arrays built from D and G. Work that AppActivity hands
 * to the main thread is run by sleeping briefly and then idling the main looper.
 */
package chen.jinhua.ThreeMouseBaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import chen.jinhua.Phone;
import chen.jinhua.keystore.DatabaseHelper;
import chen.jinhua.logo.PermissionHelper;
import chen.jinhua.recharge.UnlockActivity;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.NativeGame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * Short names so that a result array reads as a row of denied and granted, in the order of
     * PermissionHelper.PERMISSIONS.
     */
    static final int D = PackageManager.PERMISSION_DENIED;
    static final int G = PackageManager.PERMISSION_GRANTED;

    /**
     * Kept so a test can drive the lifecycle further, as the destroy test does.
     */
    ActivityController<AppActivity> controller;
    AppActivity game;

    @Before
    public void setUp() throws Exception {
        Phone.setUp("a1b2c3d4e5f60718", true);
        controller = Phone.startGame();
        game = controller.get();
    }

    @Test
    public void gameRunsFullScreenAndClosesTheDatabaseWhenDestroyed() {
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertNotNull(AppActivity.mMsgHandler);
        // This is true after startGame because the splash wrote the first record. Destroying the
        // activity must close the helper, after which the same call throws IllegalStateException.
        assertTrue(DatabaseHelper.instance.hasRecords());
        controller.destroy();
        assertThrows(IllegalStateException.class, () -> DatabaseHelper.instance.hasRecords());
    }

    @Test
    public void theGameIsToldTheStateThatStartUpLeft() {
        AppActivity.ForceGetPermissions();
        AppActivity.GetPermission();
        AppActivity.JudgeSD();
        AppActivity.JudgeVip();
        // 1 for the granted permissions and for the mounted storage, and 0 for vip, because a new
        // record has an empty key.
        assertEquals(1, NativeGame.permission);
        assertEquals(1, NativeGame.sd);
        assertEquals(0, NativeGame.vip);
    }

    @Test
    public void aPhoneBeforePWhoseSimGivesNoImeiShows0x03AndLeavesThePermissionUnset() {
        // Android 8.0 (O) is before P. On it the start-up check needs an IMEI, which the shadow
        // phone here does not have, so the check fails with 0x03.
        Phone.onAndroid(Build.VERSION_CODES.O, AppActivity::ForceGetPermissions);
        assertEquals("错误代码0x03(无IMEI)，程序退出！", ShadowToast.getTextOfLatestToast());
        AppActivity.GetPermission();
        // 0, not -1: after the failed check, GetPermission reports the permission as 0.
        assertEquals(0, NativeGame.permission);
    }

    @Test
    public void deniedPermissionsAreAskedForAgainAndDontAskAgainShowsWhereToEnableThem() {
        // Denied on the phone, so ForceGetPermissions finds them missing and asks for all of
        // PermissionHelper.PERMISSIONS again.
        shadowOf(Phone.app()).denyPermissions(PermissionHelper.PERMISSIONS);
        AppActivity.ForceGetPermissions();
        assertEquals(PermissionHelper.PERMISSIONS, shadowOf(game).getLastRequestedPermission().requestedPermissions);

        // Clears start-up's dialogs, so only the ones raised by this result are collected below.
        ShadowDialog.reset();
        // shouldShowRequestPermissionRationale keeps its default, false, for every permission,
        // which marks them as denied with don't-ask-again. Three denials then give two dialogs:
        // phone first, storage last.
        game.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS, new int[]{D, D, D});
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
        }
        assertEquals(List.of("电话设备信息权限被禁用", "存储权限被禁用"), titles);
        assertEquals("请到\"设置-应用-三鼠宝宝古诗词\"中打开存储权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        AppActivity.GetPermission();
        assertEquals(0, NativeGame.permission);
    }

    @Test
    public void permissionsDeniedOnlyOnceShowNoDialog() {
        // With rationale true, a permission counts as denied only once, so no settings dialog
        // appears even with two of three denied.
        for (String permission : PermissionHelper.PERMISSIONS) {
            shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ShadowDialog.reset();
        game.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS, new int[]{D, G, D});
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void allGrantedRunsTheStartUpChecksAgain() {
        // A 3-character key does not unlock. Running the start-up checks again finds it, deletes
        // the database and shows 0x0B.
        DatabaseHelper.instance.updateKey("abc");
        game.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS, new int[]{G, G, G});
        assertFalse(Phone.database().exists());
        assertEquals("错误代码0x0B，程序退出！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rechargeOpensTheUnlockScreenAndItsResultTellsTheGameTheVipState() throws Exception {
        AppActivity.SetRecharge();
        // SetRecharge's work reaches the main thread later, so the test sleeps and idles the main
        // looper before reading what was started.
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(UnlockActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(50000, opened.requestCode);

        // receiveResult matches the request by its intent, so the result arrives with the code
        // 50000 asserted above. Result code 1 is what UnlockActivity's back button returns, and
        // with the key still empty the game is told vip 0.
        shadowOf(game).receiveResult(opened.intent, 1, new Intent());
        assertEquals(0, NativeGame.vip);
    }

    @Test
    public void moreAppsOpensTheShareAddressInTheBrowser() throws Exception {
        AppActivity.MoreApp();
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so a second call would not see it.
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://share.weiyun.com/ExampleShare"), view.getData());
    }

    @Test
    public void theSavedLevelIsHandedBackAlsoAfterARestart() throws Exception {
        // SetLevel takes the level as a string; SetStartLevel hands it to the game as an int, 7
        // here.
        AppActivity.SetLevel("7");
        AppActivity.SetStartLevel();
        assertEquals(7, NativeGame.startLevel);

        // The singletons are dropped and startLevel is set back to -1, so the 7 below can only
        // come from the record that a new start reads from the file.
        Phone.restartProcess();
        NativeGame.startLevel = -1;
        Phone.startGame();
        AppActivity.SetStartLevel();
        assertEquals(7, NativeGame.startLevel);
    }
}
