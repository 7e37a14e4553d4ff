/*
 * Keeps one process-wide SQLite connection in static fields guarded by a single lock, and runs
 * statements, scalar queries, cursor-based queries, transactions and file maintenance against it.
 * open checks an existing file on a separate connection and deletes it if the check fails. It then
 * opens with write-ahead logging, sets synchronous=NORMAL and creates the default tables. Bind
 * values arrive as parallel arrays: bindTypes[i] chooses whether slot i+1 takes its value from the
 * long, double or string array at the same index. Queries live in a registry under integer ids,
 * from prepareQuery through stepQuery and column reads to finalizeQuery, and close releases every
 * registered query. Many calls store a failure message in sLastError, read back through
 * getLastError, and clear it on success.
 */
package com.welsarix.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.Locale;

/**
 * 包内 SQLite 数据库层：单一连接、打包绑定参数的执行与按 id 管理的查询游标。
 */
final class CgbuSQLiteDatabase {

    private static final String TAG = "CgbuSQLite";

    /**
     * Every entry point synchronizes on this monitor. Java monitors are reentrant, so nested calls
     * such as isOpen() or deleteDbFiles() inside an already synchronized block do not block.
     */
    private static final Object LOCK = new Object();

    /**
     * The single shared connection. It is null while closed, assigned in openDatabaseAtPath and
     * set back to null by closeInternal.
     */
    private static SQLiteDatabase sDb;
    /**
     * Path of the open connection, or null. deleteDbFiles compares against it to decide whether to
     * close before deleting.
     */
    private static String sDbPath;
    /**
     * An empty string means the last recorded operation succeeded. It is never null, because both
     * setLastError overloads replace null.
     */
    private static String sLastError = "";

    private CgbuSQLiteDatabase() {
    }

    /**
     * Returns true only when the connection is open and all three default tables exist. A null or
     * blank path returns false and leaves any current connection untouched. Otherwise the current
     * connection is closed first, so after a failed open nothing is open.
     */
    static boolean open(String path) {
        if (path == null || path.trim().isEmpty()) {
            return false;
        }
        synchronized (LOCK) {
            // Closing also drops every registered query, so ids handed out before this open stop
            // resolving.
            closeInternal();
            try {
                File file = new File(path);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    // The result is ignored. A directory that still does not exist shows up as a
                    // failure of the open below, which then takes the delete-and-retry path.
                    parent.mkdirs();
                }

                /* 打开前：若文件存在但损坏，删除重建，保障能恢复读写 */
                if (file.exists()) {
                    // Any text other than "ok", compared case-insensitively, leads to deletion.
                    // That includes "no result" and an error message from failing to open the file
                    // at all.
                    String check = integrityCheckOnPath(path);
                    if (!"ok".equalsIgnoreCase(check)) {
                        Log.e(TAG, "integrity_check failed, rebuild: " + check);
                        deleteDbFiles(path);
                    }
                }

                // On failure openDatabaseAtPath has already closed its own connection, so sDb is
                // null here.
                if (openDatabaseAtPath(path)) {
                    return true;
                }

                /* 打开仍失败则再删一次重建 */
                Log.e(TAG, "open failed after integrity, try delete and rebuild once");
                deleteDbFiles(path);
                if (openDatabaseAtPath(path)) {
                    return true;
                }
                closeInternal();
                return false;
            } catch (Exception e) {
                Log.e(TAG, "open failed: " + e.getMessage(), e);
                closeInternal();
                return false;
            }
        }
    }

    /**
     * Closes all query cursors and the connection, and clears the path. With nothing open it only
     * clears state.
     */
    static void close() {
        synchronized (LOCK) {
            closeInternal();
        }
    }

    /**
     * Runs with LOCK held. sDb is assigned before setup so that execSql and
     * ensureDefaultTablesInternal can use it. If any setup step fails, the connection is closed
     * again and false is returned, and sLastError keeps the failing step's message.
     */
    private static boolean openDatabaseAtPath(String path) {
        try {
            sDb = SQLiteDatabase.openOrCreateDatabase(path, null);
            sDbPath = path;
            try {
                // If write-ahead logging cannot be enabled, the database is still used in its
                // default journal mode.
                sDb.enableWriteAheadLogging();
            } catch (Exception e) {
                /* WAL 开启失败时忽略 */
                Log.w(TAG, "enableWriteAheadLogging: " + e.getMessage());
            }
            if (!execSql("PRAGMA synchronous=NORMAL;")) {
                closeInternal();
                return false;
            }
            if (!ensureDefaultTablesInternal()) {
                closeInternal();
                return false;
            }
            /* clearLastError 必须在 isOpen()/ensureDefaultTablesInternal 之后调用，否则会被 setLastError 覆盖 */
            clearLastError();
            return true;
        } catch (Exception e) {
            setLastError(e);
            Log.e(TAG, "openOrCreateDatabase failed: " + e.getMessage(), e);
            closeInternal();
            return false;
        }
    }

    /**
     * Expects LOCK to be held. Cursors are closed before the connection so none outlives it.
     * Exceptions from close are swallowed, so sDb always ends up null.
     */
    private static void closeInternal() {
        finalizeAllQueries();
        if (sDb != null) {
            try {
                if (sDb.isOpen()) {
                    sDb.close();
                }
            } catch (Exception ignored) {
            }
            sDb = null;
        }
        sDbPath = null;
    }

    /**
     * SparseArray has no iterator, so entries are visited by index. The whole array is cleared
     * afterwards rather than removed from during the loop, which keeps the indices stable.
     */
    private static void finalizeAllQueries() {
        for (int i = 0; i < sQueries.size(); i++) {
            QueryCursor q = sQueries.valueAt(i);
            if (q != null && q.cursor != null) {
                try {
                    q.cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        sQueries.clear();
    }

    static boolean isOpen() {
        synchronized (LOCK) {
            return sDb != null && sDb.isOpen();
        }
    }

    /**
     * PRAGMA integrity_check。返回 "ok" 表示正常，否则为错误描述。
     * 若库文件损坏，须调用方重建库（删除文件后重新 open）。
     */
    static String integrityCheck() {
        // Reports problems as a returned string instead of throwing, including when nothing is
        // open.
        synchronized (LOCK) {
            if (!isOpen()) {
                return "database not open";
            }
            return integrityCheckOnDb(sDb);
        }
    }

    /**
     * 在未打开业务库前，用单独连接校验文件（用于 open 前检测损坏，不污染主连接）。
     */
    private static String integrityCheckOnPath(String path) {
        // Opened read-write without the create flag, which matches its only caller, where the file
        // already exists. An exception while opening returns its message, and open treats that
        // message as corruption.
        SQLiteDatabase tmp = null;
        try {
            tmp = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            return integrityCheckOnDb(tmp);
        } catch (Exception e) {
            String msg = e.getMessage();
            return msg != null ? msg : "integrity open error";
        } finally {
            if (tmp != null) {
                try {
                    tmp.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Only the first result row is returned. integrity_check yields a single "ok" row for a sound
     * file; otherwise only the first reported problem is kept.
     */
    private static String integrityCheckOnDb(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA integrity_check;", null);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return "no result";
        } catch (Exception e) {
            String msg = e.getMessage();
            return msg != null ? msg : "integrity error";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The boolean result is discarded, so callers see a failure only through getLastError.
     */
    static void ensureDefaultTables() {
        synchronized (LOCK) {
            ensureDefaultTablesInternal();
        }
    }

    /**
     * The && chain stops at the first failing CREATE, leaving its message in sLastError. Each
     * statement uses IF NOT EXISTS, so running this again on existing tables changes nothing.
     */
    private static boolean ensureDefaultTablesInternal() {
        if (!isOpen()) {
            setLastError("database not open");
            return false;
        }
        return execSql(CgbuSQLiteSchema.CREATE_SESSION)
                && execSql(CgbuSQLiteSchema.CREATE_EVENT)
                && execSql(CgbuSQLiteSchema.CREATE_SIMPLE);
    }

    static String getLastError() {
        synchronized (LOCK) {
            return sLastError != null ? sLastError : "";
        }
    }

    private static void clearLastError() {
        sLastError = "";
    }

    private static void setLastError(String msg) {
        sLastError = msg != null ? msg : "";
    }

    /**
     * A null exception or a null message is recorded as "unknown error".
     */
    private static void setLastError(Exception e) {
        String msg = (e != null && e.getMessage() != null) ? e.getMessage() : "unknown error";
        setLastError(msg);
    }

    /**
     * Returns 1 on success and -1 on failure, never a row count; changes() supplies the count.
     * Statements matched by needsDirectExec go straight to execSQL. Other statements are compiled,
     * bound with bindPacked and executed. If that throws, the statement is retried once through
     * execSQL with the same values, and only the second exception is recorded.
     */
    static int executeBind(String sql, int[] bindTypes, long[] bindLongs, double[] bindDoubles,
            String[] bindStrings, int bindCount) {
        synchronized (LOCK) {
            if (!isOpen() || sql == null) {
                setLastError("database not open");
                return -1;
            }
            // Locale.US keeps case mapping independent of the device locale. Only the leading word
            // is tested, so a statement starting with WITH or a comment is not caught here.
            String trim = sql.trim().toLowerCase(Locale.US);
            if (trim.startsWith("select")) {
                setLastError("SELECT must use prepareQuery");
                return -1;
            }
            if (needsDirectExec(sql)) {
                try {
                    return executeViaExecSql(sql, bindTypes, bindLongs, bindDoubles, bindStrings, bindCount);
                } catch (Exception e) {
                    setLastError(e);
                    Log.e(TAG, "executeBind(execSQL): " + e.getMessage() + " sql=" + sql, e);
                    return -1;
                }
            }
            SQLiteStatement st = null;
            try {
                st = sDb.compileStatement(sql);
                bindPacked(st, bindTypes, bindLongs, bindDoubles, bindStrings, bindCount);
                st.execute();
                clearLastError();
                return 1;
            } catch (Exception e) {
                // The first exception is dropped whatever its cause, whether compile, bind or
                // execute.
                try {
                    return executeViaExecSql(sql, bindTypes, bindLongs, bindDoubles, bindStrings, bindCount);
                } catch (Exception e2) {
                    setLastError(e2);
                    Log.e(TAG, "executeBind: " + e2.getMessage() + " sql=" + sql, e2);
                    return -1;
                }
            } finally {
                // The statement is closed even when the fallback path supplies the return value.
                if (st != null) {
                    st.close();
                }
            }
        }
    }

    /**
     * PRAGMA、DDL、VACUUM 及带 SELECT 子查询的 DELETE/UPDATE 直接用 execSQL 执行。
     */
    private static boolean needsDirectExec(String sql) {
        // For example, "UPDATE t SET a=(SELECT max(b) FROM u)" gives true, and "DELETE FROM t
        // WHERE id=?" gives false and is compiled. The contains test matches "select" anywhere in
        // the text, including inside a literal or a name such as "selected".
        String lower = sql.trim().toLowerCase(Locale.US);
        if (lower.startsWith("pragma") || lower.startsWith("create") || lower.startsWith("drop")
                || lower.startsWith("alter") || lower.startsWith("vacuum")) {
            return true;
        }
        if ((lower.startsWith("delete") || lower.startsWith("update")) && lower.contains("select")) {
            return true;
        }
        return false;
    }

    /**
     * Exceptions propagate to the caller. On success it returns 1. With bindCount 0 the arrays are
     * not read.
     */
    private static int executeViaExecSql(String sql, int[] bindTypes, long[] bindLongs, double[] bindDoubles,
            String[] bindStrings, int bindCount) {
        if (bindCount > 0) {
            Object[] args = packedToBindArgs(bindTypes, bindLongs, bindDoubles, bindStrings, bindCount);
            sDb.execSQL(sql, args);
        } else {
            sDb.execSQL(sql);
        }
        clearLastError();
        return 1;
    }

    /**
     * A slot with no type becomes null. A value past the end of its array becomes 0L, 0.0 or null.
     * Example: types {1,3,0}, longs {42}, strings {null,"a"} and count 3 give {42L, "a", null}.
     * The boxed Long, Double and String values keep their SQL types when execSQL binds them.
     */
    private static Object[] packedToBindArgs(int[] bindTypes, long[] bindLongs, double[] bindDoubles,
            String[] bindStrings, int bindCount) {
        Object[] args = new Object[bindCount];
        for (int i = 0; i < bindCount; i++) {
            int t = (bindTypes != null && i < bindTypes.length) ? bindTypes[i] : BIND_NULL;
            switch (t) {
                case BIND_LONG:
                    args[i] = (bindLongs != null && i < bindLongs.length) ? bindLongs[i] : 0L;
                    break;
                case BIND_DOUBLE:
                    args[i] = (bindDoubles != null && i < bindDoubles.length) ? bindDoubles[i] : 0d;
                    break;
                case BIND_STRING: {
                    String s = (bindStrings != null && i < bindStrings.length) ? bindStrings[i] : null;
                    args[i] = s;
                    break;
                }
                default:
                    args[i] = null;
                    break;
            }
        }
        return args;
    }

    /**
     * Returns the first column of the first row as an int. It returns 0 when there is no row, on
     * error and when closed, so a 0 needs getLastError to tell these apart. Statements other than
     * SELECT are not rejected here.
     */
    static int executeScalarIntBind(String sql, int[] bindTypes, long[] bindLongs, double[] bindDoubles,
            String[] bindStrings, int bindCount) {
        synchronized (LOCK) {
            if (!isOpen() || sql == null) {
                setLastError("database not open");
                return 0;
            }
            Cursor cursor = null;
            try {
                cursor = rawQueryWithPackedBind(sql, bindTypes, bindLongs, bindDoubles, bindStrings, bindCount);
                if (cursor != null && cursor.moveToFirst()) {
                    clearLastError();
                    return cursor.getInt(0);
                }
                clearLastError();
                return 0;
            } catch (Exception e) {
                setLastError(e);
                Log.e(TAG, "executeScalarIntBind: " + e.getMessage() + " sql=" + sql, e);
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Every value is turned into text, so long 42 becomes "42" and double 1.5 becomes "1.5". All
     * are bound with bindString, so numeric matches rely on SQLite applying the column's affinity
     * to the text value.
     */
    private static Cursor rawQueryWithPackedBind(String sql, int[] bindTypes, long[] bindLongs, double[] bindDoubles,
            String[] bindStrings, int bindCount) {
        if (bindCount <= 0) {
            return sDb.rawQuery(sql, null);
        }
        String[] args = new String[bindCount];
        for (int i = 0; i < bindCount; i++) {
            int t = (bindTypes != null && i < bindTypes.length) ? bindTypes[i] : BIND_NULL;
            switch (t) {
                case BIND_LONG:
                    args[i] = String.valueOf(
                            (bindLongs != null && i < bindLongs.length) ? bindLongs[i] : 0L);
                    break;
                case BIND_DOUBLE:
                    args[i] = String.valueOf(
                            (bindDoubles != null && i < bindDoubles.length) ? bindDoubles[i] : 0d);
                    break;
                case BIND_STRING:
                    args[i] = (bindStrings != null && i < bindStrings.length) ? bindStrings[i] : null;
                    break;
                default:
                    args[i] = null;
                    break;
            }
        }
        // rawQuery rejects a null argument, so the arguments are bound as the cursor is made, a
        // null one as NULL.
        return sDb.rawQueryWithFactory((db, driver, editTable, query) -> {
            // The factory runs while the cursor is being built. SQL parameter indices start at 1.
            for (int i = 0; i < bindCount; i++) {
                if (args[i] == null) {
                    query.bindNull(i + 1);
                } else {
                    query.bindString(i + 1, args[i]);
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    /**
     * Arguments are bound as strings. Ids start at 1 and count upward, and the counter is not
     * reset on close. A registered cursor stays open until finalizeQuery or close; on failure the
     * result is -1.
     */
    static int prepareQuery(String sql, String[] args) {
        synchronized (LOCK) {
            if (!isOpen() || sql == null) {
                setLastError("database not open");
                return -1;
            }
            Cursor cursor = null;
            try {
                if (args == null || args.length == 0) {
                    cursor = sDb.rawQuery(sql, null);
                } else {
                    cursor = sDb.rawQuery(sql, args);
                }
                QueryCursor qc = new QueryCursor();
                qc.cursor = cursor;
                qc.columnCount = cursor.getColumnCount();
                qc.columnNames = cursor.getColumnNames();
                int id = sNextQueryId++;
                sQueries.put(id, qc);
                clearLastError();
                return id;
            } catch (Exception e) {
                setLastError(e);
                Log.e(TAG, "prepareQuery: " + e.getMessage(), e);
                return -1;
            }
        }
    }

    /**
     * Reads the row that the last stepQuery moved to, without moving the cursor. An unknown id, a
     * column out of range, SQL NULL and a read error all give "", so NULL and empty text look the
     * same. Numeric columns come back in their text form.
     */
    static String stepQueryColumnText(int queryId, int col) {
        synchronized (LOCK) {
            QueryCursor qc = sQueries.get(queryId);
            if (qc == null || qc.cursor == null || col < 0 || col >= qc.columnCount) {
                return "";
            }
            try {
                if (qc.cursor.isNull(col)) {
                    return "";
                }
                String v = qc.cursor.getString(col);
                return v != null ? v : "";
            } catch (Exception e) {
                Log.e(TAG, "stepQueryColumnText: " + e.getMessage(), e);
                return "";
            }
        }
    }

    /**
     * An unknown or finalized id gives 0.
     */
    static int getQueryColumnCount(int queryId) {
        synchronized (LOCK) {
            QueryCursor qc = sQueries.get(queryId);
            return qc != null ? qc.columnCount : 0;
        }
    }

    /**
     * Names come from the array captured at prepare time, so no cursor access happens here.
     */
    static String getQueryColumnName(int queryId, int col) {
        synchronized (LOCK) {
            QueryCursor qc = sQueries.get(queryId);
            if (qc == null || qc.columnNames == null || col < 0 || col >= qc.columnNames.length) {
                return "";
            }
            String n = qc.columnNames[col];
            return n != null ? n : "";
        }
    }

    /**
     * Advances one row and returns 1 for a row, 0 at the end, and -1 for an unknown id or an
     * error. Example: the row (7, 2.5, 'x', NULL) gives types {1,2,3,0}, outLongs[0]=7 and
     * outDoubles[1]=2.5. Text and blob values are marked STRING only, and their content is read
     * through stepQueryColumnText. Columns past outTypes.length are skipped.
     */
    static int stepQuery(int queryId, int[] outTypes, long[] outLongs, double[] outDoubles) {
        synchronized (LOCK) {
            QueryCursor qc = sQueries.get(queryId);
            if (qc == null || qc.cursor == null) {
                return -1;
            }
            try {
                if (!qc.cursor.moveToNext()) {
                    clearLastError();
                    return 0;
                }
                int ncols = qc.columnCount;
                for (int i = 0; i < ncols; i++) {
                    if (outTypes != null && i < outTypes.length) {
                        // For NULL and STRING columns the value arrays are not written, so they
                        // keep values from earlier rows. Read the type first.
                        if (qc.cursor.isNull(i)) {
                            outTypes[i] = BIND_NULL;
                            continue;
                        }
                        int ct = qc.cursor.getType(i);
                        if (ct == Cursor.FIELD_TYPE_FLOAT) {
                            outTypes[i] = BIND_DOUBLE;
                            if (outDoubles != null && i < outDoubles.length) {
                                outDoubles[i] = qc.cursor.getDouble(i);
                            }
                        } else if (ct == Cursor.FIELD_TYPE_INTEGER) {
                            outTypes[i] = BIND_LONG;
                            if (outLongs != null && i < outLongs.length) {
                                outLongs[i] = qc.cursor.getLong(i);
                            }
                        } else {
                            outTypes[i] = BIND_STRING;
                        }
                    }
                }
                clearLastError();
                return 1;
            } catch (Exception e) {
                setLastError(e);
                Log.e(TAG, "stepQuery: " + e.getMessage(), e);
                return -1;
            }
        }
    }

    static int changes() {
        synchronized (LOCK) {
            if (!isOpen()) {
                return 0;
            }
            Cursor cursor = null;
            // The figure belongs to the connection that wrote. Under WAL a plain read runs on
            // another connection, so the query runs in a transaction, which holds that one.
            sDb.beginTransactionNonExclusive();
            try {
                cursor = sDb.rawQuery("SELECT changes();", null);
                // The transaction changes nothing, so it is marked successful before the row is
                // read; endTransaction in finally then commits it.
                sDb.setTransactionSuccessful();
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
                return 0;
            } catch (Exception e) {
                setLastError(e);
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                sDb.endTransaction();
            }
        }
    }

    /**
     * An unknown id is ignored. A removed id is never handed out again, because the counter only
     * grows.
     */
    static void finalizeQuery(int queryId) {
        synchronized (LOCK) {
            QueryCursor qc = sQueries.get(queryId);
            if (qc != null) {
                if (qc.cursor != null) {
                    try {
                        qc.cursor.close();
                    } catch (Exception ignored) {
                    }
                }
                sQueries.remove(queryId);
            }
        }
    }

    /**
     * Transactions do not nest here. A begin while one is active does nothing, so a single commit
     * or rollback ends it.
     */
    static void beginTransaction() {
        synchronized (LOCK) {
            if (!isOpen()) {
                setLastError("database not open");
                return;
            }
            /* 已在事务中则忽略 */
            if (sDb.inTransaction()) {
                return;
            }
            try {
                sDb.beginTransactionNonExclusive();
                clearLastError();
            } catch (Exception e) {
                setLastError(e);
                Log.e(TAG, "beginTransaction: " + e.getMessage(), e);
            }
        }
    }

    static void commitTransaction() {
        synchronized (LOCK) {
            if (!isOpen() || !sDb.inTransaction()) {
                return;
            }
            try {
                // Marking success before endTransaction is what makes the end commit rather than
                // roll back.
                sDb.setTransactionSuccessful();
                sDb.endTransaction();
                clearLastError();
            } catch (Exception e) {
                setLastError(e);
                Log.e(TAG, "commitTransaction: " + e.getMessage(), e);
            }
        }
    }

    static void rollbackTransaction() {
        synchronized (LOCK) {
            if (!isOpen() || !sDb.inTransaction()) {
                return;
            }
            try {
                // Ending without setTransactionSuccessful rolls the transaction back.
                sDb.endTransaction();
                clearLastError();
            } catch (Exception e) {
                setLastError(e);
                Log.e(TAG, "rollbackTransaction: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns 0 when closed, when no row has been inserted, or on error. Errors are not recorded
     * in sLastError.
     */
    static long lastInsertRowId() {
        synchronized (LOCK) {
            if (!isOpen()) {
                return 0L;
            }
            Cursor cursor = null;
            // The figure belongs to the connection that wrote. Under WAL a plain read runs on
            // another connection, so the query runs in a transaction, which holds that one.
            sDb.beginTransactionNonExclusive();
            try {
                cursor = sDb.rawQuery("SELECT last_insert_rowid();", null);
                sDb.setTransactionSuccessful();
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
                return 0L;
            } catch (Exception e) {
                return 0L;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                sDb.endTransaction();
            }
        }
    }

    /**
     * Failures are only logged and sLastError is unchanged. SQLite refuses VACUUM inside a
     * transaction, so a call while beginTransaction's transaction is open fails this way.
     */
    static void vacuum() {
        synchronized (LOCK) {
            if (!isOpen()) {
                return;
            }
            try {
                sDb.execSQL("VACUUM;");
            } catch (Exception e) {
                Log.e(TAG, "vacuum: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 删除库文件及 WAL/SHM 副文件，用于恢复损坏后重建。调用后需重新 open。
     */
    static boolean deleteDbFiles(String path) {
        // For "x.db" it removes "x.db", "x.db-wal" and "x.db-shm". A file that does not exist
        // counts as success, so false means an existing file could not be deleted, or the path was
        // null. If the path is the open database it is closed first, which also releases every
        // query.
        if (path == null) {
            return false;
        }
        synchronized (LOCK) {
            if (path.equals(sDbPath)) {
                closeInternal();
            }
            // Deletion runs under LOCK too, so no open on another thread comes between.
            boolean ok = true;
            String[] suffixes = { "", "-wal", "-shm" };
            for (String s : suffixes) {
                File f = new File(path + s);
                if (f.exists() && !f.delete()) {
                    ok = false;
                }
            }
            return ok;
        }
    }

    /**
     * Uses the same defaults as packedToBindArgs but binds natively, so longs and doubles keep
     * their SQL types, and a missing or null string binds NULL.
     */
    private static void bindPacked(SQLiteStatement st, int[] bindTypes, long[] bindLongs, double[] bindDoubles,
            String[] bindStrings, int bindCount) {
        for (int i = 0; i < bindCount; i++) {
            int one = i + 1;
            int t = (bindTypes != null && i < bindTypes.length) ? bindTypes[i] : BIND_NULL;
            switch (t) {
                case BIND_LONG:
                    st.bindLong(one, (bindLongs != null && i < bindLongs.length) ? bindLongs[i] : 0L);
                    break;
                case BIND_DOUBLE:
                    st.bindDouble(one, (bindDoubles != null && i < bindDoubles.length) ? bindDoubles[i] : 0d);
                    break;
                case BIND_STRING: {
                    String s = (bindStrings != null && i < bindStrings.length) ? bindStrings[i] : null;
                    if (s == null) {
                        st.bindNull(one);
                    } else {
                        st.bindString(one, s);
                    }
                    break;
                }
                default:
                    st.bindNull(one);
                    break;
            }
        }
    }

    /**
     * Expects LOCK held and sDb non-null. On failure it records the message and returns false
     * instead of throwing.
     */
    private static boolean execSql(String sql) {
        try {
            sDb.execSQL(sql);
            return true;
        } catch (Exception e) {
            setLastError(e);
            Log.e(TAG, "execSql: " + e.getMessage() + " sql=" + sql, e);
            return false;
        }
    }

    /**
     * These codes serve both as bindTypes input and as stepQuery's outTypes output. Any other
     * input code binds NULL.
     */
    private static final int BIND_NULL = 0;
    private static final int BIND_LONG = 1;
    private static final int BIND_DOUBLE = 2;
    private static final int BIND_STRING = 3;

    private static final int COL_NULL = 0;
    private static final int COL_LONG = 1;
    private static final int COL_DOUBLE = 2;
    private static final int COL_STRING = 3;

    /**
     * Maps query ids to open cursors. It is emptied whenever the connection closes.
     */
    private static final SparseArray<QueryCursor> sQueries = new SparseArray<>();
    private static int sNextQueryId = 1;

    /**
     * Column count and names are captured once at prepare time, so the accessors do not touch the
     * cursor.
     */
    private static final class QueryCursor {
        Cursor cursor;
        int columnCount;
        String[] columnNames;
    }
}
