// Stand-in for the outside workflow-server product's UI library: turns a cell value into its text.
package com.ralletor.bg.core.server.ui.general;

public interface BG_IFormatter
{
	String getString(Object aValue);
}
