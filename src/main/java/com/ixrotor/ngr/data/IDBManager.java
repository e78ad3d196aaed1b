package com.ixrotor.ngr.data;

import com.runqian.report4.ide.base.DataSource;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The registered data sources. Call release when done.
 */
public interface IDBManager {

	/**
	 * Names of the data sources open to the request.
	 */
	public List<String> getDataSources(HttpServletRequest request);

	/**
	 * The named data source, or null when none is registered under that name.
	 */
	public DataSource getDataSource(String name);

	public void release();
}
