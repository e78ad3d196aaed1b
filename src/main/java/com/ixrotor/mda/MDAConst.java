/*
 * Holds shared constants: MDA error codes, MDX keywords, the fully qualified class names of the
 * max, min, sum, avg and count measure functions, a data source name, a limit of 30 on member
 * count, and two marker strings.
 */
package com.ixrotor.mda;

public class MDAConst {
	//运行错误
	public static final String ERROR_0001 = "MDA-0001" ;
	//配置错误
	public static final String ERROR_0002 = "MDA-0002" ;
	
	public static final String MDX_SELECT = "SELECT" ;
	
	public static final String MDX_FROM = "FROM" ;
	
	public static final String MDX_COLUMNS = "ON COLUMNS" ;
	
	public static final String MDX_ROWS = "ON ROWS" ;
	
	public static final String MDX_WHERE = "WHERE" ;
	
	public static final String MDX_CROSSJOIN = "CROSSJOIN" ;
	
	public static final String MDX_UNION = "UNION" ;
	
	public static final String MDX_MEASURES =  "[MEASURES]" ;
	
	/**
	 * Fully qualified class names, kept as strings rather than class references.
	 */
	public static final String MEASURES_MAX = "com.ixrotor.mda.measurefuncs.MaxMeasureFunction" ;
	
	public static final String MEASURES_MIN = "com.ixrotor.mda.measurefuncs.MinMeasureFunction" ;
	
	public static final String MEASURES_SUM = "com.ixrotor.mda.measurefuncs.SumMeasureFunction" ;
	
	public static final String MEASURES_AVG = "com.ixrotor.mda.measurefuncs.AvgMeasureFunction" ;
	
	public static final String MEASURES_COUNT = "com.ixrotor.mda.measurefuncs.CountMeasureFunction" ;
	
	public static final String DATASOURCE_NAME = "rqmdasource" ;
	
	//最大成员个数
	public static final int DIMLENGTH_MAX = 30 ;
	
	/**
	 * Marker values. The text "EMPTY_STRING" is the constant's value, not an empty string.
	 */
	public static final String EMPTY_STRING = "EMPTY_STRING" ;
	
	public static final String NULL_STRING = "NULL" ;
}
