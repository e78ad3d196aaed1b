// Stand-in for the host report engine's Context: parameter values, macros and data sources of one calculation.
package com.runqian.report4.usermodel;

import com.runqian.report4.ide.base.DataSource;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class Context {
	private final Map<String, Object> params = new HashMap<String, Object>();
	private final Map<String, String> macros = new HashMap<String, String>();
	private final Map<String, Connection> connections = new HashMap<String, Connection>();
	private final Map<String, DataSource> connectionFactories = new HashMap<String, DataSource>();
	private final Map<String, DataSourceConfig> dataSourceConfigs = new HashMap<String, DataSourceConfig>();
	private String defDataSourceName;
	private HttpSession httpSession;

	public void setParamValue(String name, Object value) {
		params.put(name, value);
	}

	public Object getParamValue(String name) {
		return params.get(name);
	}

	public boolean hasParam(String name) {
		return params.containsKey(name);
	}

	/** The parameter values: a copy when copy is true, else the live map. */
	public Map<String, Object> getParamMap(boolean copy) {
		return copy ? new HashMap<String, Object>(params) : params;
	}

	/** A copy of all parameter values. */
	public Map<String, Object> getAllParamMap() {
		return new HashMap<String, Object>(params);
	}

	public void setMacroValue(String name, String value) {
		macros.put(name, value);
	}

	public String getMacroValue(String name) {
		return macros.get(name);
	}

	/** The macro values: a copy when copy is true, else the live map. */
	public Map<String, String> getMacroMap(boolean copy) {
		return copy ? new HashMap<String, String>(macros) : macros;
	}

	public void setDataSourceConfig(String dsName, DataSourceConfig config) {
		dataSourceConfigs.put(dsName, config);
	}

	public void setDefDataSourceName(String dsName) {
		defDataSourceName = dsName;
	}

	public String getDefDataSourceName() {
		return defDataSourceName;
	}

	/** Registers an open connection; whoever set it keeps ownership and closes it. */
	public void setConnection(String dsName, Connection connection) {
		connections.put(dsName, connection);
	}

	/** The connection registered for dsName (the default data source when dsName is null). */
	public Connection getConnection(String dsName) {
		return connections.get(dsName == null ? defDataSourceName : dsName);
	}

	/** Registers a data source from which connections for dsName are opened on demand. */
	public void setConnectionFactory(String dsName, DataSource dataSource) {
		connectionFactories.put(dsName, dataSource);
	}

	public DataSource getConnectionFactory(String dsName) {
		return connectionFactories.get(dsName == null ? defDataSourceName : dsName);
	}

	public void setHttpSession(HttpSession session) {
		httpSession = session;
	}
}
