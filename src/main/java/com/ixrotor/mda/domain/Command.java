/*
 * Parses one semicolon-separated pivot command string into typed fields, choosing the parser by
 * the first part, the command key. Each parser reads fixed positions of commandParts, so a string
 * with too few parts throws ArrayIndexOutOfBoundsException and a non-integer numeric part throws
 * NumberFormatException. Fields a key does not use keep their initial values, and every field
 * except needHeader also has a setter for building a Command by hand.
 */
package com.ixrotor.mda.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class Command {

    private String key;
    /**
     * -1 until a show or tile command sets it.
     */
    private int xBegin = -1;
    private int yBegin = -1;
    private String[] commandParts;  //注意，这个数据是有头的，也就是说，命令对应的数据在[1]之后
    private JSONObject conditions;  //where条件

    //操作的数据
    private String measures;    //度量
    private String dimensions1; //行维度
    private String dimensions2; //列维度
    private String values;  //维度值，在展开、折叠、替换操作时有效
    private String table;

    private String metadataName; //元数据的名称
    /**
     * Never set by the string constructor; only setRowOrCol fills it.
     */
    private String rowOrCol;//行或列

    private int mesureDirection = 1;  //度量方向，默认值为1
    private int xCount = 0; //显示区域的列数与行数
    private int yCount = 0;
    private boolean needHeader = true;

    /**
     * These four stay an empty string, not null, when the command does not supply them.
     */
    private String orderFieldsNames = ""; //排序用的字段
    private String seryField = ""; //统计用的系列字段名
    private String categoryField = ""; //统计用的分组字段名
    private String statFieldAndExp = ""; //统计用的字段及表达式

    public Command() {

    }
    public Command(String command) {
        // The -1 limit keeps trailing empty parts: "expaAll;region;" gives three parts, the last
        // "", so dimensions2 becomes "" instead of the index read failing.
        commandParts = command.split(";", -1);
        key = commandParts[0];
        // A key matched by none of these branches, such as "clc", sets only key and commandParts.
        if ("sele".equals(key) || "sele_unlimited".equals(key)) {
            parseSele();    // 他们的数据解析方式是一样的
        } else if ("expa".equals(key)) {
            parseExpa();
        } else if ("expaAll".equals(key)) {
            parseExpaAll();
        } else if ("exch".equals(key)) {
            parseExch();
        } else if ("coll".equals(key)) {
            parseColl();
        } else if ("collAll".equals(key)) {
            parseCollAll();
        } else if ("wher".equals(key)) {
            parseWhere();
        } else if ("show".equals(key)) {
            parseShow();
        } else if ("tile".equals(key)) {
            parseTile();
        } else if ("realign".equals(key)) {
            parseRealign();
        } else if ("metadata".equals(key)) {
            parseMetadata();
        } else if ("statistics".equals(key)) {
            parseStatistics();
        } else if ("order".equals(key)) {
            parseOrder();
        }
    }

    private void parseOrder() {
        orderFieldsNames = commandParts[1];
    }

    /**
     * Format "statistics;series;category;fieldAndExpression"; all three data parts are required.
     */
    private void parseStatistics() {
        seryField = commandParts[1];
        categoryField = commandParts[2];
        statFieldAndExp = commandParts[3];
    }

    /**
     * 元数据处理指令的解析
     */
    private void parseMetadata() {
        metadataName =  commandParts[1];
    }

    private void parseRealign() {
        measures = commandParts[1];
    }

    private void parseShow() {
        //command:xBegin,yBegin,xCount,yCount
        String[] temp = commandParts[1].split(",", -1);
        xBegin = Integer.parseInt(temp[0]);
        yBegin = Integer.parseInt(temp[1]);
        xCount = Integer.parseInt(temp[2]);
        yCount = Integer.parseInt(temp[3]);
    }
    /**
     * tile is show plus an optional third part; Boolean.parseBoolean makes any text other than
     * "true" (in any case) false, and with any part count other than three, needHeader stays true.
     */
    private void parseTile() {
        parseShow();
        if (commandParts.length == 3) {
            needHeader = Boolean.parseBoolean(commandParts[2]);
        }
    }

    private void parseWhere() {
        try {
            conditions = new JSONObject(
                    commandParts[1]);
        } catch (JSONException e) {
            // Invalid JSON is printed and swallowed, leaving conditions null.
            e.printStackTrace();
        }
    }

    /**
     * coll and exch read the same two positions: dimension, then values.
     */
    private void parseColl() {
        dimensions1 = commandParts[1];
        values = commandParts[2];
    }

    private void parseCollAll() {
        dimensions1 = commandParts[1];
    }

    private void parseExch() {
        dimensions1 = commandParts[1];
        values = commandParts[2];
    }

    /**
     * Reads dimension and values as coll does, plus a third part into dimensions2.
     */
    private void parseExpa() {
        dimensions1 = commandParts[1];
        values = commandParts[2];
        dimensions2 = commandParts[3];
    }

    private void parseExpaAll() {
        dimensions1 = commandParts[1];
        dimensions2 = commandParts[2];
    }

    // 解析查询指令
    private void parseSele() {
        measures = commandParts[1];
        dimensions1 = commandParts[2];
        dimensions2 = commandParts[3];
        table = commandParts[4];
        mesureDirection = Integer.parseInt(commandParts[5]);
        if (commandParts.length > 6 && commandParts[6] != null && !"null".equals(commandParts[6])) {
            orderFieldsNames = commandParts[6];
        }
        // The eighth part, if present, is JSON conditions; as in parseWhere, a parse error leaves
        // conditions null, and parts beyond it are ignored.
        if (commandParts.length > 7) {
            try {
                conditions = new JSONObject(commandParts[7]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getXBegin() {
        return xBegin;
    }

    public void setXBegin(int begin) {
        xBegin = begin;
    }

    public int getYBegin() {
        return yBegin;
    }

    public void setYBegin(int begin) {
        yBegin = begin;
    }

    /**
     * Returns the raw parts, including the key at index 0.
     */
    public String[] getCommand() {
        return commandParts;
    }

    public void setCommand(String[] command) {
        this.commandParts = command;
    }

    public void setConditions(JSONObject conditions) {
        this.conditions = conditions;
    }

    public JSONObject getConditions() {
        return conditions;
    }

    public String getMeasures() {
        return measures;
    }

    public void setMeasures(String measures) {
        this.measures = measures;
    }

    public String getDimensions1() {
        return dimensions1;
    }

    public void setDimensions1(String dimensions1) {
        this.dimensions1 = dimensions1;
    }

    public String getDimensions2() {
        return dimensions2;
    }

    public void setDimensions2(String dimensions2) {
        this.dimensions2 = dimensions2;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getRowOrCol() {
        return rowOrCol;
    }

    public void setRowOrCol(String rowOrCol) {
        this.rowOrCol = rowOrCol;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public void setMetadataName(String metadataName) {
        this.metadataName = metadataName;
    }

    public String getOrderFieldsNames() {
        return orderFieldsNames;
    }

    public void setOrderFieldsNames(String orderFieldsNames) {
        this.orderFieldsNames = orderFieldsNames;
    }

    public int getMesureDirection() {
        return mesureDirection;
    }

    public void setMesureDirection(int mesureDirection) {
        this.mesureDirection = mesureDirection;
    }

    public String getSeryField() {
        return seryField;
    }

    public void setSeryField(String seryField) {
        this.seryField = seryField;
    }

    public String getCategoryField() {
        return categoryField;
    }

    public void setCategoryField(String categoryField) {
        this.categoryField = categoryField;
    }

    public String getStatFieldAndExp() {
        return statFieldAndExp;
    }

    public void setStatFieldAndExp(String statFieldAndExp) {
        this.statFieldAndExp = statFieldAndExp;
    }

    public int getXCount() {
        return xCount;
    }

    public void setXCount(int count) {
        xCount = count;
    }

    public int getYCount() {
        return yCount;
    }

    public void setYCount(int count) {
        yCount = count;
    }

    public boolean isNeedHeader() {
        return needHeader;
    }
}
