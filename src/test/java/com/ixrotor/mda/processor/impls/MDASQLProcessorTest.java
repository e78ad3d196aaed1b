/*
 * Exercises the SQL-driven processor made by ProcessorFactory.newInstance() with no definition. A
 * sele command names the measure, the row and column dimensions and the fact table; later show,
 * expa, coll and exch commands reshape the grid it keeps between calls. Setup creates fact tables
 * SALES and SHOP, each beside a *_DIM table listing every dimension's members by ID, plus the
 * views LATE and LATE_DIM. Each test opens its own connection to the shared in-memory database and
 * compares the first measure's cells, row by row, as a comma-separated string.
 */
package com.ixrotor.mda.processor.impls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixrotor.mda.exception.MDAException;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class MDASQLProcessorTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the tables after load() closes its connection, so each test's new
	 * connection sees them.
	 */
	static final String URL = "jdbc:h2:mem:mdasqlprocessortest;DB_CLOSE_DELAY=-1";

	@BeforeClass
	public static void load() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", ""); Statement st = conn.createStatement()) {
			st.execute("CREATE TABLE SALES (CITY VARCHAR(20), SALE_YEAR INT, PRODUCT VARCHAR(20), AMOUNT DECIMAL(10,2))");
			// Beijing has two 2023 rows, 10.50 + 20.00 = 30.50, which is why its 2023 cell reads
			// 30.5.
			st.execute("INSERT INTO SALES VALUES ('Beijing', 2023, 'Tea', 10.50), ('Beijing', 2023, 'Rice', 20.00),"
					+ " ('Beijing', 2024, 'Tea', 30.00), ('Tianjin', 2024, 'Rice', 8.00), ('Portland', 2024, 'Tea', 12.00)");
			st.execute("CREATE TABLE SALES_DIM (ID INT, DIM_NAME VARCHAR(20), DIM_VALUE VARCHAR(20))");
			// The grid's rows come out as Beijing, Tianjin, Portland, the order listed here rather
			// than alphabetical.
			st.execute("INSERT INTO SALES_DIM VALUES (1, 'CITY', 'Beijing'), (2, 'CITY', 'Tianjin'), (3, 'CITY', 'Portland'),"
					+ " (4, 'SALE_YEAR', '2023'), (5, 'SALE_YEAR', '2024'), (6, 'PRODUCT', 'Tea'), (7, 'PRODUCT', 'Rice')");
			// a fact row whose city is no member
			st.execute("CREATE VIEW LATE AS SELECT * FROM SALES UNION ALL SELECT 'Shanghai', 2023, 'Tea', 99");
			// LATE_DIM mirrors SALES_DIM, so the Shanghai row in LATE has no member.
			st.execute("CREATE VIEW LATE_DIM AS SELECT * FROM SALES_DIM");
			// city names that hold one another
			st.execute("CREATE TABLE SHOP (CITY VARCHAR(20), SALE_YEAR INT, QUARTER VARCHAR(2), PRODUCT VARCHAR(20), AMOUNT INT)");
			// York's two quarters, 4 and 8, add up to 12 once York is collapsed.
			st.execute("INSERT INTO SHOP VALUES ('New York', 2024, 'Q1', 'Tea', 1), ('Yorkton', 2024, 'Q1', 'Tea', 2),"
					+ " ('York', 2024, 'Q1', 'Tea', 4), ('York', 2024, 'Q2', 'Rice', 8)");
			st.execute("CREATE TABLE SHOP_DIM (ID INT, DIM_NAME VARCHAR(20), DIM_VALUE VARCHAR(20))");
			st.execute("INSERT INTO SHOP_DIM VALUES (1, 'CITY', 'New York'), (2, 'CITY', 'Yorkton'), (3, 'CITY', 'York'),"
					+ " (4, 'SALE_YEAR', '2024'), (5, 'QUARTER', 'Q1'), (6, 'QUARTER', 'Q2'), (7, 'PRODUCT', 'Tea'), (8, 'PRODUCT', 'Rice')");
		}
	}

	// the first measure's cells, row by row
	private static String cells(JSONObject json) throws Exception {
		return json.getJSONArray("data").getJSONObject(0).getString("Values");
	}

	@Test
	public void sessionOnOneConnection() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance();
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// rows Beijing, Tianjin, Portland; columns 2023, 2024
			assertEquals("30.5,30.0,null,8.0,null,12.0", cells(p.process("sele;sum(AMOUNT);CITY;SALE_YEAR;SALES;1", conn, map)));
			// show takes a window: from row 1 and column 1, two rows by one column picks Tianjin
			// 2024 and Portland 2024.
			assertEquals("8.0,12.0", cells(p.process("show;1,1,2,1", conn, map)));
			// The window is widened back to the whole grid before the drills below.
			p.process("show;0,0,10,10", conn, map);
			// Beijing,Tea and Beijing,Rice
			assertEquals("10.5,30.0,20.0,null,null,8.0,null,12.0", cells(p.process("expa;CITY;Beijing;PRODUCT", conn, map)));
			assertEquals("30.5,30.0,null,8.0,null,12.0", cells(p.process("coll;CITY;Beijing", conn, map)));
			// exch swaps the two axes: rows become 2023 and 2024, and the columns the three
			// cities.
			JSONObject swapped = p.process("exch;CITY,SALE_YEAR;1,0", conn, map);
			assertEquals("30.5,null,null,30.0,8.0,12.0", cells(swapped));
			assertEquals("CITY", swapped.getJSONArray("colheader").getJSONObject(0).getString("Name"));
			// The processor leaves the caller's connection open.
			assertFalse(conn.isClosed());
		}
	}

	// drills on both sides at once, collapses over empty cells, then a drill after both collapsed
	@Test
	public void drillOnBothSides() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance();
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			// These calls use the overload without a parameter map.
			p.process("sele;sum(AMOUNT);CITY;SALE_YEAR;SALES;1", conn);
			p.process("expa;CITY;Beijing;PRODUCT", conn);
			// rows Beijing,Tea, Beijing,Rice, Tianjin, Portland; columns 2023, 2024,Tea, 2024,Rice
			assertEquals("10.5,30.0,null,20.0,null,null,null,null,8.0,null,12.0,null",
					cells(p.process("expa;SALE_YEAR;2024;PRODUCT", conn)));
			// Collapsing Beijing adds its two rows per column; in the 2024,Rice column both were
			// empty, and the collapsed cell holds 0.0 while untouched empty cells keep null.
			assertEquals("30.5,30.0,0.0,null,null,8.0,null,12.0,null", cells(p.process("coll;CITY;Beijing", conn)));
			p.process("coll;SALE_YEAR;2024", conn);
			// Collapsing 2024 restores the two year columns, so the Beijing drill gives the same
			// cells as in sessionOnOneConnection.
			assertEquals("10.5,30.0,20.0,null,null,8.0,null,12.0", cells(p.process("expa;CITY;Beijing;PRODUCT", conn)));
		}
	}

	@Test
	public void valueThatIsNoMemberHasNoCell() throws Exception {
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			// LATE adds a Shanghai 2023 row of 99, but LATE_DIM lists no Shanghai member, so the
			// cells match SALES exactly.
			assertEquals("30.5,30.0,null,8.0,null,12.0",
					cells(ProcessorFactory.newInstance().process("sele;sum(AMOUNT);CITY;SALE_YEAR;LATE;1", conn)));
		}
	}

	// the drilled value is found by its whole text, not as part of another value
	@Test
	public void drillOnValuesThatHoldOneAnother() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance();
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			p.process("sele;sum(AMOUNT);CITY;SALE_YEAR;SHOP;1", conn);
			// rows New York, Yorkton, York,Tea, York,Rice
			assertEquals("1.0,2.0,4.0,8.0", cells(p.process("expa;CITY;York;PRODUCT", conn)));
			// After New York is drilled too, collapsing York merges only York's rows back to 4 + 8
			// = 12, and New York stays split.
			p.process("expa;CITY;New York;PRODUCT", conn);
			// rows New York,Tea, New York,Rice, Yorkton, York
			assertEquals("1.0,null,2.0,12.0", cells(p.process("coll;CITY;York", conn)));
		}
	}

	// collapsing a value drilled two levels deep, then drilling the other side
	@Test
	public void collapseTwoLevelsThenDrillColumns() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance();
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			p.process("sele;sum(AMOUNT);CITY;SALE_YEAR;SHOP;1", conn);
			p.process("expa;CITY;York;PRODUCT", conn);
			// The second drill names the path CITY,PRODUCT with values York,Tea, splitting
			// York,Tea by quarter.
			p.process("expa;CITY,PRODUCT;York,Tea;QUARTER", conn);
			// Collapsing York removes both drill levels below it, leaving rows New York, Yorkton
			// and York.
			p.process("coll;CITY;York", conn);
			// The columns become 2024,Q1 and 2024,Q2; York's 4 falls in Q1 and its 8 in Q2.
			assertEquals("1.0,null,2.0,null,4.0,8.0", cells(p.process("expa;SALE_YEAR;2024;QUARTER", conn)));
		}
	}

	// a drill names only dimensions that the member table lists
	@Test(expected = MDAException.class)
	public void drillByNoDimension() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance();
		try (Connection conn = DriverManager.getConnection(URL, "sa", "")) {
			p.process("sele;sum(AMOUNT);CITY;SALE_YEAR;SALES;1", conn);
			// AMOUNT has no DIM_NAME entry in SALES_DIM, so expa throws MDAException.
			p.process("expa;CITY;Beijing;AMOUNT", conn);
		}
	}
}
