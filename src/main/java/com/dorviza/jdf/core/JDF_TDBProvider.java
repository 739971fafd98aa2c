/*
 * Holds either a file-store resource path or a map of JDBC settings, both read from a
 * configuration element by ExtractElementInfo, and turns them into one database object on the
 * first Link2DB call. When both are present, the resource path wins. The attempt counter ties
 * Link2DB to SanityCheck. Only the first Link2DB call made while no database is linked tries to
 * connect; later calls log and return null, and SanityCheck then reports the failure. UnLinkDB and
 * BackupDB act only on a linked database and do nothing without one.
 */
package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TSADB;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * JDF_TDBProvider is responsible for	- retrieving DB specs from the template
 *										- idem for BS's
 *										- retaining DB info in a Hashtable
 * and for creating DB/BS objects when needed
 */
class JDF_TDBProvider implements JDF_IDBProvider
{
	private static Logger sLogger					= Logger.getLogger( JDF_TDBProvider.class );
	private String iBSResource;
	private Hashtable iDBInfo;
	private T_TName iTmpl;
	private DB_TDB iDB;
	
	/**
	 * Counts Link2DB calls made while no database was linked; it also serves as the lock around
	 * the connection attempt.
	 */
	private BG_TUInt8 iDBConnectAttempts;
	
	JDF_TDBProvider(T_TName i)
	{
		iTmpl = i;
		iDBConnectAttempts = new BG_TUInt8(0);
	}
	
	private void SetBSResource(String resource) {iBSResource = resource;	}
	private void SetDBInfo(Hashtable info)		{iDBInfo = info;		}

	void UnLinkDB()
	{
		if(iDB != null)
			iDB.CloseDown(false);
	}
	
	/**
	 * Returns null when no database is linked, otherwise the Boolean from the database backup,
	 * with its messages routed to the observer below.
	 */
	Object BackupDB(File dstFile) {
		Boolean result = null;
		if(iDB != null) {
			TBUObserver obs = new TBUObserver();
			result = iDB.BackupDB(dstFile, obs);
		}
		return result;
	}
	
	private static class TBUObserver implements Observer {

		TBUObserver() {}
		
        /**
         * Each message the backup reports is logged at error level.
         */
        public void update(Observable o, Object msg) {
        	String amsg = (String)msg;
       		sLogger.error(amsg);
        }		
	}
	
	/**
	 * Throws only after at least one connection attempt has left iDB null, so a call made before
	 * Link2DB passes silently.
	 */
	void SanityCheck() throws Exception {
		if((iDBConnectAttempts.intValue() > 0) && (iDB==null))
			throw new Exception("No connection established.");
	}
	
	public DB_TDB Link2DB() throws Exception
	{
		if(iDB == null)
		{
			DB_TDB		db			= null;
			String		descr		= null;

			synchronized(iDBConnectAttempts) {
				int attempts = iDBConnectAttempts.intValue();
				
				iDBConnectAttempts.setValue(	++attempts);
				
				// Only the very first attempt connects: if it fails, the second call raises the
				// count to 2, logs fatal and returns null without trying again.
				if(attempts > 1)
					sLogger.fatal("Unable to establish connection to "+toString());
				else 
				{
					if(iDB == null)
					{
						// 1000*60*60 = 3,600,000, passed together with five repair tries to
						// whichever database is built.
						long connectionTimeOut	= 1000*60*60;
						int repairTries			= 5;
						
						if(iBSResource != null)
						{
							db		= new DB_TFSDB(	iBSResource,
													connectionTimeOut,
													repairTries);
							descr	= "JDF(BS)";
						}
						else if (iDBInfo != null)
						{
							
							String jdbcDriver = (String)iDBInfo.get("jdbc-driver");
							String jdbcJars   = (String)iDBInfo.get("jdbc-jars");
							String jdbcURL    = (String)iDBInfo.get("jdbc-url");
								
							// The URL and host may hold template placeholders, which the template
							// name resolves before use.
							if(jdbcURL != null)
								jdbcURL  = iTmpl.Resolve(jdbcURL);
							
							String dbms		= (String)iDBInfo.get("Dbms");
							String host		= (String)iDBInfo.get("Host");
							String dbname	= (String)iDBInfo.get("Name");
							String dbuser	= (String)iDBInfo.get("User");
							String pwd		= (String)iDBInfo.get("Password");
							if(host != null)
								host  	= iTmpl.Resolve(host);
							
							db = new DB_TSADB (	jdbcURL, 
												dbms, 
												connectionTimeOut, 
												repairTries,
												host, 
												dbname
												);
							// Credentials are added as connection properties only when they are
							// configured.
							if(dbuser != null)
								db.AddDBProp("user", dbuser);
							if(pwd != null)
								db.AddDBProp("password", pwd);
							
							// Jars and driver class come straight from the settings and are null
							// when absent; the URL is the resolved one.
							DB_TDB.SetupJDBCDriver(jdbcJars, jdbcDriver, jdbcURL);
							descr	= "JDF(P): "+jdbcURL;
						}

						if(db != null)
						{
							db.SetDescription(descr);
							db.DoSetup();
							
							// The database is linked only if it both starts and is reachable;
							// otherwise iDB stays null and, with the counter already at 1, no
							// further attempt is made.
							if(db.WaitUntilStarted(60000) && db.WaitUntilReachable(1000))
								iDB = db;
						}
					} // OK there was no DB before
				}
			}
		}
		
		return iDB;
	}


	/**
	 * Only element children count; a repeated BSResource or DB element overwrites the earlier one,
	 * and any other element is just logged.
	 */
	void ExtractElementInfo(Element e)
	{
		for(Node x = e.getFirstChild(); x != null; x = x.getNextSibling())
		{
			if(x.getNodeType() != Node.ELEMENT_NODE) continue;
			String ln = x.getNodeName();
			if(ln.equals("BSResource"))
				SetBSResource(JDF_TUtl.GetElText((Element)x));
			else if(ln.equals("DB"))
				SetDBInfo(El2Hashtable((Element)x));
			else
				sLogger.warn("not supported:"+ln);
		}
	}
	

	/**
	 * Each entry ends in "\n\r", and nested tables are indented three more spaces per level.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer(300);
		if(iBSResource != null)
		{
			s.append("BSResource:");
			s.append(iBSResource);
			s.append("\n\r");
		}
		if(iDBInfo != null)
		{
			s.append("DB:");
			s.append("\n\r");
			H2String(s, iDBInfo, "   ");
			s.append("\n\r");
		}
		if(iDB != null)
		{
			s.append("Database instantiated:");
			s.append("\n\r");
			H2String(s, iDB.GetDebugInfo(), "   ");
			s.append("\n\r");
		}
		return s.toString();
	}
	
	/**
	 * Recurses into nested Hashtables and prints "****" for any key equal to "Password", ignoring
	 * case.
	 */
	private static void H2String(final StringBuffer s, final Hashtable h, final String ident)
	{
		for(Enumeration keys = h.keys(); keys.hasMoreElements();)
		{
			Object key = keys.nextElement();
			s.append(ident);
			s.append(key);
			s.append(" : ");
			Object val = h.get(key);
			if(val instanceof Hashtable)
			{
				s.append("\n\r");
				H2String(s, (Hashtable)val, ident+"   ");
			}
			else if("Password".equalsIgnoreCase(String.valueOf(key)))
				s.append("****"); // never expose the password
			else
				s.append(val);
			s.append("\n\r");
		}
	}
	
	/**
	 * Maps each child element name to its text; children without text are skipped, and a repeated
	 * name keeps the last value.
	 */
	private static Hashtable El2Hashtable(Element e)
	{
		Hashtable h = new Hashtable(5);
		for (Node n = e.getFirstChild();n != null; n = n.getNextSibling())
		{
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				String s = n.getNodeName();
				String u = JDF_TUtl.GetElText((Element)n);
				if(u != null)
					h.put(s,u);
			}
		}
		return h;
	}
}
