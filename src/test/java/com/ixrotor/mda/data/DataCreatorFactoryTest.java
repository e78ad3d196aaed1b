/*
 * Checks that the class named by the system property conf_mda_dataCreator supplies a fast report's
 * rows in place of a table read. The test writes a header-first CSV file where the demo creator
 * reads it, sets the property, runs sele and then tile on one processor, and checks the grand
 * total cells. clear removes both the property and the file after each test, so no other test sees
 * them.
 */
package com.ixrotor.mda.data;

import static org.junit.Assert.assertEquals;

import com.ixrotor.mda.engine.fast.FastReportTestSupport;
import com.ixrotor.mda.processor.ProcessorFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;

public class DataCreatorFactoryTest {

	// DataCreatorDemo's fixed path, a plain file name in the working directory off Windows.
	private final File demoFile = new File("D:\\MEWorkspace\\FastPivot_Demo\\WebRoot\\test.txt");

	@After
	public void clear() {
		System.clearProperty("conf_mda_dataCreator");
		demoFile.delete();
	}

	@Test
	public void aFastSeleTakesItsRowsFromTheCreatorNamedInTheSetting() throws Exception {
		Files.write(demoFile.toPath(), Arrays.asList("$$rowno,Region,City,Product,Amount,Qty", "1,North,Beijing,Tea,10.50,1",
				"2,North,Beijing,Rice,4.50,3", "3,South,Changsha,Tea,5.00,2"), StandardCharsets.UTF_8);
		System.setProperty("conf_mda_dataCreator", "com.ixrotor.mda.data.impls.DataCreatorDemo");
		MDAProcessor p = ProcessorFactory.newInstance(FastReportTestSupport.XML);
		// No table is read: the creator gives the rows.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dataCreatorDemo", "sa", "")) {
			// sele sets up the session that the tile command then reads, so it must come first.
			p.process("sele;;;;;1", conn, new HashMap<String, Object>());
			JSONArray cells = p.process("tile;0,0,0,0;false", conn, new HashMap<String, Object>()).getJSONArray("data");
			// The grand total row is last: its Product count, Amount sum and Qty average.
			int n = cells.length();
			assertEquals("Region 总计", cells.getJSONObject(n - 5).get("v"));
			// 3 rows, Amount 10.50 + 4.50 + 5.00 = 20, and Qty (1 + 3 + 2) / 3 = 2.
			assertEquals("3|20|2", FastReportTestSupport.number(cells.getJSONObject(n - 3).get("v") + "|"
					+ FastReportTestSupport.number(cells.getJSONObject(n - 2).get("v").toString()) + "|"
					+ FastReportTestSupport.number(cells.getJSONObject(n - 1).get("v").toString())));
		}
	}
}
