/*
 * Base context shared across one analysis. It holds a JDBC connection plus the row and column
 * header structures, the measure data and a name-to-integer map, all of which subclasses or
 * callers fill in.
 */
package com.ixrotor.mda;

import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;

import java.sql.Connection;
import java.util.Map;

public abstract class MDAContext {

	private Connection conn ;
	
	//列方向维成员
	public HeaderStructure colDimData = null;
	
	//横方向维成员
	public HeaderStructure rowDimData = null;
	
	public DataStructure measureData = null;
	
	public Map<String,Integer> lastDimDataMaps;
	
	
	public Connection getConnection() {
		return conn ;
	}
	
	public void setConection(Connection conn ) {
		this.conn = conn ;
	}
	
}
