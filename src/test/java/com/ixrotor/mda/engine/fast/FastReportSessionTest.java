/*
 * Runs sele on the fast report and checks the rendered rows: where subtotals go and how they are
 * labelled, the grand total, and the size metadata. One test runs sele first against an empty
 * table. Each test opens its own processor from XML, sometimes edited to move subtotals before
 * groups or to switch to groupStyle 2, against the fastSession database filled in db.
 */
package com.ixrotor.mda.engine.fast;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class FastReportSessionTest extends FastReportTestSupport {

	private static String url;

	@BeforeClass
	public static void db() throws Exception {
		url = createDb("fastSession", true);
	}

	@Test
	public void seleShowsSubtotalsAfterGroupsAndTheGrandTotal() throws Exception {
		MDAProcessor p = open(XML);
		assertEquals(200, process(p, url, "sele;;;;;1;Region,City").getInt("STATE"));
		JSONObject show = process(p, url, "show;0,0,50,50");
		// 15 rows of 3 measures; the last row is the grand total over the 7 rows.
		String[] values = show.getJSONArray("data").getJSONObject(0).getString("Values").split(",");
		// 15 lines of 3 measures make 45 cells, so indexes 42 to 44 hold the grand total: count 7,
		// sum 93.5 and Qty average 22 / 7.
		assertEquals(45, values.length);
		assertEquals("7,93.5,3.142857142857143", number(values[42]) + "," + number(values[43]) + "," + number(values[44]));
		// Rice sorts before Tea within a city. A 合计 line closes each city, a line with an empty
		// City closes each region, and the 总计 line ends the report.
		assertEquals(Arrays.asList("North|Beijing|Rice|20|2", "North|Beijing|Tea|10.5|1", "North|Beijing|Tea|30|3",
				"North|Beijing 合计|3|60.5|2", "North|Tianjin|Rice|8|1", "North|Tianjin 合计|1|8|1",
				"North 合计||4|68.5|1.75", "South|Changsha|Rice|7.75|5", "South|Changsha|Tea|5.25|4",
				"South|Changsha 合计|2|13|4.5", "South 合计||2|13|4.5", "West|Portland|Tea|12|6",
				"West|Portland 合计|1|12|6", "West 合计||1|12|6", "Region 总计||7|93.5|3.142857142857143"), rows(p, url));
		assertEquals(16, process(p, url, "metadata;size").getJSONObject("size").getInt("xsize"));
	}

	@Test
	public void aSeleAfterAnEmptyResultShowsTheRows() throws Exception {
		// A second database whose table starts empty. sele first yields one line; INSERT then
		// fills the table, and the next sele must read the rows again, ending with the grand total
		// at index 14 of 15 lines.
		String emptyUrl = createDb("fastSessionEmpty", false);
		MDAProcessor p = open(XML);
		process(p, emptyUrl, "sele;;;;;1");
		assertEquals(1, rows(p, emptyUrl).size());
		execute(emptyUrl, INSERT);
		process(p, emptyUrl, "sele;;;;;1");
		assertEquals("Region 总计||7|93.5|3.142857142857143", rows(p, emptyUrl).get(14));
	}

	@Test
	public void subtotalsBeforeGroupsKeepTheirLabelInTheCityField() throws Exception {
		// statPosition 1 places each subtotal before its group, so the region subtotal comes first
		// and the Beijing subtotal keeps its label in the City field.
		MDAProcessor p = open(XML.replace("<statPosition>2", "<statPosition>1"));
		process(p, url, "sele;;;;;1");
		assertEquals(Arrays.asList("North 合计||4|68.5|1.75", "North|Beijing 合计|3|60.5|2"), rows(p, url).subList(0, 2));
	}

	@Test
	public void headingRowsOfGroupStyle2AreNotCounted() throws Exception {
		// Heading lines under groupStyle 2 move Beijing's subtotal to index 5 and the grand total
		// to 21, yet the count stays 7.
		MDAProcessor p = open(XML.replace("<groupStyle>1", "<groupStyle>2"));
		process(p, url, "sele;;;;;1");
		assertEquals(Arrays.asList("|Beijing 合计|3|60.5|2", "Region 总计||7|93.5|3.142857142857143"),
				Arrays.asList(rows(p, url).get(5), rows(p, url).get(21)));
	}
}
