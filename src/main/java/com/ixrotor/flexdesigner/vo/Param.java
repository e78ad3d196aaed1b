package com.ixrotor.flexdesigner.vo;

/**
 * A data set parameter: its name and the text of its value.
 */
public class Param {
	private String paramName;
	private String paramExp;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamExp() {
		return paramExp;
	}

	public void setParamExp(String paramExp) {
		this.paramExp = paramExp;
	}
}
