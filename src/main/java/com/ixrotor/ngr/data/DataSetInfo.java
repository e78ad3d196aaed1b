package com.ixrotor.ngr.data;

import com.ixrotor.flexdesigner.vo.Param;
import com.runqian.report4.usermodel.DataSetConfig;

import java.util.List;

/**
 * A registered data set: its configuration and the values of its parameters.
 */
public class DataSetInfo {
	private DataSetConfig config;
	private List<Param> params;

	public DataSetInfo(DataSetConfig config, List<Param> params) {
		this.config = config;
		this.params = params;
	}

	public DataSetConfig getConfig() {
		return config;
	}

	public List<Param> getParams() {
		return params;
	}
}
