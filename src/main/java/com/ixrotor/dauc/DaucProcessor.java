/*
 * Rewrites a SQL query so that it carries one data-permission filter macro for each table in its
 * FROM clause. addMacroToSQL runs four steps in order: it cuts out the FROM clause, reduces that
 * clause to bare table names, joins one macro per table with "and", and splices the result into
 * the query. Both the cutting and the splicing look for the first keyword found, tested in the
 * order where, group by, order by. If none is present, the rest of the query after "from" is taken
 * and the condition is appended at the end.
 */
package com.ixrotor.dauc;

import com.ixrotor.mda.utils.SQLCaseUtils;

import java.util.HashMap;
import java.util.Map;

/** 
 * <b>MDA数据权限集成处理器</b>
 */
public abstract class DaucProcessor {

	/**
	 * Prints sample splits, plus the rewritten form of a three-table query for data source "ODB".
	 */
	public static void main(String[] sss) {
		System.out.println("sss WHERE ddd".split("where|WHERE")[1]);
		System.out.println("sss".split("\\s+")[0]);
		System.out.println(addMacroToSQL("select * from demo_salesday dsy,orders 订单,testTable 测试表 where 1=1 order by ggggggggggg", "ODB"));
	}

	/**
	 * Builds an empty map and returns it unchanged, so callers always get zero entries.
	 */
	public static Map<String,String> getMacroValueForDauc(String userID) {
		Map<String,String> rlt = new HashMap<String,String>();
		
		return rlt;
	}
	

	/**
	 * <b>向SQL语句追加duac的相关宏
	 * @param sql
	 * @param dataSourceName
	 */
	public static String addMacroToSQL(String sql,String dataSourceName) {
		String rlt = "" ;
		// For the query in main, this yields " demo_salesday dsy,orders 订单,testTable 测试表 ", the
		// text between "from" and "where".
		String tableStr = extractFromClause(sql) ;
		String[] tableArray = splitTables(tableStr) ;
		String marcoStr = buildMacroCondition(dataSourceName,tableArray) ;
		rlt = addMacroCondition(sql,marcoStr) ;
		return rlt;
	}

	private static String buildMacroCondition(String dataSourceName,String[] tableArray) {
		//${duac_filter_${数据源}_${表名1}} and ${duac_filter_${数据源}_${表名1}}
		StringBuffer rlt = new StringBuffer() ;
		int length = tableArray.length ;
		for (int i = 0 ; i < length ; i++) {
			rlt.append("${duac_filter_") ;
			rlt.append(dataSourceName) ;
			rlt.append("_") ;
			rlt.append(tableArray[i]) ;
			// Only the last table closes without " and ", so three tables give
			// "${duac_filter_ODB_demo_salesday} and ${duac_filter_ODB_orders} and
			// ${duac_filter_ODB_testTable}".
			if (i == length-1) {
				rlt.append("}") ; 
			} else  {
				rlt.append("} and ") ;
			}
		}
		return rlt.toString() ;
	}
	
	private static String addMacroCondition(String sql,String condition) {
		String rlt = "" ;
		if (hasWhere(sql)) {
			// The limit of 2 splits at the first "where" only, so later occurrences stay in
			// temp[1]. The macros then sit in front of the old conditions, giving "where <macros>
			// and 1=1 order by ...".
			String[] temp = sql.split("(?i)where", 2) ;
			rlt = temp[0] + "where "+ condition + " and" + temp[1] ;
		} else if (hasGroupBy(sql)) {
			String[] temp = sql.split("(?i)group by") ;
			rlt = temp[0] + "where "+ condition + " group by" + temp[1] ;
		} else if (hasOrderBy(sql)) {
			String[] temp = sql.split("(?i)order by") ;
			rlt = temp[0] + "where "+ condition + " order by" + temp[1] ;
		} else {
			rlt = sql + " where "+ condition ;
		}
		return rlt ;
	}
	
	private static String[] splitTables(String tableStr) {
		String[] rlt = tableStr.trim().split(",") ;
		for (int i = 0 ; i < rlt.length; i++){
			// Keeps the first whitespace-separated token, which drops any alias: "orders 订单"
			// becomes "orders".
			rlt[i] = rlt[i].trim().split("\\s+")[0] ;
		}
		return rlt;
	}
	
	private static String extractFromClause(String sql) {
		String rlt = "" ;
		if (hasWhere(sql)) {
			rlt = sql.split("(?i)from")[1] ;
			rlt = rlt.split("(?i)where")[0] ;
		} else if (hasGroupBy(sql)) {
			rlt = sql.split("(?i)from")[1] ;
			rlt = rlt.split("(?i)group by")[0] ;
		} else if (hasOrderBy(sql)) {
			rlt = sql.split("(?i)from")[1] ;
			rlt = rlt.split("(?i)order by")[0] ;
		} else {
			rlt = sql.split("(?i)from")[1] ;
		}
		return rlt ;
	}
	
	private static boolean hasWhere(String sql) {
		//英文关键字大小写不敏感，使用SQLCaseUtils方法。
		boolean rlt = SQLCaseUtils.toLowerCase(sql).contains("where");
		return rlt ;
	}
	
	private static boolean hasGroupBy(String sql) {
		boolean rlt = sql.toLowerCase().contains("group by") ;
		return rlt ;
	}
	
	private static boolean hasOrderBy(String sql) {
		boolean rlt = sql.toLowerCase().contains("order by") ;
		return rlt ;
	}
}
