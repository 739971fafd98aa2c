package com.dorviza.jdf.core;

import com.ralletor.bg.core.server.gen.db.DB_TDB;

/**
 * Hands out a connection to the database that processes and resources are added to; any failure
 * surfaces as an Exception to the caller.
 */
public interface JDF_IDBProvider {
  // Add process, resources, etc to the BS Database
  //~ Methods ----------------------------------------------------------------------------------------------------------

  public DB_TDB Link2DB() throws Exception;
}
