/*
 * Builds an HLDataSetConfig for a fast report backed by a SQL data set, following the same parse
 * order as the custom builder but without macros and with the real config from the single-argument
 * parseRealDataSetConfig. Its filters extend the base filters with a DAUC clause and the common
 * query condition.
 */
package com.ixrotor.mda.datasetconfigbuilder.fast;

import com.ixrotor.commqry.model.Filter;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.ngr.data.HLDataSetConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONException;

public class SQLDataSetConfigBuilderForFastReport
  extends DataSetConfigBuilderForFastReport
{
  /**
   * Unlike the custom builder, this method accepts a null customMap or one without a request,
   * passing a null request on to parseParamsMap.
   */
  public HLDataSetConfig build(Document doc, Map<String, Object> customMap)
  {
    HttpServletRequest request = null;
    if ((customMap != null) && (customMap.containsKey("request"))) {
      request = (HttpServletRequest)customMap.get("request");
    }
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
    
    dsc.setRealDataSetConfig(parseRealDataSetConfig(root));
    
    dsc.setSupportFlag(parseSupportFlag(root));
    
    dsc.setParamsMap(parseParamsMap(root, request));
    
    dsc.setFilter(parseFilter(root));
    
    dsc.setLimit(parseLimit());
    
    dsc.setFieldAliasMap(this.fieldAliasMap);
    
    return dsc;
  }
  
  /**
   * The DAUC entry is added before the common query condition is merged into the list stored under
   * specialFilter, which is null when the base stored no such key.
   */
  protected Map<String, List<Filter>> parseFilter(Element root)
  {
    Map<String, List<Filter>> map = super.parseFilter(root);
    
    parseDaucFilter(root, map);
    List<Filter> filterList = map.get("specialFilter");
    try
    {
      addCommonQueryCondition(root, filterList);
    }
    catch (JSONException e)
    {
      throw new RuntimeException(e.getMessage(), e);
    }
    return map;
  }
  
  /**
   * Non-blank DAUC text becomes a single filter whose editorArg is the text padded with a space on
   * each side and whose condition is "1". It replaces any earlier DAUC entry, and blank or missing
   * text leaves the map unchanged.
   */
  private void parseDaucFilter(Element root, Map<String, List<Filter>> map)
  {
    Element dauc = root.element("DAUC");
    if ((dauc != null) && (dauc.getText().trim().length() > 0))
    {
      List<Filter> filterList = new ArrayList();
      Filter filter = new Filter();
      filter.setEditorArg(" " + dauc.getText() + " ");
      filter.setCondition("1");
      filterList.add(filter);
      map.put("DAUC", filterList);
    }
  }
}
