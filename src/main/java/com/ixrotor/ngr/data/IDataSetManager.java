package com.ixrotor.ngr.data;

/**
 * The registered data sets.
 */
public interface IDataSetManager {

	/**
	 * A fresh copy of the named data set of the data source, or null when there is none.
	 */
	public DataSetInfo getDataSet(String dataSourceName, String dataSetName);
}
