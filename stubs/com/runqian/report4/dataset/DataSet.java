// Stand-in for the host report engine's DataSet: an in-memory table.
package com.runqian.report4.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows and columns count from 1. The name, title and type arrays have one slot per column plus
 * slot 0, which belongs to the row number ("$$rowno").
 */
public class DataSet {
	private final String name;
	private String[] colNames = { "$$rowno" };
	private String[] colTitles = { null };
	private int[] colTypes = { 0 };
	private final List<Row> rows = new ArrayList<Row>();
	private boolean caseSensitive = false;

	public DataSet(String name) {
		this.name = name;
	}

	public String getDataSetName() {
		return name;
	}

	/** Appends a column; existing rows get a null value in it. */
	public void addCol(String colName) {
		int n = colNames.length;
		colNames = Arrays.copyOf(colNames, n + 1);
		colNames[n] = colName;
		colTitles = Arrays.copyOf(colTitles, n + 1);
		colTypes = Arrays.copyOf(colTypes, Math.max(colTypes.length, n + 1));
		for (Row row : rows) {
			row.ensureCols(n);
		}
	}

	public int getColCount() {
		return colNames.length - 1;
	}

	/** The live name array: slot 0 is the row number, slot i names column i. */
	public String[] getColNames() {
		return colNames;
	}

	public String getColName(int col) {
		return colNames[col];
	}

	/** Number of the column with this name, or -1; case is ignored unless setCaseSensitive(true). */
	public int getColNo(String colName) {
		for (int i = 1; i < colNames.length; i++) {
			String n = colNames[i];
			if (n != null && (caseSensitive ? n.equals(colName) : n.equalsIgnoreCase(colName))) {
				return i;
			}
		}
		return -1;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public String[] getColTitles() {
		return colTitles;
	}

	public void setColTitles(String[] colTitles) {
		this.colTitles = colTitles;
	}

	/** The type array, indexed like getColNames(). */
	public int[] getColType() {
		return colTypes;
	}

	public void setColType(int[] colTypes) {
		this.colTypes = colTypes;
	}

	/** Appends an empty row and returns it. */
	public Row addRow() {
		Row row = new Row(this, rows.size() + 1, getColCount());
		rows.add(row);
		return row;
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getData(int row, int col) {
		return rows.get(row - 1).getData(col);
	}

	public void setData(int row, int col, Object value) {
		rows.get(row - 1).setData(col, value);
	}

	/** The values of one row, column 1 at index 0. */
	public Object[] getRowData(int row) {
		return rows.get(row - 1).values();
	}

	/** A group holding all rows, in order. */
	public Group getRootGroup() {
		return new Group(rows);
	}
}
