/*
 * Keeps byte-array values in one database table, keyed by a prefix and a key, and lets callers
 * list, read, replace and delete them. The public methods reject a null or empty prefix, and a
 * null or empty key where one is needed, by throwing; they then pass the call to the inner TDB.
 * TDB turns each request into a filter set, builds SQL from the table schema and runs it on a
 * borrowed connection. SetDBProvider must come before Start, which links to the database and
 * verifies the table. Until Start succeeds, calls return an empty array, null, false or zero.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Persistent storage for misc settings.
 * @invisible
 */
class JDF_TMiscSettingsHandler implements JDF_IMiscSettingsHandler{

	/////   inner class handling DB processing ///////////////////////////////
	
	private static class TDB{

		/**
		 * VerifyTable receives this name and returns the schema that every query below builds its
		 * SQL from.
		 */
		private static final String sMiscSettingsTable	= "MiscSettingsj";
		/**
		 * Positions in this array are the indexes held by the column constants below and by the
		 * tCIdxs slots of the insert, so the order must stay fixed.
		 */
		private static final String [] sMiscSettingsCols = {
			"eg_prefix"	,	// 0
			"eg_key"		,	// 1
			"eg_value"		// 2 byte[] value
		};

		/**
		 * This may be null when linking produced no database, so each method checks it before
		 * touching the table.
		 */
		private DB_TDB iDB;
		/**
		 * This is set only by CreateExpectedDBStructure, so that must run before any query or
		 * delete.
		 */
		private DB_TTableSchema iMiscSettingsSch;

		TDB(DB_TDB aDB){
			iDB = aDB;
		}

		void CreateExpectedDBStructure(){

			if (iDB != null){
				iMiscSettingsSch = iDB.VerifyTable(sMiscSettingsTable);
			}
		}

		void ClearPersistentData(){

			try{
				// Passes a null filter set, whereas RemoveMiscSetting always filters by at least
				// the prefix.
				if (iDB != null)iDB.DeleteRecords(iMiscSettingsSch, null);
			}
			catch (Throwable tt){
				sLogger.error("Problem deleting MiscSettings:", tt);
			}
		}

		private static final short sMiscSettingsColPreFix = 0;
		private static final short sMiscSettingsColKey = 1;
		private static final short cMiscSettingsColVal = 2;

		/**
		 * Returns the keys stored under the prefix, each trimmed. If no database is linked the
		 * array is empty, and after a failure it holds only the keys read before the error.
		 */
		String [] ListMiscSetting(String aPreFix) throws Exception{

			ArrayList<String> res = new ArrayList<String>(50);
			PreparedStatement tStmt = null;
			Connection tConn = null;
			String tSQL = null;

			if (iDB != null){

				try {

					DB_TFilterSet tS = new DB_TFilterSet();
					tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPreFix));

					String [] tOut = {sMiscSettingsCols[sMiscSettingsColKey]};

					tSQL = iMiscSettingsSch.MakeSQLSelect(
							tOut,
							tS.AsWhereClauseString(false),
							null
					);

					tConn = iDB.BorrowConnection();

					tStmt = tConn.prepareStatement(
							tSQL,
							ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY
					);

					// Hands the filter set to the statement so the values behind the where clause
					// built above reach it.
					DB_TDB.ResolveWhereClause(tStmt, tS, iMiscSettingsSch);

					ResultSet tRseSet = tStmt.executeQuery();

					synchronized(res){
						while (tRseSet.next()){
							// Trimming drops surrounding whitespace from each key, so two stored
							// keys that differ only in such whitespace come back equal.
							res.add(tRseSet.getString(1).trim());
						}
					}

					tRseSet.close();
					tStmt.close();

					tStmt = null;
				}
				catch (SQLException sqe){

					sLogger.warn("Problem ListMiscSetting for " + aPreFix, sqe);
					// The connection is given up and nulled so that the finally block passes null
					// to ReturnConnection instead of returning the discarded connection to the
					// pool.
					iDB.GiveUpConnection(tConn);
					tConn = null;
				}
				catch (Throwable tt){
					sLogger.warn("Problem ListMiscSetting for " + aPreFix, tt);
					iDB.GiveUpConnection(tConn);
					tConn = null;
				}
				finally{
					iDB.ReturnConnection(tConn);
				}
			}

			String [] tAllKeys = new String[res.size()];
			res.toArray(tAllKeys);

			return tAllKeys;
		}

		/**
		 * Returns the value of the first row matching both prefix and key, or null when there is
		 * no match, no database or an error.
		 */
		byte [] RetrieveMiscSetting(String aPreFix, String aKey) throws Exception{

			byte [] res = null;
			PreparedStatement tStmt = null;
			Connection tConn = null;

			if (iDB != null){

				try {

					DB_TFilterSet tS = new DB_TFilterSet();
					tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColKey], " = ", aKey));
					tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPreFix));
					// AddAnd follows the two Add calls and joins them, so a row must match the key
					// and the prefix together.
					tS.AddAnd();

					String [] tOut = {sMiscSettingsCols[cMiscSettingsColVal]};

					String tSQL = iMiscSettingsSch.MakeSQLSelect(
							tOut,
							tS.AsWhereClauseString(false),
							null
					);
					tConn = iDB.BorrowConnection();

					tStmt = tConn.prepareStatement(
							tSQL,
							ResultSet.TYPE_FORWARD_ONLY,
							ResultSet.CONCUR_READ_ONLY
					);

					DB_TDB.ResolveWhereClause(tStmt, tS, iMiscSettingsSch);

					ResultSet tRseSet = tStmt.executeQuery();

					if (tRseSet.next())res = iDB.ReadBLOB(tRseSet, 1);
					tRseSet.close();
					tStmt.close();

					tStmt = null;
				}
				catch (SQLException sqe){

					sLogger.warn("Problem RetrieveMiscSetting for " + aPreFix + " " + aKey, sqe);
					iDB.GiveUpConnection(tConn);
					tConn = null;
				}
				catch (Throwable tt){
					sLogger.warn("Problem RetrieveMiscSetting for " + aPreFix + " " + aKey, tt);
					iDB.GiveUpConnection(tConn);
					tConn = null;
				}
				finally{
					iDB.ReturnConnection(tConn);
				}
			}

			return res;
		}


		/**
		 * Replaces the value by deleting any rows with this prefix and key on the borrowed
		 * connection, then inserting one new row on the same connection. Returns true only when
		 * the insert reports at least one affected row.
		 */
		boolean StoreMiscSetting(String aPreFix, String aKey, byte[] aValue) throws Exception{

			boolean res = false;
			PreparedStatement tStmt = null;
			Connection tConn = null;

			if (iDB != null){

				try {

					DB_TFilterSet tS = new DB_TFilterSet();
					tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColKey], " = ", aKey));
					tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPreFix));
					tS.AddAnd();

					// MakeSQLInsert fills this array with the statement parameter index of each
					// column, and the setters below use those indexes.
					short [] tCIdxs = new short[sMiscSettingsCols.length];

					String tSQL = iMiscSettingsSch.MakeSQLInsert(sMiscSettingsCols, tCIdxs);
					tConn = iDB.BorrowConnection();
					iDB.DeleteRecords(tConn, iMiscSettingsSch, tS);

					tStmt = tConn.prepareStatement(tSQL);

					// Slots 0 and 1 match the prefix and key columns in sMiscSettingsCols.
					tStmt.setString(tCIdxs[0], aPreFix);
					tStmt.setString(tCIdxs[1], aKey);
					tStmt.setBytes(tCIdxs[cMiscSettingsColVal], aValue);

					if (tStmt.executeUpdate() > 0) res = true;
					tStmt.close();
					tStmt = null;

				}
				catch (SQLException sqe){
					sLogger.warn("Failed StoreMiscSetting for " + aKey, sqe);
					iDB.GiveUpConnection(tConn);
					tConn = null;
				}
				catch (Throwable tt){
					sLogger.warn("Failed StoreMiscSetting for " + aKey, tt);
					iDB.GiveUpConnection(tConn);
					tConn = null;
				}
				finally{
					iDB.ReturnConnection(tConn);
				}
			}

			return res;
		}


		/**
		 * With a null key, only the prefix filter is added, so every row under the prefix is
		 * deleted; for example, the call ("p", null) removes all keys in "p". Returns the count
		 * from DeleteRecords, or 0 after an error.
		 */
		int RemoveMiscSetting(String aPreFix, String aKey) throws Exception{

			int res = 0;

			if (iDB != null){

				try {

					DB_TFilterSet tS = new DB_TFilterSet();
					if (aKey != null)tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColKey], " = ", aKey));
					tS.Add(new DB_TFilter(sMiscSettingsCols[sMiscSettingsColPreFix], " = ", aPreFix));
					if (aKey != null)tS.AddAnd();

					res = iDB.DeleteRecords(iMiscSettingsSch, tS);
				}
				catch (Throwable tt){
					sLogger.warn("Problem RemoveMiscSetting for " + aKey, tt);
				}
			}

			return res;
		}
	}

	//*******   end of DB class *****************************

	private static Logger sLogger = Logger.getLogger(JDF_TMiscSettingsHandler.class);

	/**
	 * This is set by SetDBProvider and read only by Start.
	 */
	private JDF_IDBProvider iDBProvider;
	/**
	 * This stays null until Start succeeds, and every public method checks it.
	 */
	private TDB iDB;

	void SetDBProvider(JDF_IDBProvider aProvider){
		iDBProvider = aProvider;
	}

	/**
	 * If Link2DB throws, the error is only logged and iDB stays null, so later calls return
	 * defaults instead of failing.
	 */
	void Start(){

		try{
			DB_TDB tDB = iDBProvider.Link2DB();
			iDB = new TDB(tDB);
			iDB.CreateExpectedDBStructure();
		}
		catch(Throwable tt){
			sLogger.error("Database setup problem.", tt);
		}
	}

	/**
	 * Nothing is released here because each TDB method borrows and returns its own connection.
	 */
	void Stop(){

	}

	void ClearPersistentData(){
		if (iDB != null)iDB.ClearPersistentData();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dorviza.jdf.core.JDF_IMiscSettingsHandler#ListMiscSetting(java.lang.String)
	 */
	public String [] ListMiscSetting(String aPreFix) throws Exception{

		if (aPreFix != null && aPreFix.length() > 0){

			String [] res = null;

			// Without a database an empty array is returned, never null.
			if (iDB == null){
				res = new String[0];
			}
			else res = iDB.ListMiscSetting(aPreFix);

			return res;
		}
		else throw new Exception("Prefix must be specified.");

	}

	/*
	 * (non-Javadoc)
	 * @see com.dorviza.jdf.core.JDF_IMiscSettingsHandler#RetrieveMiscSetting(java.lang.String, java.lang.String)
	 */
	public byte [] RetrieveMiscSetting(String aPreFix, String aKey) throws Exception{

		if (aPreFix != null && aPreFix.length() > 0){

			if (aKey != null && aKey.length() > 0){

				byte [] res = null;
				// Without a database the result is null, the same result as a key that is not
				// stored.
				if (iDB != null){
					res = iDB.RetrieveMiscSetting(aPreFix, aKey);
				}
				return res;
			}
			else throw new Exception("Key must be specified.");
		}
		else throw new Exception("Prefix must be specified.");
	}


	/*
	 * (non-Javadoc)
	 * @see com.dorviza.jdf.core.JDF_IMiscSettingsHandler#StoreMiscSetting(java.lang.String, java.lang.String, byte[])
	 */
	public boolean StoreMiscSetting(String aPreFix, String aKey, byte[] aValue) throws Exception{

		if (aPreFix != null && aPreFix.length() > 0){

			if (aKey != null && aKey.length() > 0){

				boolean res = false;
				if (iDB != null){
					res = iDB.StoreMiscSetting(aPreFix, aKey, aValue);
				}
				return res;
			}
			else throw new Exception("Key must be specified.");
		}
		else throw new Exception("Prefix must be specified.");
	}


	/*
	 * (non-Javadoc)
	 * @see com.dorviza.jdf.core.JDF_IMiscSettingsHandler#RemoveMiscSetting(java.lang.String, java.lang.String)
	 */
	public int RemoveMiscSetting(String aPreFix, String aKey) throws Exception{

		// The key is not checked here, so a null or empty key passes through; a null key clears
		// the whole prefix.
		if (aPreFix != null && aPreFix.length() > 0){

			int res = 0;
			if (iDB != null){
				res = iDB.RemoveMiscSetting(aPreFix, aKey);
			}
			return res;
		}
		else throw new Exception("Prefix must be specified.");
	}
}
