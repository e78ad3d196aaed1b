/*
 * Builds a pivot grid for a report and keeps it in step with sort and drill commands. queryData
 * runs the configured grouped query and turns the result into comma-joined text rows, with the
 * header row first. From those rows it derives distinct row and column header tuples and fills a
 * data[row][column][measure] matrix, then adds totals, per-level subtotal headers, cross subtotals
 * and a flattened data2 matrix, in that order. Each total or subtotal comes from a further query
 * through the shared hlDataSetConfig, whose group columns and collations each helper overwrites
 * before it queries. The expand and collapse handlers edit headers and matrix in place and refill
 * cells from grouped results held in the caches. getStatistics reads a snapshot taken at the end
 * of queryData or sortData, and sortData rebuilds from the text rows queryData kept, so both
 * depend on queryData having run on this instance.
 */
package com.ixrotor.mda.engine.pivot;

import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Group;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.ixrotor.csv.CSVUtils;
import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.MDADSContext;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilderFactory;
import com.ixrotor.mda.domain.Command;
import com.ixrotor.mda.engine.MDADSEngine;
import com.ixrotor.mda.utils.MDAUtil;
import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;
import com.ixrotor.ngr.data.HLDataSetConfig;
import com.ixrotor.ngr.data.HLDataSetFactory;
import com.ixrotor.sort.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ListOrderedMap;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headers are comma-joined value tuples, one segment per dimension level. While totals and
 * subtotals are built, missing lower levels are written as "<->" segments; queryData and sortData
 * then strip these markers to empty segments, so a finished subtotal header looks like "East 合计,"
 * and the drill code pads tuples with plain commas. Headers carrying " 总计" mark the total row or
 * column and those carrying " 合计" mark subtotals.
 */
public class MDADataSetEngineForPivotReport extends MDADSEngine {

	/**
	 * Replaced on each queryData call; later queries read the alias, null-value
	 * and type maps from it.
	 */
	private DataSetConfigBuilder dataSetConfigBuilder = null;

	/**
	 * Built by queryData from the report document. Every later helper query sets its group columns
	 * and sum-column collations before use, so after any call it holds the settings of the last
	 * helper query, not those of the base query.
	 */
	private HLDataSetConfig hlDataSetConfig = null;

	/**
	 * The base query result as text rows: the header row first, then one comma-joined row per
	 * record, with null values and field aliases already applied by MDAUtil.dataSet2Array.
	 * sortData rebuilds from a copy of it instead of querying again; clearCache sets it to null.
	 */
	private String[] originalData = null;

	// dims,measuresExp => data
	private Map<String, String[]> dimSubtotalCache = new HashMap<String, String[]>();

	// <key, dsStrArr>
	private Map<String, String[]> subtotalCache = new HashMap<String, String[]>();

	// dims,measuresExp => (SUM,AVG...) => data
	private Map<String, String[]> totalCache = new HashMap<String, String[]>();

	/**
	 * Set by addRowTotals when rowDims has showTotal yes; the column collapse and expand handlers
	 * read it to decide whether to refill the total row. Nothing in this class sets it back to
	 * false, so it stays set for later calls on this instance.
	 */
	private boolean rowTotalShown = false;

	/**
	 * Column counterpart of rowTotalShown, set by addColTotals; the row drill handlers read it to
	 * refill the total column, which they take to be the last column header.
	 */
	private boolean colTotalShown = false;

	/**
	 * Set by addRowStats when rowDims has showStat yes; the column drill handlers read it to
	 * refill the row subtotal cells of the columns they change.
	 */
	private boolean rowStatShown = false;

	/**
	 * Set by addColStats when colDims has showStat yes; the row drill handlers read it to refill
	 * the column subtotal cells of the rows they change.
	 */
	private boolean colStatShown = false;

	/**
	 * A copy of the grid as queryData or sortData leaves it. The drill handlers change the headers
	 * and cells of ctx in place; statistics reads this copy, so the chart stays that of the
	 * undrilled grid.
	 */
	private MDADSContext undrilledView = null;

	/**
	 * Answers a query command with STATE 200 and a fresh grid in ctx, or with STATE 201 and a
	 * WARNING code when the result is empty (1) or reaches the record cap (2); in both warning
	 * cases ctx keeps its previous headers and data. Each step below reads the headers the step
	 * before it wrote, so their order matters.
	 */
	@Override
	protected JSONObject queryData(Command command, MDADSContext ctx) throws JSONException {

		JSONObject state = new JSONObject();
		// A new builder and config are made on every call, and they replace the ones later sorts,
		// drills and chart queries use.
		dataSetConfigBuilder = DataSetConfigBuilderFactory.getInstance(ctx.getDoc());
		hlDataSetConfig = dataSetConfigBuilder.build(ctx.getDoc(), ctx.getCustomMap());
		// The "sele_unlimited" command key sets the config limit to -1 for this query.
		if ("sele_unlimited".equals(command.getKey())) {
			hlDataSetConfig.setLimit(-1);
		}
		DataSet ds = queryHLDataSet(ctx, hlDataSetConfig);
		final byte FUNCTION_ID = 29;
		// An empty result stops here, before any header or matrix is touched.
		if (ds.getRowCount() <= 0) {
			state.put("WARNING", 1);
			state.put("STATE", 201);
			return state;
		} else if (DBAccess.checkFunction(FUNCTION_ID) && ds.getRowCount() >= dataSetConfigBuilder.getMaxRecordCount()) {
			// This branch is taken only when DBAccess.checkFunction accepts FUNCTION_ID and the
			// row count reaches the builder's max record count; the grid is then not built at all.
			state.put("WARNING", 2);
			state.put("STATE", 201);
			return state;
		}
		Element root = ctx.getDoc().getRootElement();
		// dataSet转为数组,行头字段固定为第一行，数据第2行开始.同时处理了空值问题.
		originalData = MDAUtil.dataSet2Array(ds, dataSetConfigBuilder.getNullValueMap(), dataSetConfigBuilder
				.getFieldAliasMap());
		// Later steps read this copy, so originalData stays as queried for sortData.
		String dsStrArr[] = new String[originalData.length];
		System.arraycopy(originalData, 0, dsStrArr, 0, dsStrArr.length);
		// Order field lists are separated by "&": the first part orders the row headers, the
		// second the column headers. A missing part becomes "" and that axis is not sorted; the -1
		// limit keeps empty parts, as in "&amt".
		String[] orderNamesArr = command.getOrderFieldsNames().split("&", -1);
		// 构造行维
		ctx.rowDimData.setDims(rowDimFieldNames(root));
		// Maps each row dim field to its statExp, which addRowStats and the cross-subtotal code
		// use as the collation of that level's subtotals.
		ctx.rowDimData.setCollationMap(rowDimCollationMap(root));
		ctx.rowDimData.setValues(sortedRowDimValues(dsStrArr, orderNamesArr.length > 0 ? orderNamesArr[0] : "", ctx));
		// buildDataMatrix sizes the matrix from getLength, so the length has to match the values
		// before it runs.
		ctx.rowDimData.setLength(ctx.rowDimData.getValues().length);
		// 构造列维
		ctx.colDimData.setDims(colDimFieldNames(root));
		ctx.colDimData.setCollationMap(colDimCollationMap(root));
		ctx.colDimData.setValues(sortedColDimValues(dsStrArr, orderNamesArr.length > 1 ? orderNamesArr[1] : "", ctx));
		ctx.colDimData.setLength(ctx.colDimData.getValues().length);
		// 构造度量
		ctx.measureData.setDirection(command.getMesureDirection());
		// The stats elements give the measures: field names in document order, and a
		// field-to-statExp map from which measuresExp lists the collations in the same order, e.g.
		// "sum,avg" for two measures.
		ctx.measureData.setCollationMap(statExpMap(root));
		ctx.measureData.setMeasures(statFieldNames(root));
		ctx.measureData.setMeasuresExp(measureExpressions(ctx.measureData.getCollationMap(), ctx.measureData
				.getMeasures()));
		// meaNum counts the measure names; with one stat it is 1 and buildMeasureMatrix takes its
		// single-measure branch.
		ctx.measureData.setMeaNum(ctx.measureData.getMeasures().split(",", -1).length);
		// Each data row lands in the cell whose row and column headers equal its dim values; the
		// matrix is sized before totals, so it has no total or subtotal cells yet.
		ctx.measureData.setData(buildDataMatrix(dsStrArr, ctx));
		// 添加总计
		addTotals(root, ctx, hlDataSetConfig);

		// Runs after addTotals because it overwrites the bottom-right cell, which is the crossing
		// of the total row and the total column only when both were added.
		addCrossTotalIfShown(root, ctx, hlDataSetConfig);

		// Subtotal headers go in after the totals, so addRowStats and addColStats find the " 总计"
		// header and close the last group before it.
		addStats(root, ctx);
		// Cross subtotals need subtotal headers on both axes, so this follows addStats; "<->" is
		// passed because the headers still carry the markers repeatMarker wrote.
		addCrossSubtotals(root, ctx, "<->");
		// Flattens data into data2 and, for several measures, adds the MEASURES level to the axis
		// chosen by the command's measure direction.
		buildMeasureMatrix(ctx);
		// Markers are stripped only now, after all exact header matching of the build is done;
		// ">-<" is removed from row headers only.
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), ">-<", ""));
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), "<->", ""));
		ctx.colDimData.setValues(MDAUtil.replaceString(ctx.colDimData.getValues(), "<->", ""));
		// Snapshots the grid before any drill can change it, for getStatistics.
		keepUndrilledView(ctx);
		state.put("STATE", 200);
		return state;
	}

	/**
	 * Rebuilds the grid from originalData with new order fields. It depends on queryData having
	 * run on this instance, since originalData and hlDataSetConfig come from it. The dims are read
	 * from the report again, since a drill may have dropped or added levels.
	 * The aggregate columns are set back to the measures' own collations before the totals, since
	 * the stat queries of the previous build left one collation in them.
	 */
	@Override
	protected JSONObject sortData(Command command, MDADSContext ctx) throws JSONException {

		JSONObject state = new JSONObject();
		Element root = ctx.getDoc().getRootElement();
		// originalData must be set here; after clearCache it is null and queryData has to run
		// first.
		String arr[] = new String[originalData.length];
		System.arraycopy(originalData, 0, arr, 0, arr.length);
		// Same "&" split as in queryData: rows take the first part, columns the second.
		String[] orderNamesArr = command.getOrderFieldsNames().split("&", -1);
		ctx.rowDimData.setDims(rowDimFieldNames(root));
		ctx.colDimData.setDims(colDimFieldNames(root));
		ctx.rowDimData.setValues(sortedRowDimValues(arr, orderNamesArr.length > 0 ? orderNamesArr[0] : "", ctx));
		ctx.colDimData.setValues(sortedColDimValues(arr, orderNamesArr.length > 1 ? orderNamesArr[1] : "", ctx));
		ctx.measureData.setData(buildDataMatrix(arr, ctx));
		// Sum-column keys are field names; each is mapped to its alias through the field alias map
		// and then to that measure's statExp in the measure collation map.
		Map<String, String> sumCols = hlDataSetConfig.getSumCols();
		for (String name : sumCols.keySet()) {
			sumCols.put(name, ctx.measureData.getCollationMap().get(dataSetConfigBuilder.getFieldAliasMap().get(name)));
		}
		// From here the steps run in the same order as in queryData, for the same reasons.
		addTotals(root, ctx, hlDataSetConfig);
		addCrossTotalIfShown(root, ctx, hlDataSetConfig);
		addStats(root, ctx);
		addCrossSubtotals(root, ctx, "<->");
		buildMeasureMatrix(ctx);
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), ">-<", ""));
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), "<->", ""));
		ctx.colDimData.setValues(MDAUtil.replaceString(ctx.colDimData.getValues(), "<->", ""));
		keepUndrilledView(ctx);
		state.put("STATE", 200);
		return state;
	}

	/**
	 * Copies the grid with new arrays down to each cell's measure array, so the in-place writes of
	 * the drill handlers (data[x][y][z] = ...) never reach it. Header arrays are cloned, while
	 * dims and measure names are strings and are shared. data2 is not copied, since getStatistics
	 * reads only data and the headers.
	 */
	private void keepUndrilledView(MDADSContext ctx) {
		undrilledView = new MDADSContext(ctx.getDoc());
		undrilledView.rowDimData.setDims(ctx.rowDimData.getDims());
		undrilledView.rowDimData.setValues(ctx.rowDimData.getValues().clone());
		undrilledView.colDimData.setDims(ctx.colDimData.getDims());
		undrilledView.colDimData.setValues(ctx.colDimData.getValues().clone());
		undrilledView.measureData.setMeasures(ctx.measureData.getMeasures());
		undrilledView.measureData.setMeaNum(ctx.measureData.getMeaNum());
		Object[][][] data = ctx.measureData.getData().clone();
		for (int x = 0; x < data.length; x++) {
			data[x] = data[x].clone();
			for (int y = 0; y < data[x].length; y++) {
				data[x][y] = data[x][y].clone();
			}
		}
		undrilledView.measureData.setData(data);
	}

	/**
	 * Drops per-query state and the three caches before the base class clears its own; the total
	 * and stat flags are left as they are. After this, sortData needs a new queryData first.
	 */
	@Override
	protected JSONObject clearCache(Command command, MDADSContext ctx) throws JSONException {
		originalData = null;
		undrilledView = null;
		dimSubtotalCache.clear();
		subtotalCache.clear();
		totalCache.clear();
		return super.clearCache(command, ctx);
	}

	/**
	 * Reports the full grid size, header bands included. xsize counts row headers plus one header
	 * row per column level, ysize counts column headers plus one header column per row level; e.g.
	 * 12 row headers and column dims "year,month" give xsize 14. A JSONException is printed and
	 * the object is returned without size.
	 */
	@Override
	protected JSONObject getMetadata(Command command, MDADSContext ctx) throws JSONException {
		JSONObject jo = new JSONObject();
		try {
			JSONObject size = new JSONObject();
			int xsize = ctx.rowDimData.getLength() + ctx.colDimData.getDims().split(",", -1).length;
			int ysize = ctx.colDimData.getLength() + ctx.rowDimData.getDims().split(",", -1).length;
			size.put("xsize", xsize);
			size.put("ysize", ysize);
			jo.put("size", size);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	/**
	 * Builds chart data for the grid as last queried or ordered, whatever drills followed. rowDims,
	 * colDims and stats must each hold at least one dim, since the first of each supplies the
	 * defaults. Empty selections on the command are replaced by those defaults in place. The
	 * series builder is chosen by the level count of each axis; an axis with more than one level
	 * contributes only its first-level subtotals.
	 */
	@Override
	protected JSONObject getStatistics(Command command, MDADSContext ctx) throws JSONException {
		// From here ctx is the snapshot kept by keepUndrilledView, which shares the document, so
		// the dim lists read below are those of the current report.
		ctx = undrilledView;
		JSONObject jo = new JSONObject();
		Element root = ctx.getDoc().getRootElement();
		List<Element> rowDimList = root.element("rowDims").elements("dim");
		List<Element> colDimList = root.element("colDims").elements("dim");

		String seryFieldNames = "";
		String seryAlias = "";
		String seryFieldNamesAndTypes = "";
		String defaultSeryField = "";
		String categoryFieldName = "";
		String cateFieldnamesAndTypes = "";
		String defaultCategoryField = "";
		String statFields = "";
		String statAlias = "";
		String defaultStatExp = "";
		JSONObject categoryJSON = null;
		JSONObject seryJSON = null;

		// The first column dim supplies the series fields and the default series field; its
		// fieldValue, field and dataTypeNum are joined in that order.
		Element firstColDim = colDimList.get(0);
		seryFieldNames = firstColDim.attributeValue("fieldValue");
		seryAlias = firstColDim.attributeValue("field");
		seryFieldNamesAndTypes = firstColDim.attributeValue("fieldValue") + "," + firstColDim.attributeValue("field")
				+ "," + firstColDim.attributeValue("dataTypeNum");
		defaultSeryField = firstColDim.attributeValue("fieldValue");

		// The first row dim supplies the category; unlike the series default, the category default
		// is its field attribute, not its fieldValue.
		Element firstRowDim = rowDimList.get(0);
		categoryFieldName = firstRowDim.attributeValue("fieldValue");
		cateFieldnamesAndTypes = firstRowDim.attributeValue("fieldValue") + "," + firstRowDim.attributeValue("field")
				+ "," + firstRowDim.attributeValue("dataTypeNum");
		defaultCategoryField = firstRowDim.attributeValue("field");

		List<Element> statDims = root.element("stats").elements("dim");
		Element firstStatDim = statDims.get(0);
		// Each stat adds "fieldValue-statExp" to one list and "field-statExp" to the other; e.g.
		// two stats give "f1-sum,f2-avg", and the trailing comma is cut below.
		for (Element stat : statDims) {
			statFields += stat.attributeValue("fieldValue") + "-" + stat.attributeValue("statExp") + ",";
			statAlias += stat.attributeValue("field") + "-" + stat.attributeValue("statExp") + ",";
		}
		if (statFields.endsWith(",")) {
			statFields = statFields.substring(0, statFields.length() - 1);
		}
		if (statAlias.endsWith(",")) {
			statAlias = statAlias.substring(0, statAlias.length() - 1);
		}
		// The default stat selection is "field,statExp"; the series builders use only the text
		// before the first comma, as the measure name.
		defaultStatExp = firstStatDim.attributeValue("field") + "," + firstStatDim.attributeValue("statExp");
		// These setters change the command itself, so later readers of the same command see the
		// defaults.
		if (command.getSeryField() == null || "".equals(command.getSeryField())) {
			command.setSeryField(defaultSeryField);
		}
		if (command.getCategoryField() == null || "".equals(command.getCategoryField())) {
			command.setCategoryField(defaultCategoryField);
		}
		if (command.getStatFieldAndExp() == null || "".equals(command.getStatFieldAndExp())) {
			command.setStatFieldAndExp(defaultStatExp);
		}

		// The category field is mapped through the alias map when it has an entry and is used as
		// given otherwise; categoryValues then looks it up in the row dims.
		String categoryField = dataSetConfigBuilder.getFieldAliasMap().get(command.getCategoryField());
		categoryJSON = categoryJson(ctx, categoryField != null ? categoryField : command.getCategoryField());
		// The four branches cover every combination of level counts, so seryJSON is set whenever
		// both dim lists are non-empty.
		if (rowDimList.size() <= 1 && colDimList.size() <= 1) {
			seryJSON = seryForSingleDims(ctx, command);
		} else if (rowDimList.size() <= 1 && colDimList.size() > 1) {
			seryJSON = seryForColSubtotals(ctx, command);
		} else if (rowDimList.size() > 1 && colDimList.size() <= 1) {
			seryJSON = seryForRowSubtotals(ctx, command);
		} else if (rowDimList.size() > 1 && colDimList.size() > 1) {
			seryJSON = seryForCrossSubtotals(ctx, command);
		}
		jo.put("seryFieldNames", seryFieldNames);
		jo.put("seryAlias", seryAlias);
		jo.put("seryFieldNamesAndTypes", seryFieldNamesAndTypes);
		jo.put("categoryFieldName", categoryFieldName);
		jo.put("cateFieldnamesAndTypes", cateFieldnamesAndTypes);
		jo.put("statFields", statFields);
		jo.put("statAlias", statAlias);
		jo.put("categoryJSON", categoryJSON);
		jo.put("seryJSON", seryJSON);
		return jo;
	}

	/**
	 * Emits "series,v1,v2;series2,..." with one series per column value and one value per row
	 * value, skipping totals on both axes; e.g. columns "2019","2020" and rows "A","B" give
	 * "2019,10,20;2020,5,7". With one level per axis the first segment is the whole value, and its
	 * position in the distinct list equals the data index even after MEASURES was appended,
	 * because the meaNum headers of one data row or column share that segment.
	 */
	private JSONObject seryForSingleDims(MDADSContext ctx, Command command) throws JSONException {
		JSONObject jo = new JSONObject();
		StringBuilder sb = new StringBuilder();
		Object[][][] data = ctx.measureData.getData();
		List<String> seryNameValue = firstIndexValues(ctx.colDimData.getValues(), 0);// 数字值
		List<String> categoryValue = firstIndexValues(ctx.rowDimData.getValues(), 0);// 类目值
		// The measure index is the selected name's position in the measures list; colIndexOf
		// matches it case-insensitively.
		int statIndex = colIndexOf(ctx.measureData.getMeasures(), command.getStatFieldAndExp().split(",", -1)[0]);
		for (int y = 0; y < seryNameValue.size(); y++) {
			String seryName = seryNameValue.get(y);

			if (!seryName.contains(" 总计")) {
				sb.append(seryName + ",");
				for (int x = 0; x < categoryValue.size(); x++) {
					if (!categoryValue.get(x).contains(" 总计")) {
						// The list positions are used directly as data positions; the total header
						// comes last on each axis, so skipping it shifts nothing.
						Object v = data[x][y][statIndex];
						// Empty or missing values are sent as 0, so every series keeps one value
						// per category.
						if (v == null || "null".equals(v) || "".equals(v)) {
							v = 0;
						}
						sb.append(v + ",");
					}
				}
				// The comma after a series' last value becomes ";", the separator between series.
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
					sb.replace(sb.length() - 1, sb.length(), ";");
				}
			}

		}
		if (sb.charAt(sb.length() - 1) == ';') {
			sb.deleteCharAt(sb.length() - 1);
		}
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Series are the first-level column subtotals, named without " 合计", and categories are the
	 * distinct first-level row values other than totals. Positions come from firstIndexMap, so
	 * each key maps to its first header; dividing by measureSpan turns a header position into a
	 * data index when that axis carries MEASURES.
	 */
	private JSONObject seryForColSubtotals(MDADSContext ctx, Command command) throws JSONException {
		JSONObject jo = new JSONObject();
		StringBuilder sb = new StringBuilder();
		Object[][][] data = ctx.measureData.getData();
		Map<String, Integer> seryNameMap = firstIndexMap(ctx.colDimData.getValues(), 0);// 数字值
		Map<String, Integer> categoryMap = firstIndexMap(ctx.rowDimData.getValues(), 0);// 类目值
		int statIndex = colIndexOf(ctx.measureData.getMeasures(), command.getStatFieldAndExp().split(",", -1)[0]);
		Set<String> seryNameValue = seryNameMap.keySet();
		Set<String> categoryValue = categoryMap.keySet();
		// ListOrderedMap key sets keep first-seen order, so series and categories follow grid
		// order.
		for (String seryName : seryNameValue) {
			if (seryName.contains(" 合计") && !seryName.contains(" 总计")) {
				sb.append(seryName.replaceAll(" 合计", "") + ",");
				for (String categoryName : categoryValue) {
					if (!categoryName.contains(" 总计")) {
						// e.g. row headers "A,amt","A,qty","B,amt","B,qty" map A to 0 and B to 2;
						// with meaNum 2 they read data rows 0 and 1.
						Object v = data[categoryMap.get(categoryName) / measureSpan(ctx, ctx.rowDimData)][seryNameMap.get(seryName) / measureSpan(ctx, ctx.colDimData)][statIndex];
						if (v == null || "null".equals(v) || "".equals(v)) {
							v = 0;
						}
						sb.append(v + ",");
					}
				}
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
					sb.replace(sb.length() - 1, sb.length(), ";");
				}
			}

		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ';') {
			sb.deleteCharAt(sb.length() - 1);
		}
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Mirror of seryForColSubtotals with the roles swapped: every non-total first-level column
	 * value is a series, and only first-level row subtotals supply the values of each series.
	 */
	private JSONObject seryForRowSubtotals(MDADSContext ctx, Command command) throws JSONException {
		JSONObject jo = new JSONObject();
		StringBuilder sb = new StringBuilder();
		Object[][][] data = ctx.measureData.getData();
		Map<String, Integer> seryNameMap = firstIndexMap(ctx.colDimData.getValues(), 0);// 数字值
		Map<String, Integer> categoryMap = firstIndexMap(ctx.rowDimData.getValues(), 0);// 类目值
		int statIndex = colIndexOf(ctx.measureData.getMeasures(), command.getStatFieldAndExp().split(",", -1)[0]);
		Set<String> seryNameValue = seryNameMap.keySet();
		Set<String> categoryValue = categoryMap.keySet();
		for (String seryName : seryNameValue) {
			if (!seryName.contains(" 总计")) {
				sb.append(seryName + ",");
				for (String categoryName : categoryValue) {
					if (categoryName.contains(" 合计") && !categoryName.contains(" 总计")) {
						Object v = data[categoryMap.get(categoryName) / measureSpan(ctx, ctx.rowDimData)][seryNameMap.get(seryName) / measureSpan(ctx, ctx.colDimData)][statIndex];
						if (v == null || "null".equals(v) || "".equals(v)) {
							v = 0;
						}
						sb.append(v + ",");
					}
				}
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
					sb.replace(sb.length() - 1, sb.length(), ";");
				}
			}

		}
		if (sb.charAt(sb.length() - 1) == ';') {
			sb.deleteCharAt(sb.length() - 1);
		}
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Both axes use only first-level subtotal headers. The position on the axis that carries the
	 * MEASURES level is divided by meaNum because one data row (or column) spans meaNum headers
	 * there. Example: meaNum 2 and a row header at position 6 read data row 3.
	 */
	private JSONObject seryForCrossSubtotals(MDADSContext ctx, Command command) throws JSONException {
		JSONObject jo = new JSONObject();
		StringBuilder sb = new StringBuilder();
		Object[][][] data = ctx.measureData.getData();
		Map<String, Integer> seryNameMap = firstIndexMap(ctx.colDimData.getValues(), 0);// 数字值
		Map<String, Integer> categoryMap = firstIndexMap(ctx.rowDimData.getValues(), 0);// 类目值
		int statIndex = colIndexOf(ctx.measureData.getMeasures(), command.getStatFieldAndExp().split(",", -1)[0]);
		Set<String> seryNameValue = seryNameMap.keySet();
		Set<String> categoryValue = categoryMap.keySet();
		for (String seryName : seryNameValue) {
			// Headers whose first segment lacks " 合计" are skipped on both axes, and totals are
			// skipped even when they also carry it.
			if (seryName.contains(" 合计") && !seryName.contains(" 总计")) {
				sb.append(seryName.replaceAll(" 合计", "") + ",");
				for (String categoryName : categoryValue) {
					if (categoryName.contains(" 合计") && !categoryName.contains(" 总计")) {
						Object v = data[categoryMap.get(categoryName) / measureSpan(ctx, ctx.rowDimData)][seryNameMap.get(seryName) / measureSpan(ctx, ctx.colDimData)][statIndex];
						if (v == null || "null".equals(v) || "".equals(v)) {
							v = 0;
						}
						sb.append(v + ",");
					}
				}
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ',') {
					sb.replace(sb.length() - 1, sb.length(), ";");
				}
			}

		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ';') {
			sb.deleteCharAt(sb.length() - 1);
		}
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Wraps the category list as one comma-joined string under "category".
	 */
	private JSONObject categoryJson(MDADSContext ctx, String categoryField) throws JSONException {
		JSONObject jo = new JSONObject();
		List<String> categoryValues = categoryValues(ctx, categoryField);
		jo.put("category", MDAUtil.list2String(categoryValues, ","));
		return jo;
	}

	/**
	 * Takes the segment at the field's position in the row dims from every row header and keeps
	 * each distinct value once, in order, leaving out subtotal and total labels. E.g. dims
	 * "region,city", name "region" and headers "E,x","E,y","E 合计," give ["E"].
	 */
	private List<String> categoryValues(MDADSContext ctx, String name) {
		String rowDims = ctx.rowDimData.getDims();
		String[] values = ctx.rowDimData.getValues();
		int index = colIndexOf(rowDims, name);
		List<String> categoryValue = new ArrayList<String>();
		String v = "";
		for (int i = 0; i < values.length; i++) {
			v = values[i].split(",", -1)[index];
			if (!v.contains(" 合计") && !v.contains(" 总计") && !categoryValue.contains(v)) {
				categoryValue.add(v);
			}
		}
		return categoryValue;

	}

	/**
	 * Works on raw text rows rather than on headers: the distinct values of one column, joined by
	 * MDAUtil.list2String with "未知" as its third argument.
	 */
	private JSONObject distinctCategoryJson(HLDataSetConfig hldsc, String[] dsArr, String name) throws JSONException {
		JSONObject jo = new JSONObject();
		List<String> values = distinctColValues(dsArr, name);
		String[] valueArr = MDAUtil.distinct(values.toArray(new String[values.size()]));
		jo.put("category", MDAUtil.list2String(new ArrayList(Arrays.asList(valueArr)), ",", "未知"));
		return jo;
	}

	/**
	 * Joins the sum-column keys with commas in the map's iteration order; the config needs at
	 * least one sum column, since the trailing-comma check reads the last character.
	 */
	private String sumColNames(HLDataSetConfig hldsc) {
		Set<String> sumColKeys = hldsc.getSumCols().keySet();
		StringBuilder sb = new StringBuilder();
		for (String key : sumColKeys) {
			sb.append(key + ",");
		}
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Distinct values of the first group column, joined by MDAUtil.list2String with "未知" as its
	 * third argument; the config needs at least one group column.
	 */
	private String groupColValues(HLDataSetConfig hldsc, String[] dsStrArr) {
		List<String> values = distinctColValues(dsStrArr, hldsc.getGroupCols().get(0));
		return MDAUtil.list2String(values, ",", "未知");
	}

	/**
	 * Builds the "name,v1,...;..." format straight from text rows. For each series and category
	 * pair it takes field 3 of the first data row containing ",series,category,", so the two
	 * fields must be adjacent in that order with another field after them. E.g. row "1,E,2020,15"
	 * with series "E" and category "2020" yields 15; a pair found in no row yields 0.
	 */
	private JSONObject seryJsonFromFields(HLDataSetConfig hldsc, String[] dsArr, String seryField, String categoryField)
			throws JSONException {
		JSONObject jo = new JSONObject();
		StringBuilder sb = new StringBuilder();
		List<String> seryNameValue = distinctColValues(dsArr, seryField);// 数字值
		List<String> categoryValue = distinctColValues(dsArr, categoryField);// 类目值
		for (String name : seryNameValue) {
			sb.append(name + ",");
			for (String cate : categoryValue) {
				String statValue = "0";
				for (int i = 1; i < dsArr.length; i++) {
					if (dsArr[i].contains("," + name + "," + cate + ",")) {
						statValue = dsArr[i].split(",", -1)[3];
						if (statValue == null || "null".equals(statValue) || "".equals(statValue)) {
							statValue = "0";
						}
						break;
					}
				}
				sb.append(statValue + ",");
			}
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.replace(sb.length() - 1, sb.length(), ";");
			}
		}
		if (sb.charAt(sb.length() - 1) == ';') {
			sb.deleteCharAt(sb.length() - 1);
		}
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Picks the sum-column values from each data row and joins all rows with commas; with two sum
	 * columns each row adds two entries, so the result has rows times sum columns entries.
	 */
	private String joinSumRows(HLDataSetConfig hldsc, String[] dsArr) {
		String seryName = sumColNames(hldsc);
		int[] indexes = columnIndexes(dsArr[0], seryName);
		String[] ss = new String[dsArr.length - 1];
		for (int i = 0; i < dsArr.length - 1; i++) {
			ss[i] = valuesAt(dsArr[i + 1], indexes);
		}
		return MDAUtil.array2String(ss, ",");
	}

	/**
	 * Builds the type list passed to Sort.execute: "number" for a builder type code of 7 or less,
	 * "string" otherwise; e.g. codes 4 and 12 give "number,string". Every name must be a key of
	 * the type map, since unboxing a missing entry throws NullPointerException.
	 */
	private String dataTypeString(String orderNames) {
		String result = "";
		String[] orderNamesArr = CSVUtils.splitCSV(orderNames, true);
		Map<String, Integer> dataTypes = dataSetConfigBuilder.getDataTypeMap();
		for (int i = 0; i < orderNamesArr.length; i++) {
			int type = dataTypes.get(orderNamesArr[i]);
			if (type <= 7) {
				result += "number";
			} else {
				result += "string";
			}
			if (i < orderNamesArr.length - 1) {
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Keeps the entries of targetMap whose key equals the title of a selectFields or groupFields
	 * field; keys with no such title are dropped, and a title in both sections is put twice with
	 * the same value.
	 */
	private Map<String, String> aliasFromFields(Map<String, String> targetMap, Element root) {
		Map<String, String> map = new HashMap<String, String>();
		Set<String> targetNames = targetMap.keySet();
		Element selectFieldsNode = root.element("selectFields");
		List<Element> selectFields = selectFieldsNode.elements("field");
		for (Element field : selectFields) {
			String title = field.attributeValue("title");
			if (targetNames.contains(title)) {
				map.put(title, targetMap.get(title));
			}
		}
		Element groupFiledsNode = root.element("groupFields");
		List<Element> groupFields = groupFiledsNode.elements("field");
		for (Element field : groupFields) {
			String title = field.attributeValue("title");
			if (targetNames.contains(title)) {
				map.put(title, targetMap.get(title));
			}
		}
		return map;
	}

	/**
	 * Replaces names in place and returns the same array; a name whose alias is null or empty is
	 * kept.
	 */
	private String[] applyAliases(String[] names, Map<String, String> aliasMap) {
		for (int i = 0; i < names.length; i++) {
			String alias = aliasMap.get(names[i]);
			if (alias != null && !"".equals(alias)) {
				names[i] = alias;
			}
		}
		return names;
	}

	/**
	 * Maps fieldValue to field for every stat dim; when two dims share a fieldValue, the later one
	 * wins.
	 */
	private Map<String, String> statAliasMap(Element root) {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements("dim");
		for (Element dim : stats) {
			aliasMap.put(dim.attributeValue("fieldValue"), dim.attributeValue("field"));
		}
		return aliasMap;
	}

	/**
	 * Same fieldValue-to-field mapping as statAliasMap, for the column dims.
	 */
	private Map<String, String> colDimAliasMap(Element root) {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Element colDimsNode = root.element("colDims");
		List<Element> colDims = colDimsNode.elements("dim");
		for (Element dim : colDims) {
			aliasMap.put(dim.attributeValue("fieldValue"), dim.attributeValue("field"));
		}
		return aliasMap;
	}

	/**
	 * Same fieldValue-to-field mapping as statAliasMap, for the row dims.
	 */
	private Map<String, String> rowDimAliasMap(Element root) {
		Map<String, String> aliasMap = new HashMap<String, String>();
		Element rowDimsNode = root.element("rowDims");
		List<Element> rowDims = rowDimsNode.elements("dim");
		for (Element dim : rowDims) {
			aliasMap.put(dim.attributeValue("fieldValue"), dim.attributeValue("field"));
		}
		return aliasMap;
	}

	/**
	 * Flattens data[row][col][measure] into data2 for getTileData. With direction 1 and several
	 * measures each data row becomes meaNum rows, with direction 2 each cell becomes meaNum
	 * adjacent columns, and otherwise only the first measure is kept. The ",MEASURES" check stops
	 * a repeated call from adding the level twice; the drill handlers remove it first and rely on
	 * this call to put it back.
	 */
	private void buildMeasureMatrix(MDAContext ctx) {
		String[] measureNamesArr = ctx.measureData.getMeasures().split(",", -1);
		if (ctx.measureData.getDirection() == 1 && measureNamesArr.length > 1) { // 行维
			if (!ctx.rowDimData.getDims().endsWith(",MEASURES")) {
				ctx.rowDimData.setDims(ctx.rowDimData.getDims() + ",MEASURES");
				String[] rowDimArr = ctx.rowDimData.getValues();
				// Each header gets one copy per measure, e.g. "E,x" with measures "amt,qty" gives
				// "E,x,amt" and "E,x,qty".
				String[] tmpRowDimArr = new String[rowDimArr.length * measureNamesArr.length];
				for (int i = 0, k = 0; i < rowDimArr.length; i++) {
					for (int j = 0; j < measureNamesArr.length; j++) {
						tmpRowDimArr[k++] = rowDimArr[i] + "," + measureNamesArr[j];
					}
				}
				ctx.rowDimData.setValues(tmpRowDimArr);
			}
			Object[][][] data = ctx.measureData.getData();
			Object[][] data2 = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
			int z = ctx.measureData.getMeaNum();
			for (int y = 0; y < ctx.colDimData.getLength(); y++) {
				for (int x = 0; x < ctx.rowDimData.getLength(); x++) {
					// Header row x reads data row x / z and measure x % z; e.g. with z 2, row 5
					// reads data row 2, measure 1.
					int x0 = x / z;
					data2[x][y] = data[x0][y][x % z];
				}
			}
			ctx.measureData.setData2(data2);
		} else if (ctx.measureData.getDirection() == 2 && measureNamesArr.length > 1) { // 列维
			if (!ctx.colDimData.getDims().endsWith(",MEASURES")) {
				ctx.colDimData.setDims(ctx.colDimData.getDims() + ",MEASURES");
				String[] colDimArr = ctx.colDimData.getValues();
				String[] tmpColDimArr = new String[colDimArr.length * measureNamesArr.length];
				for (int i = 0, k = 0; i < colDimArr.length; i++) {
					for (int j = 0; j < measureNamesArr.length; j++) {
						tmpColDimArr[k++] = colDimArr[i] + "," + measureNamesArr[j];
					}
				}
				ctx.colDimData.setValues(tmpColDimArr);
			}
			Object[][][] data = ctx.measureData.getData();
			Object[][] data2 = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
			int z = ctx.measureData.getMeaNum();
			for (int x = 0; x < data.length; x++) {
				for (int y = 0, index = 0; y < data[x].length; y++) {
					// The meaNum values of cell (x, y) fill columns y*z to y*z+z-1 of data2 row x;
					// e.g. with z 2, cell 3 fills columns 6 and 7.
					System.arraycopy(data[x][y], 0, data2[x], index, z);
					index += z;
				}
			}
			ctx.measureData.setData2(data2);
		} else { // 无度量维
			// With one measure, or a direction other than 1 or 2, each data2 cell is the first
			// measure of its cell.
			Object[][][] data = ctx.measureData.getData();
			Object[][] data2 = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
			for (int x = 0; x < data2.length; x++) {
				for (int y = 0; y < data2[x].length; y++) {
					data2[x][y] = data[x][y][0];
				}
			}
			ctx.measureData.setData2(data2);
		}
	}

	/**
	 * Same flattening as buildMeasureMatrix, but it leaves the headers alone, so the MEASURES
	 * level must already be on the axis when several measures are laid out.
	 */
	private void buildMeasureMatrixOnly(MDADSContext ctx) {
		String[] measureNamesArr = ctx.measureData.getMeasures().split(",", -1);
		if (ctx.measureData.getDirection() == 1 && measureNamesArr.length > 1) { // 行维
			Object[][][] data = ctx.measureData.getData();
			Object[][] data2 = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
			int z = ctx.measureData.getMeaNum();
			for (int y = 0; y < ctx.colDimData.getLength(); y++) {
				for (int x = 0; x < ctx.rowDimData.getLength(); x++) {
					int x0 = x / z;
					data2[x][y] = data[x0][y][x % z];
				}
			}
			ctx.measureData.setData2(data2);
		} else if (ctx.measureData.getDirection() == 2 && measureNamesArr.length > 1) { // 列维
			Object[][][] data = ctx.measureData.getData();
			Object[][] data2 = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
			int z = ctx.measureData.getMeaNum();
			for (int x = 0; x < data.length; x++) {
				for (int y = 0, index = 0; y < data[x].length; y++) {
					System.arraycopy(data[x][y], 0, data2[x], index, z);
					index += z;
				}
			}
			ctx.measureData.setData2(data2);
		} else { // 无度量维
			Object[][][] data = ctx.measureData.getData();
			Object[][] data2 = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
			for (int x = 0; x < data2.length; x++) {
				for (int y = 0; y < data2[x].length; y++) {
					data2[x][y] = data[x][y][0];
				}
			}
			ctx.measureData.setData2(data2);
		}
	}

	/**
	 * Fills the cells where a row subtotal header meets a column subtotal header. It needs
	 * showStat yes and at least two levels on both axes; every pair of non-last row and column
	 * levels with equal collations is queried and filled, and pairs that differ keep the empty
	 * cells addStats gave them. E.g. rows "region,city" and columns "year,month", both summed,
	 * make one query grouped by region and year.
	 */
	private void addCrossSubtotals(Element root, MDADSContext ctx, String separator) {
		Element rowDimsNode = root.element("rowDims");
		Element colDimsNode = root.element("colDims");
		if (!"yes".equalsIgnoreCase(rowDimsNode.attributeValue("showStat"))
				|| !"yes".equalsIgnoreCase(colDimsNode.attributeValue("showStat"))) {
			return;
		}
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		String realdsStrArr[] = null;
		String collation = null;
		if (rowDims.length <= 1 || colDims.length <= 1) {
			return;
		}
		for (int rowDimNo = 0; rowDimNo < rowDims.length - 1; rowDimNo++) {
			for (int colDimNo = 0; colDimNo < colDims.length - 1; colDimNo++) {
				collation = commonCollation(ctx, rowDims[rowDimNo], colDims[colDimNo]);
				if (collation != null) { // 找到了相同的汇总方式
					realdsStrArr = crossSubtotalDataSet(ctx, rowDimNo, colDimNo, collation);
					fillCrossSubtotals(ctx, rowDimNo, colDimNo, realdsStrArr, separator);
				}
			}
		}
	}

	/**
	 * Returns the collation the two levels share, or null when the row level has none or the two
	 * differ.
	 */
	private String commonCollation(MDAContext ctx, String rowDimName, String colDimName) {
		String collation = null;
		String rowCollation = ctx.rowDimData.getCollationMap().get(rowDimName);
		String colCollation = ctx.colDimData.getCollationMap().get(colDimName);
		if (rowCollation != null && rowCollation.equals(colCollation)) {
			collation = rowCollation;
		}
		return collation;
	}

	/**
	 * Joins the row dims up to rowDimNo and the column dims up to colDimNo, e.g.
	 * "region,city,town" with 1 gives "region,city", and gets the result grouped by both through
	 * the collation cache.
	 */
	private String[] crossSubtotalDataSet(MDADSContext ctx, int rowDimNo, int colDimNo, String collation) {
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		String newRowDims = "";
		String newColDims = "";
		for (int r = 0; r <= rowDimNo; r++) {
			newRowDims += rowDims[r];
			if (r < rowDimNo) {
				newRowDims += ",";
			}
		}
		for (int c = 0; c <= colDimNo; c++) {
			newColDims += colDims[c];
			if (c < colDimNo) {
				newColDims += ",";
			}
		}
		return cachedCollationSubtotal(newRowDims, newColDims, collation, ctx);
	}

	/**
	 * Rebuilds each result row's subtotal headers on both axes in the form addStats wrote, e.g. "E
	 * 合计,<->" for two row levels, rowDimNo 0 and separator "<->", and copies its measures into the
	 * cell where both headers match exactly. Result rows whose headers are not in the grid are
	 * skipped.
	 */
	private void fillCrossSubtotals(MDADSContext ctx, int rowDimNo, int colDimNo, String[] realdsStrArr, String separator) {
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		int[] rowIndexes = columnIndexes(realdsStrArr[0], leadingDims(ctx.rowDimData.getDims(), rowDimNo));
		int[] colIndexes = columnIndexes(realdsStrArr[0], leadingDims(ctx.colDimData.getDims(), colDimNo));
		int[] measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
		for (int i = 1; i < realdsStrArr.length; i++) {
			String rowValue = valuesAt(realdsStrArr[i], rowIndexes);
			rowValue = leadingValues(rowValue, rowDimNo) + " 合计" + repeatSeparator(rowDims.length - rowDimNo - 1, separator);
			String colValue = valuesAt(realdsStrArr[i], colIndexes);
			colValue = leadingValues(colValue, colDimNo) + " 合计" + repeatSeparator(colDims.length - colDimNo - 1, separator);
			String[] measureValue = valuesAt(realdsStrArr[i], measureIndexes).split(",");
			int x = exactIndexOf(rowValue, ctx.rowDimData);
			int y = exactIndexOf(colValue, ctx.colDimData);
			if (x >= 0 && y >= 0) {
				Object[] data_x_y = ctx.measureData.getData()[x][y];
				for (int z = 0; z < data_x_y.length; z++) {
					data_x_y[z] = measureValue[z];
				}
			}
		}
	}

	/**
	 * Positions of every header carrying " 合计" or " 总计", in ascending order.
	 */
	private List<Integer> subTotalIndexes(String[] values) {
		List<Integer> subTotalIndex = new ArrayList<Integer>();
		for (int i = 0; i < values.length; i++) {
			if (values[i].contains(" 合计") || values[i].contains(" 总计")) {
				subTotalIndex.add(i);
			}
		}
		return subTotalIndex;
	}

	/**
	 * Row total first, then column total: buildColTotalMatrix sizes its column from data.length,
	 * which by then includes the total row, so that row also gets a total-column cell. Lengths are
	 * refreshed because both inserts add headers.
	 */
	private void addTotals(Element root, MDAContext ctx, HLDataSetConfig hldsc) {
		addRowTotals(root, ctx, hldsc);
		addColTotals(root, ctx, hldsc);
		ctx.rowDimData.setLength(ctx.rowDimData.getValues().length);
		ctx.colDimData.setLength(ctx.colDimData.getValues().length);
	}

	/**
	 * Both axes need showTotal yes, since only then do the last row and the last column hold
	 * totals.
	 */
	private void addCrossTotalIfShown(Element root, MDAContext ctx, HLDataSetConfig hldsc) {
		Element rowDimsNode = root.element("rowDims");
		Element colDimsNode = root.element("colDims");
		if ("yes".equalsIgnoreCase(rowDimsNode.attributeValue("showTotal"))
				&& "yes".equalsIgnoreCase(colDimsNode.attributeValue("showTotal"))) {
			setCrossTotalCell(ctx, hldsc);
		}
	}

	/**
	 * Writes the grand-total measures into the bottom-right cell.
	 */
	private void setCrossTotalCell(MDAContext ctx, HLDataSetConfig hldsc) {
		Object[] crossTotalData = computeCrossTotal(ctx, hldsc);
		Object[][][] data = ctx.measureData.getData();
		data[data.length - 1][data[0].length - 1] = crossTotalData;
	}

	/**
	 * Clears the group columns so the query aggregates all records, and turns the result into text
	 * rows.
	 */
	private Object[] computeCrossTotal(MDAContext ctx, HLDataSetConfig hldsc) {
		hldsc.setGroupCols(new ArrayList<String>(0));
		Context basicContext = createBasicContext(ctx, hldsc);
		HLDataSetFactory fc = new HLDataSetFactory();
		DataSet realds = fc.createDataSet(basicContext, hldsc, true);
		String[] realdsStrArr = MDAUtil.dataSet2Array(realds, dataSetConfigBuilder.getNullValueMap(),
				dataSetConfigBuilder.getFieldAliasMap());
		return buildCrossTotalValues(ctx, realdsStrArr);
	}

	/**
	 * Registers a data source config with the config's database type under the real data set's
	 * data source name, makes that name the default and attaches the connection from ctx, so every
	 * helper query uses the connection ctx holds.
	 */
	private Context createBasicContext(MDAContext ctx, HLDataSetConfig hldsc) {
		Context basicContext = new Context();
		DataSourceConfig dsconfig = new DataSourceConfig();
		dsconfig.setDBType(hldsc.getDbType());
		basicContext.setDataSourceConfig(hldsc.getRealDataSetConfig().getDataSourceName(), dsconfig);
		basicContext.setDefDataSourceName(hldsc.getRealDataSetConfig().getDataSourceName());
		basicContext.setConnection(hldsc.getRealDataSetConfig().getDataSourceName(), ctx.getConnection());
		return basicContext;
	}

	/**
	 * Reads the measure columns of each result row into one array; each row overwrites the one
	 * before, so the array holds the last row, which is the only one when no group columns are
	 * set.
	 */
	private Object[] buildCrossTotalValues(MDAContext ctx, String[] dsStrArr) {
		Object[] crossTotalData = new Object[ctx.measureData.getMeaNum()];
		int[] measureIndexs = columnIndexes(dsStrArr[0], ctx.measureData.getMeasures());
		int rowCount = dsStrArr.length - 1;
		for (int i = 0; i < rowCount; i++) {
			String dsStr = dsStrArr[i + 1];
			String[] values = dsStr.split(",", -1);
			for (int z = 0; z < crossTotalData.length; z++) {
				crossTotalData[z] = values[measureIndexs[z]];
			}
		}
		return crossTotalData;
	}

	/**
	 * Only showTotal yes on rowDims adds the total row; the flag then tells the column drill
	 * handlers to keep it filled.
	 */
	private void addRowTotals(Element root, MDAContext ctx, HLDataSetConfig hldsc) {
		Element rowDimsNode = root.element("rowDims");
		if ("yes".equalsIgnoreCase(rowDimsNode.attributeValue("showTotal"))) {
			rowTotalShown = true;
			addRowTotalRow(ctx, hldsc);
		}
	}

	/**
	 * Appends a header made of the first row dim's name, " 总计" and one "<->" per lower level, e.g.
	 * dims "region,city" give "region 总计,<->", and a matching data row at the end of the matrix.
	 */
	private void addRowTotalRow(MDAContext ctx, HLDataSetConfig hldsc) {
		String[] dimNames = ctx.rowDimData.getDims().split(",", -1);
		ctx.rowDimData.insertRow(ctx.rowDimData.getLength(), dimNames[0] + " 总计" + repeatMarker(dimNames.length - 1));
		Object[][] totalData = computeRowTotalRow(ctx, hldsc);
		ctx.measureData.insertRow(ctx.measureData.getData().length, totalData);
	}

	private Object[][] computeRowTotalRow(MDAContext ctx, HLDataSetConfig hldsc) {
		String[] realdsStrArr = queryRowTotalData(ctx, hldsc);
		return buildRowTotalMatrix(ctx, realdsStrArr);
	}

	/**
	 * Groups by every column dim alone, so each result row aggregates one column header over all
	 * rows. The dims are aliases and are mapped back to field names; the result is stored in
	 * totalCache under the column dims followed by measuresExp.
	 */
	private String[] queryRowTotalData(MDAContext ctx, HLDataSetConfig hldsc) {
		String key = "";
		List<String> groupCols = new ArrayList<String>();
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		for (int i = 0; i < colDims.length; i++) {
			groupCols.add(aliasFieldMap.get(colDims[i]));
			key += colDims[i] + ",";
		}
		hldsc.setGroupCols(groupCols);
		key += ctx.measureData.getMeasuresExp();
		Context basicContext = createBasicContext(ctx, hldsc);
		HLDataSetFactory fc = new HLDataSetFactory();
		DataSet realds = fc.createDataSet(basicContext, hldsc, true);
		String[] realdsStrArr = MDAUtil.dataSet2Array(realds, dataSetConfigBuilder.getNullValueMap(),
				dataSetConfigBuilder.getFieldAliasMap());
		totalCache.put(key, realdsStrArr);
		return realdsStrArr;
	}

	/**
	 * One entry per column header, each holding meaNum values; entries start as "" and are filled
	 * only where a result row's column values equal a header exactly.
	 */
	private Object[][] buildRowTotalMatrix(MDAContext ctx, String[] dsStrArr) {
		Object[][][] data = ctx.measureData.getData();
		Object[][] totalData = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < totalData.length; i++) {
			for (int j = 0; j < totalData[i].length; j++) {
				totalData[i][j] = "";
			}
		}
		int[] colDimIndexs = columnIndexes(dsStrArr[0], ctx.colDimData.getDims());
		int[] measureIndexs = columnIndexes(dsStrArr[0], ctx.measureData.getMeasures());
		int rowCount = dsStrArr.length - 1;
		for (int i = 0; i < rowCount; i++) {
			String dsStr = dsStrArr[i + 1];
			String colDimValue = valuesAt(dsStr, colDimIndexs);
			int colIndex = exactIndexOf(colDimValue, ctx.colDimData);
			if (colIndex >= 0) {
				String[] values = dsStr.split(",", -1);
				for (int z = 0; z < ctx.measureData.getMeaNum(); z++) {
					String value = values[measureIndexs[z]];
					if (value != null) {
						totalData[colIndex][z] = value;
					}
				}
			}
		}
		return totalData;
	}

	/**
	 * Column counterpart of addRowTotals, driven by showTotal on colDims.
	 */
	private void addColTotals(Element root, MDAContext ctx, HLDataSetConfig hldsc) {
		Element colDimsNode = root.element("colDims");
		if ("yes".equalsIgnoreCase(colDimsNode.attributeValue("showTotal"))) {
			colTotalShown = true;
			addColTotalColumn(ctx, hldsc);
		}
	}

	/**
	 * Appends a column header made of the first column dim's name, " 总计" and "<->" markers, and a
	 * matching cell at the right of every data row.
	 */
	private void addColTotalColumn(MDAContext ctx, HLDataSetConfig hldsc) {
		String[] dimNames = ctx.colDimData.getDims().split(",", -1);
		ctx.colDimData.insertRow(ctx.colDimData.getLength(), dimNames[0] + " 总计" + repeatMarker(dimNames.length - 1));
		Object[][] totalData = computeColTotalColumn(ctx, hldsc);
		ctx.measureData.insertCol(ctx.measureData.getData()[0].length, totalData);
	}

	private Object[][] computeColTotalColumn(MDAContext ctx, HLDataSetConfig hldsc) {
		String[] realdsStrArr = queryColTotalData(ctx, hldsc);
		return buildColTotalMatrix(ctx, realdsStrArr);
	}

	/**
	 * Groups by every row dim alone, giving one aggregate per row header across all columns,
	 * cached in totalCache under the row dims plus measuresExp.
	 */
	private String[] queryColTotalData(MDAContext ctx, HLDataSetConfig hldsc) {
		String key = "";
		List<String> groupCols = new ArrayList<String>();
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		for (int i = 0; i < rowDims.length; i++) {
			groupCols.add(aliasFieldMap.get(rowDims[i]));
			key += rowDims[i] + ",";
		}
		key += ctx.measureData.getMeasuresExp();
		hldsc.setGroupCols(groupCols);
		Context basicContext = createBasicContext(ctx, hldsc);
		HLDataSetFactory fc = new HLDataSetFactory();
		DataSet realds = fc.createDataSet(basicContext, hldsc, true);
		String[] realdsStrArr = MDAUtil.dataSet2Array(realds, dataSetConfigBuilder.getNullValueMap(),
				dataSetConfigBuilder.getFieldAliasMap());
		totalCache.put(key, realdsStrArr);
		return realdsStrArr;
	}

	/**
	 * One entry per data row, including the total row when addRowTotals already added it; that row
	 * matches no result row and keeps "" until the cross total fills it.
	 */
	private Object[][] buildColTotalMatrix(MDAContext ctx, String[] dsStrArr) {
		Object[][][] data = ctx.measureData.getData();
		Object[][] totalData = new Object[data.length][data[0][0].length];
		for (int i = 0; i < totalData.length; i++) {
			for (int j = 0; j < totalData[i].length; j++) {
				totalData[i][j] = "";
			}
		}
		int[] rowDimIndexs = columnIndexes(dsStrArr[0], ctx.rowDimData.getDims());
		int[] measureIndexs = columnIndexes(dsStrArr[0], ctx.measureData.getMeasures());
		int rowCount = dsStrArr.length - 1;
		for (int i = 0; i < rowCount; i++) {
			String dsStr = dsStrArr[i + 1];
			String rowDimValue = valuesAt(dsStr, rowDimIndexs);
			int rowIndex = exactIndexOf(rowDimValue, ctx.rowDimData);
			if (rowIndex >= 0) {
				String[] values = dsStr.split(",", -1);
				for (int z = 0; z < ctx.measureData.getMeaNum(); z++) {
					if (values[measureIndexs[z]] != null) {
						totalData[rowIndex][z] = values[measureIndexs[z]];
					}
				}
			}
		}
		return totalData;
	}

	/**
	 * Field to statExp for each rowDims dim; commonCollation treats a level with no statExp as
	 * matching nothing.
	 */
	private Map<String, String> rowDimCollationMap(Element root) {
		Map<String, String> collation = new HashMap<String, String>();
		Element rowDimsNode = root.element("rowDims");
		List<Element> dims = rowDimsNode.elements("dim");
		for (Element dim : dims) {
			collation.put(dim.attributeValue("field"), dim.attributeValue("statExp"));
		}
		return collation;
	}

	/**
	 * Field to statExp for each colDims dim, used like the row map.
	 */
	private Map<String, String> colDimCollationMap(Element root) {
		Map<String, String> collation = new HashMap<String, String>();
		Element colDimsNode = root.element("colDims");
		List<Element> dims = colDimsNode.elements("dim");
		for (Element dim : dims) {
			collation.put(dim.attributeValue("field"), dim.attributeValue("statExp"));
		}
		return collation;
	}

	/**
	 * Row subtotals first, then column subtotals; the column pass copies every data row, the new
	 * subtotal rows included, so the column subtotal queries also fill cells on those rows.
	 * Lengths are refreshed because both passes add headers.
	 */
	private void addStats(Element root, MDAContext ctx) {
		addRowStats(root, ctx);
		addColStats(root, ctx);
		ctx.rowDimData.setLength(ctx.rowDimData.getValues().length);
		ctx.colDimData.setLength(ctx.colDimData.getValues().length);
	}

	/**
	 * Needs showStat yes on rowDims; "top" puts each subtotal above its group, any other
	 * statPosition below it.
	 */
	private void addRowStats(Element root, MDAContext ctx) {
		Element rowDimsNode = root.element("rowDims");
		if (!"yes".equalsIgnoreCase(rowDimsNode.attributeValue("showStat"))) {
			return;
		}
		rowStatShown = true;
		String statPosition = rowDimsNode.attributeValue("statPosition");
		if ("top".equalsIgnoreCase(statPosition)) {
			addRowStatsTop(ctx);
		} else {
			addRowStatsBottom(ctx);
		}
	}

	/**
	 * Inserts a subtotal header after each group at every level but the last, one level per pass,
	 * each pass working on the headers the previous one left. Headers are copied while their
	 * segment at dimNo equals the current key; a change inserts a subtotal for the group just
	 * ended, with an empty data row, and then reprocesses the same header (i--) as the start of
	 * the next group.
	 */
	private void addRowStatsBottom(MDAContext ctx) {
		String[] dims = ctx.rowDimData.getDims().split(",", -1);
		if (dims.length <= 1) {
			return;
		}
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String[] rowDimValues = ctx.rowDimData.getValues();
			List<String> rowDimValuesTemp = new ArrayList<String>();
			List<Object[][]> dataTemp = new ArrayList<Object[][]>();
			String dimName = dims[dimNo];
			String collation = ctx.rowDimData.getCollationMap().get(dimName);
			int index = 0;
			String subtotalKey = rowDimValues[index].split(",", -1)[dimNo];
			for (int i = 0; i < rowDimValues.length; i++) {
				String value = rowDimValues[i];
				if (value.contains(" 总计")) {
					// Only level 0 closes the last group at the total header; at deeper levels the
					// header before the total is a subtotal from an earlier pass, whose "<->"
					// segment already closed the group.
					if (dimNo == 0) {
						rowDimValuesTemp
								.add((leadingValues(rowDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length - dimNo
										- 1)).replace("\" 合计", " 合计\"")); // 前一行收入统计行
						dataTemp.add(MDAUtil.<Object> getArray2Instance(ctx.measureData.getData()[0].length,
								ctx.measureData.getData()[0][0].length, ""));
					}
					rowDimValuesTemp.add(value);
					dataTemp.add(ctx.measureData.getData()[i]);
					break;
				}
				// 不是总计，则一定是统计值或属性值。
				if (value.split(",", -1)[dimNo].equals(subtotalKey)) { // 还是属性值,则继续
					rowDimValuesTemp.add(value);
					dataTemp.add(ctx.measureData.getData()[i]);
					// A subtotal header from an earlier pass has "<->" at this level; after
					// copying it, the key moves to the next header, so that header opens a new
					// group instead of causing a subtotal.
					if ("<->".equals(subtotalKey) && i < rowDimValues.length - 1) { // 属性值
						index = i + 1;
						subtotalKey = rowDimValues[index].split(",", -1)[dimNo];
					}
				} else { // 是统计值或是新的属性值
					// e.g. level 0 over "E,x","E,y","W,z","region 总计,<->": the switch to W inserts
					// "E 合计,<->" and the total inserts "W 合计,<->" before itself. The replace moves
					// " 合计" inside a closing quote when leadingValues returned a quoted value, so
					// "\"a,b\" 合计" becomes "\"a,b 合计\"".
					rowDimValuesTemp.add((leadingValues(rowDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length
							- dimNo - 1)).replace("\" 合计", " 合计\"")); // 前一行收入统计行
					dataTemp.add(MDAUtil.<Object> getArray2Instance(ctx.measureData.getData()[0].length,
							ctx.measureData.getData()[0][0].length, ""));
					index = i;
					subtotalKey = value.split(",", -1)[dimNo];
					i--;
				}
			}
			// Without a total header the last group is still open here; a last header containing
			// "<->" is a subtotal or total that already closed it.
			if (!(rowDimValues[rowDimValues.length - 1].contains("<->"))) {
				rowDimValuesTemp.add((leadingValues(rowDimValues[rowDimValues.length - 1], dimNo) + " 合计"
						+ repeatMarker(dims.length - dimNo - 1)).replace("\" 合计", " 合计\"")); 
				dataTemp.add(MDAUtil.<Object> getArray2Instance(ctx.measureData.getData()[0].length,
						ctx.measureData.getData()[0][0].length, ""));
			}
			ctx.rowDimData.setValues(rowDimValuesTemp.toArray(new String[rowDimValuesTemp.size()]));
			ctx.measureData.setData(dataTemp.toArray(new Object[dataTemp.size()][][]));
			// The cells of this level are filled before the next pass, which copies the data rows
			// along with the headers.
			String[] realdsStrArr = queryRowStatData(ctx, dimNo, collation);
			fillRowStatValues(ctx, dimNo, realdsStrArr, "<->");
		}
	}

	/**
	 * Groups by the row dims down to dimNo and every column dim, aggregating every measure with
	 * this level's collation. The result goes into subtotalCache under a key such as
	 * "region,year,month,sum", the form cachedCollationSubtotal and expandRowValue look up. The
	 * sum-column collations stay changed after the query.
	 */
	private String[] queryRowStatData(MDAContext ctx, int dimNo, String collation) {
		List<String> newGroupCols = new ArrayList<String>();
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		String key = "";
		for (int i = 0; i <= dimNo; i++) {
			newGroupCols.add(aliasFieldMap.get(rowDims[i]));
			key += rowDims[i] + ",";
		}
		for (int i = 0; i < colDims.length; i++) {
			newGroupCols.add(aliasFieldMap.get(colDims[i]));
			key += colDims[i] + ",";
		}
		key += collation;
		hlDataSetConfig.setGroupCols(newGroupCols);
		Map<String, String> sumCols = hlDataSetConfig.getSumCols();
		Set<String> measureNames = sumCols.keySet();
		for (String name : measureNames) {
			sumCols.put(name, collation);
		}
		hlDataSetConfig.setSumCols(sumCols);
		DataSet subtotalDS = queryHLDataSet(ctx, hlDataSetConfig);
		String[] dataset = MDAUtil.dataSet2Array(subtotalDS, dataSetConfigBuilder.getNullValueMap(),
				dataSetConfigBuilder.getFieldAliasMap());
		subtotalCache.put(key, dataset);
		return dataset;
	}

	/**
	 * Rebuilds each result row's subtotal header, e.g. "E 合计,<->" for level 0 of two with
	 * separator "<->", matches it exactly against the row headers and its column values against
	 * the column headers, and copies the measures into that cell. Result rows without both matches
	 * are skipped.
	 */
	private void fillRowStatValues(MDAContext ctx, int dimNo, String[] realdsStrArr, String separator) {
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		int[] rowIndexes = columnIndexes(realdsStrArr[0], leadingDims(ctx.rowDimData.getDims(), dimNo));
		int[] colIndexes = columnIndexes(realdsStrArr[0], ctx.colDimData.getDims());
		int[] measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
		for (int i = 1; i < realdsStrArr.length; i++) {
			String rowValue = valuesAt(realdsStrArr[i], rowIndexes);
			rowValue = leadingValues(rowValue, dimNo) + " 合计" + repeatSeparator(rowDims.length - dimNo - 1, separator);
			String colValue = valuesAt(realdsStrArr[i], colIndexes);
			String[] measureValue = valuesAt(realdsStrArr[i], measureIndexes).split(",", -1);
			int x = exactIndexOf(rowValue, ctx.rowDimData);
			int y = exactIndexOf(colValue, ctx.colDimData);
			if (x >= 0 && y >= 0) {
				Object[] data_x_y = ctx.measureData.getData()[x][y];
				for (int z = 0; z < data_x_y.length; z++) {
					data_x_y[z] = measureValue[z];
				}
			}
		}
	}

	/**
	 * The first dimNo + 1 names, e.g. "a,b,c" with 1 gives "a,b"; a dimNo past the end gives all
	 * names.
	 */
	private String leadingDims(String dims, int dimNo) {
		String result = "";
		String[] dimArr = dims.split(",", -1);
		for (int i = 0; i <= dimNo && i < dimArr.length; i++) {
			result += dimArr[i];
			if (i < dimNo) {
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Same walk as addRowStatsBottom, but each group is held back, from index to i - 1, until its
	 * end is found and is then written after its new subtotal header, so subtotals come first. A
	 * subtotal header from an earlier pass is copied at once and starts a new group after itself.
	 */
	private void addRowStatsTop(MDAContext ctx) {
		String[] dims = ctx.rowDimData.getDims().split(",", -1);
		if (dims.length <= 1) {
			return;
		}
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String[] rowDimValues = ctx.rowDimData.getValues();
			List<String> rowDimValuesTemp = new ArrayList<String>();
			List<Object[][]> dataTemp = new ArrayList<Object[][]>();
			String dimName = dims[dimNo];
			String collation = ctx.rowDimData.getCollationMap().get(dimName);
			int index = 0;
			String subtotalKey = rowDimValues[index].split(",", -1)[dimNo];
			for (int i = 0; i < rowDimValues.length; i++) {
				String value = rowDimValues[i];
				// The total header ends the last group at every level: its subtotal and held-back
				// headers are written, then the total.
				if (value.contains(" 总计")) {
					rowDimValuesTemp
							.add((leadingValues(rowDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length - dimNo
									- 1)).replace("\" 合计", " 合计\""));
					dataTemp.add(MDAUtil.<Object> getArray2Instance(ctx.measureData.getData()[0].length,
							ctx.measureData.getData()[0][0].length, ""));
					for (int x = index; x < i; x++) {
						rowDimValuesTemp.add(rowDimValues[x]);
						dataTemp.add(ctx.measureData.getData()[x]);
					}
					rowDimValuesTemp.add(value);
					dataTemp.add(ctx.measureData.getData()[i]);
					break;
				}
				// 不是总计，则一定是统计值或属性值。
				if (value.split(",", -1)[dimNo].equals(subtotalKey)) { // 还是属性值,则继续
					// Only headers keyed "<->" are copied at once; other matching headers stay
					// held back until their group ends.
					if ("<->".equals(subtotalKey)) { // 属性值
						rowDimValuesTemp.add(value);
						dataTemp.add(ctx.measureData.getData()[i]);
						index = i + 1;
						subtotalKey = rowDimValues[index].split(",", -1)[dimNo];
					}
				} else { // 是统计值或是新的属性值
					// e.g. level 0 over "E,x","E,y","W,z" writes "E 合计,<->","E,x","E,y" when W
					// appears, and W becomes the new key.
					rowDimValuesTemp.add((leadingValues(rowDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length
							- dimNo - 1)).replace("\" 合计", " 合计\"")); // 前一行收入统计行
					dataTemp.add(MDAUtil.<Object> getArray2Instance(ctx.measureData.getData()[0].length,
							ctx.measureData.getData()[0][0].length, ""));
					for (int x = index; x < i; x++) {
						rowDimValuesTemp.add(rowDimValues[x]);
						dataTemp.add(ctx.measureData.getData()[x]);
					}
					index = i;
					subtotalKey = rowDimValues[index].split(",", -1)[dimNo];
					i--;
				}
			}
			// With no total header, the last group is still held back and is written here after
			// its subtotal.
			if (!(rowDimValues[rowDimValues.length - 1].contains(" 总计"))) {
				rowDimValuesTemp.add((leadingValues(rowDimValues[rowDimValues.length - 1], dimNo) + " 合计"
						+ repeatMarker(dims.length - dimNo - 1)).replace("\" 合计", " 合计\""));
				dataTemp.add(MDAUtil.<Object> getArray2Instance(ctx.measureData.getData()[0].length,
						ctx.measureData.getData()[0][0].length, ""));
				for (int x = index; x < rowDimValues.length; x++) {
					rowDimValuesTemp.add(rowDimValues[x]);
					dataTemp.add(ctx.measureData.getData()[x]);
				}
			}
			ctx.rowDimData.setValues(rowDimValuesTemp.toArray(new String[rowDimValuesTemp.size()]));
			ctx.measureData.setData(dataTemp.toArray(new Object[dataTemp.size()][][]));
			String[] realdsStrArr = queryRowStatData(ctx, dimNo, collation);
			fillRowStatValues(ctx, dimNo, realdsStrArr, "<->");
		}
	}

	/**
	 * n copies of ",<->", e.g. 2 gives ",<->,<->" and 0 gives "".
	 */
	private String repeatMarker(int n) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += ",<->";
		}
		return s;
	}

	/**
	 * n copies of "," plus separator; with "" it is n commas, matching headers after the markers
	 * were stripped, e.g. 2 gives ",,".
	 */
	private String repeatSeparator(int n, String separator) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += "," + separator;
		}
		return s;
	}

	/**
	 * Splits with CSV quoting, re-encodes the first dimNo + 1 values with CSVUtils.format and
	 * joins them with commas, so a quoted value containing a comma counts as one level; e.g.
	 * "E,x,1" with 0 gives "E".
	 */
	private String leadingValues(String value, int dimNo) {
		StringBuilder sb = new StringBuilder();
		String[] values = CSVUtils.splitCSV(value, true);
		for (int i = 0; i <= dimNo && i < values.length; i++) {
			sb.append(CSVUtils.format(values[i]) + ",");
		}
		int last = sb.lastIndexOf(",");
		if (last >= 0) {
			sb.deleteCharAt(last);
		}
		return sb.toString();
	}

	/**
	 * Combines data rows begin to end - 1 into one row holding a cell per column and measure,
	 * picking the method by collation name in any case; an unknown name returns null.
	 */
	private Object[][] aggregateRows(Object[][][] data, int begin, int end, String collation) {
		if ("count".equalsIgnoreCase(collation)) {
			return countRows(data, begin, end);
		} else if ("sum".equalsIgnoreCase(collation)) {
			return sumRows(data, begin, end);
		} else if ("avg".equalsIgnoreCase(collation)) {
			return avgRows(data, begin, end);
		} else if ("max".equalsIgnoreCase(collation)) {
			return maxRows(data, begin, end);
		} else if ("min".equalsIgnoreCase(collation)) {
			return minRows(data, begin, end);
		}
		return null;
	}

	/**
	 * Every cell is the row count end - begin, whatever the values are; e.g. rows 2 to 4 give 3.
	 */
	private Object[][] countRows(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = end - begin;
			}
		}
		return result;
	}

	/**
	 * Adds the values parsed as Float and skips those that don't parse; e.g. "1.5", "x" and "2"
	 * give 3.5. An empty range leaves the Integer 0.
	 */
	private Object[][] sumRows(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = 0;
				for (int x = begin; x < end; x++) {
					try {
						result[i][j] = Float.valueOf(result[i][j].toString()) + Float.valueOf(data[x][i][j].toString());
					} catch (Exception e) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * Divides the sum by end - begin, so skipped values still count; "1.5", "x" and "2" give 3.5 /
	 * 3.
	 */
	private Object[][] avgRows(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = 0;
				for (int x = begin; x < end; x++) {
					try {
						result[i][j] = Float.valueOf(result[i][j].toString()) + Float.valueOf(data[x][i][j].toString());
					} catch (Exception e) {
					}
				}
				result[i][j] = Float.valueOf(result[i][j].toString()) / (end - begin);
			}
		}
		return result;
	}

	/**
	 * Seeds each cell with the first non-empty value in the range, then compares numerically, or
	 * by string order when a value doesn't parse. With no non-empty value the seed stays "".
	 */
	private Object[][] maxRows(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = ""; // 假定数据集中不会为""
				int index = 0;
				for (int x = begin; x < end; x++) {
					if (!(data[x][i][j] == null || "".equals(data[x][i][j]))) {
						result[i][j] = data[x][i][j];
						index = x;
						break;
					}
				}
				for (int x = index; x < end; x++) {
					try {
						if (Float.valueOf(data[x][i][j].toString()) > Float.valueOf(result[i][j].toString())) {
							result[i][j] = data[x][i][j];
						}
					} catch (Exception e) {
						// can not parse to Float.
						// 比较字符串大小，若data[x][i][j]更大，则取其大
						if (data[x][i][j].toString().compareTo(result[i][j].toString()) > 0) {
							result[i][j] = data[x][i][j];
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of maxRows keeping the smaller value.
	 */
	private Object[][] minRows(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = "";
				int index = 0;
				for (int x = begin; x < end; x++) {
					if (!(data[x][i][j] == null || "".equals(data[x][i][j]))) {
						result[i][j] = data[x][i][j];
						index = x;
						break;
					}
				}
				for (int x = index; x < end; x++) {
					try {
						if (Float.valueOf(data[x][i][j].toString()) < Float.valueOf(result[i][j].toString())) {
							result[i][j] = data[x][i][j];
						}
					} catch (Exception e) {
						if (data[x][i][j].toString().compareTo(result[i][j].toString()) < 0) {
							result[i][j] = data[x][i][j];
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Needs showStat yes on colDims; "left" puts each column subtotal before its group, any other
	 * statPosition after it.
	 */
	private void addColStats(Element root, MDAContext ctx) {
		Element colDimsNode = root.element("colDims");
		if (!"yes".equalsIgnoreCase(colDimsNode.attributeValue("showStat"))) {
			return;
		}
		colStatShown = true;
		String statPosition = colDimsNode.attributeValue("statPosition");
		if ("left".equalsIgnoreCase(statPosition)) {
			addColStatsLeft(ctx);
		} else {
			addColStatsRight(ctx);
		}
	}

	/**
	 * Column counterpart of addRowStatsBottom. Column headers and cells move together: dataTemp
	 * holds, for each data row, the new list of its cells, and every inserted header adds an empty
	 * meaNum-sized cell to every row. The rebuilt rows replace the old ones in place in the data
	 * array.
	 */
	private void addColStatsRight(MDAContext ctx) {
		String[] dims = ctx.colDimData.getDims().split(",", -1);
		if (dims.length <= 1) {
			return;
		}
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String[] colDimValues = ctx.colDimData.getValues();
			List<String> colDimValuesTemp = new ArrayList<String>();
			List<Object[]>[] dataTemp = new ArrayList[ctx.measureData.getData().length];
			for (int i = 0; i < dataTemp.length; i++) {
				dataTemp[i] = new ArrayList<Object[]>();
			}
			String dimName = dims[dimNo];
			String collation = ctx.colDimData.getCollationMap().get(dimName);
			int index = 0;
			String subtotalKey = colDimValues[index].split(",", -1)[dimNo];
			for (int i = 0; i < colDimValues.length; i++) {
				String value = colDimValues[i];
				if (value.contains(" 总计")) {
					// As in addRowStatsBottom, only level 0 closes its last group at the total
					// header.
					if (dimNo == 0) {
						colDimValuesTemp
								.add((leadingValues(colDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length - dimNo
										- 1)).replace("\" 合计", " 合计\""));
						for (int x = 0; x < dataTemp.length; x++) {
							dataTemp[x].add(MDAUtil.<Object> getArray1Instance(ctx.measureData.getMeaNum(), ""));
						}
					}
					colDimValuesTemp.add(value);
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(ctx.measureData.getData()[x][i]);
					}
					break;
				}
				// 不是总计，则一定是统计值或属性值。
				if (value.split(",", -1)[dimNo].equals(subtotalKey)) { // 还是属性值,则继续
					colDimValuesTemp.add(value);
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(ctx.measureData.getData()[x][i]);
					}
					// A subtotal header from an earlier pass moves the key on to the next header,
					// which then opens a new group.
					if ("<->".equals(subtotalKey) && i < colDimValues.length - 1) { // 属性值
						index = i + 1;
						subtotalKey = colDimValues[index].split(",", -1)[dimNo];
					}
				} else { // 是统计值或是新的属性值
					colDimValuesTemp.add((leadingValues(colDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length
							- dimNo - 1)).replace("\" 合计", " 合计\""));
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(MDAUtil.<Object> getArray1Instance(ctx.measureData.getMeaNum(), ""));
					}
					index = i;
					subtotalKey = value.split(",", -1)[dimNo];
					i--;
				}
			}
			// Without a total header the last group is still open and gets its subtotal column
			// here.
			if (!(colDimValues[colDimValues.length - 1].contains("<->"))) {
				colDimValuesTemp.add((leadingValues(colDimValues[colDimValues.length - 1], dimNo) + " 合计"
						+ repeatMarker(dims.length - dimNo - 1)).replace("\" 合计", " 合计\""));
				for (int x = 0; x < dataTemp.length; x++) {
					dataTemp[x].add(MDAUtil.<Object> getArray1Instance(ctx.measureData.getMeaNum(), ""));
				}
			}
			ctx.colDimData.setValues(colDimValuesTemp.toArray(new String[colDimValuesTemp.size()]));
			for (int i = 0; i < dataTemp.length; i++) {
				ctx.measureData.getData()[i] = (dataTemp[i].toArray(new Object[dataTemp[i].size()][]));
			}
			// This level's cells are filled before the next pass rebuilds the rows.
			String[] realdsStrArr = queryColStatData(ctx, dimNo, collation);
			fillColStatValues(ctx, dimNo, realdsStrArr, "<->");
		}
	}

	/**
	 * Groups by every row dim and the column dims down to dimNo, with this level's collation for
	 * every measure; the key, e.g. "region,city,year,sum", is the form cachedCollationSubtotal and
	 * expandColValue look up.
	 */
	private String[] queryColStatData(MDAContext ctx, int dimNo, String collation) {
		List<String> newGroupCols = new ArrayList<String>();
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		String key = "";
		for (int i = 0; i < rowDims.length; i++) {
			newGroupCols.add(aliasFieldMap.get(rowDims[i]));
			key += rowDims[i] + ",";
		}
		for (int i = 0; i <= dimNo; i++) {
			newGroupCols.add(aliasFieldMap.get(colDims[i]));
			key += colDims[i] + ",";
		}
		key += collation;
		hlDataSetConfig.setGroupCols(newGroupCols);
		Map<String, String> sumCols = hlDataSetConfig.getSumCols();
		Set<String> measureNames = sumCols.keySet();
		for (String name : measureNames) {
			sumCols.put(name, collation);
		}
		hlDataSetConfig.setSumCols(sumCols);
		DataSet subtotalDS = queryHLDataSet(ctx, hlDataSetConfig);
		String[] dataset = MDAUtil.dataSet2Array(subtotalDS, dataSetConfigBuilder.getNullValueMap(),
				dataSetConfigBuilder.getFieldAliasMap());
		subtotalCache.put(key, dataset);
		return dataset;
	}

	/**
	 * Column counterpart of fillRowStatValues: the column tuple gets " 合计" and separator segments,
	 * while the row tuple is matched as it is.
	 */
	private void fillColStatValues(MDAContext ctx, int dimNo, String[] realdsStrArr, String separaator) {
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		int[] rowIndexes = columnIndexes(realdsStrArr[0], ctx.rowDimData.getDims());
		int[] colIndexes = columnIndexes(realdsStrArr[0], leadingDims(ctx.colDimData.getDims(), dimNo));
		int[] measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
		for (int i = 1; i < realdsStrArr.length; i++) {
			String rowValue = valuesAt(realdsStrArr[i], rowIndexes);
			String colValue = valuesAt(realdsStrArr[i], colIndexes);
			colValue = leadingValues(colValue, dimNo) + " 合计" + repeatSeparator(colDims.length - dimNo - 1, separaator);
			String[] measureValue = valuesAt(realdsStrArr[i], measureIndexes).split(",");
			int x = exactIndexOf(rowValue, ctx.rowDimData);
			int y = exactIndexOf(colValue, ctx.colDimData);
			if (x >= 0 && y >= 0) {
				Object[] data_x_y = ctx.measureData.getData()[x][y];
				for (int z = 0; z < data_x_y.length; z++) {
					data_x_y[z] = measureValue[z];
				}
			}
		}
	}

	/**
	 * Column counterpart of addRowStatsTop: each group's columns are held back and written after
	 * their subtotal column.
	 */
	private void addColStatsLeft(MDAContext ctx) {
		String[] dims = ctx.colDimData.getDims().split(",", -1);
		if (dims.length <= 1) {
			return;
		}
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String[] colDimValues = ctx.colDimData.getValues();
			List<String> colDimValuesTemp = new ArrayList<String>();
			List<Object[]>[] dataTemp = new ArrayList[ctx.measureData.getData().length];
			for (int i = 0; i < dataTemp.length; i++) {
				dataTemp[i] = new ArrayList<Object[]>();
			}
			String dimName = dims[dimNo];
			String collation = ctx.colDimData.getCollationMap().get(dimName);
			int index = 0;
			String subtotalKey = colDimValues[index].split(",", -1)[dimNo];
			for (int i = 0; i < colDimValues.length; i++) {
				String value = colDimValues[i];
				// At the total header the last group's subtotal and held-back columns are written
				// first, then the total column.
				if (value.contains(" 总计")) {
					colDimValuesTemp
							.add((leadingValues(colDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length - dimNo - 1))
									.replace("\" 合计", " 合计\""));
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(MDAUtil.<Object> getArray1Instance(ctx.measureData.getMeaNum(), ""));
					}
					for (int j = index; j < i; j++) {
						colDimValuesTemp.add(colDimValues[j]);
						for (int x = 0; x < dataTemp.length; x++) {
							dataTemp[x].add(ctx.measureData.getData()[x][j]);
						}
					}
					colDimValuesTemp.add(value);
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(ctx.measureData.getData()[x][i]);
					}
					break;
				}
				// 不是总计，则一定是统计值或属性值。
				if (value.split(",", -1)[dimNo].equals(subtotalKey)) { // 还是属性值,则继续
					if ("<->".equals(subtotalKey)) { // 属性值
						colDimValuesTemp.add(value);
						for (int x = 0; x < dataTemp.length; x++) {
							dataTemp[x].add(ctx.measureData.getData()[x][i]);
						}
						index = i + 1;
						subtotalKey = colDimValues[index].split(",", -1)[dimNo];
					}
				} else { // 是统计值或是新的属性值
					colDimValuesTemp.add((leadingValues(colDimValues[i - 1], dimNo) + " 合计" + repeatMarker(dims.length
							- dimNo - 1)).replace("\" 合计", " 合计\""));
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(MDAUtil.<Object> getArray1Instance(ctx.measureData.getMeaNum(), ""));
					}
					for (int j = index; j < i; j++) {
						colDimValuesTemp.add(colDimValues[j]);
						for (int x = 0; x < dataTemp.length; x++) {
							dataTemp[x].add(ctx.measureData.getData()[x][j]);
						}
					}
					index = i;
					subtotalKey = colDimValues[index].split(",", -1)[dimNo];
					i--;
				}
			}
			// Without a total header the held-back columns of the last group are written here,
			// after their subtotal.
			if (!(colDimValues[colDimValues.length - 1].contains(" 总计"))) {
				colDimValuesTemp.add((leadingValues(colDimValues[colDimValues.length - 1], dimNo) + " 合计"
						+ repeatMarker(dims.length - dimNo - 1)).replace("\" 合计", " 合计\""));
				for (int x = 0; x < dataTemp.length; x++) {
					dataTemp[x].add(MDAUtil.<Object> getArray1Instance(ctx.measureData.getMeaNum(), ""));
				}
				for (int j = index; j < colDimValues.length; j++) {
					colDimValuesTemp.add(colDimValues[j]);
					for (int x = 0; x < dataTemp.length; x++) {
						dataTemp[x].add(ctx.measureData.getData()[x][j]);
					}
				}
			}
			ctx.colDimData.setValues(colDimValuesTemp.toArray(new String[colDimValuesTemp.size()]));
			for (int i = 0; i < dataTemp.length; i++) {
				ctx.measureData.getData()[i] = (dataTemp[i].toArray(new Object[dataTemp[i].size()][]));
			}
			String[] realdsStrArr = queryColStatData(ctx, dimNo, collation);
			fillColStatValues(ctx, dimNo, realdsStrArr, "<->");
		}
	}

	/**
	 * Column counterpart of aggregateRows: combines columns begin to end - 1 of every data row,
	 * giving one cell per row and measure.
	 */
	private Object[][] aggregateCols(Object[][][] data, int begin, int end, String collation) {
		if ("count".equalsIgnoreCase(collation)) {
			return countCols(data, begin, end);
		} else if ("sum".equalsIgnoreCase(collation)) {
			return sumCols(data, begin, end);
		} else if ("avg".equalsIgnoreCase(collation)) {
			return avgCols(data, begin, end);
		} else if ("max".equalsIgnoreCase(collation)) {
			return maxCols(data, begin, end);
		} else if ("min".equalsIgnoreCase(collation)) {
			return minCols(data, begin, end);
		}
		return null;
	}

	/**
	 * Every cell is the column count end - begin.
	 */
	private Object[][] countCols(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data.length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = end - begin;
			}
		}
		return result;
	}

	/**
	 * Float sum over the range; a value that doesn't parse is skipped after its stack trace is
	 * printed.
	 */
	private Object[][] sumCols(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data.length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = 0;
				for (int y = begin; y < end; y++) {
					try {
						result[i][j] = Float.valueOf(result[i][j].toString()) + Float.valueOf(data[i][y][j].toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sum divided by end - begin, skipped values included in the count.
	 */
	private Object[][] avgCols(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data.length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = 0;
				for (int y = begin; y < end; y++) {
					try {
						result[i][j] = Float.valueOf(result[i][j].toString()) + Float.valueOf(data[i][y][j].toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result[i][j] = Float.valueOf(result[i][j].toString()) / (end - begin);
			}
		}
		return result;
	}

	/**
	 * The seed is the last non-empty value in the range, since the first loop does not stop at a
	 * match; the second loop then compares from begin, numerically or by string order.
	 */
	private Object[][] maxCols(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data.length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = "";
				int index = begin;
				for (int y = begin; y < end; y++) {
					if (!(data[i][y][j] == null || "".equals(data[i][y][j]))) {
						result[i][j] = data[i][y][j];
					}
				}
				for (int y = index; y < end; y++) {
					try {
						if (Float.valueOf(data[i][y][j].toString()) > Float.valueOf(result[i][j].toString())) {
							result[i][j] = data[i][y][j];
						}
					} catch (Exception e) {
						if (data[i][y][j].toString().compareTo(result[i][j].toString()) > 0) {
							result[i][j] = data[i][y][j];
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Mirror of maxCols keeping the smaller value.
	 */
	private Object[][] minCols(Object[][][] data, int begin, int end) {
		Object[][] result = new Object[data.length][data[0][0].length];
		for (int i = 0; i < result.length; i++) {
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = "";
				int index = begin;
				for (int y = begin; y < end; y++) {
					if (!(data[i][y][j] == null || "".equals(data[i][y][j]))) {
						result[i][j] = data[i][y][j];
					}
				}
				for (int y = index; y < end; y++) {
					try {
						if (Float.valueOf(data[i][y][j].toString()) < Float.valueOf(result[i][j].toString())) {
							result[i][j] = data[i][y][j];
						}
					} catch (Exception e) {
						if (data[i][y][j].toString().compareTo(result[i][j].toString()) < 0) {
							result[i][j] = data[i][y][j];
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Runs the config on a context built by createBasicContext; a RuntimeException is rethrown as
	 * a new one carrying only the message, without the original as cause.
	 */
	private DataSet queryHLDataSet(MDAContext ctx, HLDataSetConfig hldsc) {
		Context basicContext = createBasicContext(ctx, hldsc);
		HLDataSetFactory fc = new HLDataSetFactory();
		DataSet realds = null;
		try {
			realds = fc.createDataSet(basicContext, hldsc, true);
		} catch (RuntimeException e) {
			throw new RuntimeException(e.getMessage());
		}
		return realds;
	}

	/**
	 * Joins the field attributes of every child of rowDims, not only dim elements, in document
	 * order; children without a field are skipped.
	 */
	private String rowDimFieldNames(Element root) {
		StringBuilder sb = new StringBuilder();
		Element rowDimsNode = root.element("rowDims");
		List<Element> dims = rowDimsNode.elements();
		for (int i = 0; i < dims.size(); i++) {
			Element dim = dims.get(i);
			String fv = dim.attributeValue("field");
			if (fv != null && !"".equals(fv)) {
				sb.append(fv);
				if (i < dims.size() - 1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	// 对行维字段进行排序，行维有多列则同时对多列排序
	private String[] sortedRowDimValues(String[] dsStrArr, String orderFieldsNames, MDADSContext ctx) {
		// Builds one header tuple per data row, with row 0 holding the dim names, sorts the tuples
		// by the order fields when any are given, drops row 0 and passes the rest through
		// MDAUtil.distinct and MDAUtil.trim. Types and directions are looked up by field name,
		// while Sort receives the alias names.
		String dimNames = ctx.rowDimData.getDims();
		String[] values = new String[dsStrArr.length];
		values[0] = dimNames;
		// A dim name missing from the result header gives -1, for which valuesAt takes the row's
		// first value.
		int[] indexs = columnIndexes(dsStrArr[0], dimNames);
		for (int i = 1; i < values.length; i++) {
			String value = valuesAt(dsStrArr[i], indexs);
			values[i] = value;
		}
		if (orderFieldsNames != null && !"".equals(orderFieldsNames)) {
			Sort sort = new Sort();
			String fieldsName = aliasedOrderFields(orderFieldsNames);
			String dataTypes = dataTypeString(fieldsName);
			String orderTypes = orderTypeString(fieldsName);
			values = sort.execute(values, orderFieldsNames, dataTypes, orderTypes);
		}
		// values[0] 为第一行为维度字段名称;
		String[] temp = new String[values.length - 1];
		System.arraycopy(values, 1, temp, 0, temp.length);
		values = temp;
		return MDAUtil.trim(MDAUtil.distinct(values));
	}

	/**
	 * Maps each alias to its field name and CSV-encodes it, joining the results with commas in the
	 * same order.
	 */
	private String aliasedOrderFields(String orderFieldsNames) {
		String result = "";
		Map<String, String> aliasMap = dataSetConfigBuilder.getAliasFieldMap();
		String[] fieldNames = new String(orderFieldsNames).split(",");
		for (int i = 0; i < fieldNames.length; i++) {
			result += CSVUtils.format(aliasMap.get(fieldNames[i]));
			if (i < fieldNames.length - 1) {
				result += ",";
			}
		}
		return result;
	}

	/**
	 * One order type per field from the builder's map, joined with commas; a missing entry is
	 * written as "null".
	 */
	private String orderTypeString(String orderFieldsNames) {
		String result = "";
		String[] orderNames = orderFieldsNames.split(",", -1);
		Map<String, String> orderTypes = dataSetConfigBuilder.getOrderTypeMap();
		for (int i = 0; i < orderNames.length; i++) {
			result += orderTypes.get(orderNames[i]);
			if (i < orderNames.length - 1) {
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Like rowDimFieldNames but for colDims; the while loop removes every trailing comma.
	 */
	private String colDimFieldNames(Element root) {
		StringBuilder sb = new StringBuilder();
		Element colDimsNode = root.element("colDims");
		List<Element> dims = colDimsNode.elements();
		for (int i = 0; i < dims.size(); i++) {
			Element dim = dims.get(i);
			String fv = dim.attributeValue("field");
			if (fv != null && !"".equals(fv)) {
				sb.append(fv + ",");
			}
		}
		while (sb.lastIndexOf(",") == sb.length() - 1) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * Column counterpart of sortedRowDimValues, over the column dims and the second order part.
	 */
	private String[] sortedColDimValues(String[] dsStrArr, String orderFieldsNames, MDAContext ctx) {
		String dimNames = ctx.colDimData.getDims();
		String[] values = new String[dsStrArr.length];
		values[0] = dimNames;
		int[] indexs = columnIndexes(dsStrArr[0], dimNames);
		for (int i = 1; i < values.length; i++) {
			String value = valuesAt(dsStrArr[i], indexs);
			values[i] = value;
		}
		if (orderFieldsNames != null && !"".equals(orderFieldsNames)) {
			Sort sort = new Sort();
			String fieldsName = aliasedOrderFields(orderFieldsNames);
			String dataTypes = dataTypeString(fieldsName);
			String orderTypes = orderTypeString(fieldsName);
			values = sort.execute(values, orderFieldsNames, dataTypes, orderTypes);
		}
		String[] temp = new String[values.length - 1];
		System.arraycopy(values, 1, temp, 0, temp.length);
		values = temp;
		return MDAUtil.trim(MDAUtil.distinct(values));
	}

	/**
	 * Field to statExp for each child of stats.
	 */
	private Map<String, String> statExpMap(Element root) {
		Map<String, String> result = new HashMap<String, String>();
		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements();
		for (Element stat : stats) {
			result.put(stat.attributeValue("field"), stat.attributeValue("statExp"));
		}
		return result;
	}

	/**
	 * Joins the field attribute of every stats child with commas, in document order.
	 */
	private String statFieldNames(Element root) {
		StringBuilder result = new StringBuilder();
		Element statsNode = root.element("stats");
		List<Element> stats = statsNode.elements();
		for (int i = 0; i < stats.size(); i++) {
			result.append(stats.get(i).attributeValue("field"));
			if (i < stats.size() - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * Lists the collation of each measure in measure order, e.g. measures "amt,qty" with amt sum
	 * and qty avg give "sum,avg"; a missing entry is written as "null".
	 */
	private String measureExpressions(Map<String, String> measuresMap, String measures) {
		StringBuilder result = new StringBuilder();
		String[] measureNames = measures.split(",", -1);
		for (int i = 0; i < measureNames.length; i++) {
			result.append(measuresMap.get(measureNames[i]));
			if (i < measureNames.length - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * Finds a name in a CSV header line, case-insensitively; a leading "$$rowno" column is
	 * skipped, the last match wins and -1 means not found. E.g. "$$rowno,region,amt" and "AMT"
	 * give 2.
	 */
	private int colIndexOf(String dsStr, String colName) {
		int index = -1;
		String[] colNames = CSVUtils.splitCSV(dsStr, true);
		int start = 0;
		if (colNames.length > 0 && "$$rowno".equalsIgnoreCase(colNames[0])) {
			start = 1;
		}
		for (int i = start; i < colNames.length; i++) {
			if (colName.equalsIgnoreCase(colNames[i])) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * Distinct values of one column over the data rows, in first-seen order; a column missing from
	 * the header gives an empty list.
	 */
	private List<String> distinctColValues(String[] dsStrArr, String colName) {
		List<String> result = new ArrayList<String>();
		int index = colIndexOf(dsStrArr[0], colName);
		if (index != -1) {
			for (int i = 1; i < dsStrArr.length; i++) {
				String value = dsStrArr[i].split(",", -1)[index];
				if (!result.contains(value)) {
					result.add(value);
				}
			}
		}
		return result;
	}

	/**
	 * Distinct values at one segment over every entry, index 0 included, in first-seen order.
	 */
	private List<String> firstIndexValues(String[] dsStrArr, int colIndex) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < dsStrArr.length; i++) {
			String value = dsStrArr[i].split(",", -1)[colIndex];
			if (!result.contains(value)) {
				result.add(value);
			}
		}
		return result;
	}

	/**
	 * Maps each distinct segment value to the position of its first entry, keys in insertion
	 * order; e.g. "A,amt","A,qty","B,amt" at index 0 give A to 0 and B to 2.
	 */
	private Map<String, Integer> firstIndexMap(String[] dsStrArr, int colIndex) {
		Map<String, Integer> result = new ListOrderedMap();
		for (int i = 0; i < dsStrArr.length; i++) {
			String key = dsStrArr[i].split(",", -1)[colIndex];
			if (!result.containsKey(key)) {
				result.put(key, i);
			}
		}
		return result;
	}

	/**
	 * One list of distinct values per named column, in name order.
	 */
	private List<List<String>> dimValueLists(String[] dsStrArr, String colNames) {
		List<List<String>> list = new ArrayList<List<String>>();
		String[] colNamesArr = colNames.split(",", -1);
		for (int i = 0; i < colNamesArr.length; i++) {
			List<String> aList = distinctColValues(dsStrArr, colNamesArr[i]);
			list.add(aList);
		}
		return list;
	}

	/**
	 * Joins every combination of one value from each list, the first list varying slowest; e.g.
	 * [a,b] and [x,y] give "a,x","a,y","b,x","b,y". The count is the product of the list sizes.
	 */
	private String[] cartesianValues(List<List<String>> tv) {
		List<String> tl = tv.get(0);
		for (int i = 1; i < tv.size(); i++) {
			List<String> templ = new ArrayList<String>();
			for (int t = 0; t < tl.size(); t++) {
				for (int j = 0; j < tv.get(i).size(); j++) {
					String str = tl.get(t) + "," + tv.get(i).get(j);
					templ.add(str);
				}
			}
			tl = templ;
		}
		String[] values = new String[tl.size()];
		for (int t = 0; t < tl.size(); t++) {
			values[t] = tl.get(t);
		}
		return values;
	}

	/**
	 * Places each data row's measures in the cell whose row and column headers equal its dim
	 * values exactly; rows with no matching header are skipped, and a later row overwrites an
	 * earlier one in the same cell. Cells start as "" and "null" values leave them so.
	 */
	private Object[][][] buildDataMatrix(String[] dsStrArr, MDAContext ctx) {
		HeaderStructure rowDimData = ctx.rowDimData;
		HeaderStructure colDimData = ctx.colDimData;
		DataStructure measureData = ctx.measureData;
		int rowCount = dsStrArr.length - 1;
		int[] rowDimIndexs = columnIndexes(dsStrArr[0], rowDimData.getDims());
		int[] colDimIndexs = columnIndexes(dsStrArr[0], colDimData.getDims());
		int[] measureIndexs = columnIndexes(dsStrArr[0], measureData.getMeasures());
		Object[][][] data = new Object[rowDimData.getLength()][colDimData.getLength()][measureData.getMeaNum()];
		fillEmpty(data);
		for (int i = 0; i < rowCount; i++) {
			String dsStr = dsStrArr[i + 1];
			String rowDimValue = valuesAt(dsStr, rowDimIndexs);
			int rowIndex = exactIndexOf(rowDimValue, rowDimData);
			String colDimValue = valuesAt(dsStr, colDimIndexs);
			int colIndex = exactIndexOf(colDimValue, colDimData);
			if (rowIndex >= 0 && colIndex >= 0) {
				String[] values = CSVUtils.splitCSV(dsStr, true);
				for (int z = 0; z < measureData.getMeaNum(); z++) {
					Object value = values[measureIndexs[z]];
					if (value != null && !"null".equals(value)) {
						data[rowIndex][colIndex][z] = value;
					}
				}
			}
		}
		return data;
	}

	/**
	 * Sets every cell to "", so cells no row reaches read as empty rather than null.
	 */
	private void fillEmpty(Object[][][] data) {
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				for (int k = 0; k < data[i][j].length; k++) {
					data[i][j][k] = "";
				}
			}
		}
	}

	/**
	 * Header positions of the comma-separated names, in name order, with -1 for each missing name.
	 */
	private int[] columnIndexes(String dsStr, String names) {
		String[] dims = CSVUtils.splitCSV(names, true);
		int[] indexs = new int[dims.length];
		for (int i = 0; i < dims.length; i++) {
			indexs[i] = colIndexOf(dsStr, dims[i]);
		}
		return indexs;
	}

	/**
	 * Joins the values at the given positions with commas, each re-encoded by CSVUtils.format,
	 * giving the same form as a header tuple; e.g. positions [1,3] of "7,E,x,15" give "E,15".
	 */
	private String valuesAt(String dsStr, int[] indexs) {
		StringBuilder sb = new StringBuilder();
		String[] values = CSVUtils.splitCSV(dsStr, true);
		for (int i = 0; i < indexs.length; i++) {
			if (indexs[i] == -1) {
				sb.append(values[0]);
			} else {
				Object value = CSVUtils.format(values[indexs[i]].toString());
				sb.append(value);
				if (i < indexs.length - 1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Position of the first header equal to the whole tuple, or -1.
	 */
	private int exactIndexOf(String dimValues, HeaderStructure dim) {
		String[] dimValuesStrArr = dim.getValues();
		for (int i = 0; i < dimValuesStrArr.length; i++) {
			if (dimValues.equals(dimValuesStrArr[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Position of the first header starting with the text, or -1; a short text can match a longer
	 * value, e.g. "E" matches "East,x".
	 */
	private int prefixIndexOf(String dimValues, HeaderStructure dim) {
		String[] dimValuesStrArr = dim.getValues();
		for (int i = 0; i < dimValuesStrArr.length; i++) {
			if (dimValuesStrArr[i].startsWith(dimValues)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The nullValue attribute of each rowDims dim in order, null where absent.
	 */
	private List<String> rowNullValues(Element root) {
		List<String> nullValue = new ArrayList<String>();
		Element rowDimsNode = root.element("rowDims");
		List<Element> dims = rowDimsNode.elements("dim");
		for (Element dim : dims) {
			nullValue.add(dim.attributeValue("nullValue"));
		}
		return nullValue;
	}

	/**
	 * The nullValue attribute of each colDims dim in order, null where absent.
	 */
	private List<String> colNullValues(Element root) {
		List<String> nullValue = new ArrayList<String>();
		Element colDimsNode = root.element("colDims");
		List<Element> dims = colDimsNode.elements("dim");
		for (Element dim : dims) {
			nullValue.add(dim.attributeValue("nullValue"));
		}
		return nullValue;
	}

	/**
	 * An in-memory data set of nine rows with three text columns, a "$$rowno" column and a number
	 * column; row and column positions passed to setData count from 1.
	 */
	private DataSet sampleDataSet() {
		DataSet ds = new DataSet(null);
		ds.addCol("货主国家");
		ds.addCol("货主地区");
		ds.addCol("货主城市");
		ds.addCol("$$rowno");
		ds.addCol("运货费");

		ds.addRow();
		ds.setData(1, 1, "中国");
		ds.setData(1, 2, "东北");
		ds.setData(1, 3, "吉林");
		ds.setData(1, 4, 1);
		ds.setData(1, 5, 300);

		ds.addRow();
		ds.setData(2, 1, "中国");
		ds.setData(2, 2, "东北");
		ds.setData(2, 3, "长春");
		ds.setData(2, 4, 2);
		ds.setData(2, 5, 400);

		ds.addRow();
		ds.setData(3, 1, "中国");
		ds.setData(3, 2, "东北");
		ds.setData(3, 3, "哈尔滨");
		ds.setData(3, 4, 3);
		ds.setData(3, 5, 200);

		ds.addRow();
		ds.setData(4, 1, "中国");
		ds.setData(4, 2, "西北");
		ds.setData(4, 3, "兰州");
		ds.setData(4, 4, 4);
		ds.setData(4, 5, 300);

		ds.addRow();
		ds.setData(5, 1, "中国");
		ds.setData(5, 2, "西北");
		ds.setData(5, 3, "乌鲁木齐");
		ds.setData(5, 4, 5);
		ds.setData(5, 5, 300);

		ds.addRow();
		ds.setData(6, 1, "中国");
		ds.setData(6, 2, "西南");
		ds.setData(6, 3, "云南");
		ds.setData(6, 4, 6);
		ds.setData(6, 5, 300);

		ds.addRow();
		ds.setData(7, 1, "美国");
		ds.setData(7, 2, "南部");
		ds.setData(7, 3, "纽约");
		ds.setData(7, 4, 7);
		ds.setData(7, 5, 300);

		ds.addRow();
		ds.setData(8, 1, "美国");
		ds.setData(8, 2, "西部");
		ds.setData(8, 3, "达拉斯");
		ds.setData(8, 4, 8);
		ds.setData(8, 5, 300);

		ds.addRow();
		ds.setData(9, 1, "美国");
		ds.setData(9, 2, "西部");
		ds.setData(9, 3, "拉斯维加斯");
		ds.setData(9, 4, 9);
		ds.setData(9, 5, 300);

		return ds;
	}

	/**
	 * Prints the column names and then each row of the root group to standard output, the row
	 * number first; column positions passed to getData count from 1.
	 */
	private void printDataSet(DataSet ds) {
		System.out.println("===============数据集：===============");
		String[] colNames = ds.getColNames();
		for (int i = 0; i < colNames.length; i++) {
			System.out.print("[" + colNames[i] + "],");
		}
		System.out.println();
		for (int i = 0; i < ds.getRowCount(); i++) {
			Group group = ds.getRootGroup();
			Row row = group.getRow(i);
			System.out.print("[" + row.getRowNo() + "],");
			for (int j = 0; j < ds.getColCount(); j++) {
				System.out.print("[" + row.getData(j + 1) + "],");
			}
			System.out.println();
		}
		System.out.println("=====================================");
	}

	/**
	 * @return the originalData
	 */
	public String[] getOriginalData() {
		return originalData;
	}

	/**
	 * @param originalData
	 *            the originalData to set
	 */
	public void setOriginalData(String[] originalData) {
		// Replaces the text rows sortData rebuilds from; like MDAUtil.dataSet2Array output, they
		// need the header row first.
		this.originalData = originalData;
	}

	/**
	 * Collapses every value of the level named last in dimensions1. The row axis is searched
	 * first; a name on neither axis gives STATE 201 with WARNING 3. The values come from a query
	 * grouped down to that level and across the other axis, cached under the joined dims.
	 */
	@Override
	protected JSONObject collAllInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		String[] colDims = ctx.colDimData.getDims().split(",");
		String[] dimensions = command.getDimensions1().split(",");
		String dimName = dimensions[dimensions.length - 1];
		int dimIndexRow = indexOfDim(dimName, rowDims);
		int dimIndexCol = indexOfDim(dimName, colDims);
		String[] realdsStrArr = null;
		if (dimIndexRow >= 0) { // 行维
			// e.g. dimensions1 "region" and column dims "year" give the key "region,year" and a
			// query grouped by region and year.
			realdsStrArr = cachedRowSubtotal(command.getDimensions1() + "," + ctx.colDimData.getDims(), dimIndexRow, ctx);
			collAllRows(ctx, command.getDimensions1(), dimIndexRow, realdsStrArr);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else if (dimIndexCol >= 0) { // 列维
			realdsStrArr = cachedColSubtotal(ctx.rowDimData.getDims() + "," + command.getDimensions1(), dimIndexCol, ctx);
			collAllCols(ctx, command.getDimensions1(), dimIndexCol, realdsStrArr);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else {
			state.put("STATE", 201);
			state.put("WARNING", 3);
		}
		return state;
	}

	/**
	 * Collapses each distinct value tuple of the result in turn; each collapse edits the headers
	 * the next one searches.
	 */
	private void collAllRows(MDADSContext ctx, String dimensions, int dimIndex, String realdsStrArr[]) {
		List<String> dimValueArr = distinctDimValues(realdsStrArr, dimensions);
		for (String value : dimValueArr) {
			collapseRow(ctx, dimensions, value, dimIndex);
		}
	}

	/**
	 * Distinct tuples of the named columns over the data rows, in first-seen order.
	 */
	private List<String> distinctDimValues(String[] realdsStrArr, String dimensions) {
		List<String> result = new ArrayList<String>();
		int[] indexes = columnIndexes(realdsStrArr[0], dimensions);
		for (int i = 1; i < realdsStrArr.length; i++) {
			String value = valuesAt(realdsStrArr[i], indexes);
			if (!result.contains(value)) {
				result.add(value);
			}
		}
		return result;
	}

	private void collAllCols(MDADSContext ctx, String dimensions, int dimIndex, String realdsStrArr[]) {
		List<String> dimValueArr = distinctDimValues(realdsStrArr, dimensions);
		for (String value : dimValueArr) {
			collapseCol(ctx, dimensions, value, dimIndex);
		}
	}


	/**
	 * Collapses only the value given by the command, with the same axis search and warning as
	 * collAllInstruction.
	 */
	@Override
	protected JSONObject collInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		String[] colDims = ctx.colDimData.getDims().split(",");
		String[] dimensions = command.getDimensions1().split(",");
		String value = command.getValues();
		String dimName = dimensions[dimensions.length - 1];
		int dimIndexRow = indexOfDim(dimName, rowDims);
		int dimIndexCol = indexOfDim(dimName, colDims);
		if (dimIndexRow >= 0) { // 行维
			collapseRow(ctx, command.getDimensions1(), value, dimIndexRow);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else if (dimIndexCol >= 0) { // 列维
			collapseCol(ctx, command.getDimensions1(), value, dimIndexCol);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else {
			state.put("STATE", 201);
			state.put("WARNING", 3);
		}
		return state;
	}

	/**
	 * The key is built by the caller; the query runs only on a miss, so a result stays cached
	 * until clearCache.
	 */
	private String[] cachedRowSubtotal(String key, int dimIndex, MDADSContext ctx) {
		String realdsStrArr[] = dimSubtotalCache.get(key);
		if (realdsStrArr == null) {
			realdsStrArr = rowSubtotalData(ctx, dimIndex);
			dimSubtotalCache.put(key, realdsStrArr);
		}
		return realdsStrArr;
	}

	/**
	 * Groups by the row dims down to dimNo and every column dim, leaving out MEASURES, and resets
	 * each sum column to its measure's own statExp before querying.
	 */
	private String[] rowSubtotalData(MDAContext ctx, int dimNo) {
		List<String> newGroupCols = new ArrayList<String>();
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		for (int i = 0; i <= dimNo; i++) {
			if (!rowDims[i].equals("MEASURES") ) {
			newGroupCols.add(aliasFieldMap.get(rowDims[i]));
			}
		}
		for (int i = 0; i < colDims.length; i++) {
			if (!colDims[i].equals("MEASURES")) {
				newGroupCols.add(aliasFieldMap.get(colDims[i]));
			}
		}
		hlDataSetConfig.setGroupCols(newGroupCols);
		Map<String, String> sumCols = hlDataSetConfig.getSumCols();
		Set<String> measureNames = sumCols.keySet();
		for (String name : measureNames) {
			sumCols.put(name, ctx.measureData.getCollationMap().get(dataSetConfigBuilder.getFieldAliasMap().get(name)));
		}
		hlDataSetConfig.setSumCols(sumCols);
		DataSet subtotalDS = queryHLDataSet(ctx, hlDataSetConfig);
		return MDAUtil.dataSet2Array(subtotalDS, dataSetConfigBuilder.getNullValueMap(), dataSetConfigBuilder
				.getFieldAliasMap());
	}

	private String[] cachedColSubtotal(String key, int dimIndex, MDADSContext ctx) {
		String realdsStrArr[] = dimSubtotalCache.get(key);
		if (realdsStrArr == null) {
			realdsStrArr = colSubtotalData(ctx, dimIndex);
			dimSubtotalCache.put(key, realdsStrArr);
		}
		return realdsStrArr;
	}

	/**
	 * Column counterpart of rowSubtotalData: every row dim and the column dims down to dimNo.
	 */
	private String[] colSubtotalData(MDAContext ctx, int dimNo) {
		List<String> newGroupCols = new ArrayList<String>();
		String[] rowDims = ctx.rowDimData.getDims().split(",", -1);
		String[] colDims = ctx.colDimData.getDims().split(",", -1);
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		for (int i = 0; i < rowDims.length; i++) {
			if (!rowDims[i].equals("MEASURES") ) {
			newGroupCols.add(aliasFieldMap.get(rowDims[i]));
			}
		}
		for (int i = 0; i <= dimNo; i++) {
			if (!colDims[i].equals("MEASURES")) {
				newGroupCols.add(aliasFieldMap.get(colDims[i]));
			}
		}
		hlDataSetConfig.setGroupCols(newGroupCols);
		Map<String, String> sumCols = hlDataSetConfig.getSumCols();
		Set<String> measureNames = sumCols.keySet();
		for (String name : measureNames) {
			sumCols.put(name, ctx.measureData.getCollationMap().get(dataSetConfigBuilder.getFieldAliasMap().get(name)));
		}
		hlDataSetConfig.setSumCols(sumCols);
		DataSet subtotalDS = queryHLDataSet(ctx, hlDataSetConfig);
		return MDAUtil.dataSet2Array(subtotalDS, dataSetConfigBuilder.getNullValueMap(), dataSetConfigBuilder
				.getFieldAliasMap());
	}

	/**
	 * Finds the run of row headers that start with value or with its subtotal label. It deletes
	 * all but meaNum rows of that run and leaves them at startIndex. endIndex sits meaNum rows
	 * before the first header outside the run. If the run reaches the end of the list, endIndex
	 * stays -1 and nothing is collapsed. The kept headers become value padded with empty segments
	 * (and the measure name when measures are on rows), and data rows are deleted in
	 * groups of meaNum because each data row covers meaNum headers. The kept row is then refilled
	 * from grouped queries for each leading part of the column dims, for the column total and for
	 * the column subtotals. Finally, any level that is empty in every header is dropped from both
	 * the headers and the dims.
	 */
	private void collapseRow(MDADSContext ctx, String dimName, String value, int dimIndex) {
		// Column headers lose MEASURES so they match the column values of the grouped results
		// below.
		removeMeasuresDim(ctx.colDimData);
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		int meaNum = measureSpan(ctx, ctx.rowDimData);
		String[] rowDimValues = ctx.rowDimData.getValues();
		int startIndex = -1;
		int endIndex = -1;
		for (int j = 0; j < rowDimValues.length; j++) { // 在行头中找到对应的行标题
			// A header belongs to the value when it starts with "value," or, after an expand with
			// subtotals shown, with "value 合计,".
			if (rowDimValues[j].startsWith(value + ",") || rowDimValues[j].startsWith(value + " 合计,")) {
				startIndex = j;
				break;
			}
		}
		if (startIndex < 0) {
			return;
		}
		for (int j = startIndex; j < rowDimValues.length; j++) {
			if (!rowDimValues[j].startsWith(value + ",") && !rowDimValues[j].startsWith(value + " 合计,")) {
				// e.g. meaNum 2 and a run from header 4 to 9 give endIndex 8: headers 4 to 7 are
				// deleted and 8 and 9 move up to 4 and 5, while data rows 2 and 3 are deleted and
				// data row 4 becomes row 2.
				endIndex = j - meaNum;
				break;
			}
		}
		if (endIndex < 0) {
			return;
		}
		// 行维坍塌
		ctx.rowDimData.delRows(startIndex, endIndex - startIndex);
		ctx.rowDimData.setLength(ctx.rowDimData.getLength());
		for (int i = 0; i < meaNum; i++) {
			String label = ctx.rowDimData.getValues()[startIndex + i];
			// With MEASURES on rows the kept header keeps its last segment with its comma, e.g.
			// ",amt"; with dims "region,city,MEASURES" and dimIndex 0 the header becomes "E" plus
			// "," plus ",amt", that is "E,,amt".
			String measure = ctx.rowDimData.getDims().endsWith(",MEASURES") ? label.substring(label.lastIndexOf(",")) : "";
			ctx.rowDimData.getValues()[startIndex + i] = value + repeatSeparator(rowDims.length - dimIndex - 1 - (measure.length() > 0 ? 1 : 0), "") + measure;
		}
		// 纵向度量坍塌
		ctx.measureData.delRows(startIndex / meaNum, (endIndex - startIndex) / meaNum);
		int[] rowIndexes;
		int[] colIndexes;
		int[] measureIndexes;
		String[] realdsStrArr;
		String[] colDims = ctx.colDimData.getDims().split(",");
		// Refills the kept row from results grouped by the collapsed dims and each leading part of
		// the column dims; each part matches column headers of a different depth, such as "2020,"
		// and "2020,Jan".
		for (int i = 0; i < colDims.length; i++) {
			String newColDims = MDAUtil.array2String(colDims, 0, i + 1, ",");
			realdsStrArr = cachedDimSubtotal(dimName, newColDims, ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], dimName);
			colIndexes = columnIndexes(realdsStrArr[0], newColDims);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			for (int j = 1; j < realdsStrArr.length; j++) {
				String rowValue = valuesAt(realdsStrArr[j], rowIndexes);
				String colValue = valuesAt(realdsStrArr[j], colIndexes);
				if (rowValue.equals(value)) {
					rowValue = leadingValues(rowValue, dimIndex) + repeatSeparator(rowDims.length - dimIndex - 1, "");
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					// resolveIndex turns the padded header into a data row index, dividing by
					// meaNum when measures are on rows.
					int x = resolveIndex(ctx.measureData, rowValue, ctx.rowDimData);
					int y = exactIndexOf(colValue, ctx.colDimData);
					if (x >= 0 && y >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		// 列总计
		if (colTotalShown) {
			// The empty column-dims argument groups by the collapsed dims alone, giving the value
			// for the total column, taken to be the last column header.
			realdsStrArr = cachedDimSubtotal(dimName, "", ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], dimName);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			for (int j = 1; j < realdsStrArr.length; j++) {
				String rowValue = valuesAt(realdsStrArr[j], rowIndexes);
				if (rowValue.equals(value)) {
					rowValue = leadingValues(rowValue, dimIndex) + repeatSeparator(rowDims.length - dimIndex - 1, "");
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int x = resolveIndex(ctx.measureData, rowValue, ctx.rowDimData);
					if (x >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][ctx.colDimData.getValues().length - 1];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		// 列维统计
		if (colStatShown) {
			// Pads the result's row tuple to the full row depth, e.g. ",," for one collapsed level
			// out of three.
			String separatorStr = repeatSeparator(ctx.rowDimData.getDims().split(",").length - dimName.split(",").length, "");
			for (int i = 0; i < colDims.length - 1; i++) {
				String newColDims = MDAUtil.array2String(colDims, 0, i + 1, ",");
				String collation = ctx.colDimData.getCollationMap().get(colDims[i]);
				realdsStrArr = cachedCollationSubtotal(dimName, newColDims, collation, ctx);
				rowIndexes = columnIndexes(realdsStrArr[0], dimName);
				colIndexes = columnIndexes(realdsStrArr[0], newColDims);
				measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
				String colSeparator = repeatSeparator(colDims.length - 1 - i, "");
				for (int j = 1; j < realdsStrArr.length; j++) {
					String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + separatorStr;
					// Column subtotal headers are rebuilt with " 合计" and plain commas, the form
					// left after the markers were stripped.
					String colValue = valuesAt(realdsStrArr[j], colIndexes) + " 合计" + colSeparator;
					if (rowValue.startsWith(value + ",")) {
						String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
						int x = resolveIndex(ctx.measureData, rowValue, ctx.rowDimData);
						int y = exactIndexOf(colValue, ctx.colDimData);
						if (x >= 0 && y >= 0) {
							Object[] data_x_y = ctx.measureData.getData()[x][y];
							for (int z = 0; z < data_x_y.length; z++) {
								data_x_y[z] = measureValue[z];
							}
						}
					}
				}
			}
		}
		// 去掉全部为空的末级维
		while (allEndWithComma(ctx.rowDimData.getValues())) {
			// Drops the last level while every row header ends in an empty segment, e.g. "E," and
			// "W," become "E" and "W" and the dims lose their last name.
			stripLastSegment(ctx.rowDimData.getValues());
			String dims = ctx.rowDimData.getDims();
			dims = dims.substring(0, dims.lastIndexOf(","));
			ctx.rowDimData.setDims(dims);
		}
	}

	/**
	 * Keys join the non-empty dim lists with measuresExp, e.g. "region,year,sum,avg"; an empty
	 * side is left out, so "" and "year" give "year,sum,avg".
	 */
	private String[] cachedDimSubtotal(String rowDims, String colDims, MDADSContext ctx) {
		String key = null;
		if (rowDims == null || "".equals(rowDims)) {
			key = colDims + "," + ctx.measureData.getMeasuresExp();
		} else if (colDims == null || "".equals(colDims)) {
			key = rowDims + "," + ctx.measureData.getMeasuresExp();
		} else {
			key = rowDims + "," + colDims + "," + ctx.measureData.getMeasuresExp();
		}
		String[] result = dimSubtotalCache.get(key);
		if (result == null) {
			String measures = ctx.measureData.getMeasures();
			String collations = ctx.measureData.getMeasuresExp();
			result = subtotalData(rowDims, colDims, measures, collations, ctx);
			dimSubtotalCache.put(key, result);
		}
		return result;
	}

	/**
	 * Groups by the given dims, leaving out MEASURES, and installs a new sum-column map of field
	 * name to collation, pairing measures and collations by position, so both lists need the same
	 * count.
	 */
	private String[] subtotalData(String rowDims, String colDims, String measures, String collations, MDADSContext ctx) {
		List<String> newGroupCols = new ArrayList<String>();
		String[] rowDimArr = (rowDims == null || rowDims.equals("")) ? new String[0] : rowDims.split(",");
		String[] colDimArr = (colDims == null || colDims.equals("")) ? new String[0] : colDims.split(",");
		Map<String, String> aliasFieldMap = dataSetConfigBuilder.getAliasFieldMap();
		for (int i = 0; i < rowDimArr.length; i++) {
			if (!rowDimArr[i].equals("MEASURES") ) {
			newGroupCols.add(aliasFieldMap.get(rowDimArr[i]));
			}
		}
		for (int i = 0; i < colDimArr.length; i++) {
			if (!colDimArr[i].equals("MEASURES") ) {
				newGroupCols.add(aliasFieldMap.get(colDimArr[i]));
			}
		}
		hlDataSetConfig.setGroupCols(newGroupCols);
		Map<String, String> sumCols = new HashMap<String, String>();
		String[] measureArr = measures.split(",", -1);
		String[] collationArr = collations.split(",");
		for (int i = 0; i < measureArr.length; i++) {
			sumCols.put(aliasFieldMap.get(measureArr[i]), collationArr[i]);
		}
		hlDataSetConfig.setSumCols(sumCols);
		DataSet subtotalDS = queryHLDataSet(ctx, hlDataSetConfig);
		return MDAUtil.dataSet2Array(subtotalDS, dataSetConfigBuilder.getNullValueMap(), dataSetConfigBuilder
				.getFieldAliasMap());
	}

	/**
	 * Removes the MEASURES level from an axis by cutting the last segment of every header and
	 * de-duplicating, so there is again one header per data row or column. buildMeasureMatrix adds
	 * the level back. The array is edited in place before it is replaced.
	 */
	private void removeMeasuresDim(HeaderStructure dimData) {
		String dimNames = dimData.getDims();
		String[] dimValues = dimData.getValues();
		if (dimNames.endsWith(",MEASURES")) { // 已经加过，先去掉
			dimData.setDims(dimNames.replace(",MEASURES", ""));
			for (int i = 0; i < dimValues.length; i++) {
				dimValues[i] = dimValues[i].substring(0, dimValues[i].lastIndexOf(","));
			}
			dimValues = MDAUtil.distinct(dimValues);
			dimData.setValues(dimValues);
		}
	}

	/**
	 * Column counterpart of collapseRow. MEASURES is removed from both axes first, so each column
	 * header has one data column and endIndex is the header just before the first one outside the
	 * run; the caller's buildMeasureMatrix adds the level back.
	 */
	private void collapseCol(MDADSContext ctx, String dimName, String value, int dimIndex) {
		// 若行维或列维含MEASURES则先去掉
		removeMeasuresDim(ctx.rowDimData);
		removeMeasuresDim(ctx.colDimData);
		String[] colDims = ctx.colDimData.getDims().split(",");
		String[] colDimValues = ctx.colDimData.getValues();
		int startIndex = -1, endIndex = -1;
		for (int j = 0; j < colDimValues.length; j++) {
			if (colDimValues[j].startsWith(value + ",") || colDimValues[j].startsWith(value + " 合计,")) {
				startIndex = j;
				break;
			}
		}
		if (startIndex < 0) {
			return;
		}
		for (int j = startIndex; j < colDimValues.length; j++) {
			if (!colDimValues[j].startsWith(value + ",") && !colDimValues[j].startsWith(value + " 合计,")) {
				endIndex = j - 1;
				break;
			}
		}
		if (endIndex < 0) {
			return;
		}
		// 坍塌列维
		ctx.colDimData.delRows(startIndex, endIndex - startIndex);
		ctx.colDimData.setLength(ctx.colDimData.getLength());
		// The run's last header survives the delete and becomes the value padded with empty
		// segments, e.g. "2020,," for three levels collapsed at level 0.
		ctx.colDimData.getValues()[startIndex] = value + repeatSeparator(colDims.length - dimIndex - 1, "");
		// 坍塌度量
		ctx.measureData.delCols(startIndex, endIndex - startIndex);
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		String[] realdsStrArr;
		int[] rowIndexes;
		int[] colIndexes;
		int[] measureIndexes;
		// Refills the kept column from results grouped by each leading part of the row dims and
		// the collapsed dims, with row tuples padded by commas to full depth.
		for (int i = 0; i < rowDims.length; i++) {
			String newRowDims = MDAUtil.array2String(rowDims, 0, i + 1, ",");
			realdsStrArr = cachedDimSubtotal(newRowDims, dimName, ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], newRowDims);
			colIndexes = columnIndexes(realdsStrArr[0], dimName);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			for (int j = 1; j < realdsStrArr.length; j++) {
				String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + repeatSeparator(rowDims.length - 1 - i, "");
				String colValue = valuesAt(realdsStrArr[j], colIndexes);
				if (colValue.equals(value)) {
					colValue = leadingValues(colValue, dimIndex) + repeatSeparator(colDims.length - dimIndex - 1, "");
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int x = exactIndexOf(rowValue, ctx.rowDimData);
					int y = exactIndexOf(colValue, ctx.colDimData);
					if (x >= 0 && y >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		// 行总计
		if (rowTotalShown) {
			// Grouped by the collapsed dims alone for the row total, which is taken to be the last
			// row.
			realdsStrArr = cachedDimSubtotal("", dimName, ctx);
			colIndexes = columnIndexes(realdsStrArr[0], dimName);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			for (int j = 1; j < realdsStrArr.length; j++) {
				String colValue = valuesAt(realdsStrArr[j], colIndexes);
				if (colValue.equals(value)) {
					colValue = leadingValues(colValue, dimIndex) + repeatSeparator(colDims.length - dimIndex - 1, "");
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int y = exactIndexOf(colValue, ctx.colDimData);
					if (y >= 0) {
						int rowTotalIndex = ctx.rowDimData.getValues().length - 1;
						Object[] data_x_y = ctx.measureData.getData()[rowTotalIndex][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		if (rowStatShown) {
			// Pads the result's column tuples to the full column depth.
			String separatorStr = repeatSeparator(ctx.colDimData.getDims().split(",").length - dimName.split(",").length, "");
			for (int i = 0; i < rowDims.length - 1; i++) {
				String newRowDims = MDAUtil.array2String(rowDims, 0, i + 1, ",");
				String collation = ctx.rowDimData.getCollationMap().get(rowDims[i]);
				realdsStrArr = cachedCollationSubtotal(newRowDims, dimName, collation, ctx);
				rowIndexes = columnIndexes(realdsStrArr[0], newRowDims);
				colIndexes = columnIndexes(realdsStrArr[0], dimName);
				measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
				String rowSeparator = repeatSeparator(rowDims.length - 1 - i, "");
				for (int j = 1; j < realdsStrArr.length; j++) {
					// Row subtotal headers are rebuilt with " 合计" and plain commas.
					String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + " 合计" + rowSeparator;
					String colValue = valuesAt(realdsStrArr[j], colIndexes) + separatorStr;
					if (colValue.startsWith(value + ",")) {
						String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
						int x = exactIndexOf(rowValue, ctx.rowDimData);
						int y = exactIndexOf(colValue, ctx.colDimData);
						if (x >= 0 && y >= 0) {
							Object[] data_x_y = ctx.measureData.getData()[x][y];
							for (int z = 0; z < data_x_y.length; z++) {
								data_x_y[z] = measureValue[z];
							}
						}
					}
				}
			}
		}
		// 去掉全部为空的末级维
		while (allEndWithComma(ctx.colDimData.getValues())) {
			// Drops empty trailing levels from the column headers and dims.
			stripLastSegment(ctx.colDimData.getValues());
			String dims = ctx.colDimData.getDims();
			dims = dims.substring(0, dims.lastIndexOf(","));
			ctx.colDimData.setDims(dims);
		}
	}

	/**
	 * Cuts each value at its last comma, in place; every value needs a comma.
	 */
	private void stripLastSegment(String[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].substring(0, values[i].lastIndexOf(","));
		}
	}

	/**
	 * Adds an empty last segment to each value in place, giving the headers the depth of a newly
	 * added level.
	 */
	private void appendComma(String[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] + ",";
		}
	}

	/**
	 * True when every value ends in an empty segment.
	 */
	private boolean allEndWithComma(String[] values) {
		boolean result = true;
		for (int i = 0; i < values.length; i++) {
			if (!values[i].endsWith(",")) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Position of the first case-insensitive match, or -1.
	 */
	private int indexOfDim(String dimension, String[] dims) {
		int result = -1;
		for (int i = 0; i < dims.length; i++) {
			if (dimension.equalsIgnoreCase(dims[i])) {
				return i;
			}
		}
		return result;
	}

	/**
	 * Expands every value of the level named last in dimensions1 into the level named by
	 * dimensions2. When the axis has no level below dimensions1 yet, the new level is appended to
	 * the dims and an empty segment to every header. The subtotal query is grouped one level
	 * deeper than the expanded one.
	 */
	@Override
	protected JSONObject expaAllInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		String[] colDims = ctx.colDimData.getDims().split(",");
		String currDim = command.getDimensions1();
		String dim = command.getDimensions2();
		String[] dimensions = command.getDimensions1().split(",");
		String dimName = dimensions[dimensions.length - 1];
		int dimIndexRow = indexOfDim(dimName, rowDims);
		int dimIndexCol = indexOfDim(dimName, colDims);
		String[] realdsStrArr;
		if (dimIndexRow >= 0) { // 行维
			if(ctx.rowDimData.getDims().split(",").length <= currDim.split(",").length) {
				ctx.rowDimData.setDims(currDim + "," +dim); // new hierarchical dimension
				appendComma(ctx.rowDimData.getValues());
			}
			// e.g. currDim "region", dim "city" and column dims "year" give the key
			// "region,city,year".
			realdsStrArr = cachedRowSubtotal(currDim + "," + dim + "," + ctx.colDimData.getDims(), dimIndexRow + 1, ctx);
			expandAllRows(ctx, currDim, dim, dimIndexRow, realdsStrArr);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else if (dimIndexCol >= 0) { // 列维
			// Column headers lose MEASURES before the depth check, so the count compares real
			// levels only.
			removeMeasuresDim(ctx.colDimData);
			if(ctx.colDimData.getDims().split(",").length <= currDim.split(",").length) {
				ctx.colDimData.setDims(currDim + "," +dim); // new hierarchical dimension
				appendComma(ctx.colDimData.getValues());
			}
			realdsStrArr = cachedColSubtotal(ctx.rowDimData.getDims() + "," + currDim + "," + dim, dimIndexCol + 1, ctx);
			expandAllCols(ctx, currDim, dim, dimIndexCol, realdsStrArr);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else {
			state.put("STATE", 201);
			state.put("WARNING", 3);
		}
		return state;
	}

	/**
	 * Expands each distinct tuple of the parent dims found in the result into its columns.
	 */
	private void expandAllCols(MDADSContext ctx, String currDim, String dim, int dimIndex, String realdsStrArr[]) {
		List<String> dimValueArr = distinctDimValues(realdsStrArr, currDim);
		for (String value : dimValueArr) {
			expandColValue(ctx, currDim + "," + dim, value, dimIndex, realdsStrArr);
		}
	}

	/**
	 * Expands each distinct tuple of the parent dims found in the result into its rows.
	 */
	private void expandAllRows(MDADSContext ctx, String currDim, String dim, int dimIndex, String realdsStrArr[]) {
		List<String> dimValueArr = distinctDimValues(realdsStrArr, currDim);
		for (String value : dimValueArr) {
			expandRowValue(ctx, currDim + "," + dim, value, dimIndex, realdsStrArr);
		}
	}

	/**
	 * Expands only the value given by the command, with the same axis choice and warnings as
	 * expaAllInstruction.
	 */
	@Override
	protected JSONObject expaInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		String[] colDims = ctx.colDimData.getDims().split(",");
		String currDim = command.getDimensions1();
		String value = command.getValues();
		String dim = command.getDimensions2();
		String[] dimensions = command.getDimensions1().split(",");
		String dimName = dimensions[dimensions.length - 1];
		int dimIndexRow = indexOfDim(dimName, rowDims);
		int dimIndexCol = indexOfDim(dimName, colDims);
		String[] realdsStrArr;
		if (dimIndexRow >= 0) { // 行维
			if(ctx.rowDimData.getDims().split(",").length <= currDim.split(",").length) {
				ctx.rowDimData.setDims(currDim + "," +dim); // new hierarchical dimension
				appendComma(ctx.rowDimData.getValues());
			}
			realdsStrArr = cachedRowSubtotal(currDim + "," + dim + "," + ctx.colDimData.getDims(), dimIndexRow + 1, ctx);
			expandRowValue(ctx, currDim + "," + dim, value, dimIndexRow, realdsStrArr);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else if (dimIndexCol >= 0) { // 列维
			removeMeasuresDim(ctx.colDimData);
			if(ctx.colDimData.getDims().split(",").length <= currDim.split(",").length) {
				ctx.colDimData.setDims(currDim + "," +dim); // new hierarchical dimension
				appendComma(ctx.colDimData.getValues());
			}
			realdsStrArr = cachedColSubtotal(ctx.rowDimData.getDims() + "," + currDim + "," + dim, dimIndexCol + 1, ctx);
			expandColValue(ctx, currDim + "," + dim, value, dimIndexCol, realdsStrArr);
			buildMeasureMatrix(ctx);
			state.put("STATE", 200);
		} else {
			state.put("STATE", 201);
			state.put("WARNING", 3);
		}
		return state;
	}

	/**
	 * Replaces one row header by its children at the next level and fills their cells, totals and
	 * subtotals from grouped results.
	 */
	private void expandRowValue(MDADSContext ctx, String dimensions, String value, int dimIndex, String[] realdsStrArr) {
		removeMeasuresDim(ctx.rowDimData);
		removeMeasuresDim(ctx.colDimData);
		String[] rowDimValues = ctx.rowDimData.getValues();
		String[] dimensionArr = dimensions.split(",");
		int index = -1;
		// A header with a non-empty segment right after "value," is already expanded and ends the
		// method; e.g. for "E", "E,x" stops here while "E," goes on.
		for (int i = 0; i < rowDimValues.length; i++) {
			if (rowDimValues[i].startsWith(value + ",")) {
				String s = rowDimValues[i].replace(value + ",", "");
				if (s.length() > 0 && !s.startsWith(",")) {
					return;
				}
				index = i;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		// 删除已有数据，在原始位置插入合计行+数据
		Element root = ctx.getDoc().getRootElement();
		Element rowDimsNode = root.element("rowDims");
		// With subtotals shown the header stays as the parent's subtotal: " 合计" is appended to the
		// value and its cells are cleared for refilling, and "top" moves the insert point below
		// it. Otherwise the header and its data row are removed and the children take their place.
		if ("yes".equalsIgnoreCase(rowDimsNode.attributeValue("showStat"))) {
			ctx.rowDimData.getValues()[index] = ctx.rowDimData.getValues()[index].replace(value, value + " 合计");
			Object[][] indexData = ctx.measureData.getData()[index];
			for (int i = 0; i < indexData.length; i++) {
				for (int j = 0; j < indexData[i].length; j++) {
					indexData[i][j] = "";
				}
			}
			if ("top".equalsIgnoreCase(rowDimsNode.attributeValue("statPosition"))) {
				index++;
			}
		} else {
			ctx.rowDimData.delRow(index);
			ctx.measureData.delRow(index);
		}
		// 多行插入，注意维值、度量数据同步插入
		List<String> insertRowValue = new ArrayList<String>();
		// Pads child tuples from the result to the full row depth, e.g. dims "region,city,town"
		// and dimensions "region,city" turn "E,x" into "E,x,".
		String separatorStr = repeatSeparator(ctx.rowDimData.getDims().split(",").length - dimensionArr.length, "");
		// The first entry is a header line of dim names and markers for Sort; it is dropped after
		// sorting.
		insertRowValue.add(dimensions + repeatMarker(ctx.rowDimData.getDims().split(",").length - dimensionArr.length));
		int[] rowIndexes = columnIndexes(realdsStrArr[0], dimensions);
		int[] colIndexes = columnIndexes(realdsStrArr[0], ctx.colDimData.getDims());
		int[] measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
		for (int i = 1; i < realdsStrArr.length; i++) {
			String rowValue = valuesAt(realdsStrArr[i], rowIndexes) + separatorStr;
			// Only children of the value are kept, each once.
			if (rowValue.startsWith(value + ",") && !insertRowValue.contains(rowValue)) {
				insertRowValue.add(rowValue);
			}
		}
		Sort sort = new Sort();
		// The children are sorted by the new level alone, with its type and order from the
		// builder.
		String fieldsName = aliasedOrderFields(dimensionArr[dimensionArr.length - 1]);
		String dataTypes = dataTypeString(fieldsName);
		String orderTypes = orderTypeString(fieldsName);
		String[] sortedRowValue = sort.execute(insertRowValue.toArray(new String[insertRowValue.size()]),
				dimensionArr[dimensionArr.length - 1], dataTypes, orderTypes);
		String[] insertRowValueArr = new String[sortedRowValue.length - 1];
		System.arraycopy(sortedRowValue, 1, insertRowValueArr, 0, insertRowValueArr.length);
		ctx.rowDimData.insertRows(index, insertRowValueArr);
		ctx.rowDimData.setLength(ctx.rowDimData.getLength());
		// One empty data row per inserted header, sized to the column headers and the measures.
		Object[][][] insertData = new Object[insertRowValueArr.length][][];
		for (int i = 0; i < insertData.length; i++) {
			insertData[i] = MDAUtil.<Object> getArray2Instance(ctx.colDimData.getValues().length, ctx.measureData
					.getMeaNum(), "");
		}
		ctx.measureData.insertRows(index, insertData);
		String[] colDims = ctx.colDimData.getDims().split(",");
		// Fills the children from results grouped by the expanded dims and each leading part of
		// the column dims.
		for (int i = 0; i < colDims.length; i++) {
			String newColDims = MDAUtil.array2String(colDims, 0, i + 1, ",");
			realdsStrArr = cachedDimSubtotal(dimensions, newColDims, ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], dimensions);
			colIndexes = columnIndexes(realdsStrArr[0], newColDims);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			String colSeparator = repeatSeparator(colDims.length - 1 - i, "");
			for (int j = 1; j < realdsStrArr.length; j++) {
				String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + separatorStr;
				String colValue = valuesAt(realdsStrArr[j], colIndexes) + colSeparator;
				if (rowValue.startsWith(value + ",")) {
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int x = exactIndexOf(rowValue, ctx.rowDimData);
					int y = exactIndexOf(colValue, ctx.colDimData);
					if (x >= 0 && y >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		// Total column: grouped by the expanded dims alone and written into the last column.
		if (colTotalShown) {
			realdsStrArr = cachedDimSubtotal(dimensions, "", ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], dimensions);
			colIndexes = columnIndexes(realdsStrArr[0], ctx.colDimData.getDims());
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			for (int j = 1; j < realdsStrArr.length; j++) {
				String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + separatorStr;
				if (rowValue.startsWith(value + ",")) {
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int x = exactIndexOf(rowValue, ctx.rowDimData);
					int y = ctx.colDimData.getValues().length - 1;
					if (x >= 0 && y >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		if (rowStatShown) {
			String parentDimensions = dimensions.substring(0, dimensions.lastIndexOf(","));
			String[] parentDimensionArr = parentDimensions.split(",");
			// Looks up the parent's subtotal with the key form queryRowStatData stores. If that
			// was never queried, nothing is filled. The parent subtotal row sits right after the
			// inserted children, or right before them with position top.
			realdsStrArr = subtotalCache.get(parentDimensions + "," + ctx.colDimData.getDims() + ","
					+ ctx.rowDimData.getCollationMap().get(parentDimensionArr[parentDimensionArr.length - 1]));
			if (realdsStrArr != null) {
				rowIndexes = columnIndexes(realdsStrArr[0], parentDimensions);
				colIndexes = columnIndexes(realdsStrArr[0], ctx.colDimData.getDims());
				measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
				for (int j = 1; j < realdsStrArr.length; j++) {
					String rowValue = valuesAt(realdsStrArr[j], rowIndexes);
					String colValue = valuesAt(realdsStrArr[j], colIndexes);
					if (rowValue.equals(value)) {
						String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
						// e.g. three children inserted at 5 put the subtotal at 4 with "top" and
						// at 8 otherwise.
						int x = "top".equalsIgnoreCase(rowDimsNode.attributeValue("statPosition")) ? index - 1 : index + insertRowValueArr.length;
						int y = exactIndexOf(colValue, ctx.colDimData);
						if (x >= 0 && y >= 0) {
							Object[] data_x_y = ctx.measureData.getData()[x][y];
							for (int z = 0; z < data_x_y.length; z++) {
								data_x_y[z] = measureValue[z];
							}
						}
					}
				}
			}
		}
		// Column subtotal cells of the new rows, from results grouped by the expanded dims and
		// each non-last leading part of the column dims with that level's collation.
		if (colStatShown) {
			for (int i = 0; i < colDims.length - 1; i++) {
				String newColDims = MDAUtil.array2String(colDims, 0, i + 1, ",");
				String collation = ctx.colDimData.getCollationMap().get(colDims[i]);
				realdsStrArr = cachedCollationSubtotal(dimensions, newColDims, collation, ctx);
				rowIndexes = columnIndexes(realdsStrArr[0], dimensions);
				colIndexes = columnIndexes(realdsStrArr[0], newColDims);
				measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
				String colSeparator = repeatSeparator(colDims.length - 1 - i, "");
				for (int j = 1; j < realdsStrArr.length; j++) {
					String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + separatorStr;
					String colValue = valuesAt(realdsStrArr[j], colIndexes) + " 合计" + colSeparator;
					if (rowValue.startsWith(value + ",")) {
						String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
						int x = exactIndexOf(rowValue, ctx.rowDimData);
						int y = exactIndexOf(colValue, ctx.colDimData);
						if (x >= 0 && y >= 0) {
							Object[] data_x_y = ctx.measureData.getData()[x][y];
							for (int z = 0; z < data_x_y.length; z++) {
								data_x_y[z] = measureValue[z];
							}
						}
					}
				}
			}
		}
		// Cross subtotals are recomputed with "" as separator, since the headers no longer carry
		// "<->".
		addCrossSubtotals(root, ctx, "");
	}

	/**
	 * Headers per data row (or column) on an axis: meaNum when it carries the MEASURES level, else 1.
	 */
	private int measureSpan(MDAContext ctx, HeaderStructure dimData) {
		return dimData.getDims().endsWith(",MEASURES") ? ctx.measureData.getMeaNum() : 1;
	}

	/**
	 * With measures on rows and more than one measure, headers come meaNum per data row, so the
	 * position of the first header starting with the value is divided by meaNum; e.g. meaNum 3 and
	 * a match at header 9 give data row 3. Otherwise the exact header position is the data index.
	 */
	private int resolveIndex(DataStructure measureData, String value, HeaderStructure dimData) {
		int result = -1;
		if (measureData.getMeaNum() > 1 && measureData.getDirection() == 1) { // 行维
			result = prefixIndexOf(value, dimData) / measureData.getMeaNum();
		} else {
			result = exactIndexOf(value, dimData);
		}
		return result;
	}

	/**
	 * Column counterpart of expandRowValue; row headers lose MEASURES here, and column headers
	 * already lost it in the caller.
	 */
	private void expandColValue(MDADSContext ctx, String dimensions, String value, int dimIndexCol, String[] realdsStrArr) {
		removeMeasuresDim(ctx.rowDimData);
		String[] colDimValues = ctx.colDimData.getValues();
		String[] dimensionArr = dimensions.split(",");
		int index = -1;
		for (int i = 0; i < colDimValues.length; i++) {
			if (colDimValues[i].startsWith(value + ",")) {
				String s = colDimValues[i].replace(value + ",", "");
				if (s.length() > 0 && !s.startsWith(",")) {
					return;
				}
				index = i;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		Element root = ctx.getDoc().getRootElement();
		Element colDimsNode = root.element("colDims");
		// With subtotals shown the column header becomes the parent's subtotal and its cells are
		// cleared in every row; "left" moves the insert point past it. Otherwise the header and
		// its column are removed.
		if ("yes".equalsIgnoreCase(colDimsNode.attributeValue("showStat"))) {
			String indexColDimValue = ctx.colDimData.getValues()[index];
			indexColDimValue = indexColDimValue.replace(value, value + " 合计");
			ctx.colDimData.getValues()[index] = indexColDimValue;
			Object[][][] data = ctx.measureData.getData();
			for (int i = 0; i < data.length; i++) {
				for (int k = 0; k < ctx.measureData.getMeaNum(); k++) {
					data[i][index][k] = "";
				}
			}
			if ("left".equalsIgnoreCase(colDimsNode.attributeValue("statPosition"))) {
				index++;
			}
		} else {
			ctx.colDimData.delRow(index);
			ctx.measureData.delCol(index);
		}
		// 多行插入，注意维值、度量数据同步插入
		List<String> insertColValue = new ArrayList<String>();
		String separatorStr = repeatSeparator(ctx.colDimData.getDims().split(",").length - dimensionArr.length, "");
		insertColValue.add(dimensions + repeatMarker(ctx.colDimData.getDims().split(",").length - dimensionArr.length));
		int[] rowIndexes = columnIndexes(realdsStrArr[0], ctx.rowDimData.getDims());
		int[] colIndexes = columnIndexes(realdsStrArr[0], dimensions);
		int[] measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
		for (int i = 1; i < realdsStrArr.length; i++) {
			String colValue = valuesAt(realdsStrArr[i], colIndexes) + separatorStr;
			if (colValue.startsWith(value + ",") && !insertColValue.contains(colValue)) {
				insertColValue.add(colValue);
			}
		}
		Sort sort = new Sort();
		String fieldsName = aliasedOrderFields(dimensionArr[dimensionArr.length - 1]);
		String dataTypes = dataTypeString(fieldsName);
		String orderTypes = orderTypeString(fieldsName);
		String[] sortedColValue = sort.execute(insertColValue.toArray(new String[insertColValue.size()]),
				dimensionArr[dimensionArr.length - 1], dataTypes, orderTypes);
		String[] insertColValueArr = new String[sortedColValue.length - 1];
		System.arraycopy(sortedColValue, 1, insertColValueArr, 0, insertColValueArr.length);
		ctx.colDimData.insertRows(index, insertColValueArr);
		ctx.colDimData.setLength(ctx.colDimData.getLength());
		// One empty column per inserted header is added to every data row.
		Object[][][] insertData = new Object[ctx.measureData.getData().length][][];
		for (int i = 0; i < insertData.length; i++) {
			insertData[i] = MDAUtil.<Object> getArray2Instance(insertColValueArr.length, ctx.measureData.getMeaNum(),
					"");
		}
		ctx.measureData.insertCols(index, insertData);
		String[] rowDims = ctx.rowDimData.getDims().split(",");
		// Fills the children from results grouped by each leading part of the row dims and the
		// expanded dims.
		for (int i = 0; i < rowDims.length; i++) {
			String newRowDims = MDAUtil.array2String(rowDims, 0, i + 1, ",");
			realdsStrArr = cachedDimSubtotal(newRowDims, dimensions, ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], newRowDims);
			colIndexes = columnIndexes(realdsStrArr[0], dimensions);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			String rowSeparator = repeatSeparator(rowDims.length - 1 - i, "");
			for (int j = 1; j < realdsStrArr.length; j++) {
				String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + rowSeparator;
				String colValue = valuesAt(realdsStrArr[j], colIndexes) + separatorStr;
				if (colValue.startsWith(value + ",")) {
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int x = exactIndexOf(rowValue, ctx.rowDimData);
					int y = exactIndexOf(colValue, ctx.colDimData);
					if (x >= 0 && y >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		// Row total: grouped by the expanded dims alone and written into the last row.
		if (rowTotalShown) {
			realdsStrArr = cachedDimSubtotal("", dimensions, ctx);
			rowIndexes = columnIndexes(realdsStrArr[0], ctx.rowDimData.getDims());
			colIndexes = columnIndexes(realdsStrArr[0], dimensions);
			measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
			for (int j = 1; j < realdsStrArr.length; j++) {
				String colValue = valuesAt(realdsStrArr[j], colIndexes) + separatorStr;
				if (colValue.startsWith(value + ",")) {
					String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
					int x = ctx.rowDimData.getValues().length - 1;
					int y = exactIndexOf(colValue, ctx.colDimData);
					if (x >= 0 && y >= 0) {
						Object[] data_x_y = ctx.measureData.getData()[x][y];
						for (int z = 0; z < data_x_y.length; z++) {
							data_x_y[z] = measureValue[z];
						}
					}
				}
			}
		}
		// Reuses the parent's column subtotal from subtotalCache, under the key form
		// queryColStatData stores, only when it was queried before; the subtotal column sits just
		// before the children with "left" and just after them otherwise.
		if (colStatShown) {
			String parentDimensions = dimensions.substring(0, dimensions.lastIndexOf(","));
			String[] parentDimensionArr = parentDimensions.split(",");
			realdsStrArr = subtotalCache.get(ctx.rowDimData.getDims() + "," + parentDimensions + ","
					+ ctx.colDimData.getCollationMap().get(parentDimensionArr[parentDimensionArr.length - 1]));
			if (realdsStrArr != null) {
				rowIndexes = columnIndexes(realdsStrArr[0], ctx.rowDimData.getDims());
				colIndexes = columnIndexes(realdsStrArr[0], parentDimensions);
				measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
				for (int j = 1; j < realdsStrArr.length; j++) {
					String rowValue = valuesAt(realdsStrArr[j], rowIndexes);
					String colValue = valuesAt(realdsStrArr[j], colIndexes);
					if (colValue.equals(value)) {
						String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
						int x = exactIndexOf(rowValue, ctx.rowDimData);
						int y = "left".equalsIgnoreCase(colDimsNode.attributeValue("statPosition")) ? index - 1 : index + insertColValueArr.length;
						if (x >= 0 && y >= 0) {
							Object[] data_x_y = ctx.measureData.getData()[x][y];
							for (int z = 0; z < data_x_y.length; z++) {
								data_x_y[z] = measureValue[z];
							}
						}
					}
				}
			}
		}
		// Row subtotal cells of the new columns, from results grouped by each non-last leading
		// part of the row dims with that level's collation.
		if (rowStatShown) {
			for (int i = 0; i < rowDims.length - 1; i++) {
				String newRowDims = MDAUtil.array2String(rowDims, 0, i + 1, ",");
				String collation = ctx.rowDimData.getCollationMap().get(rowDims[i]);
				realdsStrArr = cachedCollationSubtotal(newRowDims, dimensions, collation, ctx);
				rowIndexes = columnIndexes(realdsStrArr[0], newRowDims);
				colIndexes = columnIndexes(realdsStrArr[0], dimensions);
				measureIndexes = columnIndexes(realdsStrArr[0], ctx.measureData.getMeasures());
				String rowSeparator = repeatSeparator(rowDims.length - 1 - i, "");
				for (int j = 1; j < realdsStrArr.length; j++) {
					String rowValue = valuesAt(realdsStrArr[j], rowIndexes) + " 合计" + rowSeparator;
					String colValue = valuesAt(realdsStrArr[j], colIndexes) + separatorStr;
					if (colValue.startsWith(value + ",")) {
						String[] measureValue = valuesAt(realdsStrArr[j], measureIndexes).split(",");
						int x = exactIndexOf(rowValue, ctx.rowDimData);
						int y = exactIndexOf(colValue, ctx.colDimData);
						if (x >= 0 && y >= 0) {
							Object[] data_x_y = ctx.measureData.getData()[x][y];
							for (int z = 0; z < data_x_y.length; z++) {
								data_x_y[z] = measureValue[z];
							}
						}
					}
				}
			}
		}
		// Cross subtotals are recomputed with "" as separator, matching the stripped headers.
		addCrossSubtotals(root, ctx, "");
	}

	/**
	 * Applies one collation to every measure, e.g. meaNum 3 and "sum" give "sum,sum,sum", and
	 * caches under "rowDims,colDims,collation", the key form the subtotal queries of addStats
	 * store, so their results are reused.
	 */
	private String[] cachedCollationSubtotal(String rowDims, String colDims, String collation, MDADSContext ctx) {
		String key = rowDims + "," + colDims + "," + collation;
		String[] result = subtotalCache.get(key);
		if (result == null) {
			String measures = ctx.measureData.getMeasures();
			String collations = "";
			for (int i = 0; i < ctx.measureData.getMeaNum(); i++) {
				collations += collation;
				if (i < ctx.measureData.getMeaNum() - 1) {
					collations += ",";
				}
			}
			result = subtotalData(rowDims, colDims, measures, collations, ctx);
			subtotalCache.put(key, result);
		}
		return result;
	}

	/**
	 * Emits the grid as a flat list of cells, row by row: for each column level, one blank corner
	 * cell per row level and then that level's segment of every column header; then for each row,
	 * its header segments followed by its data2 values. The second argument to getCellData is 0
	 * for corner cells, 1 for column headers, 2 for row headers and 3 for data.
	 */
	@Override
	protected JSONObject getTileData(Command command, MDADSContext ctx) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		String[] rowDims = MDAUtil.replaceDispValue(ctx.rowDimData.getDims(), ctx).split(",");
		String[] colDims = MDAUtil.replaceDispValue(ctx.colDimData.getDims(), ctx).split(",");
		String[] colDimValues = ctx.colDimData.getValues();
		byte[] colCellTypes = new byte[colDimValues.length];
		for (int i = 0; i < colDims.length; i++) {
			for (int j = 0; j < rowDims.length; j++) {
				jsonArray.put(MDAUtil.getCellData("", 0, "", (byte) 0));
			}

			for (int j = 0; j < colDimValues.length; j++) {
				// The limit keeps any extra commas in the last segment, so each header yields one
				// segment per level.
				String value = colDimValues[j].split(",", colDims.length)[i];

				// Column types: 2 for " 合计", 3 for " 总计", 0 for another non-empty value; an empty
				// segment keeps the type of the same column from the level above, so cells under a
				// subtotal header stay marked.
				if (value.endsWith(" 合计")) {
					colCellTypes[j] = 2;
				}else if (value.endsWith(" 总计")) {
					colCellTypes[j] = 3;
				}else if(!value.equals("")){
					colCellTypes[j] = 0;
				}

				jsonArray.put(MDAUtil.getCellData(colDimValues[j].split(",",colDims.length)[i], 1,
																									colDims[i], colCellTypes[j]));
			}
		}
		List<String> mesureNames = Arrays.asList(ctx.measureData.getMeasures().split(","));
		byte[] cellTypes = new byte[rowDims.length];
		for (int i = 0; i < ctx.rowDimData.getLength(); i++) {
			String[] rowHeaderValues = ctx.rowDimData.getValues()[i].split(",", rowDims.length);
			for (int j = 0; j < rowDims.length; j++) {
				// Row types: 3 and 2 as for columns; a plain value takes 1, or from the third
				// level on the non-1 type of the level before; empty segments and measure names
				// take the type of the level before.
				if (rowHeaderValues[j].endsWith(" 总计")) {
					cellTypes[j] = 3;
				}else if (rowHeaderValues[j].endsWith(" 合计")) {
					cellTypes[j] = 2;
				}else if(!rowHeaderValues[j].equals("") && !mesureNames.contains(rowHeaderValues[j]) &&
						!mesureNames.contains(rowHeaderValues[j])){
		                if(j > 1 && cellTypes[j - 1] != 1){
		                	cellTypes[j] = cellTypes[j - 1];
		                }else{
		                	cellTypes[j] = 1;
	                	}
				}else{
					cellTypes[j] = cellTypes[j - 1];
				}
				jsonArray.put(MDAUtil.getCellData(rowHeaderValues[j], 2, rowDims[j], cellTypes[j]));		
			}
			for (int j = 0; j < colDimValues.length; j++) {
				byte type = -1;
				// A data cell is a total when its column or its row's last level is a total, else
				// a subtotal when either is one, else 1.
				if (colCellTypes[j] == 3 || cellTypes[cellTypes.length - 1] == 3) {
					type = 3;
				}else if (colCellTypes[j] == 2 || cellTypes[cellTypes.length - 1] == 2) {
					type = 2;
				}else{
					type = 1;
				}
				// With several measures the title is the row header's last segment, which is the
				// measure name when measures are on rows; otherwise it is the single measure name.
				String title = ctx.measureData.getMeasures().contains(",") ? rowHeaderValues[rowHeaderValues.length - 1] : ctx.measureData.getMeasures();
				jsonArray.put(MDAUtil.getCellData(ctx.measureData.getData2()[i][j], 3, title, type));
			}
		}
		return new JSONObject().put("data", jsonArray);
	}
}
