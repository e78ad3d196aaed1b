/*
 * Runs whole report sessions through ProcessorFactory against one shared H2 database and compares
 * the Values text of the first data row of a show command. Each run builds a processor from report
 * XML, sends sele on one connection and show on a second, as separate requests would, so whatever
 * sele sets must be kept by the processor. The fast helper rewrites fast.xml to switch its data
 * set type and to add query elements, so one file covers types 2, 3 and 4. One test instead checks
 * that builder settings stay readable while other builders are made on another thread.
 */
package com.ixrotor.mda.datasetconfigbuilder;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.datasetconfigbuilder.fast.SQLDataSetConfigBuilderForFastReport;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSQL (datasetType 4) and Custom (datasetType 2) data sets over reg-sales.sql, whose data source
 * "regtest" comes from the test copy of mda-registry.properties.
 */
public class DataSetConfigBuilderTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the rows
	 * loaded once still exist for every later connection.
	 */
	static final String URL = "jdbc:h2:mem:mdaRegistryTest;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void loadRows() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			// The script runs once for the whole class, so a table that a test creates, such as
			// REG_NAMES, also stays for the tests after it.
			conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/reg-sales.sql'");
		}
	}

	/** The caller's factory: its SQL takes the first report parameter and the productCond macro. */
	public static class SalesFactory implements IDataSetFactory {
		/**
		 * The Custom config's data source and first argument name carry over to an SQL config,
		 * whose ? is bound to that argument as type 1; the three macros stay in the text for the
		 * engine to fill before the SQL factory runs it.
		 */
		public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
			CustomDataSetConfig custom = (CustomDataSetConfig) config;
			SQLDataSetConfig sql = new SQLDataSetConfig();
			sql.setDataSourceName(custom.getDataSourceName());
			sql.setSQL("select ${aggregate_select} from (select * from REG_SALES where SALE_YEAR >= ? and ${productCond}) t ${aggregate_groupby}");
			sql.addParam(custom.getArgNames()[0], (byte) 1);
			return new SQLDataSetFactory().createDataSet(ctx, sql, retrieve);
		}
	}

	private static String read(String xml) throws Exception {
		try (InputStream in = DataSetConfigBuilderTest.class.getResourceAsStream(xml)) {
			// The \A delimiter makes next() return the whole resource as one token.
			return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
	}

	/** A commonJson element with one group of filters (compare, editorArg, logic, name). */
	private static String commonJson(Object... filters) {
		String json = "";
		// filters is read four at a time (compare code, editorArg, logic, column); each column is
		// qualified with REG_SALES, and each filter gets dataType 1 and no braces, e.g. 4, "8", 1,
		// "AMOUNT" gives AMOUNT >= 8, joined by or to the next filter.
		for (int i = 0; i < filters.length; i += 4) {
			json += (i > 0 ? "," : "") + "{\"col\":0,\"row\":0,\"compare\":" + filters[i] + ",\"condition\":\"1\",\"dataType\":1,"
					+ "\"editor\":\"\",\"editorArg\":\"" + filters[i + 1] + "\",\"editorConfig\":\"\",\"editorConfigArg\":\"\","
					+ "\"leftBrace\":0,\"rightBrace\":0,\"logic\":" + filters[i + 2] + ",\"name\":\"REG_SALES." + filters[i + 3]
					+ "\",\"title\":\"t\"}";
		}
		return "<commonJson>{\"groups\":[{\"name\":\"Filters\",\"filters\":[" + json + "]}]}</commonJson>";
	}

	/** fast.xml read as data set type 2, 3 or 4, with the given query elements. */
	private static String fast(String type, String query) throws Exception {
		// String.replace changes every occurrence, so each <datasetType>3 takes the new type and
		// the query elements go before each <datasets> tag.
		return read("fast.xml").replace("<datasetType>3", "<datasetType>" + type).replace("<datasets>", query + "<datasets>");
	}

	/**
	 * The sele must answer STATE 200 before show is asked, and show runs on a new connection, so
	 * it sees only what the processor kept.
	 */
	private static String run(String text, String sele) throws Exception {
		MDAProcessor processor = ProcessorFactory.newInstance(text);
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			assertEquals(200, processor.process(sele, conn, new HashMap<String, Object>()).getInt("STATE"));
		}
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			return processor.process("show;0,0,50,50", conn, new HashMap<String, Object>()).getJSONArray("data")
					.getJSONObject(0).getString("Values");
		}
	}

	/**
	 * West 8 + 16 = 24.
	 */
	@Test
	public void csqlPivotSessionBindsItsParameterAndMacro() throws Exception {
		// SALE_YEAR >= 2024 and PRODUCT = 'Tea': East 2, West 8 + 16
		assertEquals("2,24", run(read("csql-pivot.xml"), "sele;Amount;Region;SaleYear;sales;1"));
	}

	/**
	 * With Region and SaleYear both across, East 2023 and West 2024 have no rows, which leaves the
	 * two empty fields.
	 */
	@Test
	public void customPivotSessionHandsTheFactoryItsParametersAndMacros() throws Exception {
		// SALE_YEAR >= 2023 and PRODUCT = 'Rice': East 2024 4, West 2023 32
		assertEquals(",4,32,", run(read("custom-pivot.xml"), "sele;Amount;Region;SaleYear;sales;1;Region&SaleYear"));
	}

	/**
	 * 2 + 4 = 6, 8 + 16 = 24, and the last field is their grand total, 6 + 24 = 30.
	 */
	@Test
	public void unsetMacrosDefaultToOneEqualsOne() throws Exception {
		// SALE_YEAR = 2024, every product and region: East 2 + 4, West 8 + 16, total 30
		assertEquals("6,24,30", run(read("csql-fast.xml"), "sele;;;;sales;1"));
	}

	@Test
	public void settingsReadWhileAnotherBuilderIsMadeKeepTheirValues() throws Exception {
		final DataSetConfigBuilder reader = new SQLDataSetConfigBuilderForFastReport();
		Thread maker = new Thread() {
			public void run() {
				// The other thread keeps constructing builders, so each read in the loop below
				// overlaps a construction.
				for (int i = 0; i < 5000; i++)
					new SQLDataSetConfigBuilderForFastReport();
			}
		};
		maker.start();
		// mda.properties gives endRow -1; a table not yet loaded would give the default 0
		while (maker.isAlive())
			assertEquals(-1, reader.parseEndRow());
	}

	@Test
	public void queryConditionArgWithNoValueStillSetsTheOthers() throws Exception {
		// {"sql":[],"args":"minYear=2024;note="}: SALE_YEAR >= 2024, East 2 + 4, West 8 + 16
		String args = "<commonQueryCondition>eyJzcWwiOltdLCJhcmdzIjoibWluWWVhcj0yMDI0O25vdGU9In0=</commonQueryCondition>";
		// The same text must give the same totals both as CSQL and as Custom.
		assertEquals("6,24,30", run(fast("4", args), "sele;;;;sales;1"));
		assertEquals("6,24,30", run(fast("2", args), "sele;;;;sales;1"));
	}

	@Test
	public void queryConditionWithADecimalKeepsItsColumn() throws Exception {
		// {"sql":[{"value":"REG_SALES.AMOUNT > 2.5"}],"args":""}: East 4, West 8 + 16 + 32
		String cond = "<commonQueryCondition>eyJzcWwiOlt7InZhbHVlIjoiUkVHX1NBTEVTLkFNT1VOVCA+IDIuNSJ9XSwiYXJncyI6IiJ9</commonQueryCondition>";
		// The plain SQL type and the CSQL type must agree: 8 + 16 + 32 = 56 and 4 + 56 = 60.
		assertEquals("4,56,60", run(fast("3", cond), "sele;;;;sales;1"));
		assertEquals("4,56,60", run(fast("4", cond), "sele;;;;sales;1"));
	}

	@Test
	public void aFilterValueHoldingAQuoteIsMatchedAsIs() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			// The copy's West region is renamed with a quote, doubled here as SQL literal syntax
			// requires.
			conn.createStatement().execute("CREATE TABLE REG_NAMES AS SELECT REPLACE(REGION, 'West', 'O''Brien') REGION,"
					+ " SALE_YEAR, PRODUCT, AMOUNT FROM REG_SALES");
		}
		// REGION contains O'Brien: the West rows 8 + 16 + 32
		String filter = "<commonJson>{\"groups\":[{\"name\":\"Filters\",\"filters\":[{\"col\":0,\"row\":0,\"compare\":9,"
				+ "\"condition\":\"1\",\"dataType\":11,\"editor\":\"\",\"editorArg\":\"O'Brien\",\"editorConfig\":\"\","
				+ "\"editorConfigArg\":\"\",\"leftBrace\":0,\"rightBrace\":0,\"logic\":0,\"name\":\"REG_NAMES.REGION\","
				+ "\"title\":\"Region\"}]}]}</commonJson>";
		// Replacing every REG_SALES in the XML makes both the data set and the filter read the
		// copy; only one region matches, so its sum 56 is also the total.
		assertEquals("56,56", run(fast("3", filter).replace("REG_SALES", "REG_NAMES"), "sele;;;;sales;1"));
		assertEquals("56,56", run(fast("4", filter).replace("REG_SALES", "REG_NAMES"), "sele;;;;sales;1"));
	}

	/**
	 * nullif reads the 32 as null, so the West sum is 8 + 16 = 24 and the total is 7 + 24 = 31.
	 */
	@Test
	public void aNullMeasureTakesItsFieldsNullValue() throws Exception {
		// West 2023 Rice 32 read as null: East 1 + 2 + 4, West 8 + 16
		assertEquals("7,24,31", run(fast("4", "").replace("select REGION, AMOUNT", "select REGION, nullif(AMOUNT, 32) AMOUNT"),
				"sele;;;;sales;1"));
	}

	/**
	 * Compare 4 is >=, compare 1 is = and logic 1 is or; the last filter's logic joins nothing.
	 */
	@Test
	public void filterLogicAndEmptyValuesReachTheQueryAsGiven() throws Exception {
		// AMOUNT >= 8 or AMOUNT = 1, the last logic being or: East 1, West 8 + 16 + 32
		assertEquals("1,56,57", run(fast("4", commonJson(4, "8", 1, "AMOUNT", 1, "1", 1, "AMOUNT")), "sele;;;;sales;1"));
		// PRODUCT read as null for Rice, then PRODUCT is null, which takes no value: East 4, West 32
		assertEquals("4,32,36", run(fast("4", commonJson(7, "", 0, "PRODUCT")).replace("select REGION, AMOUNT",
				"select REGION, AMOUNT, nullif(PRODUCT, 'Rice') PRODUCT"), "sele;;;;sales;1"));
	}

	/**
	 * Compare 7 (is null) is written before the empty value is checked, so it still applies;
	 * nullif makes the Rice rows the null ones.
	 */
	@Test
	public void anExpressionParameterWithNoDefaultIsSetNull() throws Exception {
		// the data set's own parameter still applies: SALE_YEAR >= 2023, East 1 + 2 + 4, West 8 + 16 + 32
		String note = "<parameter type=\"11\" paramType=\"1\" isDsParam=\"false\">@note</parameter></parameters>";
		assertEquals("7,56,63", run(fast("4", "").replace("</parameters>", note), "sele;;;;sales;1"));
		assertEquals("7,56,63", run(fast("2", "").replace("</parameters>", note), "sele;;;;sales;1"));
	}
}
