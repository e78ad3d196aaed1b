/*
 * Checks that each way a pivot definition can carry a filter narrows the rows its query reads. The
 * data is an H2 in-memory SALES table of eight rows whose AMOUNT values add up to 93.50, created
 * and filled by load. total wraps a filter fragment in a pivot definition, runs sele and then show
 * on a fresh connection each, and returns the bottom-right grand total. The last test builds a
 * custom dataset configuration directly and reads its parameter map, with no query run.
 */
package com.ixrotor.mda.datasetconfigbuilder;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.datasetconfigbuilder.pivot.CustomDataSetConfigBuilderForPivotReport;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReportFilterTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive when connections close, so the
	 * table made in load is still there for the short-lived connections that total opens for each
	 * command.
	 */
	private static final String URL = "jdbc:h2:mem:hl_report_filters;DB_CLOSE_DELAY=-1";
	/**
	 * Opened in load and closed in close; it is the connection that creates and fills SALES.
	 */
	private static Connection keep;

	@BeforeClass
	public static void load() throws Exception {
		keep = DriverManager.getConnection(URL, "sa", "");
		try (Statement st = keep.createStatement()) {
			st.execute("CREATE TABLE SALES (REGION VARCHAR(20), CITY VARCHAR(20), SALE_YEAR INT, PRODUCT VARCHAR(20),"
					+ " AMOUNT DECIMAL(10,2), QTY INT)");
			// The last row has NULL PRODUCT and QTY and an AMOUNT of 0.00, so it leaves every sum
			// unchanged; only the is-null check picks it out on its own.
			st.execute("INSERT INTO SALES VALUES ('North', 'Beijing', 2023, 'Tea', 10.50, 1),"
					+ " ('North', 'Beijing', 2023, 'Rice', 20.00, 2), ('North', 'Beijing', 2024, 'Tea', 30.00, 3),"
					+ " ('North', 'Tianjin', 2024, 'Rice', 8.00, 1), ('South', 'Changsha', 2023, 'Tea', 5.25, 4),"
					+ " ('South', 'Changsha', 2024, 'Rice', 7.75, 5), ('West', 'Portland', 2024, 'Tea', 12.00, 6),"
					+ " ('North', 'Beijing', 2023, NULL, 0.00, NULL)");
		}
	}

	@AfterClass
	public static void close() throws Exception {
		keep.close();
	}

	/** Grand total of AMOUNT (the last cell) that a pivot by region and year shows after sele. */
	private static String total(String filters) throws Exception {
		// The filter fragment goes between stats and dataset. Rows group by REGION, columns by
		// SALE_YEAR, and the one measure sums AMOUNT. Row totals sit at the bottom and column
		// totals at the right, so the grand total is the last cell.
		MDAProcessor processor = ProcessorFactory.newInstance("<pivot><datasetType>3</datasetType><dbType>0</dbType>"
				+ "<rowDims showTotal=\"yes\" showStat=\"yes\" statPosition=\"bottom\"><dim field=\"Region\" fieldValue=\"REGION\" dataTypeNum=\"11\" order=\"asc\" statExp=\"sum\"/></rowDims>"
				+ "<colDims showTotal=\"yes\" showStat=\"yes\" statPosition=\"right\"><dim field=\"SaleYear\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\" order=\"asc\" statExp=\"sum\"/></colDims>"
				+ "<stats><dim field=\"Amount\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"/></stats>" + filters
				+ "<dataset name=\"sales\" datasource=\"sales\"><table name=\"SALES\"><select field=\"REGION\"/>"
				+ "<select field=\"CITY\"/><select field=\"SALE_YEAR\"/><select field=\"PRODUCT\"/><select field=\"AMOUNT\"/>"
				+ "<select field=\"QTY\"/></table></dataset></pivot>");
		// sele and show run on separate connections, so the processor must keep the selected
		// report between calls after the first connection is closed.
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			processor.process("sele;Amount;Region;SaleYear;sales;1", conn, new HashMap<String, Object>());
		}
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			JSONObject show = processor.process("show;0,0,50,50", conn, new HashMap<String, Object>());
			String values = show.getJSONArray("data").getJSONObject(0).getString("Values");
			// Values joins the cells with commas, so the text after the last comma is the grand
			// total, written with two decimals from DECIMAL(10,2), for example 93.50.
			return values.substring(values.lastIndexOf(',') + 1);
		}
	}

	@Test
	public void eachFilterElementNarrowsTheRowsSeleSees() throws Exception {
		// With an empty filtrate every row counts: 10.50 + 20.00 + 30.00 + 8.00 + 5.25 + 7.75 +
		// 12.00 + 0.00 = 93.50.
		assertEquals("93.50", total("<filtrate/>"));
		// A filtrate dim lists the accepted values of a column, separated by commas; dropping the
		// one West row leaves 93.50 - 12.00 = 81.50.
		assertEquals("81.50", total("<filtrate><dim field=\"REGION\">North,South</dim></filtrate>"));
		// QTY outside 1..4: 5 and 6
		assertEquals("19.75", total("<filtrate/><querys>eyJncm91cHMiOlt7Im5hbWUiOiJGaWx0ZXJzIiwiZmlsdGVycyI6W3siY29sIjowLCJyb3ciOjAsImNvbXBhcmUiOjEzLCJjb25kaXRpb24iOiIxIiwiZGF0YVR5cGUiOjEsImVkaXRvciI6IiIsImVkaXRvckFyZyI6IjEtXy00IiwiZWRpdG9yQ29uZmlnIjoiIiwiZWRpdG9yQ29uZmlnQXJnIjoiIiwibGVmdEJyYWNlIjowLCJyaWdodEJyYWNlIjowLCJsb2dpYyI6MCwibmFtZSI6IlNBTEVTLlFUWSIsInRpdGxlIjoiUXR5In1dfV19</querys>"));
		// QTY outside 2..4 or equal to a bound: all but QTY 3
		assertEquals("63.50", total("<filtrate/><commonJson>{\"groups\":[{\"name\":\"Filters\",\"filters\":[{\"col\":0,"
				+ "\"row\":0,\"compare\":14,\"condition\":\"1\",\"dataType\":1,\"editor\":\"\",\"editorArg\":\"2-_-4\","
				+ "\"editorConfig\":\"\",\"editorConfigArg\":\"\",\"leftBrace\":0,\"rightBrace\":0,\"logic\":0,"
				+ "\"name\":\"SALES.QTY\",\"title\":\"Qty\"}]}]}</commonJson>"));
		// {"sql":[{"value":"SALES.PRODUCT = 'Tea'"}]}
		assertEquals("57.75", total("<filtrate/><commonQueryCondition>eyJzcWwiOlt7InZhbHVlIjoiU0FMRVMuUFJPRFVDVCA9ICdUZWEnIn1dfQ=="
				+ "</commonQueryCondition>"));
		// {"sql":[{"value":"SALES.AMOUNT > 10.5"}]}
		assertEquals("62.00", total("<filtrate/><commonQueryCondition>eyJzcWwiOlt7InZhbHVlIjoiU0FMRVMuQU1PVU5UID4gMTAuNSJ9XX0=</commonQueryCondition>"));
		// DAUC carries a raw SQL condition; the four Beijing rows give 10.50 + 20.00 + 30.00 +
		// 0.00 = 60.50. For the checks above: leaving out the QTY 3 row removes 30.00, giving
		// 63.50; the Tea rows give 10.50 + 30.00 + 5.25 + 12.00 = 57.75; AMOUNT over 10.5 keeps
		// 20.00 + 30.00 + 12.00 = 62.00. commonQueryCondition holds its JSON Base64-encoded, as
		// its comments show, while commonJson holds plain JSON.
		assertEquals("60.50", total("<filtrate/><DAUC>CITY = 'Beijing'</DAUC>"));
	}

	/** A commonJson element with one group of filters (compare, dataType, editorArg, logic, name). */
	private static String commonJson(Object... filters) {
		String json = "";
		// Arguments are read five at a time, so their count must be a multiple of five or the loop
		// reads past the end. Each group of five becomes one filter object, with SALES. put before
		// the column name and every other field fixed.
		for (int i = 0; i < filters.length; i += 5) {
			// Each filter after the first is preceded by a comma; no arguments give an empty
			// filters array.
			json += (i > 0 ? "," : "") + "{\"col\":0,\"row\":0,\"compare\":" + filters[i] + ",\"condition\":\"1\",\"dataType\":"
					+ filters[i + 1] + ",\"editor\":\"\",\"editorArg\":\"" + filters[i + 2] + "\",\"editorConfig\":\"\","
					+ "\"editorConfigArg\":\"\",\"leftBrace\":0,\"rightBrace\":0,\"logic\":" + filters[i + 3] + ",\"name\":\"SALES."
					+ filters[i + 4] + "\",\"title\":\"t\"}";
		}
		// All filters sit in one group named Filters; total places this element right after
		// filtrate.
		return "<commonJson>{\"groups\":[{\"name\":\"Filters\",\"filters\":[" + json + "]}]}</commonJson>";
	}

	/**
	 * The Rice rows give 20.00 + 8.00 + 7.75 = 35.75, and the apostrophe in O'Brien is expected to
	 * pass through as part of the value without breaking the statement. The last check needs the
	 * two REGION filters with logic 1 joined by OR: the 2024 rows of North and South give 30.00 +
	 * 8.00 + 7.75 = 45.75, where AND would match no row.
	 */
	@Test
	public void filterValuesAndLogicReachTheQueryAsGiven() throws Exception {
		// PRODUCT not in (Tea, O'Brien): the Rice rows
		assertEquals("35.75", total("<filtrate/>" + commonJson(16, 11, "Tea,O'Brien", 0, "PRODUCT")));
		// PRODUCT is null, which takes no value: the row of 0.00
		assertEquals("0.00", total("<filtrate/>" + commonJson(7, 11, "", 0, "PRODUCT")));
		// 2024, and North or South
		assertEquals("45.75", total("<filtrate><dim field=\"SALE_YEAR\">2024</dim></filtrate>"
				+ commonJson(1, 11, "North", 1, "REGION", 1, 11, "South", 1, "REGION")));
	}

	@Test
	public void anExpressionParameterWithNoDefaultValueLeavesTheOthersSet() throws Exception {
		// minYear has type 1 and the default 2023; maxYear has no default, and its presence must
		// not stop minYear from being set.
		String xml = "<pivot><datasetType>2</datasetType><rowDims/><colDims/><stats/><filtrate/><dataset name=\"sales\" datasource=\"sales\">"
				+ "<custom_class>none</custom_class><parameters><parameter type=\"1\" paramType=\"0\" defaultValue=\"2023\">@minYear</parameter>"
				+ "<parameter type=\"1\" paramType=\"1\" isDsParam=\"false\">@maxYear</parameter></parameters></dataset></pivot>";
		Map<String, Object> params = new CustomDataSetConfigBuilderForPivotReport().build(DocumentHelper.parseText(xml),
				new HashMap<String, Object>()).getParamsMap();
		// The key is the parameter name without its @. assertEquals compares boxed objects here,
		// so the value must be the Integer 2023.
		assertEquals(2023, params.get("minYear"));
	}
}
