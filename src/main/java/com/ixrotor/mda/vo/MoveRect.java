/*
 * Rectangle of cells given by its top-left row and column and by its row and column counts. The
 * end indexes are derived from these values, are inclusive, and change with any setter.
 */
package com.ixrotor.mda.vo;

/**
 * 描述一个需要移动数据的矩形区域。
 */
public class MoveRect {

	public MoveRect(int beginRowIndex, int beginColIndex, int rowCount,
			int colCount) {
		this.beginRowIndex = beginRowIndex;
		this.beginColIndex = beginColIndex;
		this.rowCount = rowCount;
		this.colCount = colCount;
	}

	private int beginRowIndex;
	private int beginColIndex;
	private int rowCount;
	private int colCount;

	public int getBeginRowIndex() {
		return beginRowIndex;
	}

	public void setBeginRowIndex(int beginRowIndex) {
		this.beginRowIndex = beginRowIndex;
	}

	public int getBeginColIndex() {
		return beginColIndex;
	}

	public void setBeginColIndex(int beginColIndex) {
		this.beginColIndex = beginColIndex;
	}

	/**
	 * Inclusive last row, e.g. begin 2 with 3 rows ends at 4; a count of 0 gives begin minus 1.
	 */
	public int getEndRow() {
		return this.beginRowIndex + this.rowCount - 1;
	}

	/**
	 * Inclusive last column, computed like getEndRow, e.g. begin 0 with 5 columns ends at 4.
	 */
	public int getEndCol() {
		return this.beginColIndex + this.colCount - 1;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}
}
