// Stand-in for the host report engine's SQLDataSetFactory: runs an SQL data set over JDBC.
package com.runqian.report4.dataset;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.Types;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the config's SQL on the connection the Context holds for the config's data source (the
 * default one when the config names none), or on one opened from the DataSource registered with
 * setConnectionFactory and closed afterwards. ${name} is replaced by the Context's macro value (an
 * unset or null macro by nothing); each ? is bound, in addParam order, to the Context's value of
 * that parameter, text being converted to the parameter's type. Rows beginRow to endRow (0-based,
 * inclusive; negative endRow = no limit) are kept. Column types are the type codes (see Types) that
 * Types.getTypeBySQLType gives for the java.sql.Types codes the driver reports.
 */
public class SQLDataSetFactory implements IDataSetFactory {
	private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]*)\\}");

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		SQLDataSetConfig sc = (SQLDataSetConfig) config;
		String dsName = sc.getDataSourceName() != null ? sc.getDataSourceName() : ctx.getDefDataSourceName();
		Connection con = ctx.getConnection(dsName);
		boolean opened = false;
		try {
			if (con == null) {
				DataSource factory = ctx.getConnectionFactory(dsName);
				if (factory == null) {
					throw new IllegalStateException("No connection for data source " + dsName);
				}
				con = factory.getConnection();
				opened = true;
			}
			return query(con, ctx, sc, retrieve);
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (opened) {
				try {
					con.close();
				} catch (SQLException e) {
					// nothing more to do with a connection that will not close
				}
			}
		}
	}

	private DataSet query(Connection con, Context ctx, SQLDataSetConfig sc, boolean retrieve) throws SQLException {
		int begin = parseRow(sc.getBeginRow(), 0);
		int end = parseRow(sc.getEndRow(), -1);
		PreparedStatement ps = con.prepareStatement(expandMacros(sc.getSQL(), ctx));
		try {
			List<String> names = sc.getParamNames();
			List<Byte> types = sc.getParamTypes();
			for (int i = 0; i < names.size(); i++) {
				Object value = ctx.getParamValue(names.get(i));
				if (value instanceof String) {
					value = Types.getProperData(types.get(i), (String) value);
				}
				if (value == null) {
					ps.setNull(i + 1, java.sql.Types.NULL);
				} else {
					ps.setObject(i + 1, value);
				}
			}
			if (end >= 0) {
				ps.setMaxRows(end + 1);
			}
			ResultSet rs = ps.executeQuery();
			try {
				ResultSetMetaData md = rs.getMetaData();
				int colCount = md.getColumnCount();
				DataSet ds = new DataSet(sc.getName());
				int[] colTypes = new int[colCount + 1];
				for (int c = 1; c <= colCount; c++) {
					ds.addCol(md.getColumnLabel(c));
					ds.getColTitles()[c] = md.getColumnLabel(c);
					colTypes[c] = Types.getTypeBySQLType(md.getColumnType(c));
				}
				ds.setColType(colTypes);
				for (int r = 0; retrieve && rs.next() && (end < 0 || r <= end); r++) {
					if (r >= begin) {
						Row row = ds.addRow();
						for (int c = 1; c <= colCount; c++) {
							row.setData(c, rs.getObject(c));
						}
					}
				}
				return ds;
			} finally {
				rs.close();
			}
		} finally {
			ps.close();
		}
	}

	private static String expandMacros(String sql, Context ctx) {
		Matcher m = MACRO.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = ctx.getMacroValue(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static int parseRow(String text, int dflt) {
		return text == null || text.trim().isEmpty() ? dflt : Integer.parseInt(text.trim());
	}
}
