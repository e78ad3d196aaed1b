/*
 * Turns a report definition XML document into an HLDataSetConfig whose real data set is a
 * custom-SQL configuration. build stores the document, fills the inherited type, alias and order
 * maps, then asks each parse step for its part. SQL macros are resolved, leftover placeholders are
 * replaced with 1=1, and the query is wrapped in filter and aggregate layers. Report parameters
 * are evaluated in a fresh report Context built per call from the data sources and the request
 * session. Filters and parameter values come from the querys or commonJson JSON, or from the
 * Base64 commonQueryCondition node.
 */
package com.ixrotor.mda.datasetconfigbuilder.fast;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.HLDataSetConfig;
import com.ixrotor.ngr.data.IDBManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSQLDataSetConfigBuilderForFastReport extends DataSetConfigBuilderForFastReport {

	/**
	 * Root document of the current build call; setContextParams reads its root for query
	 * conditions, so it stays null and those methods fail until build has run.
	 */
	private Document document = null;

	/**
	 * The request is optional and taken from customMap key "request"; without it no session is
	 * attached and session-type parameters fall back to their default values. The document is
	 * stored before any parse step because parseRealDataSetConfig and parseParamsMap reach
	 * setContextParams, which reads it.
	 */
	@Override
	public HLDataSetConfig build(Document doc, Map<String, Object> customMap) {
		document = doc;
		HttpServletRequest request = null;
		if (customMap != null && customMap.containsKey("request")) {
			request = (HttpServletRequest) customMap.get("request");
		}
		HLDataSetConfig dsc = new HLDataSetConfig();
		reportType = DataSetConfigBuilder.parseReportType(doc);
		dsc.setBeginRow(parseBeginRow());
		dsc.setEndRow(parseEndRow());

		Element root = doc.getRootElement();
		dataTypeMap = parseDataTypeMap(root);
		orderTypeMap = parseOrderTypeMap(root);
		fieldAliasMap = parseFieldAliasMap(root);
		aliasFieldMap = parseAliasFieldMap(root);
		nullValueMap = parseNullValueMap(root);
		dispValueMap = parseDispValueMap(root);

		dsc.setAction(parseAction(root));
		dsc.setDbType(parseDbType(root));
		dsc.setGroupCols(parseGroupCols(root));
		dsc.setSumCols(parseSumCols(root));
		dsc.setColTypes(dataTypeMap);
		dsc.setRealDataSetConfig(parseRealDataSetConfig(root, request));
		dsc.setSupportFlag(parseSupportFlag(root));
		dsc.setParamsMap(parseParamsMap(root, request));
		dsc.setFilter(parseFilter(root));
		dsc.setLimit(parseLimit());
		dsc.setFieldAliasMap(fieldAliasMap);
		return dsc;
	}

	/**
	 * Builds its own Context from the dataset node, separate from the one in
	 * parseRealDataSetConfig, and returns every parameter that context holds plus the condition
	 * parameters from putCondParams; any failure is rethrown unchecked.
	 */
	@Override
	protected Map<String, Object> parseParamsMap(Element root, HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Element dataset = getDatasetNode(root);
			Context ctx = buildContext(dataset, request);
			map = ctx.getAllParamMap();
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		putCondParams(map);
		return map;
	}

	/**
	 * 新增参数到paramsMap
	 * 
	 * @param root
	 * @param map
	 * @throws JSONException
	 */
	private void addParams(Element root, Map<String, Object> map) throws JSONException {

		// Only groups named 参数 are read, and each filter's editorArg is stored as a plain string
		// under the filter name, so a later duplicate name overwrites an earlier one.
		Element commonJsonNode = root.element("commonJson");
		if (commonJsonNode == null) {
			return;
		}
		String commonJson = commonJsonNode.getStringValue();
		JSONObject jsonObj = new JSONObject(commonJson);
		JSONArray groups = jsonObj.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.getJSONObject(i);
			if ("参数".equals(group.getString("name"))) {
				JSONArray filters = group.getJSONArray("filters");
				for (int j = 0; j < filters.length(); j++) {
					JSONObject filterjo = filters.getJSONObject(j);
					String paramName = filterjo.getString("name");
					String paramValue = filterjo.getString("editorArg");

					map.put(paramName, paramValue);
				}
			}
		}

	}

	/**
	 * Starts from the inherited filter map and merges the JSON filter groups into it, wrapping
	 * JSON errors as unchecked exceptions.
	 */
	@Override
	protected Map<String, List<Filter>> parseFilter(Element root) {
		Map<String, List<Filter>> map = super.parseFilter(root);
		try {
			addFilters(root, map);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return map;
	}

	/**
	 * 新增过滤条件到filterMap
	 * 
	 * @param root
	 * @param map
	 * @throws JSONException
	 */
	private void addFilters(Element root, Map<String, List<Filter>> map) throws JSONException {
		// The Base64-encoded querys node wins; commonJson is read only when querys is absent or
		// decodes to an empty string.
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

		if (commonJsonNode != null) {
			// Blank JSON adds no filters at all.
			if ("".equals(commonJson.trim())) {
				return;
			}
			JSONObject jsonObj = new JSONObject(commonJson);
			JSONArray groups = jsonObj.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				// The 参数 group carries parameter values, not row filters, so it is skipped here
				// and read by setContextParams instead.
				if ("参数".equals(group.getString("name"))) {
					continue;
				}
				JSONArray filters = group.getJSONArray("filters");
				List<Filter> filterList = new ArrayList<Filter>();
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
					filter.setName(filterjo.getString("name"));
					filter.setRightBrace(filterjo.getInt("rightBrace"));
					filter.setRow(filterjo.getInt("row"));
					filter.setTitle(filterjo.getString("title"));
					// A filter with an empty editorArg has its condition forced to "0", so a
					// condition left unfilled is still kept in the list, with a marker value.
					if (filterjo.getString("editorArg") == null || "".equals(filterjo.getString("editorArg"))) {
						filter.setCondition("0");
					}
					filterList.add(filter);
				}
				String name = group.getString("name");
				// The key is the part after the first dot, so "ds.orders" becomes "orders" and
				// "a.b.c" becomes "b"; a name without a dot is used whole. Groups that map to the
				// same key have their lists concatenated.
				if (name.split("\\.", -1).length >= 2) {
					name = name.split("\\.", -1)[1];
				}
				if (map.get(name) != null) {
					map.get(name).addAll(filterList);
				} else {
					map.put(name, filterList);
				}
			}
		} else {
			// Reached when neither JSON node was found; an empty list is stored under "anyMacro".
			if (commonJsonNode == null || "".equals(commonJsonNode.getText())) {
				map.put("anyMacro", new ArrayList<Filter>(0));
			}
		}
	}

	/**
	 * Takes the dataset node's name, data source, SQL and parameters into a CSQLDataSetConfig.
	 * Semicolons are stripped from the SQL, macros are substituted, then parpareSQL adds the
	 * filter and aggregate layers. Checked failures are rethrown unchecked.
	 */
	public DataSetConfig parseRealDataSetConfig(Element root, HttpServletRequest request) {
		CSQLDataSetConfig sqlDataSetConfig = null;
		try {
			Element dataset = getDatasetNode(root);
			sqlDataSetConfig = new CSQLDataSetConfig();
			sqlDataSetConfig.setName(dataset.attributeValue("name"));
			sqlDataSetConfig.setDataSourceName(dataset.attributeValue("datasource"));
			String sql = dataset.elementText("sql").replace(";", "");
			Context ctx = buildContext(dataset, request);

			Element macros = dataset.element("macros");
			if (macros == null) {

			} else {
				// Each macro's text is its name; an empty defaultValue becomes 1=1, and macroType
				// "1" means the default is an expression evaluated in ctx. Example: a macro
				// "region" with default "area='N'" turns ${region} in the SQL into area='N'.
				List<Element> macroList = macros.elements("macro");
				for (Element macro : macroList) {
					String macroName = macro.getTextTrim();
					String macroValue = macro.attributeValue("defaultValue");
					if (macroValue == null || "".equals(macroValue)) {
						macroValue = "1=1";
					}
					String macroType = macro.attributeValue("macroType");
					if (macroType == null || "".equals(macroType)) {
						macroType = "0";
					}
					if ("1".equals(macroType)) {
						Expression exp = new Expression(ctx, macroValue);
						Object value = Variant2.getValue(exp.calculate(ctx, false), false, false);
						macroValue = value.toString();
					}
					if (sql.indexOf(macroName) >= 0) {
						sql = sql.replace("${" + macroName + "}", macroValue);
					}
				}
			}
			// Any ${word} with no matching macro becomes 1=1, so "where ${x}" becomes "where 1=1".
			// This must run before parpareSQL, or it would also replace the ${aggregate_select}
			// and ${aggregate_groupby} placeholders added there.
			sql = sql.replaceAll("\\$\\{[\\w]*}", "1=1");
			sql = parpareSQL(root, sql);
			sqlDataSetConfig.setSQL(sql);

			Element parametersNode = dataset.element("parameters");
			if (parametersNode != null) {
				List<Element> parameters = parametersNode.elements("parameter");
				for (Element parame : parameters) {
					// A parameter counts as a data set parameter unless isDsParam says otherwise;
					// its name loses every '@' and its type attribute must parse as a byte.
					boolean isDsParam = true;
					if (parame.attributeValue("isDsParam") != null) {
						isDsParam = Boolean.parseBoolean(parame.attributeValue("isDsParam"));
					}
					if (isDsParam) {
						String paramName = parame.getText().replaceAll("@", "");
						byte paramType = Byte.parseByte(parame.attributeValue("type"));
						sqlDataSetConfig.addParam(paramName, paramType);
					}
				}
			}
			addCondParams(sqlDataSetConfig);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (DocumentException e) {
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return sqlDataSetConfig;
	}

	/**
	 * Attaches the request session when one is given, registers the data sources, then evaluates
	 * parameters; data sources come first so expression parameters can be calculated against them.
	 */
	private Context buildContext(Element root, HttpServletRequest request) throws Exception {
		Context ctx = new Context();
		if (request != null) {
			ctx.setHttpSession(request.getSession());
		}
		setDataSourceConfigs(root, request, ctx);
		setContextParams(root, request, ctx); // 设置参数
		return ctx;
	}

	/**
	 * Registers a config and connection factory for each data source name the manager lists for
	 * the request, except 其他数据源, and makes the dataset's datasource attribute the default. The
	 * manager is released in finally even when a lookup fails.
	 */
	private static void setDataSourceConfigs(Element root, HttpServletRequest request, Context ctx) {
		DataSourceConfig dscc = null;
		IDBManager idb = null;
		DataSource dataSource = null;
		String dataSourceName = root.attributeValue("datasource");
		try {
			idb = DataManagerUtils.newDBManager();
			List<String> dataSourceNameList = idb.getDataSources(request);
			int dataSourceCount = dataSourceNameList.size();
			for (int i = 0; i < dataSourceCount; i++) {
				String tempDataSourceName = dataSourceNameList.get(i);
				if (!"其他数据源".equals(tempDataSourceName)) {
					dataSource = idb.getDataSource(tempDataSourceName);
					dscc = buildDataSourceConfig(dataSource);
					ctx.setDataSourceConfig(tempDataSourceName, dscc);
					ctx.setConnectionFactory(tempDataSourceName, dataSource);
				}
			}
			ctx.setDefDataSourceName(dataSourceName);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			if (idb != null) {
				idb.release();
			}
		}
	}

	/**
	 * Copies only the database type, the two charsets and the two translation flags from the data
	 * source.
	 */
	private static DataSourceConfig buildDataSourceConfig(DataSource dataSource) {
		DataSourceConfig dscc = new DataSourceConfig();
		dscc.setDBType(dataSource.getDBType());
		dscc.setClientCharset(dataSource.getClientCharset());
		dscc.setDBCharset(dataSource.getDBCharset());
		dscc.setNeedTranContent(dataSource.getNeedTranContent());
		dscc.setNeedTranSentence(dataSource.getNeedTranSentence());
		return dscc;
	}

	/**
	 * 设置报表上下文环境的参数
	 * 
	 * @param root
	 * @param request
	 * @param ctx
	 * @throws Exception
	 */
	private void setContextParams(Element root, HttpServletRequest request, Context ctx) throws Exception {
		if (root.element("parameters") != null) {
			Element params = root.element("parameters");
			List<Element> paramsList = params.elements("parameter");
			int paramSize = paramsList.size();
			for (int f = 0; f < paramSize; f++) {
				Element param = paramsList.get(f);
				String defaultValue = param.attributeValue("defaultValue");
				String dataType = param.attributeValue("type");
				String paramType = param.attributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				// Only a single leading '@' is removed here, so "@id" becomes "id".
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}
				String paramValue = defaultValue;
				if (Byte.parseByte(paramType) == 0 || Byte.parseByte(paramType) == 2) {
					setContextParam(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
		// Uses the document root, not the dataset node passed in as root.
		Element docRoot = document.getRootElement();
		if (docRoot.element("commonQueryCondition") != null) {
			String commonQueryCondition = Base64Util.Base64Decode(docRoot.element("commonQueryCondition").getText());
			JSONObject jo = new JSONObject(commonQueryCondition);
			String args = jo.getString("args");
			if (jo != null && !"".equals(args)) {
				// args is split on ';' and then on '=', so "a=1;b=" sets a to "1" and b to ""; for
				// "a=1=2" only "1" is kept.
				String[] argArr = args.split(";");
				for (int i = 0; i < argArr.length; i++) {
					String[] arg = argArr[i].split("=");
					String argName = arg[0]; // 变量名
					String argValue = arg.length > 1 ? arg[1] : ""; // 变量值
					ctx.setParamValue(argName, argValue);
				}
			}
		} else {
			String commonJson = null;
			Element commonJsonNode = docRoot.element("querys");
			if (commonJsonNode != null) {
				commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
			}
			if (commonJson == null || "".equals(commonJson)) {
				commonJsonNode = docRoot.element("commonJson");
				if (commonJsonNode != null) {
					commonJson = commonJsonNode.getStringValue();
				}
			}
			if (commonJson != null && !"".equals(commonJson.trim())) {

				JSONObject jsonObj = new JSONObject(commonJson);
				JSONArray groups = jsonObj.getJSONArray("groups");
				for (int i = 0; i < groups.length(); i++) {
					JSONObject group = groups.getJSONObject(i);
					if ("参数".equals(group.getString("name"))) {
						JSONArray filters = group.getJSONArray("filters");
						for (int j = 0; j < filters.length(); j++) {
							JSONObject filterjo = filters.getJSONObject(j);
							// Only 参数 filters whose editorArg is not the literal text "null" are
							// set, always as plain type-0 values converted with their dataType.
							if (filterjo.getString("editorArg") != null && !"null".equals(filterjo.getString("editorArg"))) {
								String dataType = filterjo.get("dataType").toString();
								setContextParam(request, ctx, dataType, "0", filterjo.getString("name"), filterjo.getString("editorArg"));
							}
						}
					}
				}
			}
		}
		// Pass three: paramType 1 parameters whose isDsParam is false; the default is an
		// expression, and every '@' is stripped from it first.
		if (root.element("parameters") != null) {
			Element params = root.element("parameters");
			List<Element> paramsList = params.elements("parameter");
			int paramSize = paramsList.size();
			for (int f = 0; f < paramSize; f++) {
				Element param = paramsList.get(f);
				String defaultValue = param.attributeValue("defaultValue");
				String dataType = param.attributeValue("type");
				String paramType = param.attributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}
				boolean isDsParam = true;
				// A blank isDsParam attribute is treated like a missing one and keeps the default
				// of true.
				if (param.attributeValue("isDsParam") != null && !param.attributeValue("isDsParam").trim().equals("")) {
					isDsParam = Boolean.parseBoolean(param.attributeValue("isDsParam"));
				}
				String paramValue = defaultValue;
				if (Byte.parseByte(paramType) == 1 && !isDsParam) {
					paramValue = paramValue == null ? null : paramValue.replace("@", "");
					setContextParam(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
		// Pass four repeats pass three for data set parameters, so they are calculated last and
		// can use the values set before.
		if (root.element("parameters") != null) {
			Element params = root.element("parameters");
			List<Element> paramsList = params.elements("parameter");
			int paramSize = paramsList.size();
			for (int f = 0; f < paramSize; f++) {
				Element param = paramsList.get(f);
				String defaultValue = param.attributeValue("defaultValue");
				String dataType = param.attributeValue("type");
				String paramType = param.attributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}
				boolean isDsParam = true;
				if (param.attributeValue("isDsParam") != null && !param.attributeValue("isDsParam").trim().equals("")) {
					isDsParam = Boolean.parseBoolean(param.attributeValue("isDsParam"));
				}
				String paramValue = defaultValue;
				if (Byte.parseByte(paramType) == 1 && isDsParam) {
					paramValue = paramValue == null ? null : paramValue.replace("@", "");
					setContextParam(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
	}

	/**
	 * paramType 0 converts the value with the byte dataType and keeps null as null. Type 2 takes
	 * the session attribute of the same name when there is a request, otherwise the converted
	 * default. Any other type calculates the value as an expression first and then converts it.
	 */
	private void setContextParam(HttpServletRequest request, Context ctx, String dataType, String paramType, String newParamName, String paramValue) throws Exception {
		if (Byte.parseByte(paramType) == 0) {
			if (paramValue == null) {
				ctx.setParamValue(newParamName, null);
			} else {
				ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
			}
		} else if (Byte.parseByte(paramType) == 2) {
			if (request == null) {
				ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
			} else {
				HttpSession session = request.getSession();
				ctx.setParamValue(newParamName, session.getAttribute(newParamName));
			}
		} else {
			paramValue = getCalcExpValueForParamAndMacro(ctx, paramValue); // 计算值
			ctx.setParamValue(newParamName, Types.getProperData(Byte.valueOf(dataType), paramValue));
		}
	}

	/**
	 * 处理分析视图自定义sql语句
	 * 
	 * 
	 */
	@Override
	protected String parpareSQL(Element root, String sql) throws JSONException {
		List<Filter> filterList = parseFilterList(root);
		String queryCond = " 1=1 ";
		if (root.element("commonQueryCondition") != null) {
			String commonQueryCondition = Base64Util.Base64Decode(root.element("commonQueryCondition").getText());
			JSONObject jo = new JSONObject(commonQueryCondition);
			JSONArray jsonArr = jo.getJSONArray("sql");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObjMcro = (JSONObject) jsonArr.get(i);
				String value = jsonObjMcro.getString("value");
				// Table prefixes are removed from column names, while quoted text and decimals are
				// kept: "t.name = 'a.b' and x > 1.5" becomes "name = 'a.b' and x > 1.5".
				if (value.indexOf(".") != -1) {// 去掉列名前的表名，引号内的文本和小数不动
					value = value.replaceAll("('[^']*')|\\b[A-Za-z_]\\w*\\.(?=[A-Za-z_])", "$1");
				}
				queryCond += " and " + value;
			}
		} else {
			// Without commonQueryCondition, queryCond stays " 1=1 " and the common conditions are
			// added to filterList instead.
			addCommonQueryCondition(root, filterList);
		}
		String cond = (parseCond(filterList, root) + " and " + queryCond);
		int dbType = parseDbType(root);
		// Database types 0, 2 and 10 get "as" aliases on the derived tables, while other types get
		// no alias. Example for type 0 with SQL "select * from t" and condition C: "select
		// ${aggregate_select} from (select * from (select * from t) as _mda_datasource_1 where C)
		// as _mda_datasource_2 ${aggregate_groupby}".
		if (dbType == 0 || dbType == 2 || dbType == 10) {
			sql = "select * from (" + sql + ") as _mda_datasource_1 where " + cond;
			sql = "select ${aggregate_select} from (" + sql + ") as _mda_datasource_2 ${aggregate_groupby}";
		} else {
			sql = "select * from (" + sql + ") where " + cond;
			sql = "select ${aggregate_select} from (" + sql + ") ${aggregate_groupby}";
		}
		return sql;
	}
}
