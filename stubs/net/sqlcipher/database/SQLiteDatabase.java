// Stand-in for SQLCipher for Android's SQLiteDatabase (SQLCipher's native library is built for Android's
// own libc and cannot load on this JVM): it hands on to android.database.sqlite and stores WITHOUT encryption.
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

public class SQLiteDatabase {

    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * This does nothing, unlike SQLCipher's loadLibs, which loads its native libraries.
     */
    public static void loadLibs(Context context) {
        // android.database.sqlite needs no library of its own to be loaded
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new Cursor(database.rawQuery(sql, selectionArgs));
    }
}
