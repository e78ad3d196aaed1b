/*
 * Turns an XML report description into an SQL dataset configuration for the reporting engine. The
 * field maps (data type, order, alias, null value, display value) are read from selectFields,
 * including fields nested in folder elements, and from groupFields. parseRealDataSetConfig takes
 * the dataset SQL through parpareSQL, which replaces a * select list and adds a WHERE clause built
 * from per-field dataFilter values and query conditions. It then wraps the result with aggregate
 * placeholders. Each filter value is written as ? and its value is appended to the inherited
 * condParams in placeholder order. parseCond clears that list, so the SQL must be built before the
 * bind values are collected.
 */
package com.ixrotor.mda.datasetconfigbuilder.fast;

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

/**
 * Every parse method reads groupFields and most read selectFields; dom4j returns null for a
 * missing element, so without them the loops throw NullPointerException.
 */
public abstract class DataSetConfigBuilderForFastReport extends DataSetConfigBuilder {

  @Override
  protected Map<String, Integer> parseDataTypeMap(Element root) {
    Map<String, Integer> map = new HashMap<String, Integer>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      map.put(field.attributeValue("name"), Math.abs(Integer.parseInt(field.attributeValue("dataType"))));
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      map.put(field.attributeValue("name"), Math.abs(Integer.parseInt(field.attributeValue("dataType"))));
    }


    return map;
  }

  @Override
  protected Map<String, String> parseOrderTypeMap(Element root) {
    Map<String, String> map = new HashMap<String, String>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      map.put(field.attributeValue("name"), field.attributeValue("order"));
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      map.put(field.attributeValue("name"), field.attributeValue("order"));
    }


    return map;
  }

  /*
  * 从节点selectFields中获取所有的field
  * */
  public List<Element> getFieldsFromSelectFields(Element node) {
    List<Element> result = new ArrayList<Element>();
    collectFields(node, result);
    return result;
  }

  /**
   * Element names are matched ignoring case, so "Field" and "FOLDER" also count. Elements with any
   * other name are skipped together with all their children, and only folders are searched
   * further.
   */
  private void collectFields(Element node, List<Element> list) {

    List<Element> children = node.elements();
    if (children == null || children.size() == 0) {
      return;
    } else {
      for (Element child : children) {
        if ("field".equalsIgnoreCase(child.getName())) {
          list.add(child);
        } else if ("folder".equalsIgnoreCase(child.getName())) {
          collectFields(child, list);
        }
      }
    }

  }

  @Override
  protected Map<String, String> parseFieldAliasMap(Element root) {
    Map<String, String> map = new HashMap<String, String>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      map.put(field.attributeValue("name"), field.attributeValue("title"));
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      map.put(field.attributeValue("name"), field.attributeValue("title"));
    }

    map.put("$$rowno", "$$rowno");

    return map;
  }

  @Override
  protected Map<String, String> parseAliasFieldMap(Element root) {
    Map<String, String> map = new HashMap<String, String>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      map.put(field.attributeValue("title"), field.attributeValue("name"));
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      map.put(field.attributeValue("title"), field.attributeValue("name"));
    }

    return map;
  }

  @Override
  protected Map<String, String> parseNullValueMap(Element root) {
    Map<String, String> map = new HashMap<String, String>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      String nullValue = field.attributeValue("nullValue");
      if(nullValue==null)nullValue="";
      map.put(field.attributeValue("title"), nullValue);
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      String nullValue = field.attributeValue("nullValue");
      if(nullValue==null)nullValue=DEFAULT_NULL_VALUE_DIM;
      map.put(field.attributeValue("title"), nullValue);
    }

    return map;
  }

  @Override
  protected Map<String, String> parseDispValueMap(Element root) {
    Map<String, String> map = new HashMap<String, String>();

    Element fieldTitleMapNode = root.element("fieldTitleMap");
    List<Element> fieldTitleEntryList = fieldTitleMapNode.elements("fieldTitleEntry");
    for (Element fieldTitleEntry : fieldTitleEntryList) {
      map.put(fieldTitleEntry.attributeValue("title"), fieldTitleEntry.attributeValue("dispValue"));
    }

    Element targetEntryMapNode = root.element("targetEntryMap");
    if (targetEntryMapNode != null) {
      List<Element> targetEntryList = targetEntryMapNode.elements("targetEntry");
      for (Element targetEntry : targetEntryList) {
        map.put(targetEntry.attributeValue("field"), targetEntry.attributeValue("field"));
      }
    }

    return map;
  }

  @Override
  protected int parseAction(Element root) {
    return 0;
  }

  @Override
  protected int parseSupportFlag(Element root) {
    Element canPickNode = root.element("canPick");
    int canPick = canPickNode == null ? 0 : Integer.parseInt(canPickNode.getStringValue());

    Element canFilterNode = root.element("canFilter");
    int canFilter = canFilterNode == null ? 0 : Integer.parseInt(canFilterNode.getStringValue());

    Element canAggregateNode = root.element("canAggregate");
    int canAggregate = canAggregateNode == null ? 0 : Integer.parseInt(canAggregateNode.getStringValue());

    return canPick | canFilter | canAggregate;
  }

  @Override
  protected Map<String, List<Filter>> parseFilter(Element root) {
    Map<String, List<Filter>> filterMap = new HashMap<String, List<Filter>>();
    List<Filter> filterList = new ArrayList<Filter>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      String valueStr = field.attributeValue("dataFilter");
      if (valueStr != null && !"".equals(valueStr)) {
        Filter filter = new Filter();

        String fieldName = field.attributeValue("name");

        filter.setName(fieldName);
        filter.setDataType(dataTypeMap.get(fieldName));
        filter.setCompare(Filter.COMPARE_IN);
        filter.setEditorArg(valueStr);
        filter.setCondition("1");
        filterList.add(filter);
      }
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      String valueStr = field.attributeValue("dataFilter");
      if (valueStr != null) {
        Filter filter = new Filter();

        String fieldName = field.attributeValue("name");

        filter.setName(fieldName);
        filter.setDataType(dataTypeMap.get(fieldName));
        filter.setCompare(Filter.COMPARE_IN);
        filter.setEditorArg(valueStr);
        filter.setCondition("1");
        filterList.add(filter);
      }
    }

    filterMap.put("specialFilter", filterList);

    return filterMap;
  }

  @Override
  protected int parseDbType(Element root) {
    Element dbTypeNode = root.element("dbType");
    int dbType = dbTypeNode == null ? 1 : Integer.parseInt(dbTypeNode.getStringValue());

    return dbType;
  }

  @Override
  protected List<String> parseGroupCols(Element root) {
    List<String> groupCols = new ArrayList<String>();

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements();
    for (Element field : groupFields) {
      groupCols.add(field.attributeValue("name"));
    }
    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element sField : selectFields) {
      groupCols.add(sField.attributeValue("name"));
    }
    return groupCols;
  }

  @Override
  protected Map<String, String> parseSumCols(Element root) {
    Map<String, String> sumCols = new HashMap<String, String>();
    return sumCols;
  }

  @Override
  protected DataSetConfig parseRealDataSetConfig(Element root) {
    SQLDataSetConfig sqlDataSetConfig = null;
    try {
      Element dataset = getDatasetNode(root);
      sqlDataSetConfig = new SQLDataSetConfig();
      sqlDataSetConfig.setName(dataset.attributeValue("name"));
      sqlDataSetConfig.setDataSourceName(dataset.attributeValue("datasource"));
      String sql = MDAUtil.getSql(dataset);
      // This call runs parseCond, which refills condParams; addCondParams below must come after it
      // to see this query's bind values.
      sql = parpareSQL(root, sql);

      sqlDataSetConfig.setSQL(sql);

      Element parametersNode = dataset.element("parameters");
      if (parametersNode != null) {
        List<Element> parameters = parametersNode.elements("parameter");
        for (Element parame : parameters) {

          // Every @ is removed from the name, so "@startDate" becomes "startDate". The type
          // attribute must parse as a byte or the whole build fails.
          String paramName = parame.getText().replaceAll("@", "");
          byte paramType = Byte.parseByte(parame.attributeValue("type"));
          sqlDataSetConfig.addParam(paramName, paramType);
        }
      }
      addCondParams(sqlDataSetConfig);

    } catch (DocumentException e) {
      throw new RuntimeException(e.getMessage(), e);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    return sqlDataSetConfig;
  }

  /**
   * Builds the final SQL. For example, with dbType 1 and source "select a from t", the result is
   * "select ${aggregate_select} from (select * from (select a from t) where COND)
   * ${aggregate_groupby}". Here COND is parseCond's output followed by " and  1=1 " plus any
   * commonQueryCondition terms.
   */
  protected String parpareSQL(Element root, String sql) throws JSONException {

    // 处理 select * from的情况
    sql = distinctField(sql, root);

    // 处理过滤条件
    List<Filter> filterList = parseFilterList(root);
    String queryCond = " 1=1 ";
    // 处理查询区过滤
    if (root.element("commonQueryCondition") != null) {
      String commonQueryCondition = Base64Util.Base64Decode(root.element("commonQueryCondition").getText());

      JSONObject jo = new JSONObject(commonQueryCondition);

      JSONArray jsonArr = jo.getJSONArray("sql");
      for (int i = 0; i < jsonArr.length(); i++) {
        JSONObject jsonObjMcro = (JSONObject) jsonArr.get(i);
        String value = jsonObjMcro.getString("value");

        if (value.indexOf(".") != -1) {// 去掉列名前的表名，引号内的文本和小数不动
          // Removes a table prefix before a column while leaving quoted text and decimals
          // unchanged. For example, "t.amount > 1.5 and c = 'a.b'" becomes "amount > 1.5 and c =
          // 'a.b'". The quoted alternative is replaced by itself through $1, and a prefix match
          // has no group 1, so it is replaced by nothing. 1.5 is left alone because the pattern
          // needs a letter or underscore first.
          value = value.replaceAll("('[^']*')|\\b[A-Za-z_]\\w*\\.(?=[A-Za-z_])", "$1");
        }
        queryCond += " and " + value;

      }
    } else {
      addCommonQueryCondition(root, filterList);
    }

    String cond = parseCond(filterList, root) + " and " + queryCond;
    cond = MDAUtil.formatParamToLike(cond);

    int dbType = parseDbType(root);
    // Types 0, 2 and 10 get explicit derived-table aliases, and every other dbType gets none.
    if (dbType == 0 || dbType == 2 || dbType == 10) {
      sql = "select * from (" + sql + ") as _mda_datasource_1 where " + cond;
      sql = "select ${aggregate_select} from (" + sql + ") as _mda_datasource_2 ${aggregate_groupby}";
    } else {
      sql = "select * from (" + sql + ") where " + cond;
      sql = "select ${aggregate_select} from (" + sql + ") ${aggregate_groupby}";
    }

    return sql;
  }

  /**
   * 生成过滤条件
   */
  protected String parseCond(List<Filter> filters, Element root) {
    String r = "";
    // Cleared here so the bind values line up with the ? marks of this condition only;
    // buildFilterCond appends them in the same order the conditions are concatenated.
    condParams.clear();
    int dbType = parseDbType(root);
    for (Filter filter : filters) {
      r += braces("(", filter.getLeftBrace()) + buildFilterCond(filter, dbType) + braces(")", filter.getRightBrace());
      // 末项的逻辑后面没有条件，按 and 连接 1=1
      if (filter.getLogic() == 1 && filter != filters.get(filters.size() - 1)) {
        r += " or ";
      } else {
        r += " and ";
      }
    }
    r += " 1=1";
    return r;
  }

  /**
   * A count of zero or less gives "".
   */
  private static String braces(String brace, int count) {
    String r = "";
    for (int i = 0; i < count; i++) {
      r += brace;
    }
    return r;
  }

  /**
   * 根据过滤器对象生成一个条件表达式
   */
  private String buildFilterCond(Filter filter, int dbType) {
    String rlt = "1=1";

    int compare = filter.getCompare();
    String fieldName = filter.getName();
    String value = filter.getEditorArg();

    String value1 = "";
    String value2 = "";
    byte dataType = (byte) filter.getDataType();
    List<Object[]> binds = new ArrayList<Object[]>();

    // A range value is "low-_-high". For example, "10-_-20" with compare 12 gives "f >= ? and f <=
    // ?" with two binds. Because of split with -1, "-_-" gives two empty parts, and a third part
    // after another separator is ignored.
    if (value.contains("-_-")) {
      String[] tempValues = value.split("-_-", -1);
      if ("-_-".equals(value))
        return rlt;
      if ("".equals(tempValues[0]) || "".equals(tempValues[1]))
        return rlt;

      value1 = formatFilterValue(dataType, tempValues[0], dbType, compare, binds);
      value2 = formatFilterValue(dataType, tempValues[1], dbType, compare, binds);

    } else {
      if ("".equals(value) && compare != 7 && compare != 8)// 为空、不为空不需要值
        return rlt;
      value1 = formatFilterValue(dataType, value, dbType, compare, binds);
    }

    if (compare == 1) {
      // With compare 1, a value containing % switches to like, so "ab%" gives "f like ?".
      rlt = fieldName + (value.indexOf("%") != -1 ? " like " : " = ") + value1;// 值含 % 时按 like 匹配
    } else if (compare == 2) {
      rlt = fieldName + " != " + value1;
    } else if (compare == 3) {
      rlt = fieldName + " > " + value1;
    } else if (compare == 4) {
      rlt = fieldName + " >= " + value1;
    } else if (compare == 5) {
      rlt = fieldName + " < " + value1;
    } else if (compare == 6) {
      rlt = fieldName + " <= " + value1;
    } else if (compare == 7) {
      rlt = fieldName + " is null ";
    } else if (compare == 8) {
      rlt = fieldName + " is not null ";
    } else if (compare == 9) {
      rlt = fieldName + " like " + value1 + " ";
    } else if (compare == 10) {
      rlt = fieldName + " not like " + value1 + " ";
    } else if (compare == 11) {
      rlt = fieldName + " > " + value1 + " and " + fieldName + " < " + value2;
    } else if (compare == 12) {
      rlt = fieldName + " >= " + value1 + " and " + fieldName + " <= " + value2;
    } else if (compare == 13) {
      rlt = "(" + fieldName + " < " + value1 + " or " + value2 + " < " + fieldName + ")";
    } else if (compare == 14) {
      rlt = "(" + fieldName + " <= " + value1 + " or " + value2 + " <= " + fieldName + ")";
    } else if (compare == 15) {
      // ALLDATA and NODATA anywhere in the value override the list, making the condition always
      // true or always false; any values formatted for them are then not bound.
      if (value.indexOf("ALLDATA") != -1) {
        rlt = " 1=1 ";
      } else if (value.indexOf("NODATA") != -1) {
        rlt = " 0=1 ";
      } else {
        rlt = fieldName + " in (" + value1 + ") ";
      }

    } else if (compare == 16) {
      rlt = fieldName + " not in (" + value1 + ") ";
    }
    // 条件中的 ? 依次绑定 binds 中的值，条件未用到的值不绑定
    condParams.addAll(binds.subList(0, rlt.split("\\?", -1).length - 1));
    return rlt;
  }

  /**
   * 把筛选值写成 ? 并按次序记入 binds，值不拼入 SQL
   */
  private String formatFilterValue(byte dataType, String value, int dbType, int compare, List<Object[]> binds) {
    String tempValue = "";
    if (compare == 9 || compare == 10) {// 包含、不包含：整个值作为 like 的模式
      // Compares 9 and 10 bind the whole value as one %value% pattern with code 11, even if it
      // contains commas. For example, "ab" binds "%ab%".
      return bind(binds, 11, "%" + value + "%");
    } else if (dataType == 11 || dataType == 6 || dataType == 5 || dataType == 7) {
      String[] values = value.split(",");

      for (int i = 0; i < values.length; i++) {

        if ("null".equals(values[i])) {
          tempValue += "null,";
        } else if (isQuotedCompare(compare)) {
          tempValue += bind(binds, 11, values[i]) + ",";
        } else if (dataType == 11) {
          tempValue += bind(binds, 11, values[i]) + ",";
        } else {
          tempValue += bind(binds, dataType, values[i]) + ",";
        }
      }

      if (tempValue.length() > 0) {
        tempValue = tempValue.substring(0, tempValue.length() - 1);
      }
    } else if (dataType == 8 || dataType == 9 || dataType == 10) {
      String[] values = value.split(",");
      // On dbType 1, a 10-character value such as "2020-01-31" gets a date-only to_date mask and
      // any other length gets the date-time mask. "null" becomes '' rather than null.
      if (1 == dbType) {//oracle
        for (int i = 0; i < values.length; i++) {
          if ("null".equals(values[i])) {
            tempValue += "'',";
          } else {
            if (values[i].length() == 10) {
              tempValue += "to_date(" + bind(binds, 11, values[i]) + ",'yyyy-mm-dd')" + ",";
            } else {
              tempValue += "to_date(" + bind(binds, 11, values[i]) + ",'yyyy-mm-dd hh24:mi:ss')" + ",";
            }
          }
        }
      } else {
        for (int i = 0; i < values.length; i++) {
          if ("null".equals(values[i])) {
            tempValue += values[i] + ",";
          } else {
            if (values[i].length() == 10) {
              tempValue += bind(binds, 11, values[i]) + ",";
            } else {
              tempValue += bind(binds, 11, values[i]) + ",";
            }
          }
        }
      }
      if (tempValue.endsWith(",")) {
        tempValue = tempValue.substring(0, tempValue.length() - 1);
      }
    } else {
      // An empty value reaches this branch only for compares 7 and 8, because buildFilterCond
      // returns earlier for every other compare; "0" is a placeholder that their conditions never
      // use.
      if ("".equals(value)) {
        tempValue = "0";
      } else {
        String[] values = value.split(",");
        for (int i = 0; i < values.length; i++) {
          tempValue += ("null".equals(values[i]) ? "null" : bind(binds, dataType, values[i])) + ",";
        }
        if (tempValue.length() > 0) {
          tempValue = tempValue.substring(0, tempValue.length() - 1);
        }
      }
    }
    return tempValue;
  }

  /**
   * These compares render as =, !=, in and not in in buildFilterCond.
   */
  private static final int[] QUOTED_COMPARES = {
      1, 2, 15, 16
  };

  private boolean isQuotedCompare(int compare) {
    for (int i = 0; i < QUOTED_COMPARES.length; i++) {
      if (QUOTED_COMPARES[i] == compare)
        return true;
    }
    return false;
  }

  /**
   * 从querys或commonJson节点解析查询条件，并加入过滤列表
   */
  protected void addCommonQueryCondition(Element root, List<Filter> filterList) throws JSONException {

    String commonJson = null;
    Element commonJsonNode = root.element("querys");
    if (commonJsonNode != null) {
      commonJson = Base64Util.Base64Decode(commonJsonNode.getText());
    }

    if (commonJson == null || "".equals(commonJson)) {
      commonJsonNode = root.element("commonJson");
      if (commonJsonNode != null)
        commonJson = commonJsonNode.getStringValue();
    }

    if (commonJson != null && !"".equals(commonJson)) {
      JSONObject jsonObj = new JSONObject(commonJson);

      JSONArray groups = jsonObj.getJSONArray("groups");
      int first = filterList.size();
      for (int i = 0; i < groups.length(); i++) {
        JSONObject group = groups.getJSONObject(i);
        if ("参数".equals(group.getString("name"))) {

        } else {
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
            // Keeps only the last dotted segment, so "t.amount" filters on "amount", matching the
            // prefix stripping done for commonQueryCondition.
            String[] arr = filterjo.getString("name").split("\\.", -1);
            int length = arr.length;
            if (length > 1)
              name = arr[length - 1];
            filter.setName(name);
            filter.setRightBrace(filterjo.getInt("rightBrace"));
            filter.setRow(filterjo.getInt("row"));
            filter.setTitle(filterjo.getString("title"));
            // An empty editorArg marks the filter with condition "0". It is still added, and
            // buildFilterCond turns its empty value into "1=1" unless the compare is 7 or 8.
            if (filterjo.getString("editorArg") == null || "".equals(filterjo.getString("editorArg"))) {
              filter.setCondition("0");
            }
            filterList.add(filter);
          }
        }
      }
      // 通用筛选条件整体加括号，其中的 or 不越过前面的筛选条件
      if (filterList.size() > first) {
        Filter head = filterList.get(first);
        head.setLeftBrace(head.getLeftBrace() + 1);
        Filter tail = filterList.get(filterList.size() - 1);
        tail.setRightBrace(tail.getRightBrace() + 1);
      }
    }
  }

  /**
   * 解析每个字段的过滤条件
   */
  protected List<Filter> parseFilterList(Element root) {
    List<Filter> filterList = new ArrayList<Filter>();

    Element selectFieldsNode = root.element("selectFields");
    List<Element> selectFields = getFieldsFromSelectFields(selectFieldsNode);
    for (Element field : selectFields) {
      String valueStr = field.attributeValue("dataFilter");
      if (valueStr != null && !"".equals(valueStr)) {
        Filter filter = new Filter();

        String fieldName = field.attributeValue("name");

        filter.setName(fieldName);
        filter.setDataType(dataTypeMap.get(fieldName));
        filter.setCompare(Filter.COMPARE_IN);
        filter.setEditorArg(valueStr);
        filter.setCondition("1");
        filterList.add(filter);
      }
    }

    Element groupFieldsNode = root.element("groupFields");
    List<Element> groupFields = groupFieldsNode.elements("field");
    for (Element field : groupFields) {
      String valueStr = field.attributeValue("dataFilter");
      if (valueStr != null) {
        Filter filter = new Filter();

        String fieldName = field.attributeValue("name");

        filter.setName(fieldName);
        filter.setDataType(dataTypeMap.get(fieldName));
        filter.setCompare(Filter.COMPARE_IN);
        filter.setEditorArg(valueStr);
        filter.setCondition("1");
        filterList.add(filter);
      }
    }
    return filterList;
  }

  /**
   * 组合字段表达式，替换原sql中*的情况
   */
  protected String distinctField(String sql, Element root) {
    String selectFieldStr = collectSelectFieldNames(root);

    sql = SQLCaseUtils.toLowerCase(sql);

    int start = sql.indexOf("select ") + 6;
    int end = sql.indexOf(" from ");
    if (sql.substring(start, end).contains("*")) {
      sql = sql.substring(0, start) + " " + selectFieldStr + " " + sql.substring(end);
    }
    return sql;
  }

  /**
   * A HashSet drops duplicates but gives no fixed column order. Target entries add their exp
   * expression, not their field name. With no entries the result is "".
   */
  private String collectSelectFieldNames(Element root) {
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
    if (rlt.endsWith(","))
      rlt = rlt.substring(0, rlt.lastIndexOf(","));

    return rlt;
  }

  /**
   * 获取dataset节点
   */
  protected Element getDatasetNode(Element root) throws DocumentException {
    Element datasetsNode = root.element("datasets");
    if (datasetsNode != null) {
      return datasetsNode.element("dataset");
    }

    String realDataset = root.elementText("realDataset");
    Document realDataSetDoc = DocumentHelper.parseText(realDataset.trim());
    Element dataset = realDataSetDoc.getRootElement();
    return dataset;
  }

  @Override
  protected Map<String, Object> parseParamsMap(Element root, HttpServletRequest request) {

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

      // Second pass: non-blank paramExp expressions are evaluated and replace the first-pass
      // value. The context is not updated here, so every expression sees only first-pass values,
      // and HashMap order cannot change the results.
      Set<String> names = paramExpMap.keySet();
      for (String paramName : names) {
        String paramExp = paramExpMap.get(paramName);
        if (paramExp == null || "".equals(paramExp.trim()))
          continue;
        Expression exp = new Expression(ctx, paramExp);
        Object paramData = Variant2.getValue(exp.calculate(ctx, false), false, false);
        map.put(paramName, paramData);
      }

    } catch (DocumentException e) {
      throw new RuntimeException(e.getMessage(), e);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    // Called only after both passes succeed, since any failure above has already thrown.
    putCondParams(map);

    return map;
  }

  /**
   * Evaluates macroValue against ctx and returns the result's toString(), or null when the
   * expression yields null. Evaluation errors are rethrown as RuntimeException.
   */
  protected String getCalcExpValueForParamAndMacro(Context ctx, String macroValue) {

    Expression expression = new Expression(ctx, macroValue);
    Object result1 = null;
    try {
      result1 = Variant2.getValue(expression.calculate(ctx, false), false, false);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    if (result1 != null) {
      macroValue = result1.toString();
    } else {
      macroValue = null;
    }
    return macroValue;
  }

}
