/*
 * Executes pivot-table commands, parsed into Command objects, against the row headers, column
 * headers and three-dimensional measure array held in an MDAContext, and returns JSON for a
 * rectangular window of the result. process dispatches on the command key. A select resets the
 * context and runs the JAVAEngine. An expand queries the dimension member table and the fact table
 * over JDBC to split one header entry into its children. A collapse merges child entries back into
 * one entry and sums their measures, and an exchange moves dimensions between the row and column
 * sides, either by transposing or by running the select again. Header entries are comma-joined
 * member paths, with ",all" marking a collapsed level, and the rows and columns of the measure
 * array are kept index-aligned with the row and column header entries.
 */
package com.ixrotor.mda.processor.impls;

import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.MDASQLContext;
import com.ixrotor.mda.domain.Command;
import com.ixrotor.mda.engine.JAVAEngine;
import com.ixrotor.mda.engine.MDAEngine;
import com.ixrotor.mda.exception.MDAException;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.mda.utils.MDAUtil;
import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;
import com.ixrotor.mda.vo.MoveRect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDASQLProcessor implements MDAProcessor {

	/**
	 * Every method reads and replaces the headers, measure data and connection through this
	 * context, which the constructor takes from MDASQLContext.getInst().
	 */
	private MDAContext context = null;

	public MDASQLProcessor() {
		context = MDASQLContext.getInst();
	}

	/**
	 * Clips the requested window, then slices out the matching header entries and measure cells
	 * and renders them as a JSON string that process parses again. The clipped values replace the
	 * arguments before any slicing, so the arraycopy calls stay inside the header arrays.
	 */
	private String getWindowJson(int beginRow, int beginCol, int rowCount,
			int colCount) throws RuntimeException {
		MoveRect mc = clipWindow(beginRow, beginCol, rowCount, colCount);
		beginRow = mc.getBeginRowIndex();
		beginCol = mc.getBeginColIndex();
		rowCount = mc.getRowCount();
		colCount = mc.getColCount();
		// The empty check uses ==, so the expanded list is used unless getExpaDims returns the
		// same empty-string instance as the literal. Otherwise the base dims are used.
		String rowNames = context.rowDimData.getExpaDims() == "" ? context.rowDimData
				.getDims() : context.rowDimData.getExpaDims();
		String rowDimArr[] = new String[rowCount];
		System.arraycopy(context.rowDimData.getValues(), beginRow, rowDimArr,
				0, rowCount);
		String colNames = context.colDimData.getExpaDims() == "" ? context.colDimData
				.getDims() : context.colDimData.getExpaDims();
		String colDimArr[] = new String[colCount];
		System.arraycopy(context.colDimData.getValues(), beginCol, colDimArr,
				0, colCount);
		String measureNames = context.measureData.getMeasures();
		Object[][][] windowData = copyWindow(beginRow, beginCol, rowCount,
				colCount);
		JSONObject MDAJSON = buildJson(rowNames, rowDimArr, colNames,
				colDimArr, measureNames, windowData);
		return MDAJSON.toString();
	}

	/**
	 * Places the headers on one shared grid. Row header cells start below the column header rows,
	 * and column header cells start right of the row header columns. With 2 column dims and 3 row
	 * dims, row cells start at row 3, column 1, and column cells start at row 1, column 4. A
	 * JSONException is printed and the partly filled object is still returned.
	 */
	private JSONObject buildJson(String rowNames, String[] rowDimArr,
			String colNames, String[] colDimArr, String measureNames,
			Object[][][] windowData) {
		JSONObject json = new JSONObject();
		try {
			JSONArray rowDimJSON = buildRowHeader(rowNames, rowDimArr,
					colNames.split(",").length + 1, 1);
			JSONArray colDimJSON = buildColHeader(colNames, colDimArr, 1,
					rowNames.split(",").length + 1);
			JSONArray measureJSON = buildMeasures(measureNames, windowData);
			json.put("rowheader", rowDimJSON);
			json.put("colheader", colDimJSON);
			json.put("data", measureJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Builds one tree level. It groups entries by their first member and recurses on the remaining
	 * path with the remaining names, one column further right. Each level is a one-element array
	 * whose object holds the level name, the number of entries below it ("length") and its
	 * distinct "Values".
	 */
	private JSONArray buildRowHeader(String names, String[] dimArr,
			int rowIndex, int colIndex) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Name", names.split(",")[0]);
		jsonObj.put("length", dimArr.length);
		JSONArray values = new JSONArray();
		for (int i = 0; i < dimArr.length; i++) {
			String temp[] = dimArr[i].split(",");
			if (!containsValue(values, temp[0])) {
				JSONObject aValue = new JSONObject();
				JSONArray children = null;
				aValue.put("Value", temp[0]);
				// An entry with no further member, or whose next member is "all", is a leaf.
				// Collapsed and unexpanded members get no children.
				if ((temp.length > 1) && !("all".equals(temp[1]))) {
					children = buildRowHeader(names.substring(
							names.indexOf(",") + 1, names.length()),
							childrenOf(dimArr, temp[0]), rowIndex, colIndex + 1);
				} else {
					children = new JSONArray();
				}
				aValue.put("children", children);
				aValue.put("rowIndex", rowIndex);
				aValue.put("colIndex", colIndex);
				// A leaf spans every remaining level across and one row down. A parent spans as
				// many rows as it has descendant entries. For ["A,x","A,y","B,all"] under "D1,D2",
				// A gets rowSpan 2 and colSpan 1, and B gets colSpan 2 and rowSpan 1.
				int childrenLen = (children.length() > 0) ? children
						.getJSONObject(0).getInt("length") : 0;
				int colSpan = (childrenLen == 0) ? names.split(",").length : 1;
				int rowSpan = (childrenLen == 0) ? 1 : childrenLen;
				aValue.put("colSpan", colSpan);
				aValue.put("rowSpan", rowSpan);
				// The next sibling starts below everything this value covers, so in the example B
				// sits two rows under A.
				rowIndex += rowSpan;
				values.put(aValue);
			}
		}
		jsonObj.put("Values", values);
		jsonArr.put(jsonObj);
		return jsonArr;
	}

	/**
	 * Linear scan over the values built so far. It lets only the first occurrence of each member
	 * start a node.
	 */
	private boolean containsValue(JSONArray values, String value)
			throws JSONException {
		for (int i = 0; i < values.length(); i++) {
			if (value.equals(((JSONObject) values.get(i)).get("Value"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the entries under key with the key stripped. For key "A", "A,x,all" gives "x,all"
	 * and "AB,z" is skipped because of the trailing comma in the match.
	 */
	private String[] childrenOf(String[] dimArr, String key) {
		List<String> childrenList = new ArrayList();
		for (int j = 0; j < dimArr.length; j++) {
			if (dimArr[j].startsWith(key + ",")) {
				childrenList.add(dimArr[j].substring(
						dimArr[j].indexOf(",") + 1, dimArr[j].length()));
			}
		}
		return childrenList.toArray(new String[childrenList
				.size()]);
	}

	/**
	 * Mirror of buildRowHeader with the axes swapped. Recursion moves one row down, and siblings
	 * advance along columns.
	 */
	private JSONArray buildColHeader(String names, String[] dimArr,
			int rowIndex, int colIndex) throws JSONException {
		JSONArray jsonArr = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Name", names.split(",")[0]);
		jsonObj.put("length", dimArr.length);
		JSONArray values = new JSONArray();
		for (int i = 0; i < dimArr.length; i++) {
			String temp[] = dimArr[i].split(",");
			if (!containsValue(values, temp[0])) {
				JSONObject aValue = new JSONObject();
				JSONArray children = null;
				aValue.put("Value", temp[0]);
				if ((temp.length > 1) && !("all".equals(temp[1]))) {
					children = buildColHeader(names.substring(
							names.indexOf(",") + 1, names.length()),
							childrenOf(dimArr, temp[0]), rowIndex + 1, colIndex);
				} else {
					children = new JSONArray();
				}
				aValue.put("children", children);
				aValue.put("rowIndex", rowIndex);
				aValue.put("colIndex", colIndex);
				int childrenLen = (children.length() > 0) ? children
						.getJSONObject(0).getInt("length") : 0;
				// A leaf spans every remaining level downward. A parent spans as many columns as
				// it has descendant entries.
				int rowSpan = (childrenLen == 0) ? names.split(",").length : 1;
				int colSpan = (childrenLen == 0) ? 1 : childrenLen;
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
	 * One JSON object per comma-separated measure name, in name order. Each object's position
	 * matches the third index of the window data, and the aggregation label is fixed to "sum".
	 */
	private JSONArray buildMeasures(String names, Object[][][] data)
			throws JSONException {
		JSONArray jsonArr = new JSONArray();
		String[] name = names.split(",");

		for (int i = 0; i < name.length; i++) {
			JSONObject aMeasure = new JSONObject();
			aMeasure.put("Name", name[i]);
			aMeasure.put("calc", "sum");
			aMeasure.put("Values", joinMeasureValues(data, i));
			jsonArr.put(aMeasure);
		}
		return jsonArr;
	}

	/**
	 * Joins one measure across the window row by row. For a 2x2 window the order is [0][0],
	 * [0][1], [1][0], [1][1], and null cells are written as "null".
	 */
	private String joinMeasureValues(Object[][][] data, int index) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				sb.append(data[i][j][index] + ",");
			}
		}
		// Removes the comma after the last value. With no cells, lastIndexOf returns -1 and
		// deleteCharAt throws.
		sb.deleteCharAt(sb.lastIndexOf(","));
		return sb.toString();
	}

	private void computeSpans(String[] dimArr) {
		String itemArr[] = dimArr[0].split(",");
		int spanArr[][] = new int[dimArr.length][itemArr.length];
		int rowCount = dimArr.length;
		int colCount = itemArr.length;
		for (int j = 0; j < colCount; j++) {
			String beginValue = itemArr[j].split("-")[0];
			int firstRow = 0;
			for (int i = 0; i < rowCount; i++) {
				String itemValue = dimArr[i].split(",")[j].split("-")[0];
				if (!("all".equals(beginValue))
						&& (beginValue.equals(itemValue))) {
					spanArr[firstRow][j] += 1;
					for (int k = firstRow + 1; k <= i; k++)
						spanArr[k][j] = spanArr[firstRow][j];
				} else {
					spanArr[i][j] += 1;
					firstRow = i;
				}
				beginValue = itemValue;
			}
		}
		for (int i = 0; i < rowCount; i++) {
			String rowResult = "";
			for (int j = 0; j < colCount; j++) {
				rowResult += dimArr[i].split(",")[j].split("-")[0] + "-"
						+ spanArr[i][j];
				if (j != colCount - 1) {
					rowResult += ",";
				}
			}
			dimArr[i] = rowResult;
		}
	}

	/**
	 * Copies each window cell's measure vector into a new array indexed from 0. arraycopy copies
	 * element references.
	 */
	private Object[][][] copyWindow(int beginRow, int beginCol, int rowCount,
			int colCount) {
		Object[][][] src = context.measureData.getData();
		int meaCount = context.measureData.getMeaNum();
		Object[][][] newData = new Object[rowCount][colCount][meaCount];
		for (int i = 0; i < rowCount; i++) {
			int rowIndex = beginRow + i;
			for (int j = 0; j < colCount; j++) {
				int colIndex = beginCol + j;
				System.arraycopy(src[rowIndex][colIndex], 0, newData[i][j], 0,
						meaCount);
			}
		}
		return newData;
	}

	/**
	 * Validates and trims a window against the current header sizes. A missing values array counts
	 * as size 0, so any start index is then rejected.
	 */
	private MoveRect clipWindow(int beginRow, int beginCol, int rowCount,
			int colCount) {
		MoveRect mc = new MoveRect(beginRow, beginCol, rowCount, colCount);
		int maxRowCount = 0;
		if (context.rowDimData.getValues() != null)
			maxRowCount = context.rowDimData.getValues().length;
		int maxColCount = 0;
		if (context.colDimData.getValues() != null)
			maxColCount = context.colDimData.getValues().length;
		// A start outside the headers raises MDAException, which process catches and prints before
		// returning null.
		if ((mc.getBeginRowIndex() >= maxRowCount)
				|| (mc.getBeginRowIndex() < 0)
				|| (mc.getBeginColIndex() >= maxColCount)
				|| (mc.getBeginColIndex() < 0)) {
			throw new MDAException("显示窗口参数有误");
		}
		// The end is pulled back to the last header entry. With 10 row entries, begin 8 and an end
		// row of 12 from MoveRect, the end becomes 9 and rowCount 2.
		int endRow = mc.getEndRow();
		endRow = endRow >= maxRowCount ? maxRowCount - 1 : endRow;
		mc.setRowCount(endRow - mc.getBeginRowIndex() + 1);

		int endCol = mc.getEndCol();
		endCol = endCol >= maxColCount ? maxColCount - 1 : endCol;
		mc.setColCount(endCol - mc.getBeginColIndex() + 1);
		return mc;
	}

	private String buildDataJson(String[] rowDimArr, String[] colDimArr,
			float[][][] newData) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("row", rowDimArr);
			jo.put("col", colDimArr);
			jo.put("data", newData);
			jo.put("rowname", this.context.rowDimData.getDims());
			jo.put("colname", this.context.colDimData.getDims());
		} catch (JSONException e) {
			e.printStackTrace();
			throw new MDAException("数据转化为json出错");
		}
		return jo.toString();
	}

	/**
	 * Runs a calculation on a fresh JAVAEngine. Any exception is printed and swallowed, leaving
	 * the context as the engine left it.
	 */
	private void runEngine(Command command, MDAContext ctx) {
		MDAEngine engine = new JAVAEngine();
		try {
			engine.calc(command, ctx);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies one command to the shared context and returns the current window as JSON, or null
	 * when building the window fails. The connection is stored first because the expand and
	 * exchange paths query through the context.
	 */
	public JSONObject process(String command, Connection conn) {
		this.context.setConection(conn);
		Command com1 = new Command(command);
		// A select replaces all three structures before the engine fills them, so no header or
		// cell from an earlier query survives.
		if ("sele".equals(com1.getKey())) {
			this.context.colDimData = new HeaderStructure();
			this.context.rowDimData = new HeaderStructure();
			this.context.measureData = new DataStructure();
			runEngine(com1, this.context);
		} else if ("expa".equals(com1.getKey())) {
			// Expand and collapse work out from the dimension names whether they act on rows ("R")
			// or columns ("C"). When neither side's top dimension matches, the side is null and no
			// branch below acts.
			com1.setRowOrCol(sideOf(com1.getDimensions1()));
			expandDims(com1, this.context);
		} else if ("exch".equals(com1.getKey())) {
			exchangeDims(com1, this.context);
		} else if ("coll".equals(com1.getKey())) {
			com1.setRowOrCol(sideOf(com1.getDimensions1()));
			collapseDims(com1, this.context);
		} else if (("wher".equals(com1.getKey()))
				|| ("show".equals(com1.getKey()))) {
		}
		// X is the row axis and Y the column axis. A count of 20 from begin 10 gives an end of 29,
		// and the window query below turns that back into 20 rows.
		if ("show".equals(com1.getKey())) {
			this.context.measureData.setXBegin(com1.getXBegin());
			this.context.measureData.setYBegin(com1.getYBegin());
			this.context.measureData.setXEnd(com1.getXBegin() + com1.getXCount() - 1);
			this.context.measureData.setYEnd(com1.getYBegin() + com1.getYCount() - 1);
		}
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(getWindowJson(
					this.context.measureData.getXBegin(),
					this.context.measureData.getYBegin(),
					this.context.measureData.getXEnd()
							- this.context.measureData.getXBegin() + 1,
					this.context.measureData.getYEnd()
							- this.context.measureData.getYBegin() + 1));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	// "R" or "C": the side whose top dimension heads the named dims
	private String sideOf(String dims) {
		String dim = dims.split(",")[0];
		return dim.equals(this.context.rowDimData.getDims().split(",")[0]) ? "R"
				: dim.equals(this.context.colDimData.getDims().split(",")[0]) ? "C" : null;
	}

	/**
	 * Moves each named dimension to its requested level within the combined list of row dims
	 * followed by column dims, then applies the new split. The row and column counts are updated
	 * after every move, so later moves see the earlier result.
	 */
	private void exchangeDims(Command com1, MDAContext ctx) {
		int rowDimNum = ctx.rowDimData.getDims().split(",").length;
		int colDimNum = ctx.colDimData.getDims().split(",").length;
		int level = 0;
		int from = 0;
		int to = 0;
		int newRowDimNum = rowDimNum;
		int newColDimNum = colDimNum;
		String[] dims = (ctx.rowDimData.getDims() + "," + ctx.colDimData
				.getDims()).split(",");
		String[] exchDims = com1.getDimensions1().split(",");
		String[] exchLevels = com1.getValues().split(",");
		String dim = null;
		String startRow = dims[0];
		String startCol = dims[rowDimNum];
		for (int i = 0; i < exchDims.length; i++) {
			dim = exchDims[i];
			level = Integer.parseInt(exchLevels[i]);
			to = level;
			// When the name is not found, the previous from value is kept.
			from = findDimIndex(from, rowDimNum, colDimNum, dim, dims);
			if (from >= rowDimNum) {
				newColDimNum--;
			} else {
				newRowDimNum--;
			}
			// Levels up to the row count land on the row side. Higher levels go to the column side
			// one position lower. With rows A,B and columns C,D, moving A to level 3 leaves 1 row
			// dim, so A goes to index 2, giving rows "B" and columns "C,A,D".
			if (level > newRowDimNum) {
				to--;
				newColDimNum++;
			} else {
				newRowDimNum++;
			}

			// moveDim receives the counts from before this move, which together still equal the
			// array length.
			dims = moveDim(from, to, rowDimNum, colDimNum, dims);
			rowDimNum = newRowDimNum;
			colDimNum = newColDimNum;
		}
		applyExchange(ctx, newRowDimNum, newColDimNum, dims, startRow, startCol);
	}

	/**
	 * Rebuilds the row and column dimension strings from the rearranged list. When neither the
	 * first row dim nor the first column dim changed, the context is left untouched.
	 */
	private void applyExchange(MDAContext ctx, int newRowDimNum,
			int newColDimNum, String[] dims, String startRow, String startCol) {
		String rowDim = joinDims(0, newRowDimNum, dims);
		String colDim = joinDims(newRowDimNum, newColDimNum, dims);
		// The array elements keep the String instances from the split, so != tells whether a
		// different dimension now heads either side.
		if ((startRow != dims[0]) || (startCol != dims[newRowDimNum])) {
			// a plain swap of row and column dimensions only transposes the data;
			// any other rearrangement reruns the query
			if ((startRow.equals(dims[newRowDimNum]))
					&& (startCol.equals(dims[0])))
				swapRowCol(rowDim, colDim);
			else {
				Command com1 = buildSeleCommand(rowDim, colDim);
				runEngine(com1, ctx);
			}
		}
	}

	/**
	 * Returns the first position of dim among the first rowDimNum + colDimNum entries, or the
	 * passed-in from when it is absent.
	 */
	private int findDimIndex(int from, int rowDimNum, int colDimNum,
			String dim, String[] dims) {
		for (int i = 0; i < rowDimNum + colDimNum; i++) {
			if (dim.equals(dims[i])) {
				from = i;
				break;
			}
		}
		return from;
	}

	/**
	 * Joins dimNum consecutive entries starting at initNum. dims[initNum] is read even when dimNum
	 * is 0.
	 */
	private String joinDims(int initNum, int dimNum, String[] dims) {
		String str = dims[initNum];
		for (int t = 1; t < dimNum; t++) {
			str = str + "," + dims[(t + initNum)];
		}
		return str;
	}

	/**
	 * Removes the entry at from and reinserts it at to, shifting the rest. For [A,B,C,D] with from
	 * 0 and to 2, o skips index 0, giving [B,C,A,D].
	 */
	private String[] moveDim(int from, int to, int rowDimNum, int colDimNum,
			String[] dims) {
		String[] dimTemp = new String[rowDimNum + colDimNum];
		String tmp = dims[from];
		int o = 0;
		for (int t = 0; t < rowDimNum + colDimNum; t++) {
			if (o == from)
				o++;
			if (t == to)
				dimTemp[t] = tmp;
			else {
				dimTemp[t] = dims[o];
				o++;
			}
		}
		return dimTemp;
	}

	/**
	 * Exchanges the row and column header objects, renames their dims, and transposes the measure
	 * array. The data need not be queried again.
	 */
	private void swapRowCol(String rowDim, String colDim) {
		HeaderStructure tempDimData = this.context.rowDimData;
		this.context.rowDimData = this.context.colDimData;
		this.context.colDimData = tempDimData;
		this.context.rowDimData.setDims(rowDim);
		this.context.colDimData.setDims(colDim);
		Object[][][] data = this.context.measureData.getData();
		// Cell [x][y] moves to [y][x]. data[0] is read for the new row count, so the array needs
		// at least one row.
		Object[][][] newData = new Object[data[0].length][data.length][this.context.measureData
				.getMeaNum()];
		for (int i = 0; i < data[0].length; i++) {
			for (int j = 0; j < data.length; j++) {
				System.arraycopy(data[j][i], 0, newData[i][j], 0,
						this.context.measureData.getMeaNum());
			}
		}
		this.context.measureData.setData(newData);
	}

	/**
	 * Builds a select that repeats the current table, measures and conditions with the new
	 * dimension split and a window starting at 0,0.
	 */
	private Command buildSeleCommand(String rowDim, String colDim) {
		Command command = new Command();
		command.setKey("sele");
		command.setDimensions1(rowDim);
		command.setDimensions2(colDim);
		command.setTable(this.context.measureData.getTable());
		command.setMeasures(this.context.measureData.getMeasures());
		command.setConditions(this.context.measureData.getConditions());
		command.setXBegin(0);
		command.setYBegin(0);
		return command;
	}

	/**
	 * Collapsing acts only when the side was resolved to "R" or "C".
	 */
	private void collapseDims(Command com1, MDAContext ctx) {
		if ("R".equals(com1.getRowOrCol())) {
			collapseRowDim(com1);
		} else if ("C".equals(com1.getRowOrCol()))
			collapseColDim(com1);
	}

	private void collapseRowDim(Command com1) {
		List<Integer> indexs = collapseHeader(com1, this.context.rowDimData);
		sumRows(indexs);
	}

	private void collapseColDim(Command com1) {
		List<Integer> indexs = collapseHeader(com1, this.context.colDimData);
		sumCols(indexs);
	}

	/**
	 * Replaces every entry under the collapsed value with one "value,all" entry and returns the
	 * removed indices in descending order. The measure rows or columns at these indices are then
	 * summed into one.
	 */
	private List<Integer> collapseHeader(Command command, HeaderStructure dimData) {
		List<Integer> indexs = new ArrayList();
		String dimValue = command.getValues();
		// Scanning backwards keeps lower indices valid while delRow removes entries.
		for (int i = dimData.getValues().length - 1; i >= 0; i--) {
			if (dimData.getValues()[i].startsWith(dimValue + ",")) {
				dimData.delRow(i);
				indexs.add(Integer.valueOf(i));
			}
		}
		if (indexs.size() > 0) {
			// one ",all" for each level below the collapsed value, as replaceHeader pads
			String collapsed = dimValue + ",all";
			for (int n = collapsed.split(",").length; n < dimData.getExpaDims().split(",").length; n++)
				collapsed = collapsed + ",all";
			// The merged entry goes at the smallest removed index, which is where sumRows and
			// sumCols insert the summed data.
			dimData.insertRow(indexs.get(indexs.size() - 1)
					.intValue(), collapsed);
		}
		// strip a trailing ",all" level, and its dimension, while every entry has one
		for (; allSuffixed(dimData); ) {
			for (int i = 0; i < dimData.getValues().length; i++) {
				dimData.getValues()[i] = dimData.getValues()[i].substring(0,
						dimData.getValues()[i].length() - 4);
			}
			dimData.setExpaDims(dimData.getExpaDims().substring(0, dimData.getExpaDims().lastIndexOf(",")));
		}
		return indexs;
	}

	/**
	 * True when every entry ends with ",all". An empty array also gives true.
	 */
	private boolean allSuffixed(HeaderStructure dim) {
		boolean flag = true;
		for (int i = 0; i < dim.getValues().length; i++) {
			if (!(dim.getValues()[i].endsWith(",all"))) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Sums, per column and measure, the rows being collapsed as Floats, with null cells counting
	 * as 0. Two rows holding 2 and 3 give 5.0. The list must be non-empty, because its last
	 * element gives the insert position.
	 */
	private void sumRows(List<Integer> indexsR) {
		Object[][][] data = this.context.measureData.getData();
		int xLen = data.length;
		int yLen = data[0].length;
		int zLen = data[0][0].length;
		Object[][] row = new Object[yLen][zLen];
		for (int y = 0; y < yLen; y++) {
			for (int z = 0; z < zLen; z++) {
				row[y][z] = Float.valueOf(0.0F);
				for (int x = 0; x < indexsR.size(); x++) {
					Object delta = data[indexsR.get(x).intValue()][y][z];
					row[y][z] = Float.valueOf(Float.parseFloat(row[y][z]
							.toString())
							+ toFloat(delta));
				}
			}
		}
		// The rows are deleted before the sum is inserted. Since the insert index is the smallest
		// deleted index, the new row lines up with the header entry that collapseHeader inserted.
		this.context.measureData.delRows(indexsR);
		this.context.measureData.insertRow(
				indexsR.get(indexsR.size() - 1).intValue(), row);
	}

	/**
	 * Column counterpart of sumRows. Per row and measure, it sums the collapsed columns and puts
	 * the total at the smallest removed column index.
	 */
	private void sumCols(List<Integer> indexsC) {
		Object[][][] data = this.context.measureData.getData();
		int xLen = data.length;
		int yLen = data[0].length;
		int zLen = data[0][0].length;
		Object[][] col = new Object[xLen][zLen];
		for (int x = 0; x < xLen; x++) {
			for (int z = 0; z < zLen; z++) {
				col[x][z] = Float.valueOf(0.0F);
				for (int y = 0; y < indexsC.size(); y++) {
					Object delta = data[x][indexsC.get(y).intValue()][z];
					col[x][z] = Float.valueOf(Float.parseFloat(col[x][z]
							.toString())
							+ toFloat(delta));
				}
			}
		}
		this.context.measureData.delCols(indexsC);
		this.context.measureData.insertCol(
				indexsC.get(indexsC.size() - 1).intValue(), col);
	}

	/**
	 * Sets the expanded dimension list to the clicked path's dims plus the new level.
	 * replaceHeader reads this list for its target depth, so it is set before the expand.
	 */
	private void expandDims(Command com1, MDAContext ctx) {
		if ("R".equals(com1.getRowOrCol())) {
			checkDims(com1.getDimensions1() + "," + com1.getDimensions2(), ctx);
			ctx.rowDimData.setExpaDims(com1.getDimensions1() + ","
					+ com1.getDimensions2());
			expandRows(com1, ctx);
		} else if ("C".equals(com1.getRowOrCol())) {
			checkDims(com1.getDimensions1() + "," + com1.getDimensions2(), ctx);
			ctx.colDimData.setExpaDims(com1.getDimensions1() + "," + com1.getDimensions2());
			expandCols(com1, ctx);
		}
	}

	// the drill's dimension names go into the SQL text, so each must be one the member table lists
	private void checkDims(String dims, MDAContext ctx) {
		try (PreparedStatement ps = ctx.getConnection().prepareStatement("select count(*) from "
				+ ctx.measureData.getTable() + "_DIM where DIM_NAME=?")) {
			for (String dim : dims.split(",")) {
				ps.setString(1, dim);
				ResultSet rs = ps.executeQuery();
				rs.next();
				if (rs.getInt(1) == 0)
					throw new MDAException("维度不存在：" + dim);
			}
		} catch (SQLException e) {
			throw new MDAException(e.getMessage());
		}
	}

	/**
	 * The header is replaced before the data is loaded. clearMeasureSlice sizes the gap from the
	 * new header length, and the fill looks up the new entries.
	 */
	private void expandRows(Command com1, MDAContext ctx) {
		int index = findHeaderIndex(com1, ctx.rowDimData);
		expandRowHeader(com1, ctx, index);
		// A column side that is expanded beyond its base dims needs the variant that groups by
		// every expanded column level.
		if (ctx.colDimData.getExpaDims().length() > ctx.colDimData.getDims().length())
			loadColExpandedRowData(com1, ctx, index);
		else
			loadRowData(com1, ctx, index);
	}

	/**
	 * Reads the members of the new level from the table's _DIM member table in ID order. A stored
	 * condition on that dimension is applied to DIM_VALUE instead. SQL and JSON errors are
	 * printed, and the header is then left as it was.
	 */
	private void expandRowHeader(Command com1, MDAContext ctx, int index) {
		try {
			Connection con = ctx.getConnection();
			String sql = "select DIM_VALUE from " + ctx.measureData.getTable()
					+ "_DIM where DIM_NAME=?";
			JSONObject whereEx = ctx.measureData.getConditions();
			String tmp = null;
			if ((whereEx != null) && (whereEx.has(com1.getDimensions2()))) {
				tmp = whereEx.getString(com1.getDimensions2()).toString();
			}
			if (tmp != null) {
				// replaceAll treats the dimension name as a regular expression.
				tmp = tmp.replaceAll(com1.getDimensions2(), "DIM_VALUE");
				sql = sql + " and (" + tmp + ")";
			}
			sql = sql + " ORDER by \"ID\"";
			// A scrollable cursor is needed because readDimValues counts rows by jumping to the
			// last one and back.
			PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ps.setObject(1, com1.getDimensions2());
			ResultSet rs = ps.executeQuery();
			String[] insertRowDimData = readDimValues(rs);
			replaceHeader(com1, ctx.rowDimData.getExpaDims().split(",").length,
					index, insertRowDimData, ctx.rowDimData);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Aggregates the fact table by the new row level and the base column dims. It is restricted to
	 * every stored condition and to the clicked member path, then written into the freshly cleared
	 * rows.
	 */
	private void loadRowData(Command com1, MDAContext ctx, int index) {
		try {
			Connection con = ctx.getConnection();
			String[] tempDim = com1.getDimensions1().split(",");
			String[] tempDimValue = com1.getValues().split(",");
			JSONObject where = ctx.measureData.getConditions();
			StringBuilder sql = new StringBuilder("select "
					+ com1.getDimensions2() + "," + ctx.colDimData.getDims()
					+ "," + ctx.measureData.getMeasures() + " from "
					+ ctx.measureData.getTable());
			// The constant condition lets every later filter start with " and ".
			sql.append(" where 1=1");
			try {
				if (null != where) {
					Iterator<?> iter = where.keys();
					while (iter.hasNext()) {
						sql.append(" and (").append(
								where.getString(iter.next().toString())).append(
								")");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// One placeholder per dimension in the clicked path, bound in order to the matching
			// values. The dimension and value lists must have the same length.
			for (int i = 0; i < tempDim.length; i++) {
				sql.append(" and " + tempDim[i] + "=? ");
			}
			sql.append(" group by " + com1.getDimensions2() + ","
					+ ctx.colDimData.getDims());
			PreparedStatement ps = con.prepareStatement(sql.toString());
			for (int i = 0; i < tempDimValue.length; i++) {
				ps.setObject(i + 1, tempDimValue[i]);
			}
			ResultSet rs = ps.executeQuery();
			// The slice is cleared only after the query succeeds, so an SQL error leaves both the
			// data and the gap unchanged.
			clearMeasureSlice(com1, index);
			fillMeasures(com1, rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like loadRowData, but it groups by every expanded column level and adds into the cells.
	 * Several result rows can map onto one collapsed column entry.
	 */
	private void loadColExpandedRowData(Command com1, MDAContext ctx, int index) {
		try {
			Connection con = ctx.getConnection();
			String[] tempDim = com1.getDimensions1().split(",");
			String[] tempDimValue = com1.getValues().split(",");
			StringBuilder sql = new StringBuilder("select "
					+ ctx.colDimData.getExpaDims() + ","
					+ com1.getDimensions2() + ","
					+ ctx.measureData.getMeasures() + " from "
					+ ctx.measureData.getTable());
			sql.append(" where 1=1 ");
			JSONObject where = ctx.measureData.getConditions();
			try {
				if (null != where) {
					Iterator<?> iter = where.keys();
					while (iter.hasNext())
						sql.append(" and (").append(
								where.getString(iter.next().toString())).append(
								")");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < tempDim.length; i++) {
				sql.append(" and " + tempDim[i] + "=? ");
			}
			sql.append(" group by " + ctx.colDimData.getExpaDims() + ","
					+ com1.getDimensions2());
			PreparedStatement ps = con.prepareStatement(sql.toString());
			for (int i = 0; i < tempDimValue.length; i++) {
				ps.setObject(i + 1, tempDimValue[i]);
			}
			ResultSet rs = ps.executeQuery();
			clearMeasureSlice(com1, index);
			fillExpandedMeasures(com1, ctx, rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Column counterpart of expandRows. It replaces the column entry, then loads data grouped by
	 * the row side, choosing the expanded-rows variant when the row side is expanded.
	 */
	private void expandCols(Command com1, MDAContext ctx) {
		int index = findHeaderIndex(com1, ctx.colDimData);
		expandColHeader(com1, ctx, index);
		if (ctx.rowDimData.getExpaDims().length() > ctx.rowDimData.getDims().length())
			loadRowExpandedColData(com1, ctx, index);
		else
			loadColData(com1, ctx, index);
	}

	/**
	 * Column counterpart of expandRowHeader. It fetches the new level's members, filtered by any
	 * stored condition on that dimension, and splices them into the column header.
	 */
	private void expandColHeader(Command com1, MDAContext ctx, int index) {
		try {
			Connection con = ctx.getConnection();
			String sql = "select DIM_VALUE from " + ctx.measureData.getTable()
					+ "_DIM where DIM_NAME=?";
			JSONObject whereEx = ctx.measureData.getConditions();
			String tmp = null;
			if ((whereEx != null) && (whereEx.has(com1.getDimensions2()))) {
				tmp = whereEx.getString(com1.getDimensions2()).toString();
			}
			if (tmp != null) {
				tmp = tmp.replaceAll(com1.getDimensions2(), "DIM_VALUE");
				sql = sql + " and (" + tmp + ")";
			}
			sql = sql + " ORDER by \"ID\"";

			PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ps.setObject(1, com1.getDimensions2());
			System.out.println(sql);
			ResultSet rs = ps.executeQuery();
			String[] insertColDimData = readDimValues(rs);
			replaceHeader(com1, ctx.colDimData.getExpaDims().split(",").length,
					index, insertColDimData, ctx.colDimData);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the array from countRows. If counting fails, the size is 0.
	 */
	private String[] readDimValues(ResultSet rs) throws SQLException {
		String dimData[] = new String[(int) countRows(rs)];
		int index = 0;
		while (rs.next()) {
			dimData[(index++)] = rs.getString(1);
		}
		return dimData;
	}

	// row count of a scrollable result set; the cursor is put back before the first row
	private static long countRows(ResultSet rs) {
		long rowCount = 0L;
		try {
			rs.last();
			rowCount = rs.getRow();
			rs.beforeFirst();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rowCount;
	}

	/**
	 * First entry that equals the value or continues its path. "A" matches "A" and "A,all" but not
	 * "AB". Returns -1 when nothing matches.
	 */
	private int findHeaderIndex(Command com1, HeaderStructure dim) {
		int index = -1;
		String[] parentDimData = dim.getValues();
		for (int i = 0; i < parentDimData.length; i++) {
			if (parentDimData[i].equals(com1.getValues())
					|| parentDimData[i].startsWith(com1.getValues() + ",")) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Pads entries that are shorter than len with one ",all", then replaces the entry at index
	 * with one entry per member, prefixed by the clicked path. Expanding "A" into x and y turns
	 * ["A","B"] into ["A,x","A,y","B,all"]. Nothing changes when index is -1.
	 */
	private void replaceHeader(Command com1, int len, int index,
			String[] insertDimData, HeaderStructure dim) {
		if (index > -1) {
			for (int i = 0; i < dim.getValues().length; i++) {
				if (dim.getValues()[i].split(",").length < len) {
					StringBuilder builder = new StringBuilder();
					String[] values = dim.getValues();
					values[i] = builder.append(values[i]).append(",all")
							.toString();
				}
			}
			dim.delRow(index);
			String newInsertDimData[] = new String[insertDimData.length];
			for (int i = 0; i < newInsertDimData.length; i++) {
				newInsertDimData[i] = com1.getValues() + ","
						+ insertDimData[i];
			}
			dim.insertRows(index, newInsertDimData);
		}
	}

	/**
	 * Aggregates by the base row dims and the new column level, filtered like loadRowData, and
	 * writes the result into the cleared columns.
	 */
	private void loadColData(Command com1, MDAContext ctx, int index) {
		try {
			Connection con = ctx.getConnection();
			String[] tempDim = com1.getDimensions1().split(",");
			String[] tempDimValue = com1.getValues().split(",");
			StringBuilder sql = new StringBuilder("select "
					+ ctx.rowDimData.getDims() + "," + com1.getDimensions2()
					+ "," + ctx.measureData.getMeasures()
					+ " from " + ctx.measureData.getTable());
			sql.append(" where 1=1 ");
			JSONObject where = ctx.measureData.getConditions();
			try {
				if (null != where) {
					Iterator<?> iter = where.keys();
					while (iter.hasNext())
						sql.append(" and (").append(
								where.getString(iter.next().toString())).append(
								")");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < tempDim.length; i++) {
				sql.append(" and " + tempDim[i] + "=? ");
			}
			sql.append(" group by " + ctx.rowDimData.getDims() + ","
					+ com1.getDimensions2());
			PreparedStatement ps = con.prepareStatement(sql.toString());
			for (int i = 0; i < tempDimValue.length; i++) {
				ps.setObject(i + 1, tempDimValue[i]);
			}
			ResultSet rs = ps.executeQuery();
			clearMeasureSlice(com1, index);
			fillMeasures(com1, rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups by every expanded row level and the new column level, then adds each result into the
	 * cleared columns.
	 */
	private void loadRowExpandedColData(Command com1, MDAContext ctx, int index) {
		try {
			Connection con = ctx.getConnection();
			String[] tempDim = com1.getDimensions1().split(",");
			String[] tempDimValue = com1.getValues().split(",");
			StringBuilder sql = new StringBuilder("select "
					+ ctx.rowDimData.getExpaDims() + ","
					+ com1.getDimensions2() + ","
					+ ctx.measureData.getMeasures() + " from "
					+ ctx.measureData.getTable());
			sql.append(" where 1=1 ");
			JSONObject where = ctx.measureData.getConditions();
			try {
				if (null != where) {
					Iterator<?> iter = where.keys();
					while (iter.hasNext())
						sql.append(" and (").append(
								where.getString(iter.next().toString())).append(
								")");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int i = 0; i < tempDim.length; i++) {
				sql.append(" and " + tempDim[i] + "=? ");
			}
			sql.append(" group by " + ctx.rowDimData.getExpaDims() + ","
					+ com1.getDimensions2());
			PreparedStatement ps = con.prepareStatement(sql.toString());
			for (int i = 0; i < tempDimValue.length; i++) {
				ps.setObject(i + 1, tempDimValue[i]);
			}
			ResultSet rs = ps.executeQuery();
			clearMeasureSlice(com1, index);
			fillExpandedMeasures(com1, ctx, rs);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the data row or column at index with as many empty ones as the header gained plus
	 * one. A header that grew from 3 to 5 entries while the data has 3 rows gives 3 new rows of
	 * null cells.
	 */
	private void clearMeasureSlice(Command com1, int index) {
		if ("R".equalsIgnoreCase(com1.getRowOrCol())) {
			int x = this.context.rowDimData.getValues().length
					- this.context.measureData.getData().length + 1;
			int y = this.context.measureData.getData()[0].length;
			int z = this.context.measureData.getMeaNum();
			Object insertMeasureData[][][] = new Object[x][y][z];
			this.context.measureData.delRow(index);
			this.context.measureData.insertRows(index, insertMeasureData);
		} else if ("C".equalsIgnoreCase(com1.getRowOrCol())) {
			int x = this.context.measureData.getData().length;
			int y = this.context.colDimData.getValues().length
					- this.context.measureData.getData()[0].length + 1;
			int z = this.context.measureData.getMeaNum();
			Object insertMeasureData[][][] = new Object[x][y][z];
			this.context.measureData.delCol(index);
			this.context.measureData.insertCols(index, insertMeasureData);
		}
	}

	// the query's columns are the new level and each dimension of the other side, in select order, then the measures
	private void fillMeasures(Command com1, ResultSet rs) throws SQLException {
		// For rows, column 1 is the new level, columns 2 to len+1 are the column dims, and the
		// measures start at len+2.
		if ("R".equalsIgnoreCase(com1.getRowOrCol()))
			while (rs.next()) {
				int len = this.context.colDimData.getDims().split(",").length;
				String dim1 = com1.getValues() + "," + rs.getString(1);
				String dim2 = rs.getString(2);
				for (int i = 1; i < len; i++)
					dim2 = dim2 + "," + rs.getString(i + 2);
				int x = indexOfDim(dim1, this.context.rowDimData.getValues());
				int y = indexOfDim(dim2, this.context.colDimData.getValues());
				// Cells are overwritten. Every result row must match a header entry, or the -1
				// index throws.
				for (int i = 0; i < this.context.measureData.getData()[x][y].length; i++)
					this.context.measureData.getData()[x][y][i] = rs
							.getFloat(i + len + 2);
			}
		else if ("C".equalsIgnoreCase(com1.getRowOrCol()))
			while (rs.next()) {
				// For columns, columns 1 to len are the row dims, column len+1 is the new level,
				// and the measures start at len+2.
				int len = this.context.rowDimData.getDims().split(",").length;
				String dim1 = rs.getString(1);
				for (int i = 1; i < len; i++)
					dim1 = dim1 + "," + rs.getString(i + 1);
				String dim2 = com1.getValues() + "," + rs.getString(len + 1);
				int x = indexOfDim(dim1, this.context.rowDimData.getValues());
				int y = indexOfDim(dim2, this.context.colDimData.getValues());
				for (int i = 0; i < this.context.measureData.getData()[x][y].length; i++)
					this.context.measureData.getData()[x][y][i] = rs
							.getFloat(i + len + 2);
			}
	}

	/**
	 * Like fillMeasures, but the other side contributes all of its expanded levels, and values are
	 * added to the cell. A null cell counts as 0, so the first addition sets the cell's value.
	 */
	private void fillExpandedMeasures(Command com1, MDAContext ctx, ResultSet rs)
			throws SQLException {
		if ("R".equalsIgnoreCase(com1.getRowOrCol())) {
			while (rs.next()) {
				String expaDims = "";
				int len = ctx.colDimData.getExpaDims().split(",").length;
				for (int i = 0; i < len; i++) {
					expaDims = expaDims + rs.getString(i + 1);
					if (i < len - 1)
						expaDims = expaDims + ",";
				}
				String rowDim = com1.getValues() + "," + rs.getString(len + 1);
				int x = indexOfDim(rowDim, ctx.rowDimData.getValues());
				int y = indexOfDim(expaDims, ctx.colDimData.getValues());
				// Adding rather than overwriting lets the results for a collapsed "prefix,all"
				// entry sum into its single cell.
				for (int i = 0; i < ctx.measureData.getData()[x][y].length; i++)
					ctx.measureData.getData()[x][y][i] = Float
							.valueOf(toFloat(ctx.measureData.getData()[x][y][i])
									+ rs.getFloat(i + len + 2));
			}
		} else if ("C".equalsIgnoreCase(com1.getRowOrCol())) {
			while (rs.next()) {
				String expaDims = "";
				int len = ctx.rowDimData.getExpaDims().split(",").length;
				for (int i = 0; i < len; i++) {
					expaDims = expaDims + rs.getString(i + 1);
					if (i < len - 1)
						expaDims = expaDims + ",";
				}
				String colDim = com1.getValues() + "," + rs.getString(len + 1);
				int x = indexOfDim(expaDims, ctx.rowDimData.getValues());
				int y = indexOfDim(colDim, ctx.colDimData.getValues());
				for (int i = 0; i < ctx.measureData.getData()[x][y].length; i++)
					ctx.measureData.getData()[x][y][i] = Float
							.valueOf(toFloat(ctx.measureData.getData()[x][y][i])
									+ rs.getFloat(i + len + 2));
			}
		}
	}

	// an empty cell counts as zero
	private float toFloat(Object value) {
		return value == null ? 0F : Float.parseFloat(value.toString());
	}

	/**
	 * Returns the position of the first entry, in array order, that equals dimValue or is a
	 * collapsed entry sharing its leading levels. Returns -1 otherwise.
	 */
	private int indexOfDim(String dimValue, String[] dimValues) {
		int index = -1;
		for (int x = 0; x < dimValues.length; x++) {
			if (dimValue.equals(dimValues[x])) {
				index = x;
				break;
			}
			// a collapsed entry ("prefix,all") matches any value starting with the same levels
			if (dimValues[x].indexOf(",all") > -1) {
				// For "B,all", the prefix is "B" with 1 level. "B,z" is cut to its first level "B"
				// and matches.
				String dim1 = dimValues[x].substring(0, dimValues[x]
						.indexOf(",all"));
				String dims[] = dimValue.split(",");
				String dim2 = "";
				int num = dim1.split(",").length;
				for (int i = 0; i < num; i++) {
					dim2 = dim2 + dims[i];
					if (i < num - 1) {
						dim2 = dim2 + ",";
					}
				}
				if (dim1.equals(dim2)) {
					index = x;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Runs the two-argument process and passes its result through MDAUtil.replaceNullValue.
	 */
	public JSONObject process(String command, Connection conn,
			Map<String, Object> customMap) throws Exception {
		return MDAUtil.replaceNullValue(process(command, conn));
	}
}
