/*
 * Header of one axis: one string per header row in values, plus dimension strings and a collation
 * map. delRow, delRows(startIndex, count), insertRow and insertRows change values, each by copying
 * into a new array. The other IArrayOp methods leave values unchanged.
 */
package com.ixrotor.mda.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 多维分析-表头对象类
 * </p>
 * 
 * 
 */
public class HeaderStructure implements IArrayOp {
	private String[] values;
	private String dims;
	private String expaDims;
	private int length;

	private Map<String, String> collationMap;

	/**
	 * dims, expaDims and the map start empty, but values stays null, so setValues must come before
	 * any row edit.
	 */
	public HeaderStructure() {
		this.dims = "";
		this.expaDims = "";
		collationMap = new HashMap<String, String>();
	}

	@Override
	public void delCol(int index) {
	}

	@Override
	public void delCols(int[] indexs) {
	}

	@Override
	public void delRow(int index) {
		// The array shrinks by one, e.g. ["a","b","c"] with index 1 becomes ["a","c"].
		String[] newValues = new String[values.length - 1];

		System.arraycopy(values, 0, newValues, 0, index);
		System.arraycopy(values, index + 1, newValues, index, newValues.length
				- index);

		this.values = newValues;
	}

	@Override
	public void delRows(int[] indexs) {
	}

	/**
	 * Removes count entries from startIndex, e.g. five values with start 1 and count 2 keeps
	 * entries 0, 3 and 4.
	 */
	public void delRows(int startIndex, int count) {

		String[] newValues = new String[values.length - count];

		System.arraycopy(values, 0, newValues, 0, startIndex);
		System.arraycopy(values, startIndex + count, newValues, startIndex,
				newValues.length - startIndex);

		this.values = newValues;
	}

	@Override
	public void insertCol(int index, Object col) {
		String[] colArr = (String[]) col;

	}

	@Override
	public void insertCols(int index, Object cols) {
		String[] colsArr = (String[]) cols;

	}

	@Override
	public void insertRow(int index, Object row) {
		// row must be a String; an index equal to the length appends it.
		String[] newValues = new String[values.length + 1];

		System.arraycopy(values, 0, newValues, 0, index);
		newValues[index] = (String) row;
		System.arraycopy(values, index, newValues, index + 1, values.length
				- index);

		this.values = newValues;
	}

	@Override
	public void insertRows(int index, Object rows) {
		// rows must be a String[], e.g. ["a","d"] with ["b","c"] at index 1 gives
		// ["a","b","c","d"].
		String[] rowsArr = (String[]) rows;
		String[] newValues = new String[values.length + rowsArr.length];

		System.arraycopy(values, 0, newValues, 0, index);
		System.arraycopy(rowsArr, 0, newValues, index, rowsArr.length);
		System.arraycopy(values, index, newValues, index + rowsArr.length,
				values.length - index);

		this.values = newValues;
	}

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	public String getDims() {
		return dims;
	}

	public void setDims(String dims) {
		this.dims = dims;
	}

	/**
	 * Derived from values, with 0 when it is null; the length field that setLength stores is not
	 * read here.
	 */
	public int getLength() {
		if (values == null) {
			return 0;
		}
		return values.length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getExpaDims() {
		return expaDims;
	}

	public void setExpaDims(String expaDims) {
		this.expaDims = expaDims;
	}

	public Map<String, String> getCollationMap() {
		return collationMap;
	}

	public void setCollationMap(Map<String, String> collationMap) {
		this.collationMap = collationMap;
	}

}
