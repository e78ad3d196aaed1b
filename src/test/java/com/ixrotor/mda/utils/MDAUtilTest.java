/*
 * Builds fast report definitions over an in-memory ORDERS table, grouped by REGION with one
 * measure field. It checks the tile output for condition grouping, header titles, big-integer
 * totals and timestamp maxima. tile() runs sele and tile on separate connections, so the processor
 * carries its result from one connection to the next.
 */
package com.ixrotor.mda.utils;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** MDAUtil as a fast report session reaches it: the report's SQL, its totals and its header. */
public class MDAUtilTest {

	static final String URL = "jdbc:h2:mem:mdautiltest;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void load() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE ORDERS (REGION VARCHAR(20), PRODUCT VARCHAR(20), BIG BIGINT, SOLD_AT TIMESTAMP)");
			// The BIG values of 3, 4, 1 and 2 billion each fit BIGINT, but their total of 10
			// billion is beyond int's 2147483647.
			st.execute("INSERT INTO ORDERS VALUES ('North', 'Tea', 3000000000, '2024-01-02 10:00:00'),"
					+ " ('North', 'Rice', 4000000000, '2024-01-02 18:30:00'), ('South', 'Tea', 1000000000, '2024-01-01 09:00:00'),"
					+ " ('West', 'Coffee', 2000000000, '2024-01-03 08:00:00')");
		}
	}

	/** Runs "sele" on a fast report grouped by Region with the given measure, and returns the tile cells' values. */
	private static List<String> tile(String name, String title, int dataType, String statExp, String condition)
			throws Exception {
		// name and title go into the select field, the title map and the table's select list;
		// condition is spliced into the dataset right after the table.
		String xml = "<fastreport><datasetType>3</datasetType><dbType>10</dbType><statPosition>2</statPosition>"
				+ "<groupStyle>1</groupStyle><groupFields showDetail=\"yes\">"
				+ "<field name=\"REGION\" title=\"Region\" dataType=\"11\" order=\"asc\" targetFlag=\"false\"/></groupFields>"
				+ "<selectFields><field name=\"" + name + "\" title=\"" + title + "\" dataType=\"" + dataType
				+ "\" statExp=\"" + statExp + "\" order=\"asc\" targetFlag=\"false\"/></selectFields>"
				+ "<fieldTitleMap><fieldTitleEntry field=\"REGION\" title=\"Region\" dispValue=\"Region\"/>"
				+ "<fieldTitleEntry field=\"" + name + "\" title=\"" + title + "\" dispValue=\"" + title + "\"/></fieldTitleMap>"
				+ "<datasets><dataset name=\"orders\" datasource=\"sales\"><table name=\"ORDERS\">"
				+ "<select field=\"REGION\"/><select field=\"" + name + "\"/></table>" + condition
				+ "</dataset></datasets></fastreport>";
		MDAProcessor p = ProcessorFactory.newInstance(xml);
		JSONArray cells;
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			assertEquals(200, p.process("sele;;;;;1", conn, new HashMap<String, Object>()).getInt("STATE"));
		}
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			cells = p.process("tile;0,0,50,50", conn, new HashMap<String, Object>()).getJSONArray("data");
		}
		List<String> values = new ArrayList<String>();
		// Cells are read in order, so the first are the header titles, and in the tests below the
		// last is the overall total.
		for (int i = 0; i < cells.length(); i++) {
			JSONObject cell = cells.getJSONObject(i);
			values.add(String.valueOf(cell.get("v")));
		}
		return values;
	}

	private static String last(List<String> values) {
		return values.get(values.size() - 1);
	}

	@Test
	public void eachComplexConditionIsItsOwnGroup() throws Exception {
		// Each complex and element forms its own group of or alternatives: (North or South) and
		// (Tea or Coffee).
		String condition = "<condition><and type=\"complex\"><or exp=\"REGION='North'\"/><or exp=\"REGION='South'\"/></and>"
				+ "<and type=\"complex\"><or exp=\"PRODUCT='Tea'\"/><or exp=\"PRODUCT='Coffee'\"/></and></condition>";
		// North Tea and South Tea only
		assertEquals("2", last(tile("PRODUCT", "Product", 11, "count", condition)));
	}

	@Test
	public void aTitleWithAnUnderscoreHeadsOneColumn() throws Exception {
		// The title Sold_Count stays one header cell, the second after Region.
		assertEquals("[Region, Sold_Count]", tile("PRODUCT", "Sold_Count", 11, "count", "").subList(0, 2).toString());
	}

	@Test
	public void bigIntegerTotalsBeyondIntRange() throws Exception {
		assertEquals("10000000000", last(tile("BIG", "Big", 4, "sum", "")));
		// max over BIG picks North's 4000000000.
		assertEquals("4000000000", last(tile("BIG", "Big", 4, "max", "")));
	}

	@Test
	public void theLatestDateTimeIsTheMax() throws Exception {
		// The 18:30 row has the latest time of day, but the 08:00 row is a day later, so the max
		// compares date and time together; it prints with a .0 fraction.
		assertEquals("2024-01-03 08:00:00.0", last(tile("SOLD_AT", "SoldAt", 10, "max", "")));
	}
}
