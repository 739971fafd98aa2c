package com.dorviza.jdf.core;

import org.w3c.dom.Element;

/**
 * Creates the back-end of a hot folder
 */
public interface HF_IBackEndFactory
{
  /**
   * @param e the root XML element
   * @return a BackEnd instance
   */
  public  HF_IBackEnd GetBackEndForHotFolder(Element e);
}
