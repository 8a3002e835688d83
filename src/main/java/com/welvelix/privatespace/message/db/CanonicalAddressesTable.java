/*
 * Creates the SQLite table canonical_addresses, which holds an auto-numbered id, a contact id, an
 * address with its number_key and min_match forms, and a type. Only createTable does work;
 * upgradeTable and initTable leave the database unchanged.
 */
package com.welvelix.privatespace.message.db;

import android.database.sqlite.SQLiteDatabase;

import com.welvelix.common.db.table.BaseTable;

/**
 * Table which store contact number canonical addresses
 */
public final class CanonicalAddressesTable extends BaseTable {

	

	@Override
	public void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "canonical_addresses" + " ("
				+ "_id INTEGER PRIMARY KEY autoincrement, " 
				+ "contact_id INTEGER DEFAULT " + "-1 , "+
				  "address TEXT ," +
				"number_key TEXT, " + "min_match TEXT, " 
				+ "type INTEGER DEFAULT 0 "
				+ ");");
		createIndexes();
	}
	
	

	@Override
	public void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	private void createIndexes() {
	}

	@Override
	public void initTable(SQLiteDatabase db) {
	}

}
