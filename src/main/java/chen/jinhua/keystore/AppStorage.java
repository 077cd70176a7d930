/*
 * Finds the device's external storage root once and creates folders under it. getInstance keeps
 * one shared object, so the root is fixed when that object is first built. isMounted reads the
 * current storage state on every call, so a caller can check it before calling createDirectory.
 */
package chen.jinhua.keystore;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class AppStorage {

    private static AppStorage	instance	= null;
    public String				storageRoot ="";
    public static int           sdState = 0;
    Context context = null;

    public static synchronized AppStorage getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new AppStorage(context);
        }
        return instance;
    }

    public AppStorage(Context context){
        // The root is read only here, so later changes to the external storage path are not seen
        // by this object.
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public boolean isMounted(){

        String state = Environment.getExternalStorageState();
        if(state.equals(Environment.MEDIA_MOUNTED)){
            return true;
        }

        return false;

    }



    public boolean createDirectory(String subFolder)
    {
        // A subFolder such as "a/b" gives root/a/b/, and mkdirs then creates both levels.
        String folder = storageRoot+"/"+subFolder+"/";
        File dir = new File(folder);
        if(!dir.exists())
        {
            if(dir.mkdirs())
            {
                return true;
            }
            else
            {

                return false;
            }
        }
        else
        {
            return true;
        }
    }



}
