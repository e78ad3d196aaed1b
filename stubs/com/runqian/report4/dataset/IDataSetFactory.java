// Stand-in for the host report engine's IDataSetFactory: builds a DataSet from its configuration.
package com.runqian.report4.dataset;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;

public interface IDataSetFactory {

	/** Builds the data set; with retrieve false only its columns are read. */
	DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve);
}
