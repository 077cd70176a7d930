/*
 * Keeps an encrypted SQLCipher table of key records; the fields imei, logo, md5, key and level
 * mirror its five columns. getDatabase must run first: it opens the shared static database with
 * the password field, and until then every other method returns false or does nothing. After
 * createTable, insertRecord writes the fields as a row, loadRecord copies the first row back into
 * them, and the update methods change the key or the level.
 */
package chen.jinhua.keystore;

import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static DatabaseHelper instance = null;
    public boolean initialized = false;
    public static SQLiteDatabase database = null;
    public static String password = "67df846U60gykykksei356110954212";

    public String imei = "";
    public String logo = "";
    public String md5 = "";
    public String key = "";
    public String level = "0";


    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    /**
     * Later calls return the first instance and ignore their arguments.
     */
    public static synchronized DatabaseHelper getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (instance == null) {
            instance = new DatabaseHelper(context, name,factory,version);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase()
    {
        if(null == database)
        {
            // Opened once and stored statically, so every later call, from any instance, reuses
            // this handle.
            database = this.getWritableDatabase(password);
        }
        return database;
    }

    public boolean updateKey(String value)
    {
        if(null == database)
        {
            return false;
        }
        // Only rows whose imei equals the current imei field change; that field is "" until
        // loadRecord runs or a caller sets it.
        database.execSQL("UPDATE KeyTable set KEY=? where imei=?",new Object[]{value,imei});
        return true;
    }
    @Override
    public void onCreate(SQLiteDatabase database) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    public boolean createTable()
    {
        if(null == database )
        {
            return false;
        }
        database.execSQL("create table IF NOT EXISTS KeyTable(imei text,logo text,MD5 text,KEY text,Level text)");
        return true;
    }

    public boolean updateLevel(String value)
    {
        if(null == database)
        {
            return false;
        }
        // There is no where clause, so every row gets the new level.
        database.execSQL("UPDATE KeyTable set Level=?",new Object[]{value});
        return true;
    }

    public boolean hasRecords()
    {
        if(null != database)
        {
            boolean result = true;
            String strQuery = "select count(*) from KeyTable";
            Cursor cursor = database.rawQuery(strQuery, null);
            // count(*) always returns exactly one row, so there is a row to read even when the
            // table is empty.
            cursor.moveToFirst();
            int value = cursor.getInt(0);
            cursor.close();
            if(0 == value)
            {
                result = false;
            }
            return result;
        }
        return false;
    }

    public void insertRecord()
    {
        if(null != database) {
            database.execSQL("INSERT INTO KeyTable(imei,logo,MD5,KEY,Level) VALUES (?,?,?,?,?)", new Object[]{imei, logo, md5, key, level});
        }
    }

    public void loadRecord()
    {
        if(null != database) {
            String strQuery = "select * from KeyTable";
            Cursor cursor = database.rawQuery(strQuery, null);
            // An empty table leaves no row to read, so hasRecords should return true before this
            // runs. Because the query uses select *, indexes 0..4 follow the create order imei,
            // logo, MD5, KEY, Level.
            cursor.moveToFirst();
            imei = cursor.getString(0);
            logo = cursor.getString(1);
            md5 = cursor.getString(2);
            key = cursor.getString(3);
            level = cursor.getString(4);
            cursor.close();
        }
    }
}
