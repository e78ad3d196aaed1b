/*
 * Shared fixture for the fast report tests in this package. Each subclass creates its own named H2
 * database in a BeforeClass method, opens one processor per test from XML or an edited copy of it,
 * and sends commands through process. rows turns tile output into one pipe-joined line per report
 * row, and number strips trailing zeros, so expected rows read like North||4|68.5|1.75.
 */
package com.ixrotor.mda.engine.fast;

import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fast report over SALES (Region and City groups; Product count, Amount sum, Qty avg) run the
 * way a caller runs it: one processor, a fresh connection per command.
 */
public abstract class FastReportTestSupport {

	/**
	 * statPosition, groupStyle and showDetail each appear exactly once, in the form the tests
	 * replace, such as <statPosition>2 or showDetail="yes", so one string replace switches one
	 * setting. AMOUNT is ordered desc and the other fields asc.
	 */
	public static final String XML = "<fastreport><datasetType>3</datasetType><dbType>10</dbType>"
			+ "<statPosition>2</statPosition><groupStyle>1</groupStyle>"
			+ "<groupFields showDetail=\"yes\">"
			+ "<field name=\"REGION\" title=\"Region\" dataType=\"11\" order=\"asc\" targetFlag=\"false\"/>"
			+ "<field name=\"CITY\" title=\"City\" dataType=\"11\" order=\"asc\" targetFlag=\"false\"/></groupFields>"
			+ "<selectFields>"
			+ "<field name=\"PRODUCT\" title=\"Product\" dataType=\"11\" statExp=\"count\" order=\"asc\" targetFlag=\"false\"/>"
			+ "<field name=\"AMOUNT\" title=\"Amount\" dataType=\"7\" statExp=\"sum\" order=\"desc\" targetFlag=\"false\"/>"
			+ "<field name=\"QTY\" title=\"Qty\" dataType=\"6\" statExp=\"avg\" order=\"asc\" targetFlag=\"false\"/></selectFields>"
			+ "<fieldTitleMap><fieldTitleEntry field=\"REGION\" title=\"Region\"/><fieldTitleEntry field=\"CITY\" title=\"City\"/>"
			+ "<fieldTitleEntry field=\"PRODUCT\" title=\"Product\"/><fieldTitleEntry field=\"AMOUNT\" title=\"Amount\"/>"
			+ "<fieldTitleEntry field=\"QTY\" title=\"Qty\"/></fieldTitleMap>"
			+ "<datasets><dataset name=\"sales\" datasource=\"sales\"><table name=\"SALES\">"
			+ "<select field=\"REGION\"/><select field=\"CITY\"/><select field=\"PRODUCT\"/><select field=\"AMOUNT\"/>"
			+ "<select field=\"QTY\"/></table></dataset></datasets></fastreport>";

	/**
	 * Seven rows in the column order of the table made by createDb, with no nulls. AMOUNT sums to
	 * 93.50 and QTY to 22, so the overall Qty average is 22 / 7 = 3.142857142857143.
	 */
	static final String INSERT = "INSERT INTO SALES VALUES ('North','Beijing','Rice',20.00,2),('North','Beijing','Tea',10.50,1),"
			+ "('North','Beijing','Tea',30.00,3),('North','Tianjin','Rice',8.00,1),('South','Changsha','Tea',5.25,4),"
			+ "('South','Changsha','Rice',7.75,5),('West','Portland','Tea',12.00,6)";

	/** Creates SALES in the named in-memory database, with the rows when asked; returns its URL. */
	static String createDb(String name, boolean withRows) throws Exception {
		// A distinct name per test class gives each class its own database. DB_CLOSE_DELAY=-1
		// keeps it after execute closes its connection, and a second call with the same name fails
		// on CREATE TABLE.
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		execute(url, "CREATE TABLE SALES (REGION VARCHAR(20), CITY VARCHAR(20), PRODUCT VARCHAR(20), AMOUNT DECIMAL(10,2), QTY INT)");
		// Without rows the table exists but is empty, so a test can run sele on an empty result
		// first and apply INSERT later.
		if (withRows) {
			execute(url, INSERT);
		}
		return url;
	}

	static void execute(String url, String sql) throws Exception {
		// Each call opens and closes its own connection; with JDBC's default autocommit the change
		// is visible to the next connection.
		try (Connection conn = DriverManager.getConnection(url, "sa", ""); Statement st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	static JSONObject process(MDAProcessor p, String url, String command) throws Exception {
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			// A new, empty parameter map per command; only the processor carries the report
			// session across the closed connections.
			return p.process(command, conn, new HashMap<String, Object>());
		}
	}

	static MDAProcessor open(String xml) throws Exception {
		return ProcessorFactory.newInstance(xml);
	}

	/** The view from tile, one "Region|City|Product|Amount|Qty" line a row, numbers without trailing zeros. */
	static List<String> rows(MDAProcessor p, String url) throws Exception {
		// With 0,0,0,0 and false, tile returns a flat data array of cells, each with an area code
		// a and a value v.
		JSONArray cells = process(p, url, "tile;0,0,0,0;false").getJSONArray("data");
		List<String> rows = new ArrayList<String>();
		StringBuilder row = null;
		// Starting at 3 lets the first cell of area 2 open the first line. Later, a cell of area 2
		// right after one of area 3 starts a new line, and every other cell joins the current line
		// after a pipe. The data must begin with an area-2 cell, since row is only created there.
		int lastArea = 3;
		for (int i = 0; i < cells.length(); i++) {
			JSONObject cell = cells.getJSONObject(i);
			int area = cell.getInt("a");
			if (area == 2 && lastArea == 3) {
				if (row != null) {
					rows.add(row.toString());
				}
				row = new StringBuilder();
			} else {
				row.append('|');
			}
			// Values go through number, so 60.50 becomes 60.5 while a label such as North stays as
			// it is.
			row.append(number(String.valueOf(cell.get("v"))));
			lastArea = area;
		}
		// Adds the last line, which no later area-2 cell closes; an empty data array gives an
		// empty list.
		if (row != null) {
			rows.add(row.toString());
		}
		return rows;
	}

	public static String number(String v) {
		try {
			// stripTrailingZeros followed by toPlainString turns 12.00 into 12 and 93.50 into
			// 93.5, and keeps 100 as 100 rather than 1E+2.
			return new BigDecimal(v).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			// Text that is not a number, including an empty cell, comes back unchanged.
			return v;
		}
	}
}
