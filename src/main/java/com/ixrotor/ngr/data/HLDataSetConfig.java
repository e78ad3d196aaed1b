/*
 * Holds a wrapped real data set configuration plus the extra requests that HLDataSetFactory
 * applies around it: bit flags for what the real source supports and what the caller wants, a row
 * window and row limit, filters, group and aggregate columns, a database type, and parameter,
 * macro and alias maps. The factory compares supportFlag with action to decide which of pick,
 * filter and aggregate the real query does, and leaves the rest to DataSetProcessor. The class
 * only stores values, and its setters keep the given maps rather than copying them.
 */
package com.ixrotor.ngr.data;

import com.runqian.report4.usermodel.DataSetConfig;
import com.ixrotor.commqry.model.Filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义数据集配置
 */
public class HLDataSetConfig extends DataSetConfig {
	/**
	 * 数据源支持抽取功能
	 */
	public static final int FLAG_PICK = 1;
	/**
	 * 数据源支持过滤功能
	 */
	public static final int FLAG_FILTER = 2;
	/**
	 * 数据源支持聚合功能
	 */
	public static final int FLAG_AGGREGATE = 4;

	/**
	 * The factory runs this configuration through its own factory, so it must be set before
	 * createDataSet; its SQL and row settings are rewritten there in place.
	 */
	private DataSetConfig realDataSetConfig = null;// 真实的数据集配置信息
	/**
	 * Flag bits combine by OR; for example, 3 means pick and filter but not aggregate.
	 */
	private int supportFlag = 0;// 支持功能标志
	/**
	 * Uses the same bits; the factory XORs out the bits the real source handles, and whatever is
	 * left goes to DataSetProcessor.
	 */
	private int action = 0;// 存放请求的动作
	/**
	 * The begin and end rows are copied as strings into the real configuration when picking is
	 * done at the source.
	 */
	private int beginRow = 0;
	private int endRow = 0;
	/**
	 * Defaults to -1. The factory cuts the result to 0 or 1 rows for those two values; any other
	 * value sets the real SQL end row to limit - 1, so 10 gives "9".
	 */
	private int limit = -1;

	/**
	 * Keys are macro names whose values become built conditions; the keys "DAUC", "anyMacro" and
	 * "specialFilter" also steer the factory.
	 */
	private Map<String, List<Filter>> filter = null;
	private List<String> groupCols = null;
	/**
	 * Maps a column name to an aggregate function name; for example, amount → sum gives
	 * "sum(amount) AS <alias>".
	 */
	private Map<String, String> sumCols = null;
	private Map<String, Integer> colTypes = null;
	private int dbType = 10;
	/**
	 * Each entry becomes a report parameter, and an empty string is turned into null.
	 */
	private Map<String, Object> paramsMap = new HashMap<String, Object>();
	/**
	 * Applied after the aggregate macros and with empty strings turned into null, so an entry here
	 * with the same name overrides them.
	 */
	private Map<String, String> macroMap = new HashMap<String, String>();
	/**
	 * Maps a column name to the alias used after AS in the select list and when renaming result
	 * columns.
	 */
	private Map<String, String> fieldAliasMap = new HashMap<String, String>();

	public Map<String, Object> getParamsMap() {
		return paramsMap;
	}

	public void setParamsMap(Map<String, Object> paramsMap) {
		this.paramsMap = paramsMap;
	}

	/**
	 * 返回支持特性标志位<br>
	 * FLAG_PICK : 是否支持抽取<br>
	 * FLAG_FILTER : 是否支持过滤<br>
	 * FLAG_AGGREGATE : 是否支持汇总<br>
	 */
	public int getSupportFlag() {
		return supportFlag;
	}

	/**
	 * 设置支持的特性<br>
	 * 参见supportFlag
	 */
	public void setSupportFlag(int flag) {
		supportFlag = flag;
	}

	/**
	 * 获取期望对数据集进行的动作<br>
	 * FLAG_PICK<br>
	 * FLAG_FILTER<br>
	 * FLAG_AGGREGATE
	 */
	public int getAction() {
		return action;
	}

	/**
	 * 设置期望对数据集进行的动作<br>
	 * 参见getAction
	 */
	public void setAction(int action) {
		this.action = action;
	}

	/**
	 * 获取真实数据集配置信息
	 */
	public DataSetConfig getRealDataSetConfig() {
		return realDataSetConfig;
	}

	/**
	 * 设置真实数据集配置信息
	 */
	public void setRealDataSetConfig(DataSetConfig dsc) {
		realDataSetConfig = dsc;
	}

	/**
	 * 获取抽取的起始行
	 */
	public int getBeginRow() {
		return beginRow;
	}

	/**
	 * 设置抽取的起始行
	 */
	public void setBeginRow(int beginRow) {
		this.beginRow = beginRow;
	}

	/**
	 * 获取抽取的终止行
	 */
	public int getEndRow() {
		return endRow;
	}

	/**
	 * 设置抽取的终止行
	 */
	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	/**
	 * 获取数据集期望过滤条件
	 */
	public Map<String, List<Filter>> getFilter() {
		return filter;

	}

	/**
	 * 设置对数据集的过滤信息<br>
	 * 参见Filter.java的属性定义
	 */
	public void setFilter(Map<String, List<Filter>> filter) {
		this.filter = filter;
	}

	/**
	 * 获取数据集分组字段
	 */
	public List<String> getGroupCols() {
		return groupCols;
	}

	/**
	 * 设置数据集汇总分组字段
	 */
	public void setGroupCols(List<String> groupCols) {
		this.groupCols = groupCols;
	}

	/**
	 * 获取数据集汇总列与汇总方法
	 */
	public Map<String, String> getSumCols() {
		return sumCols;
	}

	/**
	 * 设置数据集汇总列与汇总方法
	 */
	public void setSumCols(Map<String, String> sumCols) {
		this.sumCols = sumCols;
	}

	/**
	 * 获取数据集工厂类类名
	 */
	public String getFactoryClass() {
		// Makes the engine build data sets for this configuration through HLDataSetFactory.
		return com.ixrotor.ngr.data.HLDataSetFactory.class.getName();
	}

	public byte[] serialize() throws IOException {
		return super.serialize();
	}

	public void fillRecord(byte[] data) throws IOException, ClassNotFoundException {
		super.fillRecord(data);
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	/**
	 * 获取字段类型字典,Map<字段名,字段类型>
	 */
	public Map<String, Integer> getColTypes() {
		return colTypes;
	}

	/**
	 * 设置字段类型字典，Map<字段名,字段类型>
	 */
	public void setColTypes(Map<String, Integer> colTypes) {
		this.colTypes = colTypes;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public Map<String, String> getFieldAliasMap() {
		return fieldAliasMap;
	}

	public void setFieldAliasMap(Map<String, String> fieldAliasMap) {
		this.fieldAliasMap = fieldAliasMap;
	}

	public Map<String, String> getMacroMap() {
		return macroMap;
	}

	public void setMacroMap(Map<String, String> macroMap) {
		this.macroMap = macroMap;
	}
}
