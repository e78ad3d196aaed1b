/*
 * Serves as the abstract base for turning a report's dom4j document into an HLDataSetConfig.
 * Subclasses implement build and the parse hooks, each reading one aspect of the root element, and
 * may store the results through the map setters. Row bounds, record maximum and limit come from
 * mda.properties, which each constructor loads into a static table, and a non-blank ReadConfInfo
 * value takes precedence over it. Filter SQL registers each ? through bind into condParams.
 * addCondParams then declares those ? marks on the SQL dataset, and putCondParams supplies their
 * values under the same indexed names, so both must run over the same, unchanged list.
 */
package com.ixrotor.mda.datasetconfigbuilder;

import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.ngr.data.HLDataSetConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * DataSet配置构造器 基类
 * 
 */
public abstract class DataSetConfigBuilder {
	// 定义报表类型
	public static final int REPORT_TYPE_GROUP = 1;// 分组表
	/**
	 * parseReportType yields 1 for a fastreport root, 2 for a pivot root and 0 for any other root
	 * name.
	 */
	public static final int REPORT_TYPE_CROSS = 2;// 复合表

	// 数据集中空值的默认替代值
	public static final String DEFAULT_NULL_VALUE_DIM  = "未知";// 维度列默认值
	public static final String DEFAULT_NULL_VALUE_MEASURE  = "";// 度量列默认值

	/**
	 * Starts at 0, which matches neither report-type constant, until setReportType is called.
	 */
	protected int reportType = 0;

	/** 筛选值参数名前缀：筛选条件中的第 i 个 ? 绑定参数 COND_PARAM + i */
	protected static final String COND_PARAM = "_mda_cond_";

	/** 筛选条件中各 ? 的绑定值 {类型(见 Types), 值文本}，按 ? 在 SQL 中的次序 */
	protected List<Object[]> condParams = new ArrayList<Object[]>();

	/**
	 * 记下一个 ? 的绑定值（类型见 Types），返回 "?"
	 */
	protected static String bind(List<Object[]> binds, int type, String value) {
		// The type is narrowed to a Byte because addCondParams casts element 0 back to Byte, while
		// the value text is kept as a String. Each call appends, so a value's list position equals
		// the order in which the returned ? marks are written into the SQL.
		binds.add(new Object[] { (byte) type, value });
		return "?";
	}

	/** 筛选条件的 ? 依次登记为数据集参数，排在数据集自身参数之后 */
	protected void addCondParams(SQLDataSetConfig config) {
		for (int i = 0; i < condParams.size(); i++) {
			// The name carries the list index, e.g. the third bound ? becomes _mda_cond_2, which
			// is the same key putCondParams uses for its value.
			config.addParam(COND_PARAM + i, (Byte) condParams.get(i)[0]);
		}
	}

	/** 筛选条件各 ? 的值放入参数值表 */
	protected void putCondParams(Map<String, Object> map) {
		for (int i = 0; i < condParams.size(); i++) {
			// Values go in as their stored text, and an empty list adds nothing.
			map.put(COND_PARAM + i, condParams.get(i)[1]);
		}
	}

	/**
	 * These maps stay null until a setter stores one, and the setters keep the caller's map
	 * reference rather than a copy.
	 */
	protected Map<String, Integer> dataTypeMap = null;
	protected Map<String, String> fieldAliasMap = null;
	protected Map<String, String> aliasFieldMap = null;
	protected Map<String, String> orderTypeMap = null;
	protected Map<String, String> nullValueMap = null;
	protected Map<String, String> dispValueMap = null;

	
	/**
	 * volatile makes a newly assigned table visible to builders on other threads without locking.
	 */
	private static volatile Properties properties = null;
	
	/**
	 * Each construction reloads mda.properties from the classpath into a new table and only then
	 * makes it the static table shared by all builders, so a builder reading it never sees it half
	 * loaded. A read failure is only printed, and the parse methods fall back to their defaults for
	 * any key not loaded.
	 */
	public DataSetConfigBuilder(){
		Properties loaded = new Properties();
		try (InputStream in = DataSetConfigBuilder.class.getClassLoader().getResourceAsStream("mda.properties")) {
			loaded.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		properties = loaded;
	}

	/**
	 * 根据报表文档构造 HLDataSetConfig
	 * 
	 * @param doc 报表文档
	 * @param parent
	 * @return
	 */
	public abstract HLDataSetConfig build(Document doc, Map<String, Object> parent);

	protected int parseBeginRow() {
		int beginRow = 0;
		// A non-blank conf_mda_beginRow from ReadConfInfo overrides the beginRow property, and if
		// neither is set the result is 0. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		String beginRowStr = properties.getProperty("beginRow");
		String conf_mda_beginRow = ReadConfInfo.getPropery("conf_mda_beginRow");
		if(conf_mda_beginRow!=null && !"".equals(conf_mda_beginRow.trim())){
			beginRowStr = conf_mda_beginRow;
		}
		if (beginRowStr != null && !"".equals(beginRowStr)) {
			beginRow = Integer.parseInt(beginRowStr);
		}
		return beginRow;
	}

	protected int parseEndRow() {
		int endRow = 0;
		// Uses the same precedence as parseBeginRow: conf_mda_endRow wins over endRow, and the
		// default is 0.
		String endRowStr = properties.getProperty("endRow");
		String conf_mda_endRow = ReadConfInfo.getPropery("conf_mda_endRow");
		if(conf_mda_endRow!=null && !"".equals(conf_mda_endRow.trim())){
			endRowStr = conf_mda_endRow;
		}
		if (endRowStr != null && !"".equals(endRowStr)) {
			endRow = Integer.parseInt(endRowStr);
		}
		return endRow;
	}

	public int getMaxRecordCount() {
		// Defaults to 1000 when neither conf_mda_max nor max is set; e.g. conf_mda_max=500 returns
		// 500 whatever the property file says.
		int max = 1000;
		String maxStr = properties.getProperty("max");
		String conf_mda_max = ReadConfInfo.getPropery("conf_mda_max");
		if(conf_mda_max!=null && !"".equals(conf_mda_max.trim())){
			maxStr = conf_mda_max;
		}
		if (maxStr != null && !"".equals(maxStr)) {
			max = Integer.parseInt(maxStr);
		}
		return max;
	}

	public static int parseReportType(Document doc) {
		int type = 0;
		Element root = doc.getRootElement();
		String rootName = root.getName();
		// The root name is compared ignoring case, so <Pivot> and <PIVOT> both give
		// REPORT_TYPE_CROSS.
		if ("pivot".equalsIgnoreCase(rootName)) {
			type = REPORT_TYPE_CROSS;
		} else if (("fastreport".equalsIgnoreCase(rootName))) {
			type = REPORT_TYPE_GROUP;
		}
		return type;
	}


	/**
	 * 从配置中解析结果数目限制值
	 * 
	 * @return
	 */
	protected int parseLimit() {
		// -1 is returned when neither conf_mda_limit nor limit is set.
		int limit = -1;
		String limitStr = properties.getProperty("limit");
		String conf_mda_limit = ReadConfInfo.getPropery("conf_mda_limit");
		if(conf_mda_limit!=null && !"".equals(conf_mda_limit.trim())){
			limitStr = conf_mda_limit;
		}
		if (limitStr != null && !"".equals(limitStr)) {
			limit = Integer.parseInt(limitStr);
		}
		return limit;
	}
	/**
	 * Subclass hooks that each read one aspect of the report document's root element.
	 */
	protected abstract Map<String, Integer> parseDataTypeMap(Element root);
	protected abstract Map<String, String> parseOrderTypeMap(Element root);
	protected abstract Map<String, String> parseFieldAliasMap(Element root);
	protected abstract Map<String, String> parseAliasFieldMap(Element root);
	protected abstract Map<String, String> parseNullValueMap(Element root);
	protected abstract Map<String, String> parseDispValueMap(Element root);
	protected abstract int parseAction(Element root);
	protected abstract int parseSupportFlag(Element root);
	protected abstract Map<String, List<Filter>> parseFilter(Element root);
	protected abstract int parseDbType(Element root);
	protected abstract List<String> parseGroupCols(Element root);
	protected abstract Map<String, String> parseSumCols(Element root);
	protected abstract DataSetConfig parseRealDataSetConfig(Element root);

	/**
	 * Unlike the other hooks, this one also receives the HTTP request.
	 */
	protected abstract Map<String, Object> parseParamsMap(Element root, HttpServletRequest request);

	
	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public Map<String, Integer> getDataTypeMap() {
		return dataTypeMap;
	}

	public void setDataTypeMap(Map<String, Integer> dataTypeMap) {
		this.dataTypeMap = dataTypeMap;
	}

	public Map<String, String> getFieldAliasMap() {
		return fieldAliasMap;
	}

	public void setFieldAliasMap(Map<String, String> fieldMap) {
		this.fieldAliasMap = fieldMap;
	}

	public Map<String, String> getOrderTypeMap() {
		return orderTypeMap;
	}

	public void setOrderTypeMap(Map<String, String> orderTypeMap) {
		this.orderTypeMap = orderTypeMap;
	}

	public Map<String, String> getNullValueMap() {
		return nullValueMap;
	}

	public void setNullValueMap(Map<String, String> nullValueMap) {
		this.nullValueMap = nullValueMap;
	}

	public Map<String, String> getAliasFieldMap() {
		return aliasFieldMap;
	}

	public void setAliasFieldMap(Map<String, String> aliasFieldMap) {
		this.aliasFieldMap = aliasFieldMap;
	}

	public Map<String, String> getDispValueMap() {
		return dispValueMap;
	}

	public void setDispValueMap(Map<String, String> dispValueMap) {
		this.dispValueMap = dispValueMap;
	}
}
