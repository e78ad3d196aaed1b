/*
 * Holds a measure grid indexed [row][column][...], together with paging window bounds and query
 * settings. Its IArrayOp edits never change the grid in place: each builds a new outer array,
 * copies the kept references into it and replaces data. The cells themselves are still the
 * original inner arrays. Every edit needs data to be set first.
 */
package com.ixrotor.mda.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DataStructure implements IArrayOp {
	/**
	 * Several edits read the width from data[0], so all rows must have the same number of columns.
	 */
	private Object[][][] data;
	private Object[][] data2;
	private int meaNum;
	private String measures;
	private String table;

	private JSONObject conditions;
	private String measuresExp;
	private String measuresType;
	private Map<String, String> collationMap;
	private int direction = 1; // 在获取每一页的数据的时候，默认朝右滑动，加载右侧数据；否则朝左滑动，左侧加载数据

	/**
	 * Default window bounds of 0 to 10 on each axis; this class only stores them.
	 */
	private int xBegin = 0;
	private int yBegin = 0;
	private int xEnd = 10;
	private int yEnd = 10;

	public DataStructure() {
	}

	public Object[][][] getData() {
		return this.data;
	}

	public void setData(Object[][][] data) {
		this.data = data;
	}

	public int getMeaNum() {
		return meaNum;
	}

	public void setMeaNum(int meaNum) {
		this.meaNum = meaNum;
	}

	public String getMeasures() {
		return measures;
	}

	public void setMeasures(String measures) {
		this.measures = measures;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	@Override
	public void delCol(int index) {
		Object[][][] newData = new Object[data.length][][];
		for (int i = 0; i < newData.length; i++) {
			newData[i] = new Object[data[0].length - 1][data[0][0].length];
			System.arraycopy(data[i], 0, newData[i], 0, index);
			System.arraycopy(data[i], index + 1, newData[i], index,
					newData[i].length - index);
		}
		this.data = newData;
	}

	@Override
	public void delCols(int[] indexs) {
		// Boxes the indexes so that the list overload can test them with contains.
		List<Integer> indexList = new ArrayList<Integer>();
		for (int i = 0; i < indexs.length; i++) {
			indexList.add(Integer.valueOf(indexs[i]));
		}
		delCols(indexList);
	}

	/**
	 * Keeps the unlisted columns in order, e.g. width 5 with [1,3] keeps 0, 2 and 4. Indexes must
	 * be distinct and in range, or more columns are kept than the new width holds and an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public void delCols(List<Integer> indexs) {
		Object[][][] newData = new Object[data.length][][];
		for (int i = 0; i < newData.length; i++) {
			newData[i] = new Object[data[0].length - indexs.size()][];
			for (int j = 0, k = 0; j < data[i].length; j++) {
				if (!indexs.contains(j)) {
					newData[i][k++] = data[i][j];
				}
			}
		}
		this.data = newData;
	}

	/**
	 * Removes count columns from startIndex in every row, e.g. width 6 with start 1 and count 2
	 * keeps 0, 3, 4 and 5. The width comes from each row itself.
	 */
	public void delCols(int startIndex, int count) {
		Object[][][] newData = new Object[data.length][][];
		for (int i = 0; i < newData.length; i++) {
			newData[i] = new Object[data[i].length - count][];
			System.arraycopy(data[i], 0, newData[i], 0, startIndex);
			System.arraycopy(data[i], startIndex + count, newData[i],
					startIndex, newData[i].length - startIndex);
		}
		this.data = newData;
	}

	@Override
	public void delRow(int index) {
		Object[][][] newData = new Object[data.length - 1][][];
		System.arraycopy(data, 0, newData, 0, index);
		System.arraycopy(data, index + 1, newData, index, newData.length
				- index);
		this.data = newData;
	}

	@Override
	public void delRows(int[] indexs) {
	}

	/**
	 * Drops the block of count rows that starts at startIndex; startIndex + count must not exceed
	 * the row count.
	 */
	public void delRows(int startIndex, int count) {

		Object[][][] newData = new Object[data.length - count][][];
		System.arraycopy(data, 0, newData, 0, startIndex);
		System.arraycopy(data, startIndex + count, newData, startIndex,
				newData.length - startIndex);
		this.data = newData;

	}

	/**
	 * Keeps the unlisted rows; the same rule on distinct, in-range indexes applies as for columns.
	 */
	public void delRows(List<Integer> indexs) {
		Object[][][] newData = new Object[data.length - indexs.size()][][];
		for (int j = 0, k = 0; j < data.length; j++) {
			if (!indexs.contains(j)) {
				newData[k++] = data[j];
			}
		}

		this.data = newData;
	}

	@Override
	public void insertCol(int index, Object col) {
		Object[][][] newData = new Object[data.length][data[0].length + 1][];

		for (int i = 0; i < newData.length; i++) {
			System.arraycopy(data[i], 0, newData[i], 0, index);
			newData[i][index] = ((Object[][]) col)[i];
			System.arraycopy(data[i], index, newData[i], index + 1,
					data[0].length - index);
		}

		this.data = newData;
	}

	@Override
	public void insertCols(int index, Object cols) {
		Object[][][] colsArr = (Object[][][]) cols;

		Object[][][] newData = new Object[data.length][data[0].length
				+ colsArr[0].length][];

		for (int i = 0; i < newData.length; i++) {
			System.arraycopy(data[i], 0, newData[i], 0, index);
			System.arraycopy(colsArr[i], 0, newData[i], index,
					colsArr[i].length);
			System.arraycopy(data[i], index, newData[i], index
					+ colsArr[i].length, data[i].length - index);
		}

		this.data = newData;
	}

	@Override
	public void insertRow(int index, Object row) {
		Object[][][] newData = new Object[data.length + 1][][];

		System.arraycopy(data, 0, newData, 0, index);
		newData[index] = (Object[][]) row;
		System.arraycopy(data, index, newData, index + 1, data.length - index);

		this.data = newData;
	}

	@Override
	public void insertRows(int index, Object rows) {
		Object[][][] rowsArr = (Object[][][]) rows;

		Object[][][] newData = new Object[data.length + rowsArr.length][][];

		System.arraycopy(data, 0, newData, 0, index);
		System.arraycopy(rowsArr, 0, newData, index, rowsArr.length);
		System.arraycopy(data, index, newData, index + rowsArr.length,
				data.length - index);

		this.data = newData;
	}

	public JSONObject getConditions() {
		return conditions;
	}

	public void setConditions(JSONObject conditions) {
		this.conditions = conditions;
	}

	public int getXBegin() {
		return xBegin;
	}

	public void setXBegin(int begin) {
		this.xBegin = begin;
	}

	public int getYBegin() {
		return yBegin;
	}

	public void setYBegin(int begin) {
		this.yBegin = begin;
	}

	public int getXEnd() {
		return xEnd;
	}

	public void setXEnd(int end) {
		this.xEnd = end;
	}

	public int getYEnd() {
		return yEnd;
	}

	public void setYEnd(int end) {
		this.yEnd = end;
	}

	public String getMeasuresExp() {
		return measuresExp;
	}

	public void setMeasuresExp(String measuresExp) {
		this.measuresExp = measuresExp;
	}

	public Map<String, String> getCollationMap() {
		return collationMap;
	}

	public void setCollationMap(Map<String, String> collationMap) {
		this.collationMap = collationMap;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public Object[][] getData2() {
		return data2;
	}

	public void setData2(Object[][] data2) {
		this.data2 = data2;
	}

	public String getMeasuresType() {
		return measuresType;
	}

	public void setMeasuresType(String measuresType) {
		this.measuresType = measuresType;
	}
}
