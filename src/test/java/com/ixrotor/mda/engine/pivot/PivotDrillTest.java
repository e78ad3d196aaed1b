/*
 * Checks drilling, ordering and statistics on a pivot report whose definition, data and expected
 * sums come from the PivotSessionTest helpers. All tests share one connection set up in load. Each
 * test builds its own processor, runs sele and then further commands through run, and compares
 * grid cells with the matching sum. A grid key joins the row headers, a pipe and the column
 * headers. Variants put measures on columns, put subtotals on top, turn rows and columns over, and
 * compare statistics or order results before and after collapsing.
 */
package com.ixrotor.mda.engine.pivot;

import static com.ixrotor.mda.engine.pivot.PivotSessionTest.AMOUNT;
import static com.ixrotor.mda.engine.pivot.PivotSessionTest.QTY;
import static com.ixrotor.mda.engine.pivot.PivotSessionTest.assertCell;
import static com.ixrotor.mda.engine.pivot.PivotSessionTest.grid;
import static com.ixrotor.mda.engine.pivot.PivotSessionTest.sum;
import static com.ixrotor.mda.engine.pivot.PivotSessionTest.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PivotDrillTest {

	/**
	 * Opened once for the class and passed to every command, unlike the fast report tests, which
	 * open a connection per command.
	 */
	static Connection conn;

	@BeforeClass
	public static void load() throws Exception {
		conn = PivotSessionTest.load("pivotDrill");
	}

	@AfterClass
	public static void close() throws Exception {
		conn.close();
	}

	static JSONObject run(MDAProcessor p, String command) throws Exception {
		return p.process(command, conn, new HashMap<String, Object>());
	}

	@Test
	public void collapseAndExpandKeepCellsEqualToSums() throws Exception {
		// sele ends in 1 here, so each row key ends with the measure title and each column key is
		// a year or the SaleYear 总计 column.
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"yes\" showStat=\"no\"", "showTotal=\"yes\"", AMOUNT + QTY, ""));
		run(p, "sele;;;;;1");
		run(p, "coll;Area;North");
		Map<String, String> g = grid(p, conn);
		// the collapsed row is labelled by the value alone, not by its last city
		assertCell(sum(3, "North", null, null), g, "North,,Amount|SaleYear 总计");
		// Each expected value comes from sum with the same area, city and year as the key, null
		// where the key holds a total or an empty city.
		assertCell(sum(4, "North", null, 2024), g, "North,,Qty|2024");
		run(p, "expa;Area;North;City");
		g = grid(p, conn);
		assertCell(sum(3, "North", "Tianjin", 2024), g, "North,Tianjin,Amount|2024");
		// the next siblings stay in place
		assertCell(sum(4, "South", "Changsha", 2023), g, "South,Changsha,Qty|2023");
		assertCell(sum(3, "West", "Portland", null), g, "West,Portland,Amount|SaleYear 总计");
		run(p, "collAll;Area");
		run(p, "expaAll;Area;City");
		// Folding all areas and expanding them again to City must bring back the grand total cell.
		assertCell(sum(3, null, null, null), grid(p, conn), "Area 总计,,Amount|SaleYear 总计");
	}

	@Test
	public void drillWithMeasuresOnColumnsKeepsCellsEqualToSums() throws Exception {
		String xml = xml("showTotal=\"yes\" showStat=\"yes\"", "showTotal=\"yes\"", AMOUNT + QTY, "");
		MDAProcessor p = ProcessorFactory.newInstance(xml);
		// Ending sele with 2 moves the measure title to the end of the column part of the key, as
		// in North,|SaleYear 总计,Amount.
		run(p, "sele;;;;;2");
		assertEquals(200, run(p, "coll;Area;North").getInt("STATE"));
		Map<String, String> g = grid(p, conn);
		assertCell(sum(3, "North", null, null), g, "North,|SaleYear 总计,Amount");
		assertCell(sum(4, "North", null, 2024), g, "North,|2024,Qty");
		run(p, "expa;Area;North;City");
		assertCell(sum(4, "North", "Tianjin", 2024), grid(p, conn), "North,Tianjin|2024,Qty");
		run(p, "collAll;Area");
		run(p, "expaAll;Area;City");
		assertCell(sum(3, "South", "Changsha", null), grid(p, conn), "South,Changsha|SaleYear 总计,Amount");
		// one series value per data column, not per measure header
		StringBuilder sery = new StringBuilder();
		// The expected string reads 2023,N,S,W;2024,N,S,W, where each of N, S and W is the Qty sum
		// for that area and year.
		for (int year : new int[] { 2023, 2024 }) {
			sery.append(sery.length() > 0 ? ";" : "").append(year);
			for (String area : new String[] { "North", "South", "West" }) {
				sery.append(",").append(sum(4, area, null, year));
			}
		}
		assertEquals(sery.toString(), run(p, "statistics;;;Qty,sum").getJSONObject("seryJSON").getString("sery"));
		// the same report turned over, Area and City on columns
		p = ProcessorFactory.newInstance(xml.replace("rowDims", "@@").replace("colDims", "rowDims").replace("@@", "colDims"));
		// SaleYear, now on rows, comes before the & and Area,City, now on columns, after it.
		run(p, "sele;;;;;2;SaleYear&Area,City");
		assertEquals(200, run(p, "coll;Area;North").getInt("STATE"));
		assertCell(sum(3, "North", null, 2023), grid(p, conn), "2023|North,,Amount");
		run(p, "collAll;Area");
		run(p, "expaAll;Area;City");
		assertCell(sum(4, "North", "Beijing", 2024), grid(p, conn), "2024|North,Beijing,Qty");
	}

	@Test
	public void expandWithStatsOnTopFillsTheParentSubtotal() throws Exception {
		// statPosition top puts each subtotal above its group, labelled like North 合计.
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"yes\" showStat=\"yes\" statPosition=\"top\"", "showTotal=\"yes\"", AMOUNT, ""));
		run(p, "sele;;;;;1");
		run(p, "coll;Area;North");
		run(p, "expa;Area;North;City");
		Map<String, String> g = grid(p, conn);
		assertCell(sum(3, "North", null, 2024), g, "North 合计,|2024");
		assertCell(sum(3, "South", null, 2023), g, "South 合计,|2023");
		// A subtotal cell with no data holds an empty string, not 0.
		assertEquals("", g.get("South 合计,|2024"));
	}

	@Test
	public void orderKeepsHeadersAndMeasureTotals() throws Exception {
		// replaceFirst changes only the first statExp="sum" to max, so the two measures are
		// aggregated differently and must still line up with their headers after order.
		String xml = xml("showTotal=\"yes\" showStat=\"yes\"", "showTotal=\"yes\"", AMOUNT + QTY, "").replaceFirst("statExp=\"sum\"", "statExp=\"max\"");
		MDAProcessor p = ProcessorFactory.newInstance(xml);
		run(p, "sele;;;;;1");
		assertEquals(200, run(p, "order;Area,City&").getInt("STATE"));
		Map<String, String> g = grid(p, conn);
		// The measure title must not appear twice in a row key after order; on failure the message
		// lists every key.
		assertFalse(g.keySet().toString(), g.containsKey("North,Beijing,Amount,Amount|2023"));
		assertCell(sum(3, "North", "Beijing", null), g, "North,Beijing,Amount|SaleYear 总计");
		assertCell(sum(4, null, null, 2023), g, "Area 总计,,Qty|2023");
		assertCell(sum(3, null, null, null), g, "Area 总计,,Amount|SaleYear 总计");
	}

	@Test
	public void statisticsGivesSubtotalSeriesAndKeepsTheSession() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"yes\" showStat=\"yes\"", "showTotal=\"yes\"", AMOUNT, ""));
		run(p, "sele;;;;;1");
		JSONObject stat = run(p, "statistics;;;");
		assertEquals("North,South,West", stat.getJSONObject("categoryJSON").getString("category"));
		// Passing the categoryFieldName of the first result back as the third field must give the
		// same categories.
		stat = run(p, "statistics;;" + stat.getString("categoryFieldName") + ";");
		assertEquals("North,South,West", stat.getJSONObject("categoryJSON").getString("category"));
		// coll still succeeds afterwards, so statistics left the drill session usable.
		assertEquals(200, run(p, "coll;Area;North").getInt("STATE"));
		assertCell(sum(3, "North", null, 2023), grid(p, conn), "North,|2023");
	}

	@Test
	public void statisticsWithColumnLevelsAndNoColumnStatsGivesNoSeries() throws Exception {
		String xml = xml("showTotal=\"yes\" showStat=\"no\"", "showTotal=\"yes\"", AMOUNT, "");
		// Turned over so Area and City sit on columns; with this layout statistics must return an
		// empty series.
		xml = xml.replace("rowDims", "@@").replace("colDims", "rowDims").replace("@@", "colDims");
		MDAProcessor p = ProcessorFactory.newInstance(xml);
		run(p, "sele;;;;;1");
		assertEquals("", run(p, "statistics;;;").getJSONObject("seryJSON").getString("sery"));
	}

	@Test
	public void statisticsAfterADrillIsThatOfTheUndrilledGrid() throws Exception {
		MDAProcessor p = ProcessorFactory.newInstance(xml("showTotal=\"yes\" showStat=\"yes\"", "showTotal=\"yes\"", AMOUNT, ""));
		run(p, "sele;;;;;1");
		String before = run(p, "statistics;;;").toString();
		run(p, "coll;Area;North");
		// statistics describes the undrilled grid, so neither coll nor collAll may change its
		// JSON.
		assertEquals(before, run(p, "statistics;;;").toString());
		run(p, "collAll;Area");
		assertEquals(before, run(p, "statistics;;;").toString());
	}

	@Test
	public void orderAfterCollapsingAllColumnsGivesTheUndrilledOrder() throws Exception {
		String xml = xml("showTotal=\"yes\" showStat=\"yes\"", "showTotal=\"yes\"", AMOUNT, "");
		xml = xml.replace("rowDims", "@@").replace("colDims", "rowDims").replace("@@", "colDims");
		MDAProcessor p = ProcessorFactory.newInstance(xml);
		run(p, "sele;;;;;1");
		run(p, "order;&Area");
		Map<String, String> ordered = grid(p, conn);
		run(p, "collAll;Area");
		run(p, "order;&Area");
		// Ordering by the column-side Area after collAll must give the same grid as the same order
		// with nothing folded.
		assertEquals(ordered, grid(p, conn));
	}
}
