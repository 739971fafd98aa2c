package com.dorviza.jdf.core;

/**
 * Interface used by AgentInfoProvider.
 */
public interface JDF_IAgentInfoProvider {
	/**
	 * Initializes the agent info provider.
	 * @param proxy the proxy provider to use for reading out information from
	 */
	public void initialize(JDF_TProxyProvider proxy);
	
	/**
	 * Returns the agent name.
	 * @return the agent name
	 */
	public String getAgentName();
	
	/**
	 * Returns the agent version.
	 * @return the agent version
	 */
	public String getAgentVersion();

}
