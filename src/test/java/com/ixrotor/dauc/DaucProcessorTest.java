/*
 * Checks where DaucProcessor.addMacroToSQL puts its ${duac_filter_PREFIX_TABLE} macros, PREFIX
 * being the second argument.
 */
package com.ixrotor.dauc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DaucProcessorTest {

	@Test
	public void macrosGoBeforeTheExistingPredicateOrClause() {
		// Each outer table gets one macro, named by the table and not its alias, and the macros
		// are joined by and ahead of the old predicate.
		assertEquals("select * from a x,b where ${duac_filter_ODB_a} and ${duac_filter_ODB_b} and 1=1",
				DaucProcessor.addMacroToSQL("select * from a x,b where 1=1", "ODB"));
		assertEquals("select city,sum(amount) from sales where ${duac_filter_DS_sales} group by city",
				DaucProcessor.addMacroToSQL("select city,sum(amount) from sales group by city", "DS"));
		// With no where clause, one is added before order by or group by, or at the end of the
		// text.
		assertEquals("select * from sales s where ${duac_filter_DS_sales} order by year",
				DaucProcessor.addMacroToSQL("select * from sales s order by year", "DS"));
		assertEquals("select * from sales where ${duac_filter_DS_sales}",
				DaucProcessor.addMacroToSQL("select * from sales", "DS"));
	}

	@Test
	public void mixedCaseKeywordsAndAWhereInASubquery() {
		// Where is found in any case and written back lower-case, other keywords keep their case,
		// and only the outer where takes macros.
		assertEquals("Select * From sales where ${duac_filter_DS_sales} and 1=1",
				DaucProcessor.addMacroToSQL("Select * From sales Where 1=1", "DS"));
		assertEquals("select * from sales where ${duac_filter_DS_sales} and city in (select city from vip where level=1)",
				DaucProcessor.addMacroToSQL("select * from sales where city in (select city from vip where level=1)", "DS"));
	}
}
