package com.ixrotor.mda.vo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DataStructureTest {

	// a 4 x 4 block of one measure, cell (x, y) holding "xy"
	private static DataStructure block() {
		Object[][][] data = new Object[4][4][1];
		for (int x = 0; x < 4; x++) {
			for (int y = 0; y < 4; y++) {
				data[x][y][0] = "" + x + y;
			}
		}
		DataStructure ds = new DataStructure();
		ds.setData(data);
		return ds;
	}

	@Test
	public void deletingListedRowsAndColumnsRemovesExactlyThose() {
		// listed from the last index down, as the SQL session's collapse lists them
		DataStructure ds = block();
		ds.delRows(Arrays.asList(3, 1));
		ds.delCols(Arrays.asList(2, 0));
		Object[][][] data = ds.getData();
		assertEquals("01,03,21,23", data[0][0][0] + "," + data[0][1][0] + "," + data[1][0][0] + "," + data[1][1][0]);
		assertEquals(2, data.length);
		assertEquals(2, data[0].length);
	}
}
