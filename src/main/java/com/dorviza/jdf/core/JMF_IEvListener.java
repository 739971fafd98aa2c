/*
 * Callback that receives fired event objects.
 */
package com.dorviza.jdf.core;

public interface JMF_IEvListener
	{
	public void EventFired(Object aEvent);
	}
