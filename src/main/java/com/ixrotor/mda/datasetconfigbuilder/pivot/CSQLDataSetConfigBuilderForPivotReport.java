/*
 * Turns a pivot-report definition (a dom4j XML document) into an HLDataSetConfig whose inner data
 * set is a SQL data set config. build stores the document, reads the column maps, then fills the
 * config. The SQL step and the parameter-map step each build their own report Context: registered
 * data sources first, then parameter values. Those values come from the dataset's parameters, the
 * Base64 commonQueryCondition arguments, or the "参数" group of the querys/commonJson JSON. The
 * other JSON groups become Filter lists keyed by group name.
 */
package com.ixrotor.mda.datasetconfigbuilder.pivot;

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

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sql数据集配置解析构造器，普通的sql配置文件和执行的sql都在此构造器中进行.
 */
public class CSQLDataSetConfigBuilderForPivotReport extends DataSetConfigBuilderForPivotReport {
	/**
	 * Set by build and read by setParamValues to reach the document root, so parseParamsMap and
	 * parseRealDataSetConfig must run after build has stored it; as instance state it is shared by
	 * every build on the same instance.
	 */
	private Document document = null;

	@Override
	public HLDataSetConfig build(Document doc, Map<String, Object> customMap) {

		// Stored before any parse step below, because the context built inside
		// parseRealDataSetConfig and parseParamsMap reads commonQueryCondition, querys and
		// commonJson from this document.
		this.document = doc;

		HttpServletRequest request = null;
		// The servlet request is optional; when it is absent, session parameters fall back to
		// their default values and no session is attached to the Context.
		if (customMap != null && customMap.containsKey("request")) {
			request = (HttpServletRequest) customMap.get("request");
		}

		HLDataSetConfig dsc = new HLDataSetConfig();
		this.reportType = DataSetConfigBuilder.parseReportType(doc);
		dsc.setBeginRow(parseBeginRow());
		dsc.setEndRow(parseEndRow());

		Element root = doc.getRootElement();
		// The column maps are filled here, before the setters below, because setColTypes and
		// setFieldAliasMap pass on these same fields.
		this.dataTypeMap = this.parseDataTypeMap(root);
		this.orderTypeMap = this.parseOrderTypeMap(root);
		this.fieldAliasMap = this.parseFieldAliasMap(root);
		this.aliasFieldMap = this.parseAliasFieldMap(root);
		this.nullValueMap = this.parseNullValueMap(root);

		dsc.setAction(this.parseAction(root));
		dsc.setDbType(this.parseDbType(root));
		dsc.setGroupCols(this.parseGroupCols(root));
		dsc.setSumCols(this.parseSumCols(root));
		dsc.setColTypes(this.dataTypeMap);
		dsc.setRealDataSetConfig(parseRealDataSetConfig(root, request));
		dsc.setSupportFlag(this.parseSupportFlag(root));
		dsc.setParamsMap(this.parseParamsMap(root, request));
		dsc.setFilter(this.parseFilter(root));
		dsc.setLimit(parseLimit());
		dsc.setFieldAliasMap(this.fieldAliasMap);
		return dsc;
	}

	@Override
	protected Map<String, Object> parseParamsMap(Element root, HttpServletRequest request) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			Element dataset = getDatasetNode(root);
			Context ctx = createContext(dataset, request);
			// The context already holds every parameter value resolved by createContext, so the
			// map returned is that full set plus whatever putCondParams adds.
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
	 * parseCommonParams
	 *
	 * @description 解析commonJson中名为"参数"的参数组，将其中每个参数的名称和editorArg值放入map.
	 * @param root
	 * @param map   void
	 */
	private void parseCommonParams(Element root, Map<String, Object> map) throws JSONException {
		// Each filter of the "参数" group maps its name to its editorArg string, with no type
		// conversion; a later filter with the same name overwrites an earlier one.
		Element commonJsonNode = root.element("commonJson");
		if (commonJsonNode != null) {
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
	}

	@Override
	protected Map<String, List<Filter>> parseFilter(Element root) {
		// Query-group filters are merged into the superclass's map; a JSON error is printed and
		// swallowed, so the map keeps the groups added before the failure.
		Map<String, List<Filter>> map = super.parseFilter(root);

		/**
		 * 此过滤器是当前的公共查询中的参数过滤器(设置动态参数)
		 */
		try {
			parseQueryFilters(root, map);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	private void parseMacroFilters(Element root, Map<String, List<Filter>> map) {

		Element dataset = null;
		try {
			dataset = getDatasetNode(root);
		} catch (DocumentException e) {
			e.printStackTrace();
		}

		// Each macro becomes a one-filter list under the macro's trimmed text, with data type 11,
		// equal compare, condition "1" and the defaultValue as editor argument; a later macro with
		// the same name replaces the earlier list.
		Element macros = dataset.element("macros");
		if (macros != null) {

			List<Element> macroList = macros.elements("macro");
			for (Element macro : macroList) {
				String macroName = macro.getTextTrim();
				String macroValue = macro.attributeValue("defaultValue");

				List<Filter> filterList = new ArrayList<Filter>();

				Filter filter = new Filter();
				filter.setName(macroName);
				filter.setDataType(11);
				filter.setCompare(Filter.COMPARE_EQUAL);
				filter.setEditorArg(macroValue);
				filter.setCondition("1");
				filterList.add(filter);
				map.put(macroName, filterList);
			}
		}
	}

	/**
	 * parseQueryFilters
	 *
	 * <p>
	 * 解析公共查询中除"参数"组以外的各个条件组，按组名(取"."之后的部分)将过滤条件放入map.
	 * </p>
	 *
	 * void
	 */
	private void parseQueryFilters(Element root, Map<String, List<Filter>> map) throws JSONException {
		String commonJson = null;

		// The Base64 querys node takes priority; the plain commonJson node is read only when
		// querys is missing or decodes to an empty string.
		Element commonJsonNode = root.element("querys");
		if (commonJsonNode != null) // <querys>Base64</querys>
		{
			commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
		}

		/**
		 * querys 为空时改用 commonJson 节点.
		 */
		if (commonJson == null || "".equals(commonJson)) {
			commonJsonNode = root.element("commonJson");
			if (commonJsonNode != null) // <commonJson>xxxx</commonJson>
			{
				commonJson = commonJsonNode.getStringValue();
			}
		}

		if (commonJson != null && !"".equals(commonJson)) {

			JSONObject jsonObj = new JSONObject(commonJson);
			JSONArray groups = jsonObj.getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				// The "参数" group holds parameter values, handled in setParamValues, so only the
				// other groups become filters here.
				if (!"参数".equals(group.getString("name"))) {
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

						// A filter with an empty editor argument gets condition "0" instead of its
						// JSON condition.
						if (filterjo.getString("editorArg") == null || "".equals(filterjo.getString("editorArg"))) {
							filter.setCondition("0");
						}
						filterList.add(filter);

					}
					String name = group.getString("name");
					// A dotted group name is keyed by its second segment: "ds1.where" becomes
					// "where" and "a.b.c" becomes "b"; a name without a dot is used as is.
					if (name.split("\\.", -1).length >= 2) {
						name = name.split("\\.", -1)[1];

					}
					// Groups that resolve to the same key, or a key already set by the superclass,
					// are appended to the existing list rather than replacing it.
					if (map.get(name) != null) {
						map.get(name).addAll(filterList);
					} else {
						map.put(name, filterList);
					}
				}
			}
		} else {
			// By now commonJsonNode points at the commonJson element. An empty "anyMacro" entry is
			// added only when that element is absent or its text is empty.
			if (commonJsonNode != null && !"".equals(commonJsonNode.getText())) {
			} else {
				map.put("anyMacro", new ArrayList<Filter>(0));
			}
		}
	}

	public DataSetConfig parseRealDataSetConfig(Element root, HttpServletRequest request) {
		CSQLDataSetConfig sqlDataSetConfig = null;

		try {

			Element dataset = getDatasetNode(root);

			sqlDataSetConfig = new CSQLDataSetConfig();
			sqlDataSetConfig.setName(dataset.attributeValue("name"));
			sqlDataSetConfig.setDataSourceName(dataset.attributeValue("datasource"));

			// Every semicolon is removed from the SQL text, including any inside string literals.
			String sql = dataset.elementText("sql").replace(";", "");

			// The context is built before macro substitution, because macros of type 1 are
			// expressions evaluated against the resolved parameters and data sources.
			Context ctx = createContext(dataset, request);

			// 用宏的值替换SQL中的${macroName}，macroType为1时先按表达式计算
			Element macros = dataset.element("macros");
			if (macros != null) {
				List<Element> macroList = macros.elements("macro");
				for (Element macro : macroList) {
					String macroName = macro.getTextTrim();
					String macroValue = macro.attributeValue("defaultValue");
					// An empty or absent macro default becomes "1=1", so a placeholder used as a
					// WHERE condition stays valid SQL.
					if (macroValue == null || "".equals(macroValue))
						macroValue = "1=1";

					String macroType = macro.attributeValue("macroType");
					if (macroType == null || "".equals(macroType))
						macroType = "0";

					if ("1".equals(macroType)) {
						Expression exp = new Expression(ctx, macroValue);
						Object value = Variant2.getValue(exp.calculate(ctx, false), false, false);
						macroValue = value.toString();
					}
					// The check looks for the bare name, but only the exact "${name}" form is
					// replaced.
					if (sql.indexOf(macroName) >= 0) {
						sql = sql.replace("${" + macroName + "}", macroValue);
					}
				}
			}

			// 把没有被替换的$符号使用1=1来进行表示
			sql = sql.replaceAll("\\$\\{[\\w]*}", "1=1");
			// Example: "where ${m1} and ${m2}", where m1 has default "a=1" and m2 has no macro
			// entry, becomes "where a=1 and 1=1". The pattern matches word characters only, so a
			// placeholder such as "${a.b}" is left in place.
			sql = this.parpareSQL(root, sql);

			sqlDataSetConfig.setSQL(sql);

			Element parametersNode = dataset.element("parameters");
			if (parametersNode != null) {
				List<Element> parameters = parametersNode.elements("parameter");
				for (Element parame : parameters) {

					boolean isDsParam = true;
					if (parame.attributeValue("isDsParam") != null) {
						// An absent attribute keeps the default true, while an empty attribute
						// parses as false here; setParamValues treats a blank attribute as true.
						isDsParam = Boolean.parseBoolean(parame.attributeValue("isDsParam"));
					}

					if (isDsParam) {
						// Every "@" in the name is removed, not just a leading one, and a missing
						// or non-numeric type attribute fails Byte.parseByte, which the catch
						// below wraps.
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
	 * 创建上下文
	 *
	 * @param root
	 * @param request
	 * @return Context
	 * @throws Exception
	 */
	private Context createContext(Element root, HttpServletRequest request) throws Exception {
		// The parameter named root is the dataset element here, so the default data source comes
		// from the dataset's datasource attribute.
		Context ctx = new Context();
		if (request != null) {
			ctx.setHttpSession(request.getSession());
		}
		// 设置数据源
		setDataSources(root, request, ctx);
		// 设置参数值
		setParamValues(root, request, ctx);

		return ctx;
	}

	/**
	 * 为 context 设置数据源
	 *
	 * @param root
	 * @param request
	 * @param ctx
	 */
	private static void setDataSources(Element root, HttpServletRequest request, Context ctx) {
		DataSourceConfig dscc = null;
		IDBManager idb = null;
		DataSource dataSource = null;
		int dataSourceCount = 0;
		String tempDataSourceName = null;
		String dataSourceName = root.attributeValue("datasource");
		try {
			// Each data source the manager lists for the request is registered under its own name
			// with both a config and a connection factory, except the one named "其他数据源".
			idb = DataManagerUtils.newDBManager();
			List<String> dataSourceNameList = idb.getDataSources(request);
			dataSourceCount = dataSourceNameList.size();
			for (int i = 0; i < dataSourceCount; i++) {
				tempDataSourceName = dataSourceNameList.get(i);
				if (!"其他数据源".equals(tempDataSourceName)) {
					dataSource = idb.getDataSource(tempDataSourceName);
					// 设置配置
					dscc = createDataSourceConfig(dataSource);
					ctx.setDataSourceConfig(tempDataSourceName, dscc);
					// 设置ConnectionFactory
					ctx.setConnectionFactory(tempDataSourceName, dataSource);
				}
			}
			// 设置默认数据源
			ctx.setDefDataSourceName(dataSourceName);
		} catch (Exception e2) {
			throw new RuntimeException(e2.getMessage(), e2);
		} finally {
			// The manager is released in finally, so it is freed even when a lookup fails and the
			// failure is rethrown.
			if (idb != null) {
				idb.release();
			}
		}

	}

	/**
	 * 创建数据库配置
	 *
	 * @param dataSource
	 * @return DataSourceConfig
	 */
	private static DataSourceConfig createDataSourceConfig(DataSource dataSource) {
		// Only the database type, the two character sets and the two translation flags are carried
		// over from the data source.
		DataSourceConfig dscc = new DataSourceConfig();
		dscc.setDBType(dataSource.getDBType());
		dscc.setClientCharset(dataSource.getClientCharset());
		dscc.setDBCharset(dataSource.getDBCharset());
		dscc.setNeedTranContent(dataSource.getNeedTranContent());
		dscc.setNeedTranSentence(dataSource.getNeedTranSentence());
		return dscc;
	}

	/**
	 * 为 context 设置参数，注意由于要分析参数中的公共查询条件的组替换，在这里使用文档中
	 * <commonQueryCondition>xxx</commonQueryCondition>的内容进行分析参数值
	 *
	 * <pre>
	 * 1.使用commonQueryCondition内容直接进行设置
	 * 2.没有commonQueryCondition时使用querys/commonJson中"参数"组的值
	 * </pre>
	 * void
	 */
	private void setParamValues(Element root, HttpServletRequest request, Context ctx) throws Exception {

		// The first pass sets static (paramType 0) and session (paramType 2) parameters from their
		// defaults; a missing paramType attribute fails Byte.parseByte. Later passes can overwrite
		// these values.
		if (root.element("parameters") != null) {
			Element params = root.element("parameters");
			List<Element> paramsList = params.elements("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = paramsList.get(f);
				String defaultValue = param.attributeValue("defaultValue");
				String dataType = param.attributeValue("type");
				String paramType = param.attributeValue("paramType");
				String paramName = param.getText();
				String newParamName = paramName;
				// Only a leading "@" is stripped here: "@dept" becomes "dept", while "a@b" is left
				// unchanged.
				if (paramName.indexOf("@") == 0) {
					newParamName = paramName.substring(1, paramName.length());
				}
				String paramValue = defaultValue;

				if (Byte.parseByte(paramType) == 0 || Byte.parseByte(paramType) == 2) {
					setParamValue(request, ctx, dataType, paramType, newParamName, paramValue);
				}

			}
		}

		// The query sources live on the document root, not on the dataset element passed in as
		// root, which is why the stored document is used.
		Element docRoot = this.document.getRootElement();

		/** commonQueryCondition 中的 args 形如 name=value;name=value **/
		if (docRoot.element("commonQueryCondition") != null) {
			String commonQueryCondition = Base64Util.Base64Decode(docRoot.element("commonQueryCondition").getText()); // JSON字符串
			JSONObject jo = new JSONObject(commonQueryCondition);

			String args = jo.getString("args");
			if (jo != null && !"".equals(args)) {

				// Arguments are split on ";" and then at the first "=", so "a=1;b=x=y" sets a to
				// "1" and b to "x=y". Each entry must contain "=", and values are set as raw
				// strings without type conversion.
				String[] argArr = args.split(";");
				for (int i = 0; i < argArr.length; i++) {
					String[] arg = argArr[i].split("=", 2);
					String argName = arg[0];
					String argValue = arg[1];
					ctx.setParamValue(argName, argValue);
				}
			}
		} else {

			// 解析"参数"组中的参数值
			String commonJson = null;

			Element commonJsonNode = docRoot.element("querys");
			if (commonJsonNode != null) // <querys>Base64</querys>
			{
				commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
			}

			/**
			 * querys 为空时改用 commonJson 节点.
			 */
			if (commonJson == null || "".equals(commonJson)) {
				commonJsonNode = docRoot.element("commonJson");
				if (commonJsonNode != null) // <commonJson>xxxx</commonJson>
				{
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

							// A filter whose editor argument is the text "null" is skipped; the
							// others are set as static parameters, converted by the filter's
							// dataType.
							if (filterjo.getString("editorArg") != null && !"null".equals(filterjo.getString("editorArg"))) {
								Object dataType = filterjo.get("dataType");
								String paramType = "0";
								setParamValue(request, ctx, dataType.toString(), paramType, filterjo.getString("name"),
										filterjo.getString("editorArg"));
							}
						}
					}
				}
			}
		}

		/**
		 * 由parameters中isDsParam为false的表达式参数赋值
		 */
		if (root.element("parameters") != null) {
			Element params = root.element("parameters");
			List<Element> paramsList = params.elements("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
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

				if (Byte.parseByte(paramType) == 1 && !isDsParam) {
					// Every "@" is removed from the default expression before it is evaluated.
					paramValue = paramValue == null ? null : paramValue.replace("@", "");
					setParamValue(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}

		/**
		 * 由parameters中isDsParam为true的表达式参数赋值
		 */
		if (root.element("parameters") != null) {
			Element params = root.element("parameters");
			List<Element> paramsList = params.elements("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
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
					setParamValue(request, ctx, dataType, paramType, newParamName, paramValue);
				}
			}
		}
	}

	/**
	 * 按参数类型为 context 设置参数值. setParamValue
	 *
	 * @param request
	 * @param ctx
	 * @param dataType
	 * @param paramType
	 * @param newParamName
	 * @param paramValue void
	 */
	private static void setParamValue(HttpServletRequest request, Context ctx, String dataType, String paramType,
			String newParamName, String paramValue) throws Exception {

		// paramType 0 converts the default with Types.getProperData using the numeric dataType,
		// and a null default stays null.
		if (Byte.parseByte(paramType) == 0) { // 0静态参数
			if (paramValue == null) {

				ctx.setParamValue(newParamName, null);
			} else {

				ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
			}

		} else if (Byte.parseByte(paramType) == 2) {

			if (request != null) {
				// With a request, the value is the session attribute of the same name, set without
				// conversion; without a request, the converted default is used.
				ctx.setParamValue(newParamName, request.getSession().getAttribute(newParamName));
			} else {
				/** 取默认值 **/
				ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
			}
		} else {

			// Any paramType other than 0 or 2, which includes 1, is treated as an expression, and
			// its string result is converted by dataType.
			paramValue = calculateMacro(ctx, paramValue);
			ctx.setParamValue(newParamName, Types.getProperData(Byte.valueOf(dataType), paramValue));
		}
	}

	/**
	 * 该方法专用来计算宏配置的值.
	 *
	 * @param ctx
	 * @param macroValue
	 * @return String
	 */
	private static String calculateMacro(Context ctx, String macroValue) {
		Expression expression = new Expression(ctx, macroValue);

		Object result1 = null;
		try {
			result1 = Variant2.getValue(expression.calculate(ctx, false), false, false);
		} catch (Exception e) {

			throw new RuntimeException(e.getMessage(), e);
		}
		// A null evaluation result gives null rather than the text "null"; evaluation errors are
		// rethrown as a RuntimeException.
		if (result1 != null) {
			macroValue = result1.toString();
		} else {
			macroValue = null;
		}
		return macroValue;
	}

	@Override
	protected Map<String, String> parseDispValueMap(Element root) {
		// No display-value map is built for this kind of data set; callers get null.
		return null;
	}

}
