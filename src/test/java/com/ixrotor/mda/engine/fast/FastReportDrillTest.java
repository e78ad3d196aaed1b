/*
 * Checks drilling in the fast report. After sele, coll folds one region into a single line, expa
 * opens it to the next group level, and collAll folds every region. The tests run this with
 * subtotals after and before groups, without detail rows, and under groupStyle 2. Rows are read
 * back through tile after each command, and a folded line must carry the same count, sum and
 * average as the subtotal it replaces.
 */
package com.ixrotor.mda.engine.fast;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FastReportDrillTest extends FastReportTestSupport {

	private static String url;

	@BeforeClass
	public static void db() throws Exception {
		url = createDb("fastDrill", true);
	}

	@Test
	public void collapseAndExpandAfterASeleWithoutOrderFields() throws Exception {
		MDAProcessor p = open(XML);
		process(p, url, "sele;;;;;1");
		process(p, url, "coll;Region;North");
		// Folded North shows its subtotal values with an empty City: 4 rows, 68.5, and a Qty
		// average of (2 + 1 + 3 + 1) / 4 = 1.75.
		assertEquals("North||4|68.5|1.75", rows(p, url).get(0));
		process(p, url, "expa;Region;North;City");
		// A second expa on a group that is already open must change nothing. Expanding to City
		// gives one aggregate line per city, not the detail rows.
		process(p, url, "expa;Region;North;City");
		assertEquals(Arrays.asList("North|Beijing|3|60.5|2", "North|Tianjin|1|8|1", "North 合计||4|68.5|1.75",
				"South|Changsha|Rice|7.75|5"), rows(p, url).subList(0, 4));
		// 3 North lines, 4 for South, 3 for West and the grand total make 11.
		assertEquals(11, rows(p, url).size());
		process(p, url, "collAll;Region");
		// collAll drops the City column, leaving four fields a line: one line per region plus the
		// grand total.
		assertEquals(Arrays.asList("North|4|68.5|1.75", "South|2|13|4.5", "West|1|12|6", "Region 总计|7|93.5|3.142857142857143"),
				rows(p, url));
	}

	@Test
	public void subtotalsBeforeGroupsCollapseToOneMeasureRowAGroup() throws Exception {
		MDAProcessor p = open(XML.replace("<statPosition>2", "<statPosition>1"));
		process(p, url, "sele;;;;;1");
		process(p, url, "coll;Region;North");
		// With subtotals first, folded North is a single line and no separate North 合计 line
		// remains before South.
		assertEquals(Arrays.asList("North||4|68.5|1.75", "South 合计||2|13|4.5"), rows(p, url).subList(0, 2));
		// 1 line for North, 4 for South (its 合计, Changsha 合计 and two details), 3 for West and the
		// grand total make 9.
		assertEquals(9, rows(p, url).size());
	}

	@Test
	public void withoutDetailRowsHeadersAndMeasuresStayInStep() throws Exception {
		MDAProcessor p = open(XML.replace("showDetail=\"yes\"", "showDetail=\"no\""));
		process(p, url, "sele;;;;;1");
		process(p, url, "coll;Region;North");
		// Without details each city is shown by its 合计 line alone, and folded or expanded regions
		// keep that suffix in their labels.
		assertEquals(Arrays.asList("North||4|68.5|1.75", "South|Changsha 合计|2|13|4.5"), rows(p, url).subList(0, 2));
		process(p, url, "expa;Region;North;City");
		assertEquals(Arrays.asList("North|Beijing 合计|3|60.5|2", "North|Tianjin 合计|1|8|1", "North 合计||4|68.5|1.75"),
				rows(p, url).subList(0, 3));
		process(p, url, "collAll;Region");
		assertEquals(Arrays.asList("North 合计|4|68.5|1.75", "South 合计|2|13|4.5", "West 合计|1|12|6",
				"Region 总计|7|93.5|3.142857142857143"), rows(p, url));
	}

	@Test
	public void groupStyle2CollapseAndExpandKeepEachHeaderWithItsMeasures() throws Exception {
		// groupStyle 2 puts region and city on heading lines of their own with empty measures.
		// Folding and expanding North must leave every later line unchanged, and only the first
		// North line repeats the region name.
		MDAProcessor p = open(XML.replace("<groupStyle>1", "<groupStyle>2"));
		process(p, url, "sele;;;;;1");
		process(p, url, "coll;Region;North");
		List<String> southAndAfter = Arrays.asList("South||||", "|Changsha|||", "||Rice|7.75|5", "||Tea|5.25|4",
				"|Changsha 合计|2|13|4.5", "South 合计||2|13|4.5", "West||||", "|Portland|||", "||Tea|12|6",
				"|Portland 合计|1|12|6", "West 合计||1|12|6", "Region 总计||7|93.5|3.142857142857143");
		List<String> collapsed = new ArrayList<String>(Arrays.asList("North||4|68.5|1.75"));
		collapsed.addAll(southAndAfter);
		assertEquals(collapsed, rows(p, url));
		process(p, url, "expa;Region;North;City");
		List<String> expanded = new ArrayList<String>(Arrays.asList("North|Beijing|3|60.5|2", "|Tianjin|1|8|1",
				"North 合计||4|68.5|1.75"));
		expanded.addAll(southAndAfter);
		assertEquals(expanded, rows(p, url));
	}
}
