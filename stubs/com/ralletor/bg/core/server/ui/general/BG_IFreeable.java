// Stand-in for the outside workflow-server product's UI library: an object that releases what it holds.
package com.ralletor.bg.core.server.ui.general;

/**
 * Called by BG_TFree.BGFree for every component of a tree that implements it.
 */
public interface BG_IFreeable
{
	void BGFree();
}
