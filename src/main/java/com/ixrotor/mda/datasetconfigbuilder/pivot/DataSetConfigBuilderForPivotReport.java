/*
 * Turns a pivot-report XML description into report-engine dataset settings. The per-field maps
 * come from the "dim" children of rowDims, colDims and stats. The "filtrate" dims and the common
 * query conditions become Filter objects, which are written as SQL conditions around the base
 * query. parseRealDataSetConfig drives the SQL path: parpareSQL calls parseCond, which clears and
 * refills the shared condParams list in the same order as the ? marks it emits. addCondParams is
 * then called with that list. parseParamsMap builds the parameter values and ends by calling
 * putCondParams, so it sees whatever condParams the last parseCond call left. Filter building
 * reads the inherited dataTypeMap, so that map must be filled before it.
 */
package com.ixrotor.mda.datasetconfigbuilder.pivot;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.mda.utils.MDAUtil;
import com.ixrotor.mda.utils.SQLCaseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DataSetConfigBuilderForPivotReport extends DataSetConfigBuilder {

	/**
	 * 字段/数据类型的映射关系 Map<String, Integer> map String 字段名
	 * 
	 * @param root
	 * @return
	 */
	@Override
	protected Map<String, Integer> parseDataTypeMap(Element root) {
		// Keys are fieldValue and values are the absolute dataTypeNum, so "-11" is stored as 11.
		// The three sections write into one map in order, so a fieldValue repeated in stats
		// overwrites the row or column entry. A missing section node throws NullPointerException,
		// and a missing or non-numeric dataTypeNum throws NumberFormatException.
		Map<String, Integer> map = new HashMap<String, Integer>();

		Element rowDimsNode = root.element("rowDims");
		List<Element> rowDims = rowDimsNode.elements("dim");
		for (Element rowDim : rowDims) {
			map.put(rowDim.attributeValue("fieldValue"), Math.abs(Integer.parseInt(rowDim
					.attributeValue("dataTypeNum"))));
		}

		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements("dim");
		for (Element colDim : colDims) {
			map.put(colDim.attributeValue("fieldValue"), Math.abs(Integer.parseInt(colDim
					.attributeValue("dataTypeNum"))));
		}
		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements("dim");
		for (Element dim : stats) {
			map.put(dim.attributeValue("fieldValue"), Math.abs(Integer.parseInt(dim
					.attributeValue("dataTypeNum"))));
		}
		return map;
	}

	@Override
	protected Map<String, String> parseOrderTypeMap(Element root) {
		// Only row and column dimensions carry an order; stats are not read here. A dim without an
		// order attribute is stored with a null value.
		Map<String, String> map = new HashMap<String, String>();

		Element rowDimsNode = root.element("rowDims");
		List<Element> rowDims = rowDimsNode.elements("dim");
		for (Element rowDim : rowDims) {
			map.put(rowDim.attributeValue("fieldValue"), rowDim.attributeValue("order"));
		}

		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements("dim");
		for (Element colDim : colDims) {
			map.put(colDim.attributeValue("fieldValue"), colDim.attributeValue("order"));
		}

		return map;
	}

	/**
	 * 解析字段别名解析映射关系 fieldAliasMap<String,String> key:fieldValue value:field
	 */
	@Override
	protected Map<String, String> parseFieldAliasMap(Element root) {
		// Later sections overwrite earlier ones when fieldValue repeats, so a stats entry wins
		// over a row or column entry with the same key.
		Map<String, String> map = new HashMap<String, String>();

		Element rowDimsNode = root.element("rowDims");
		List<Element> rowDims = rowDimsNode.elements("dim");
		for (Element dim : rowDims) {
			map.put(dim.attributeValue("fieldValue"), dim.attributeValue("field"));
		}

		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements("dim");
		for (Element dim : colDims) {
			map.put(dim.attributeValue("fieldValue"), dim.attributeValue("field"));
		}

		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements("dim");
		for (Element dim : stats) {
			map.put(dim.attributeValue("fieldValue"), dim.attributeValue("field"));
		}

		return map;
	}

	/**
	 * 解析字段别名解析映射关系 AliasfieldMap<String,String> key:field value:fieldValue
	 */
	@Override
	protected Map<String, String> parseAliasFieldMap(Element root) {
		// This is the inverse of parseFieldAliasMap, keyed by field. If two dims share a field,
		// the last one read (stats after columns after rows) decides the fieldValue.
		Map<String, String> map = new HashMap<String, String>();

		Element rowDimsNode = root.element("rowDims");
		List<Element> rowDims = rowDimsNode.elements("dim");
		for (Element dim : rowDims) {
			map.put(dim.attributeValue("field"), dim.attributeValue("fieldValue"));
		}

		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements("dim");
		for (Element dim : colDims) {
			map.put(dim.attributeValue("field"), dim.attributeValue("fieldValue"));
		}

		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements("dim");
		for (Element dim : stats) {
			map.put(dim.attributeValue("field"), dim.attributeValue("fieldValue"));
		}

		return map;
	}

	/**
	 * 维项集和指标项集：空值
	 * 
	 * @param root
	 * @return String map
	 */
	@Override
	protected Map<String, String> parseNullValueMap(Element root) {
		// Unlike the other maps, this one is keyed by field rather than fieldValue. Dimensions
		// fall back to DEFAULT_NULL_VALUE_DIM when nullValue is absent, while stats fall back to
		// DEFAULT_NULL_VALUE_MEASURE.
		Map<String, String> map = new HashMap<String, String>();

		Element rowDimsNode = root.element("rowDims");
		List<Element> dims = rowDimsNode.elements("dim");
		for (Element dim : dims) {
			String nullValue = dim.attributeValue("nullValue");
			if (nullValue == null) {
				nullValue = DEFAULT_NULL_VALUE_DIM;
			}
			map.put(dim.attributeValue("field"), nullValue);
		}

		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements("dim");
		for (Element dim : colDims) {
			String nullValue = dim.attributeValue("nullValue");
			if (nullValue == null) {
				nullValue = DEFAULT_NULL_VALUE_DIM;
			}
			map.put(dim.attributeValue("field"), nullValue);
		}

		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements("dim");
		for (Element dim : stats) {
			String nullValue = dim.attributeValue("nullValue");
			if (nullValue == null) {
				nullValue = DEFAULT_NULL_VALUE_MEASURE;
			}
			map.put(dim.attributeValue("field"), nullValue);
		}

		return map;
	}

	@Override
	protected int parseAction(Element root) {
		// Returns 0 for every input; the root is not read.
		return 0;
	}

	@Override
	protected int parseSupportFlag(Element root) {
		// Each flag defaults to 0 when its node is absent, and the three are OR-ed together. With
		// canPick 1, canFilter 2 and canAggregate 4, the result is 7; non-numeric text throws
		// NumberFormatException.
		Element canPickNode = root.element("canPick");
		int canPick = canPickNode == null ? 0 : Integer.parseInt(canPickNode.getStringValue());
		Element canFilterNode = root.element("canFilter");
		int canFilter = canFilterNode == null ? 0 : Integer.parseInt(canFilterNode.getStringValue());
		Element canAggregateNode = root.element("canAggregate");
		int canAggregate = canAggregateNode == null ? 0 : Integer.parseInt(canAggregateNode
				.getStringValue());

		return canPick | canFilter | canAggregate;
	}

	@Override
	protected Map<String, List<Filter>> parseFilter(Element root) {
		// Every filtrate dim becomes one IN filter, and all of them go under the single key
		// "specialFilter".
		Map<String, List<Filter>> filterMap = new HashMap<String, List<Filter>>();
		List<Filter> filterList = new ArrayList<Filter>();
		Element filtrateNode = root.element("filtrate");
		List<Element> dims = filtrateNode.elements("dim");
		for (Element dim : dims) {
			Filter filter = new Filter();
			String fieldName = dim.attributeValue("field");
			filter.setName(fieldName);
			filter.setDataType(dataTypeMap.get(fieldName));
			filter.setCompare(Filter.COMPARE_IN);
			// Only one rewrite applies. "a,b," becomes "a,b,null", ",a" becomes "null,a" and
			// "a,,b" becomes "a,null,b". "a,,b," keeps its inner ",,", giving "a,,b,null".
			// String.replace does not rescan its output, so "a,,,b" becomes "a,null,,b".
			String value = dim.getText();
			if (value.endsWith(",")) {
				value = value + "null";
			} else if (value.startsWith(",")) {
				value = "null" + value;
			} else {
				value = value.replace(",,", ",null,");
			}
			filter.setEditorArg(value);
			filter.setCondition("1");
			filterList.add(filter);
		}
		filterMap.put("specialFilter", filterList);
		return filterMap;
	}

	@Override
	protected int parseDbType(Element root) {
		Element dbTypeNode = root.element("dbType");
		// Defaults to 1 when dbType is absent. Type 1 selects the to_date path in formatValue and
		// the alias-free subqueries in parpareSQL.
		int dbType = dbTypeNode == null ? 1 : Integer.parseInt(dbTypeNode.getStringValue());
		return dbType;
	}

	/**
	 * 解析参与分组字段集
	 * 
	 * @param root
	 * @return List<String>
	 */
	@Override
	protected List<String> parseGroupCols(Element root) {
		// elements() takes every child, not only "dim" ones. Row fields come before column fields,
		// and duplicates are kept.
		List<String> groupCols = new ArrayList<String>();
		Element rowDimsNode = root.element("rowDims");
		List<Element> rowDims = rowDimsNode.elements();
		for (Element dim : rowDims) {
			groupCols.add(dim.attributeValue("fieldValue"));
		}

		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements();
		for (Element dim : colDims) {
			groupCols.add(dim.attributeValue("fieldValue"));
		}
		return groupCols;
	}

	/**
	 * 解析参与聚合的字段集
	 * 
	 * @param root
	 * @return Map<String, String>
	 */
	@Override
	protected Map<String, String> parseSumCols(Element root) {
		// Maps each stats child's fieldValue to its statExp; a repeated fieldValue keeps the last
		// statExp.
		Map<String, String> sumCols = new HashMap<String, String>();
		Element statsNode = root.element("stats");
		List<Element> statsDims = statsNode.elements();
		for (Element dim : statsDims) {
			String dimName = dim.attributeValue("fieldValue");
			String statExp = dim.attributeValue("statExp");
			sumCols.put(dimName, statExp);
		}
		return sumCols;
	}

	/**
	 * 报表交叉表的单个xml中包含真实的取数DataSet
	 * 
	 * @see com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder#parseRealDataSetConfig(org.dom4j.Element)
	 */
	@Override
	protected DataSetConfig parseRealDataSetConfig(Element root) {
		// The SQL is rewritten by parpareSQL before the declared parameters are added.
		// addCondParams runs last because parseCond, called inside parpareSQL, is what fills
		// condParams.
		SQLDataSetConfig sqlDataSetConfig = null;
		try {
			Element dataset = getDatasetNode(root);
			sqlDataSetConfig = new SQLDataSetConfig();
			sqlDataSetConfig.setName(dataset.attributeValue("name"));
			sqlDataSetConfig.setDataSourceName(dataset.attributeValue("datasource"));
			String sql = MDAUtil.getSql(dataset);
			sql = parpareSQL(root, sql);
			sqlDataSetConfig.setSQL(sql);
			Element parametersNode = dataset.element("parameters");
			if (parametersNode != null) {
				List<Element> parameters = parametersNode.elements("parameter");
				for (Element parame : parameters) {
					// Parameter names drop every "@", so "@org" is registered as "org". The type
					// attribute must parse as a byte.
					String paramName = parame.getText().replaceAll("@", "");
					byte paramType = Byte.parseByte(parame.attributeValue("type"));
					sqlDataSetConfig.addParam(paramName, paramType);
				}
			}
			addCondParams(sqlDataSetConfig);

		} catch (DocumentException e) {
			// Both the dataset-parsing error and any other failure are rethrown unchecked, keeping
			// the message and the cause.
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return sqlDataSetConfig;
	}

	/**
	 * 对sql加入汇总语句，以及对筛选框的条件进行整合，加入查询语句中
	 * 
	 * @param root
	 * @param sql
	 * @return sql
	 * @throws JSONException
	 */
	protected String parpareSQL(Element root, String sql) throws JSONException {

		// The filtrate filters always come first. Common-query filters are appended to this list
		// only in the else branch, because the two sources of common conditions are exclusive.
		List<Filter> filterList = parseFilterList(root);
		String queryCond = " 1=1 ";
		if (root.element("commonQueryCondition") != null) {// 存在公共查询条件
			// 公共查询通过宏扩展处理
			String commonQueryCondition = Base64Util.Base64Decode(root.element(
					"commonQueryCondition").getText());

			// The decoded JSON must hold a "sql" array. Each element's "value" is AND-ed onto the
			// initial " 1=1 ", so an empty array leaves just " 1=1 ".
			JSONObject jo = new JSONObject(commonQueryCondition);
			JSONArray jsonArr = jo.getJSONArray("sql");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObjMcro = (JSONObject) jsonArr.get(i);
				String value = jsonObjMcro.getString("value");
				if (value.indexOf(".") != -1) {// 去掉列名前的表名，引号内的文本和小数不动
					// Quoted literals match the first group and are written back unchanged. A
					// table prefix matches the second alternative, where the unmatched group makes
					// the replacement empty. "t.amount > 1.5 and c = 'x.y'" thus becomes "amount >
					// 1.5 and c = 'x.y'"; 1.5 is untouched because a prefix must start with a
					// letter or underscore.
					value = value.replaceAll("('[^']*')|\\b[A-Za-z_]\\w*\\.(?=[A-Za-z_])", "$1");
				}
				queryCond = queryCond + " and " + value;
			}
		} else {
			addCommonQueryCondition(root, filterList);
		}

		// 拼接筛选条件与通用查询条件
		String cond = parseCond(filterList, root) + " and " + queryCond;
		cond = MDAUtil.formatParamToLike(cond);
		int dbType = parseDbType(root);
		// Types 0, 2 and 10 get named derived tables, and every other type gets none. "select *
		// from t" becomes "select ${aggregate_select} from (select * from (select * from t) as
		// _mda_datasource_1 where ...) as _mda_datasource_2 ${aggregate_groupby}". The
		// placeholders are not filled here.
		if (dbType == 0 || dbType == 2 || dbType == 10) {
			sql = "select * from (" + sql + ") as _mda_datasource_1 where " + cond;
			sql = "select ${aggregate_select} from (" + sql
					+ ") as _mda_datasource_2 ${aggregate_groupby}";// 事实表sql
		} else {
			sql = "select * from (" + sql + ") where " + cond;
			sql = "select ${aggregate_select} from (" + sql + ") ${aggregate_groupby}";// 事实表sql
		}

		return sql;
	}

	/**
	 * 对前台传过来的通用筛选条件进行解析，转换为Report的条件Filter,新增过滤条件添加到已有SQL Filter后面
	 * 
	 * @param root
	 * @param filterList 筛选条件List
	 * @throws JSONException
	 */
	protected void addCommonQueryCondition(Element root, List<Filter> filterList)
			throws JSONException {

		// The Base64 "querys" node is tried first. The plain-text "commonJson" node is used only
		// when querys is absent or decodes to an empty string.
		String commonJson = null;
		Element commonJsonNode = root.element("querys");

		if (commonJsonNode != null) {
			commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
		}
		if (commonJson == null || "".equals(commonJson)) {
			commonJsonNode = root.element("commonJson");
			if (commonJsonNode != null) {
				commonJson = commonJsonNode.getStringValue();
			}
		}
		if (commonJson != null && !"".equals(commonJson)) {
			JSONObject jsonObj = new JSONObject(commonJson);
			JSONArray groups = jsonObj.getJSONArray("groups");
			// Records where the appended filters start, so the bracketing below covers only them.
			int first = filterList.size();

			for (int i = 0; i < groups.length(); i++) {
				// 只考虑筛选信息,不考虑参数（暂时配置筛选定义进行，筛选时直接进行调用执行的方案）
				JSONObject group = groups.getJSONObject(i);
				// Groups named "参数" are skipped, and every other group's filters are converted.
				if (!"参数".equals(group.getString("name"))) {
					JSONArray filters = group.getJSONArray("filters");

					for (int j = 0; j < filters.length(); j++) {
						JSONObject filterjo = filters.getJSONObject(j);
						Filter filter = new Filter();
						filter.setCol(filterjo.getInt("col"));
						filter.setCompare(filterjo.getInt("compare"));
						filter.setCondition(filterjo.getString("condition"));
						filter.setDataType(filterjo.getInt("dataType"));
						filter.setEditor(filterjo.getString("editor"));
						filter.setEditorArg(filterjo.getString("editorArg"));
						filter.setEditorConfig(filterjo.getString("editorConfig"));
						filter.setEditorConfigArg(filterjo.getString("editorConfigArg"));
						filter.setLeftBrace(filterjo.getInt("leftBrace"));
						filter.setLogic(filterjo.getInt("logic"));
						String name = filterjo.getString("name");
						// Only the last dotted segment is kept, so "t.user.name" becomes "name".
						// The -1 limit keeps trailing empties, so "a." yields an empty name.
						String[] arr = filterjo.getString("name").split("\\.", -1);
						int length = arr.length;
						if (length > 1) {
							name = arr[length - 1];

						}

						filter.setName(name);
						filter.setRightBrace(filterjo.getInt("rightBrace"));
						filter.setRow(filterjo.getInt("row"));
						filter.setTitle(filterjo.getString("title"));

						// An empty editorArg overrides the JSON condition with "0";
						// filterToCondition also turns an empty value into 1=1 except for compare
						// 7 and 8.
						if (filterjo.getString("editorArg") == null
								|| "".equals(filterjo.getString("editorArg"))) {
							filter.setCondition("0");
						}
						filterList.add(filter);
					}

				}

			}
			// 通用筛选条件整体加括号，其中的 or 不越过前面的筛选条件
			if (filterList.size() > first) {
				// Suppose two filtrate filters A and B are followed by common filters C, D and E.
				// C gains one "(" and E one ")", giving "A and B and (C or D and E)" when C has
				// logic 1.
				Filter head = filterList.get(first);
				head.setLeftBrace(head.getLeftBrace() + 1);
				Filter tail = filterList.get(filterList.size() - 1);
				tail.setRightBrace(tail.getRightBrace() + 1);
			}
		}

	}

	/**
	 * 解析Filter条件项,合并原有的Filter
	 * 
	 * @param root
	 * @return 筛选条件List
	 */
	protected List<Filter> parseFilterList(Element root) {
		// Builds the same filters as parseFilter but returns the bare list. A root without a
		// filtrate node throws NullPointerException.
		List<Filter> filterList = new ArrayList<Filter>();
		Element filtrateNode = root.element("filtrate");
		List<Element> dims = filtrateNode.elements("dim");
		for (Element dim : dims) {
			Filter filter = new Filter();
			String fieldName = dim.attributeValue("field");
			filter.setName(fieldName);
			filter.setDataType(dataTypeMap.get(fieldName));
			filter.setCompare(Filter.COMPARE_IN);
			String value = dim.getText();
			if (value.endsWith(",")) {
				value = value + "null";
			} else if (value.startsWith(",")) {
				value = "null" + value;
			} else {
				value = value.replace(",,", ",null,");
			}
			filter.setEditorArg(value);
			// 拼接DataSetConfig 的 getSql（）函数中会去掉空字符串，因此添加一个默认的字符 1
			filter.setCondition("1");
			filterList.add(filter);
		}
		return filterList;
	}

	/**
	 * 
	 * @param filters
	 *            待转换的筛选条件List
	 * @param root
	 *            解析出的Element.如果存在MDA中设置的过滤条件 叠加上前台选择条件后生效，则从MDA中取出操作类型
	 * @return
	 */
	protected String parseCond(List<Filter> filters, Element root) {
		// condParams is cleared first, so each call rebuilds the bind list from scratch in filter
		// order.
		String r = "";
		condParams.clear();
		int dbType = parseDbType(root);
		for (Filter filter : filters) {
			// Suppose A has logic 1 and B has logic 0. The result is "A or B and  1=1". An empty
			// list yields " 1=1".
			r += braces("(", filter.getLeftBrace()) + filterToCondition(filter, dbType)
					+ braces(")", filter.getRightBrace());
			// 末项的逻辑后面没有条件，按 and 连接 1=1
			if (filter.getLogic() == 1 && filter != filters.get(filters.size() - 1)) {
				r += " or ";
			} else {
				r += " and ";
			}
		}
		r = r + " 1=1";
		return r;
	}

	private static String braces(String brace, int count) {
		// A count of zero or less gives "", and braces("(", 2) gives "((".
		String r = "";
		for (int i = 0; i < count; i++) {
			r += brace;
		}
		return r;
	}

	private String filterToCondition(Filter filter, int dbType) {
		// Every early return yields "1=1" before anything reaches condParams, so a filter with no
		// usable value adds no binds.
		String rlt = "1=1";
		int compare = filter.getCompare();

		String fieldName = filter.getName();
		String value = filter.getEditorArg();
		String value1 = "";
		String value2 = "";
		byte dataType = (byte) filter.getDataType();
		List<Object[]> binds = new ArrayList<Object[]>();

		// A range is written as "low-_-high", so "10-_-20" fills value1 from "10" and value2 from
		// "20". A bare "-_-" or a missing side returns 1=1.
		if (value.contains("-_-")) {
			String[] tempValues = value.split("-_-");
			if ("-_-".equals(value)) {
				return rlt;
			}
			if (tempValues.length < 2 || "".equals(tempValues[0]) || "".equals(tempValues[1])) {
				return rlt;
			}
			value1 = formatValue(dataType, tempValues[0], dbType, compare, binds);
			value2 = formatValue(dataType, tempValues[1], dbType, compare, binds);

		} else {
			// For compare 7 or 8 an empty value still goes through formatValue. Any binds that
			// produces are then dropped by the ? count below.
			if ("".equals(value) && compare != 7 && compare != 8)// 为空、不为空不需要值
				return rlt;
			value1 = formatValue(dataType, value, dbType, compare, binds);
		}

		if (compare == 1) {// 等于
			// The like choice looks at the raw value, so "ab%" gives "name like ?".
			rlt = fieldName + (value.indexOf("%") != -1 ? " like " : " = ") + value1;// 值含 % 时按 like 匹配
		} else if (compare == 2) {// 不等于
			rlt = fieldName + " != " + value1;
		} else if (compare == 3) {// 大于
			rlt = fieldName + " > " + value1;
		} else if (compare == 4) {// 大于等于
			rlt = fieldName + " >= " + value1;
		} else if (compare == 5) {// 小于
			rlt = fieldName + " < " + value1;
		} else if (compare == 6) {// 小于等于
			rlt = fieldName + " <= " + value1;
		} else if (compare == 7) {// 为空
			rlt = fieldName + " is null ";
		} else if (compare == 8) {// 不为空
			rlt = fieldName + " is not null ";
		} else if (compare == 9) {// 包含
			rlt = fieldName + " like " + value1 + " ";
		} else if (compare == 10) {// 不包含
			rlt = fieldName + " not like " + value1 + " ";
		} else if (compare == 11) {// 介于
			rlt = fieldName + " > " + value1 + " and " + fieldName + " < " + value2;
		} else if (compare == 12) {// 介于（含边界）
			rlt = fieldName + " >= " + value1 + " and " + fieldName + " <= " + value2;
		} else if (compare == 13) {// 外部
			rlt = "(" + fieldName + " < " + value1 + " or " + value2 + " < " + fieldName + ")";
		} else if (compare == 14) {// 外部（含边界）
			rlt = "(" + fieldName + " <= " + value1 + " or " + value2 + " <= " + fieldName + ")";
		} else if (compare == 15) {// COMPARE_IN
			// A marker anywhere in the value overrides the list. The binds formatValue made are
			// then discarded because the condition has no ?.
			if (value.indexOf("ALLDATA") != -1) {
				rlt = " 1=1 ";
			} else if (value.indexOf("NODATA") != -1) {
				rlt = " 0=1 ";
			} else {
				rlt = fieldName + " in (" + value1 + ") ";
			}

		} else if (compare == 16) {// not in
			rlt = fieldName + " not in (" + value1 + ") ";
		}

		// 条件中的 ? 依次绑定 binds 中的值，条件未用到的值不绑定
		condParams.addAll(binds.subList(0, rlt.split("\\?", -1).length - 1));
		return rlt;
	}

	/**
	 * 把筛选值写成 ? 并按次序记入 binds，值不拼入 SQL
	 */
	private String formatValue(byte dataType, String value, int dbType, int compare, List<Object[]> binds) {
		// Each bind call appends one entry to binds, so the order of bind calls here must match
		// the left-to-right order of ? in the condition.
		String tempValue = "";

		// The whole value is wrapped without splitting on commas, so "a,b" becomes the pattern
		// "%a,b%", bound as type 11 for any dataType.
		if (compare == 9 || compare == 10) {// 包含、不包含：整个值作为 like 的模式
			return bind(binds, 11, "%" + value + "%");
		} else if (dataType == 11 || dataType == 6 || dataType == 5 || dataType == 7) {
			// 拼接逗号分隔
			String[] values = value.split(",");
			// split drops trailing empty strings, so "a,b," yields two items. A literal "null" is
			// written unbound.
			for (int i = 0; i < values.length; i++) {
				if ("null".equals(values[i])) {
					tempValue = tempValue + "null,";
				} else {
					// 等于、不等于、in、not in 统一按字符串绑定
					if (isQuotedCompare(compare)) {
						// For compares 1, 2, 15 and 16, values bind as type 11 even for numeric
						// dataTypes 5, 6 and 7. Other compares, such as 3, bind with the field's
						// own type.
						tempValue = tempValue + bind(binds, 11, values[i]) + ",";
					} else if (dataType == 11) {
						tempValue = tempValue + bind(binds, 11, values[i]) + ",";
					} else {
						tempValue = tempValue + bind(binds, dataType, values[i]) + ",";
					}
				}
			}
			if (tempValue.length() > 0) {
				tempValue = tempValue.substring(0, tempValue.length() - 1);
			}

		} else if (dataType == 8 || dataType == 9 || dataType == 10) {// 日期和时间
			String[] values = value.split(",");
			// For dbType 1, "null" becomes the literal '' instead of null. A 10-character value
			// uses the date-only to_date pattern, and any other length uses the time pattern.
			if (1 == dbType) {
				for (int i = 0; i < values.length; i++) {
					if ("null".equals(values[i])) {
						tempValue = tempValue + "'',";
					} else {
						if (values[i].length() == 10) {
							tempValue = tempValue + "to_date(" + bind(binds, 11, values[i])
									+ ",'yyyy-mm-dd')" + ",";
						} else {
							tempValue = tempValue + "to_date(" + bind(binds, 11, values[i])
									+ ",'yyyy-mm-dd hh24:mi:ss')" + ",";
						}
					}
				}
			} else {
				// Both length cases bind the same way here. "null" stays a bare null, as in the
				// other branches.
				for (int i = 0; i < values.length; i++) {
					if ("null".equals(values[i])) {
						tempValue = tempValue + values[i] + ",";
					} else {
						if (values[i].length() == 10) {
							tempValue = tempValue + bind(binds, 11, values[i]) + ",";
						} else {
							tempValue = tempValue + bind(binds, 11, values[i]) + ",";
						}
					}
				}
			}
			if (tempValue.endsWith(",")) {
				tempValue = tempValue.substring(0, tempValue.length() - 1);
			}
		} else {
			// An empty value becomes the literal 0 with no bind. This is reached for compare 7 or
			// 8, whose conditions do not use it.
			if ("".equals(value)) {
				tempValue = "0";
			} else {
				String[] values = value.split(",");
				for (int i = 0; i < values.length; i++) {
					tempValue = tempValue + ("null".equals(values[i]) ? "null" : bind(binds, dataType, values[i])) + ",";
				}
				if (tempValue.length() > 0) {
					tempValue = tempValue.substring(0, tempValue.length() - 1);
				}
			}
		}

		return tempValue;
	}

	/**
	 * Codes 1, 2, 15 and 16 are equal, not equal, in and not in, matching filterToCondition.
	 */
	private static final int[] QUOTED_COMPARES = { 1, 2, 15, 16 };

	/**
	 * 判断当前是否引号处理的比较操作
	 * 
	 * @param compare
	 * @return
	 */
	private boolean isQuotedCompare(int compare) {
		for (int i = 0; i < QUOTED_COMPARES.length; i++) {
			if (QUOTED_COMPARES[i] == compare) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断sql是否包含*，若包含，则将*换成用fieldTitleMap里面的字段代替
	 * 
	 * @param sql
	 * @param root
	 * @return sql
	 */
	protected String distinctField(String sql, Element root) {
		// Only the first "select " and the first " from " are used. The substring runs from the
		// space after select up to the space before from.
		String selectFieldStr = buildSelectFieldList(root);
		// 将SQL中的select 和from小写
		sql = SQLCaseUtils.toLowerCase(sql);
		int start = sql.indexOf("select ") + 6;
		int end = sql.indexOf(" from ");
		// For "select * from t", start is 6 and end is 8, so " *" matches and the result is
		// "select a,b  from t". A query without " from " makes substring throw.
		if (sql.substring(start, end).contains("*")) {
			sql = sql.substring(0, start) + " " + selectFieldStr + " " + sql.substring(end);
		}
		return sql;
	}

	@SuppressWarnings("unchecked")
	private String buildSelectFieldList(Element root) {
		// The set removes duplicate field names but gives no fixed column order. fieldTitleMap is
		// required, while targetEntryMap is optional.
		Set<String> fieldNameSet = new HashSet<String>();
		Element fieldTitleMapNode = root.element("fieldTitleMap");
		List<Element> fieldTitleEntryList = fieldTitleMapNode.elements("fieldTitleEntry");
		for (Element fieldTitleEntry : fieldTitleEntryList) {
			fieldNameSet.add(fieldTitleEntry.attributeValue("field"));
		}
		Element targetEntryMapNode = root.element("targetEntryMap");
		if (targetEntryMapNode != null) {
			List<Element> targetEntryList = targetEntryMapNode.elements("targetEntry");
			for (Element targetEntry : targetEntryList) {
				fieldNameSet.add(targetEntry.attributeValue("exp"));
			}
		}
		String rlt = "";
		for (String fieldName : fieldNameSet) {
			rlt += fieldName + ",";
		}
		if (rlt.endsWith(",")) {
			rlt = rlt.substring(0, rlt.lastIndexOf(","));
		}

		return rlt;
	}

	@Override
	protected Map<String, Object> parseParamsMap(Element root, HttpServletRequest request) {
		// Parameter values are computed in two passes. The first pass puts each raw value into
		// both map and ctx, so the expressions in the second pass can read them.
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, String> paramExpMap = new HashMap<String, String>();
		Context ctx = new Context();
		try {
			Element dataset = getDatasetNode(root);
			Element parametersNode = dataset.element("parameters");
			if (parametersNode != null) {
				List<Element> parameters = parametersNode.elements("parameter");
				for (Element param : parameters) {
					byte paramType = Byte.parseByte(param.attributeValue("paramType"));
					byte valueType = Byte.parseByte(param.attributeValue("type"));
					String paramName = param.getText().replaceAll("@", "");
					String paramValue = param.attributeValue("defaultValue");
					Object paramData = null;
					// Type 0 and any type other than 2 convert defaultValue with
					// Types.getProperData. Type 2 reads the session attribute of the same name,
					// falling back to the default when there is no request.
					if (paramType == 0) {
						paramData = Types.getProperData(valueType, paramValue);
					} else if (paramType == 2) {
						if (request != null) {
							paramData = request.getSession().getAttribute(paramName);
						} else {
							paramData = Types.getProperData(valueType, paramValue);
						}
					} else {
						paramData = Types.getProperData(valueType, paramValue);
					}
					String paramExp = param.attributeValue("paramExp");
					paramExpMap.put(paramName, paramExp);
					map.put(paramName, paramData);
					ctx.setParamValue(paramName, paramData);
				}
			}
			Set<String> names = paramExpMap.keySet();
			// ctx is never updated with computed results, so each expression sees the first-pass
			// values. HashMap iteration order therefore does not change the outcome.
			for (String paramName : names) {
				String paramExp = paramExpMap.get(paramName);
				if ((paramExp != null) && (!"".equals(paramExp.trim()))) {
					Expression exp = new Expression(ctx, paramExp);
					// A non-blank paramExp replaces the first-pass value in map.
					Object paramData = Variant2.getValue(exp.calculate(ctx, false), false, false);
					map.put(paramName, paramData);
				}
			}
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// This runs after the parameters, so condParams as left by the latest parseCond call go
		// into the same map.
		putCondParams(map);

		return map;
	}

	protected Element getDatasetNode(Element root) throws DocumentException {
		// An inline dataset child is preferred. Otherwise the realDataset text is trimmed and
		// parsed as a separate document whose root is used; with neither present, the trim on a
		// null string throws NullPointerException.
		Element dataset = root.element("dataset");
		if (dataset == null) {
			String realDataset = root.elementText("realDataset");
			Document realDataSetDoc = DocumentHelper.parseText(realDataset.trim());
			dataset = realDataSetDoc.getRootElement();

		}
		return dataset;
	}

}
