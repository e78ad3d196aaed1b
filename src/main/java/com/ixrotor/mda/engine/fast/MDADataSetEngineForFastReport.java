/*
 * Turns a fast report's query result into a grid of row headers and measure cells, and serves
 * tiles, sizes, chart data and drill requests from that grid. queryData keys each CSV line by its
 * group values plus its row number, builds the measure cells, adds heading, subtotal and total
 * rows, and caches the full view; sortData repeats that build with another order. The collapse and
 * expand handlers rebuild the view from that cache or from fullRowValues and data2. The marker <->
 * pads the fields after a subtotal or total label, and >-< marks headings and repeated values;
 * both become empty before display. queryData must run first.
 */
package com.ixrotor.mda.engine.fast;

import com.ixrotor.csv.CSVUtils;
import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.MDADSContext;
import com.ixrotor.mda.data.DataCreatorFactory;
import com.ixrotor.mda.data.IDataCreator;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilderFactory;
import com.ixrotor.mda.datasetconfigbuilder.fast.DataSetConfigBuilderForFastReport;
import com.ixrotor.mda.domain.Command;
import com.ixrotor.mda.engine.MDADSEngine;
import com.ixrotor.mda.utils.MDAUtil;
import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;
import com.ixrotor.ngr.data.HLDataSetConfig;
import com.ixrotor.sort.Sort;
import com.ixrotor.utils.FunctionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps per-report state between calls: the raw lines, the builder and config made by queryData,
 * the cached full view, and the view currently drilled. Each handler reads fields that an earlier
 * call filled.
 */
public class MDADataSetEngineForFastReport extends MDADSEngine {
	/**
	 * Set by queryData from the factory. Several methods cast it to
	 * DataSetConfigBuilderForFastReport, so they depend on queryData having stored a builder of
	 * that type.
	 */
	private DataSetConfigBuilder				dataSetConfigBuilder	 = null;
	/**
	 * Built by queryData from the document and custom map; its limit becomes -1 for the
	 * sele_unlimited key before any data is created.
	 */
	private HLDataSetConfig						hlDataSetConfig			 = null;
	private String[] originalData	 = null;
	/**
	 * Full row headers saved by the last queryData, with repeated group values intact and markers
	 * already emptied. collAll, expaAll and expa rebuild from these, and fillLastDimDataMaps reads
	 * them.
	 */
	private HeaderStructure cachedRowDimData = new HeaderStructure();
	/**
	 * Holds only data2 of the full view. Its rows line up index for index with cachedRowDimData
	 * values.
	 */
	private DataStructure cachedMeasureData = new DataStructure();
	/**
	 * True when the data creator returned nothing or only the title line; queryData then builds a
	 * single placeholder row, and getMetadata leaves that row out of xsize.
	 */
	private boolean hasNoData = false;
	/**
	 * The view's row values before groupStyle "2" blanks repeated group values. The drill handlers
	 * find a group's rows by their leading values, so they read these.
	 */
	private String[] fullRowValues = null;
	/**
	 * The rows as queryData or sortData with no drill in force leaves them, with the measure data,
	 * which the drill handlers do not change. Statistics reads this view, so the chart stays that
	 * of the undrilled report.
	 */
	private MDADSContext undrilledView = null;

	/**
	 * Rebuilds the view from originalData in the same steps as queryData, but keeps the row dims
	 * and the measure metadata that are already in ctx. The first &-part of the order names orders
	 * the rows; when it is empty, the row keys are sorted as plain text.
	 */
	@Override
	protected JSONObject sortData(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		Element root = ctx.getDoc().getRootElement();
		String[] dsStrArr = new String[originalData.length];
		System.arraycopy(originalData, 0, dsStrArr, 0, dsStrArr.length);
		// The limit -1 keeps empty parts. The first part orders the rows; the second part is
		// passed to emptyColDimValues, which ignores it.
		String[] orderNamesArr = command.getOrderFieldsNames().split("&", -1);
		ctx.rowDimData.setValues(sortDimValues(dsStrArr, orderNamesArr.length > 0 ? orderNamesArr[0] : "", ctx));
		ctx.colDimData.setValues(emptyColDimValues(dsStrArr, orderNamesArr.length > 1 ? orderNamesArr[1] : "", ctx));
		ctx.measureData.setData(buildMeasureData(dsStrArr, ctx));
		// groupStyle 2 puts a heading row above each group unless subtotals go before the groups.
		// Heading rows carry null measures, which the totals and subtotals skip when they
		// aggregate.
		if ("2".equals(root.elementText("groupStyle")) && !"1".equals(root.elementText("statPosition"))) {
			addGroupSubtotals(ctx);
		}
		// The total row is appended before the subtotal passes, so it sums only detail rows and
		// ends the list; each subtotal pass then closes its last group when it reaches that row.
		appendStatRow(root, ctx, hlDataSetConfig);
		applyStatPositionRows(root, ctx);
		// Detail rows are dropped after every subtotal pass and before initColDimAndData, which
		// sizes data2 from the reduced row count.
		hideDetailRows(root, ctx);
		initColDimAndData(ctx);
		// Captured after markers become empty but before repeated values are blanked, so the drill
		// handlers can match a row by its full leading values.
		fullRowValues = MDAUtil.replaceString(MDAUtil.replaceString(
		        ctx.rowDimData.getValues().clone(), ">-<", ""), "<->", "");
		if ("2".equals(root.elementText("groupStyle"))) {
			// The length passed here counts only the group fields; the last dim is $$rowno and is
			// never blanked.
			fillRepeatedDims(ctx.rowDimData.getValues(),
			        CSVUtils.splitCSV(ctx.rowDimData.getDims(), true).length - 1);
		}
		// A heading such as East,>-<,>-< becomes East,, and a padded subtotal such as East
		// 合计,<->,<-> becomes East 合计,, with the same number of fields.
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), ">-<", ""));
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), "<->", ""));
		ctx.colDimData.setValues(MDAUtil.replaceString(ctx.colDimData.getValues(), "<->", ""));
		// After a collAll the rows are built at the collapsed level, so a drill is still in force.
		if (ctx.rowDimData.getDims().equals(buildGroupDims(root))) {
			keepUndrilledView(ctx);
		}
		state.put("STATE", 200);
		return state;
	}

	/**
	 * Copies the dims and a clone of the row values into a fresh context on the same document.
	 * Later in-place blanking of ctx values, as done by setRowDimValues, therefore does not reach
	 * this view.
	 */
	private void keepUndrilledView(MDADSContext ctx) {
		undrilledView = new MDADSContext(ctx.getDoc());
		undrilledView.rowDimData.setDims(ctx.rowDimData.getDims());
		undrilledView.rowDimData.setValues(ctx.rowDimData.getValues().clone());
		undrilledView.measureData.setMeasures(ctx.measureData.getMeasures());
		undrilledView.measureData.setData(ctx.measureData.getData());
	}

	/**
	 * xsize is the row count plus the header depth; colDimData dims hold one MEASURES entry per
	 * level. ysize is the measure count plus the group dims, because the -1 drops $$rowno. With 10
	 * rows, a depth of 2, 3 measures and dims Region,City,$$rowno, the size is 12 by 5.
	 */
	@Override
	protected JSONObject getMetadata(Command com, MDADSContext ctx) throws JSONException {
		JSONObject jo = new JSONObject();
		try {
			JSONObject size = new JSONObject();
			int xsize = ctx.rowDimData.getLength()
			        + CSVUtils.splitCSV(ctx.colDimData.getDims(), true).length;
			// The placeholder row that queryData adds for an empty result is not counted.
			if (hasNoData)
				xsize--;
			int ysize = (ctx.measureData.getMeaNum()
			        + CSVUtils.splitCSV(ctx.rowDimData.getDims(), true).length - 1);
			size.put("xsize", xsize);
			size.put("ysize", ysize);
			jo.put("size", size);
		} catch (JSONException e) {
			// A failure while building the size is printed, and the object is returned without a
			// size entry.
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	protected JSONObject getStatistics(Command command, MDADSContext ctx) throws JSONException {
		// The ctx argument is replaced, so the chart always reads the view saved by
		// keepUndrilledView and not the drilled one.
		ctx = undrilledView;
		JSONObject jo = new JSONObject();
		Element root = ctx.getDoc().getRootElement();
		List<Element> groupFields = root.element("groupFields").elements("field");

		List<Element> selectFields = ((DataSetConfigBuilderForFastReport) dataSetConfigBuilder)
		        .getFieldsFromSelectFields(root.element("selectFields"));
		// Only fields whose targetFlag is exactly "false" take part in the chart, both among group
		// fields and among select fields.
		List<Element> tl = new ArrayList<Element>();
		for (Element e : groupFields) {
			if ("false".equals(e.attributeValue("targetFlag"))) {
				tl.add(e);
			}

		}
		groupFields = tl;
		tl = new ArrayList<Element>();
		for (Element e : selectFields) {
			if ("false".equals(e.attributeValue("targetFlag"))) {
				tl.add(e);
			}

		}
		selectFields = tl;

		String categoryFieldName = "";
		String cateFieldnamesAndTypes = "";
		JSONObject categoryJSON = null;
		String seryFieldNames = "";
		String seryAlias = "";
		String seryFieldNamesAndTypes = "";
		JSONObject seryJSON = null;
		String statFields = "";
		String statAlias = "";
		String defaultSeryField = "";
		String defaultCategoryField = "";
		String defaultStatField = "";

		// Every branch fills the same output keys. seryFieldNames and seryAlias end with the
		// literal 其他字段, which stands for the choice where the measures themselves become the
		// series.
		if (groupFields.size() > 1) {
			// 横向维数多于一个：第一个横向维为category,其余的为sery,选取第一个关注指标作为图表指标。
			Element firstField = groupFields.get(0);
			categoryFieldName = firstField.attributeValue("name");
			cateFieldnamesAndTypes = firstField.attributeValue("name") + ","
			        + firstField.attributeValue("title") + ","
			        + firstField.attributeValue("dataType");
			for (int i = 1; i < groupFields.size(); i++) {
				Element otherField = groupFields.get(i);
				seryFieldNames += otherField.attributeValue("name") + ",";
				seryAlias += otherField.attributeValue("title") + ",";
				seryFieldNamesAndTypes += otherField.attributeValue("name") + ","
				        + otherField.attributeValue("title") + ","
				        + otherField.attributeValue("dataType") + ";";
			}
			seryFieldNames += "其他字段";
			seryAlias += "其他字段";
			seryFieldNamesAndTypes += "其他字段";
			defaultSeryField = groupFields.get(1).attributeValue("title");
			defaultCategoryField = groupFields.get(0).attributeValue("title");
			// Holds the first measure's title and statExp joined by a comma;
			// buildSeryJsonFromRowDims later reads only the part before the comma.
			defaultStatField = selectFields.get(0).attributeValue("title") + ","
			        + selectFields.get(0).attributeValue("statExp");
			// When 其他字段 is chosen, the command is rewritten to the default category, and each
			// measure becomes a series whose values come from that category's subtotal rows.
			if ("其他字段".equals(command.getSeryField())) {
				command.setCategoryField(defaultCategoryField);
				command.setSeryField("其他字段");
				command.setStatFieldAndExp("统计值");
				categoryJSON = buildCategoryJson(ctx, command.getCategoryField());
				seryJSON = buildSeryStatJsonFromRows(ctx, command.getCategoryField(),
				        command.getSeryField(), command.getStatFieldAndExp());
			} else {
				// statFields lists name-statExp pairs such as amt-sum,cnt-count, and statAlias
				// lists the same pairs by title; the trailing comma is then cut.
				for (Element field : selectFields) {
					statFields += field.attributeValue("name") + "-"
					        + field.attributeValue("statExp") + ",";
					statAlias += field.attributeValue("title") + "-"
					        + field.attributeValue("statExp") + ",";
				}
				statFields = statFields.substring(0, statFields.length() - 1);
				statAlias = statAlias.substring(0, statAlias.length() - 1);
				// Empty choices in the command are filled with the defaults, so the command that
				// comes back reflects the fields actually drawn.
				if (command.getSeryField() == null || "".equals(command.getSeryField()))
					command.setSeryField(defaultSeryField);
				if (command.getCategoryField() == null || "".equals(command.getCategoryField()))
					command.setCategoryField(defaultCategoryField);
				if (command.getStatFieldAndExp() == null
				        || "".equals(command.getStatFieldAndExp()))
					command.setStatFieldAndExp(defaultStatField);
				categoryJSON = buildCategoryJson(ctx, command.getCategoryField());
				// Here the series values come from the rows whose series column carries a subtotal
				// label, taking the chosen measure from each.
				seryJSON = buildSeryJsonFromRowDims(ctx, command.getCategoryField(),
				        command.getSeryField(), command.getStatFieldAndExp());
			}

		} else if (groupFields.size() == 1) {
			// 横向维数只有一个:使用 “其他字段” 作为系列，该横向维作为category。
			Element firstField = groupFields.get(0);
			categoryFieldName = firstField.attributeValue("name");
			cateFieldnamesAndTypes = firstField.attributeValue("name") + ","
			        + firstField.attributeValue("title") + ","
			        + firstField.attributeValue("dataType");
			seryFieldNames += "其他字段";
			seryAlias += "其他字段";
			defaultSeryField = "其他字段";
			defaultCategoryField = groupFields.get(0).attributeValue("title");
			// With one group field, the command's choices are overwritten whatever was requested.
			command.setCategoryField(defaultCategoryField);
			command.setSeryField("其他字段");
			command.setStatFieldAndExp("统计值");
			categoryJSON = buildCategoryJson(ctx, command.getCategoryField());
			seryJSON = buildSeryStatJsonFromRows(ctx, command.getCategoryField(),
			        command.getSeryField(), command.getStatFieldAndExp());
		} else {
			// 横向维数为零：第一个指标为category，其余的指标为系列。
			Element firstField = selectFields.get(0);
			categoryFieldName = firstField.attributeValue("name");
			cateFieldnamesAndTypes = firstField.attributeValue("name") + ","
			        + firstField.attributeValue("title") + ","
			        + firstField.attributeValue("dataType");
			seryFieldNames += "其他字段";
			seryAlias += "其他字段";
			// Measures after the first become series. The ";" and "," separators go only between
			// entries, so nothing trailing needs cutting.
			for (int i = 1; i < selectFields.size(); i++) {
				Element otherField = selectFields.get(i);
				seryFieldNamesAndTypes += otherField.attributeValue("name") + ","
				        + otherField.attributeValue("title") + ","
				        + otherField.attributeValue("dataType");
				statFields += otherField.attributeValue("name") + "-"
				        + otherField.attributeValue("statExp");
				if (i < selectFields.size() - 1) {
					seryFieldNamesAndTypes += ";";
					statFields += ",";
				}
			}
			// In this branch the category field is set from the field's name, while the other
			// branches use its title.
			defaultCategoryField = firstField.attributeValue("name");
			command.setCategoryField(defaultCategoryField);
			command.setSeryField("其他字段");
			command.setStatFieldAndExp("统计值");
			// Both builders read the measure cells directly, because there is no group column to
			// take subtotal rows from.
			categoryJSON = buildCategoryFromMeasures(ctx, command.getCategoryField());
			seryJSON = buildSeryFromMeasures(ctx, command.getCategoryField(),
			        command.getSeryField(), command.getStatFieldAndExp());
		}
		// seryFieldNamesAndTypes holds name,title,dataType triples separated by ";".
		jo.put("categoryFieldName", categoryFieldName);
		jo.put("cateFieldnamesAndTypes", cateFieldnamesAndTypes);
		jo.put("categoryJSON", categoryJSON);
		jo.put("seryFieldNames", seryFieldNames);
		jo.put("seryAlias", seryAlias);
		jo.put("seryFieldNamesAndTypes", seryFieldNamesAndTypes);
		jo.put("seryJSON", seryJSON);
		jo.put("statFields", statFields);
		jo.put("statAlias", statAlias);
		return jo;
	}

	/**
	 * Builds one segment per measure after the first: its title, then its value in every row. For
	 * example, measures "A,B,C" over 2 rows give "B,b1,b2;C,c1,c2"; a single measure gives "".
	 */
	private JSONObject buildSeryFromMeasures(MDADSContext ctx, String categoryName,
	        String seryName, String stat) throws JSONException {
		/**
		 * 构建系列
		 */
		JSONObject jo = new JSONObject();
		String[] seryNameValueArr = CSVUtils.splitCSV(ctx.measureData.getMeasures(), true); // 维数中的系列数组
		Object[][][] data = ctx.measureData.getData(); // 系列数据
		StringBuilder sb = new StringBuilder();
		// The loop starts at 1 because measure 0 serves as the category in
		// buildCategoryFromMeasures.
		for (int i = 1; i < seryNameValueArr.length; i++) {
			sb.append(seryNameValueArr[i] + ",");
			for (int index = 0; index < data.length; index++) {
				sb.append(data[index][0][i] + ",");
			}
			if (sb.charAt(sb.length() - 1) == ',')
				sb.replace(sb.length() - 1, sb.length(), ";");
		}
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ';')
			sb.deleteCharAt(sb.length() - 1);
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Collects the first measure of every row, in row order, so position k lines up with the k-th
	 * value of each series from buildSeryFromMeasures. The field name passed in plays no part.
	 */
	private JSONObject buildCategoryFromMeasures(MDADSContext ctx, String categoryFieldName)
	        throws JSONException {
		int categoryFieldIndex = 0;
		Object[][][] data = ctx.measureData.getData(); // 系列数据
		List<Object> categoryValue = new ArrayList<Object>();
		for (int i = 0; i < data.length; i++) {
			categoryValue.add(data[i][0][categoryFieldIndex]);
		}
		JSONObject jo = new JSONObject();
		jo.put("category", MDAUtil.list2String(categoryValue, ","));
		return jo;
	}

	/**
	 * Turns the measure values of the category's subtotal rows into lines of measure title,
	 * category value and value. For example, a row East 合计 with measures Sales 10 and Cost 3 gives
	 * Sales,East,10 and Cost,East,3, and buildSeryJson then pivots these lines.
	 */
	private JSONObject buildSeryStatJsonFromRows(MDADSContext ctx, String categoryName,
	        String seryName, String stat) throws JSONException {
		/**
		 * 构建其他字段
		 */
		String rowDims = ctx.rowDimData.getDims(); // 行维
		String[] rowDimValues = ctx.rowDimData.getValues(); // 行维数据
		Object[][][] statData = ctx.measureData.getData(); // 系列数据
		String[] seryNameValueArr = CSVUtils.splitCSV(ctx.measureData.getMeasures(), true); // 维数中的系列数组

		int categoryNameIndex = indexOfColumn(rowDims, categoryName);// 分类列索引
		List<String> statisticValue = new ArrayList<String>();// 统计数据，第一个数组格式为seryName,categoryName,statexp
		// The title line names the three columns, so buildSeryJson can find the series and
		// category columns by name.
		statisticValue.add(seryName + "," + categoryName + "," + stat);// 添加第一行
		for (int s = 0; s < seryNameValueArr.length; s++) {
			for (int i = 0; i < rowDimValues.length; i++) {
				String[] rowDimValueIArr = CSVUtils.splitCSV(rowDimValues[i], true);
				// statData[i] is read for rowDimValues[i]; this relies on row headers and measure
				// rows being kept index for index by every step that builds the view.
				if (rowDimValueIArr[categoryNameIndex].contains(" 合计")) {
					statisticValue.add(seryNameValueArr[s] + ","
					        + rowDimValueIArr[categoryNameIndex].replaceAll(" 合计", "") + ","
					        + statData[i][0][s]);
				}
			}
		}
		String[] statisticValueArr = statisticValue
		        .toArray(new String[statisticValue.size()]);
		return buildSeryJson(statisticValueArr, seryName, categoryName);
	}

	/**
	 * Joins the keys of the config's sum-column map with commas, in the map's iteration order.
	 */
	private String joinSumColumns(HLDataSetConfig hldsc) {
		Set<String> sumColKeys = hldsc.getSumCols().keySet();
		StringBuilder sb = new StringBuilder();
		for (String key : sumColKeys) {
			sb.append(key + ",");
		}
		if (sb.charAt(sb.length() - 1) == ',')
			sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * The category list is the de-suffixed subtotal values of the named column, in row order.
	 */
	private JSONObject buildCategoryJson(MDADSContext ctx, String name) throws JSONException {
		JSONObject jo = new JSONObject();
		List<String> categoryValues = collectSubtotalValues(ctx, name);
		jo.put("category", MDAUtil.list2String(categoryValues, ","));
		return jo;
	}

	/**
	 * Collects the values of the named column from rows where that column carries a subtotal
	 * label, with the label removed: East 合计 gives East. Rows below a subtotal that repeat the
	 * label would add duplicates, but each group has one subtotal row.
	 */
	private List<String> collectSubtotalValues(MDADSContext ctx, String name) {
		String rowDims = ctx.rowDimData.getDims(); // 行维
		String[] values = ctx.rowDimData.getValues(); // 行维数据
		int index = indexOfColumn(rowDims, name);// 系列或分类列索引
		List<String> categoryValue = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			String[] v = CSVUtils.splitCSV(values[i], false);
			if (v[index].contains(" 合计")) {
				categoryValue.add(v[index].replaceAll(" 合计", ""));
			}
		}
		return categoryValue;
	}

	/**
	 * Pivots lines of series,category,value into one segment per series. The lines Sales,East,10,
	 * Sales,West,5 and Cost,East,3 give Sales,10,5;Cost,3,0, with 0 for a pair that has no line.
	 * Series and categories keep the order of their first appearance.
	 */
	private JSONObject buildSeryJson(String[] dsArr, String seryField, String categoryField)
	        throws JSONException {
		JSONObject jo = new JSONObject();
		StringBuilder sb = new StringBuilder();
		List<String> seryNameValue = distinctColumnValues(dsArr, seryField);
		List<String> categoryValue = distinctColumnValues(dsArr, categoryField);
		// 遍历系列维数值
		for (String name : seryNameValue) {
			sb.append(name + ",");
			// 遍历分类维
			for (String cate : categoryValue) {
				// 遍历所有数据
				String statValue = "0";// 统计值
				// 寻找name,cate,的行
				for (int i = 1; i < dsArr.length; i++) {
					// The pair is found by a text search for the series, category and a comma, and
					// the first line that matches is used.
					if (dsArr[i].contains(name + "," + cate + ",")) {
						statValue = CSVUtils.splitCSV(dsArr[i], true)[2];
						if (statValue == null || "null".equals(statValue)
						        || "".equals(statValue))
							statValue = "0";
						break;
					}
				}
				sb.append(statValue + ",");
			}
			if (sb.length() > 1 && sb.charAt(sb.length() - 1) == ',')
				sb.replace(sb.length() - 1, sb.length(), ";");
		}
		if (sb.length() > 1 && sb.charAt(sb.length() - 1) == ';')
			sb.deleteCharAt(sb.length() - 1);
		jo.put("sery", sb.toString());
		return jo;
	}

	/**
	 * Builds series lines from rows whose series column carries a subtotal label, using the chosen
	 * measure. With dims Region,City,$$rowno and series City, the filled row East,Beijing 合计,
	 * gives the line Beijing,East,value.
	 */
	private JSONObject buildSeryJsonFromRowDims(MDADSContext ctx, String categoryName,
	        String seryName, String statNameAndExp) throws JSONException {
		String rowDims = ctx.rowDimData.getDims(); // 行维
		String[] rowDimValues = ctx.rowDimData.getValues(); // 行维数据
		// A copy is filled so that ctx keeps its blanks. Each empty field takes the value of the
		// row above, working top-down so runs of blanks resolve: "East,X" followed by ",Y" becomes
		// "East,Y". The blanks after a subtotal or total label stay empty.
		String[] newRowDimValues = new String[rowDimValues.length];
		System.arraycopy(rowDimValues, 0, newRowDimValues, 0, newRowDimValues.length);
		for (int i = 1; i < newRowDimValues.length; i++) {
			String[] dimValueIArr = CSVUtils.splitCSV(newRowDimValues[i], true);
			for (int j = 0; j < dimValueIArr.length; j++) {
				if (dimValueIArr[j].contains(" 合计") || dimValueIArr[j].contains(" 总计"))
					break;
				if ("".equals(dimValueIArr[j]))
					dimValueIArr[j] = CSVUtils.splitCSV(newRowDimValues[i - 1], true)[j];
			}
			newRowDimValues[i] = MDAUtil.array2String(dimValueIArr, ",");
		}
		Object[][][] statData = ctx.measureData.getData(); // 统计值数据
		int categoryNameIndex = indexOfColumn(rowDims, categoryName);// 分类列索引
		int seryNameIndex = indexOfColumn(rowDims, seryName);// 系列列索引
		// A choice such as Amount,sum yields Amount, which is then looked up among the measure
		// titles.
		String statName = CSVUtils.splitCSV(statNameAndExp, false)[0];// 获取统计名
		int statNameIndex = indexOfColumn(ctx.measureData.getMeasures(), statName);// 统计值列索引
		List<String> statisticValue = new ArrayList<String>();// 统计数据，第一个数组格式为seryName,categoryName,statexp
		statisticValue.add(seryName + "," + categoryName + "," + statName);// 添加第一行

		for (int i = 0; i < newRowDimValues.length; i++) {
			String[] rowDimValueIArr = CSVUtils.splitCSV(newRowDimValues[i], true);
			if (rowDimValueIArr[seryNameIndex].contains(" 合计")) {
				statisticValue
				        .add(rowDimValueIArr[seryNameIndex].replaceAll(" 合计", "") + ","
				                + rowDimValueIArr[categoryNameIndex].replaceAll(" 合计", "")
				                + "," + statData[i][0][statNameIndex]);
			}
		}
		String[] statisticValueArr = statisticValue
		        .toArray(new String[statisticValue.size()]);
		return buildSeryJson(statisticValueArr, seryName, categoryName);

	}

	@Override
	protected JSONObject queryData(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		Element root = ctx.getDoc().getRootElement();
		// The group field list is read before pruning; after the loop, the document keeps only
		// group fields whose targetFlag is "false".
		List<Element> groupFields = root.element("groupFields").elements("field");

		// Called for its effect on the document: select fields whose targetFlag is not "false" are
		// removed, including those nested in folders.
		getFieldsFromSelectFieldsWithoutTarget(root.element("selectFields"));
		for (Element e : groupFields) {
			if ("false".equals(e.attributeValue("targetFlag"))) {
				continue;
			} else {
				root.element("groupFields").remove(e);
			}
		}
		dataSetConfigBuilder = DataSetConfigBuilderFactory.getInstance(ctx.getDoc());
		hlDataSetConfig = dataSetConfigBuilder.build(ctx.getDoc(), ctx.getCustomMap());
		if ("sele_unlimited".equals(command.getKey())) {
			// A limit of -1 is set on the config before the data is created.
			hlDataSetConfig.setLimit(-1);
		}
		ctx.setFiledDispValue(dataSetConfigBuilder.getDispValueMap());
		ctx.setFieldTypeMap(dataSetConfigBuilder.getDataTypeMap());
		// Maps field names to titles, for the fields whose title the builder already knows as an
		// alias.
		Map<String, String> fieldAlias = buildFieldAliasMap(
		        dataSetConfigBuilder.getFieldAliasMap(), root);

		IDataCreator dataCreator = DataCreatorFactory.newDataCreator();
		ctx.rowDimData.setDims(buildGroupDims(root));
		// The dims are set before createData, which receives ctx.
		originalData = dataCreator.createData(ctx, hlDataSetConfig, null,
		        dataSetConfigBuilder.getNullValueMap(), fieldAlias);
		byte FUNCTION_ID = 29;
		hasNoData = false;
		// More than one line means at least one record besides the titles. When function 29 is
		// reported available and the line count reaches the builder's maximum, STATE 201 with
		// WARNING 2 is returned and ctx is left unbuilt.
		if (originalData != null && originalData.length > 1) {
			if (FunctionUtils.isAvailable((short) FUNCTION_ID)
			        && originalData.length >= dataSetConfigBuilder.getMaxRecordCount()) {// 达到最大记录数时返回警告
				state.put("STATE", 201);
				state.put("WARNING", 2);
				return state;
			}
		} else {
			hasNoData = true;
		}

		String dsStrArr[] = null;

		// The placeholder keeps the titles and adds one row with a single space in every column,
		// so three columns give " , , ". The later steps then have one row to work on.
		if (hasNoData) {
			dsStrArr = new String[2];
			dsStrArr[0] = originalData[0];
			dsStrArr[1] = "";
			int width = CSVUtils.splitCSV(dsStrArr[0], true).length;
			for (int i = 0; i < width; i++) {
				dsStrArr[1] += " ";
				if (i < width - 1)
					dsStrArr[1] += ",";
			}
		} else {
			dsStrArr = new String[originalData.length];
			System.arraycopy(originalData, 0, dsStrArr, 0, dsStrArr.length);
		}
		String[] orderNamesArr = command.getOrderFieldsNames().split("&", -1);
		ctx.rowDimData.setDims(buildGroupDims(root));
		ctx.rowDimData.setValues(sortDimValues(dsStrArr,
		        orderNamesArr.length > 0 ? orderNamesArr[0] : "", ctx));
		// The length must be set before buildMeasureData, which sizes its rows from it.
		ctx.rowDimData.setLength(ctx.rowDimData.getValues().length);
		ctx.colDimData.setValues(emptyColDimValues(dsStrArr,
		        orderNamesArr.length > 1 ? orderNamesArr[1] : "", ctx));
		ctx.colDimData.setLength(ctx.colDimData.getValues().length);
		ctx.measureData.setDirection(command.getMesureDirection());
		// The collation map goes from field name to statExp. buildMeasureExps and
		// buildMeasureTypes reach it from each measure title through the builder's alias map, so
		// the lists line up with the measure titles.
		ctx.measureData.setCollationMap(buildStatExpMap(root));
		ctx.measureData.setMeasures(buildSelectTitles(root));
		ctx.measureData.setMeasuresExp(buildMeasureExps(ctx.measureData.getCollationMap(),
		        ctx.measureData.getMeasures()));
		ctx.measureData.setMeasuresType(buildMeasureTypes(
		        dataSetConfigBuilder.getDataTypeMap(), ctx.measureData.getMeasures()));
		ctx.measureData.setMeaNum(CSVUtils.splitCSV(ctx.measureData.getMeasures(), true).length);
		ctx.measureData.setData(buildMeasureData(dsStrArr, ctx));
		if ("2".equals(root.elementText("groupStyle"))
		        && !"1".equals(root.elementText("statPosition"))) {
			addGroupSubtotals(ctx);
		}
		// A placeholder row gets no total or subtotal rows.
		if (!hasNoData) {
			appendStatRow(root, ctx, hlDataSetConfig);
			applyStatPositionRows(root, ctx);
		}
		hideDetailRows(root, ctx);
		initColDimAndData(ctx);
		fullRowValues = MDAUtil.replaceString(MDAUtil.replaceString(
		        ctx.rowDimData.getValues().clone(), ">-<", ""), "<->", "");
		if ("2".equals(root.elementText("groupStyle"))) {
			fillRepeatedDims(ctx.rowDimData.getValues(),
			        CSVUtils.splitCSV(ctx.rowDimData.getDims(), true).length - 1);
		}
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), ">-<", ""));
		ctx.rowDimData.setValues(MDAUtil.replaceString(ctx.rowDimData.getValues(), "<->", ""));
		ctx.colDimData.setValues(MDAUtil.replaceString(ctx.colDimData.getValues(), "<->", ""));
		// The full view is cached for the collapse and expand handlers.
		cacheRowDimData(ctx);
		keepUndrilledView(ctx);
		ctx.lastDimDataMaps = new HashMap<String, Integer>();
		// The new map starts with every detail group prefix at state 0.
		fillLastDimDataMaps(ctx, 0);
		state.put("STATE", 200);
		return state;
	}

	/**
	 * Returns the select fields whose targetFlag is "false", in document order, and removes the
	 * other fields from the tree as it goes.
	 */
	public List<Element> getFieldsFromSelectFieldsWithoutTarget(Element node) {
		List<Element> result = new ArrayList<Element>();
		collectTargetFields(node, result);
		return result;
	}

	/**
	 * Descends through folder elements. Elements that are neither field nor folder are ignored,
	 * and a node without children adds nothing.
	 */
	private void collectTargetFields(Element node, List<Element> list) {
		List<Element> children = node.elements();
		if (children == null || children.size() == 0) {
			return;
		}
		for (Element child : children) {
			if ("field".equalsIgnoreCase(child.getName())) {
				if ("false".equals(child.attributeValue("targetFlag"))) {
					list.add(child);
				} else {
					node.remove(child);
				}
			} else if ("folder".equalsIgnoreCase(child.getName())) {
				collectTargetFields(child, list);
			}
		}
	}

	/**
	 * For each measure title, looks up the field name in the alias map and then its type code,
	 * joining the codes with commas. A title without an entry appends the text null, as
	 * StringBuilder does for a null value.
	 */
	private String buildMeasureTypes(Map<String, Integer> dataTypeMap, String measures) {
		StringBuilder result = new StringBuilder();
		String measureNames[] = CSVUtils.splitCSV(measures, true);
		for (int i = 0; i < measureNames.length; i++) {
			result.append(dataTypeMap.get(dataSetConfigBuilder.getAliasFieldMap().get(
			        measureNames[i])));
			if (i < measureNames.length - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * Reads the cached full view. Every row whose last field is all digits, which means a detail
	 * row, registers the text before its last comma: East,Beijing,17 gives the key East,Beijing.
	 * Subtotal, heading and total rows end with an empty field and are not registered.
	 */
	private void fillLastDimDataMaps(MDADSContext ctx, int state) {
		/**
		 * 用以表达多层数据区的最内层表示
		 */
		ctx.lastDimDataMaps.clear();
		for (int i = 0; i < cachedRowDimData.getLength(); i++) {
			String dimValue = cachedRowDimData.getValues()[i];
			String values[] = CSVUtils.splitCSV(dimValue, true);
			if (values[values.length - 1].matches("\\d+")
			        && dimValue.lastIndexOf(",") >= 0) {
				ctx.lastDimDataMaps.put(
				        dimValue.substring(0, dimValue.lastIndexOf(",")), state);
			}
		}
	}

	/**
	 * Replaces any earlier entry for the key with the new state.
	 */
	private void putLastDimData(MDADSContext ctx, String key, Integer value) {
		ctx.lastDimDataMaps.remove(key);
		ctx.lastDimDataMaps.put(key, value);
	}

	/**
	 * The row values are fullRowValues rather than ctx values, so the cache keeps the repeated
	 * group values that groupStyle 2 blanks in ctx.
	 */
	private void cacheRowDimData(MDADSContext ctx) {
		cachedRowDimData.setDims(ctx.rowDimData.getDims());
		cachedRowDimData.setValues(fullRowValues);
		cachedRowDimData.setLength(ctx.rowDimData.getLength());
		cachedMeasureData.setData2(ctx.measureData.getData2());
	}

	/**
	 * Gives number for type codes up to 7 and string otherwise, one for each order name. A name
	 * missing from the alias map is used as the field name itself.
	 */
	private String buildOrderDataTypes(String orderAliasNames) {
		String result = "";
		String orderAliasNamesArr[] = CSVUtils.splitCSV(orderAliasNames, true);
		Map<String, Integer> dataTypes = dataSetConfigBuilder.getDataTypeMap();
		for (int i = 0; i < orderAliasNamesArr.length; i++) {
			String name = dataSetConfigBuilder.getAliasFieldMap().get(orderAliasNamesArr[i]);
			if (name == null)
				name = orderAliasNamesArr[i];
			int type = dataTypes.get(name);
			if (type <= 7) {
				result += "number";
			} else {
				result += "string";
			}
			if (i < orderAliasNamesArr.length - 1) {
				result += ",";
			}

		}
		return result;
	}

	/**
	 * Keys are field names and values are titles. A field appears only if its title is among the
	 * values of the builder's alias map; group fields are added after select fields.
	 */
	private Map<String, String> buildFieldAliasMap(Map<String, String> fieldAlias, Element root) {
		Map<String, String> map = new HashMap<String, String>();
		Element selectFieldsNode = root.element("selectFields");
		List<Element> selectFields = ((DataSetConfigBuilderForFastReport) dataSetConfigBuilder)
		        .getFieldsFromSelectFields(selectFieldsNode);
		for (Element field : selectFields) {
			String title = field.attributeValue("title");
			if (fieldAlias.containsValue(title)) {
				map.put(field.attributeValue("name"), title);
			}
		}
		Element groupFiledsNode = root.element("groupFields");
		List<Element> groupFields = groupFiledsNode.elements("field");
		for (Element field : groupFields) {
			String title = field.attributeValue("title");
			if (fieldAlias.containsValue(title)) {
				map.put(field.attributeValue("name"), title);
			}
		}
		return map;
	}

	/**
	 * Keeps, keyed by title, the targetMap entries whose title belongs to a select field or a
	 * group field.
	 */
	private Map<String, String> buildTargetAliasMap(Map<String, String> targetMap, Element root) {
		Map<String, String> map = new HashMap<String, String>();
		Set<String> targetNames = targetMap.keySet();
		Element selectFieldsNode = root.element("selectFields");
		List<Element> selectFields = ((DataSetConfigBuilderForFastReport) dataSetConfigBuilder)
		        .getFieldsFromSelectFields(selectFieldsNode);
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
	 * Changes values in place and also returns the array. For each group column, every following
	 * row whose value is a prefix of the current key is marked >-<. With dimNo 0, the rows
	 * East,A,1, East,B,2 and West,A,3 become East,A,1, >-<,B,2 and West,A,3.
	 */
	private String[] fillRepeatedDims(String values[], int len) {
		String key = null;
		for (int dimNo = 0; dimNo < len; dimNo++) {
			for (int i = 0; i < values.length; i++) {
				String temp[] = CSVUtils.splitCSV(values[i], true);
				// Rows already marked never start a new run.
				if (">-<".equals(temp[dimNo]))// 若值为>-<，跳过本次循环
					continue;
				key = temp[dimNo];
				for (int j = i + 1; j < values.length; j++) {
					String temp2[] = CSVUtils.splitCSV(values[j], true);
					// A subtotal value such as East 合计 is not a prefix of East, so the run stops
					// before the subtotal row.
					if (temp2.length > dimNo && key.startsWith(temp2[dimNo])) {// 后面重复的行替换为>-<
						values[j] = replaceDimValue(values[j], dimNo, ">-<");
					} else {
						// The outer loop resumes at the first row that differed, which becomes the
						// next key.
						i = j - 1;
						key = CSVUtils.splitCSV(values[i + 1], true)[dimNo];
						break;
					}
				}
			}
		}
		return values;
	}

	/**
	 * Rewrites the row with field dimNo replaced by the given marker.
	 */
	private String replaceDimValue(String value, int dimNo, String specialStr) {
		String temp[] = CSVUtils.splitCSV(value, true);
		temp[dimNo] = specialStr;
		for (int i = 0; i < temp.length; i++) {
			value = MDAUtil.array2String(temp, null);
		}
		return value;
	}

	/**
	 * Number of header levels of the measures, set by initColDimAndData; getTileData uses it to
	 * seed its row indexes.
	 */
	private int measureDepth = 1;// 指标的维深度

	/**
	 * Sets the column dims to one MEASURES entry per level and the column values to the padded
	 * measure paths. It then copies each row's meaNum cells from data[x][0] into the
	 * two-dimensional data2 that the tiles and drill handlers read.
	 */
	private void initColDimAndData(MDAContext ctx) {
		MDADSContext dsctx = (MDADSContext) ctx;
		Element root = dsctx.getDoc().getRootElement();
		Element selectFieldsNode = root.element("selectFields");
		List<Element> fieldList = ((DataSetConfigBuilderForFastReport) dataSetConfigBuilder)
		        .getFieldsFromSelectFields(selectFieldsNode);
		List<String> list = getMeasureTitles(fieldList);
		String measureNamesArr[] = list.toArray(new String[list.size()]);
		measureDepth = maxDimDepth(list);
		// A depth of 2 gives MEASURES,MEASURES.
		ctx.colDimData.setDims("MEASURES" + repeatSeparator(measureDepth - 1, "MEASURES"));
		String tmpColDimArr[] = new String[measureNamesArr.length];
		System.arraycopy(measureNamesArr, 0, tmpColDimArr, 0, tmpColDimArr.length);
		ctx.colDimData.setValues(tmpColDimArr);
		Object data[][][] = ctx.measureData.getData();
		Object data2[][] = new Object[ctx.rowDimData.getLength()][ctx.colDimData.getLength()];
		int z = ctx.measureData.getMeaNum();
		for (int x = 0; x < data.length; x++) {
			System.arraycopy(data[x][0], 0, data2[x], 0, z);
		}
		ctx.measureData.setData2(data2);
	}

	/**
	 * Prefixes each field's title with the titles of the folders above it, up to the selectFields
	 * node: a field Q1 inside folder Sales gives Sales,Q1. The paths are then padded to one
	 * length.
	 */
	private List<String> getMeasureTitles(List<Element> fields) {
		List<String> result = new ArrayList<String>();
		for (Element field : fields) {
			String value = field.attributeValue("title");
			Element father = null;
			while (!"selectFields".equalsIgnoreCase((father = field.getParent()).getName())) {
				field = father;
				value = field.attributeValue("title") + "," + value;
			}
			result.add(value);
		}
		result = padMeasureTitles(result);
		return result;
	}

	/**
	 * Pads shorter paths with <-> fields up to the deepest path, so Count beside Sales,Q1 becomes
	 * Count,<->. After the marker becomes empty, getTileData shows Count at level 1 across both
	 * header rows.
	 */
	private List<String> padMeasureTitles(List<String> list) {
		List<String> result = new ArrayList<String>(list.size());
		int deepValue = maxDimDepth(list);
		for (String value : list) {
			int length = 0;
			if ((length = CSVUtils.splitCSV(value, true).length) < deepValue) {
				value = value + emptyDimSuffix(deepValue - length);
			}
			result.add(value);
		}
		return result;
	}

	/**
	 * Returns the largest field count among the values, or 0 for an empty list.
	 */
	private int maxDimDepth(List<String> list) {
		int result = 0;
		for (String value : list) {
			int length = 0;
			if ((length = CSVUtils.splitCSV(value, true).length) > result) {
				result = length;
			}
		}
		return result;
	}

	/**
	 * When showDetail is not yes, keeps only subtotal, total and heading rows, dropping their
	 * measure rows in step so the two arrays stay aligned.
	 */
	private void hideDetailRows(Element root, MDAContext ctx) {
		Element groupFieldsNode = root.element("groupFields");
		if (!"yes".equalsIgnoreCase(groupFieldsNode.attributeValue("showDetail"))) {
			String rowDimValues[] = ctx.rowDimData.getValues();
			Object data[][][] = ctx.measureData.getData();
			List<String> tempRowDimValues = new ArrayList<String>();
			List<Object[][]> tempData = new ArrayList<Object[][]>();
			for (int i = 0; i < rowDimValues.length; i++) {
				if (rowDimValues[i].contains(" 合计") || rowDimValues[i].contains(" 总计")
				        || rowDimValues[i].contains(">-<")) {
					tempRowDimValues.add(rowDimValues[i]);
					tempData.add(data[i]);
				}
			}
			ctx.rowDimData.setValues(tempRowDimValues.toArray(new String[tempRowDimValues
			        .size()]));
			ctx.rowDimData.setLength(tempRowDimValues.size());
			ctx.measureData.setData(tempData.toArray(new Object[tempData.size()][][]));
		}
	}

	/**
	 * Appends the total row when it applies and then resets the length, because the next steps
	 * read the row count from it.
	 */
	private void appendStatRow(Element root, MDAContext ctx, HLDataSetConfig hldsc) {
		appendStatRowIfNeeded(root, ctx, hldsc);
		ctx.rowDimData.setLength(ctx.rowDimData.getValues().length);
	}

	private void appendStatRowIfNeeded(Element root, MDAContext ctx, HLDataSetConfig hldsc) {
		// statPosition为1或者2,则插入总计行
		if ("1".equals(root.elementText("statPosition"))
		        || ("2".equals(root.elementText("statPosition")))) {
			appendTotalRow(ctx, hldsc);
		}
	}

	/**
	 * Appends one label, the first dim's name followed by 总计 and <-> for each remaining dim, so
	 * Region,City,$$rowno gives Region 总计,<->,<->. Its measures aggregate every row present at
	 * that point.
	 */
	private void appendTotalRow(MDAContext ctx, HLDataSetConfig hldsc) {
		// With no group fields the dims are only $$rowno, and no total row is added.
		if ("$$rowno".equals(ctx.rowDimData.getDims())) {
			// 当没有维数的时候，不添加合计行
			return;
		}
		String dimNames[] = CSVUtils.splitCSV(ctx.rowDimData.getDims(), true);
		ctx.rowDimData.insertRow(ctx.rowDimData.getLength(),
		        dimNames[0] + " 总计" + emptyDimSuffix(dimNames.length - 1));
		Object data[][] = buildTotalRow(ctx);
		ctx.measureData.insertRow(ctx.measureData.getData().length, data);
	}

	/**
	 * Builds a single row with one cell for each measure, each aggregated by that measure's
	 * collation and type code.
	 */
	private Object[][] buildTotalRow(MDAContext ctx) {
		String[] collations = CSVUtils.splitCSV(ctx.measureData.getMeasuresExp(), true);
		String[] dataTypes = CSVUtils.splitCSV(ctx.measureData.getMeasuresType(), true);
		Object data[][][] = ctx.measureData.getData();
		Object totalData[][] = new Object[1][ctx.measureData.getMeaNum()];
		for (int z = 0; z < ctx.measureData.getMeaNum(); z++) {
			fillTotalColumn(totalData, data, z, collations[z], Integer.parseInt(dataTypes[z]));
		}
		return totalData;
	}

	/**
	 * totalData has one row, so y is always 0. dcount counts distinct text forms, and count counts
	 * every non-null cell (null cells are the groupStyle 2 heading rows). sum starts at the first
	 * non-empty cell and skips null and ""; if adding throws, the total becomes the concatenated
	 * text of every cell. avg divides by the non-null cells, empty ones included: values 4 and 6
	 * plus one empty row give 10 divided by 3. For max and min, when
	 * every cell is empty, index stays on the last row and that empty value is the result. Any
	 * other collation, such as "no", gives "".
	 */
	private void fillTotalColumn(Object[][] totalData, Object data[][][], int z,
	        String collation, int dataType) {
		if ("dcount".equals(collation)) {
			List<String> li = null;
			for (int y = 0; y < totalData.length; y++) {
				li = new ArrayList<String>();
				for (int i = 0; i < data.length; i++) {
					if (data[i][y][z] != null && !li.contains(data[i][y][z])) {
						li.add("" + data[i][y][z]);
					}
				}
				totalData[y][z] = li.size();
			}
		} else if ("count".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = countCells(data, 0, data.length, y, z);
			}
		} else if ("sum".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				try {
					int index = data.length - 1;
					for (int i = 0; i < data.length; i++) {
						if (data[i][y][z] == null || "".equals(data[i][y][z])) {
							continue;
						} else {
							index = i;
							break;
						}
					}
					totalData[y][z] = data[index][y][z];
					for (int x = index + 1; x < data.length; x++) {
						if (data[x][y][z] == null || "".equals(data[x][y][z])) {
							continue;
						}
						totalData[y][z] = MDAUtil.sumData(
						        MDAUtil.getRealData(totalData[y][z], dataType),
						        MDAUtil.getRealData(data[x][y][z], dataType), dataType);
					}
				} catch (Exception e) {
					totalData[y][z] = "";
					for (int x = 0; x < data.length; x++) {
						totalData[y][z] = totalData[y][z].toString()
						        + data[x][y][z].toString();
					}
				}
			}
		} else if ("avg".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = 0;
				try {
					int index = data.length - 1;
					for (int i = 0; i < data.length; i++) {
						if (data[i][y][z] == null || "".equals(data[i][y][z])) {
							continue;
						} else {
							index = i;
							break;
						}
					}
					totalData[y][z] = data[index][y][z];
					for (int x = index + 1; x < data.length; x++) {
						if (data[x][y][z] == null || "".equals(data[x][y][z])) {
							continue;
						}
						totalData[y][z] = MDAUtil.sumData(
						        MDAUtil.getRealData(totalData[y][z], dataType),
						        MDAUtil.getRealData(data[x][y][z], dataType), dataType);
					}
					totalData[y][z] = MDAUtil.divideData(
					        MDAUtil.getRealData(totalData[y][z], dataType),
					        MDAUtil.getRealData(countCells(data, 0, data.length, y, z), dataType), dataType);
				} catch (Exception e) {
					System.err.println("字符串类型不能求平均值！" + e.getStackTrace());
				}
			}
		} else if ("max".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				int index = data.length - 1;
				for (int i = 0; i < data.length; i++) {
					if (data[i][y][z] == null || "".equals(data[i][y][z])) {
						continue;
					} else {
						index = i;
						break;
					}
				}
				totalData[y][z] = data[index][y][z];
				for (int x = index + 1; x < data.length; x++) {
					if (data[x][y][z] == null || "".equals(data[x][y][z])) {
						continue;
					} else {
						if (MDAUtil.compareData(
						        MDAUtil.getRealData(data[x][y][z], dataType),
						        MDAUtil.getRealData(totalData[y][z], dataType), dataType) > 0) {
							totalData[y][z] = MDAUtil.getRealData(data[x][y][z], dataType);
						}
					}
				}
			}
		} else if ("min".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				int index = data.length - 1;
				for (int i = 0; i < data.length; i++) {
					if (data[i][y][z] == null || "".equals(data[i][y][z])) {
						continue;
					} else {
						index = i;
						break;
					}
				}
				totalData[y][z] = data[index][y][z];
				for (int x = index + 1; x < data.length; x++) {
					if (data[x][y][z] == null || "".equals(data[x][y][z])) {
						continue;
					} else {
						if (MDAUtil.compareData(
						        MDAUtil.getRealData(data[x][y][z], dataType),
						        MDAUtil.getRealData(totalData[y][z], dataType), dataType) < 0) {
							totalData[y][z] = MDAUtil.getRealData(data[x][y][z], dataType);
						}
					}
				}
			}
		} else {
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = "";
			}
		}
	}

	/**
	 * Builds one row per column value, taking each record's measures into the row of its column
	 * key; a later record with the same key overwrites an earlier one, and a key not found goes to
	 * row 0.
	 */
	private Object[][] buildColMeasureData(MDAContext ctx, String[] dsStrArr) {
		Object data[][][] = ctx.measureData.getData();
		Object totalData[][] = new Object[data[0].length][data[0][0].length];
		for (int i = 0; i < totalData.length; i++) {
			for (int j = 0; j < totalData[i].length; j++) {
				totalData[i][j] = "";
			}
		}
		int colDimIndexs[] = indexesOfNames(dsStrArr[0], ctx.colDimData.getDims());
		int measureIndexs[] = indexesOfNames(dsStrArr[0], ctx.measureData.getMeasures());
		int rowCount = dsStrArr.length - 1;
		for (int i = 0; i < rowCount; i++) {
			String dsStr = dsStrArr[i + 1];
			String colDimValue = buildRowKey(dsStr, colDimIndexs);
			int colIndex = indexOfDimValue(colDimValue, ctx.colDimData);
			String values[] = CSVUtils.splitCSV(dsStr, true);
			for (int z = 0; z < ctx.measureData.getMeaNum(); z++) {
				String value = values[measureIndexs[z]];
				if (value != null) {
					totalData[colIndex][z] = value;
				}
			}
		}
		return totalData;
	}

	/**
	 * Resets the length after the subtotal pass, as appendStatRow does.
	 */
	private void applyStatPositionRows(Element root, MDAContext ctx) {
		applyStatPosition(root, ctx);
		ctx.rowDimData.setLength(ctx.rowDimData.getValues().length);
	}

	/**
	 * Status 1 puts subtotals before their groups and status 2 after them; any other status adds
	 * none.
	 */
	private void applyStatPosition(Element root, MDAContext ctx) {
		if ("1".equals(root.elementText("statPosition"))) {
			addSubtotalsBefore(ctx);
		} else if ("2".equals(root.elementText("statPosition"))) {
			addSubtotalsAfter(ctx);
		}
	}

	/**
	 * Makes one pass for each group column. Each pass walks the rows, and at every key change
	 * emits a subtotal label, the aggregate of the finished group and then that group's rows. For
	 * dimNo 0, the rows East,A,1, East,B,2, West,A,3 and the total row become East 合计, both East
	 * rows, West 合计, West,A,3 and the total row.
	 */
	private void addSubtotalsBefore(MDAContext ctx) {
		String[] dims = CSVUtils.splitCSV(ctx.rowDimData.getDims(), true);
		if (dims.length <= 1) {
			return;
		}
		String[] collations = CSVUtils.splitCSV(ctx.measureData.getMeasuresExp(), true);
		String[] dataTypes = CSVUtils.splitCSV(ctx.measureData.getMeasuresType(), true);
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String rowDimValues[] = ctx.rowDimData.getValues();
			List<String> rowDimValuesTemp = new ArrayList<String>();
			List<Object[][]> dataTemp = new ArrayList<Object[][]>();
			int index = 0;
			// Each pass reads the values and data left by the previous pass, so deeper passes see
			// the subtotal rows of the shallower ones.
			String subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
			for (int i = 0; i < rowDimValues.length; i++) {
				String value = rowDimValues[i];
				if (!value.contains(" 总计")) {
					if (!CSVUtils.splitCSV(value, true)[dimNo].equals(subtotalKey)) {
						// The marker moves inside the last field when that field is quoted.
						rowDimValuesTemp.add((formatDimPrefix(rowDimValues[i - 1], dimNo)
						        + " 合计").replace("\" 合计", " 合计\"")
						        + emptyDimSuffix(dims.length - dimNo - 1));
						dataTemp.add(aggregateRange(ctx.measureData.getData(), index, i,
						        collations, dataTypes));
						for (int x = index; x < i; x++) {
							rowDimValuesTemp.add(rowDimValues[x]);
							dataTemp.add(ctx.measureData.getData()[x]);
						}
						index = i;
						subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
						// The row that ended a group is read again, now as the first row of the
						// new group.
						i--;
					} else if ("<->".equals(subtotalKey) || ">-<".equals(subtotalKey)) {
						rowDimValuesTemp.add(value);
						dataTemp.add(ctx.measureData.getData()[i]);
						index = i + 1;
						subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
					}
				} else {
					rowDimValuesTemp.add((formatDimPrefix(rowDimValues[i - 1], dimNo)
					        + " 合计").replace("\" 合计", " 合计\"")
					        + emptyDimSuffix(dims.length - dimNo - 1));
					dataTemp.add(aggregateRange(ctx.measureData.getData(), index, i,
					        collations, dataTypes));
					for (int x = index; x < i; x++) {
						rowDimValuesTemp.add(rowDimValues[x]);
						dataTemp.add(ctx.measureData.getData()[x]);
					}
					rowDimValuesTemp.add(value);
					dataTemp.add(ctx.measureData.getData()[i]);
					break;
				}
			}
			// Without a total row, the last group is closed here.
			if (!rowDimValues[rowDimValues.length - 1].contains(" 总计")) {
				rowDimValuesTemp.add((formatDimPrefix(rowDimValues[rowDimValues.length - 1], dimNo)
				        + " 合计").replace("\" 合计", " 合计\"")
				        + emptyDimSuffix(dims.length - dimNo - 1));
				dataTemp.add(aggregateRange(ctx.measureData.getData(), index,
				        rowDimValues.length, collations, dataTypes));
				for (int x = index; x < rowDimValues.length; x++) {
					rowDimValuesTemp.add(rowDimValues[x]);
					dataTemp.add(ctx.measureData.getData()[x]);
				}
			}
			ctx.rowDimData.setValues(rowDimValuesTemp.toArray(new String[rowDimValuesTemp
			        .size()]));
			ctx.measureData
			        .setData(dataTemp.toArray(new Object[dataTemp.size()][][]));
		}
	}

	/**
	 * Works like addSubtotalsBefore but puts each subtotal row after its group. In a deeper pass
	 * the last group always ends at a shallower subtotal row, which closes it; only in pass 0 does
	 * the total row itself have to close the last group.
	 */
	private void addSubtotalsAfter(MDAContext ctx) {
		String[] dims = CSVUtils.splitCSV(ctx.rowDimData.getDims(), true);
		if (dims.length <= 1) {
			return;
		}
		String[] collations = CSVUtils.splitCSV(ctx.measureData.getMeasuresExp(), true);
		String[] dataTypes = CSVUtils.splitCSV(ctx.measureData.getMeasuresType(), true);
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String rowDimValues[] = ctx.rowDimData.getValues();
			List<String> rowDimValuesTemp = new ArrayList<String>();
			List<Object[][]> dataTemp = new ArrayList<Object[][]>();
			int index = 0;
			String subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
			for (int i = 0; i < rowDimValues.length; i++) {
				String value = rowDimValues[i];
				if (!value.contains(" 总计")) {
					if (CSVUtils.splitCSV(value, true)[dimNo].equals(subtotalKey)) {
						rowDimValuesTemp.add(value);
						dataTemp.add(ctx.measureData.getData()[i]);
						// A row keyed by <-> or >-< stands alone, and the next group starts after
						// it. On the last row a <-> key does not move the start, since no row
						// follows. Any other matching row stays in the current group.
						if (!"<->".equals(subtotalKey) || i >= rowDimValues.length - 1) {
							if (">-<".equals(subtotalKey)) {
							} else
								continue;
						}
						index = i + 1;
						subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
					} else {
						rowDimValuesTemp
						        .add((formatDimPrefix(rowDimValues[i - 1], dimNo)
						                + " 合计" + emptyDimSuffix(dims.length - dimNo - 1))
						                .replace("\" 合计", " 合计\""));
						dataTemp.add(aggregateRange(ctx.measureData.getData(), index, i,
						        collations, dataTypes));
						index = i;
						subtotalKey = CSVUtils.splitCSV(value, true)[dimNo];
						// The row that differed is read again as the first row of the new group.
						i--;
					}
				} else {
					if (dimNo == 0) {
						rowDimValuesTemp
						        .add((formatDimPrefix(rowDimValues[i - 1], dimNo)
						                + " 合计" + emptyDimSuffix(dims.length - dimNo - 1))
						                .replace("\" 合计", " 合计\""));
						dataTemp.add(aggregateRange(ctx.measureData.getData(), index, i,
						        collations, dataTypes));
					}
					rowDimValuesTemp.add(value);
					dataTemp.add(ctx.measureData.getData()[i]);
					break;
				}
			}
			// A last row ending in a padded label, whether subtotal or total, needs no closing
			// subtotal.
			if (!rowDimValues[rowDimValues.length - 1].contains("<->")) {
				rowDimValuesTemp.add((formatDimPrefix(rowDimValues[rowDimValues.length - 1], dimNo)
				        + " 合计" + emptyDimSuffix(dims.length - dimNo - 1))
				        .replace("\" 合计", " 合计\""));
				dataTemp.add(aggregateRange(ctx.measureData.getData(), index,
				        rowDimValues.length, collations, dataTypes));
			}
			ctx.rowDimData.setValues(rowDimValuesTemp.toArray(new String[rowDimValuesTemp
			        .size()]));
			ctx.measureData
			        .setData(dataTemp.toArray(new Object[dataTemp.size()][][]));
		}
	}

	/**
	 * Aggregates rows begin to end-1 into a single row of meaNum cells, one column at a time.
	 * Empty data gives an empty array.
	 */
	private Object[][] aggregateRange(Object data[][][], int begin, int end,
	        String collations[], String[] dataTypes) {
		if (data.length > 0 && data[0].length > 0) {
			Object totalData[][] = new Object[data[0].length][data[0][0].length];
			for (int z = 0; z < data[0][0].length; z++) {
				fillRangeColumn(totalData, data, z, collations[z], begin, end,
				        Integer.parseInt(dataTypes[z]));
			}
			return totalData;
		}
		return new Object[0][0];
	}

	/**
	 * Applies the same rules as fillTotalColumn over rows begin to end-1, with these differences:
	 * count counts non-null cells, so empty-string detail cells count and the null heading rows do
	 * not; the sum fallback skips nulls.
	 */
	private void fillRangeColumn(Object[][] totalData, Object data[][][], int z,
	        String collation, int begin, int end, int dataType) {
		if ("dcount".equals(collation)) {
			List<String> li = new ArrayList<String>();
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = 0;
				for (int x = begin; x < end; x++) {
					if (data[x][y][z] != null && !li.contains(data[x][y][z])) {
						li.add("" + data[x][y][z]);
						totalData[y][z] = Integer.parseInt(totalData[y][z].toString()) + 1;
					}
				}
			}
		} else if ("count".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = 0;
				for (int x = begin; x < end; x++) {
					if (data[x][y][z] != null) {
						totalData[y][z] = Integer.parseInt(totalData[y][z].toString()) + 1;
					}
				}
			}
		} else if ("sum".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				try {
					int index = end - 1;
					for (int i = begin; i < end; i++) {
						if (data[i][y][z] == null || "".equals(data[i][y][z])) {
							continue;
						} else {
							index = i;
							break;
						}
					}
					totalData[y][z] = data[index][y][z];
					for (int x = index + 1; x < end; x++) {
						if (data[x][y][z] == null || "".equals(data[x][y][z])) {
							continue;
						}
						totalData[y][z] = MDAUtil.sumData(
						        MDAUtil.getRealData(totalData[y][z], dataType),
						        MDAUtil.getRealData(data[x][y][z], dataType), dataType);
					}
				} catch (Exception e) {
					totalData[y][z] = "";
					for (int x = begin; x < end; x++) {
						if (data[x][y][z] != null)
							totalData[y][z] = totalData[y][z].toString()
							        + data[x][y][z].toString();
					}
				}
			}
		} else if ("avg".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = 0;
				try {
					int index = end - 1;
					for (int i = begin; i < end; i++) {
						if (data[i][y][z] == null || "".equals(data[i][y][z])) {
							continue;
						} else {
							index = i;
							break;
						}
					}
					totalData[y][z] = data[index][y][z];
					for (int x = index + 1; x < end; x++) {
						if (data[x][y][z] == null || "".equals(data[x][y][z])) {
							continue;
						}
						totalData[y][z] = MDAUtil.sumData(
						        MDAUtil.getRealData(totalData[y][z], dataType),
						        MDAUtil.getRealData(data[x][y][z], dataType), dataType);
					}
					totalData[y][z] = MDAUtil.divideData(
					        MDAUtil.getRealData(totalData[y][z], dataType), MDAUtil
					                .getRealData(countCells(data, begin, end, y, z), dataType), dataType);
				} catch (Exception e) {
					System.err.println("字符串类型不能求平均值！" + e.getStackTrace());
				}
			}
		} else if ("max".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				int index = end - 1;
				for (int i = begin; i < end; i++) {
					if (data[i][y][z] == null || "".equals(data[i][y][z])) {
						continue;
					} else {
						index = i;
						break;
					}
				}
				totalData[y][z] = data[index][y][z];
				for (int x = index + 1; x < end; x++) {
					if (data[x][y][z] == null || "".equals(data[x][y][z])) {
						continue;
					} else {
						if (MDAUtil.compareData(
						        MDAUtil.getRealData(data[x][y][z], dataType),
						        MDAUtil.getRealData(totalData[y][z], dataType), dataType) > 0) {
							totalData[y][z] = MDAUtil.getRealData(data[x][y][z], dataType);
						}
					}
				}
			}
		} else if ("min".equals(collation)) {
			for (int y = 0; y < totalData.length; y++) {
				int index = end - 1;
				for (int i = begin; i < end; i++) {
					if (data[i][y][z] == null || "".equals(data[i][y][z])) {
						continue;
					} else {
						index = i;
						break;
					}
				}
				totalData[y][z] = data[index][y][z];
				for (int x = index + 1; x < end; x++) {
					if (data[x][y][z] == null || "".equals(data[x][y][z])) {
						continue;
					} else {
						if (MDAUtil.compareData(
						        MDAUtil.getRealData(data[x][y][z], dataType),
						        MDAUtil.getRealData(totalData[y][z], dataType), dataType) < 0) {
							totalData[y][z] = MDAUtil.getRealData(data[x][y][z], dataType);
						}
					}
				}
			}
		} else {
			for (int y = 0; y < totalData.length; y++) {
				totalData[y][z] = "";
			}
		}
	}

	/**
	 * The non-null cells of rows begin to end-1.
	 */
	private int countCells(Object data[][][], int begin, int end, int y, int z) {
		int count = 0;
		for (int x = begin; x < end; x++) {
			if (data[x][y][z] != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * For n of 2, gives ,<->,<->. Subtotal and total labels use it to keep every row at the full
	 * field count.
	 */
	private String emptyDimSuffix(int n) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += ",<->";
		}
		return s;
	}

	/**
	 * For n of 2 with MEASURES, gives ,MEASURES,MEASURES; with >-<, it pads heading rows.
	 */
	private String repeatSeparator(int n, String separator) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += "," + separator;
		}
		return s;
	}

	/**
	 * Keeps fields 0 to dimNo, each passed through CSVUtils.format, and joins them with commas:
	 * East,A,1 at dimNo 1 gives East,A. Subtotal and heading labels are built from this prefix.
	 */
	private String formatDimPrefix(String value, int dimNo) {
		StringBuilder sb = new StringBuilder();
		String values[] = CSVUtils.splitCSV(value, true);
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
	 * Lists the titles of every child of groupFields and then $$rowno, such as
	 * Region,City,$$rowno. sortData compares the current dims with this to tell a collapsed view
	 * from the full one.
	 */
	private String buildGroupDims(Element root) {
		StringBuilder sb = new StringBuilder();
		Element groupFieldsNode = root.element("groupFields");
		List<Element> groupFields = groupFieldsNode.elements();
		for (int i = 0; i < groupFields.size(); i++) {
			Element field = groupFields.get(i);
			sb.append(field.attributeValue("title") + ",");
		}
		sb.append("$$rowno");
		return sb.toString();
	}

	/**
	 * Returns one key per record, made of its group values and ending with its row number, so keys
	 * stay distinct and detail rows end in digits. With order names given, Sort orders the records
	 * first; without them, the finished keys are sorted as text.
	 */
	private String[] sortDimValues(String dsStrArr[], String orderFieldsNames,
	        MDADSContext ctx) {
		if (orderFieldsNames != null && !"".equals(orderFieldsNames)) {
			Sort sort = new Sort();
			String dataTypes = buildOrderDataTypes(orderFieldsNames);
			String orderTypes = buildOrderTypes(orderFieldsNames);
			dsStrArr = sort.execute(dsStrArr, orderFieldsNames, dataTypes, orderTypes);
		}
		String dimNames = ctx.rowDimData.getDims();
		String[] values = new String[dsStrArr.length - 1];
		int[] indexs = indexesOfNames(dsStrArr[0], dimNames);
		int rowCount = values.length;
		for (int i = 0; i < rowCount; i++) {
			values[i] = buildRowKey(dsStrArr[i + 1], indexs);
		}
		if (orderFieldsNames == null || "".equals(orderFieldsNames)) {
			Arrays.sort(values);
		}
		return values;
	}

	/**
	 * Returns the alias map's value for a key equal to the whole input, or the input itself when
	 * no key matches.
	 */
	private String resolveOrderAlias(String orderFieldsNames) {
		String reslut = new String(orderFieldsNames);
		Map<String, String> aliasMap = dataSetConfigBuilder.getAliasFieldMap();
		Set<String> alias = aliasMap.keySet();
		for (String key : alias) {
			if (aliasMap.get(key) != null) {
				if (key.equals(reslut)) {
					reslut = aliasMap.get(key);
					break;
				}
			}
		}
		return reslut;
	}

	/**
	 * Gives one order type per order name, found through the alias map, joined with commas.
	 */
	private String buildOrderTypes(String orderFieldsNames) {
		String result = "";
		String[] orderNames = CSVUtils.splitCSV(orderFieldsNames, true);
		Map<String, String> orderTypes = dataSetConfigBuilder.getOrderTypeMap();
		for (int i = 0; i < orderNames.length; i++) {
			String name = dataSetConfigBuilder.getAliasFieldMap().get(orderNames[i]);
			result += orderTypes.get(name);
			if (i < orderNames.length - 1) {
				result += ",";
			}
		}
		return result;
	}

	/**
	 * Inserts above each group a heading row made of its prefix and >-< fields, with a measure row
	 * of nulls. For dims Region,City,$$rowno, pass 0 adds East,>-<,>-< above the East rows. A
	 * heading's >-< key makes deeper passes copy it on its own.
	 */
	private void addGroupSubtotals(MDAContext ctx) {
		String dims[] = CSVUtils.splitCSV(ctx.rowDimData.getDims(), true);
		if (dims.length <= 1) {
			return;
		}
		for (int dimNo = 0; dimNo < dims.length - 1; dimNo++) {
			String rowDimValues[] = ctx.rowDimData.getValues();
			List<String> rowDimValuesTemp = new ArrayList<String>();
			List<Object[][]> dataTemp = new ArrayList<Object[][]>();
			String dimName = dims[dimNo];
			int index = 0;
			String subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
			for (int i = 0; i < rowDimValues.length; i++) {
				String value = rowDimValues[i];
				if (!value.contains(" 总计")) {
					if (!CSVUtils.splitCSV(value, true)[dimNo].equals(subtotalKey)) {
						rowDimValuesTemp.add(formatDimPrefix(rowDimValues[i - 1], dimNo)
						        + repeatSeparator(dims.length - dimNo - 1, ">-<"));
						Object dt[][] = new Object[1][ctx.measureData.getMeaNum()];
						dataTemp.add(dt);
						for (int x = index; x < i; x++) {
							rowDimValuesTemp.add(rowDimValues[x]);
							dataTemp.add(ctx.measureData.getData()[x]);
						}
						index = i;
						subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
						i--;
					} else if (">-<".equals(subtotalKey)) {
						rowDimValuesTemp.add(value);
						dataTemp.add(ctx.measureData.getData()[i]);
						index = i + 1;
						subtotalKey = CSVUtils.splitCSV(rowDimValues[index], true)[dimNo];
					}
				} else {
					rowDimValuesTemp.add(formatDimPrefix(rowDimValues[i - 1], dimNo)
					        + repeatSeparator(dims.length - dimNo - 1, ">-<"));
					Object dt[][] = new Object[1][ctx.measureData.getMeaNum()];
					dataTemp.add(dt);
					for (int x = index; x < i; x++) {
						rowDimValuesTemp.add(rowDimValues[x]);
						dataTemp.add(ctx.measureData.getData()[x]);
					}
					rowDimValuesTemp.add(value);
					dataTemp.add(ctx.measureData.getData()[i]);
					break;
				}
			}
			if (!rowDimValues[rowDimValues.length - 1].contains(" 总计")) {
				rowDimValuesTemp.add(formatDimPrefix(rowDimValues[rowDimValues.length - 1],
				        dimNo) + repeatSeparator(dims.length - dimNo - 1, ">-<"));
				Object dt[][] = new Object[1][ctx.measureData.getMeaNum()];
				dataTemp.add(dt);
				for (int x = index; x < rowDimValues.length; x++) {
					rowDimValuesTemp.add(rowDimValues[x]);
					dataTemp.add(ctx.measureData.getData()[x]);
				}
			}
			ctx.rowDimData.setValues(rowDimValuesTemp.toArray(new String[rowDimValuesTemp
			        .size()]));
			ctx.measureData
			        .setData(dataTemp.toArray(new Object[dataTemp.size()][][]));
		}
	}

	/**
	 * Returns an empty array whatever the arguments; initColDimAndData later fills the column
	 * values with the measure paths.
	 */
	private String[] emptyColDimValues(String dsStrArr[], String orderFieldsNames,
	        MDAContext ctx) {
		return new String[0];
	}

	/**
	 * Maps each select field's name to its statExp, with an empty statExp turned into no; the
	 * aggregation gives "" for no.
	 */
	private Map<String, String> buildStatExpMap(Element root) {
		Map<String, String> result = new HashMap<String, String>();
		Element selectFieldsNode = root.element("selectFields");
		List<Element> selectFields = ((DataSetConfigBuilderForFastReport) dataSetConfigBuilder)
		        .getFieldsFromSelectFields(selectFieldsNode);
		for (Element field : selectFields) {
			String statExp = field.attributeValue("statExp");
			if ("".equals(statExp)) {
				statExp = "no";
			}
			String fieldName = field.attributeValue("name");
			result.put(fieldName, statExp);
		}
		return result;
	}

	/**
	 * The measure titles in document order; their count sets meaNum, and their order sets the
	 * order of the measure cells.
	 */
	private String buildSelectTitles(Element root) {
		StringBuilder result = new StringBuilder();
		Element statsNode = root.element("selectFields");
		List<Element> field = ((DataSetConfigBuilderForFastReport) dataSetConfigBuilder)
		        .getFieldsFromSelectFields(statsNode);
		for (int i = 0; i < field.size(); i++) {
			result.append(field.get(i).attributeValue("title"));
			if (i < field.size() - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * For each measure title, looks up the field name and then its statExp: the title Amount,
	 * named amt with sum, gives sum. A missing entry appends null, which the aggregation treats
	 * like no.
	 */
	private String buildMeasureExps(Map<String, String> measuresMap, String measures) {
		StringBuilder result = new StringBuilder();
		String[] measureNames = CSVUtils.splitCSV(measures, true);
		for (int i = 0; i < measureNames.length; i++) {
			result.append(measuresMap.get(dataSetConfigBuilder.getAliasFieldMap().get(
			        measureNames[i])));
			if (i < measureNames.length - 1) {
				result.append(",");
			}
		}
		return result.toString();
	}

	/**
	 * Matches names without regard to case and returns -1 when there is no match. When the list
	 * starts with $$rowno, that first column is never matched.
	 */
	private int indexOfColumn(String dsStr, String colName) {
		int index = -1;
		int start = 0;
		if (dsStr.startsWith("$$rowno")) {
			start = 1;
		}
		String[] colNames = CSVUtils.splitCSV(dsStr, true);
		for (int i = start; i < colNames.length; i++) {
			if (colName.equalsIgnoreCase(colNames[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * The distinct values of the named column, in order of first appearance; an unknown column
	 * gives an empty list.
	 */
	private List<String> distinctColumnValues(String dsStrArr[], String colName) {
		List<String> result = new ArrayList<String>();
		int index = indexOfColumn(dsStrArr[0], colName);
		if (index != -1) {
			for (int i = 1; i < dsStrArr.length; i++) {
				String value = CSVUtils.splitCSV(dsStrArr[i], true)[index];
				if (!result.contains(value)) {
					result.add(value);
				}
			}
		}
		return result;
	}

	/**
	 * Allocates one cell row per row header, starts every cell as "", and writes each record's
	 * measures into the row whose key equals the record's key. Each key is found by a linear
	 * search, and a key not found writes into row 0.
	 */
	private Object[][][] buildMeasureData(String dsStrArr[], MDAContext ctx) {
		HeaderStructure rowDimData = ctx.rowDimData;
		DataStructure measureData = ctx.measureData;
		int rowCount = dsStrArr.length - 1;
		int[] rowDimIndexs = indexesOfNames(dsStrArr[0], rowDimData.getDims());
		int measureIndexs[] = indexesOfNames(dsStrArr[0], measureData.getMeasures());
		Object[][][] data = new Object[rowDimData.getLength()][1][measureData.getMeaNum()];
		clearData(data);
		for (int i = 0; i < rowCount; i++) {
			String dsStr = dsStrArr[i + 1];
			String rowDimValue = buildRowKey(dsStr, rowDimIndexs);
			int rowIndex = indexOfDimValue(rowDimValue, rowDimData);
			String values[] = CSVUtils.splitCSV(dsStr, true);
			for (int z = 0; z < measureIndexs.length; z++) {
				Object value = values[measureIndexs[z]];
				if (value != null) {
					data[rowIndex][0][z] = value;
				}
			}
		}
		return data;
	}

	/**
	 * Starting cells at "" keeps null for the heading rows of addGroupSubtotals, which the
	 * aggregations and countCells skip.
	 */
	private void clearData(Object data[][][]) {
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				for (int k = 0; k < data[i][j].length; k++) {
					data[i][j][k] = "";
				}
			}
		}
	}

	/**
	 * One column index per name, -1 where the title line lacks the name.
	 */
	private int[] indexesOfNames(String dsStr, String names) {
		String dims[] = CSVUtils.splitCSV(names, true);
		int indexs[] = new int[dims.length];
		for (int i = 0; i < dims.length; i++) {
			indexs[i] = indexOfColumn(dsStr, dims[i]);
		}
		return indexs;
	}

	/**
	 * Joins the selected fields of a line with commas. A -1 index, which $$rowno gets, takes field
	 * 0, the row number, with no comma after it; the row number is the last dim, so keys end like
	 * East,A,17.
	 */
	private String buildRowKey(String dsStr, int indexs[]) {
		StringBuilder sb = new StringBuilder();
		String values[] = CSVUtils.splitCSV(dsStr, true);
		for (int i = 0; i < indexs.length; i++) {
			if (indexs[i] == -1) {
				sb.append(CSVUtils.format(values[0]));
			} else {
				sb.append(CSVUtils.format(values[indexs[i]]));
				if (i < indexs.length - 1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the first exact match, or 0 when none matches.
	 */
	private int indexOfDimValue(String dimValues, HeaderStructure dim) {
		String dimValuesStrArr[] = dim.getValues();
		for (int i = 0; i < dimValuesStrArr.length; i++) {
			if (dimValues.equals(dimValuesStrArr[i])) {
				return i;
			}
		}
		return 0;
	}

	public String[] getOriginalData() {
		return originalData;
	}

	/**
	 * Replaces the lines that the next sortData copies and orders.
	 */
	public void setOriginalData(String[] originalData) {
		this.originalData = originalData;
	}

	/**
	 * Collapses the whole view to the level named destDim, rebuilding it from the cached full
	 * view. The dims are cut to the group fields up to and including destDim plus $$rowno. At the
	 * innermost group level, every detail prefix is marked with state 1.
	 */
	@Override
	protected JSONObject collAllInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String destDim = command.getDimensions1();
		String cacheDims = cachedRowDimData.getDims();
		Element root = ctx.getDoc().getRootElement();
		String statPosition = root.elementText("statPosition");
		String[] dims = CSVUtils.splitCSV(cacheDims, false);
		StringBuilder buildDims = new StringBuilder();
		int index = appendDimsUpTo(destDim, dims, buildDims);
		List<String> collAllDimValues = new ArrayList<String>();
		List<Object[]> collAllStatValues = new ArrayList<Object[]>();
		collectAllRows(ctx, statPosition, dims, index, collAllDimValues, collAllStatValues);
		ctx.rowDimData.setDims(buildDims.toString());
		setRowDimValues(ctx, collAllDimValues);
		setMeasureData2(ctx, collAllStatValues);
		if (index == dims.length - 2)
			fillLastDimDataMaps(ctx, 1);
		state.put("STATE", 200);
		return state;
	}

	/**
	 * Appends dims up to and including destDim, then the last dim, and returns the position where
	 * it stopped: Region with Region,City,$$rowno gives Region,$$rowno and 0.
	 */
	private int appendDimsUpTo(String destDim, String[] dims, StringBuilder buildDims) {
		int index;
		for (index = 0; index < dims.length - 1; index++) {
			buildDims.append(dims[index]).append(",");
			if (destDim.equals(dims[index]))
				break;
		}
		buildDims.append(dims[dims.length - 1]);
		return index;
	}

	/**
	 * Takes one row per new prefix of fields 0 to index, adding the row's last field after the
	 * prefix. Subtotals deeper than the level and heading rows are skipped. Under status 1 or 2,
	 * each collapsed group row is paired with the measures of that group's subtotal at this level,
	 * and the total row keeps its own. Under status 0 it gets an empty measure row.
	 */
	private void collectAllRows(MDADSContext ctx, String statPosition, String[] dims, int index,
	        List<String> collAllDimValues, List<Object[]> collAllStatValues) {
		String standardValue = "";
		boolean showDetail = "yes".equalsIgnoreCase(ctx.getDoc().getRootElement().element("groupFields").attributeValue("showDetail"));
		for (int i = 0; i < cachedRowDimData.getLength(); i++) {
			String[] values = CSVUtils.splitCSV(cachedRowDimData.getValues()[i], true);
			if (!values[index + 1].contains(" 合计")
			        && !isHeadingRow(cachedRowDimData.getValues()[i])) {
				StringBuilder dimValues = new StringBuilder();
				for (int col = 0; col <= index; col++)
					dimValues.append(values[col]).append(",");
				// A row whose prefix matches the previous one belongs to a group already taken.
				boolean flag = standardValue.equals(dimValues.toString());
				standardValue = flag ? standardValue : dimValues.toString();
				dimValues.append(values[values.length - 1]);
				if ((!flag) && (values[index].equals("") || values[index].contains(" 合计")
				        || values[index].contains(" 总计") || values[values.length - 1].matches("\\d+"))) {
					// A labelled row with an empty last field is a subtotal or the total. The
					// total always enters with its measures; a subtotal's label enters only when
					// detail is hidden, since otherwise the group's first detail row supplies the
					// label.
					if (!values[index].equals("") && values[values.length - 1].equals("")) {
						if (values[index].contains(" 总计")) {
							collAllDimValues.add(dimValues.toString());
							collAllStatValues.add(cachedMeasureData.getData2()[i]);
						} else if (!showDetail) {
							collAllDimValues.add(dimValues.toString());
						}
					} else {
						collAllDimValues.add(dimValues.toString());
						if ("0".equals(statPosition))
							collAllStatValues.add(new Object[cachedMeasureData.getData2()[i].length]);
					}
					if (("1".equals(statPosition) || "2".equals(statPosition))
					        && (values[index].contains(" 合计") || values[index].equals("")))
						collAllStatValues.add(cachedMeasureData.getData2()[i]);
				}
			}
		}
	}

	/**
	 * Collapses one group, given by its leading values, at level destDim within the current view.
	 * Its rows are replaced by a single row: the values, one empty field per remaining group dim,
	 * and the last field of its first row. For example, East at Region with Region,City,$$rowno
	 * gives East,,1.
	 */
	@Override
	protected JSONObject collInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String comDims[] = CSVUtils.splitCSV(command.getDimensions1(), false);
		String destDim = comDims[comDims.length - 1];
		String dimValues = command.getValues();
		Element root = ctx.getDoc().getRootElement();
		String statPosition = root.elementText("statPosition");
		String[] dims = CSVUtils.splitCSV(ctx.rowDimData.getDims(), false);
		int index = indexOfDim(destDim, dims);
		List<String> collDimValues = new ArrayList<String>();
		List<Object[]> collStatValues = new ArrayList<Object[]>();
		collectRowsFor(ctx, dimValues, statPosition, dims, index, collDimValues, collStatValues);
		setRowDimValues(ctx, collDimValues);
		setMeasureData2(ctx, collStatValues);
		if (index == dims.length - 2)
			putLastDimData(ctx, dimValues, 1);
		state.put("STATE", 200);
		return state;
	}

	/**
	 * The list becomes the new fullRowValues, and ctx gets a copy; under groupStyle 2 that copy
	 * has its repeated values blanked in place.
	 */
	private void setRowDimValues(MDADSContext ctx, List<String> collFloorValues) {
		fullRowValues = collFloorValues.toArray(new String[collFloorValues.size()]);
		ctx.rowDimData.setValues(fullRowValues.clone());
		if ("2".equals(ctx.getDoc().getRootElement().elementText("groupStyle")))
			MDAUtil.replaceString(fillRepeatedDims(ctx.rowDimData.getValues(),
			        CSVUtils.splitCSV(ctx.rowDimData.getDims(), true).length - 1), ">-<", "");
		ctx.rowDimData.setLength(collFloorValues.size());
	}

	/**
	 * Rows outside the group keep their headers and measures. Within the group, one header is
	 * built, and its measures come from the group's subtotal row under status 1 or 2, or from an
	 * empty row under status 0. Because the group's rows are contiguous, header and measures stay
	 * aligned. When detail is shown, the header waits for a row with a row number.
	 */
	private void collectRowsFor(MDADSContext ctx, String dimValues, String statPosition,
	        String[] dims, int index, List<String> collFloorValues,
	        List<Object[]> collStatValues) {
		StringBuilder build = new StringBuilder();
		boolean showDetail = "yes".equalsIgnoreCase(ctx.getDoc().getRootElement().element("groupFields").attributeValue("showDetail"));
		for (int i = 0; i < ctx.rowDimData.getLength(); i++) {
			String value = fullRowValues[i];
			String[] values = CSVUtils.splitCSV(value, true);
			if (value.startsWith(dimValues)) {
				if (build.toString().equals("") && (!showDetail || !values[values.length - 1].equals(""))) {
					build.append(dimValues);
					for (int j = index; j < dims.length - 1; j++)
						build.append(",");
					build.append(values[values.length - 1]);
					collFloorValues.add(build.toString());
					if ("0".equals(statPosition))
						collStatValues.add(new Object[ctx.measureData.getData2()[i].length]);
				}
				// Both statPositions add only the measures of the prefix's " 合计" row.
				if (("1".equals(statPosition) || "2".equals(statPosition))
				        && value.startsWith(dimValues + " 合计"))
					collStatValues.add(ctx.measureData.getData2()[i]);
			} else {
				collFloorValues.add(value);
				collStatValues.add(ctx.measureData.getData2()[i]);
			}
		}
	}

	/**
	 * Heading rows, which groupStyle "2" puts above a group, end in an empty field as subtotal rows
	 * do, but carry no " 合计" or " 总计". Views collapsed or expanded to a group level leave them
	 * out.
	 */
	private boolean isHeadingRow(String value) {
		// East,, ends with a comma and has no label, so it is a heading; East 合计,, is not.
		return value.endsWith(",") && !value.contains(" 合计") && !value.contains(" 总计");
	}

	/**
	 * Searches the group dims only, so $$rowno or an unknown name gives -1.
	 */
	private int indexOfDim(String destDim, String[] dims) {
		int index = -1;
		for (int i = 0; i < dims.length - 1; i++) {
			if (destDim.equals(dims[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * With a destDim that is not a group dim, restores the full cached view and resets every
	 * detail prefix to state 0. Otherwise it runs collAll to that level, so expanding all to a
	 * level yields the same rows as collapsing all to it.
	 */
	@Override
	protected JSONObject expaAllInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String destDim = command.getDimensions2();
		String[] dims = CSVUtils.splitCSV(cachedRowDimData.getDims(), false);
		int index = indexOfDim(destDim, dims);
		if (index == -1) {
			fillLastDimDataMaps(ctx, 0);
			ctx.rowDimData.setDims(cachedRowDimData.getDims());
			setRowDimValues(ctx, Arrays.asList(cachedRowDimData.getValues()));
			ctx.measureData.setData2(cachedMeasureData.getData2());
		} else {
			String comm = "collAll;" + destDim;
			command = new Command(comm);
			collAllInstruction(command, ctx);
		}
		state.put("STATE", 200);
		return state;
	}

	/**
	 * Inserts destDim before the last dim when the current dims do not contain it, so
	 * Region,$$rowno with City gives Region,City,$$rowno. The check is a text search, and the text
	 * null is never added.
	 */
	private void addDimColumn(MDADSContext ctx, String destDim, String cacheDims) {
		if (!cacheDims.contains(destDim) && !destDim.equals("null"))
			ctx.rowDimData.setDims(cacheDims.substring(0, cacheDims.lastIndexOf(",") + 1)
			        + destDim + cacheDims.substring(cacheDims.lastIndexOf(",")));
	}

	private void setMeasureData2(MDADSContext ctx, List<Object[]> statValues) {
		ctx.measureData.setData2(statValues.toArray(new Object[statValues.size()][]));
	}

	/**
	 * Expands one collapsed group to level destDim. The rows for it come from the cached full view
	 * and replace the group's current row, and the other rows are padded to the widened dims. An
	 * index of -1 expands to full detail and marks the group with state 0.
	 */
	@Override
	protected JSONObject expaInstruction(Command command, MDADSContext ctx) throws JSONException {
		JSONObject state = new JSONObject();
		String dimValues = command.getValues();
		String destDim = command.getDimensions2();
		String cacheDims = ctx.rowDimData.getDims();
		Element root = ctx.getDoc().getRootElement();
		String statPosition = root.elementText("statPosition");
		addDimColumn(ctx, destDim, cacheDims);
		String[] dims = CSVUtils.splitCSV(cachedRowDimData.getDims(), false);
		int index = indexOfDim(destDim, dims);
		List<String> expaDimValues = new ArrayList<String>();
		List<Object[]> expaStatValues = new ArrayList<Object[]>();
		expandRowsFor(ctx, dimValues, statPosition, dims, index, expaDimValues, expaStatValues);
		List<String> values = new ArrayList<String>(Arrays.asList(fullRowValues));
		List<Object[]> measureValues = new ArrayList<Object[]>(
		        Arrays.asList(ctx.measureData.getData2()));
		mergeExpandedRows(ctx, dimValues, statPosition, expaDimValues, expaStatValues, values,
		        measureValues);
		setRowDimValues(ctx, values);
		setMeasureData2(ctx, measureValues);
		if (index == -1)
			putLastDimData(ctx, dimValues, 0);
		state.put("STATE", 201);
		return state;
	}

	/**
	 * Removes each current row that starts with dimValues, stepping back so the shifted row is
	 * read too. Other rows get empty fields before their last field up to the current dim count:
	 * West,3 becomes West,,3 under Region,City,$$rowno. The expanded rows then go in where the
	 * first removed row stood.
	 */
	private void mergeExpandedRows(MDADSContext ctx, String dimValues, String statPosition,
	        List<String> collFloorValues, List<Object[]> expaStatValues, List<String> values,
	        List<Object[]> measureValues) {
		// values内包含当前data区内容（未修改）
		int startIndex = 0;
		int len = 0;
		boolean flag = false;
		for (int i = 0; i < values.size(); i++) {
			// 移除需要展开的维值
			if (values.get(i).startsWith(dimValues)) {
				++len;
				flag = true;
				values.remove(i);
				measureValues.remove(i);
			} else {
				flag = false;
				// 用逗号补齐维值至当前行维长度
				int dimLen = CSVUtils.splitCSV(ctx.rowDimData.getDims(), false).length;
				String dimValue[] = CSVUtils.splitCSV(values.get(i), false);
				int minusValue = dimLen - dimValue.length;
				StringBuilder commaBuild = new StringBuilder();
				for (int j = 0; j < minusValue; j++)
					commaBuild.append(",");
				values.set(
				        i,
				        values.get(i).substring(0, values.get(i).lastIndexOf(","))
				                + commaBuild.toString()
				                + values.get(i).substring(values.get(i).lastIndexOf(",")));
			}
			if (flag && len == 1) {
				startIndex = i;
			}
			if (flag) {
				i--;
			}
		}
		values.addAll(startIndex, collFloorValues);
		measureValues.addAll(startIndex, expaStatValues);
	}

	/**
	 * At index -1, copies the group's cached rows and measures unchanged. Otherwise it builds one
	 * row per new prefix at that level, padded to the current dims and ending with the row's last
	 * field, and pairs it with the subtotal measures as collapse does. At the innermost level,
	 * each new prefix is marked with state 1.
	 */
	private void expandRowsFor(MDADSContext ctx, String dimValues, String statPosition,
	        String[] dims, int index, List<String> expaDimValues, List<Object[]> expaStatValues) {
		String standardValue = "";
		boolean showDetail = "yes".equalsIgnoreCase(ctx.getDoc().getRootElement().element("groupFields").attributeValue("showDetail"));
		for (int i = 0; i < cachedRowDimData.getLength(); i++) {
			String value = cachedRowDimData.getValues()[i];
			String[] values = CSVUtils.splitCSV(value, true);
			if (value.startsWith(dimValues) && (index == -1 || !isHeadingRow(value))) {
				if (index == -1) {
					expaDimValues.add(value);
					expaStatValues.add(cachedMeasureData.getData2()[i]);
				} else {
					StringBuilder buildDimValues = new StringBuilder();
					for (int col = 0; col <= index; col++)
						buildDimValues.append(values[col]).append(",");
					boolean flag = standardValue.equals(buildDimValues.toString());
					standardValue = flag ? standardValue : buildDimValues.toString();
					if (index == dims.length - 2 && !flag)
						putLastDimData(ctx, standardValue.substring(0,
						        standardValue.lastIndexOf(",")), 1);
					for (int pos = index + 1; pos < CSVUtils.splitCSV(ctx.rowDimData.getDims(),
					        false).length - 1; pos++)
						buildDimValues.append(",");
					buildDimValues.append(values[values.length - 1]);
					// The expanded group's own subtotal row keeps its label and measures.
					if (value.startsWith(dimValues + " 合计")) {
						expaDimValues.add(buildDimValues.toString());
						expaStatValues.add(cachedMeasureData.getData2()[i]);
					} else if (!flag
					        && (values[index].contains(" 合计") || values[values.length - 1]
					                .matches("\\d+"))) {
						if (!showDetail || !values[values.length - 1].equals("")) {
							expaDimValues.add(buildDimValues.toString());
							if ("0".equals(statPosition))
								expaStatValues.add(new Object[cachedMeasureData.getData2()[i].length]);
						}
						if (("1".equals(statPosition) || "2".equals(statPosition))
						        && values[index].contains(" 合计"))
							expaStatValues.add(cachedMeasureData.getData2()[i]);
					}
				}
			}
		}
	}

	/**
	 * Emits cells row by row into one array. It passes 0 for the row-dim names and 1 for the
	 * column titles in the header rows, then 2 for each row header and 3 for each measure cell. A
	 * null measure is sent as "".
	 */
	@Override
	protected JSONObject getTileData(Command command, MDADSContext ctx) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		String rowDims[] = MDAUtil.replaceDispValue(
		        ctx.rowDimData.getDims(), ctx).split(",");
		String colDims[] = MDAUtil.replaceDispValue(ctx.colDimData.getValues(), ctx);

		if (command.isNeedHeader()) {
			// One header row per measure level. An empty title at a level takes the nearest filled
			// level above it, with the level number lowered: Count, at level 1 shows Count with
			// level 1.
			for (int rowHeaderIndex = 0; rowHeaderIndex < colDims[0].split(",", -1).length; rowHeaderIndex++) {
				for (int i = 0; i < rowDims.length - 1; i++) {
					jsonArray.put(MDAUtil.getCellData(rowDims[i], 0,
					        rowDims[i], 0, (byte) 0, 1));
				}
				for (int i = 0; i < colDims.length; i++) {
					String[] values = colDims[i].split(",", -1);
					String value = values[rowHeaderIndex];
					int index = rowHeaderIndex;
					// 空值取上一级的非空值
					int dimLevel = rowHeaderIndex + 1;
					while (value.equals("")) {
						index--;
						value = values[index];
						dimLevel--;
					}
					jsonArray.put(MDAUtil.getCellData(value, 1, value,
					        0, (byte) 0, dimLevel));
				}
			}
		}

		// Each group column keeps a running index seeded at measureDepth-1. A new value raises it,
		// a repeat of the previous row's prefix reuses it, a subtotal sends its negative, and the
		// total sends -2.
		int valueIndexs[] = newIndexArray(rowDims.length - 1, measureDepth);
		byte[] cellTypes = new byte[rowDims.length - 1];
		String preRowHeaderValues[] = null;
		int valueIndex = 0;

		for (int i = 0; i < ctx.rowDimData.getLength(); i++) {
			// The limit keeps the row number and anything after it in the last part, so only group
			// fields are read as headers.
			String[] rowHeaderValues = ctx.rowDimData.getValues()[i].split(",", rowDims.length);
			for (int j = 0; j < rowDims.length - 1; j++) {
				if (rowHeaderValues[j].endsWith(" 合计")) {
					valueIndex = -valueIndexs[j];
					cellTypes[j] = 2;
				} else if (rowHeaderValues[j].endsWith(" 总计")) {
					valueIndex = -2;
					cellTypes[j] = 3;
				} else if (rowHeaderValues[j].equals("") && j != 0) {
					cellTypes[j] = cellTypes[j - 1];
					valueIndex = ++valueIndexs[j];
				} else if (preRowHeaderValues != null
				        && sameRowHeaderPrefix(rowHeaderValues, preRowHeaderValues, j)) {
					valueIndex = valueIndexs[j];
					cellTypes[j] = 1;
				} else {
					valueIndex = ++valueIndexs[j];
					cellTypes[j] = 1;
				}
				jsonArray.put(MDAUtil.getCellData(rowHeaderValues[j],
				        2, rowDims[j], valueIndex, cellTypes[j], 0));
			}
			// Measure cells take the index and cell type of the last group column, or type 1 when
			// there are no group fields.
			byte type = rowDims.length - 1 == 0 ? (byte) 1
			        : cellTypes[cellTypes.length - 1];
			for (int j = 0; j < colDims.length; j++) {
				String eachColDims[] = colDims[j].split(",");

				// 在此转化null为""
				Object value = ctx.measureData.getData2()[i][j] == null ? "" : ctx.measureData
				        .getData2()[i][j];
				jsonArray.put(MDAUtil.getCellData(value, 3,
				        eachColDims[eachColDims.length - 1], valueIndex, type, 0));
			}
			preRowHeaderValues = rowHeaderValues;
		}

		return new JSONObject().put("data", jsonArray);
	}

	/**
	 * Returns i entries, each colHeaderDeepth-1; with depth 1, the first new value in each column
	 * gets index 1.
	 */
	private int[] newIndexArray(int i, int colHeaderDeepth) {
		int r[] = new int[i];
		for (int j = 0; j < r.length; j++) {
			r[j] = colHeaderDeepth - 1;
		}
		return r;
	}

	/**
	 * True when fields 0 to index equal those of the previous row, that is, the row continues the
	 * same group at that level.
	 */
	private boolean sameRowHeaderPrefix(String[] rowHeaderValues, String[] preRowHeaderValues,
	        int index) {
		for (int i = index; i >= 0; i--) {
			if (!rowHeaderValues[i].equals(preRowHeaderValues[i]))
				return false;
		}
		return true;
	}
}
