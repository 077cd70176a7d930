/*
 * Runs the launch screen: it takes the user through an agreement dialog and a permission request,
 * settles on a device identifier, prepares storage folders and a SQLCipher database tied to that
 * identifier, then opens AppActivity after a one-second splash. Control runs
 * checkAgreementAndStart, then checkPermissionsAndStart, then initDatabase, and
 * onRequestPermissionsResult re-enters at initDatabase once the system answers. Results are shared
 * through static state: DeviceInfo.imei, AppStorage.sdState and the fields of
 * DatabaseHelper.instance. Every path that neither finishes nor restarts ends by starting
 * SplashThread, whose message to handler opens the main activity.
 */
package chen.jinhua.logo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import chen.jinhua.ThreeMouseBaby.AppActivity;
import chen.jinhua.ThreeMouseBaby.R;
import chen.jinhua.keystore.AppStorage;
import chen.jinhua.keystore.CryptoUtils;
import chen.jinhua.keystore.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class LogoActivity extends AppCompatActivity {

    /**
     * Stays null until onCreate builds it; SplashThread posts to it, so it must exist before any
     * splash thread starts.
     */
    public Handler handler = null;
    /**
     * Created in this order so the parent folder exists before its child; index 1 is also the
     * folder that holds the database file.
     */
    public String[] folderNames = {"ThreeMouseBaby","ThreeMouseBaby/GuShiCi"};

    /**
     * Finishes this activity, asks the system to start the app's launcher activity, then kills the
     * current process, so the app comes back in a fresh process with all static state reset.
     */
    public void restartApp(Context context) {
        finish();
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Appends one digit per Build field, its string length mod 10, to a fixed prefix; a brand of
     * "samsung" (length 7) adds "7". The prefix hash and the ANDROID_ID hash are ints that widen
     * to the UUID's two longs, so a negative hash fills that half's upper 32 bits with ones. The
     * result is stable while the build and ANDROID_ID stay the same.
     */
    public String generateDeviceId() {
        String constant = "ThreeMouseBaby35";
        String version = constant +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
        String hardware = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return new UUID(version.hashCode(), hardware.hashCode()).toString();
    }

    /**
     * Below Android M, permissions are granted at install, so it goes straight on. On M and above,
     * the agreement dialog appears only while some permission is still missing; once everything is
     * granted it never appears again.
     */
    public void checkAgreementAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = PermissionHelper.getDeniedPermissions(this, PermissionHelper.PERMISSIONS);
            if (deniedPermissions == null) {
                Toast.makeText(this, "错误代码0x00，程序退出！", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (deniedPermissions.size() != 0) {
                UserAgreeDialog dialog = new UserAgreeDialog(LogoActivity.this, R.style.dialog_useragree);
                dialog.show();
                // The listener is attached after show(), but clicks are handled later on the same
                // main thread, so a button click always finds it set.
                dialog.setListener(new UserAgreeDialog.AgreeListener() {
                    @Override
                    public void onAgree() {
                        Log.i("debug", "yes button click");
                        checkPermissionsAndStart();
                    }

                    @Override
                    public void onDecline() {
                        Log.i("debug", "cancel button click");
                        finish();
                    }
                });
                return;
            }
        }
        // Reached below Android M or when every permission is already granted.
        checkPermissionsAndStart();
    }

    /**
     * When permissions are missing it only requests them and returns; initDatabase then runs from
     * onRequestPermissionsResult instead of from here.
     */
    public void checkPermissionsAndStart() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> deniedPermissions = PermissionHelper.getDeniedPermissions(this, PermissionHelper.PERMISSIONS);
            if (deniedPermissions == null) {
                Toast.makeText(this, "错误代码0x00，程序退出！", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (deniedPermissions.size() != 0) {
                PermissionHelper.requestPermissions(this, PermissionHelper.PERMISSIONS, PermissionHelper.REQUEST_CODE);
                return;
            }
        }
        initDatabase();
    }

    /**
     * Picks a device identifier, then prepares storage and checks the stored record. Storage or
     * database failures set sdState to 0 but still let the splash run, so the app continues
     * without a database. Only a missing identifier ends the activity, and only a record mismatch
     * restarts the app.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    public void initDatabase() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            Toast.makeText(this, "错误代码0x01((无电话管理器))！", Toast.LENGTH_LONG).show();
            DeviceInfo.getInstance().imei = generateDeviceId();
        } else {
            int simState = tm.getSimState();
            // Without a usable SIM the telephony identifier is not read, and the generated id is
            // used instead.
            if (simState == TelephonyManager.SIM_STATE_UNKNOWN || simState == TelephonyManager.SIM_STATE_ABSENT) {
                Toast.makeText(this, "错误代码0x02(无SIM)！", Toast.LENGTH_LONG).show();
                DeviceInfo.getInstance().imei = generateDeviceId();
            } else {
                // Below O this reads getDeviceId, on O up to P it reads getImei, and from P on the
                // generated id is always used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    DeviceInfo.getInstance().imei = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? tm.getDeviceId() : tm.getImei();
                } else {
                    DeviceInfo.getInstance().imei = generateDeviceId();
                }
            }
        }
        // The return skips the splash, so the activity simply closes.
        if (DeviceInfo.getInstance().imei == null || DeviceInfo.getInstance().imei.length() == 0) {
            Toast.makeText(this, "错误代码0x03(无IMEI)，程序退出！", Toast.LENGTH_LONG).show();
            finish();
            return;
        } else {
            AppStorage.getInstance(this);
            if (AppStorage.getInstance(this).isMounted()) {
                // Set optimistically here; each failure path below sets it back to 0.
                AppStorage.sdState = 1;
                boolean haveError = false;
                // Stops at the first folder that cannot be created; the later folders are not
                // tried.
                for (String folder : folderNames) {
                    if (!AppStorage.getInstance(this).createDirectory(folder)) {
                        haveError = true;
                        break;
                    }
                }
                if (!haveError) {
                    // Loads SQLCipher's native libraries, which must happen before DatabaseHelper
                    // opens the file.
                    SQLiteDatabase.loadLibs(this);
                    String dbFileName = AppStorage.getInstance(this).storageRoot + "/" + folderNames[1] + "/Two.db";
                    if (DatabaseHelper.getInstance(this, dbFileName, null, 1) == null) {
                        Toast.makeText(this, "错误代码0x06(数据库初始化失败)！", Toast.LENGTH_LONG).show();
                        AppStorage.sdState = 0;
                    } else {
                        if (DatabaseHelper.instance.getDatabase() == null) {
                            Toast.makeText(this, "错误代码0x07(数据库打开失败)！", Toast.LENGTH_LONG).show();
                            AppStorage.sdState = 0;
                        } else {
                            DatabaseHelper.instance.createTable();
                            // A new database gets one record keyed by the current identifier, with
                            // an empty key, so it starts uninitialized.
                            if (!DatabaseHelper.instance.hasRecords()) {
                                DatabaseHelper.instance.imei = DeviceInfo.imei;
                                DatabaseHelper.instance.logo = "qlwq";
                                // Stores the md5Hex of identifier followed by logo; the check
                                // below recomputes the same string, so both sides must keep this
                                // order.
                                DatabaseHelper.instance.md5 = CryptoUtils.md5Hex(DatabaseHelper.instance.imei + DatabaseHelper.instance.logo);
                                DatabaseHelper.instance.key = "";
                                DatabaseHelper.instance.insertRecord();
                                DatabaseHelper.instance.initialized = false;
                            } else {
                                DatabaseHelper.instance.loadRecord();
                                // The stored record must belong to this device and be intact, else the database is discarded
                                if (!DatabaseHelper.instance.imei.equals(DeviceInfo.imei)) {
                                    File dbFile = new File(dbFileName);
                                    dbFile.delete();
                                    Toast.makeText(this, "错误代码0x0B，程序退出！", Toast.LENGTH_LONG).show();
                                    restartApp(this);
                                    return;
                                }
                                // Detects a record whose logo or identifier was changed without
                                // its digest being updated.
                                if (!DatabaseHelper.instance.md5.equals(CryptoUtils.md5Hex(DatabaseHelper.instance.imei + DatabaseHelper.instance.logo))) {
                                    File dbFile = new File(dbFileName);
                                    dbFile.delete();
                                    Toast.makeText(this, "错误代码0x0B，程序退出！", Toast.LENGTH_LONG).show();
                                    restartApp(this);
                                    return;
                                }
                                // An empty key is allowed and just leaves the record
                                // uninitialized; any non-empty key must be 16 characters long and
                                // equal to encodeKey of the stored digest.
                                if (DatabaseHelper.instance.key.length() == 0) {
                                    DatabaseHelper.instance.initialized = false;
                                } else {
                                    if (DatabaseHelper.instance.key.length() != 16) {
                                        // Every failed check deletes the database file before the
                                        // restart, so the next launch creates a fresh record.
                                        File dbFile = new File(dbFileName);
                                        dbFile.delete();
                                        Toast.makeText(this, "错误代码0x0B，程序退出！", Toast.LENGTH_LONG).show();
                                        restartApp(this);
                                        return;
                                    }
                                    if (!DatabaseHelper.instance.key.equals(CryptoUtils.encodeKey(DatabaseHelper.instance.md5))) {
                                        File dbFile = new File(dbFileName);
                                        dbFile.delete();
                                        Toast.makeText(this, "错误代码0x0B，程序退出！", Toast.LENGTH_LONG).show();
                                        restartApp(this);
                                        return;
                                    }
                                    DatabaseHelper.instance.initialized = true;
                                }
                            }
                            // Reached only after the record was created or passed every check.
                            AppStorage.sdState = 1;
                        }
                    }
                } else {
                    Toast.makeText(this, "错误代码0x05(无法创建文件夹)！", Toast.LENGTH_LONG).show();
                    AppStorage.sdState = 0;
                }
            } else {
                Toast.makeText(this, "错误代码0x04(无SD卡)！", Toast.LENGTH_LONG).show();
                AppStorage.sdState = 0;
            }
        }
        // Runs after success and after the storage failures above, but not after the early
        // returns.
        new SplashThread().start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/kaiti.ttf");
        ((TextView) findViewById(R.id.logo_name)).setTypeface(typeface);
        // Built with no Looper argument, so it binds to the main thread; handleMessage, and with
        // it startActivity, runs there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 10000 is the only message SplashThread sends; any other value is ignored.
                if (msg.what == 10000) {
                    Intent i = new Intent(LogoActivity.this, AppActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        };
        // Begins the startup chain that ends in SplashThread or in the activity finishing.
        checkAgreementAndStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Other request codes are passed to the superclass only.
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            List<String> deniedList = new ArrayList<String>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedList.add(permissions[i]);
                }
            }
            // One denied permission skips identifier and storage setup entirely; the splash still
            // runs and AppStorage.sdState is left as it was.
            if (deniedList.size() > 0) {
                new SplashThread().start();
            } else {
                initDatabase();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Waits about one second off the main thread, then asks handler to open AppActivity.
     */
    class SplashThread extends Thread {
        @Override
        public void run() {
            try {
                // If interrupted, the trace is printed and the message is still sent, just sooner.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message m = new Message();
            m.what = 10000;
            handler.sendMessage(m);
        }
    }
}
