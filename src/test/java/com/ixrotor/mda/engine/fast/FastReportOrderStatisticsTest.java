/*
 * Checks the order and statistics commands of the fast report. order re-sorts rows inside their
 * groups while subtotals keep their places. statistics returns a category list and a series string
 * of entries separated by semicolons, each a name followed by one value per category. The tests
 * also cover groupStyle 2, a definition left with AMOUNT as its only field, and statistics taken
 * after drills and an order.
 */
package com.ixrotor.mda.engine.fast;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class FastReportOrderStatisticsTest extends FastReportTestSupport {

	private static String url;

	@BeforeClass
	public static void db() throws Exception {
		url = createDb("fastOrderStatistics", true);
	}

	@Test
	public void orderResortsWithinGroupsAndStatisticsGivesOneValueACategory() throws Exception {
		MDAProcessor p = open(XML);
		process(p, url, "sele;;;;;1");
		// AMOUNT is ordered desc in the definition, so Beijing's rows come out as 30, 20, 10.5
		// before its subtotal.
		process(p, url, "order;Region,City,Amount");
		assertEquals(Arrays.asList("North|Beijing|Tea|30|3", "North|Beijing|Rice|20|2", "North|Beijing|Tea|10.5|1",
				"North|Beijing 合计|3|60.5|2"), rows(p, url).subList(0, 4));
		// Regions are the categories and each city is a series, with 0 under regions that lack it;
		// Beijing is 10.50 + 20.00 + 30.00 = 60.50 under North.
		JSONObject stat = process(p, url, "statistics;City;Region;Amount,sum");
		assertEquals("North,South,West", stat.getJSONObject("categoryJSON").getString("category"));
		assertEquals("Beijing,60.50,0,0;Tianjin,8.00,0,0;Changsha,0,13.00,0;Portland,0,0,12.00",
				stat.getJSONObject("seryJSON").getString("sery"));
		// 其他字段 makes each measure a series over the regions: product counts 4, 2, 1, the Amount
		// sums, and the Qty averages, such as 1.75 for North.
		stat = process(p, url, "statistics;其他字段;;");
		assertEquals("Product,4,2,1;Amount,68.50,13.00,12.00;Qty,1.75,4.5,6.0", stat.getJSONObject("seryJSON").getString("sery"));
	}

	@Test
	public void groupStyle2StatisticsSkipsSubtotalAndTotalRows() throws Exception {
		MDAProcessor p = open(XML.replace("<groupStyle>1", "<groupStyle>2"));
		process(p, url, "sele;;;;;1");
		// Default statistics under groupStyle 2 give product counts per city, with no 合计 or 总计
		// series.
		assertEquals("Beijing,3,0,0;Tianjin,1,0,0;Changsha,0,2,0;Portland,0,0,1",
				process(p, url, "statistics;;;").getJSONObject("seryJSON").getString("sery"));
	}

	@Test
	public void statisticsWithNoGroupFieldAndOneMeasureGivesAnEmptySeries() throws Exception {
		// The pattern removes the REGION, CITY, PRODUCT and QTY field elements from both
		// groupFields and selectFields, leaving AMOUNT; the fieldTitleEntry elements do not match
		// it.
		MDAProcessor p = open(XML.replaceAll("<field name=\"(REGION|CITY|PRODUCT|QTY)\"[^>]*/>", ""));
		process(p, url, "sele;;;;;1");
		assertEquals("", process(p, url, "statistics;;;").getJSONObject("seryJSON").getString("sery"));
	}

	@Test
	public void statisticsAfterADrillIsThatOfTheUndrilledReport() throws Exception {
		MDAProcessor p = open(XML);
		process(p, url, "sele;;;;;1");
		String before = process(p, url, "statistics;City;Region;Amount,sum").toString();
		process(p, url, "coll;Region;South");
		// The series JSON must match the undrilled report after coll, after collAll, and after an
		// order taken while folded.
		assertEquals(before, process(p, url, "statistics;City;Region;Amount,sum").toString());
		process(p, url, "collAll;Region");
		assertEquals(before, process(p, url, "statistics;City;Region;Amount,sum").toString());
		// an order under the collapse regroups the rows, and the chart stays that of the report
		process(p, url, "order;Region,Amount");
		assertEquals(before, process(p, url, "statistics;City;Region;Amount,sum").toString());
	}
}
