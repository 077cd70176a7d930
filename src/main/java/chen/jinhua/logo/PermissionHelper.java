/*
 * Lists the three runtime permissions the launch screen needs: phone state, read storage and write
 * storage. It reports which of them are not yet granted and requests a set of permissions from an
 * activity. LogoActivity compares its request code against REQUEST_CODE when the result arrives.
 */
package chen.jinhua.logo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static String[] PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    public static int REQUEST_CODE = 2;
    public static int state = 0;

    /**
     * Always returns a list, never null; it is empty when every permission is granted and keeps
     * the input order otherwise.
     */
    public static List<String> getDeniedPermissions(Context context, String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (!hasPermission(context, permissions[i])) {
                deniedPermissions.add(permissions[i]);
            }
        }
        return deniedPermissions;
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException; the result comes
     * back through that activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
