package com.dorviza.jdf.core;

/**
 * Handles requests of a hot folder
 */
public interface HF_IBackEnd
{
  /**
   * @param m the request
   * @throws Exception an exception (if applicable)
   */
  public void Handle(HF_TRequest m) throws Exception;
}
