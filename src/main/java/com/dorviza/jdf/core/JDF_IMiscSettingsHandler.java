/*
 * Contract for a store of raw byte-array settings addressed by a category and a property name:
 * list a category's entries as strings, then retrieve, store or remove one entry; every operation
 * may throw.
 */
package com.dorviza.jdf.core;

/**
 * Interface declaration
 */
public interface JDF_IMiscSettingsHandler {
  //~ Methods ----------------------------------------------------------------------------------------------------------

  public String[] ListMiscSetting(String aCategory) throws Exception;

  public byte[] RetrieveMiscSetting(String aCategory, String aProperty) throws Exception;

  public boolean StoreMiscSetting(String aCategory, String aProperty, byte[] aValue) throws Exception;

  public int RemoveMiscSetting(String aCategory, String aProperty) throws Exception;
}
