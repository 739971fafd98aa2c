package com.dorviza.jdf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TSADB;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.jmf.JDFMessage;
import org.cip4.jdflib.jmf.JDFQuery;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A subscription stored through JDF_TSubscriptionDB in an H2 file database is found again after
 * the database is closed and opened anew.
 */
public class JDF_TSubscriptionDBTest
{
	@Rule
	public TemporaryFolder iTmp = new TemporaryFolder();

	private DB_TDB Open(String aURL) throws Exception
	{
		DB_TDB db = new DB_TSADB(aURL, null, 60000L, 5, null, null);
		DB_TDB.SetupJDBCDriver(null, "org.h2.Driver", aURL);
		db.DoSetup();
		assertTrue(db.WaitUntilStarted(60000) && db.WaitUntilReachable(1000));
		return db;
	}

	@Test
	public void testSubscriptionSurvivesRestart() throws Exception
	{
		String url = "jdbc:h2:" + new File(iTmp.getRoot(), "db/jdf").getAbsolutePath();
		JDFDoc doc = new JDFDoc("JMF");
		JDFQuery q = doc.getJMFRoot().appendQuery(JDFMessage.EnumType.Status);
		q.setID("Q1");
		q.appendSubscription().setURL("http://localhost:1/sink");

		DB_TDB db = Open(url);
		JDF_TSubscriptionDB sdb = new JDF_TSubscriptionDB(db);
		sdb.CreateExpectedDBStructure();
		sdb.InsertSubscription(new JDF_TSubscription(q, "http://localhost:1/sink", "http://localhost:1/sink", false));
		db.CloseDown(false);

		db = Open(url);
		sdb = new JDF_TSubscriptionDB(db);
		sdb.CreateExpectedDBStructure();
		JDF_TSubscription s = sdb.FetchSubscription("http://localhost:1/sink", "Q1");
		assertNotNull(s);
		assertEquals("Q1", s.getPersistentQuery().getID());
		final Vector seen = new Vector();
		sdb.IterateSubscriptions(new Observer() {
			public void update(Observable aO, Object aSubscr) { seen.add(aSubscr); }
		}, null, null);
		assertEquals(1, seen.size());
		db.CloseDown(false);
	}
}
