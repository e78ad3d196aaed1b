/*
 * Answers a "sele" command directly over JDBC and leaves the result in the context rather than
 * returning it. queryData loads the ordered member list of one row dimension and one column
 * dimension from the table's _DIM companion table into ctx.rowDimData and ctx.colDimData. It then
 * runs one grouped aggregate query, and fillData places each result row into a row by column by
 * measure array stored in ctx.measureData. The member lists must be loaded before fillData,
 * because the array sizes and cell positions come from them.
 */
package com.ixrotor.mda.engine;

import com.ixrotor.common.log.Logger;
import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.domain.Command;
import com.ixrotor.mda.exception.MDAException;
import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class JAVAEngine implements MDAEngine {
	/**
	 * 计算指定指令
	 */
	public JSONObject calc(Command command, MDAContext ctx) {
		// calc returns null in every case; callers read the outcome from ctx.
		if("sele".equals(command.getKey())){
			queryData(command,ctx);
		}else if("expa".equals(command.getKey())){
			
		}
			return null;
	}
	
	/**
	 * 查询数据
	 * @param command
	 * @param ctx
	 */
	public void queryData(Command command, MDAContext ctx){
		Connection conn = ctx.getConnection();
		int rowDimNum = 0, colDimNum = 0;
		PreparedStatement ps = null;
	    ResultSet rs  = null;
		String table = command.getTable();
		String rowDim = command.getDimensions1();
		// Only the first name of each dimension list is used: "region,city" becomes "region".
		rowDim = rowDim.split(",", -1)[0];
		String colDim = command.getDimensions2();
		colDim = colDim.split(",", -1)[0];
		String measures = command.getMeasures();
		JSONObject whereEx = command.getConditions();
		try {
			Date dt = new Date();
			rowDimNum = loadDimData(ctx.rowDimData,conn, table, rowDim, whereEx);
			colDimNum = loadDimData(ctx.colDimData,conn, table, colDim, whereEx);
			java.util.Date dt2 = new java.util.Date();
			System.out.println("设置行列维度使用时间："+(dt2.getTime() - dt.getTime()));
			String[] mea = measures.split(",");
			int meaNum = mea.length;
			dt = new Date();
			// Select columns are the measures, then the row dimension, then the column dimension;
			// fillData reads values by these positions.
			String sql = buildSql(table, rowDim + "," + colDim, mea, meaNum,whereEx);
			Logger.debug("sql:>" + sql);
			ps = conn.prepareStatement(sql);
		    rs = ps.executeQuery();
		    dt2 = new Date();
			System.out.println("数据读取时间："+(dt2.getTime() - dt.getTime()));
			dt = new Date();
			fillData(rowDimNum, colDimNum, rs, meaNum,ctx.colDimData,ctx.rowDimData,ctx.measureData);
			setMeasureInfo(ctx.measureData, table, measures, meaNum, whereEx);
			dt2 = new Date();
			System.out.println("数据保存使用时间："+(dt2.getTime() - dt.getTime()));
		} catch (Throwable e) {
			e.printStackTrace();
			throw new MDAException(e.getMessage());
		}finally{
			try {
				if(rs != null) rs.close();
				if(ps != null) ps.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 设置度量的值
	 * @param measureData
	 * @param table
	 * @param measures
	 * @param meaNum
	 * @param whereEx
	 */
	private void setMeasureInfo(DataStructure measureData, String table,
			String measures, int meaNum, JSONObject whereEx) {
		measureData.setMeaNum(meaNum);
		measureData.setMeasures(measures);
		measureData.setConditions(whereEx);
		measureData.setTable(table);
	}

	private void fillData(int rowDimNum, int colDimNum, ResultSet rs,
			int meaNum,HeaderStructure colDimData,HeaderStructure rowDimData,DataStructure measureData) throws SQLException {
		String[] rowDims = rowDimData.getValues();
		String[] colDims = colDimData.getValues();
		int tmpRow = rowDimData.getDims().split(",").length;
		int tmpCol = colDimData.getDims().split(",").length;//列维度个数
		// Cells with no matching result row stay null; filled cells hold Float values from
		// getFloat, which gives 0 for SQL NULL.
		Object[][][] data = new Object[rowDimNum][colDimNum][meaNum];
		int row = 0, col = 0, temp = 0;
		// Example: row members [East, West], column members [2010, 2011] and meaNum 2; the result
		// row (5.0, 7.0, West, 2011) is found at row 1, column 1, so data[1][1] becomes {5.0,
		// 7.0}.
		while (rs.next()) {
			temp = row;
			// Searching from the previous row index means rows that arrive in member order match
			// at once; when the row changes, the column search restarts at 0.
			row = findDimIndex(rowDimNum, rs, meaNum, rowDims, 1, row);
			if (temp != row)
				col = 0;
			// The column value sits after the measures and the tmpRow row columns; tmpRow is 1
			// here, because queryData passes a single row name.
			col = findDimIndex(colDimNum, rs, meaNum + tmpRow, colDims, 1, col);
			if (row < 0 || col < 0) {// a value that is no member has no cell
				row = col = 0;
				continue;
			}
			for (int i = 0; i < meaNum; i++) {
				data[row][col][i] = rs.getFloat(i + 1);
			}
			// Stepping to the next column, wrapping to 0, lets the next result row of the same
			// member match in one step when columns arrive in order.
			if (++col >= colDimNum)
				col = 0;
		}
		measureData.setData(data);
	}

	/**
	 * Reads the value at 1-based column meaNum + 1, joined by commas with the tmp - 1 following
	 * columns, and searches dims circularly from index for an equal entry. Example: dims [A, B,
	 * C], index 2 and value B checks C, then A, then B, and returns 1; after dimNum misses it
	 * returns -1.
	 */
	private int findDimIndex(int dimNum,ResultSet rs,int meaNum,String[] dims,int tmp,int index) throws SQLException {
		String temp = rs.getString(meaNum + 1);// 当前维度值
		int t = 0;
		for (int i = 1; i < tmp; i++) {
			temp += "," + rs.getString(meaNum + i + 1);
		}
		while (!temp.equals(dims[index]) && t < dimNum) {
			index++;
			if (index >= dimNum)
				index = 0;
			t++;
		}
		return t < dimNum ? index : -1;
	}
	
	private String buildSql(String table, String dims, String[] mea,int meaNum,JSONObject where) throws Exception{
		Iterator iter;
		String sql = "select ";
		sql = appendMeasures(mea, meaNum, sql,dims);
		sql += " from " + table;
		boolean firstCondition = true;
		// A null where adds no condition; keys are ignored and each value is appended as a raw SQL
		// condition joined by "and". Example: measures [sum(a), sum(b)], dims "region,year" and
		// where {"r": "region='East'"} give "select sum(a),sum(b),region,year from T where
		// region='East' Group by region,year".
		if(where != null){
			iter = where.keys();
			while(iter.hasNext()){
				if(firstCondition){
					firstCondition = false;
					sql += " where "+where.getString(iter.next().toString());
				}else{
					sql += " and " + where.getString(iter.next().toString());
				}
			}
		}
		sql += " Group by " + dims;
		return sql;
	}

	private String appendMeasures(String[] mea, int meaNum, String sql,String dims) {
		for(int i = 0; i < meaNum; i ++){
			if(i > 0){
				sql += ",";
			}
			sql += mea[i];
		}
		sql += ","+dims;
		return sql;
	}
	
	/**
	 * The returned count sizes one dimension of the data array in fillData.
	 */
	private int loadDimData(HeaderStructure dimData,Connection conn,String table,String dim,JSONObject whereEx) throws Throwable{
		String[] dims = getDimData(table, dim, conn,whereEx);	//查询维度值
		dimData.setValues(dims);
		dimData.setLength(dims.length);
		dimData.setDims(dim);
		return dims.length;
	}

	/**
	 * 取得维度组合数，即各维度层级数的乘积
	 * @param table
	 * @param group
	 * @param conn
	 * @return
	 * @throws Throwable
	 */
	public int getDataDimNum(String table, String group, Connection conn)throws Throwable{
		int dimNum = 0;
		String[] temp = group.split(",");
		ResultSet rs ;
		String sql = "select \"LENLEVEL\" from "+table+"_prop where \"COLNAME\" in (?";
		for(int i = 1 ; i < temp.length; i ++){
			sql += ",?";
		}
		sql += ")";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for(int i = 0; i < temp.length; i ++){
				ps.setString(i + 1, temp[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				if(dimNum == 0)
					dimNum = rs.getInt(1);
				else
					dimNum *= rs.getInt(1);
			}
		} finally {
			ps.close();// also closes rs
		}
		return dimNum;
	}
	
	/**
	 * 取得数据库的维度数据,先取的每一个维度的数据:如地区：华东、华西、华南等数据
	 * 然后，将各维度的值做笛卡尔积组合，主维度在前，如地区和时间组合时，应有的维度值有：华东,2010、华东,2011、华南,2010、华南,2011等
	 * @param table
	 * @param group
	 * @param conn
	 * @param whereEx
	 * @return
	 * @throws Throwable
	 */
	public String[] getDimData(String table,String group,Connection conn,JSONObject whereEx) throws Throwable{
		String[] temp = group.split(",");
		List<List<String>> tv = queryDimValues(table, temp, conn, whereEx);
		return combineDimValues(tv);
	}

	/**
	 * tv must hold at least one list; with a single list, as queryDimValues returns, its values
	 * come back unchanged and in order.
	 */
	private String[] combineDimValues(List<List<String>> tv) {
		List<String> tl = tv.get(0);
		for(int i = 1; i < tv.size(); i++){
			List<String> templ = new ArrayList<String>();
			for(int t = 0 ; t < tl.size(); t++){
				for(int j = 0; j < tv.get(i).size(); j ++){
					String str = tl.get(t)+","+tv.get(i).get(j) ;
					templ.add(str);
				}
			}
			tl = templ;
		}
		String[] values = new String[tl.size()];
		for(int t = 0; t < tl.size(); t++){
			values[t] = tl.get(t);
		}
		return values;
	}
	
	/**
	 * 查询维度的具体值，只查询第一个维度
	 * @param temp
	 * @param conn
	 * @param whereEx
	 * @return
	 * @throws Exception
	 */
	private List<List<String>> queryDimValues(String table,String[] temp,Connection conn,JSONObject whereEx) throws Exception{
		String sql = "select DIM_VALUE from " + table + "_DIM where DIM_NAME=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		String tmp = null;
		List<List<String>> tv = new ArrayList<List<String>>();
		try {
			// Only the first dimension name is queried, so tv holds exactly one list.
			for (int i = 0; i < 1; i ++){
				if(whereEx != null && whereEx.has(temp[i])){
					tmp = whereEx.getString(temp[i]).toString();
				}
				String sqltemp = sql;
				if (tmp != null) {
					// replaceAll treats the dimension name as a regular expression and rewrites it
					// to DIM_VALUE, so a condition such as "region='East'" for region filters the
					// member table as "DIM_VALUE='East'".
					tmp = tmp.replaceAll(temp[i], "DIM_VALUE");
					sqltemp += " and (" + tmp + ")";
				}
				// ORDER BY ID fixes the member order, which sets each member's array position in
				// fillData.
				sqltemp += " ORDER by ID";
				ps = conn.prepareStatement(sqltemp);
				ps.setString(1, temp[i]);
				rs = ps.executeQuery();
				List<String> ls = new ArrayList<String>();
				while(rs.next()){
					String value = rs.getString(1);
					ls.add(value);
				}
				tv.add(ls);
			}
		} finally {
			if(rs != null) rs.close();
			if(ps != null) ps.close();
		}
		return tv;
	}
	
}
