package net.sqlcipher;

/**
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (its native library can't load on the JVM):
 * a plain Android cursor.
 */
public interface Cursor extends android.database.Cursor {
}
