package com.ralletor.bg.core.server.utl.hf;

/**
 * Interface to listen for events directly. Do not use this interface directly
 * but rather use an object like the HF_TEventBroadcaster
 */ 
public interface HF_IEventListener {
  /** 
   * Event to handle.
   */	
	void HandleHFEvent(HF_TEvent event);
}
