package com.ixrotor.commqry.model;

/**
 * One condition of a query: field name, compare code, value text (editorArg) and how it joins the
 * next condition (logic 0 and, 1 or), with leftBrace and rightBrace counting the brackets opened
 * before and closed after it. Compare codes: 1 =, 2 !=, 3 &gt;, 4 &gt;=, 5 &lt;, 6 &lt;=,
 * 7 is null, 8 is not null, 9 contains, 10 does not contain, 11 between, 12 between or equal,
 * 13 outside, 14 outside or equal, 15 in, 16 not in. Two values are written "a-_-b"; the values of
 * in and not in are a comma list where "null" stands for no value. The dataType is a type code
 * (1 int ... 7 decimal, 8 date, 9 time, 10 datetime, 11 string).
 */
public class Filter {
	public static final int COMPARE_EQUAL = 1;
	public static final int COMPARE_IN = 15;

	private int col;
	private int row;
	private int compare;
	private String condition;
	private int dataType;
	private String editor;
	private String editorArg;
	private String editorConfig;
	private String editorConfigArg;
	private int leftBrace;
	private int rightBrace;
	private int logic;
	private String name;
	private String title;

	public void setCol(int col) {
		this.col = col;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCompare() {
		return compare;
	}

	public void setCompare(int compare) {
		this.compare = compare;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setEditor(String editor) {
		this.editor = editor;
	}

	public String getEditorArg() {
		return editorArg;
	}

	public void setEditorArg(String editorArg) {
		this.editorArg = editorArg;
	}

	public void setEditorConfig(String editorConfig) {
		this.editorConfig = editorConfig;
	}

	public void setEditorConfigArg(String editorConfigArg) {
		this.editorConfigArg = editorConfigArg;
	}

	public int getLeftBrace() {
		return leftBrace;
	}

	public void setLeftBrace(int leftBrace) {
		this.leftBrace = leftBrace;
	}

	public int getRightBrace() {
		return rightBrace;
	}

	public void setRightBrace(int rightBrace) {
		this.rightBrace = rightBrace;
	}

	public int getLogic() {
		return logic;
	}

	public void setLogic(int logic) {
		this.logic = logic;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
