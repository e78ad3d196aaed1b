// Stand-in for the host report engine's DataSource: a JDBC data source definition that opens connections.
package com.runqian.report4.ide.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSource {
	private String name;
	private String driver;
	private String url;
	private String user;
	private String password;
	private int dbType;
	private String dbCharset;
	private String clientCharset;
	private boolean needTranContent;
	private boolean needTranSentence;

	public DataSource(String name) {
		this.name = name;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getDBType() {
		return dbType;
	}

	public void setDBType(int dbType) {
		this.dbType = dbType;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public void setDBCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public String getClientCharset() {
		return clientCharset;
	}

	public void setClientCharset(String clientCharset) {
		this.clientCharset = clientCharset;
	}

	public boolean getNeedTranContent() {
		return needTranContent;
	}

	public void setNeedTranContent(boolean needTranContent) {
		this.needTranContent = needTranContent;
	}

	public boolean getNeedTranSentence() {
		return needTranSentence;
	}

	public void setNeedTranSentence(boolean needTranSentence) {
		this.needTranSentence = needTranSentence;
	}

	/** Opens a new connection; the caller closes it. */
	public Connection getConnection() throws SQLException {
		if (driver != null && !driver.isEmpty()) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				throw new SQLException("JDBC driver " + driver + " of data source " + name + " not found", e);
			}
		}
		return DriverManager.getConnection(url, user, password);
	}
}
