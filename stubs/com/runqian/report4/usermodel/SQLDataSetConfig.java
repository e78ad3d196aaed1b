// Stand-in for the host report engine's SQLDataSetConfig: a data set defined by SQL text with macros and parameters.
package com.runqian.report4.usermodel;

import com.runqian.report4.dataset.SQLDataSetFactory;

import java.util.ArrayList;
import java.util.List;

public class SQLDataSetConfig extends DataSetConfig {
	private String sql;
	private String beginRow;
	private String endRow;
	private final List<String> paramNames = new ArrayList<String>();
	private final List<Byte> paramTypes = new ArrayList<Byte>();

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/** First row to keep, 0-based; null or blank means 0. */
	public String getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(String beginRow) {
		this.beginRow = beginRow;
	}

	/** Last row to keep, 0-based and inclusive; null, blank or negative means no limit. */
	public String getEndRow() {
		return endRow;
	}

	public void setEndRow(String endRow) {
		this.endRow = endRow;
	}

	/** Adds the parameter bound to the next ? of the SQL: a Context parameter name and its type code (see Types). */
	public void addParam(String name, byte type) {
		paramNames.add(name);
		paramTypes.add(type);
	}

	public List<String> getParamNames() {
		return paramNames;
	}

	public List<Byte> getParamTypes() {
		return paramTypes;
	}

	public String getFactoryClass() {
		return SQLDataSetFactory.class.getName();
	}
}
