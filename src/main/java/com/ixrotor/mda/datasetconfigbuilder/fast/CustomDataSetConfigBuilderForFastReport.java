/*
 * Builds an HLDataSetConfig for a fast report whose rows come from a custom data-set class,
 * reading the report's XML document. build stores the document, fills the column maps kept in
 * inherited fields, then builds the real CustomDataSetConfig from the dataset node's class name
 * and parameters. It also builds a params map from an engine Context, which is filled with the
 * listed data sources and then with parameter values in a fixed order: constant and session
 * parameters, then JSON query arguments, then expression parameters. Filters combine the base
 * parser's result with the non-parameter groups of the querys/commonJson JSON, and parpareSQL
 * wraps a SQL text with those conditions and aggregation placeholders.
 */
package com.ixrotor.mda.datasetconfigbuilder.fast;

import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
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

public class CustomDataSetConfigBuilderForFastReport
  extends DataSetConfigBuilderForFastReport
{
  /**
   * Holds the document from the latest build call; setParamValues reads its root for the query
   * JSON, so build must set it before parseParamsMap runs.
   */
  private Document document = null;
  
  /**
   * customMap must be non-null, but its "request" entry may be absent, leaving request null;
   * column types reuse the same dataTypeMap instance kept in the field.
   */
  public HLDataSetConfig build(Document doc, Map<String, Object> customMap)
  {
    this.document = doc;
    
    HttpServletRequest request = (HttpServletRequest)customMap.get("request");
    
    HLDataSetConfig dsc = new HLDataSetConfig();
    
    this.reportType = DataSetConfigBuilder.parseReportType(doc);
    
    dsc.setBeginRow(parseBeginRow());
    
    dsc.setEndRow(parseEndRow());
    
    Element root = doc.getRootElement();
    
    this.dataTypeMap = parseDataTypeMap(root);
    
    this.orderTypeMap = parseOrderTypeMap(root);
    
    this.fieldAliasMap = parseFieldAliasMap(root);
    
    this.aliasFieldMap = parseAliasFieldMap(root);
    
    this.nullValueMap = parseNullValueMap(root);
    
    this.dispValueMap = parseDispValueMap(root);
    
    dsc.setAction(parseAction(root));
    
    dsc.setDbType(parseDbType(root));
    
    dsc.setGroupCols(parseGroupCols(root));
    
    dsc.setSumCols(parseSumCols(root));
    
    dsc.setColTypes(this.dataTypeMap);
    
    dsc.setRealDataSetConfig(parseRealDataSetConfig(root, request));
    
    dsc.setSupportFlag(parseSupportFlag(root));
    
    dsc.setParamsMap(parseParamsMap(root, request));
    
    dsc.setMacroMap(parseMacroMap(root));
    
    dsc.setFilter(parseFilter(root));
    
    dsc.setLimit(parseLimit());
    
    dsc.setFieldAliasMap(this.fieldAliasMap);
    
    return dsc;
  }
  
  /**
   * Maps each macro element's text to its defaultValue attribute; a repeated name keeps the last
   * value, and a missing macros node or a DocumentException from getDatasetNode yields an empty
   * map with only a printed trace.
   */
  protected Map<String, String> parseMacroMap(Element root)
  {
    Map<String, String> map = new HashMap();
    try
    {
      Element dataset = getDatasetNode(root);
      Element macrosElement = dataset.element("macros");
      if (macrosElement != null)
      {
        List<Element> macroElementList = macrosElement.elements("macro");
        for (Element macroElement : macroElementList)
        {
          String macroName = macroElement.getText();
          String macroValue = macroElement.attributeValue("defaultValue");
          map.put(macroName, macroValue);
        }
      }
    }
    catch (DocumentException e)
    {
      e.printStackTrace();
    }
    return map;
  }
  
  /**
   * Unlike parseMacroMap, any failure here, including a bad paramType in setParamValues, is
   * rethrown as a RuntimeException instead of being swallowed.
   */
  protected Map<String, Object> parseParamsMap(Element root, HttpServletRequest request)
  {
    Map<String, Object> map = new HashMap();
    try
    {
      Element dataset = getDatasetNode(root);
      
      com.runqian.report4.usermodel.Context ctx = buildContext(dataset, request);
      
      // The empty map created above is replaced by the Context's own param map.
      map = ctx.getAllParamMap();
    }
    catch (DocumentException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    return map;
  }
  
  /**
   * Starts from the base filters and appends the JSON groups into the same map, so a group whose
   * key the base already filled gets its filters added to that list.
   */
  protected Map<String, List<Filter>> parseFilter(Element root)
  {
    Map<String, List<Filter>> map = super.parseFilter(root);
    try
    {
      parseCommonJsonFilters(root, map);
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    return map;
  }
  
  /**
   * Reads the querys node first, falling back to commonJson when querys is absent or decodes to an
   * empty string. The chosen node's raw text is then Base64-decoded, keeping the raw text if
   * decoding throws, and parsed as JSON with a groups array. Each group other than the 参数 group
   * becomes a list of Filter keyed by its name.
   */
  private void parseCommonJsonFilters(Element root, Map<String, List<Filter>> map)
    throws JSONException
  {
    String commonJson = null;
    Element commonJsonNode = root.element("querys");
    if (commonJsonNode != null) {
      commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
    }
    if ((commonJson == null) || ("".equals(commonJson)))
    {
      commonJsonNode = root.element("commonJson");
      if (commonJsonNode != null) {
        commonJson = commonJsonNode.getStringValue();
      }
    }
    // Blank text on the chosen node means no JSON filters are added.
    if (commonJsonNode != null)
    {
      commonJson = commonJsonNode.getStringValue();
      if ("".equals(commonJson.trim())) {
        return;
      }
      try
      {
        commonJson = Base64Util.Base64Decode(commonJson);
      }
      catch (Exception e) {}
      JSONObject jsonObj = new JSONObject(commonJson);
      JSONArray groups = jsonObj.getJSONArray("groups");
      for (int i = 0; i < groups.length(); i++)
      {
        JSONObject group = groups.getJSONObject(i);
        if (!"参数".equals(group.getString("name")))
        {
          JSONArray filters = group.getJSONArray("filters");
          List<Filter> filterList = new ArrayList();
          for (int j = 0; j < filters.length(); j++)
          {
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
            // A filter with an empty editorArg gets condition "0", overriding the value read from
            // JSON.
            if ((filterjo.getString("editorArg") == null) || ("".equals(filterjo.getString("editorArg")))) {
              filter.setCondition("0");
            }
            filterList.add(filter);
          }
          String name = group.getString("name");
          // The limit -1 keeps trailing empty parts, so "ds.field" keys on "field", "a.b.c" on
          // "b", and "ds." on the empty string; a name without a dot is kept whole.
          if (name.split("\\.", -1).length >= 2) {
            name = name.split("\\.", -1)[1];
          }
          if (map.get(name) != null) {
            map.get(name).addAll(filterList);
          } else {
            map.put(name, filterList);
          }
        }
      }
    }
    else if ((commonJsonNode == null) || ("".equals(commonJsonNode.getText())))
    {
      // With neither node present, an empty list is recorded under anyMacro.
      map.put("anyMacro", new ArrayList(0));
    }
  }
  
  /**
   * Takes the factory class from the custom_class element text, or from the customDataSetClass
   * attribute when that text is missing or empty. Each parameter element yields a name with one
   * leading "@" removed and its defaultValue as the value, in document order. Without a parameters
   * node both arrays stay null. Errors are only printed, so the result can be null or partly
   * filled.
   */
  public DataSetConfig parseRealDataSetConfig(Element root, HttpServletRequest request)
  {
    CustomDataSetConfig dsc = null;
    try
    {
      Element dataset = getDatasetNode(root);
      
      dsc = new CustomDataSetConfig();
      
      dsc.setName(dataset.attributeValue("name"));
      
      dsc.setDataSourceName(dataset.attributeValue("datasource"));
      String className = dataset.elementTextTrim("custom_class");
      if ((className == null) || ("".equals(className))) {
        className = dataset.attributeValue("customDataSetClass");
      }
      dsc.setFactoryClass(className);
      
      String[] argNames = null;
      String[] argValues = null;
      
      Element parametersElement = dataset.element("parameters");
      if (parametersElement != null)
      {
        List<Element> parameterElementList = parametersElement.elements("parameter");
        
        argNames = new String[parameterElementList.size()];
        argValues = new String[parameterElementList.size()];
        for (int i = 0; i < parameterElementList.size(); i++)
        {
          Element parameterElement = parameterElementList.get(i);
          argNames[i] = parameterElement.getTextTrim();
          if ((argNames[i] != null) && (argNames[i].startsWith("@"))) {
            argNames[i] = argNames[i].substring(1, argNames[i].length());
          }
          argValues[i] = parameterElement.attributeValue("defaultValue");
        }
      }
      dsc.setArgNames(argNames);
      dsc.setArgValues(argValues);
    }
    catch (DocumentException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return dsc;
  }
  
  /**
   * The session is attached only when a request exists; data sources are registered before any
   * parameter value is set.
   */
  private Context buildContext(Element root, HttpServletRequest request)
    throws Exception
  {
    Context ctx = new Context();
    if (request != null) {
      ctx.setHttpSession(request.getSession());
    }
    fillDataSources(root, request, ctx);
    

    setParamValues(root, request, ctx);
    
    return ctx;
  }
  
  /**
   * Registers every data source the manager lists for the request, except the one named 其他数据源, as
   * both a DataSourceConfig and a connection factory under its name. The default name comes from
   * the node's datasource attribute. The manager is released in finally even when a lookup fails,
   * and any failure is rethrown unchecked.
   */
  private static void fillDataSources(Element root, HttpServletRequest request, Context ctx)
  {
    DataSourceConfig dscc = null;
    
    IDBManager idb = null;
    DataSource dataSource = null;
    
    String dataSourceName = root.attributeValue("datasource");
    try
    {
      idb = DataManagerUtils.newDBManager();
      
      List<String> dataSourceNameList = idb.getDataSources(request);
      int dataSourceCount = dataSourceNameList.size();
      for (int i = 0; i < dataSourceCount; i++)
      {
        String tempDataSourceName = dataSourceNameList.get(i);
        if (!"其他数据源".equals(tempDataSourceName))
        {
          dataSource = idb.getDataSource(tempDataSourceName);
          dscc = createDataSourceConfig(dataSource);
          ctx.setDataSourceConfig(tempDataSourceName, dscc);
          ctx.setConnectionFactory(tempDataSourceName, dataSource);
        }
      }
      ctx.setDefDataSourceName(dataSourceName);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    finally
    {
      if (idb != null) {
        idb.release();
      }
    }
  }
  
  /**
   * Copies the database type, both charsets and both translation flags from the data source into a
   * new engine config.
   */
  private static DataSourceConfig createDataSourceConfig(DataSource dataSource)
  {
    DataSourceConfig dscc = new DataSourceConfig();
    dscc.setDBType(dataSource.getDBType());
    dscc.setClientCharset(dataSource.getClientCharset());
    dscc.setDBCharset(dataSource.getDBCharset());
    dscc.setNeedTranContent(dataSource.getNeedTranContent());
    dscc.setNeedTranSentence(dataSource.getNeedTranSentence());
    return dscc;
  }
  
  /**
   * Makes four passes that run in this order: dataset parameters of paramType 0 or 2, then JSON
   * arguments, then paramType 1 parameters whose isDsParam is false, then paramType 1 parameters
   * whose isDsParam is true. Every parameter element needs a numeric paramType attribute, because
   * Byte.parseByte throws NumberFormatException on a missing or non-numeric value.
   */
  private void setParamValues(Element root, HttpServletRequest request, Context ctx)
    throws Exception
  {
    if (root.element("parameters") != null)
    {
      Element params = root.element("parameters");
      List<Element> paramsList = params.elements("parameter");
      for (int paramIndex = 0; paramIndex < paramsList.size(); paramIndex++)
      {
        Element param = paramsList.get(paramIndex);
        String defaultValue = param.attributeValue("defaultValue");
        String dataType = param.attributeValue("type");
        String paramType = param.attributeValue("paramType");
        
        String paramName = param.getText();
        String newParamName = paramName;
        // Only one leading "@" is stripped, so "@@x" becomes "@x".
        if (paramName.indexOf("@") == 0) {
          newParamName = paramName.substring(1, paramName.length());
        }
        String paramValue = defaultValue;
        if ((Byte.parseByte(paramType) == 0) || (Byte.parseByte(paramType) == 2)) {
          setContextParam(request, ctx, dataType, paramType, newParamName, paramValue);
        }
      }
    }
    Element docRoot = this.document.getRootElement();
    if (docRoot.element("commonQueryCondition") != null)
    {
      // The commonQueryCondition text is Base64-decoded JSON whose args string holds name=value
      // pairs.
      String commonQueryCondition = Base64Util.Base64Decode(docRoot.element("commonQueryCondition").getText());
      JSONObject jo = new JSONObject(commonQueryCondition);
      String args = jo.getString("args");
      if ((jo != null) && (!"".equals(args)))
      {
        String[] argArr = args.split(";");
        for (int i = 0; i < argArr.length; i++)
        {
          // "a=1;b" sets a to "1" and b to ""; in "a=1=2" only "1" is kept, because just the
          // second split part is used.
          String[] arg = argArr[i].split("=");
          String argName = arg[0];
          String argValue = arg.length > 1 ? arg[1] : "";
          ctx.setParamValue(argName, argValue);
        }
      }
    }
    else
    {
      // Without commonQueryCondition, the same querys/commonJson fallback as
      // parseCommonJsonFilters is used, but here only the 参数 group is read.
      String commonJson = null;
      Element commonJsonNode = docRoot.element("querys");
      if (commonJsonNode != null) {
        commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
      }
      if ((commonJson == null) || ("".equals(commonJson)))
      {
        commonJsonNode = docRoot.element("commonJson");
        if (commonJsonNode != null) {
          commonJson = commonJsonNode.getStringValue();
        }
      }
      if ((commonJson != null) && (!"".equals(commonJson.trim())))
      {
        JSONObject jsonObj = new JSONObject(commonJson);
        JSONArray groups = jsonObj.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++)
        {
          JSONObject group = groups.getJSONObject(i);
          if ("参数".equals(group.getString("name")))
          {
            JSONArray filters = group.getJSONArray("filters");
            for (int j = 0; j < filters.length(); j++)
            {
              JSONObject filterjo = filters.getJSONObject(j);
              // An editorArg holding the literal text "null" is skipped, and the rest are set as
              // constant parameters (paramType "0") using the filter's dataType.
              if ((filterjo.getString("editorArg") != null) && (!"null".equals(filterjo.getString("editorArg"))))
              {
                String dataType = filterjo.get("dataType").toString();
                setContextParam(request, ctx, dataType, "0", filterjo.getString("name"), filterjo.getString("editorArg"));
              }
            }
          }
        }
      }
    }
    if (root.element("parameters") != null)
    {
      Element params = root.element("parameters");
      List<Element> paramsList = params.elements("parameter");
      for (int paramIndex = 0; paramIndex < paramsList.size(); paramIndex++)
      {
        Element param = paramsList.get(paramIndex);
        String defaultValue = param.attributeValue("defaultValue");
        String dataType = param.attributeValue("type");
        String paramType = param.attributeValue("paramType");
        String paramName = param.getText();
        String newParamName = paramName;
        if (paramName.indexOf("@") == 0) {
          newParamName = paramName.substring(1, paramName.length());
        }
        boolean isDsParam = true;
        // isDsParam defaults to true when the attribute is missing or blank; any other text that
        // is not "true" parses to false.
        if ((param.attributeValue("isDsParam") != null) && (!param.attributeValue("isDsParam").trim().equals(""))) {
          isDsParam = Boolean.parseBoolean(param.attributeValue("isDsParam"));
        }
        String paramValue = defaultValue;
        if ((Byte.parseByte(paramType) == 1) && (!isDsParam))
        {
          // Every "@" is removed from the default value, so "@start" becomes "start" before it is
          // evaluated as an expression.
          paramValue = paramValue == null ? null : paramValue.replace("@", "");
          setContextParam(request, ctx, dataType, paramType, newParamName, paramValue);
        }
      }
    }
    if (root.element("parameters") != null)
    {
      Element params = root.element("parameters");
      List<Element> paramsList = params.elements("parameter");
      for (int paramIndex = 0; paramIndex < paramsList.size(); paramIndex++)
      {
        Element param = paramsList.get(paramIndex);
        String defaultValue = param.attributeValue("defaultValue");
        String dataType = param.attributeValue("type");
        String paramType = param.attributeValue("paramType");
        
        String paramName = param.getText();
        String newParamName = paramName;
        if (paramName.indexOf("@") == 0) {
          newParamName = paramName.substring(1, paramName.length());
        }
        boolean isDsParam = true;
        if ((param.attributeValue("isDsParam") != null) && (!param.attributeValue("isDsParam").trim().equals(""))) {
          isDsParam = Boolean.parseBoolean(param.attributeValue("isDsParam"));
        }
        String paramValue = defaultValue;
        if ((Byte.parseByte(paramType) == 1) && (isDsParam))
        {
          paramValue = paramValue == null ? null : paramValue.replace("@", "");
          setContextParam(request, ctx, dataType, paramType, newParamName, paramValue);
        }
      }
    }
  }
  
  /**
   * paramType 0 converts the value with the numeric dataType, and a null value is stored as null.
   * paramType 2 reads the session attribute of the same name when a request exists and ignores the
   * default; without a request the default is converted like a constant. Any other type evaluates
   * the value against ctx with getCalcExpValueForParamAndMacro before converting it.
   */
  private void setContextParam(HttpServletRequest request, Context ctx, String dataType, String paramType, String newParamName, String paramValue)
    throws Exception
  {
    if (Byte.parseByte(paramType) == 0)
    {
      if (paramValue == null) {
        ctx.setParamValue(newParamName, null);
      } else {
        ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
      }
    }
    else if (Byte.parseByte(paramType) == 2)
    {
      if (request != null) {
        ctx.setParamValue(newParamName, request.getSession().getAttribute(newParamName));
      } else {
        ctx.setParamValue(newParamName, Types.getProperData(Byte.parseByte(dataType), paramValue));
      }
    }
    else
    {
      paramValue = getCalcExpValueForParamAndMacro(ctx, paramValue);
      ctx.setParamValue(newParamName, Types.getProperData(Byte.valueOf(dataType), paramValue));
    }
  }
  
  /**
   * With a commonQueryCondition node, each entry of its sql array is ANDed onto " 1=1 ", so an
   * entry "t.a > 1" adds " and a > 1". Otherwise the common query condition is merged into the
   * parsed filter list instead. The condition built by parseCond comes first, joined by " and ".
   */
  protected String parpareSQL(Element root, String sql)
    throws JSONException
  {
    List<Filter> filterList = parseFilterList(root);
    

    String queryCond = " 1=1 ";
    if (root.element("commonQueryCondition") != null)
    {
      String commonQueryCondition = Base64Util.Base64Decode(root.element("commonQueryCondition").getText());
      JSONObject jo = new JSONObject(commonQueryCondition);
      JSONArray jsonArr = jo.getJSONArray("sql");
      for (int i = 0; i < jsonArr.length(); i++)
      {
        JSONObject jsonObjMcro = (JSONObject)jsonArr.get(i);
        String value = jsonObjMcro.getString("value");
        if (value.indexOf(".") != -1) {// 去掉列名前的表名，引号内的文本和小数不动
          value = value.replaceAll("('[^']*')|\\b[A-Za-z_]\\w*\\.(?=[A-Za-z_])", "$1");
        }
        queryCond = queryCond + " and " + value;
      }
    }
    else
    {
      addCommonQueryCondition(root, filterList);
    }
    String cond = parseCond(filterList, root) + " and " + queryCond;
    
    int dbType = parseDbType(root);
    // Database types 0, 2 and 10 alias each derived table, and other types leave them unaliased.
    // The result has the shape "select ${aggregate_select} from (select * from (SQL) as
    // _mda_datasource_1 where COND) as _mda_datasource_2 ${aggregate_groupby}", and the
    // placeholders are left unresolved here.
    if ((dbType == 0) || (dbType == 2) || (dbType == 10))
    {
      sql = "select * from (" + sql + ") as _mda_datasource_1 where " + cond;
      sql = "select ${aggregate_select} from (" + sql + ") as _mda_datasource_2 " + "${aggregate_groupby}";
    }
    else
    {
      sql = "select * from (" + sql + ") where " + cond;
      sql = "select ${aggregate_select} from (" + sql + ") " + "${aggregate_groupby}";
    }
    return sql;
  }
}
