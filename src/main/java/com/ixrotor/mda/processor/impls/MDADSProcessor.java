/*
 * Turns a command string and a database connection into a JSON reply for a multidimensional
 * report. The report type (cross or group) is read once from the XML document at construction.
 * Most command keys go straight to the engine chosen for that type. "show" is handled here: it
 * computes a window of measure cells, clamps it to the data bounds, and serialises row headers,
 * column headers and cell values into nested JSON. The context ctx is shared state: process sets
 * its connection, show writes window bounds into its measure data, and the header builders read
 * its dimension values and lookup maps.
 */
package com.ixrotor.mda.processor.impls;

import com.ixrotor.csv.CSVUtils;
import com.ixrotor.mda.MDADSContext;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.mda.domain.Command;
import com.ixrotor.mda.engine.MDADSEngine;
import com.ixrotor.mda.engine.MDAEngineFactory;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.mda.utils.MDAUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDADSProcessor implements MDAProcessor {

    /**
     * Built from the document and changed by every process call (connection, custom map, window
     * bounds), so one processor instance carries state from one command to the next.
     */
    private MDADSContext ctx = null;

    private MDADSEngine engine = null;

    /**
     * Compared against REPORT_TYPE_CROSS and REPORT_TYPE_GROUP throughout; any other value leaves
     * the clamp limits at zero and builds no header arrays.
     */
    private int reportType = 0;

    /**
     * Replaced on each process call and read only within that call.
     */
    private Command currentCommand = null;

    /**
     * The order matters: the context wraps the document first, the report type is parsed from it,
     * and the factory then picks the engine for that type.
     */
    public MDADSProcessor(Document doc) {
        ctx = new MDADSContext(doc);
        reportType = DataSetConfigBuilder.parseReportType(ctx.getDoc());
        this.engine = MDAEngineFactory.getInstance(reportType);
    }


    @Override
    public JSONObject process(String command, Connection conn) throws Exception {
        // Stored on the shared context before any engine call so the engine reads through it; each
        // call overwrites the previous connection.
        ctx.setConection(conn);
        currentCommand = new Command(command);
        // Keys are matched exactly and case-sensitively; "exch", "wher" and any unknown key leave
        // the chain and return null.
        if ("sele".equals(currentCommand.getKey()) || "sele_unlimited".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("expa".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("expaAll".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("exch".equals(currentCommand.getKey())) {
            // not handled; falls through to null
        } else if ("coll".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("collAll".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("wher".equals(currentCommand.getKey())) {
            // not handled; falls through to null
        } else if ("show".equals(currentCommand.getKey())) {
            // Returns the requested block of data with its headers.
            setMeasureRange(currentCommand);
            // Must run after setMeasureRange, because it clamps the bounds that call just wrote
            // into ctx.measureData.
            adjustMeasureBounds();
            // The X range becomes the row window and the Y range the column window; bounds are
            // inclusive, hence end - begin + 1. If a clamped end lies below its begin, the count
            // goes negative and buildJsonString returns the warning object.
            return new JSONObject(buildJsonString(ctx.measureData.getXBegin(),
                    ctx.measureData.getYBegin(), ctx.measureData.getXEnd() - ctx.measureData.getXBegin() + 1,
                    ctx.measureData.getYEnd() - ctx.measureData.getYBegin() + 1));
        } else if ("tile".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("clc".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("metadata".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("statistics".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        } else if ("order".equals(currentCommand.getKey())) {
            return engine.calc(currentCommand, ctx);
        }
        return null;
    }

    /**
     * Clamps the requested measure range to the bounds of the available data.
     */
    private void adjustMeasureBounds() {
        // For a report type other than cross or group both limits stay 0, so every begin is reset
        // to 0 and every out-of-range end becomes 0.
        int maxX = 0, maxY = 0;
        // In cross reports X is bounded by the row dimension values and Y by the column dimension
        // values; in group reports Y is bounded by the measure count instead.
        if (reportType == DataSetConfigBuilder.REPORT_TYPE_CROSS) {
            maxX = ctx.rowDimData.getValues().length - 1;
            maxY = ctx.colDimData.getValues().length - 1;
        } else if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) {
            maxX = ctx.rowDimData.getValues().length - 1;
            maxY = ctx.measureData.getMeaNum() - 1;
        }

        // A begin past the data restarts at 0 rather than at the last index. Example: maxX 19 and
        // XBegin 25 gives XBegin 0, so an overshooting request shows the first block.
        if (ctx.measureData.getXBegin() < 0) {
            ctx.measureData.setXBegin(0);
        } else if (ctx.measureData.getXBegin() > maxX)
            ctx.measureData.setXBegin(0);

        if (ctx.measureData.getYBegin() < 0)
            ctx.measureData.setYBegin(0);
        else if (ctx.measureData.getYBegin() > maxY)
            ctx.measureData.setYBegin(0);

        // Ends are clamped the other way: an end that is negative or past the data becomes the
        // last index. Example: maxX 19 and XEnd 40 gives XEnd 19.
        if (ctx.measureData.getXEnd() < 0 || ctx.measureData.getXEnd() > maxX)
            ctx.measureData.setXEnd(maxX);

        if (ctx.measureData.getYEnd() < 0 || ctx.measureData.getYEnd() > maxY)
            ctx.measureData.setYEnd(maxY);

    }


    // *****************************************************//
    // 构建返回客户端的JSON字符串.
    // *****************************************************//
    private String buildJsonString(int beginRow, int beginCol, int rowCount, int colCount) throws Exception {
        // Any negative argument returns {"WARNING":1} instead of data.
        if (beginRow < 0 || beginCol < 0 || rowCount < 0 || colCount < 0) {
            JSONObject jo = new JSONObject();
            jo.put("WARNING", 1);
            return jo.toString();
        }
        String rowNames = getRowNames();
        String rowDimArr[] = new String[rowCount];
        // System.arraycopy throws if the window runs past the source array; adjustMeasureBounds
        // keeps the row window inside the row dimension values.
        System.arraycopy(ctx.rowDimData.getValues(), beginRow, rowDimArr, 0, rowCount);

        String colNames = getColNames();
        String colDimArr[] = new String[colCount];
        System.arraycopy(ctx.colDimData.getValues(), beginCol, colDimArr, 0, colCount);
        // Only group reports pass each column value through the display substitution; header names
        // are substituted separately in getColNames, getRowNames and getMeasureNames.
        if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP)
            colDimArr = this.replaceDispValues(colDimArr);
        // Cells come from the 2D array getData2, not from the 3D getData.
        Object windowData[][] = getWindowData(beginRow, beginCol, rowCount, colCount);
        String measureNames = getMeasureNames();

        JSONObject MDAJSON = buildJson(rowNames, rowDimArr, colNames, colDimArr, measureNames, windowData);
        // 构建json
        return MDAJSON.toString();
    }

    /**
     * Rewrites the array in place and returns the same array.
     */
    private String[] replaceDispValues(String[] colDimArr) {
        for (int i = 0; i < colDimArr.length; i++)
            colDimArr[i] = MDAUtil.replaceDispValue2(colDimArr[i], ctx);

        return colDimArr;
    }

    private String getMeasureNames() {
        String result = ctx.measureData.getMeasures();
        result = replaceDisp(result);
        return result;
    }

    private String replaceDisp(String result) {
        return MDAUtil.replaceDispValue(result, ctx);
    }

    // 从ctx中取列维
    private String getColNames() {
        // A non-empty expanded dimension list takes precedence over the base dimension list; both
        // are comma-separated names.
        String result = "".equals(ctx.colDimData.getExpaDims()) ? ctx.colDimData.getDims() : ctx.colDimData.getExpaDims();
        result = replaceDisp(result);
        return result;

    }

    // 从ctx中取行维
    private String getRowNames() {
        String result = "".equals(ctx.rowDimData.getExpaDims()) ? ctx.rowDimData.getDims() : ctx.rowDimData.getExpaDims();
        result = (replaceDisp(result));
        return result;
    }

    /**
     * Converts a start and count into inclusive end indexes, then removes the header cells the
     * count includes. Example for a cross report with two column dims and one row dim: XBegin 0,
     * XCount 10, YBegin 0, YCount 5 gives XEnd 9 - 2 = 7 and YEnd 4 - 1 = 3.
     */
    private void setMeasureRange(Command command) {
        ctx.measureData.setXBegin(command.getXBegin());
        ctx.measureData.setYBegin(command.getYBegin());
        ctx.measureData.setXEnd(command.getXBegin() + command.getXCount() - 1);
        ctx.measureData.setYEnd(command.getYBegin() + command.getYCount() - 1);
        if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) {
            // Group reports subtract one fewer row-dimension cell from YEnd than cross reports do.
            // String.split on an empty dims string still yields one element, so the subtraction is
            // never zero.
            ctx.measureData.setXEnd(ctx.measureData.getXEnd() - ctx.colDimData.getDims().split(",").length);
            ctx.measureData.setYEnd(ctx.measureData.getYEnd() - ctx.rowDimData.getDims().split(",").length + 1);
        } else if (reportType == DataSetConfigBuilder.REPORT_TYPE_CROSS) {
            ctx.measureData.setXEnd(ctx.measureData.getXEnd() - ctx.colDimData.getDims().split(",").length);
            ctx.measureData.setYEnd(ctx.measureData.getYEnd() - ctx.rowDimData.getDims().split(",").length);
        }
    }

    private JSONObject buildJson(String rowNames, String[] rowDimArr, String colNames, String[] colDimArr,
                                 String measureNames, Object[][] windowData) {
        JSONObject json = new JSONObject();

        try {
            JSONArray rowDimJSON = null;
            JSONArray colDimJSON = null;

            // Each header block starts just past the other block. Example: two column names and
            // three row names put the row headers at row 3, column 1, and the column headers at
            // row 1, column 4.
            if (reportType == DataSetConfigBuilder.REPORT_TYPE_CROSS) {
                rowDimJSON = buildRowDimJSON(rowNames, rowDimArr, CSVUtils.splitCSV(colNames, true).length + 1, 1, "", "");
                colDimJSON = buildColDimJSON(colNames, colDimArr, 1, CSVUtils.splitCSV(rowNames, true).length + 1, "", "");
            } else if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) {
                // A row dimension list that is exactly "$$rowno" produces an empty row header.
                if ("$$rowno".equals(rowNames)) {
                    rowDimJSON = new JSONArray();
                } else {
                    // The groupStyle text of the document root decides the layout: "2" gives the
                    // flat layout, and any other value, including a missing element, gives the
                    // graded tree.
                    if (!"2".equals(ctx.getDoc().getRootElement().elementText("groupStyle"))) {
                        rowDimJSON = buildRowDimJSONGrade(rowNames, rowDimArr, CSVUtils.splitCSV(colNames, false).length + 1, 1, "first", "first");
                    } else {
                        rowDimJSON = this.buildFlatDimJSON(rowNames, CSVUtils.splitCSV(rowNames, false).length,
                                rowDimArr, CSVUtils.splitCSV(colNames, false).length + 1, 1);
                    }
                }
                // In group reports the column headers start at the row-name count, with no +1, and
                // null father values, which are only passed down the recursion.
                colDimJSON = buildColDimJSONWithFather(colNames, colDimArr, 1, CSVUtils.splitCSV(rowNames, false).length, null,
                        null);
            }

            JSONArray measureJSON = buildMeasureJSON(measureNames, windowData);

            json.put("rowheader", rowDimJSON);
            json.put("colheader", colDimJSON);
            json.put("data", measureJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Builds one level of the column header tree. Each distinct first field becomes a cell, and
     * its children come from recursing on the entries that share that prefix. Example with names
     * "r,c" and entries ["A,x","A,y","B,z"]: A gets children x and y, colSpan 2, rowSpan 1, and B
     * starts two columns later. Each leaf spans the remaining levels vertically.
     */
    private JSONArray buildColDimJSON(String names, String dimArr[], int rowIndex, int colIndex,
                                      String gradeDimName, String gradeDimValue) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("Name", names.split(",")[0]);
        jsonObj.put("length", dimArr.length);

        JSONArray values = new JSONArray();

        for (int i = 0; i < dimArr.length; i++) {
            String[] temp = CSVUtils.splitCSV(dimArr[i], false);
            // 合并重复值，为了报表可以合并单元格进行显示
            if (!containsValue(values, temp[0])) {
                JSONObject aValue = new JSONObject();
                JSONArray children = null;

                aValue.put("Value", temp[0]);
                String dhs = "";
                String dhvs = "";
                // dhs and dhvs accumulate comma-joined dimension names and values from the root;
                // an empty incoming path starts a new one.
                if (!(gradeDimName == null) && !"".equals(gradeDimName) && !(gradeDimValue == null)
                        && !"".equals(gradeDimValue)) {
                    dhs = gradeDimName + "," + names.split(",")[0];
                    dhvs = gradeDimValue + "," + temp[0];
                } else {
                    dhs = names.split(",")[0];
                    dhvs = temp[0];
                }
                // A single-field entry or "all" in the second field ends the recursion at this
                // cell.
                if (temp.length <= 1 || "all".equals(temp[1])) {
                    children = new JSONArray();
                } else {
                    children = buildColDimJSON(names.substring(names.indexOf(",") + 1, names.length()),
                            getChildDims(dimArr, temp[0]), rowIndex + 1, colIndex, dhs, dhvs);

                }
                aValue.put("dhs", dhs);
                aValue.put("dhvs", dhvs);
                aValue.put("children", children);
                aValue.put("rowIndex", rowIndex);
                aValue.put("colIndex", colIndex);
                // The child level's "length" counts its input entries, including those merged as
                // duplicates, so the span follows the entry count.
                int childrenLen = children.length() > 0 ? children.getJSONObject(0).getInt("length") : 0;
                int rowSpan = childrenLen == 0 ? names.split(",").length : 1;
                int colSpan = childrenLen == 0 ? 1 : childrenLen;
                aValue.put("colSpan", colSpan);
                aValue.put("rowSpan", rowSpan);
                colIndex += colSpan;
                values.put(aValue);
            }
        }

        jsonObj.put("Values", values);

        jsonArr.put(jsonObj);

        return jsonArr;
    }

    /**
     * Mirror of buildColDimJSON for row headers. Each level moves one column right, each cell
     * spans its descendants vertically, and rowIndex advances by each cell's rowSpan.
     */
    private JSONArray buildRowDimJSON(String names, String dimArr[], int rowIndex, int colIndex,
                                      String gradeDimName, String gradeDimValue) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("Name", names.split(",")[0]);
        jsonObj.put("length", dimArr.length);

        JSONArray values = new JSONArray();

        for (int i = 0; i < dimArr.length; i++) {
            String temp[] = CSVUtils.splitCSV(dimArr[i], false);
            if (!containsValue(values, temp[0])) {
                JSONObject aValue = new JSONObject();
                JSONArray children = null;

                aValue.put("Value", temp[0]);
                String dhs = "";
                String dhvs = "";
                if (!(gradeDimName == null) && !"".equals(gradeDimValue) && !(gradeDimValue == null)
                        && !"".equals(gradeDimValue)) {
                    dhs = gradeDimName + "," + names.split(",")[0];
                    dhvs = gradeDimValue + "," + temp[0];
                } else {
                    dhs = names.split(",")[0];
                    dhvs = temp[0];
                }
                if (temp.length <= 1 || "all".equals(temp[1])) {
                    children = new JSONArray();
                } else {
                    children = buildRowDimJSON(names.substring(names.indexOf(",") + 1, names.length()),
                            getChildDims(dimArr, temp[0]), rowIndex, colIndex + 1, dhs, dhvs);
                }
                int childrenLen = children.length() > 0 ? children.getJSONObject(0).getInt("length") : 0;
                int colSpan = 1;
                if (childrenLen == 0) {
                    colSpan = names.split(",").length;
                } else {
                    // When the first child's value is empty, that child's width is folded into
                    // this cell by adding its colSpan.
                    JSONObject firstChild = (JSONObject) children.getJSONObject(0).getJSONArray("Values").get(0);
                    if ("".equals(firstChild.getString("Value"))) {
                        colSpan += firstChild.getInt("colSpan");
                    }
                }
                int rowSpan = childrenLen == 0 ? 1 : childrenLen;
                // "$$rowno" children are dropped only after the spans are computed, so the spans
                // still count them.
                if (childrenLen > 0) {
                    if ("$$rowno".equals(((JSONObject) children.get(0)).get("Name"))) {
                        children = new JSONArray();
                    }
                }
                // In group reports a total label narrows the cell by one. An entry whose second
                // field is empty widens it by one for each empty field before its last comma.
                if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) {
                    if (temp[0].contains(" 合计") || temp[0].contains(" 总计")) {
                        colSpan -= 1;
                    } else if (temp.length >= 2) {
                        if (temp[1].equals("")) {
                            String dim = dimArr[i].substring(0, dimArr[i].lastIndexOf(","));
                            String realDimArr[] = dim.split(",", temp.length - 1);
                            for (int k = 0; k < realDimArr.length; k++)
                                if (realDimArr[k].equals(""))
                                    colSpan++;
                        }
                    }


                }


                aValue.put("dhs", dhs);
                aValue.put("dhvs", dhvs);
                aValue.put("children", children);
                aValue.put("rowIndex", rowIndex);
                aValue.put("colIndex", colIndex);
                aValue.put("colSpan", colSpan);
                aValue.put("rowSpan", rowSpan);

                rowIndex += rowSpan;
                values.put(aValue);
            }
        }

        jsonObj.put("Values", values);

        jsonArr.put(jsonObj);

        return jsonArr;
    }

    /**
     * Graded row headers for group reports. The structure matches buildRowDimJSON, but each cell's
     * path is tracked through the fatherDimValue and fatherDim pair, and field splitting goes
     * through CSVUtils.
     */
    private JSONArray buildRowDimJSONGrade(String names, String dimArr[], int rowIndex, int colIndex,
                                           String fatherDimValue, String fatherDim) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("Name", CSVUtils.splitCSV(names, false)[0]);
        jsonObj.put("length", dimArr.length);

        JSONArray values = new JSONArray();
        String newFatherDimValue = "";
        String newFatherDim = "";

        for (int i = 0; i < dimArr.length; i++) {
            String temp[] = CSVUtils.splitCSV(dimArr[i], false);
            if (!containsValue(values, temp[0])) {
                JSONObject aValue = new JSONObject();
                JSONArray children = null;
                aValue.put("Value", temp[0]);
                // The "first","first" pair passed in from the top call marks the root level.
                // There the path restarts from this value instead of being appended to the
                // father path. A leaf takes its own path too.
                if (fatherDimValue != null && fatherDim != null) {
                    if ("first".equals(fatherDimValue) && "first".equals(fatherDim)) {
                        newFatherDimValue = temp[0];
                        newFatherDim = CSVUtils.splitCSV(names, false)[0];
                    } else if (!temp[0].equals("")) {
                        newFatherDimValue = fatherDimValue + "," + temp[0];
                        newFatherDim = fatherDim + "," + CSVUtils.splitCSV(names, false)[0];
                    }
                }
                if (temp.length <= 1 || "all".equals(temp[1])) {
                    children = new JSONArray();
                } else {
                    children = buildRowDimJSONGrade(
                            names.substring(CSVUtils.indexOfSeprator(names, ",") + 1, names.length()),
                            getChildDims(dimArr, temp[0]), rowIndex, colIndex + 1, newFatherDimValue, newFatherDim);
                }
                // A leaf spans all remaining name levels; a parent spans one column and as many
                // rows as its child entries.
                int childrenLen = children.length() > 0 ? children.getJSONObject(0).getInt("length") : 0;
                int colSpan = childrenLen == 0 ? CSVUtils.splitCSV(names, false).length : 1;
                // On a total entry whose child count equals the measure count, with MEASURES still
                // among the remaining names, the cell spans one level fewer. The total-label rule
                // below may take off one more.
                if (names.indexOf("MEASURES") >= 0
                        && (childrenLen == ctx.measureData.getMeaNum() && ((dimArr[i].indexOf(" 合计") >= 0) || (dimArr[i].indexOf(" 总计") >= 0)))) {
                    colSpan = CSVUtils.splitCSV(names, false).length -1 ;
                }
                int rowSpan = childrenLen == 0 ? 1 : childrenLen;
                if (childrenLen > 0) {
                    if ("$$rowno".equals(((JSONObject) children.get(0)).get("Name"))) {
                        children = new JSONArray();
                    }
                }
                if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) {
                    if (temp[0].contains(" 合计") || temp[0].contains(" 总计")) {
                        colSpan -= 1;
                    } else if (temp.length >= 2) {
                        if (temp[1].equals("")) {
                            String dim = dimArr[i].substring(0, CSVUtils.lastIndexOfSeprator(dimArr[i], ","));
                            String realDimArr[] = CSVUtils.splitCSV(dim, true);
                            for (int k = 0; k < realDimArr.length; k++)
                                if (realDimArr[k].equals(""))
                                    colSpan++;
                        }
                    }


                }


                // Both path strings start as "" and never become null, so this block depends on
                // lastDimDataMaps being set. A path mapped to 1 gets ",null" appended to its value
                // path.
                if (newFatherDimValue != null && newFatherDim != null && ctx.lastDimDataMaps != null) {
                    if (ctx.lastDimDataMaps.containsKey(newFatherDimValue)) {
                        if (ctx.lastDimDataMaps.get(newFatherDimValue).intValue() == 1) {
                            newFatherDimValue += ",null";
                        }
                    }
                    aValue.put("dhvs", newFatherDimValue);
                    aValue.put("dhs", newFatherDim);
                }
                aValue.put("children", children);
                aValue.put("rowIndex", rowIndex);
                aValue.put("colIndex", colIndex);
                aValue.put("colSpan", colSpan);
                aValue.put("rowSpan", rowSpan);
                rowIndex += rowSpan;
                values.put(aValue);
            }
        }
        jsonObj.put("Values", values);
        jsonArr.put(jsonObj);
        return jsonArr;
    }

    // 不分组
    private JSONArray buildFlatDimJSON(String names, int namesLength, String dimArr[], int rowIndex, int colIndex)
            throws JSONException {
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();
        String namesArr[] = CSVUtils.splitCSV(names, true);
        jsonObj.put("Name", namesArr[0]);
        jsonObj.put("length", dimArr.length);

        JSONArray values = new JSONArray();

        for (int i = 0; i < dimArr.length; i++) {
            String temp[] = CSVUtils.splitCSV(dimArr[i], true);
            JSONObject aValue = new JSONObject();
            JSONArray children = null;

            String childrenStr = null;
            if (temp.length > 2) {
                String childrenNames = names.substring(CSVUtils.indexOfSeprator(names, ",") + 1);
                childrenStr = dimArr[i].substring(CSVUtils.indexOfSeprator(dimArr[i], ",") + 1);
                children = buildFlatDimJSON(childrenNames, namesLength, new String[]{childrenStr}, rowIndex,
                        colIndex + 1);
            } else {
                children = new JSONArray();
            }

            // Two placeholder tokens are shown as empty cells.
            String value = (!temp[0].equals("<->") && !temp[0].equals(">-<")) ? temp[0] : "";
            aValue.put("Value", value);
            aValue.put("children", children);
            aValue.put("rowIndex", rowIndex);
            aValue.put("colIndex", colIndex);
            aValue.put("colSpan", 1);
            aValue.put("rowSpan", 1);
            values.put(aValue);
            // rowIndex advances only for an entry holding the full number of name levels, so
            // nested child cells share their parent's row.
            if (temp.length == namesLength) {
                rowIndex++;
            }
        }
        jsonObj.put("Values", values);

        jsonArr.put(jsonObj);
        return jsonArr;
    }

    /**
     * Compares against the stored "Value" of each cell already added at this level.
     */
    private boolean containsValue(JSONArray values, String value) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            if (value.equals(((JSONObject) values.get(i)).get("Value"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the remainder of every entry whose first field equals key. The key goes through
     * CSVUtils.format before the prefix test, and the first field is cut at
     * CSVUtils.indexOfSeprator. Example: key A with ["A,x","A,y","B,z"] gives ["x","y"].
     */
    private String[] getChildDims(String[] dimArr, String key) {
        List<String> childrenList = new ArrayList<String>();
        for (int j = 0; j < dimArr.length; j++) {
            if (dimArr[j].startsWith(CSVUtils.format(key) + ",")) {
                childrenList
                        .add(dimArr[j].substring(CSVUtils.indexOfSeprator(dimArr[j], ",") + 1, dimArr[j].length()));
            }
        }
        return childrenList.toArray(new String[childrenList.size()]);
    }

    /**
     * Same layout as buildColDimJSON, but it emits no path fields and adds showBtn, which is true
     * only on leaf cells.
     */
    private JSONArray buildColDimJSONWithFather(String names, String dimArr[], int rowIndex, int colIndex,
                                                String fatherDimValue, String fatherDim) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("Name", CSVUtils.splitCSV(names, false)[0]);
        jsonObj.put("length", dimArr.length);

        JSONArray values = new JSONArray();

        for (int i = 0; i < dimArr.length; i++) {
            String temp[] = CSVUtils.splitCSV(dimArr[i], false);
            // 合并重复值，为了报表可以合并单元格进行显示
            if (!containsValue(values, temp[0])) {
                JSONObject aValue = new JSONObject();
                JSONArray children = null;

                aValue.put("Value", temp[0]);
                if (temp.length <= 1 || "all".equals(temp[1])) {
                    children = new JSONArray();
                } else {
                    children = buildColDimJSONWithFather(
                            names.substring(CSVUtils.indexOfSeprator(names, ",") + 1, names.length()),
                            getChildDims(dimArr, temp[0]), rowIndex + 1, colIndex, fatherDimValue, fatherDim);
                }
                aValue.put("children", children);
                aValue.put("rowIndex", rowIndex);
                aValue.put("colIndex", colIndex);
                int childrenLen = children.length() > 0 ? children.getJSONObject(0).getInt("length") : 0;
                int rowSpan = childrenLen == 0 ? CSVUtils.splitCSV(names, false).length : 1;
                int colSpan = childrenLen == 0 ? 1 : childrenLen;
                boolean showBtn = childrenLen == 0 ? true : false;
                aValue.put("showBtn", showBtn);
                aValue.put("colSpan", colSpan);
                aValue.put("rowSpan", rowSpan);
                colIndex += colSpan;
                values.put(aValue);
            }
        }

        jsonObj.put("Values", values);

        jsonArr.put(jsonObj);

        return jsonArr;
    }

    /**
     * All cells go into one measure entry named ALL_DATA whose Values field is a single
     * comma-joined string.
     */
    private JSONArray buildMeasureJSON(String names, Object data[][]) throws JSONException {
        JSONArray jsonArr = new JSONArray();
        JSONObject mea = new JSONObject();
        mea.put("Name", "ALL_DATA");
        mea.put("calc", "UNKNOW");
        mea.put("Values", joinData(data));
        jsonArr.put(mea);
        return jsonArr;
    }

    /**
     * 取第3D上前面的值, 因为第3D为Measure
     *
     * @param data  3D data
     * @param index measure index.
     */
    private String joinDataAt(Object data[][][], int index) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                sb.append(data[i][j][index] + ",");
            }
        }
        if (sb.lastIndexOf(",") >= 0)
            sb.deleteCharAt(sb.lastIndexOf(","));
        return sb.toString();
    }

    private String joinData(Object data[][]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[i].length; j++) {
                // Null cells are replaced with "" in the caller's array, so the window data is
                // changed as it is joined.
                data[i][j] = data[i][j] == null ? "" : data[i][j];
                sb.append(CSVUtils.format(data[i][j].toString()) + ",");
            }
        }
        // Only the final separator is removed; an empty window yields "".
        if (sb.lastIndexOf(",") >= 0)
            sb.deleteCharAt(sb.lastIndexOf(","));

        return sb.toString();
    }

    /**
     * Copies a window of the 3D measure data, with every measure of each cell.
     */
    private Object[][][] getMeasureData3D(int beginRow, int beginCol, int rowCount, int colCount) {
        Object src[][][] = ctx.measureData.getData();

        int meaCount = ctx.measureData.getMeaNum();

        // 分配第二个缓冲区.
        Object newData[][][] = new Object[rowCount][colCount][meaCount];

        // The size test compares whole dimensions and checks only the first row and cell. When it
        // fails, no copy happens and the result holds only nulls.
        if (src.length >= newData.length && src[0].length >= newData[0].length && src[0][0].length >= newData[0][0].length) {

            // 逻辑:从[0,0]开始,newData[i][j] = src[beginRow+i] [ beginCol+j ] ;
            for (int i = 0; i < rowCount; i++) {
                int rowIndex = beginRow + i;
                for (int j = 0; j < colCount; j++) {
                    int colIndex = beginCol + j;
                    System.arraycopy(src[rowIndex][colIndex], 0, newData[i][j], 0, meaCount);
                }
            }
        }
        return newData;
    }

    /**
     * Copies rows beginRow through beginRow + rowCount - 1 of getData2, slicing colCount cells
     * from beginCol in each row.
     */
    private Object[][] getWindowData(int beginRow, int beginCol, int rowCount, int colCount) {
        Object newData[][] = new Object[rowCount][colCount];

        // 逻辑:从[0,0]开始,newData[i][j] = src[beginRow+i] [ beginCol+j ] ;
        int index = 0;
        for (int x = beginRow; x < beginRow + rowCount; x++)
            System.arraycopy(ctx.measureData.getData2()[x], beginCol, newData[index++], 0, colCount);

        return newData;
    }

    public MDADSContext getCtx() {
        return ctx;
    }

    /**
     * Replacing the context does not change reportType or engine, which were derived from the
     * constructor's document.
     */
    public void setCtx(MDADSContext ctx) {
        this.ctx = ctx;
    }

    public MDADSEngine getEngine() {
        return engine;
    }

    public void setEngine(MDADSEngine engine) {
        this.engine = engine;
    }

    /**
     * The custom map is placed on the shared context before the command runs, so the engine can
     * read it; the reply then goes through MDAUtil.replaceNullValue.
     */
    @Override
    public JSONObject process(String command, Connection conn, Map<String, Object> customMap) throws Exception {
        ctx.setCustomMap(customMap);
        return MDAUtil.replaceNullValue(process(command, conn));
    }
}
