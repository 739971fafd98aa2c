/*
 * Supplies a session handler for each accepted telnet connection.
 */
package com.dorviza.utl.telnet;

public interface TN_ISessionFactory
{
   public abstract TN_ISessionHandler GetSessionHandler ();


}
