// Stand-in for the host report engine's CustomDataSetConfig: a data set built by a named IDataSetFactory class.
package com.runqian.report4.usermodel;

public class CustomDataSetConfig extends DataSetConfig {
	private String factoryClass;
	private String[] argNames;
	private String[] argValues;

	public String getFactoryClass() {
		return factoryClass;
	}

	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}

	public String[] getArgNames() {
		return argNames;
	}

	public void setArgNames(String[] argNames) {
		this.argNames = argNames;
	}

	public String[] getArgValues() {
		return argValues;
	}

	public void setArgValues(String[] argValues) {
		this.argValues = argValues;
	}
}
