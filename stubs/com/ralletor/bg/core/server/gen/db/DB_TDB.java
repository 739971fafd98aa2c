// Stand-in for the outside workflow-server product: a JDBC database with a connection pool, tables from a schema resource and paged queries.
package com.ralletor.bg.core.server.gen.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A database reached over JDBC. Connections are pooled: BorrowConnection takes an idle one or
 * opens a new one, ReturnConnection puts it back, GiveUpConnection closes it. The tables are
 * defined in the class-path resource dat/db/schema.sql; VerifyTable creates a missing one from it.
 * Subclasses say how a connection is opened.
 */
public abstract class DB_TDB
{
	private static Logger sLogger = Logger.getLogger(DB_TDB.class);

	private static final String sSchemaResource = "/dat/db/schema.sql";
	private static Hashtable sTableDefs;
	private static Vector sLoadedDrivers = new Vector();
	private static int sNextQueryId = 0;

	/** When set, paged reads skip rows the result set reports deleted. */
	public boolean iCheckForDeletedRows = false;

	protected Properties iProps = new Properties();
	private String iDescription;
	private long iTimeout;
	private int iRepairTries;
	private boolean iStarted = false;
	private boolean iClosed = false;
	private Vector iIdle = new Vector();
	private Vector iBorrowed = new Vector();
	private Vector iWatchers = new Vector();
	private Hashtable iQueries = new Hashtable();

	protected DB_TDB(long aTimeout, int aRepairTries)
	{
		iTimeout = aTimeout;
		iRepairTries = aRepairTries;
	}

	/** Opens a new connection to the database. */
	protected abstract Connection OpenConnection() throws SQLException;

	public abstract String GetDBUrl();

	public void AddDBProp(String aKey, String aValue)
	{
		iProps.setProperty(aKey, aValue);
	}

	public void SetDescription(String aDescription)
	{
		iDescription = aDescription;
	}

	/**
	 * Loads the JDBC driver class aDriver, from the jars aJars (separated by ',', ';' or the path
	 * separator) when given. Without a driver name, DriverManager finds the drivers on the class
	 * path by itself.
	 */
	public static void SetupJDBCDriver(String aJars, String aDriver, String aURL) throws Exception
	{
		if (aDriver == null || sLoadedDrivers.contains(aDriver))
			return;
		if (aJars == null)
			Class.forName(aDriver);
		else
		{
			String[] jars = aJars.split("[,;" + File.pathSeparator + "]");
			URL[] urls = new URL[jars.length];
			for (int i = 0; i < jars.length; i++)
				urls[i] = new File(jars[i].trim()).toURI().toURL();
			ClassLoader cl = new URLClassLoader(urls, DB_TDB.class.getClassLoader());
			Driver d = (Driver)Class.forName(aDriver, true, cl).getDeclaredConstructor().newInstance();
			// DriverManager only hands out drivers the caller's class loader sees: register a
			// driver of this class loader that passes on to it.
			DriverManager.registerDriver(new TDriver(d));
		}
		sLoadedDrivers.addElement(aDriver);
		sLogger.info("JDBC driver " + aDriver + " loaded for " + aURL);
	}

	/**
	 * Opens the first connection; WaitUntilStarted then tells whether it succeeded.
	 */
	public void DoSetup()
	{
		try
		{
			ReturnConnection(BorrowConnection());
			iStarted = true;
			sLogger.info("Database connected: " + iDescription);
		}
		catch (Throwable t)
		{
			sLogger.error("Database not reachable: " + iDescription, t);
		}
	}

	/** DoSetup runs to its end before it returns, so this only tells whether it succeeded. */
	public boolean WaitUntilStarted(int aMs)
	{
		return iStarted;
	}

	/** Whether a connection answers within aMs (counted in whole seconds, at least one). */
	public boolean WaitUntilReachable(int aMs)
	{
		Connection con = null;
		try
		{
			con = BorrowConnection();
			boolean ok = con.isValid(Math.max(1, aMs / 1000));
			ReturnConnection(con);
			return ok;
		}
		catch (Throwable t)
		{
			sLogger.error("Database not reachable: " + iDescription, t);
			GiveUpConnection(con);
			return false;
		}
	}

	public Connection BorrowConnection() throws SQLException
	{
		Connection con = null;
		synchronized (this)
		{
			if (iClosed)
				throw new SQLException("Database closed: " + iDescription);
			while (con == null && !iIdle.isEmpty())
			{
				con = (Connection)iIdle.remove(iIdle.size() - 1);
				if (con.isClosed())
					con = null;
			}
		}
		if (con == null)
		{
			con = OpenConnection();
			con.setAutoCommit(true);
		}
		synchronized (this)
		{
			iBorrowed.addElement(con);
		}
		return con;
	}

	/** Puts a borrowed connection back into the pool; null is ignored. */
	public void ReturnConnection(Connection aCon)
	{
		if (aCon == null)
			return;
		synchronized (this)
		{
			iBorrowed.removeElement(aCon);
			if (!iClosed)
			{
				iIdle.addElement(aCon);
				return;
			}
		}
		Close(aCon);
	}

	/** Closes a borrowed connection instead of pooling it; null is ignored. */
	public void GiveUpConnection(Connection aCon)
	{
		if (aCon == null)
			return;
		synchronized (this)
		{
			iBorrowed.removeElement(aCon);
		}
		Close(aCon);
	}

	private static void Close(Connection aCon)
	{
		try
		{
			aCon.close();
		}
		catch (Throwable t)
		{
			sLogger.debug("close failed", t);
		}
	}

	public void AddDBWatcher(DB_IWatcher aWatcher)
	{
		iWatchers.addElement(aWatcher);
	}

	/**
	 * Tells the watchers sOpPrepareShutDown, closes the open queries and the pooled connections;
	 * connections returned later are closed.
	 */
	public void CloseDown(boolean aForce)
	{
		DB_TEvent ev = new DB_TEvent(DB_TEvent.sOpPrepareShutDown);
		for (int i = 0; i < iWatchers.size(); i++)
		{
			try
			{
				((DB_IWatcher)iWatchers.elementAt(i)).HandleEvent(ev);
			}
			catch (Throwable t)
			{
				sLogger.error("Watcher failed on shut down", t);
			}
		}
		Vector queries = new Vector(iQueries.keySet());
		for (int i = 0; i < queries.size(); i++)
			QueryClose((Integer)queries.elementAt(i));
		Vector toClose;
		synchronized (this)
		{
			iClosed = true;
			toClose = new Vector(iIdle);
			iIdle.clear();
		}
		for (int i = 0; i < toClose.size(); i++)
			Close((Connection)toClose.elementAt(i));
		sLogger.info("Database closed down: " + iDescription);
	}

	public Hashtable GetDebugInfo()
	{
		Hashtable info = new Hashtable();
		info.put("Description", String.valueOf(iDescription));
		info.put("URL", String.valueOf(GetDBUrl()));
		info.put("Started", Boolean.valueOf(iStarted));
		info.put("Closed", Boolean.valueOf(iClosed));
		info.put("Timeout", Long.valueOf(iTimeout));
		info.put("RepairTries", Integer.valueOf(iRepairTries));
		info.put("Connections idle", Integer.valueOf(iIdle.size()));
		info.put("Connections borrowed", Integer.valueOf(iBorrowed.size()));
		info.put("Queries open", Integer.valueOf(iQueries.size()));
		return info;
	}

	// ---------------------------------------------------------------
	//	tables
	// ---------------------------------------------------------------

	/**
	 * Creates the table aName from its definition in the schema resource when the database lacks
	 * it, and returns its schema. Throws a RuntimeException when that fails.
	 */
	public DB_TTableSchema VerifyTable(String aName)
	{
		Connection con = null;
		try
		{
			con = BorrowConnection();
			if (!TableExists(con, aName))
			{
				String def = (String)GetTableDefs().get(aName.toLowerCase());
				if (def == null)
					throw new SQLException("No definition for table " + aName + " in " + sSchemaResource);
				Statement stm = con.createStatement();
				stm.executeUpdate(def);
				stm.close();
				sLogger.info("Table created: " + aName);
			}
			ReturnConnection(con);
			return new DB_TTableSchema(aName);
		}
		catch (Exception e)
		{
			GiveUpConnection(con);
			throw new RuntimeException("VerifyTable failed for " + aName, e);
		}
	}

	private static boolean TableExists(Connection aCon, String aName) throws SQLException
	{
		DatabaseMetaData md = aCon.getMetaData();
		String name = aName;
		if (md.storesUpperCaseIdentifiers())
			name = aName.toUpperCase();
		else if (md.storesLowerCaseIdentifiers())
			name = aName.toLowerCase();
		ResultSet rs = md.getTables(aCon.getCatalog(), aCon.getSchema(), name, null);
		boolean exists = rs.next();
		rs.close();
		return exists;
	}

	/** The CREATE TABLE statements of the schema resource by lower-case table name. */
	private static synchronized Hashtable GetTableDefs() throws Exception
	{
		if (sTableDefs == null)
		{
			InputStream in = DB_TDB.class.getResourceAsStream(sSchemaResource);
			if (in == null)
				throw new Exception("Missing resource " + sSchemaResource);
			StringBuffer text = new StringBuffer(2000);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				if (!line.trim().startsWith("--"))
					text.append(line).append("\n");
			}
			r.close();
			Hashtable defs = new Hashtable();
			String[] stms = text.toString().split(";");
			for (int i = 0; i < stms.length; i++)
			{
				String stm = stms[i].trim();
				String[] words = stm.split("[\\s(]+");
				if (words.length > 2 && words[0].equalsIgnoreCase("CREATE") && words[1].equalsIgnoreCase("TABLE"))
					defs.put(words[2].toLowerCase(), stm);
			}
			sTableDefs = defs;
		}
		return sTableDefs;
	}

	public void DropTable(String aName) throws Exception
	{
		Execute("DROP TABLE " + aName);
	}

	public void DropTable(DB_TTableSchema aSch) throws Exception
	{
		DropTable(aSch.GetName());
	}

	private void Execute(String aSQL) throws Exception
	{
		Connection con = BorrowConnection();
		try
		{
			Statement stm = con.createStatement();
			stm.executeUpdate(aSQL);
			stm.close();
		}
		catch (SQLException e)
		{
			GiveUpConnection(con);
			throw e;
		}
		ReturnConnection(con);
	}

	// ---------------------------------------------------------------
	//	records
	// ---------------------------------------------------------------

	/** Deletes the rows matching aFilterSet, all rows when it is null; returns their number. */
	public int DeleteRecords(DB_TTableSchema aSch, DB_TFilterSet aFilterSet) throws Exception
	{
		Connection con = BorrowConnection();
		int n;
		try
		{
			n = DeleteRecords(con, aSch, aFilterSet);
		}
		catch (SQLException e)
		{
			GiveUpConnection(con);
			throw e;
		}
		ReturnConnection(con);
		return n;
	}

	public int DeleteRecords(Connection aCon, DB_TTableSchema aSch, DB_TFilterSet aFilterSet) throws SQLException
	{
		PreparedStatement ps = aCon.prepareStatement(aSch.MakeSQLDelete(Where(aFilterSet)));
		try
		{
			if (aFilterSet != null)
				ResolveWhereClause(ps, aFilterSet, aSch);
			return ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	public int CountRecords(Connection aCon, DB_TTableSchema aSch, DB_TFilterSet aFilterSet) throws SQLException
	{
		PreparedStatement ps = aCon.prepareStatement("SELECT COUNT(*) FROM " + aSch.GetName() + Where(aFilterSet));
		try
		{
			if (aFilterSet != null)
				ResolveWhereClause(ps, aFilterSet, aSch);
			ResultSet rs = ps.executeQuery();
			rs.next();
			int n = rs.getInt(1);
			rs.close();
			return n;
		}
		finally
		{
			ps.close();
		}
	}

	private static String Where(DB_TFilterSet aFilterSet)
	{
		return (aFilterSet == null ? "" : aFilterSet.AsWhereClauseString());
	}

	/**
	 * Binds the values of aFilterSet to the placeholders of aPS, from parameter 1 on, in the order
	 * the filters were added.
	 */
	public static void ResolveWhereClause(PreparedStatement aPS, DB_TFilterSet aFilterSet, DB_TTableSchema aSch) throws SQLException
	{
		Vector filters = aFilterSet.GetFilters();
		int idx = 1;
		for (int i = 0; i < filters.size(); i++)
		{
			DB_TFilter f = (DB_TFilter)filters.elementAt(i);
			if (f.HasParameter())
				aPS.setString(idx++, f.GetValue());
		}
	}

	public byte[] ReadBLOB(ResultSet aRS, int aCol) throws SQLException
	{
		return aRS.getBytes(aCol);
	}

	public static Date Timestamp2Date(Timestamp aTS)
	{
		return (aTS == null ? null : new Date(aTS.getTime()));
	}

	public static Timestamp Date2Timestamp(Date aDate)
	{
		return (aDate == null ? null : new Timestamp(aDate.getTime()));
	}

	/**
	 * Writes a backup of the database to aFile (H2 only: BACKUP TO); problems go to aObserver.
	 */
	public Boolean BackupDB(File aFile, Observer aObserver)
	{
		String url = GetDBUrl();
		if (url == null || !url.startsWith("jdbc:h2:"))
		{
			aObserver.update(null, "Backup not supported for " + url);
			return Boolean.FALSE;
		}
		Connection con = null;
		try
		{
			con = BorrowConnection();
			PreparedStatement ps = con.prepareStatement("BACKUP TO ?");
			ps.setString(1, aFile.getPath());
			ps.execute();
			ps.close();
			ReturnConnection(con);
			return Boolean.TRUE;
		}
		catch (Throwable t)
		{
			GiveUpConnection(con);
			aObserver.update(null, "Backup to " + aFile + " failed: " + t);
			return Boolean.FALSE;
		}
	}

	// ---------------------------------------------------------------
	//	paged queries
	// ---------------------------------------------------------------

	/**
	 * Runs aSelect with the clause of aFilterSet (if any) on a connection of its own, kept open
	 * until QueryClose. Returns [Integer query id, Integer row count].
	 * aOrderBy and aContext are not used (callers pass null).
	 */
	public Vector QueryStart(String aSelect, DB_TFilterSet aFilterSet, DB_TTableSchema aSch, String aOrderBy, int aRSType, int aRSConcurrency, Object aContext) throws Exception
	{
		String sql = aSelect + Where(aFilterSet);
		Integer id;
		synchronized (DB_TDB.class)
		{
			id = Integer.valueOf(++sNextQueryId);
		}
		DB_TQuery q = new DB_TQuery(id, aFilterSet, aSch);
		q.Open(sql, aRSType, aRSConcurrency);
		iQueries.put(id, q);
		Vector ret = new Vector(2);
		ret.addElement(id);
		ret.addElement(Integer.valueOf(q.GetRowCount()));
		return ret;
	}

	/** The open query aId, or null. */
	public DB_TQuery QueryForID(Integer aId)
	{
		return (aId == null ? null : (DB_TQuery)iQueries.get(aId));
	}

	/** Closes the query aId and gives its connection back; FALSE when there is no such query. */
	public Boolean QueryClose(Integer aId)
	{
		DB_TQuery q = (aId == null ? null : (DB_TQuery)iQueries.remove(aId));
		if (q == null)
			return Boolean.FALSE;
		q.Close();
		return Boolean.TRUE;
	}

	/**
	 * An open query: its statement, the current result set and its row count.
	 */
	public class DB_TQuery
	{
		private Integer iId;
		private DB_TFilterSet iFilterSet;
		private DB_TTableSchema iSch;
		private Connection iCon;
		private PreparedStatement iStm;
		private ResultSet iRS;
		private int iRowCount;
		private long iCreationTime;

		DB_TQuery(Integer aId, DB_TFilterSet aFilterSet, DB_TTableSchema aSch)
		{
			iId = aId;
			iFilterSet = aFilterSet;
			iSch = aSch;
		}

		void Open(String aSQL, int aRSType, int aRSConcurrency) throws SQLException
		{
			iCon = BorrowConnection();
			try
			{
				iStm = iCon.prepareStatement(aSQL, aRSType, aRSConcurrency);
				if (iFilterSet != null)
					ResolveWhereClause(iStm, iFilterSet, iSch);
				Refresh();
			}
			catch (SQLException e)
			{
				Close();
				throw e;
			}
		}

		/** Runs the statement again; the creation time becomes now. */
		public synchronized ResultSet Refresh() throws SQLException
		{
			if (iRS != null)
				iRS.close();
			iRS = iStm.executeQuery();
			iRowCount = (iRS.last() ? iRS.getRow() : 0);
			iRS.beforeFirst();
			iCreationTime = System.currentTimeMillis();
			return iRS;
		}

		public ResultSet GetResultSet()
		{
			return iRS;
		}

		public int GetRowCount()
		{
			return iRowCount;
		}

		public long GetCreationTime()
		{
			return iCreationTime;
		}

		synchronized void Close()
		{
			try
			{
				if (iRS != null)
					iRS.close();
				if (iStm != null)
					iStm.close();
				ReturnConnection(iCon);
			}
			catch (SQLException e)
			{
				sLogger.warn("Closing query " + iId, e);
				GiveUpConnection(iCon);
			}
			iRS = null;
			iStm = null;
			iCon = null;
		}
	}

	/**
	 * A driver of this class loader passing on to a driver loaded from jdbc-jars.
	 */
	private static class TDriver implements Driver
	{
		private Driver iDriver;

		TDriver(Driver aDriver)
		{
			iDriver = aDriver;
		}

		public Connection connect(String aURL, Properties aInfo) throws SQLException
		{
			return iDriver.connect(aURL, aInfo);
		}

		public boolean acceptsURL(String aURL) throws SQLException
		{
			return iDriver.acceptsURL(aURL);
		}

		public DriverPropertyInfo[] getPropertyInfo(String aURL, Properties aInfo) throws SQLException
		{
			return iDriver.getPropertyInfo(aURL, aInfo);
		}

		public int getMajorVersion()
		{
			return iDriver.getMajorVersion();
		}

		public int getMinorVersion()
		{
			return iDriver.getMinorVersion();
		}

		public boolean jdbcCompliant()
		{
			return iDriver.jdbcCompliant();
		}

		public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException
		{
			return iDriver.getParentLogger();
		}
	}
}
