// Stand-in for the host report engine's Group: a run of rows of a DataSet.
package com.runqian.report4.dataset;

import java.util.List;

public class Group {
	private final List<Row> rows;

	Group(List<Row> rows) {
		this.rows = rows;
	}

	/** Row at index i, from 0. */
	public Row getRow(int i) {
		return rows.get(i);
	}

	public int getRowCount() {
		return rows.size();
	}
}
