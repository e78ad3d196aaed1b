// Stand-in for the host report engine's DataSourceConfig: the settings of one data source.
package com.runqian.report4.usermodel;

public class DataSourceConfig {
	private int dbType;
	private String clientCharset;
	private String dbCharset;
	private boolean needTranContent;
	private boolean needTranSentence;

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public void setClientCharset(String clientCharset) {
		this.clientCharset = clientCharset;
	}

	public void setDBCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public void setNeedTranContent(boolean needTranContent) {
		this.needTranContent = needTranContent;
	}

	public void setNeedTranSentence(boolean needTranSentence) {
		this.needTranSentence = needTranSentence;
	}
}
