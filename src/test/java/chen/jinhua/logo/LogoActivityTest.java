/*
 * Tests the splash activity from launch, through the agreement and the permission result, to the
 * checks it makes on the stored record, each on a fresh phone from Phone.setUp. Each test sets
 * grants or storage, launches the launcher activity and delivers results by hand. It then reads
 * the outcome from the database file, DatabaseHelper's loaded fields, AppStorage.sdState, toasts
 * and the next started intent, with Phone.waitASecond letting the splash's timer fire. Tests of a
 * later start call Phone.restartProcess between launches, so the record is read back from the file
 * and not from memory.
 */
package chen.jinhua.logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import chen.jinhua.Phone;
import chen.jinhua.ThreeMouseBaby.AppActivity;
import chen.jinhua.ThreeMouseBaby.R;
import chen.jinhua.keystore.AppStorage;
import chen.jinhua.keystore.CryptoUtils;
import chen.jinhua.keystore.DatabaseHelper;

import org.cocos2dx.cpp.NativeGame;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

    /**
     * Used together with Phone.grantAll, so the results handed in match the phone's granted set.
     */
    static final int[] ALL_GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    @Before
    public void setUp() throws Exception {
        Phone.setUp("a1b2c3d4e5f60718", true);
    }

    @Test
    public void splashShowsTheNameInKaiti() throws Exception {
        TextView name = Phone.launch().findViewById(R.id.logo_name);
        assertEquals("三鼠宝宝古诗词", name.getText().toString());
        // The shadow typeface records the asset path it was loaded from, which is how the font is
        // checked.
        assertEquals("fonts/kaiti.ttf", shadowOf(name.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void agreementShowsUserHtmlAndAgreeAsksForThePermissions() throws Exception {
        Activity logo = Phone.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UserAgreeDialog);
        WebView page = dialog.findViewById(R.id.web_view);
        // The page is a packaged asset, so the agreement needs no network.
        assertEquals("file:///android_asset/user.html", shadowOf(page).getLastLoadedUrl());

        dialog.findViewById(R.id.yesbutton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(PermissionHelper.PERMISSIONS, shadowOf(logo).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void anyPermissionDeniedGoesToTheGameWithTheDatabaseClosed() throws Exception {
        Activity logo = Phone.launch();
        // One denial is enough: the splash leaves the database unopened (instance stays null) and
        // still goes on to the game after its delay.
        logo.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertNull(DatabaseHelper.instance);
        Phone.waitASecond();
        assertEquals(AppActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allGrantedStoresTheFirstRecordThenOpensTheGame() throws Exception {
        Activity logo = Phone.launch();
        Phone.grantAll();
        logo.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS, ALL_GRANTED);
        // With mounted storage the record is written to Phone.database(), and sdState 1 is
        // recorded.
        assertTrue(Phone.database().isFile());
        assertEquals(1, AppStorage.sdState);

        // loadRecord reads the row back into the helper's fields. A first record holds the device
        // id, the MD5 of that id followed by "qlwq", an empty key, level "0" and initialized
        // false.
        DatabaseHelper.instance.loadRecord();
        String deviceId = DatabaseHelper.instance.imei;
        assertEquals(DeviceInfo.imei, deviceId);
        assertEquals(CryptoUtils.md5Hex(deviceId + "qlwq"), DatabaseHelper.instance.md5);
        assertEquals("", DatabaseHelper.instance.key);
        assertEquals("0", DatabaseHelper.instance.level);
        assertFalse(DatabaseHelper.instance.initialized);

        Phone.waitASecond();
        assertEquals(AppActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhoneBeforePWhoseSimGivesNoImeiShows0x03AndExits() throws Exception {
        Activity logo = Phone.launch();
        Phone.grantAll();
        // Only the result handling runs as Android 8.0 (O), so the IMEI check fails there and the
        // activity finishes before anything is written.
        Phone.onAndroid(Build.VERSION_CODES.O,
                () -> logo.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE, PermissionHelper.PERMISSIONS, ALL_GRANTED));
        assertEquals("错误代码0x03(无IMEI)，程序退出！", ShadowToast.getTextOfLatestToast());
        assertTrue(logo.isFinishing());
        assertFalse(Phone.database().exists());
    }

    @Test
    public void aLaterStartOnTheSameDeviceReloadsTheRecordAndStaysLocked() throws Exception {
        // Granted before the first launch, so that launch writes the record without any permission
        // result being delivered.
        Phone.grantAll();
        Phone.launch();
        String deviceId = DeviceInfo.imei;
        // The singletons are dropped, so the second launch must read the record from the file.
        Phone.restartProcess();
        Activity logo = Phone.launch();
        assertEquals(deviceId, DatabaseHelper.instance.imei);
        assertFalse(DatabaseHelper.instance.initialized);
        assertTrue(Phone.database().isFile());
        // showedToast checks every toast so far, not only the latest one, so neither launch showed
        // 0x0B.
        assertFalse(ShadowToast.showedToast("错误代码0x0B，程序退出！"));
        Phone.waitASecond();
        assertEquals(AppActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecordOfAnotherDeviceOrChangedDeletesTheDatabaseAndRestarts() throws Exception {
        Phone.grantAll();
        // Four ways for the stored record to stop matching: a new ANDROID_ID, an overwritten MD5,
        // a key too short, and a 16-character key that does not unlock. Each round starts a new
        // phone with the first ANDROID_ID, so its first launch writes a good record; the grants
        // from above carry over.
        for (String change : new String[]{"device", "hash", "short key", "wrong key"}) {
            Phone.setUp("a1b2c3d4e5f60718", true);
            Phone.launch();
            switch (change) {
                case "device":
                    Settings.Secure.putString(Phone.app().getContentResolver(), Settings.Secure.ANDROID_ID, "ffffeeeeddddcccc");
                    break;
                case "hash":
                    // This writes straight to KeyTable through the static database, bypassing the
                    // helper's methods.
                    DatabaseHelper.database.execSQL("UPDATE KeyTable set MD5=?", new Object[]{CryptoUtils.md5Hex("other")});
                    break;
                case "short key":
                    DatabaseHelper.instance.updateKey("abc");
                    break;
                default:
                    DatabaseHelper.instance.updateKey("0123456789abcdef");
            }
            Phone.restartProcess();
            // Kills recorded in earlier rounds are cleared, so wasKilled below reflects only this
            // launch.
            ShadowProcess.clearKilledProcesses();
            Activity logo = Phone.launch();
            assertFalse(change, Phone.database().exists());
            assertEquals(change, "错误代码0x0B，程序退出！", ShadowToast.getTextOfLatestToast());
            assertTrue(change, logo.isFinishing());
            // On a mismatch the splash restarts itself: LogoActivity is started again, this one
            // finishes, and the process is killed.
            assertEquals(change, LogoActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
            assertTrue(change, ShadowProcess.wasKilled(android.os.Process.myPid()));
        }
    }

    @Test
    public void removedStorageShows0x04AndStillOpensTheGame() throws Exception {
        // Set after Phone.setUp, which had mounted the storage, so the first launch already sees
        // it removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Phone.grantAll();
        Activity logo = Phone.launch();
        assertEquals("错误代码0x04(无SD卡)！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppStorage.sdState);
        assertNull(DatabaseHelper.instance);
        Phone.waitASecond();
        assertEquals(AppActivity.class.getName(), shadowOf(logo).getNextStartedActivity().getComponent().getClassName());
        // sdState 0 reaches the game as sd 0.
        AppActivity.JudgeSD();
        assertEquals(0, NativeGame.sd);
    }
}
