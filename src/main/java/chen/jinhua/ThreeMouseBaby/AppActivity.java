/*
 * Java side of a Cocos2d-x game activity, whose static methods are called by the native game and
 * answer through the native Set* callbacks. Native code first calls ForceGetPermissions, which
 * either requests permissions or goes straight to DoSomething; if it requests them,
 * onRequestPermissionsResult calls DoSomething once all are granted. DoSomething picks a device
 * id, creates storage folders, opens the SQLCipher database and checks its stored record. It
 * leaves its results in static fields: PermissionHelper.state, AppStorage.sdState and
 * DatabaseHelper.instance.initialized. GetPermission, JudgeSD and JudgeVip later report those
 * fields to native code. SetRecharge and MoreApp reach the UI thread through MsgThread and
 * mMsgHandler.
 */
package chen.jinhua.ThreeMouseBaby;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import chen.jinhua.keystore.AppStorage;
import chen.jinhua.keystore.CryptoUtils;
import chen.jinhua.keystore.DatabaseHelper;
import chen.jinhua.logo.DeviceInfo;
import chen.jinhua.logo.PermissionHelper;
import chen.jinhua.recharge.UnlockActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("HandlerLeak")
public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate by the task-root instance and shared by every static caller; MsgThread posts
     * to it, so it must exist before SetRecharge or MoreApp is called.
     */
    static public Handler mMsgHandler;
    /**
     * Last requested action code (10000 unlock screen, 20000 share page), read by MsgThread after
     * its delay.
     */
    static int mMsg;

    /**
     * Folders created under the storage root in this order; index 1 also holds the database file,
     * so the order matters.
     */
    static public String[] strFolders = new String[] {
            "ThreeMouseBaby",
            "ThreeMouseBaby/GuShiCi"
    };

    /**
     * Runs the setup after permissions are settled and always ends with PermissionHelper.state = 1
     * unless it returns early on a missing id or a record that fails its checks.
     */
    @SuppressLint({ "NewApi", "MissingPermission" })
    static public void DoSomething() {
        // 获取电话管理器
        TelephonyManager telephonyManager = (TelephonyManager) AppActivity.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the id falls back to getUUID, so later steps still have a
        // non-empty id.
        if (telephonyManager == null) {
            Toast.makeText(AppActivity.getContext(), "错误代码0x01((无电话管理器))！", Toast.LENGTH_LONG)
                    .show();
            DeviceInfo.getInstance().imei = getUUID();
        } else {
            int simState = telephonyManager.getSimState();
            // Absent or unknown SIM states also use the getUUID fallback instead of the hardware
            // id.
            if (simState == TelephonyManager.SIM_STATE_ABSENT
                    || simState == TelephonyManager.SIM_STATE_UNKNOWN) { // 用户未插手机SIM卡
                Toast.makeText(AppActivity.getContext(), "错误代码0x02(无SIM)！", Toast.LENGTH_LONG)
                        .show();
                DeviceInfo.getInstance().imei = getUUID();
            } else {
                // 卡状态正常，获取IMEI
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    // Below API 26 getDeviceId is used, and from API 26 to 27 getImei is used.
                    DeviceInfo.getInstance().imei = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            ? telephonyManager.getDeviceId() : telephonyManager.getImei();
                } else {
                    // From API 28 on the hardware id is not read and the derived UUID is used.
                    DeviceInfo.getInstance().imei = getUUID();
                }
            }
        }

        // 判断IMEI是否为空
        String imei = DeviceInfo.getInstance().imei;
        // An empty id stops setup before storage and database work, and PermissionHelper.state
        // stays 0, so native code sees the permission step as unfinished.
        if (imei == null || imei.length() == 0) {
            Toast.makeText(AppActivity.getContext(), "错误代码0x03(无IMEI)，程序退出！", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AppStorage appStorage = AppStorage.getInstance(getContext());
        // sdState is set to 1 early and lowered to 0 on any later folder or database failure.
        if (AppStorage.getInstance(getContext()).isMounted()) {
            AppStorage.sdState = 1;

            // 创建相关目录
            boolean errCreateDir = false;
            // Stops at the first folder that cannot be created, so later folders are not
            // attempted.
            for (int i = 0; i < strFolders.length; i++) {
                if (!AppStorage.getInstance(getContext()).createDirectory(strFolders[i])) {
                    Toast.makeText(getContext(), "错误代码0x05(无法创建文件夹)！", Toast.LENGTH_LONG).show();
                    errCreateDir = true;
                    break;
                }
            }
            if (errCreateDir) {
                AppStorage.sdState = 0;
            } else {
                // 数据库
                SQLiteDatabase.loadLibs(AppActivity.getContext());
                // Example: with a storage root of R the path is R/ThreeMouseBaby/GuShiCi/Two.db.
                String strPath = appStorage.storageRoot + "/" + strFolders[1] + "/Two.db";
                // A null helper and a helper with no open database are reported with separate
                // error codes, and both leave sdState at 0.
                if (DatabaseHelper.getInstance(AppActivity.getContext(), strPath, null, 1) == null) {
                    Toast.makeText(getContext(), "错误代码0x06(数据库初始化失败)！", Toast.LENGTH_LONG).show();
                    AppStorage.sdState = 0;
                } else if (DatabaseHelper.instance.getDatabase() == null) {
                    Toast.makeText(getContext(), "错误代码0x07(数据库打开失败)！", Toast.LENGTH_LONG).show();
                    AppStorage.sdState = 0;
                } else {
                    DatabaseHelper.instance.createTable();
                    // 获取解锁状态
                    boolean bInit = true;
                    // On first run a record is written that binds this device id, the fixed logo
                    // and the md5Hex of id plus logo, with an empty key, so the app starts locked.
                    if (!DatabaseHelper.instance.hasRecords()) {
                        DatabaseHelper.instance.imei = DeviceInfo.getInstance().imei;
                        DatabaseHelper.instance.logo = "qlwq";
                        DatabaseHelper.instance.md5 = CryptoUtils.md5Hex(DatabaseHelper.instance.imei
                                + DatabaseHelper.instance.logo);
                        DatabaseHelper.instance.key = "";
                        DatabaseHelper.instance.insertRecord();
                        DatabaseHelper.instance.initialized = false;
                    } else {
                        DatabaseHelper.instance.loadRecord();
                        // A stored record passes only if its id matches this device, its md5 still
                        // equals md5Hex(id + logo), and its key is either empty (locked) or 16
                        // characters equal to encodeKey(md5) (unlocked).
                        if (!DatabaseHelper.instance.imei.equals(DeviceInfo.getInstance().imei)) {
                            bInit = false;
                        } else if (!DatabaseHelper.instance.md5.equals(CryptoUtils.md5Hex(DatabaseHelper.instance.imei
                                + DatabaseHelper.instance.logo))) {
                            bInit = false;
                        } else if (DatabaseHelper.instance.key.length() != 0) {
                            // Example: a 15- or 17-character key fails here before encodeKey is
                            // compared.
                            if (DatabaseHelper.instance.key.length() != 16) {
                                bInit = false;
                            } else if (!DatabaseHelper.instance.key
                                    .equals(CryptoUtils.encodeKey(DatabaseHelper.instance.md5))) {
                                bInit = false;
                            } else { // 已解锁
                                DatabaseHelper.instance.initialized = true;
                            }
                        } else {
                            DatabaseHelper.instance.initialized = false;
                        }
                    }

                    // A record that fails any check causes the database file to be deleted and
                    // setup to stop without setting PermissionHelper.state.
                    if (!bInit) {
                        File file = new File(strPath);
                        file.delete();
                        Toast.makeText(getContext(), "错误代码0x0B，程序退出！", Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Reached only after the database opened and the record passed, confirming the
                    // value set at the start of the branch.
                    AppStorage.sdState = 1;
                }
            }
        } else {
            Toast.makeText(getContext(), "错误代码0x04(无SD卡)！", Toast.LENGTH_LONG).show();
            AppStorage.sdState = 0;
        }

        // Marks setup finished; native code reads it through GetPermission.
        PermissionHelper.state = 1;
    }

    /**
     * Resets the state to 0 first, so GetPermission reports unfinished until DoSomething
     * completes.
     */
    static public void ForceGetPermissions() {
        System.out.println("xxxxxxxxxx ForceGetPermissions");

        PermissionHelper.state = 0;

        // Below API 23 permissions are granted at install, so DoSomething runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = PermissionHelper
                    .getDeniedPermissions(getContext(), PermissionHelper.PERMISSIONS);
            // A null list ends setup with state 0, while a non-empty list asks the user and defers
            // DoSomething to onRequestPermissionsResult.
            if (deniedPermissions == null) {
                Toast.makeText(getContext(), "错误代码0x00，程序退出！", Toast.LENGTH_LONG).show();
                return;
            } else if (deniedPermissions.size() != 0) {
                PermissionHelper.requestPermissions(getContext(), PermissionHelper.PERMISSIONS, PermissionHelper.REQUEST_CODE);
                return; // 异步处理
            }
        }

        DoSomething();
    }

    /**
     * Native callbacks implemented in the game library; each one passes a 0/1 state back to it.
     */
    static native public void SetPermission(int state);

    /**
     * Reports 1 only after DoSomething has run to its end, otherwise 0.
     */
    static public void GetPermission() {
        AppActivity.SetPermission(PermissionHelper.state);
    }

    static native public void SetSD(int state);

    /**
     * Passes the last storage and database outcome: 1 usable, 0 not.
     */
    static public void JudgeSD() {
        System.out.println("xxxxxxxxxx JudgeSD");

        AppActivity.SetSD(AppStorage.sdState);
    }

    static native public void SetVip(int state);

    /**
     * Reports 1 only when the stored key passed its check in DoSomething.
     */
    static public void JudgeVip() {
        System.out.println("xxxxxxxxxx JudgeVip");

        AppActivity.SetVip(DatabaseHelper.instance.initialized ? 1 : 0);
    }

    /**
     * Moves a request from the caller's thread onto mMsgHandler, so activities start on the thread
     * that created the handler.
     */
    static class MsgThread extends Thread {
        @Override
        public void run() {
            try {
                // mMsg is read only after this short sleep, so two quick calls can both send the
                // later code.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Any other code is ignored and nothing is posted.
            if (mMsg == 10000 || mMsg == 20000) {
                Message msg = new Message(); // 实例化消息对象
                msg.what = mMsg; // 消息标识
                AppActivity.mMsgHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Asks for the unlock screen; its result comes back in onActivityResult with request code
     * 50000.
     */
    static public void SetRecharge() {
        System.out.println("xxxxxxxxxx SetRecharge");
        mMsg = 10000;
        new AppActivity.MsgThread().start();
    }

    /**
     * Asks for the external share page to be opened in a viewer activity.
     */
    static public void MoreApp() {
        System.out.println("xxxxxxxxxx MoreApp");
        mMsg = 20000;
        new AppActivity.MsgThread().start();
    }

    /**
     * Writes the level to the database and then to the cached field that SetStartLevel reads.
     */
    static public void SetLevel(String level) {
        System.out.println("xxxxxxxxxx SetLevel");

        DatabaseHelper.instance.updateLevel(level);
        DatabaseHelper.instance.level = level;
    }

    /**
     * Native callback that receives the saved level as an integer.
     */
    static native public void StartLevel(int level);

    /**
     * Parses the cached level string, so it must hold a decimal integer set by SetLevel or
     * loadRecord.
     */
    static public void SetStartLevel() {
        System.out.println("xxxxxxxxxx SetStartLevel");
        StartLevel(Integer.parseInt(DatabaseHelper.instance.level));
    }

    /**
     * Builds a stable per-device id from build properties and ANDROID_ID without any permission.
     */
    public static String getUUID() {
        // Each Build field adds one digit, its length mod 10; for example a BRAND of length 7 adds
        // "7" and one of length 12 adds "2".
        String szImei = "ThreeMouseBaby35"
                + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10
                + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10
                + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10
                + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10
                + Build.USER.length() % 10;
        String m_szAndroidID = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The two int hash codes are widened to long with sign extension to form the UUID's high
        // and low halves, so the same device always gives the same string.
        UUID deviceUuid = new UUID(szImei.hashCode(), m_szAndroidID.hashCode());
        String uniqueId = deviceUuid.toString();
        return uniqueId;
    }

    /**
     * 50000 matches the request code used by the handler; only result code 1 pushes the current
     * unlock state to native code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 50000) {
            if (resultCode == 1) {
                AppActivity.SetVip((DatabaseHelper.instance.initialized) ? 1 : 0);
            }
        }
    }

    /**
     * Disables the virtual buttons before super.onCreate, then keeps the window content under the
     * display cutout on API 28 and later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setEnableVirtualButton(false); // 全面屏
        super.onCreate(savedInstanceState);

        // A second instance on an existing task skips setup and keeps the handler created by the
        // root instance.
        if (!isTaskRoot()) {
            // 非任务根时不做初始化
            return;
        }

        // 全面屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            // The attributes are set again so the changed cutout mode takes effect.
            getWindow().setAttributes(getWindow().getAttributes());
        }

        // Created on the UI thread, so handleMessage runs there, where starting activities is
        // allowed.
        mMsgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The 50000 request code routes the unlock result to onActivityResult.
                    case 10000:
                        Intent intent = new Intent(AppActivity.this, UnlockActivity.class);
                        startActivityForResult(intent, 50000);
                        break;
                    case 20000:
                        Intent intent2 = new Intent();
                        intent2.setAction(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse("https://share.weiyun.com/ExampleShare"));
                        startActivity(intent2);
                        break;
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only the root instance ran setup, so only it closes the shared database held in
        // DatabaseHelper.instance.
        if (isTaskRoot()) { // 非任务根时未做初始化，数据库由任务根使用
            DatabaseHelper.instance.close();
        }
    }

    /**
     * Handles the result of the request made in ForceGetPermissions, running DoSomething only when
     * every permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) { // 是否授予权限回调
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            List<String> listDeniedPermissions = new ArrayList<>();

            // permissions and grantResults are parallel arrays, so index i pairs a name with its
            // result.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    listDeniedPermissions.add(permissions[i]);
                }
            }

            // With any denial DoSomething is not run, so PermissionHelper.state stays 0 and
            // sdState keeps its previous value.
            if (listDeniedPermissions.size() > 0) { // 有被拒绝的权限
                boolean bStorageShow = false;
                for (int i = 0; i < listDeniedPermissions.size(); i++) {
                    // A denied permission that can still be asked again gets no dialog here.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AppActivity.this,
                            listDeniedPermissions.get(i))) { // 未勾选不再询问时跳过
                        continue;
                    }

                    // 存储权限只提示一次
                    if (bStorageShow) {
                        continue;
                    }

                    // At most one storage dialog is shown even when both storage permissions are
                    // denied.
                    String dialogTip = listDeniedPermissions.get(i);
                    // The flag is set before the dialog is built, so the second storage permission
                    // is skipped at the check above.
                    if (dialogTip.equals(PermissionHelper.PERMISSIONS[1])
                            || dialogTip.equals(PermissionHelper.PERMISSIONS[2])) {
                        bStorageShow = true;
                    }
                    String title = "";
                    String msg = "";
                    // A denied permission other than indices 0 to 2 still gets a dialog, with an
                    // empty title and message.
                    if (dialogTip.equals(PermissionHelper.PERMISSIONS[0])) {
                        title = "电话设备信息权限被禁用";
                        msg = "请到\"设置-应用-三鼠宝宝古诗词\"中打开电话设备信息权限";
                    } else if (dialogTip.equals(PermissionHelper.PERMISSIONS[1])
                            || dialogTip.equals(PermissionHelper.PERMISSIONS[2])) {
                        title = "存储权限被禁用";
                        msg = "请到\"设置-应用-三鼠宝宝古诗词\"中打开存储权限";
                    }

                    // The OK button only closes the dialog and does not ask for permissions again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.getContext());
                    builder.setTitle(title);
                    builder.setIcon(R.drawable.logo);
                    builder.setMessage(msg);
                    builder.setPositiveButton(
                            "知道了",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    // Buttons exist only after show(), so the colors are applied after it.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.parseColor("#FFF8DC"));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
                }
            } else { // 都是授权的
                // Runs setup directly, as ForceGetPermissions does when nothing is denied.
                DoSomething();
            }
        }
        // Runs after the handling above, for every request code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Adds no behaviour beyond the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
