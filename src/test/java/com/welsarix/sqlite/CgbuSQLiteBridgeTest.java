/*
 * Robolectric tests of CgbuSQLiteBridge, a static bridge over a single open database. Binds are
 * passed as parallel arrays: a type code per position chooses whether the value is read from the
 * long, double or string array, plus a count of positions used. Writes go through executeBind, and
 * single values through executeScalarIntBind. Rows are read by an integer cursor id from
 * prepareQuery, stepped with stepQuery and released with finalizeQuery. Setup opens db/events.db
 * under the files dir and teardown closes it, so every test starts against the same file.
 */
package com.welsarix.sqlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrenia.nativetoolkit.MainActivity;
import com.unity3d.player.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CgbuSQLiteBridgeTest {
    /**
     * These codes select the bind source and are also what stepQuery writes into its types array.
     */
    private static final int NULL = 0, LONG = 1, DOUBLE = 2, STRING = 3;
    private static final String INSERT =
            "INSERT INTO SQLiteEventData (uuid, event_name, event_timestamp, event_properties, snum) VALUES (?, ?, ?, ?, ?)";
    private String path;

    @Before
    public void openUnderTheStart() {
        MainActivity activity = Host.start().get();
        path = new File(activity.getFilesDir(), "db/events.db").getPath();
        assertTrue(CgbuSQLiteBridge.open(path));
    }

    @After
    public void closeDb() {
        CgbuSQLiteBridge.close();
    }

    /**
     * uuid and name come from the string array, the timestamp from longs[2] and snum from
     * doubles[4], while event_properties is bound as NULL. The other slots are ignored.
     */
    private static int insert(String uuid, String name, long timestamp, double snum) {
        return CgbuSQLiteBridge.executeBind(INSERT, new int[] {STRING, STRING, LONG, NULL, DOUBLE},
                new long[] {0, 0, timestamp, 0, 0}, new double[] {0, 0, 0, 0, snum},
                new String[] {uuid, name, null, null, null}, 5);
    }

    private static int count(String sql, String arg) {
        // When arg is null the count is 0, so the STRING type and the string array are never read.
        return CgbuSQLiteBridge.executeScalarIntBind(sql, new int[] {STRING}, null, null, new String[] {arg}, arg == null ? 0 : 1);
    }

    @Test
    public void openCreatesTablesAndWritesWithPackedBinds() {
        assertTrue(CgbuSQLiteBridge.isOpen());
        assertTrue(new File(path).exists());
        // Opening creates three tables whose names match SQLite%Data.
        assertEquals(3, count("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name LIKE 'SQLite%Data'", null));

        assertEquals(1, insert("u1", "login", 1000L, 1.5));
        assertEquals(1, CgbuSQLiteBridge.changes());
        // Row ids start at 1 and rise by one per insert.
        assertEquals(1L, CgbuSQLiteBridge.lastInsertRowId());
        assertEquals(1, insert("u2", "login", 2000L, 2));
        assertEquals(1, insert("u3", "pay", 3000L, 3));
        assertEquals(3L, CgbuSQLiteBridge.lastInsertRowId());
        assertEquals(2, count("SELECT COUNT(*) FROM SQLiteEventData WHERE event_name = ?", "login"));
        // A query that matches no row yields 0.
        assertEquals(0, count("SELECT Id FROM SQLiteEventData WHERE uuid = ?", "nobody"));

        // The direct path: PRAGMA, DDL, and a DELETE with a sub-select, binds included.
        assertEquals(1, CgbuSQLiteBridge.executeBind("PRAGMA user_version = 3", null, null, null, null, 0));
        assertEquals(3, CgbuSQLiteBridge.executeScalarIntBind("PRAGMA user_version", null, null, null, null, 0));
        assertEquals(1, CgbuSQLiteBridge.executeBind(
                "DELETE FROM SQLiteEventData WHERE Id IN (SELECT Id FROM SQLiteEventData WHERE event_timestamp < ?)",
                new int[] {LONG}, new long[] {2500L}, null, null, 1));
        assertEquals(1, count("SELECT COUNT(*) FROM SQLiteEventData", null));

        // SELECT is refused, and so is any write once closed.
        assertEquals(-1, CgbuSQLiteBridge.executeBind("SELECT * FROM SQLiteEventData", null, null, null, null, 0));
        assertEquals("SELECT must use prepareQuery", CgbuSQLiteBridge.getLastError());
        assertEquals(-1, CgbuSQLiteBridge.executeBind("INSERT INTO nowhere VALUES (1)", null, null, null, null, 0));
        assertFalse(CgbuSQLiteBridge.getLastError().isEmpty());
        CgbuSQLiteBridge.close();
        // Once closed, writes fail with -1 and "database not open", and a blank path will not
        // open.
        assertEquals(-1, insert("u4", "late", 4000L, 4));
        assertEquals("database not open", CgbuSQLiteBridge.getLastError());
        assertFalse(CgbuSQLiteBridge.open(" "));
    }

    @Test
    public void steppedQueryReadsTypesTextAndNames() {
        insert("u1", "login", 1000L, 1.5);
        insert("u2", "pay", 2000L, 2.25);
        int id = CgbuSQLiteBridge.prepareQuery(
                "SELECT uuid, event_timestamp, snum, event_properties FROM SQLiteEventData WHERE event_timestamp >= ? ORDER BY Id",
                new String[] {"1000"});
        assertTrue(id >= 1);
        assertEquals(4, CgbuSQLiteBridge.getQueryColumnCount(id));
        assertEquals("event_timestamp", CgbuSQLiteBridge.getQueryColumnName(id, 1));
        // A column index out of range gives an empty name.
        assertEquals("", CgbuSQLiteBridge.getQueryColumnName(id, 9));

        int[] types = new int[4];
        long[] longs = new long[4];
        double[] doubles = new double[4];
        // Each row step returns 1 and fills types plus the long or double slot for each column,
        // while text is fetched separately. A NULL column's text reads as "". The call returns 0
        // after the last row and -1 for a finalized or unknown id.
        assertEquals(1, CgbuSQLiteBridge.stepQuery(id, types, longs, doubles));
        assertArrayEquals(new int[] {STRING, LONG, DOUBLE, NULL}, types);
        assertEquals(1000L, longs[1]);
        assertEquals(1.5, doubles[2], 0);
        assertEquals("u1", CgbuSQLiteBridge.stepQueryColumnText(id, 0));
        assertEquals("", CgbuSQLiteBridge.stepQueryColumnText(id, 3));
        assertEquals(1, CgbuSQLiteBridge.stepQuery(id, types, longs, doubles));
        assertEquals("u2", CgbuSQLiteBridge.stepQueryColumnText(id, 0));
        assertEquals(2.25, doubles[2], 0);
        assertEquals(0, CgbuSQLiteBridge.stepQuery(id, types, longs, doubles));

        CgbuSQLiteBridge.finalizeQuery(id);
        assertEquals(-1, CgbuSQLiteBridge.stepQuery(id, types, longs, doubles));
        assertEquals(0, CgbuSQLiteBridge.getQueryColumnCount(id));

        // Reopening closes every cursor: an earlier id no longer answers.
        int before = CgbuSQLiteBridge.prepareQuery("SELECT uuid FROM SQLiteEventData", null);
        assertTrue(CgbuSQLiteBridge.open(path));
        assertEquals(-1, CgbuSQLiteBridge.stepQuery(before, types, longs, doubles));
        assertEquals("", CgbuSQLiteBridge.stepQueryColumnText(before, 0));
        // SQL that fails to prepare returns -1 instead of an id.
        assertEquals(-1, CgbuSQLiteBridge.prepareQuery("SELECT * FROM missing_table", null));
    }

    @Test
    public void transactionsCommitKeepRollbackDropAndDoNotNest() {
        // Only the first begin counts. The rollback drops both later inserts, and the trailing
        // commit leaves the committed row alone.
        CgbuSQLiteBridge.beginTransaction();
        insert("u1", "kept", 1L, 0);
        CgbuSQLiteBridge.commitTransaction();

        CgbuSQLiteBridge.beginTransaction();
        CgbuSQLiteBridge.beginTransaction();
        insert("u2", "dropped", 2L, 0);
        insert("u3", "dropped", 3L, 0);
        CgbuSQLiteBridge.rollbackTransaction();
        // The inner begin was ignored, so the one rollback ended the whole transaction.
        CgbuSQLiteBridge.commitTransaction();

        assertEquals(1, count("SELECT COUNT(*) FROM SQLiteEventData", null));
        assertEquals(1, count("SELECT COUNT(*) FROM SQLiteEventData WHERE event_name = ?", "kept"));
    }

    @Test
    public void maintenanceChecksVacuumsDeletesAndRebuildsACorruptFile() throws IOException {
        // Integrity gives "ok" when open and "database not open" after close.
        assertEquals("ok", CgbuSQLiteBridge.integrityCheck());
        insert("u1", "login", 1L, 0);
        CgbuSQLiteBridge.vacuum();
        assertEquals(1, count("SELECT COUNT(*) FROM SQLiteEventData", null));

        CgbuSQLiteBridge.close();
        assertEquals("database not open", CgbuSQLiteBridge.integrityCheck());
        // About 9 KB of text overwrites the file. Open still succeeds with an empty table and
        // integrity "ok", so an unreadable file is replaced by a fresh database.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write("this is not a database file, only garbage text".repeat(200).getBytes());
        }
        assertTrue(CgbuSQLiteBridge.open(path));
        assertEquals("ok", CgbuSQLiteBridge.integrityCheck());
        assertEquals(0, count("SELECT COUNT(*) FROM SQLiteEventData", null));

        insert("u2", "login", 2L, 0);
        // A write leaves a -wal file. deleteDbFiles closes the database and removes the main, -wal
        // and -shm files.
        assertTrue(new File(path + "-wal").exists());
        assertTrue(CgbuSQLiteBridge.deleteDbFiles(path));
        assertFalse(CgbuSQLiteBridge.isOpen());
        assertFalse(new File(path).exists());
        assertFalse(new File(path + "-wal").exists());
        assertFalse(new File(path + "-shm").exists());
    }
}
