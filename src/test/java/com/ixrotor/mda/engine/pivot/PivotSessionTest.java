/*
 * Drives a pivot processor built from an XML report definition against an in-memory H2 SALES
 * table, and checks its JSON answers against sums recomputed in Java from the same ROWS array.
 * load fills the table once per class, and the shared connection stays open until close. Each test
 * builds its own processor from xml() and calls "sele" before "show", "tile" or "metadata".
 * Results are read either from the show payload or through grid(), which flattens a full tile into
 * a map keyed by header text. sum() is the oracle: it picks ROWS the way a pivot cell aggregates
 * them.
 */
package com.ixrotor.mda.engine.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PivotSessionTest {

	/** REGION, CITY, SALE_YEAR, AMOUNT, QTY */
	static final Object[][] ROWS = { { "North", "Beijing", 2023, "10.50", 1 }, { "North", "Beijing", 2024, "30.00", 3 },
			{ "North", "Tianjin", 2024, "8.00", 1 }, { "South", "Changsha", 2023, "5.25", 4 },
			{ "West", "Portland", 2024, "12.00", 6 }, { "West", null, 2023, "2.00", 2 } };

	/**
	 * Shared by every test through run(); opened by load() and closed by close().
	 */
	static Connection conn;

	@BeforeClass
	public static void load() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections; its name
		// differs from the other test classes' databases, so their SALES tables stay apart.
		conn = load("pivotSession");
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	static Connection load(String db) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", "sa", "");
		try (Statement st = c.createStatement()) {
			st.execute("CREATE TABLE SALES (REGION VARCHAR(20), CITY VARCHAR(20), SALE_YEAR INT, AMOUNT DECIMAL(10,2), QTY INT)");
			for (Object[] r : ROWS) {
				// A null CITY is written as the SQL literal null rather than quoted text, so the
				// last West row really has no city; AMOUNT goes in unquoted, e.g. 10.50.
				st.execute("INSERT INTO SALES VALUES ('" + r[0] + "', " + (r[1] == null ? "null" : "'" + r[1] + "'") + ", "
						+ r[2] + ", " + r[3] + ", " + r[4] + ")");
			}
		}
		return c;
	}

	/** Sum of AMOUNT (index 3) or QTY (4) over the rows matching region, city and year (null: any). */
	static BigDecimal sum(int measure, String region, String city, Integer year) {
		// A null argument matches every row, so sum(3, "West", null, 2023) is 2.00 and includes
		// the row whose city is null; the measure is read through toString so both the string
		// amounts and the integer quantities become BigDecimal.
		BigDecimal s = BigDecimal.ZERO;
		for (Object[] r : ROWS) {
			if ((region == null || region.equals(r[0])) && (city == null || city.equals(r[1]))
					&& (year == null || year.equals(r[2]))) {
				s = s.add(new BigDecimal(r[measure].toString()));
			}
		}
		return s;
	}

	/** A pivot report over SALES: rows Region (field Area) and City, columns SaleYear. */
	static String xml(String rowAttrs, String colAttrs, String stats, String filtrate) {
		// The caller's attribute strings, stats and filter text are spliced into the XML as given;
		// City maps a null value to the label (none), which is why grid keys show that label.
		return "<pivot><datasetType>3</datasetType><dbType>0</dbType>"
				+ "<rowDims " + rowAttrs + ">"
				+ "<dim field=\"Area\" fieldValue=\"REGION\" dataTypeNum=\"11\" order=\"asc\" statExp=\"sum\"/>"
				+ "<dim field=\"City\" fieldValue=\"CITY\" dataTypeNum=\"11\" order=\"asc\" statExp=\"sum\" nullValue=\"(none)\"/></rowDims>"
				+ "<colDims " + colAttrs + "><dim field=\"SaleYear\" fieldValue=\"SALE_YEAR\" dataTypeNum=\"1\" order=\"asc\" statExp=\"sum\"/></colDims>"
				+ "<stats>" + stats + "</stats><filtrate>" + filtrate + "</filtrate><selectFields/><groupFields/>"
				+ "<dataset name=\"sales\" datasource=\"sales\"><table name=\"SALES\"><select field=\"REGION\"/><select field=\"CITY\"/>"
				+ "<select field=\"SALE_YEAR\"/><select field=\"AMOUNT\"/><select field=\"QTY\"/></table></dataset></pivot>";
	}

	static final String AMOUNT = "<dim field=\"Amount\" fieldValue=\"AMOUNT\" dataTypeNum=\"7\" statExp=\"sum\"/>";
	static final String QTY = "<dim field=\"Qty\" fieldValue=\"QTY\" dataTypeNum=\"1\" statExp=\"sum\"/>";

	static JSONObject run(MDAProcessor p, String command) throws Exception {
		// Each call passes a fresh empty parameter map; the processor p carries the session state
		// between commands.
		return p.process(command, conn, new HashMap<String, Object>());
	}

	/** The grid from tile, keyed "row header segments|column header segments". */
	static Map<String, String> grid(MDAProcessor p, Connection c) throws Exception {
		// The tile is read as one flat, row-major array of cells, each with an a flag and a value
		// v.
		JSONArray a = p.process("tile;0,0,999,999", c, new HashMap<String, Object>()).getJSONArray("data");
		// r counts the leading cells flagged 0, taken as the row-header columns of the first row:
		// 2 here, for Area and City.
		int r = 0;
		while (a.getJSONObject(r).getInt("a") == 0) {
			r++;
		}
		// w then runs past the cells flagged 1, the column headers, so w is the full row width;
		// with column totals shown that is 2 + 3 = 5.
		int w = r;
		while (a.getJSONObject(w).getInt("a") == 1) {
			w++;
		}
		String[] colKeys = new String[w - r];
		int i = 0;
		// Every row whose first cell is flagged 0 or 1 is a header row; each data column's key
		// joins its header text across those rows with commas, and i is left at the first data
		// row.
		for (; a.getJSONObject(i).getInt("a") <= 1; i += w) {
			for (int j = 0; j < colKeys.length; j++) {
				colKeys[j] = (colKeys[j] == null ? "" : colKeys[j] + ",") + a.getJSONObject(i + r + j).get("v");
			}
		}
		Map<String, String> m = new LinkedHashMap<String, String>();
		// Each data row yields one entry per data column keyed rowKey|colKey, e.g.
		// North,Beijing|2023; a subtotal row's empty City header leaves a trailing comma, as in
		// North 合计,|2024.
		for (; i < a.length(); i += w) {
			String rowKey = "";
			for (int k = 0; k < r; k++) {
				rowKey += (k > 0 ? "," : "") + a.getJSONObject(i + k).get("v");
			}
			for (int j = 0; j < colKeys.length; j++) {
				m.put(rowKey + "|" + colKeys[j], String.valueOf(a.getJSONObject(i + r + j).get("v")));
			}
		}
		return m;
	}

	/**
	 * Fails with the known keys listed when the cell is missing, and compares with compareTo so
	 * 10.5 and 10.50 count as equal.
	 */
	static void assertCell(BigDecimal expected, Map<String, String> grid, String key) {
		assertTrue(key + " in " + grid.keySet(), grid.containsKey(key));
		assertEquals(key, 0, expected.compareTo(new BigDecimal(grid.get(key))));
	}

	@Test
	public void seleThenShowGivesSumsOfTheRows() throws Exception {
		// Totals on both axes and showStat on the rows give 6 city rows, 3 region subtotals and a
		// grand total, against columns 2023, 2024 and the total.
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"yes\" showStat=\"yes\"", "showTotal=\"yes\"", AMOUNT, ""));
		assertEquals(200, run(p, "sele;;;;;1").getInt("STATE"));
		JSONObject show = run(p, "show;0,0,50,50");
		// rows: Beijing, Tianjin, North subtotal, Changsha, South subtotal, Portland, (none), West subtotal, total
		JSONObject region = show.getJSONArray("rowheader").getJSONObject(0);
		assertEquals("Area", region.getString("Name"));
		// length is the number of rows the header covers, nine with subtotals and total; North's
		// first value spans 2 rows, Beijing and Tianjin, its subtotal row being separate.
		assertEquals(9, region.getInt("length"));
		assertEquals("North", region.getJSONArray("Values").getJSONObject(0).getString("Value"));
		assertEquals(2, region.getJSONArray("Values").getJSONObject(0).getInt("rowSpan"));
		// Values holds the first measure's cells as one comma-separated string; limit -1 keeps
		// trailing empty fields, so the count stays 9 × 3 = 27.
		String[] cells = show.getJSONArray("data").getJSONObject(0).getString("Values").split(",", -1);
		assertEquals(9 * 3, cells.length);
		// The first cell is North, Beijing, 2023 (10.50), and the last is the grand total over all
		// six rows, 67.75.
		assertEquals(0, sum(3, "North", "Beijing", 2023).compareTo(new BigDecimal(cells[0])));
		assertEquals(0, sum(3, null, null, null).compareTo(new BigDecimal(cells[cells.length - 1])));

		Map<String, String> g = grid(p, conn);
		// Beijing's year total is 10.50 + 30.00 = 40.50, North's 2024 subtotal 30.00 + 8.00 =
		// 38.00, and the 2023 grand total 10.50 + 5.25 + 2.00 = 17.75.
		assertCell(sum(3, "North", "Beijing", null), g, "North,Beijing|SaleYear 总计");
		assertCell(sum(3, "North", null, 2024), g, "North 合计,|2024");
		assertCell(sum(3, null, null, 2023), g, "Area 总计,|2023");
		// the configured nullValue of City replaces the null city
		assertCell(sum(3, "West", null, 2023).subtract(sum(3, "West", "Portland", 2023)), g, "West,(none)|2023");
		// The size counts header cells too: 9 data rows plus one column-header row, and 3 data
		// columns plus the two row-header columns.
		JSONObject size = run(p, "metadata;x").getJSONObject("size");
		assertEquals(9 + 1, size.getInt("xsize"));
		assertEquals(3 + 2, size.getInt("ysize"));
	}

	@Test
	public void seleOnEmptyResultWarnsAndShowClampsTheWindow() throws Exception {
		// Filtering CITY to a value no row holds leaves the result empty, and sele reports WARNING
		// 1 instead of failing.
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"no\"", "showTotal=\"no\"", AMOUNT,
				"<dim field=\"CITY\">Nowhere</dim>"));
		JSONObject state = run(p, "sele;;;;;1");
		assertEquals(1, state.getInt("WARNING"));
		// A second processor without totals or filter holds 5 rows (Beijing, Tianjin, Changsha,
		// Portland, (none)) by 2 years.
		p = ProcessorFactory.newInstance(xml("showTotal=\"no\"", "showTotal=\"no\"", AMOUNT, ""));
		run(p, "sele;;;;;1");
		// A window starting at 100,100 lies past that grid, yet show still returns all 5 × 2 = 10
		// cells.
		JSONObject show = run(p, "show;100,100,50,50");
		assertEquals(5 * 2, show.getJSONArray("data").getJSONObject(0).getString("Values").split(",", -1).length);
	}

	@Test
	public void filterValueContainingOrAndIsKept() throws Exception {
		// The filter value names two cities; Portland holds the text or and and, and both cities
		// still come back.
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"no\"", "showTotal=\"no\"", AMOUNT,
				"<dim field=\"CITY\">Portland,Beijing</dim>"));
		assertEquals(200, run(p, "sele;;;;;1").getInt("STATE"));
		Map<String, String> g = grid(p, conn);
		assertCell(sum(3, "West", "Portland", 2024), g, "West,Portland|2024");
		assertCell(sum(3, "North", "Beijing", 2023), g, "North,Beijing|2023");
	}

	@Test
	public void clcReleasesTheGrid() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"no\"", "showTotal=\"no\"", AMOUNT, ""));
		run(p, "sele;;;;;1");
		// clc's STATE is read as a string, while sele's is read as an int.
		assertEquals("200", run(p, "clc").getString("STATE"));
		// After clc, metadata reports an xsize of 1, so the grid built by sele is gone; the next
		// sele rebuilds it from the database.
		assertEquals(1, run(p, "metadata;x").getJSONObject("size").getInt("xsize"));
		assertEquals(200, run(p, "sele;;;;;1").getInt("STATE"));
		assertCell(sum(3, "South", "Changsha", 2023), grid(p, conn), "South,Changsha|2023");
	}
}
