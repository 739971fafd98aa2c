// Stand-in for the outside workflow-server product's UI library: a table cell showing a formatter's text.
package com.ralletor.bg.core.server.ui.general;

import javax.swing.table.DefaultTableCellRenderer;

public class BG_TTextTableRenderer extends DefaultTableCellRenderer
{
	private BG_IFormatter iFormatter;

	public BG_TTextTableRenderer(BG_IFormatter aFormatter)
	{
		iFormatter = aFormatter;
	}

	protected void setValue(Object aValue)
	{
		setText(iFormatter.getString(aValue));
	}
}
