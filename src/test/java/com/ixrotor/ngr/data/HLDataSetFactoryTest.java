/*
 * Runs HLDataSetFactory.createDataSet over an H2 SALES table to check how an HLDataSetConfig's
 * settings shape the resulting DataSet: action and support flags, filter groups, macros, group and
 * sum columns, column types and row limits. config wraps a plain SQL data set named sales in an
 * HLDataSetConfig. run hands it a Context whose sales data source is the class-wide connection,
 * which stays open because the in-memory database has no close delay. Results are read back column
 * by column through one-based row and column numbers. The last test calls
 * DataSetProcessor.processGroupSummary directly on a hand-built DataSet.
 */
package com.ixrotor.ngr.data;

import static org.junit.Assert.assertEquals;

import com.ixrotor.commqry.model.Filter;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.SQLDataSetConfig;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HLDataSetFactoryTest {

	private static Connection conn;

	@BeforeClass
	public static void load() throws Exception {
		// Without DB_CLOSE_DELAY the hl_factory database lasts only while this connection is open,
		// so it is held until close().
		conn = DriverManager.getConnection("jdbc:h2:mem:hl_factory", "sa", "");
		try (Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE SALES (REGION VARCHAR(20), CITY VARCHAR(20), AMOUNT DECIMAL(10,2), QTY INT)");
			st.execute("INSERT INTO SALES VALUES ('North', 'Beijing', 10.50, 1), ('North', 'Beijing', 20.00, 2),"
					+ " ('North', 'Tianjin', 30.00, 3), ('South', 'Changsha', 5.25, 4), ('West', 'Portland', 12.00, 6)");
		}
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	/** An HLDataSetConfig around an SQL data set on the "sales" data source, run as DataSetDataCreator does. */
	private static DataSet run(String sql, int action, int support, Map<String, List<Filter>> filters,
			List<String> groupCols, Map<String, String> sumCols, Map<String, Integer> colTypes) {
		return run(config(sql, action, support, filters, groupCols, sumCols, colTypes));
	}

	/**
	 * Every config gets beginRow 1 and endRow 3, which the pick test relies on.
	 */
	private static HLDataSetConfig config(String sql, int action, int support, Map<String, List<Filter>> filters,
			List<String> groupCols, Map<String, String> sumCols, Map<String, Integer> colTypes) {
		SQLDataSetConfig real = new SQLDataSetConfig();
		real.setName("sales");
		real.setDataSourceName("sales");
		real.setSQL(sql);
		HLDataSetConfig hldsc = new HLDataSetConfig();
		hldsc.setRealDataSetConfig(real);
		hldsc.setAction(action);
		hldsc.setSupportFlag(support);
		hldsc.setFilter(filters);
		hldsc.setGroupCols(groupCols);
		hldsc.setSumCols(sumCols);
		hldsc.setColTypes(colTypes);
		hldsc.setBeginRow(1);
		hldsc.setEndRow(3);
		return hldsc;
	}

	private static DataSet run(HLDataSetConfig hldsc) {
		Context ctx = new Context();
		ctx.setDefDataSourceName("sales");
		ctx.setConnection("sales", conn);
		return new HLDataSetFactory().createDataSet(ctx, hldsc, true);
	}

	private static Filter filter(String name, int compare, int dataType, String value) {
		Filter f = new Filter();
		f.setName(name);
		f.setCompare(compare);
		f.setDataType(dataType);
		f.setEditorArg(value);
		return f;
	}

	/**
	 * Puts all given filters under one key; a key with no filters still gets an entry, as in
	 * filters("none").
	 */
	private static Map<String, List<Filter>> filters(String key, Filter... list) {
		Map<String, List<Filter>> map = new HashMap<String, List<Filter>>();
		map.put(key, new ArrayList<Filter>(Arrays.asList(list)));
		return map;
	}

	private static List<Object> column(DataSet ds, String name) {
		List<Object> values = new ArrayList<Object>();
		// DataSet rows and columns count from 1.
		for (int i = 1; i <= ds.getRowCount(); i++) {
			values.add(ds.getData(i, ds.getColNo(name)));
		}
		return values;
	}

	/**
	 * Empty group column list shared by the tests that group nothing.
	 */
	private static final List<String> NONE = new ArrayList<String>();

	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Reads alternating key and value arguments into an insertion-ordered map, so sum columns
		// keep the order given.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void pickKeepsRowsFromBeginRowBeforeEndRow() {
		// Ordered by AMOUNT the rows are 5.25, 10.50, 12.00, 20.00, 30.00; beginRow 1 and endRow 3
		// keep the second and third.
		DataSet ds = run("select CITY, AMOUNT from SALES order by AMOUNT", HLDataSetConfig.FLAG_PICK, 0,
				filters("none"), NONE, new HashMap<String, String>(), null);
		assertEquals(Arrays.asList(new BigDecimal("10.50"), new BigDecimal("12.00")), column(ds, "AMOUNT"));
	}

	@Test
	public void filterGroupsBecomeMacrosAndSpecialFilterTestsRows() {
		// The key region_cond names the macro ${region_cond} in the SQL; its REGION filter with
		// North,South keeps every row but Portland's.
		Map<String, List<Filter>> map = filters("region_cond", filter("REGION", 15, 11, "North,South"));
		DataSet ds = run("select * from SALES where ${region_cond} order by AMOUNT", HLDataSetConfig.FLAG_FILTER,
				HLDataSetConfig.FLAG_FILTER, map, NONE, new HashMap<String, String>(), null);
		assertEquals(Arrays.asList("Changsha", "Beijing", "Beijing", "Tianjin"), column(ds, "CITY"));

		// specialFilter then tests rows on top: of those four, only QTY 4 (Changsha) and QTY 1
		// (the first Beijing) remain.
		map.put("specialFilter", Arrays.asList(filter("QTY", 14, 1, "1-_-4")));
		ds = run("select * from SALES where ${region_cond} order by AMOUNT", HLDataSetConfig.FLAG_FILTER,
				HLDataSetConfig.FLAG_FILTER, map, NONE, new HashMap<String, String>(), null);
		assertEquals(Arrays.asList("Changsha", "Beijing"), column(ds, "CITY"));
	}

	@Test
	public void aggregateSumsAndAveragesByGroupWithExpressionColumns() {
		Map<String, String> sumCols = new LinkedHashMap<String, String>();
		sumCols.put("AMOUNT", "avg");
		sumCols.put("QTY", "sum");
		// An expression over two columns, typed through colTypes, is computed per row and then
		// summed.
		sumCols.put("AMOUNT*QTY", "sum");
		Map<String, Integer> colTypes = new HashMap<String, Integer>();
		colTypes.put("AMOUNT*QTY", 6);
		DataSet ds = run("select * from SALES", HLDataSetConfig.FLAG_AGGREGATE, 0, filters("none"),
				Arrays.asList("REGION"), sumCols, colTypes);
		assertEquals(Arrays.asList("North", "South", "West"), column(ds, "REGION"));
		// North's average is (10.50 + 20.00 + 30.00) / 3 = 20.1666…, kept to three decimals as
		// 20.167.
		assertEquals(Arrays.asList(new BigDecimal("20.167"), new BigDecimal("5.250"), new BigDecimal("12.000")),
				column(ds, "AMOUNT"));
		assertEquals(Arrays.asList(6, 4, 6), column(ds, "QTY"));
		// North gives 10.5×1 + 20×2 + 30×3 = 140.5, South 5.25×4 = 21 and West 12×6 = 72, returned
		// as doubles.
		assertEquals(Arrays.asList(140.5, 21.0, 72.0), column(ds, "AMOUNT*QTY"));
	}

	@Test
	public void expressionColumnTakesValuesHoldingDollarSigns() {
		Map<String, Integer> colTypes = new HashMap<String, Integer>();
		colTypes.put("CODE + '/'", 11);
		DataSet ds = run("select 'A$1' as CODE, 2 as QTY", HLDataSetConfig.FLAG_AGGREGATE, 0, filters("none"),
				Arrays.asList("CODE + '/'"), new HashMap<String, String>(), colTypes);
		// The $ in A$1 reaches the result intact.
		assertEquals(Arrays.asList("A$1/"), column(ds, "CODE + '/'"));
	}

	@Test
	public void groupColumnWithoutAliasKeepsItsName() {
		// With no alias, the group column comes back under its own name CITY.
		DataSet ds = run("select distinct CITY from SALES order by CITY", 0, 0, filters("none"),
				Arrays.asList("CITY"), new HashMap<String, String>(), null);
		assertEquals(Arrays.asList("Beijing", "Changsha", "Portland", "Tianjin"), column(ds, "CITY"));
	}

	@Test
	public void anyMacroDefaultsUnsetMacrosAfterABraceInText() {
		// Under anyMacro the unset city_cond and qty_cond macros, placed after a } in quoted text,
		// end up excluding nothing, so all five rows come back.
		DataSet ds = run("select CITY from SALES where CITY <> '}' and ${city_cond} and ${qty_cond}", 0, 0,
				filters("anyMacro"), NONE, new HashMap<String, String>(), null);
		assertEquals(5, ds.getRowCount());
	}

	@Test(expected = RuntimeException.class)
	public void failingQueryReachesTheCaller() {
		// The bad column's error reaches the caller as a RuntimeException.
		run("select NO_SUCH_COLUMN from SALES", 0, 0, filters("none"), NONE, new HashMap<String, String>(), null);
	}

	@Test
	public void limitOfOneRowOnAnEmptyResultGivesAnEmptySet() {
		HLDataSetConfig hldsc = config("select CITY from SALES where QTY > 100", 0, 0, filters("none"), NONE,
				new HashMap<String, String>(), null);
		// With a limit of 1 and no matching rows, the result is empty rather than one blank row.
		hldsc.setLimit(1);
		assertEquals(0, run(hldsc).getRowCount());
	}

	@Test
	public void unsupportedActionStillSetsMacrosAndSpecialFilter() {
		HLDataSetConfig hldsc = config("select CITY from SALES where ${city_cond}", HLDataSetConfig.FLAG_FILTER, 0,
				filters("none"), NONE, new HashMap<String, String>(), null);
		// Support 0 leaves the filter action undone, yet a macro set directly in the macro map is
		// still substituted, so only the two Beijing rows match.
		hldsc.getMacroMap().put("city_cond", "CITY = 'Beijing'");
		assertEquals(Arrays.asList("Beijing", "Beijing"), column(run(hldsc), "CITY"));

		Map<String, List<Filter>> map = filters("specialFilter", filter("QTY", 12, 1, "1-_-4"));
		// Filter and aggregate are both requested with only filter supported; the special filter
		// still drops the West row (QTY 6), so only the North and South groups remain.
		DataSet ds = run("select * from SALES", HLDataSetConfig.FLAG_FILTER | HLDataSetConfig.FLAG_AGGREGATE,
				HLDataSetConfig.FLAG_FILTER, map, Arrays.asList("REGION"), map("QTY", "sum"), null);
		assertEquals(Arrays.asList("North", "South"), column(ds, "REGION"));
	}

	@Test
	public void daucConditionJoinsAnUpperCaseWhereOnTheNextLine() {
		DataSet ds = run("select CITY from SALES\nWHERE REGION = 'North'", 0, 0,
				filters("DAUC", filter("DAUC", 0, 11, "QTY > 1")), NONE, new HashMap<String, String>(), null);
		assertEquals(Arrays.asList("Beijing", "Tianjin"), column(ds, "CITY"));
	}

	@Test
	public void groupSumStartsFromTheFirstValueThatIsNotNull() {
		// Sorted by QTY, North's first Q is null (QTY 1), so its sum is 2 + 3 = 5; South's A is
		// null throughout, and its average stays null.
		DataSet ds = run("select REGION, case when QTY = 1 then null else QTY end as Q,"
				+ " case when REGION = 'South' then null else AMOUNT end as A from SALES order by QTY",
				HLDataSetConfig.FLAG_AGGREGATE, 0, filters("none"), Arrays.asList("REGION"), map("Q", "sum", "A", "avg"),
				null);
		assertEquals(Arrays.asList(5, 4, 6), column(ds, "Q"));
		assertEquals(Arrays.asList(new BigDecimal("20.167"), null, new BigDecimal("12.000")), column(ds, "A"));
	}

	@Test
	public void minAndMaxOfADatetimeKeepItsTime() {
		// North's times are 10:30 plus 1, 2 and 3 hours, so min and max come out as 11:30 and
		// 13:30 with the time kept.
		DataSet ds = run("select REGION, dateadd(HOUR, QTY, TIMESTAMP '2024-01-01 10:30:00') as T1,"
				+ " dateadd(HOUR, QTY, TIMESTAMP '2024-01-01 10:30:00') as T2 from SALES",
				HLDataSetConfig.FLAG_AGGREGATE, 0, filters("none"), Arrays.asList("REGION"), map("T1", "min", "T2", "max"), null);
		assertEquals(Arrays.asList("2024-01-01 11:30:00.0", "2024-01-01 13:30:00.0"),
				Arrays.asList(ds.getData(1, 2), ds.getData(1, 3)));
	}

	@Test
	public void bigIntegerColumnSumsAndAverages() {
		Map<String, Integer> colTypes = new HashMap<String, Integer>();
		colTypes.put("QTY+0", 4);
		colTypes.put("QTY+1", 4);
		// Both expressions are typed through colTypes: North's QTY+0 sums to 1 + 2 + 3 = 6 and
		// QTY+1 averages (2 + 3 + 4) / 3 = 3, both as BigInteger.
		DataSet ds = run("select REGION, QTY from SALES", HLDataSetConfig.FLAG_AGGREGATE, 0, filters("none"),
				Arrays.asList("REGION"), map("QTY+0", "sum", "QTY+1", "avg"), colTypes);
		assertEquals(Arrays.asList(BigInteger.valueOf(6), BigInteger.valueOf(3)),
				Arrays.asList(ds.getData(1, 2), ds.getData(1, 3)));
	}

	@Test
	public void expressionTakesTheLongestColumnName() {
		Map<String, Integer> colTypes = new HashMap<String, Integer>();
		colTypes.put("QTY_BOX+1", 1);
		// QTY_BOX+1 must resolve the column QTY_BOX, not its prefix QTY: North gives 11 + 21 + 31
		// = 63, South 41 and West 61.
		DataSet ds = run("select REGION, QTY, QTY * 10 as QTY_BOX from SALES", HLDataSetConfig.FLAG_AGGREGATE, 0,
				filters("none"), Arrays.asList("REGION"), map("QTY_BOX+1", "sum"), colTypes);
		assertEquals(Arrays.asList(63, 41, 61), column(ds, "QTY_BOX+1"));
	}

	@Test
	public void groupSummaryTakesANullGroupValue() {
		DataSet ds = new DataSet("sales");
		ds.addCol("REGION");
		ds.addCol("CITY");
		ds.addCol("QTY");
		// North's two rows share a null CITY.
		Object[][] rows = { { "North", null, 1 }, { "North", null, 2 }, { "South", "Changsha", 4 } };
		for (int i = 0; i < rows.length; i++) {
			ds.addRow();
			for (int j = 0; j < rows[i].length; j++) {
				ds.setData(i + 1, j + 1, rows[i][j]);
			}
		}
		// The summary puts a total row after each group: North's null-city rows 1 and 2 are
		// followed by 3, and South's 4 by 4, five rows in all.
		ds = new DataSetProcessor().processGroupSummary(ds, new int[] { 0, 11, 11, 1 },
				Arrays.asList("REGION", "CITY"), map("CITY", "sum"));
		assertEquals(Arrays.asList(1, 2, 3, 4, 4), column(ds, "QTY"));
	}
}
