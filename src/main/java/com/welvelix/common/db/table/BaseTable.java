/*
 * Subclasses run their own table's create, upgrade and seeding statements against the
 * SQLiteDatabase passed into each call.
 */
package com.welvelix.common.db.table;

import android.database.sqlite.SQLiteDatabase;

/** One table of a SQLite database: created, upgraded and filled with its first rows by the database helper. */
public abstract class BaseTable {

    public abstract void createTable(SQLiteDatabase db);

    public abstract void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract void initTable(SQLiteDatabase db);
}
