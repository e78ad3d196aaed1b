package com.ixrotor.ngr.data;

import com.ixrotor.flexdesigner.vo.Param;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.SQLDataSetConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Managers over the registry file mda-registry.properties, read from the classpath as UTF-8 each
 * time a manager is made; no file means an empty registry. Its keys:
 * 
 * <pre>
 * datasource.NAME.driver / .url / .user / .password / .dbType
 * dataset.NAME.datasource    the data source the data set belongs to
 * dataset.NAME.sql           SQL text, ? for each parameter
 * dataset.NAME.param.N       PARAM:TYPE:VALUE for the N-th ?, N counting from 1 (TYPE a type code)
 * </pre>
 */
public class DataManagerUtils {
	private static final String REGISTRY = "mda-registry.properties";

	public static IDBManager newDBManager() {
		return new Registry(load());
	}

	public static IDataSetManager newDSManager() {
		return new Registry(load());
	}

	private static Properties load() {
		Properties props = new Properties();
		InputStream in = DataManagerUtils.class.getClassLoader().getResourceAsStream(REGISTRY);
		if (in != null) {
			try {
				props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new RuntimeException("Cannot read " + REGISTRY, e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// the properties are already read
				}
			}
		}
		return props;
	}

	/**
	 * The registry holds no connections, so release has nothing to free.
	 */
	private static class Registry implements IDBManager, IDataSetManager {
		private final Properties props;

		Registry(Properties props) {
			this.props = props;
		}

		/**
		 * Every data source with a url, sorted by name; the request does not narrow the list.
		 */
		public List<String> getDataSources(HttpServletRequest request) {
			List<String> names = new ArrayList<String>();
			for (String key : props.stringPropertyNames()) {
				if (key.startsWith("datasource.") && key.endsWith(".url")) {
					names.add(key.substring("datasource.".length(), key.length() - ".url".length()));
				}
			}
			Collections.sort(names);
			return names;
		}

		public DataSource getDataSource(String name) {
			String prefix = "datasource." + name + ".";
			String url = props.getProperty(prefix + "url");
			if (url == null) {
				return null;
			}
			DataSource dataSource = new DataSource(name);
			dataSource.setDriver(props.getProperty(prefix + "driver"));
			dataSource.setUrl(url);
			dataSource.setUser(props.getProperty(prefix + "user"));
			dataSource.setPassword(props.getProperty(prefix + "password"));
			String dbType = props.getProperty(prefix + "dbType");
			if (dbType != null && !"".equals(dbType.trim())) {
				dataSource.setDBType(Integer.parseInt(dbType.trim()));
			}
			return dataSource;
		}

		public void release() {
		}

		public DataSetInfo getDataSet(String dataSourceName, String dataSetName) {
			String prefix = "dataset." + dataSetName + ".";
			String sql = props.getProperty(prefix + "sql");
			if (sql == null || !dataSourceName.equals(props.getProperty(prefix + "datasource"))) {
				return null;
			}
			SQLDataSetConfig config = new SQLDataSetConfig();
			config.setName(dataSetName);
			config.setDataSourceName(dataSourceName);
			config.setSQL(sql);
			List<Param> params = new ArrayList<Param>();
			String entry;
			for (int n = 1; (entry = props.getProperty(prefix + "param." + n)) != null; n++) {
				String[] parts = entry.split(":", 3);
				config.addParam(parts[0], Byte.parseByte(parts[1].trim()));
				Param param = new Param();
				param.setParamName(parts[0]);
				param.setParamExp(parts.length > 2 ? parts[2] : null);
				params.add(param);
			}
			return new DataSetInfo(config, params);
		}
	}
}
