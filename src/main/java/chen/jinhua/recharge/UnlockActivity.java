/*
 * Implements an invite-code unlock screen that shows a device ID code taken from
 * DatabaseHelper.instance.md5 and accepts a 16-character code typed or pasted by the user. The
 * code is checked against CryptoUtils.encodeKey applied to the displayed ID. On a match, the key
 * is stored through DatabaseHelper and the activity finishes with result code 1. On a mismatch, a
 * one-second spinner appears. A Timer thread and a main-thread Handler cooperate to dismiss that
 * spinner.
 */
package chen.jinhua.recharge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import chen.jinhua.ThreeMouseBaby.R;
import chen.jinhua.keystore.CryptoUtils;
import chen.jinhua.keystore.DatabaseHelper;

import java.util.Timer;
import java.util.TimerTask;

public class UnlockActivity extends AppCompatActivity {
	
	public TextView idCodeView;
	public EditText inviteCodeInput;
	
	/**
	 * Shared between showUnlockProgress and the handler created in onCreate; each failed check
	 * replaces the dialog and timer with new ones.
	 */
	public ProgressDialog unlockProgress;
	public Handler timeoutHandler = null;
	public Timer unlockTimer = null;
	
	/**
	 * Shows a cancelable spinner and schedules a one-shot task 1000 ms later that sends a message
	 * with what == 5. Relies on timeoutHandler already being set in onCreate.
	 */
	private void showUnlockProgress() {
		unlockProgress = new ProgressDialog(this);
		unlockProgress.setIndeterminate(false);
		unlockProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		unlockProgress.setMessage("解锁中...");
		unlockProgress.setCancelable(true);
		unlockProgress.show();
		unlockTimer = new Timer();
		unlockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 5;
				// The TimerTask runs on the Timer's own thread, so it hands the dismissal to the
				// Handler rather than touching the dialog directly.
				UnlockActivity.this.timeoutHandler.sendMessage(message);
			}
		}, 1000);
	}
	
	public void onBackButtonClick(View v) {
		Toast.makeText(this, "返回！", Toast.LENGTH_SHORT).show();
		Intent backIntent = new Intent();
		// Result code 1 with an empty intent is also used by the back key and by a successful
		// unlock, so the caller cannot tell these cases apart by result.
		setResult(1, backIntent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		
		idCodeView = findViewById(R.id.textViewIDCode);
		inviteCodeInput = findViewById(R.id.editTextInviteCode);
		// The check in onCheckButtonClick reads the ID back from this view, so the expected code
		// always follows what is displayed here.
		idCodeView.setText(DatabaseHelper.instance.md5);
		
		// A Handler built without a Looper argument binds to the thread running onCreate, so
		// handleMessage runs on the UI thread.
		this.timeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 5) { // 超时
					UnlockActivity.this.unlockProgress.dismiss(); // 结束超时等待
					UnlockActivity.this.unlockTimer.cancel();
				}
				super.handleMessage(msg);
				}
			};
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { // 返回
			Toast.makeText(this, "返回！", Toast.LENGTH_SHORT).show();
			Intent backIntent = new Intent();
			setResult(1, backIntent);
			finish();
			overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			// Returning false after finishing skips the default back handling.
			return false;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	public void onCheckButtonClick(View v) {
		String inputString = inviteCodeInput.getText().toString();
		// Any length other than exactly 16 is rejected before the comparison, including empty
		// input.
		if(inputString.length() == 0 || inputString.length() != 16) {
			this.showUnlockProgress();
			Toast.makeText(this, "请输入有效邀请码解锁功能！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The comparison uses equals, so it is exact and case-sensitive.
		String mCode = CryptoUtils.encodeKey(idCodeView.getText().toString());
		if(!inputString.equals(mCode)) {
			this.showUnlockProgress();
			Toast.makeText(this, "请输入有效邀请码解锁功能！", Toast.LENGTH_SHORT).show();
			return;
		}
		// The key is persisted first, then mirrored into the in-memory singleton fields that other
		// code reads.
		DatabaseHelper.instance.updateKey(mCode);
		DatabaseHelper.instance.key = mCode;
		DatabaseHelper.instance.initialized = true;
		Toast.makeText(this, "邀请码已检验，解锁成功！", Toast.LENGTH_SHORT).show();
		Intent backIntent = new Intent();
		setResult(1, backIntent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	public void onCopyButtonClick(View v) {
		TextView idCodeText = findViewById(R.id.textViewIDCode);
		ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
		ClipData text = ClipData.newPlainText("text", idCodeText.getText().toString());
		if (clip != null) { 
			clip.setPrimaryClip(text); 
			Toast.makeText(getApplicationContext(), "验证码已复制！", Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onPasteButtonClick(View v) {
		ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		if (cmb != null) {  
			ClipData data = cmb.getPrimaryClip();
			if (data != null && data.getItemCount() > 0) {
				ClipData.Item item = data.getItemAt(0);
				// Only the first clip item is used, and items without text are ignored.
				if (item != null && item.getText() != null) {
					String inputString = item.getText().toString();
					inviteCodeInput.setText(inputString);
				}
			}
		}
	}
	
	public void onSendButtonClick(View v) {
		ClipboardManager clip = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);  
		// toastMsg keeps this fallback text only when no clipboard service is available.
		ClipData text = ClipData.newPlainText("text", "sampleContact");
		String toastMsg = "赶快去微信添加好友sampleContact吧！";
		if (clip != null) {
			clip.setPrimaryClip(text);
			toastMsg = "好友sampleContact已复制，去添加好友索要邀请码吧！";
			Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");  
				intent.addCategory(Intent.CATEGORY_LAUNCHER);  
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				intent.setComponent(cmp);  
				// On success the method returns here and skips the final toast. If no activity
				// matches the explicit component, the message is replaced and shown below.
				startActivity(intent);   
				return;
			}catch(ActivityNotFoundException ex){
				toastMsg = "检查到您手机没有安装微信，请安装后使用该功能！";
			}
		}
		Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
	}
}
