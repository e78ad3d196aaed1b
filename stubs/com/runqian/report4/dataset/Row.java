// Stand-in for the host report engine's Row: one row of a DataSet.
package com.runqian.report4.dataset;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;

import java.util.Arrays;

public class Row {
	private final DataSet dataSet;
	private final int rowNo;
	private Object[] data;

	Row(DataSet dataSet, int rowNo, int colCount) {
		this.dataSet = dataSet;
		this.rowNo = rowNo;
		this.data = new Object[colCount];
	}

	void ensureCols(int colCount) {
		if (data.length < colCount) {
			data = Arrays.copyOf(data, colCount);
		}
	}

	Object[] values() {
		return data.clone();
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	/** Position of the row in its data set, from 1. */
	public int getRowNo() {
		return rowNo;
	}

	public Object getData(int col) {
		return data[col - 1];
	}

	/** Value of the named column, or null when the data set has no such column. */
	public Object getData(String colName) {
		int col = dataSet.getColNo(colName);
		return col < 1 ? null : data[col - 1];
	}

	public void setData(int col, Object value) {
		data[col - 1] = value;
	}

	/** Whether the expression holds for this row; an empty expression holds for every row. */
	public boolean test(Expression expression, Context ctx) {
		return expression.test(this, ctx);
	}
}
