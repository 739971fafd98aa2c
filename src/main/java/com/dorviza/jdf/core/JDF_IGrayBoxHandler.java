package com.dorviza.jdf.core;

import org.cip4.jdflib.datatypes.JDFAttributeMap;
import org.cip4.jdflib.node.JDFNode;

abstract public class JDF_IGrayBoxHandler extends JDF_IHandler {

  //return null ->default wait for 
  //return new String[] ->nothing
  @Override
  public String[] FindWaitForKey(JDFNode JDFNode, JDFAttributeMap elm) {
    // Null selects the default wait-for key; an empty array would mean waiting for nothing.
    return null;
  }
}
