/*
 * Builds an HLDataSetConfig for a pivot report from an XML report definition, using the inherited
 * parse methods and an optional servlet request passed in customMap. build first parses the shared
 * lookup maps into inherited fields, then sets each config property from the root element.
 * parseFilter adds a data-access-control entry and common query conditions to the inherited filter
 * map before build stores it.
 */
package com.ixrotor.mda.datasetconfigbuilder.pivot;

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

public class SQLDataSetConfigBuilderForPivotReport extends
        DataSetConfigBuilderForPivotReport {
    @Override
    public HLDataSetConfig build(Document doc, Map<String, Object> customMap) {
        // customMap may be null or may lack the "request" key; request then stays null and is
        // still passed to parseParamsMap.
        HttpServletRequest request = null;
        if (customMap != null && customMap.containsKey("request")) {
            request = (HttpServletRequest) customMap.get("request");
        }
        HLDataSetConfig dsc = new HLDataSetConfig();
        reportType = DataSetConfigBuilder.parseReportType(doc);
        dsc.setBeginRow(parseBeginRow());
        dsc.setEndRow(parseEndRow());
        Element root = doc.getRootElement();
        // These five maps go into inherited fields, not locals, so they stay on the builder after
        // build returns; dataTypeMap and fieldAliasMap are also handed to dsc below.
        dataTypeMap = parseDataTypeMap(root);
        orderTypeMap = parseOrderTypeMap(root);
        fieldAliasMap = parseFieldAliasMap(root);
        aliasFieldMap = parseAliasFieldMap(root);
        nullValueMap = parseNullValueMap(root);
        dsc.setAction(parseAction(root));
        dsc.setDbType(parseDbType(root));
        dsc.setGroupCols(parseGroupCols(root));
        dsc.setSumCols(parseSumCols(root));
        dsc.setColTypes(dataTypeMap);
        dsc.setRealDataSetConfig(parseRealDataSetConfig(root));
        dsc.setSupportFlag(parseSupportFlag(root));
        dsc.setParamsMap(parseParamsMap(root, request));
        dsc.setFilter(parseFilter(root));
        dsc.setLimit(parseLimit());
        dsc.setFieldAliasMap(fieldAliasMap);
        return dsc;
    }

    @Override
    protected Map<String, List<Filter>> parseFilter(Element root) {
        Map<String, List<Filter>> map = super.parseFilter(root);
        addDaucFilter(root, map);//增加数据访问控制条件
        List<Filter> filterList = map.get("specialFilter");
        try {
            // Common conditions go into the "specialFilter" list taken from the inherited map; a
            // JSONException is printed and swallowed, so the map is still returned with the DAUC
            // entry already in it.
            addCommonQueryCondition(root, filterList);//增加公用查询条件
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    private void addDaucFilter(Element root,
                                      Map<String, List<Filter>> map) {
        Element dauc = root.element("DAUC");
        // The DAUC text is tested trimmed but stored untrimmed, padded with one space on each
        // side, under condition "1"; any earlier "DAUC" entry in the map is replaced.
        if(dauc != null && dauc.getText().trim().length() > 0){
            List<Filter> filterList = new ArrayList<Filter>();
            Filter filter = new Filter();
            filter.setEditorArg(" " + dauc.getText() + " ");
            filter.setCondition("1");
            filterList.add(filter);
            map.put("DAUC", filterList);
        }
    }

    @Override
    protected Map<String, String> parseDispValueMap(Element root) {
        // Returns null in place of the inherited display value map.
        return null;
    }

}
