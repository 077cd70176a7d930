// Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (SQLCipher's native library is built for
// Android's own libc and cannot load on this JVM): a cursor of android.database.sqlite, unencrypted.
package net.sqlcipher;

public class Cursor extends android.database.CursorWrapper {

    public Cursor(android.database.Cursor cursor) {
        super(cursor);
    }
}
