/*
 * Static helpers with no shared state that turn XML query trees and report4 DataSets into SQL
 * text, CSV-style lines and JSON cells. getSql assembles a SELECT statement from a dom4j element.
 * dataSet2Array and dataSet2Array2 flatten a DataSet into a header plus one entry per row,
 * applying aliases and null markers. addTargetField then appends computed columns:
 * findColumnIndexes and findColumnTypes record which column names occur in each target expression,
 * replaceColumnValues substitutes one row's values in the same order, and report4 Expression
 * evaluates the result. getRealData, sumData, divideData and compareData share the column type
 * codes 1 to 10; the remaining methods rewrite strings, such as display values, ${...} macros and
 * '=' to 'like'.
 */
package com.ixrotor.mda.utils;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Group;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.ixrotor.csv.CSVUtils;
import com.ixrotor.mda.MDAConst;
import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.MDADSContext;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class MDAUtil {

	@SuppressWarnings("unchecked")
	public static String getSql(Element ele) throws Exception{
		
		List<Element> tList = ele.elements("table");
		
		//返回sql字符串
		
		String sqlSSelect = "";//select字段
		String sqlOrder = "";
		String sqlTable = "";//table字段
		String sqlWhere = "";//where条件
		String sqlOr = "";
		String sqlExp = "";
		String sqlParam = "";
		String macros = "";
		
		List<String> aliasList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		List<String> isComputeList = new ArrayList<String>();
		List<String> widthList = new ArrayList<String>();
		
		// table节点 一条sql只能一个from
		for (int i = 0; i < tList.size(); i++) {
			Element tNel = tList.get(i);
			//获取name字段
			String name = tNel.attributeValue("name");
			sqlTable += name + ",";
			String macro = tNel.attributeValue("macro");
			macros += macro + ";";
			//select 节点
			List<Element> sList = tNel.elements("select");
			// temp is created anew for each table, so duplicate select fields are dropped only
			// within one table; the same field under two tables is kept twice.
			List<String> temp = new ArrayList<String>();
			for (int k = 0; k < sList.size(); k++) {
				Element selNel = sList.get(k);
				//获取field字段
				String field = selNel.attributeValue("field");
				if(!temp.contains(field)){
					temp.add(field);
					sqlSSelect += field + ",";
				}
			}
			//compute节点
			if (tNel.element("compute") != null){
				List<Element> cList = tNel.elements("compute");
				for (int f = 0; f < cList.size(); f++) {
					Element cNel = cList.get(f);
					nameList.add(cNel.attributeValue("exp"));
					isComputeList.add("yes");
					// Each compute element becomes "exp as alias," in a separate list that is
					// appended after the plain select fields.
					sqlExp += cNel.attributeValue("exp") + " as " + cNel.attributeValue("alias") + ",";
					aliasList.add(cNel.attributeValue("alias"));
					widthList.add(cNel.attributeValue("width") == "" ? "70" : cNel.attributeValue("width"));
				}
			}
			//order节点
			if (tNel.element("order") != null){
				List<Element> cList = tNel.elements("order");
				for (int f = 0; f < cList.size(); f++) {
					Element cNel = cList.get(f);
					sqlOrder += cNel.attributeValue("field") + " " + cNel.attributeValue("mode") + ",";
				}
			}
		}
		
		//condition节点
		//如果节点存在
		if (ele.element("condition") != null){
			//获取condition下面的and节点
			Element condition = ele.element("condition");
			@SuppressWarnings("unchecked") 
			List<Element> aList = condition.elements("and");
			for (int i = 0; i < aList.size(); i++) {
				Element aNel = aList.get(i);
				// A missing type attribute on an and element throws NullPointerException here, so
				// every and node must carry a type.
				if (aNel.attributeValue("type").equals("simple")) {
					//如果显示表达式为空，则不显示
					if("".equals(aNel.attributeValue("exp").trim())) 
						continue;
					//content内容根据Exp属性，设置where条件，不考虑content
					sqlWhere += " and " + aNel.attributeValue("exp");
				} else if (aNel.attributeValue("type").equals("complex")) {
					// For a complex condition, ors x=1 and y=2 build group " x=1 or y=2 or".
					// Cutting the last two characters then gives " and (  x=1 or y=2  ) ". With no
					// or children, group stays empty and the lastIndexOf check skips the clause.
					List<Element> oList = aNel.elements("or");
					String group = "";
					//拼接or条件
					for (int k = 0; k < oList.size(); k++) {
						Element oNel = oList.get(k);
						group += " " + oNel.attributeValue("exp") + " or";
					}
					if(group.lastIndexOf("or") > 0){
						sqlOr += " and ( " + group.substring(0, group.length() - 2) + " ) ";//去掉最后一个or
					}
				}
			}
		}
		//如果tree包含relation派生关系，需要在这里拼接
		if(ele.element("relation") != null){
			// The relation text is added before the accumulated or groups, so the final order is
			// simple conditions, then the relation, then the parenthesised or groups.
			sqlWhere += " and " + ele.elementTextTrim("relation");
		}
		if(sqlOr != "") {
			sqlWhere += sqlOr;
		}
		//parameters节点
		if(ele.element("parameters") != null) {
			Element params = ele.element("parameters");
			@SuppressWarnings("unchecked")
			List<Element> paramsList = params.elements("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element paNel = paramsList.get(f);
				//获取动态条件节点
				String desc = paNel.attributeValue("desc");// 参数描述
				String type = paNel.attributeValue("type");// 类型
				String defaultValue = paNel.attributeValue("defaultValue");//默认值
				String paramType = paNel.attributeValue("paramType");//参数的的类型，有相对时间参数和普通参数
				//拼接参数属性
				sqlParam += desc + "__" + type + "__" + defaultValue + "__" + paNel.getText().substring(1) + "__" + paramType + ",";
			}
		}
		// When compute expressions exist, the select list keeps its trailing comma so that it
		// joins directly with the expressions, e.g. "a,b," + "x as y". Without computes, that
		// trailing comma must be removed instead.
		if (sqlExp == "") {
			if(sqlSSelect.endsWith(",")){
				sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
			}
		} else {
			if (sqlExp.endsWith(",")){
				sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
			}
		}
		//去掉最后一个逗号如果有
		if (sqlParam.endsWith(",")){
			sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
		}
		if (sqlOrder.endsWith(",")){
			sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
		}
		if (sqlTable.endsWith(",")){
			sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
		}
		if (macros.endsWith(";")){
			macros = macros.substring(0, macros.length() - 1);
		}
		StringBuffer sql = new StringBuffer();
		// The "where 1=1" lets every collected condition begin with " and " without special-casing
		// the first one.
		sql.append("select ").append(sqlSSelect).append(sqlExp).append(" from ")
		.append(sqlTable).append(" where 1=1 ").append(sqlWhere);
		if(!"".equals(sqlOrder.trim())){
			sql.append(" order by ").append(sqlOrder);
		}
		return sql.toString();
	}
	/**
	 * 根据给定分隔符连接list
	 */
	public static String list2String(List<? extends Object> list, String separator) {
		if (separator == null)
			separator = ",";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).toString());
			if (i < list.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Like the two-argument form, but elements that are null, "" or the text "null" are written as
	 * nullValue. If nullValue is itself null, StringBuilder appends the four characters "null".
	 */
	public static String list2String(List<? extends Object> list,
			String separator, String nullValue) {
		if (separator == null)
			separator = ",";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			Object obj = list.get(i);
			if (obj == null || "".equals(obj) || "null".equals(obj)) {
				obj = nullValue;
			}
			sb.append(obj);
			if (i < list.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * Each element is passed through CSVUtils.format before joining. This differs from the ranged
	 * overload below, which appends raw toString values.
	 */
	public static String array2String(Object[] ss, String separator) {
		if (separator == null)
			separator = ",";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ss.length; i++) {
			sb.append(CSVUtils.format(ss[i].toString()));
			if (i < ss.length - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();

	}

	/**
	 * Joins ss[start] through ss[end-1]; end is exclusive. If start >= end, the result is "".
	 */
	public static String array2String(Object[] ss, int start, int end,
			String separator) {
		if (separator == null)
			separator = ",";

		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			sb.append(ss[i].toString());
			if (i < end - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();

	}

	/**
	 * 数据去重
	 * 
	 */
	public static String[] distinct(String[] data) {
		// Keeps the first occurrence of each value in input order, e.g. {b,a,b} gives {b,a}. The
		// contains check makes this quadratic in the array length.
		List<String> list = new ArrayList();
		for (int i = 0; i < data.length; i++) {
			if (!list.contains(data[i])) {
				list.add(data[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 数据去除 null 和""
	 * 
	 */
	public static String[] trim(String[] data) {
		// Drops null and "" entries but keeps whitespace-only strings such as " ".
		List<String> list = new ArrayList();
		for (int i = 0; i < data.length; i++) {
			if ((null != data[i]) && (!"".equals(data[i]))) {
				list.add(data[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 是否可以解析为float
	 * 
	 * @param data
	 * @return isFloat
	 */
	public static boolean isFloat(Object data) {
		if (data == null)
			return false;
		try {
			// Float.parseFloat also accepts forms like "NaN", "1e3" and "2f", so these count as
			// floats too.
			Float.parseFloat(data.toString());
			return true;
		} catch (NumberFormatException e) {

		}
		return false;
	}

	/**
	 * Prints column names, then each root-group row as its row number followed by data columns 1
	 * to getColCount(), to standard output.
	 */
	public static void print(DataSet ds) {
		System.out.println("===============数据集：===============");
		String[] colNames = ds.getColNames();
		for (int i = 0; i < colNames.length; i++)
			System.out.print("[" + colNames[i] + "],");
		System.out.println();
		for (int i = 0; i < ds.getRowCount(); i++) {
			Group group = ds.getRootGroup();
			Row row = group.getRow(i);

			System.out.print("[" + row.getRowNo() + "],");
			for (int j = 0; j < ds.getColCount(); j++) {
				System.out.print("[" + row.getData(j + 1) + "],");
			}
			System.out.println();
		}

		System.out.println("=====================================");
	}
	
	/**
	 * 去除 sql 中的过滤参数
	 * 
	 * @param sql
	 */
	public static String replaceMacroForSQL(String sql) {
		// Every ${...} span is replaced with the always-true condition 1=1, so a filter clause
		// stays valid SQL once its parameters are removed. For example, "where a=1 and ${p}"
		// becomes "where a=1 and 1=1".
		sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
		return sql;
	}

	/**
	 * 处理 dataset 中的 sql,主要处理制定 sql 中的动态参数变为 1=1
	 * 
	 * @param dsConfig
	 */
	public static void proMacroDataSetConfig(DataSetConfig dsConfig) {
		// Only CSQL and procedure configs have their SQL rewritten in place; any other
		// DataSetConfig type is left unchanged.
		if (dsConfig instanceof CSQLDataSetConfig) {
			String sql = ((CSQLDataSetConfig) dsConfig).getSQL();
			((CSQLDataSetConfig) dsConfig).setSQL(MDAUtil
					.replaceMacroForSQL(sql));
		} else if (dsConfig instanceof ProcDataSetConfig) {
			String sql = ((ProcDataSetConfig) dsConfig).getSQL();
			((ProcDataSetConfig) dsConfig)
					.setSQL(MDAUtil.replaceMacroForSQL(sql));
		}
	}

	/**
	 * 将string[]数据里的特殊字符替换未客户特定字符
	 *
	 * @param values
	 * @param originalValue
	 * @param targetValue
	 */
	public static String[] replaceString(String[] values, String originalValue,
			String targetValue) {
		// Replaces in place and returns the same array. String.replace is literal, so
		// originalValue is not treated as a regular expression. A null array or null entries are
		// passed through untouched.
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					values[i] = values[i].replace(originalValue, targetValue);
				}
			}
		}
		return values;
	}

	/**
	 * 通过map(结果集字段名,别名) 重命名数据集字段名
	 *
	 * @param names
	 * @param fieldAlias
	 */
	private static String[] applyAliases(String[] names,
			Map<String, String> fieldAlias) {
		// Writes aliases directly into the given array. Names with no entry, or with an empty
		// alias, keep their original text.
		for (int i = 0; i < names.length; i++) {
			String alias = fieldAlias.get(names[i]);
			if (alias != null && !"".equals(alias)) {
				names[i] = alias;
			}
		}
		return names;
	}

	/**
	 * Entry 0 is the comma-joined aliased header, e.g. "A,B". Each following entry is the row
	 * number followed by that row's formatted values, e.g. "1,x,y", so data lines have one more
	 * leading field than the header.
	 */
	public static String[] dataSet2Array(DataSet ds,
			Map<String, String> nullValues, Map<String, String> fieldAlias) {
		String[] objArr = new String[ds.getRowCount() + 1];
		String[] colNames = applyAliases(ds.getColNames(), fieldAlias);
		objArr[0] = "";
		for (int i = 0; i < colNames.length; i++) {
			objArr[0] += colNames[i];
			if (i < colNames.length - 1)
				objArr[0] += ",";
		}

		Group group = ds.getRootGroup();
		for (int i = 0; i < ds.getRowCount(); i++) {
			Row row = group.getRow(i);
			objArr[i + 1] = "" + row.getRowNo();
			for (int j = 1; j <= ds.getColCount(); j++) {
				Object value = row.getData(j);
				// A null cell becomes its nullValues entry or MDAConst.NULL_STRING, while an
				// empty-string cell becomes MDAConst.EMPTY_STRING, so the two cases are written as
				// different markers.
				if (value == null) {
					value = nullValues != null && nullValues.get(colNames[j]) != null ? nullValues.get(colNames[j]) : MDAConst.NULL_STRING;
				} else if ("".equals(value)) {
					value = MDAConst.EMPTY_STRING;
				}
				objArr[i + 1] += "," + CSVUtils.format(value.toString());
			}
		}
		return objArr;
	}

	/**
	 * A two-dimensional version of dataSet2Array. Row 0 holds the aliased titles, and each data
	 * row has the same length, with cell 0 set to the row number. Unlike dataSet2Array, nullValues
	 * must be non-null here, and lookups use the real column names rather than the aliases.
	 */
	public static String[][] dataSet2Array2(DataSet ds,
			Map<String, String> nullValues, Map<String, String> fieldAlias) {

		String[][] objArr = new String[ds.getRowCount() + 1][];

		String[] realNames = ds.getColNames();
		String[] colNames = applyAliases(ds.getColNames(), fieldAlias);

		List<String> title = new ArrayList<String>();
		for (int i = 0; i < colNames.length; i++) {
			title.add(colNames[i]);
		}
		objArr[0] = title.toArray(new String[title.size()]);

		Group group = ds.getRootGroup();
		for (int i = 0; i < ds.getRowCount(); i++) {
			Row row = group.getRow(i);
			objArr[i + 1] = new String[objArr[0].length];
			objArr[i + 1][0] = "" + row.getRowNo();
			for (int j = 1; j <= ds.getColCount(); j++) {
				Object value = row.getData(j);
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = nullValues.get(realNames[j]);
				}
				objArr[i + 1][j] = value.toString();
			}
		}
		return objArr;
	}

	/**
	 * convert subDs columns' type int Map<String, List<Integer>> to Map<String,
	 * List<Byte>>
	 *
	 * @param ds
	 * @param fieldsIndex
	 */
	private static Map<String, List<Byte>> toColumnTypes(DataSet ds,
			Map<String, List<Integer>> fieldsIndex) {
		// For each target key, turns the column positions from findColumnIndexes into a list of
		// column type codes, narrowing each int type to a byte.
		Map<String, List<Byte>> typesMap = new HashMap<String, List<Byte>>();
		int[] colTypes = ds.getColType();
		Set<String> keys = fieldsIndex.keySet();
		for (String key : keys) {
			List<Byte> typeList = new ArrayList<Byte>();
			List<Integer> indexList = fieldsIndex.get(key);
			for (Integer index : indexList) {
				typeList.add((byte) colTypes[index]);
			}
			typesMap.put(key, typeList);
		}
		return typesMap;
	}

	/**
	 * Repeatedly takes the first column name (in colNames order) found in the expression, records
	 * its index and removes one occurrence, until no name remains. With colNames [A,B] and
	 * "B+A*B", the result is [0,1,1]: A is found first, then B twice. replaceFirst treats the
	 * column name as a regular expression.
	 */
	private static Map<String, List<Integer>> findColumnIndexes(DataSet ds,
			Map<String, String> targets) {
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		String[] colNames = ds.getColNames();
		Set<String> targetKeys = targets.keySet();
		for (String targetKey : targetKeys) {
			List<Integer> indexes = new ArrayList<Integer>();
			String targetExp = targets.get(targetKey);
			while (containsColumn(targetExp, colNames)) {
				for (int i = 0; i < colNames.length; i++) {
					if (targetExp.contains(colNames[i])) {
						indexes.add(i);
						targetExp = targetExp.replaceFirst(colNames[i], "");
						break;
					}
				}
			}
			result.put(targetKey, indexes);
		}
		return result;
	}

	/**
	 * This is a plain substring test, so a name that appears inside a longer name or other text
	 * also counts as present.
	 */
	private static boolean containsColumn(String targetExp, String[] colNames) {
		boolean flag = false;
		for (int i = 0; i < colNames.length; i++) {
			if (targetExp.contains(colNames[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * Consumes indexes and types in order, replacing the first occurrence of each listed column
	 * name with its row value until no column name remains. With [0,1,1] for "B+A*B", A is
	 * replaced first, then each B, so every occurrence gets its own column's value.
	 */
	public static String replaceExpression(String expStr,
			List<Integer> indexes, List<Integer> types, String[] colNames,
			Row row) {
		int i = 0; // record the index of indexes[] / types[]
		while (containsColumn(expStr, colNames)) {
			Object value = row.getData(indexes.get(i));
			int type = types.get(i); // col's type 1.Int2.Long 3.Short
										// 4.BigInteger 5.Float 6.Double
										// 7.Expression 8.Date 9.Time
										// 10.DateTime
			if (type <= 7) { // numeric includes Expression.
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = 0; // TODO 0 or null ???
				} else {
					if (type == 1) { // int
						value = Integer.parseInt(value.toString());
					} else { // other numeric but Expression.
						value = Double.parseDouble(value.toString());
					}
				}
			} else if (type >= 8 && type <= 10) { // date.
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = null; // TODO 0 or null ???
				} else {
					value = "'" + value + "'";
				}
			} else {
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = null; // TODO 0 or null ???
				} else {
					value = "'" + value + "'";
				}
			}
			// Quoting both the pattern and the replacement makes the substitution literal, so
			// characters like '$' or '.' in names and values are not interpreted.
			expStr = expStr.replaceFirst(java.util.regex.Pattern.quote(colNames[indexes.get(i)]),
					java.util.regex.Matcher.quoteReplacement(value + ""));
			i++;
		}
		return expStr;
	}

	/**
	 * Rewrites each target expression so every column name is qualified by dsName, e.g. "A+1"
	 * becomes "d.A+1" for dsName d. The map is updated in place and returned. Column names are
	 * used as regular expressions in replaceAll.
	 */
	private static Map<String, String> prefixColumnNames(
			Map<String, String> targets, String[] colNames, String dsName) {
		Set<String> keys = targets.keySet();
		for (String key : keys) {
			String expStr = targets.get(key);
			for (int i = 0; i < colNames.length; i++) {
				expStr = expStr.replaceAll(colNames[i], dsName + "."
						+ colNames[i]);
			}
			targets.put(key, expStr);
		}
		return targets;
	}

	public static void print(Object[] arr) {
		System.out.println("================================");
		for (int i = 0; i < arr.length; i++) {
			System.out.println(arr[i]);
		}
		System.out.println("================================");
	}

	/**
	 * Every slot holds the same defaultValue reference, so a mutable default is shared by all
	 * slots.
	 */
	public static Object[] getArray1Instance(int x, Object defaultValue) {
		Object[] result = new Object[x];
		for (int i = 0; i < x; i++) {
			result[i] = defaultValue;
		}
		return result;
	}

	/**
	 * Fills an x-by-y array; like the one-dimensional form, all cells point to the same
	 * defaultValue object.
	 */
	public static Object[][] getArray2Instance(int x, int y, Object defaultValue) {
		Object[][] result = new Object[x][y];
		for (int i = 0; i < x; i++) {
			for (int j = 0; j < y; j++) {
				result[i][j] = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Parses data's text according to the type code. Code 3 yields a Float, codes 8 to 10 are
	 * parsed and re-rendered through the java.sql types' toString (for example, a Timestamp gains
	 * a fractional ".0"), and unknown codes return the plain text. Text that does not parse throws
	 * NumberFormatException or IllegalArgumentException.
	 */
	public static Object getRealData(Object data, int dataType) {
		Object rlt = "";
		switch (dataType) { // col's type 1.Int2.Long 3.Short
							// 4.BigInteger 5.Float 6.Double
							// 7.Expression
			case 1:// int
				rlt = Integer.valueOf(data.toString());
				break;
			case 2:// long
				rlt = Long.valueOf(data.toString());
				break;
			case 3:// Short
				rlt = Float.valueOf(data.toString());
				break;
			case 4:// BigInteger
				rlt = new BigInteger(data.toString());
				break;
			case 5:// Float
				rlt = Float.valueOf(data.toString());
				break;
			case 6:// Double
				rlt = Double.valueOf(data.toString());
				break;
			case 7:// Expression
				rlt = data;
				break;
			case 8: {
				Date dsDate = Date.valueOf(data.toString());
				rlt = dsDate.toString();
				break;
			}
			case 9: {// Time
				Time dsTime = Time.valueOf(data.toString());
				rlt = dsTime.toString();
				break;
			}
			case 10: {// DateTime
				Timestamp dsDateTime = Timestamp.valueOf(data.toString());
				rlt = dsDateTime.toString();
				break;
			}
			default: {
				rlt = data.toString();
				break;
			}
		}

		return rlt;
	}

	/**
	 * sum up 2 numbers with the same type
	 *
	 * @return the 2 numbers sum up result value;
	 * @throws Exception
	 */
	public static Object sumData(Object dsData, Object mapData, int dataType)
			throws Exception {
		Object rlt = "";
		switch (dataType) { // col's type 1.Int2.Long 3.Short
							// 4.BigInteger 5.Float 6.Double
							// 7.Expression
			case 1: {// int
				int dsInt = Integer.valueOf(dsData.toString());
				int mapInt = Integer.valueOf(mapData.toString());
				rlt = dsInt + mapInt;
				break;
			}
			case 2: {// long
				long dsLong = Long.valueOf(dsData.toString());
				long mapLong = Long.valueOf(mapData.toString());
				rlt = dsLong + mapLong;
				break;
			}
			case 3: {// Short
				float dsShort = Float.valueOf(dsData.toString());
				float mapShort = Float.valueOf(mapData.toString());
				rlt = dsShort + mapShort;
				break;
			}
			case 4: {// BigInteger
				BigInteger dsBigInt = new BigInteger(dsData.toString());
				BigInteger mapBigInt = new BigInteger(mapData.toString());
				rlt = dsBigInt.add(mapBigInt);
				break;
			}
			case 5: {// Float
				float dsFloat = Float.valueOf(dsData.toString());
				float mapFloat = Float.valueOf(mapData.toString());
				rlt = dsFloat + mapFloat;
				break;
			}
			case 6: {// Double
				double dsDouble = Double.valueOf(dsData.toString());
				double mapDouble = Double.valueOf(mapData.toString());
				rlt = dsDouble + mapDouble;
				break;
			}
			case 7: {// Expression
				BigDecimal d1 = new BigDecimal(dsData.toString());
				BigDecimal d2 = new BigDecimal(mapData.toString());
				rlt = d1.add(d2);
				break;
			}
			case 8: // Date 可能存在时间计算
				rlt = "0.0";
				break;
			case 9:// Time 可能存在时间计算
				rlt = "0.0";
				break;
			case 10:// DateTime 可能存在时间计算
				rlt = "0.0";
				break;
			default:
				throw new Exception("字符串运算求和。");
		}

		return rlt;
	}

	/**
	 * divide 2 numbers with the same type
	 *
	 * @return the 2 numbers divide result value;
	 * @throws Exception
	 */
	public static Object divideData(Object dsData, Object mapData, int dataType)
			throws Exception {
		Object rlt = "";
		switch (dataType) { // col's type 1.Int2.Long 3.Short
							// 4.BigInteger 5.Float 6.Double
							// 7.Expression
			case 1: {// int
				int dsInt = Integer.valueOf(dsData.toString());
				int mapInt = Integer.valueOf(mapData.toString());
				rlt = dsInt / mapInt;
				break;
			}
			case 2: {// long
				long dsLong = Long.valueOf(dsData.toString());
				long mapLong = Long.valueOf(mapData.toString());
				rlt = dsLong / mapLong;
				break;
			}
			case 3: {// Short
				float dsShort = Float.valueOf(dsData.toString());
				float mapShort = Float.valueOf(mapData.toString());
				rlt = dsShort / mapShort;
				break;
			}
			case 4: {// BigInt
				BigInteger dsBigInt = new BigInteger(dsData.toString());
				BigInteger mapBigInt = new BigInteger(mapData.toString());
				rlt = dsBigInt.divide(mapBigInt);
				break;
			}
			case 5: {// Float
				float dsFloat = Float.valueOf(dsData.toString());
				float mapFloat = Float.valueOf(mapData.toString());
				rlt = dsFloat / mapFloat;
				break;
			}
			case 6: {// Double
				double dsDouble = Double.valueOf(dsData.toString());
				double mapDouble = Double.valueOf(mapData.toString());
				rlt = dsDouble / mapDouble;
				break;
			}
			case 7: {// Expression
				BigDecimal d1 = new BigDecimal(dsData.toString());
				BigDecimal d2 = new BigDecimal(mapData.toString());
				rlt = d1.divide(d2, 3, BigDecimal.ROUND_HALF_EVEN); // scale 3, half-even rounding
				break;
			}
			case 8: // Date 可能存在时间计算
				rlt = "0.0";
				break;
			case 9:// Time 可能存在时间计算
				rlt = "0.0";
				break;
			case 10:// DateTime 可能存在时间计算
				rlt = "0.0";
				break;
			default:
				throw new Exception("字符串求商。");
		}

		return rlt;
	}

	/**
	 * compare 2 data which have the same type
	 *
	 * @return <span style="color:red">if <b>0</b> equal,<b>positive</b> left is
	 *         larger to be sorted step,<b>negative</b> right larger </span>
	 */
	public static int compareData(Object dsData, Object mapData, int dataType) {
		int rlt = 0;
		switch (dataType) { // col's type 1.Int2.Long 3.Short
							// 4.BigInteger 5.Float 6.Double
							// 7.Expression
			case 1: {// int
				int dsInt = Integer.valueOf(dsData.toString());
				int mapInt = Integer.valueOf(mapData.toString());
				rlt = dsInt - mapInt;
				break;
			}
			case 2: {// long
				long dsLong = Long.valueOf(dsData.toString());
				long mapLong = Long.valueOf(mapData.toString());
				long l = dsLong - mapLong;
				if (l > 0)
					rlt = 1;
				else if (l == 0)
					rlt = 0;
				else
					rlt = -1;
				break;
			}
			case 3: {// Short
				float dsShort = Float.valueOf(dsData.toString());
				float mapShort = Float.valueOf(mapData.toString());
				rlt = Float.compare(dsShort, mapShort);
				break;
			}
			case 4: {// BigInt
				BigInteger dsBigInt = new BigInteger(dsData.toString());
				BigInteger mapBigInt = new BigInteger(mapData.toString());
				rlt = dsBigInt.compareTo(mapBigInt);
				break;
			}
			case 5: {// Float
				float dsFloat = Float.valueOf(dsData.toString());
				float mapFloat = Float.valueOf(mapData.toString());
				float f = dsFloat - mapFloat;
				// If either float is NaN, the difference is NaN, both tests fail, and the result
				// is -1.
				if (f > 0)
					rlt = 1;
				else if (f == 0)
					rlt = 0;
				else
					rlt = -1;
				break;
			}
			case 6: {// Double
				double dsDouble = Double.valueOf(dsData.toString());
				double mapDouble = Double.valueOf(mapData.toString());
				double d = dsDouble - mapDouble;
				if (d > 0)
					rlt = 1;
				else if (d == 0)
					rlt = 0;
				else
					rlt = -1;
				break;
			}
			case 7: {// Expression
				BigDecimal d1 = new BigDecimal(dsData.toString());
				BigDecimal d2 = new BigDecimal(mapData.toString());
				rlt = d1.compareTo(d2);
				break;
			}
			case 8: // Date
				rlt = dsData.toString().compareTo(mapData.toString());
				break;
			case 9:// Time
				rlt = dsData.toString().compareTo(mapData.toString());
				break;
			case 10:// DateTime
				rlt = dsData.toString().compareTo(mapData.toString());
				break;
			default:
				rlt =dsData.toString().compareTo(mapData.toString());
		}

		return rlt;
	}

	/**
	 * 创建带指标和维度索引的数据JSON
	 *
	 * @param value
	 *            单元格数值
	 * @param area
	 *            报表区域
	 * @param title
	 *            用于冻结的合并单元格昵称
	 * @param valueIndex
	 *            指标索引
	 * @param type
	 *            数据类型
	 * @param dimLevel
	 *            维度层数
	 * @return JSONObject
	 * @throws JSONException
	 *             exception
	 */
	public static JSONObject getCellData(Object value, int area, String title,
			int valueIndex, byte type, int dimLevel) throws JSONException {
		JSONObject jsonObject = getCellData(value, area, title, type);
		jsonObject.put("vi", valueIndex);
		jsonObject.put("dl", dimLevel);
		return jsonObject;
	}

	/**
	 * 创建不带指标索引的数据JSON
	 *
	 * @param value
	 *            单元格数值
	 * @param area
	 *            报表区域
	 * @param title
	 *            用于冻结的合并单元格昵称
	 * @param type
	 *            数据类型
	 * @return JSONObject
	 * @throws JSONException
	 *             exception
	 */
	public static JSONObject getCellData(Object value, int area, String title,
			byte type) throws JSONException {
		// Stores value under "v", area under "a", title under "tt" and type under "t".
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("v", value);
		jsonObject.put("a", area);
		jsonObject.put("tt", title);
		jsonObject.put("t", type);
		return jsonObject;
	}

	// TODO test.
	public static void main(String[] args) {
		BigDecimal d1 = new BigDecimal(1);
		BigDecimal d2 = new BigDecimal(3);
		System.out.println(d1.subtract(d2));
	}

	/**
	 * Returns result unchanged when there are no targets. Otherwise the header gains one column
	 * per target key, and each row gains the evaluated value of each target expression for that
	 * row. ctx must be an MDADSContext, or the cast throws ClassCastException.
	 */
	public static String[] addTargetField(String[] result, MDAContext ctx,
			Map<String, String> targets, Map<String, String> nullValueMap,
			Map<String, String> aliasMap) {
		MDADSContext dsCtx = (MDADSContext) ctx;
		if (targets == null || targets.size() == 0)
			return result;
		else {
			String[] objArr = new String[result.length];

			String[] colNames = result[0].split(",");
			// TODO apply alias
			objArr[0] = "";
			for (int i = 0; i < colNames.length; i++) {
				objArr[0] += colNames[i] + ",";
			}
			Set<String> keys = targets.keySet();
			for (String key : keys) {
				objArr[0] += key + ",";
			}

			objArr[0] = objArr[0].substring(0, objArr[0].length() - 1);

			// Indexes and types are computed once from the header, and the same lists are reused
			// for every row.
			Map<String, List<Integer>> fieldsIndex = findColumnIndexes(
					colNames, targets);
			Map<String, List<Byte>> fieldsTypes = findColumnTypes(colNames,
					dsCtx.getFieldTypeMap(), targets);
			// Row 0 is the header, so data processing starts at 1. Each row is split with
			// CSVUtils.splitCSV so that quoted commas stay inside their cell.
			for (int i = 1; i < result.length; i++) {
				String row = result[i];
				String[] rowData = CSVUtils.splitCSV(row, true);
				objArr[i] = "";
				for (int j = 0; j < rowData.length; j++) {
					Object value = rowData[j];
					if (value == null || "".equals(value)
							|| "null".equals(value)) {
						// Blank or "null" cells are written using the nullValueMap entry for the
						// column at that position; substitution into expressions still uses the
						// raw rowData.
						value = nullValueMap.get(colNames[j]);
					}
					objArr[i] += value + ",";
				}
				// Both the header and each row iterate the same keySet, so computed values line up
				// with the appended header names.
				for (String key : keys) {
					Context cont = new Context();
					String expStr = replaceColumnValues(targets.get(key),
							fieldsIndex.get(key), fieldsTypes.get(key),
							colNames, rowData);
					// A fresh report4 Context is used for each evaluation. Variant2.getValue
					// converts the raw calculation result before it is appended.
					Expression exp = new Expression(cont, expStr);
					Object value = exp.calculate(cont, false);
					value = Variant2.getValue(value, false, false);
					objArr[i] += value + ",";
				}
				objArr[i] = objArr[i].substring(0, objArr[i].length() - 1);
			}
			return objArr;
		}
	}

	/**
	 * Works like replaceExpression but reads values from a split CSV row and substitutes with
	 * indexOf and substring, so names are matched literally. Numeric types 1 to 7 are parsed with
	 * Float.parseFloat, so "3" is written as 3.0.
	 */
	private static String replaceColumnValues(String expStr,
			List<Integer> indexes, List<Byte> types, String[] colNames,
			String[] rowData) {
		int i = 0; // record the index of indexes[] / types[]
		while (containsColumn(expStr, colNames)) {
			Object value = rowData[indexes.get(i)];
			byte type = types.get(i); // col's type 1.Int2.Long 3.Short
										// 4.BigInteger 5.Float 6.Double
										// 7.Expression 8.Date 9.Time
										// 10.DateTime
			if (type <= 7) { // numeric includes Expression.
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = 0; // TODO 0 or null ???
				} else {
					value = Float.parseFloat(value.toString());
				}
			} else if (type >= 8 && type <= 10) { // date.
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = null; // TODO 0 or null ???
				} else {
					value = "'" + value + "'";
				}
			} else {
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = null; // TODO 0 or null ???
				} else {
					value = "'" + value + "'";
				}
			}
			int index = expStr.indexOf(colNames[indexes.get(i)]);
			expStr = expStr.substring(0, index)
					+ value
					+ expStr.substring(index + colNames[indexes.get(i)].length());
			i++;
		}
		return expStr;
	}

	/**
	 * Walks the expression with the same scan-and-remove order as findColumnIndexes(String[],
	 * Map), so the i-th type matches the i-th index. A column that appears in an expression but
	 * has no entry in fieldTypeMap throws NullPointerException at byteValue.
	 */
	private static Map<String, List<Byte>> findColumnTypes(String[] colNames,
			Map<String, Integer> fieldTypeMap, Map<String, String> targets) {
		Map<String, List<Byte>> result = new HashMap<String, List<Byte>>();
		Set<String> targetKeys = targets.keySet();
		for (String targetKey : targetKeys) {
			List<Byte> types = new ArrayList<Byte>();
			String targetExp = targets.get(targetKey);
			while (containsColumn(targetExp, colNames)) {
				for (int i = 0; i < colNames.length; i++) {
					if (targetExp.contains(colNames[i])) {
						types.add(fieldTypeMap.get(colNames[i]).byteValue());
						int index = targetExp.indexOf(colNames[i]);
						targetExp = targetExp.substring(0, index)
								+ targetExp.substring(index
										+ colNames[i].length());
						break;
					}
				}
			}
			result.put(targetKey, types);
		}
		return result;
	}

	/**
	 * Same result as the DataSet overload, but the first occurrence is removed by indexOf and
	 * substring instead of a regular expression, so names containing regex characters are matched
	 * literally.
	 */
	private static Map<String, List<Integer>> findColumnIndexes(
			String[] colNames, Map<String, String> targets) {
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		Set<String> targetKeys = targets.keySet();
		for (String targetKey : targetKeys) {
			List<Integer> indexes = new ArrayList<Integer>();
			String targetExp = targets.get(targetKey);
			while (containsColumn(targetExp, colNames)) {
				for (int i = 0; i < colNames.length; i++) {
					if (targetExp.contains(colNames[i])) {
						indexes.add(i);
						int index = targetExp.indexOf(colNames[i]);
						targetExp = targetExp.substring(0, index)
								+ targetExp.substring(index
										+ colNames[i].length());
						break;
					}
				}
			}
			result.put(targetKey, indexes);
		}
		return result;
	}

	public static String replaceOperators(String s) {
		// Unescapes only &amp;, &lt; and &gt;, in that order; any other entity is left as it is.
		return s.replace("&amp;", "&").replace("&lt;", "<")
				.replace("&gt;", ">");
	}

	/**
	 * For each display-value entry whose value is not blank, "null" or "undefined" (ignoring
	 * case), every literal occurrence of the key in result is replaced. Null or empty input is
	 * returned as it is.
	 */
	public static String replaceDispValue(String result, MDADSContext ctx) {
		if (result != null && !result.equals("")) {
			Map<String, String> dispValueMap = ctx.getFiledDispValue();
			if (dispValueMap != null) {
				Set<String> keys = dispValueMap.keySet();
				for (String key : keys) {
					String value = dispValueMap.get(key);
					if (value != null && !value.trim().equals("")
							&& !(value.equalsIgnoreCase("null"))
							&& !(value.equalsIgnoreCase("undefined"))) {
						result = result.replace(key, value);
					}

				}
			}
			return result;
		}
		return result;
	}

	public static String replaceDispValue2(String result, MDADSContext ctx) {
		if (result != null && !result.equals("")) {
			Map<String, String> dispValueMap = ctx.getFiledDispValue();
			if (dispValueMap != null) {
				Set<String> keys = dispValueMap.keySet();
				for (String key : keys) {
					String value = dispValueMap.get(key);
					if (value != null && !value.trim().equals("")
							&& !(value.equalsIgnoreCase("null"))
							&& !(value.equalsIgnoreCase("undefined"))) {
						// The limit of -1 keeps trailing empty fields. Only the last non-blank
						// field is rewritten; for "a,b,," that field is b. Rejoining goes through
						// array2String, which runs every field through CSVUtils.format.
						String[] tmp = result.split(",", -1);
						if (tmp.length > 1) {
							for (int i = tmp.length - 1; i >= 0; i--) {
								if (!tmp[i].trim().equals("")) {
									tmp[i] = tmp[i].replace(key, value);
									break;
								}
							}
							result = MDAUtil.array2String(tmp, ",");
						} else {
							result = result.replace(key, value);
						}
					}
				}
			}
			return result;
		}
		return result;
	}

	/**
	 * Returns the same array when the context has no display map or the array is empty; otherwise
	 * a new array with each entry rewritten by replaceDispValue.
	 */
	public static String[] replaceDispValue(String[] results, MDADSContext ctx) {
		if (ctx.getFiledDispValue() == null || results.length == 0) {
			return results;
		} else {
			String[] result = new String[results.length];
			for (int i = 0; i < results.length; i++) {
				result[i] = replaceDispValue(results[i], ctx);
			}

			return result;
		}
	}

	/**
	 * 首先判断参数中是否含有and，如果含有，就对and进行分割并循环每个分割之后的字符串，判断其中是否含有or，
	 * 如果含有or，则对or分割，如果没有，则直接对等号进行处理。
	 * 对等号的处理是，首先对等号进行分割，如果等号分割之后的数组长度为2，且第二个元素含有%号则将等号变为like。
	 */
	public static String formatParamToLike(String param) {

		String resultStr = "";
		if (param.indexOf(" and ") != -1) {// 含有and字符串
			String[] paramArr = param.split(" and ");

			for (int i = 0; i < paramArr.length; i++) {
				paramArr[i] = formatOrClause(paramArr[i]);
				resultStr += paramArr[i];
				if (i != paramArr.length - 1) {// 不是最后一个
					resultStr += " and ";
				}
			}

		} else {// 不含有and字符串

			resultStr += formatOrClause(param);
		}

		return resultStr;
	}

	/**
	 * 判断字符串中是否含有or
	 */
	private static String formatOrClause(String param) {
		String resultStr = "";
		// Splits on the exact text " or ", rewrites each part with formatEqualsClause and rejoins
		// with " or ".
		if (param.indexOf(" or ") != -1) {
			String[] paramArr = param.split(" or ");

			for (int i = 0; i < paramArr.length; i++) {
				paramArr[i] = formatEqualsClause(paramArr[i]);
				resultStr += paramArr[i];
				if (i != paramArr.length - 1) {
					resultStr += " or ";
				}
			}

		} else {
			resultStr += formatEqualsClause(param);
		}

		return resultStr;

	}

	/**
	 * 判断字符串是否含有等号，如果此等号后含有%号，就将等号变为like
	 */
	private static String formatEqualsClause(String param) {
		// The change applies only when the text splits on '=' into exactly two parts and the right
		// part contains '%'. For example, "n='%x'" becomes "n like '%x'", while "a=b=c" and "a="
		// are left unchanged.
		if (param.indexOf("=") != -1) {
			String[] tempArray = param.split("=");
			if (tempArray.length == 2 && tempArray[1].indexOf("%") != -1) {// 等号之后的字符串包含%号
				param = param.replace("=", " like ");
			}
		}

		return param;
	}

	/**
	 * 将动态数据集json中的占位符替换成空字符串，目前只替换了空字符串的占位符
	 * 
	 * @param jsonObject
	 * @throws Exception
	 */
	public static JSONObject replaceNullValue(JSONObject jsonObject)
			throws Exception {
		// Serialises the JSON, removes every match of MDAConst.EMPTY_STRING, and parses the text
		// again into a new object. The constant is used as a regular expression by replaceAll.
		String jsonStr = jsonObject.toString();
		jsonStr = jsonStr.replaceAll(MDAConst.EMPTY_STRING, "");
		jsonObject = new JSONObject(jsonStr);
		return jsonObject;
	}

}
