/*
 * Tests the unlock screen on a phone where Phone.startGame has written the first record, so
 * DatabaseHelper.instance holds this device's md5. UnlockActivity is built directly rather than
 * started from AppActivity, and its buttons are clicked in turn. Each outcome is read from the
 * clipboard, the toasts, the spinner dialog, the record reloaded from the file, or the activity's
 * result code.
 */
package chen.jinhua.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import chen.jinhua.Phone;
import chen.jinhua.ThreeMouseBaby.R;
import chen.jinhua.keystore.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockActivityTest {

    UnlockActivity unlock;
    ClipboardManager clipboard;

    @Before
    public void setUp() throws Exception {
        Phone.setUp("a1b2c3d4e5f60718", true);
        // Needed for the record whose md5 the screen shows.
        Phone.startGame();
        unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        clipboard = (ClipboardManager) Phone.app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void showsThisDevicesIdCode() {
        TextView idCode = unlock.findViewById(R.id.textViewIDCode);
        assertEquals(DatabaseHelper.instance.md5, idCode.getText().toString());
        // The id code is the record's MD5 in hex, so it is 32 characters long.
        assertEquals(32, idCode.length());
    }

    @Test
    public void emptyShortAndWrongCodesStayLocked() throws Exception {
        // An empty code, a 3-character code and a 16-character code that does not unlock all take
        // the same path.
        for (String code : new String[]{"", "abc", "0123456789abcdef"}) {
            // Reset every round, so the toast read below is this round's.
            ShadowToast.reset();
            ((EditText) unlock.findViewById(R.id.editTextInviteCode)).setText(code);
            unlock.findViewById(R.id.buttonCheck).performClick();
            // A tap shows the spinner and the toast at once; the spinner is gone a second later,
            // and the screen stays open.
            Dialog spinner = ShadowDialog.getLatestDialog();
            assertTrue(code, spinner.isShowing());
            assertEquals(code, "请输入有效邀请码解锁功能！", ShadowToast.getTextOfLatestToast());
            Phone.waitASecond();
            assertFalse(code, spinner.isShowing());
            assertFalse(code, unlock.isFinishing());
            // The record is reloaded from the file to show that the key was not written and
            // initialized stayed false.
            DatabaseHelper.instance.loadRecord();
            assertEquals(code, "", DatabaseHelper.instance.key);
            assertFalse(code, DatabaseHelper.instance.initialized);
        }
    }

    @Test
    public void copyPutsTheIdCodeOnTheClipboardAndPasteFillsTheCodeField() {
        unlock.findViewById(R.id.buttonCopy).performClick();
        assertEquals(DatabaseHelper.instance.md5, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "FROMFRIEND123456"));
        // Paste puts the clip's text into the code field exactly as it is.
        unlock.findViewById(R.id.buttonPaste).performClick();
        assertEquals("FROMFRIEND123456", ((EditText) unlock.findViewById(R.id.editTextInviteCode)).getText().toString());
    }

    @Test
    public void sendCopiesTheContactAndOpensWeChatWhereItIsInstalled() {
        // checkActivities(true) makes an intent that no activity resolves fail, as it does on a
        // real phone. Without WeChat installed, the first tap shows the install toast.
        shadowOf(Phone.app()).checkActivities(true);
        unlock.findViewById(R.id.buttonSend).performClick();
        // The contact is copied even when WeChat is missing.
        assertEquals("sampleContact", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("检查到您手机没有安装微信，请安装后使用该功能！", ShadowToast.getTextOfLatestToast());

        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering WeChat's launcher activity lets the second tap open it.
        shadowOf(Phone.app().getPackageManager()).addActivityIfNotPresent(weChat);
        shadowOf(Phone.app().getPackageManager()).addIntentFilterForActivity(weChat, launcher);
        unlock.findViewById(R.id.buttonSend).performClick();
        Intent opened = shadowOf(unlock).getNextStartedActivity();
        assertEquals(weChat, opened.getComponent());
        assertEquals("好友sampleContact已复制，去添加好友索要邀请码吧！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backButtonAndBackKeyReturnResultOne() throws Exception {
        unlock.findViewById(R.id.buttonBack).performClick();
        assertTrue(unlock.isFinishing());
        // Result code 1 either way; AppActivityTest delivers this same code back to the game.
        assertEquals(1, shadowOf(unlock).getResultCode());

        UnlockActivity again = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // The back key goes straight to onKeyDown on a second instance, because the first one has
        // already finished.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
        assertEquals(1, shadowOf(again).getResultCode());
    }
}
