package com.dorviza.jdf.core;

import org.w3c.dom.Element;

/** Factory to dynamically load backends that suit a particular incoming jmf message
 * 
 */
public interface JMF_IQueueBackEndFactory
{
	/**
	 * May be handed the dequeue parameters element of the request to choose a backend for the
	 * named queue.
	 */
	public abstract JMF_IQueueBackEnd GetBackEndForQueue(String aQName, Element aDequeueParams);	
	public abstract void AcceptControllerInjection(JMF_IQueueController aContr);
	public void SetReSubmitPolicy(int aPolicy);
	public int GetReSubmitPolicy();

}
