/*
 * Base for the DAOs: each instance opens the database through its own handler and runs batched
 * inserts with one precompiled statement. Callers open first, then call startInsertTransaction,
 * the subclass insertOrUpdate methods, endInsertTransaction and close, in that order; statement
 * stays null until startInsertTransaction.
 */
package com.evrador.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.privetia.app.StaticApplication;

public abstract class DAOBase {

	protected static final String NAME = "database.db";
	/**
	 * Schema version; DatabaseHandler.onUpgrade has steps up to 5.
	 */
	protected static final int VERSION = 5;

	protected SQLiteDatabase mDb = null;
	protected final DatabaseHandler mHandler = new DatabaseHandler(StaticApplication.getApplication(), NAME, null, VERSION);

	protected SQLiteStatement statement;

	public void openWrite() {
		mDb = mHandler.getWritableDatabase();
	}

	public void openRead() {
		mDb = mHandler.getReadableDatabase();
	}

	public void close() {
		mDb.close();
	}

	public void startInsertTransaction() {
		mDb.beginTransactionNonExclusive();
		statement = mDb.compileStatement(getInsertQuery());
	}

	/**
	 * Success is always marked, so every insert since the start is committed. The statement is
	 * closed with the transaction.
	 */
	public void endInsertTransaction() {
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		statement.close();
	}

	protected abstract String getInsertQuery();

}
