/*
 * Defines the CREATE TABLE IF NOT EXISTS statements that the database layer runs after each open:
 * two event tables with identical columns and a key/value table.
 */
package com.welsarix.sqlite;

final class CgbuSQLiteSchema {

    private CgbuSQLiteSchema() {
    }

    static final String CREATE_SESSION =
            "CREATE TABLE IF NOT EXISTS SQLiteSessionEventData ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "uuid TEXT, event_name TEXT, event_timestamp INTEGER, "
                    + "public_properties TEXT, event_properties TEXT, snum INTEGER"
                    + ");";

    static final String CREATE_EVENT =
            "CREATE TABLE IF NOT EXISTS SQLiteEventData ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "uuid TEXT, event_name TEXT, event_timestamp INTEGER, "
                    + "public_properties TEXT, event_properties TEXT, snum INTEGER"
                    + ");";

    /**
     * Key is double-quoted because KEY is an SQLite keyword.
     */
    static final String CREATE_SIMPLE =
            "CREATE TABLE IF NOT EXISTS SQLiteSimpleData ("
                    + "Id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "\"Key\" TEXT, Value TEXT"
                    + ");";
}
