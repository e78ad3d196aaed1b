/*
 * Checks ProcessorFactory.isZero, which answers in a JSON isZero field whether some row of a
 * registered data set makes an expression zero. Setup runs reg-sales.sql into the named in-memory
 * H2 database, and DB_CLOSE_DELAY=-1 keeps those rows after the loading connection closes.
 */
package com.ixrotor.mda.processor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * isZero over the registry's data set "amounts" (the 2024 rows of reg-sales.sql: amounts 2, 4, 8, 16).
 */
public class ProcessorFactoryIsZeroTest {

	@BeforeClass
	public static void loadRows() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:mdaRegistryTest;DB_CLOSE_DELAY=-1", "sa", "")) {
			conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/reg-sales.sql'");
		}
	}

	@Test
	public void answersWhetherSomeRowHasTheExpressionAtZero() throws Exception {
		// AMOUNT - 8 is zero on the 2024 row holding 8, so the answer is true.
		assertTrue(ProcessorFactory.isZero("regtest", "amounts", "AMOUNT - 8").getBoolean("isZero"));
		// 32 is a 2023 amount only
		assertFalse(ProcessorFactory.isZero("regtest", "amounts", "AMOUNT - 32").getBoolean("isZero"));
	}

	@Test
	public void anUnknownDataSourceAnswersTrue() throws Exception {
		// A data source name the registry does not know yields true, the same answer as a match.
		assertTrue(ProcessorFactory.isZero("nowhere", "amounts", "AMOUNT - 32").getBoolean("isZero"));
	}
}
