/*
 * Exposes the static methods of CgbuSQLiteDatabase through a public class with the same names and
 * signatures, and each call forwards its arguments unchanged. None of the methods takes a database
 * handle. Only the query methods take an int cursorHandle. Only the two String-returning column
 * getters alter a result, turning null into an empty string.
 */
package com.welsarix.sqlite;

public final class CgbuSQLiteBridge {
    private CgbuSQLiteBridge() {
    }

    /**
     * Returns the delegate's result as is, with no check on path here.
     */
    public static boolean open(String path) {
        return CgbuSQLiteDatabase.open(path);
    }

    public static void close() {
        CgbuSQLiteDatabase.close();
    }

    public static boolean isOpen() {
        return CgbuSQLiteDatabase.isOpen();
    }

    public static String integrityCheck() {
        return CgbuSQLiteDatabase.integrityCheck();
    }

    public static void ensureDefaultTables() {
        CgbuSQLiteDatabase.ensureDefaultTables();
    }

    /**
     * The arrays and typeCount are passed through unchanged, with no length or count checks at
     * this level.
     */
    public static int executeBind(String sql, int[] ints, long[] longs, double[] doubles, String[] strings, int typeCount) {
        return CgbuSQLiteDatabase.executeBind(sql, ints, longs, doubles, strings, typeCount);
    }

    public static int executeScalarIntBind(String sql, int[] ints, long[] longs, double[] doubles, String[] strings, int typeCount) {
        return CgbuSQLiteDatabase.executeScalarIntBind(sql, ints, longs, doubles, strings, typeCount);
    }

    /**
     * The int it returns has the same type as the cursorHandle taken by stepQuery, the column
     * getters and finalizeQuery.
     */
    public static int prepareQuery(String sql, String[] args) {
        return CgbuSQLiteDatabase.prepareQuery(sql, args);
    }

    /**
     * A null from the delegate becomes "", so callers cannot tell a null result from an empty
     * string.
     */
    public static String stepQueryColumnText(int cursorHandle, int colIndex) {
        String v = CgbuSQLiteDatabase.stepQueryColumnText(cursorHandle, colIndex);
        return v == null ? "" : v;
    }

    public static int getQueryColumnCount(int cursorHandle) {
        return CgbuSQLiteDatabase.getQueryColumnCount(cursorHandle);
    }

    /**
     * Uses the same null-to-empty mapping as stepQueryColumnText.
     */
    public static String getQueryColumnName(int cursorHandle, int colIndex) {
        String v = CgbuSQLiteDatabase.getQueryColumnName(cursorHandle, colIndex);
        return v == null ? "" : v;
    }

    public static int changes() {
        return CgbuSQLiteDatabase.changes();
    }

    /**
     * Java passes the three arrays by reference, so whatever the delegate writes into them is
     * visible to the caller after the call.
     */
    public static int stepQuery(int cursorHandle, int[] intValues, long[] longValues, double[] realValues) {
        return CgbuSQLiteDatabase.stepQuery(cursorHandle, intValues, longValues, realValues);
    }

    public static void finalizeQuery(int cursorHandle) {
        CgbuSQLiteDatabase.finalizeQuery(cursorHandle);
    }

    public static void beginTransaction() {
        CgbuSQLiteDatabase.beginTransaction();
    }

    public static void commitTransaction() {
        CgbuSQLiteDatabase.commitTransaction();
    }

    public static void rollbackTransaction() {
        CgbuSQLiteDatabase.rollbackTransaction();
    }

    public static long lastInsertRowId() {
        return CgbuSQLiteDatabase.lastInsertRowId();
    }

    public static void vacuum() {
        CgbuSQLiteDatabase.vacuum();
    }

    public static boolean deleteDbFiles(String path) {
        return CgbuSQLiteDatabase.deleteDbFiles(path);
    }

    /**
     * Unlike the column getters, a null error string is returned as is.
     */
    public static String getLastError() {
        return CgbuSQLiteDatabase.getLastError();
    }
}
