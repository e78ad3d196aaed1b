package com.ixrotor.mda.engine.fast;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.util.Arrays;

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
		assertEquals("North||4|68.5|1.75", rows(p, url).get(0));
		process(p, url, "expa;Region;North;City");
		process(p, url, "expa;Region;North;City");
		assertEquals(Arrays.asList("North|Beijing|3|60.5|2", "North|Tianjin|1|8|1", "North 合计||4|68.5|1.75",
				"South|Changsha|Rice|7.75|5"), rows(p, url).subList(0, 4));
		assertEquals(11, rows(p, url).size());
		process(p, url, "collAll;Region");
		assertEquals(Arrays.asList("North|4|68.5|1.75", "South|2|13|4.5", "West|1|12|6", "Region 总计|7|93.5|3.142857142857143"),
				rows(p, url));
	}

	@Test
	public void subtotalsBeforeGroupsCollapseToOneMeasureRowAGroup() throws Exception {
		MDAProcessor p = open(XML.replace("<statPosition>2", "<statPosition>1"));
		process(p, url, "sele;;;;;1");
		process(p, url, "coll;Region;North");
		assertEquals(Arrays.asList("North||4|68.5|1.75", "South 合计||2|13|4.5"), rows(p, url).subList(0, 2));
		assertEquals(9, rows(p, url).size());
	}

	@Test
	public void withoutDetailRowsHeadersAndMeasuresStayInStep() throws Exception {
		MDAProcessor p = open(XML.replace("showDetail=\"yes\"", "showDetail=\"no\""));
		process(p, url, "sele;;;;;1");
		process(p, url, "coll;Region;North");
		assertEquals(Arrays.asList("North||4|68.5|1.75", "South|Changsha 合计|2|13|4.5"), rows(p, url).subList(0, 2));
		process(p, url, "expa;Region;North;City");
		assertEquals(Arrays.asList("North|Beijing 合计|3|60.5|2", "North|Tianjin 合计|1|8|1", "North 合计||4|68.5|1.75"),
				rows(p, url).subList(0, 3));
		process(p, url, "collAll;Region");
		assertEquals(Arrays.asList("North 合计|4|68.5|1.75", "South 合计|2|13|4.5", "West 合计|1|12|6",
				"Region 总计|7|93.5|3.142857142857143"), rows(p, url));
	}
}
