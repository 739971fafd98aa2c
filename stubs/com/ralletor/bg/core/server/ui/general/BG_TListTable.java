// Stand-in for the outside workflow-server product's UI library: a list table over a one-column model.
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A table whose model has one column holding a whole object per row. setColumnCount makes the
 * view columns, all showing model column 0; the renderer of each column picks its own field.
 */
public class BG_TListTable extends JTable
{
	private int iSelectedColumnHeader = -1;

	public BG_TListTable(TableModel aModel)
	{
		super(aModel);
		// The view columns are made by setColumnCount and must outlive structure changes of the model.
		setAutoCreateColumnsFromModel(false);
		getTableHeader().setDefaultRenderer(new THeaderRenderer(getTableHeader().getDefaultRenderer()));
	}

	/**
	 * Replaces the view columns by aCount columns that all show model column 0.
	 */
	public void setColumnCount(int aCount)
	{
		TableColumnModel lColumns = getColumnModel();
		while (lColumns.getColumnCount() > 0)
			lColumns.removeColumn(lColumns.getColumn(0));
		for (int i = 0; i < aCount; i++)
			lColumns.addColumn(new TableColumn(0));
	}

	public void setColumnName(int aColumn, Object aName)
	{
		getColumnModel().getColumn(aColumn).setHeaderValue(aName);
		getTableHeader().repaint();
	}

	/**
	 * Sizes the viewport of the enclosing scroll pane to show aRows rows.
	 */
	public void setVisibleRowCount(int aRows)
	{
		Dimension lSize = getPreferredScrollableViewportSize();
		setPreferredScrollableViewportSize(new Dimension(lSize.width, aRows * getRowHeight()));
	}

	/**
	 * Marks the header of view column aColumn as the selected one: it is drawn in bold.
	 */
	public void selectColumnHeader(int aColumn)
	{
		iSelectedColumnHeader = aColumn;
		getTableHeader().repaint();
	}

	private class THeaderRenderer implements TableCellRenderer
	{
		private TableCellRenderer iRenderer;

		THeaderRenderer(TableCellRenderer aRenderer)
		{
			iRenderer = aRenderer;
		}

		public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean aSelected, boolean aFocus, int aRow, int aColumn)
		{
			Component lC = iRenderer.getTableCellRendererComponent(aTable, aValue, aSelected, aFocus, aRow, aColumn);
			Font lFont = getTableHeader().getFont();
			lC.setFont(aColumn == iSelectedColumnHeader ? lFont.deriveFont(Font.BOLD) : lFont);
			return lC;
		}
	}
}
