package com.ixrotor.ngr.data;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Group;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.mda.utils.MDAUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 数据集处理类
 * (数据集过滤,分组汇总,分页处理)
 */
public class DataSetProcessor {
	/**
	 * 分隔符
	 */
	private String separator = "_|_";
	
	/**
	 * 数据集处理
	 * @param ctx
	 * @param ds
	 * @param config
	 * @param action 位标志 1:分页 2:过滤 4:分组汇总
	 * @return
	 */
	public DataSet porcess(Context ctx,DataSet ds,HLDataSetConfig config,int action){
		//首先为数据集  增加表达式计算列 
		ds = addExpressionColumns(ds, config);
		//然后过滤或者分组汇总
		DataSet retDS = null;
		// Bit 4 takes precedence: the filter is handed to groupSum only when bit 2 is also set, so
		// filtering and grouping happen in a single pass, and filterRows is not called in that
		// case.
		if((action & HLDataSetConfig.FLAG_AGGREGATE) != 0){
			retDS = groupSum(ds, config.getGroupCols(), config.getSumCols(), ((action & HLDataSetConfig.FLAG_FILTER) != 0) ? config.getFilter() : null, ctx,config.getDbType()); //分组
		}else if((action & HLDataSetConfig.FLAG_FILTER) != 0){
			retDS = filterRows(ds, config.getFilter(), ctx, config.getDbType());
		}
		
		//最后分页处理
		if((action & HLDataSetConfig.FLAG_PICK) != 0){
			// Paging applies to the filtered or grouped result when one exists, otherwise to the
			// dataset with its added expression columns.
			if(retDS != null){
				retDS = sliceRows(retDS, config.getBeginRow(),config.getEndRow()); 
			}else{
				retDS = sliceRows(ds, config.getBeginRow(),config.getEndRow()); 
			}
		}
		// If none of bits 1, 2 or 4 is set, this returns null, even though expression columns were
		// already computed.
		return retDS;
	}

	/**
	 * 为 待处理的数据集  添加 表达式计算列,以便后面的  分组汇总 或者 过滤处理.
	 * 规则  如果 当前列不存在 且 属于 分组列 或者 汇总列,则需要添加新列
	 * @param ds
	 * @param config
	 */
	private DataSet addExpressionColumns(DataSet ds, HLDataSetConfig config) {
		//待添加的 表达列 类型列表
		Map<String,Integer> targetExpMap = collectMissingColumnTypes(config,ds);
		// When nothing is missing, the input dataset itself is returned and no copy is made.
		if(targetExpMap.size() == 0){
			return ds;
		}
		//获取 表达式和 表达式包含的列索引数组 的映射。
		Map<String,List<Integer>> targetFieldIndexes = mapExpressionIndexes(targetExpMap,ds);
		//获取 表达式计算列和其所包含的列 的 类型映射
		Map<String,List<Integer>> targetFieldTypes = mapFieldTypes(targetFieldIndexes,ds);
		// The order matters. Columns must exist before types are set, and fillComputedValues finds
		// each target column by name through getColNo.
		DataSet nDs = new DataSet(ds.getDataSetName());
		addColumns(ds,nDs,targetExpMap);
		setColumnTypes(ds,nDs,targetExpMap);
		fillComputedValues(ds,nDs, targetFieldIndexes, targetFieldTypes);
		return nDs;
	}

	/**
	 * 设置新生成的数据集的列的类型
	 * @param ds 数据集
	 * @param nDs 新的数据集
	 * @param targetExpMap 表达列 和 表达列 对应的类型映射
	 */
	private void setColumnTypes(DataSet ds, DataSet nDs, Map<String, Integer> targetExpMap) {
		int[] oldColTypes = ds.getColType();
		// Expression types are appended in targetExpMap key order. addColumns iterates the same
		// map, so column order and type order line up only while the map is left unchanged in
		// between.
		int[] colTypes = new int[oldColTypes.length + targetExpMap.size()];
		System.arraycopy(oldColTypes, 0, colTypes, 0, oldColTypes.length);
		int index = oldColTypes.length;
		for (String targetExp : targetExpMap.keySet()) {
			// Every expression column needs an entry in config.getColTypes(). A null entry here
			// throws NullPointerException when it is unboxed to int.
			colTypes[index++] = targetExpMap.get(targetExp);
		}
		nDs.setColType(colTypes);
	}

	/**
	 *  计算所有表达计算列的值
	 * @param ds 数据集
	 * @param nDs 新的数据集
	 * @param targetFieldIndexes 表达列 和 表达列索引 映射表
	 * @param targetFieldTypes 表达列 和 表达列 包含的列 的类型映射表
	 */
	private void fillComputedValues(DataSet ds, DataSet nDs, Map<String, List<Integer>> targetFieldIndexes, Map<String, List<Integer>> targetFieldTypes) {
		// Row numbers for getData and setData start at 1, while the root group's getRow starts at
		// 0. That is why row i is read with getRow(i-1).
		Group group = ds.getRootGroup();
		//i代表行号
		for (int i = 1; i <= ds.getRowCount(); i++) {
			//为新数据集 添加行
			nDs.addRow();
			//j代表列号 复制原始列的数据
			for (int j = 1; j <= ds.getColCount(); j++) {
				nDs.setData(i, j, ds.getData(i, j));
			}
			//针对第 i行,计算表达式值
			Set<String> targetExpSet = targetFieldIndexes.keySet();
			for (String targetExp : targetExpSet) {
				//表达式计算 生成环境
				Context cont = new Context();
				//将表达式里面的列名 替换成 实际的值
				String expStr = MDAUtil.replaceExpression(targetExp, targetFieldIndexes.get(targetExp), 
						targetFieldTypes.get(targetExp), 
						ds.getColNames(), group.getRow(i-1));
				//替换公式里面的运算符
				expStr = MDAUtil.replaceOperators(expStr);
				Expression exp = new Expression(cont, expStr);
				//计算本次表达式值并赋值给新数据集 
				Object result = Variant2.getValue(exp.calculate(cont, false), false, false);
				// The expression text doubles as the column name registered in addColumns.
				int colNo = nDs.getColNo(targetExp);
				nDs.setData(i, colNo, result);
			}			
		}
	}

	/**
	 * 将原始数据及的列名转移到 新数据集 中，并且添加 待添加的 表达式列
	 * @param ds 原数据集
	 * @param nDs 新数据集
	 * @param targetExpMap 待添加的 表达列 和 表达列的类型 的映射关系
	 */
	private void addColumns(DataSet ds, DataSet nDs, Map<String, Integer> targetExpMap) {
		//复制原来表中的列到新表中
		for (int i = 1; i < ds.getColNames().length; i++) {
			nDs.addCol(ds.getColNames()[i]);
		}
		//添加新的 表达式列
		for (String targetExp : targetExpMap.keySet()) {
			nDs.addCol(targetExp);
		}
	}

	/**
	 * 获取 表达式和相应 表达式列 类型 映射关系 targetFilters 理论上在调用本方法之前，所有表达式的包含的列在 数据集中都已经存在
	 * @param targetFieldIndexes 表达式 和 表达式包含列在数据集中的索引数组 的映射
	 * @param ds 数据集
	 * @return 表达式名 和 表达式列 类型 映射关系
	 */
	private Map<String, List<Integer>> mapFieldTypes(Map<String, List<Integer>> targetFieldIndexes, 
			DataSet ds) {
		Map<String, List<Integer>> typesMap = new HashMap<String, List<Integer>>();
		int[] colTypes = ds.getColType();
		Set<String> keys = targetFieldIndexes.keySet();
		for (String key : keys) {
			List<Integer> typeList = new ArrayList<Integer>();
			List<Integer> indexList = targetFieldIndexes.get(key);
			for (Integer index : indexList) {
				// index is a zero-based position in getColNames() and is used directly as an index
				// into getColType().
				typeList.add(colTypes[index]);
			}
			typesMap.put(key, typeList);
		}
		return typesMap;
	}

	/**
	 * 根据表达列名 获取 包含的原始列的索引数组 的映射
	 * 比如 "ACC_AMNT + HOUSE_EXP>1000 or RESIDENCE=1" 包含  ACC_AMNT、HOUSE_EXP 和 RESIDENCE 等列
	 * @param targetExpMap 表达列 和 表达列 对应的类型映射
	 * @param ds 数据集
	 * @return 表达列 和  原始列的索引数组 的映射
	 */
	private Map<String, List<Integer>> mapExpressionIndexes(Map<String, Integer> targetExpMap, DataSet ds) {
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		String[] colNames = ds.getColNames();
		//遍历所有的 表达式
		for (String targetExp : targetExpMap.keySet()) {
			List<Integer> indexes = new ArrayList<Integer>();
			String tempExp = new String(targetExp);
			// Each pass records the longest column name that still occurs in the remaining text
			// (the first in column order on a tie), and removes one occurrence of it, so a name
			// inside a longer one is not taken for it. A name that appears twice is recorded
			// twice. For columns [A, B] and "A + B > A" the result is [0, 0, 1].
			while(containsAnyColumn(tempExp,colNames)){
				int found = -1;
				for (int i = 0; i < colNames.length; i++) {
					if(tempExp.contains(colNames[i]) && (found < 0 || colNames[i].length() > colNames[found].length())){
						found = i;
					}
				}
				indexes.add(found);
				int index = tempExp.indexOf(colNames[found]);
				tempExp = tempExp.substring(0, index) + tempExp.substring(index + colNames[found].length());
			}
			// Indexes follow the order in which columns were found, not the order they appear in
			// the text.
			result.put(targetExp, indexes);
		}
		return result;
	}

	/**
	 * 判断当前表达式是否包含数据集 的列名
	 * @param targetExp 表达式
	 * @param colNames 列名
	 * @return
	 */
	private boolean containsAnyColumn(String targetExp, String[] colNames) {
		boolean flag = false;
		for (int i = 0; i < colNames.length; i++) {
			if(targetExp.contains(colNames[i])){
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 收集数据集中缺失的列,并且放入到Map中
	 * @param config
	 * @param ds 
	 * @return key:缺失的列名  value:缺失列的类型
	 */
	private Map<String, Integer> collectMissingColumnTypes(
			HLDataSetConfig config, DataSet ds) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		Map<String, Integer> colTypes = config.getColTypes();
		List<String> colNames = Arrays.asList(ds.getColNames());
		for (String groupCol : config.getGroupCols()) {
			// A column that is both a group column and a sum column is entered once. Its type is
			// whatever config.getColTypes() holds, which may be null.
			if(!colNames.contains(groupCol)){
				result.put(groupCol, colTypes.get(groupCol));
			}
		}
		for (String sumCol : config.getSumCols().keySet()) {
			if(!colNames.contains(sumCol)){
				result.put(sumCol, colTypes.get(sumCol));
			}
		}
		return result;
	}

	/**
	 * 数据集过滤
	 * @param ds
	 * @param filters	过滤条件列表
	 * @param ctx
	 * @return
	 */
	private DataSet filterRows(DataSet ds,Map<String,List<Filter>> filters, Context ctx,int dbType) {
		// The copy has column names only. Rows are added only for those that pass the filter.
		DataSet result = copyDataSetStructure(ds, false);
		String filterStr = getSpecialFilterString(filters,dbType);
		// Only the "specialFilter" entry of the filter map is used. With no filters the condition
		// string is empty.
		Expression expression = new Expression(ds, ctx,filterStr);
		Group root = ds.getRootGroup();
		for(int i=0;i<ds.getRowCount();i++){
			Row r = root.getRow(i);
			if (rowMatches(r, expression, ctx)) {
				Row row = result.addRow();
				copyRow(r, row);
			}
		}
		
		return result;
	}
	
	/**
	 * 数据集分组汇总
	 * @param ds
	 * @param groupCols
	 * @param sumCols		key:统计列名  value:统计类型  count,sum,avg,max,min
	 * @param filters		过滤条件列表
	 * @param ctx
	 * @return
	 */
	private DataSet groupSum(DataSet ds, List<String> groupCols,
			Map<String, String> sumCols, Map<String, List<Filter>> filters,Context ctx,int dbType) {
		//新建汇总结果数据集
		DataSet result = new DataSet(ds.getDataSetName() + "_aggregate");
		//分组汇总列
		addAggregateColumns(groupCols, sumCols, result);
		//设置列类型
		int[] types = buildSummaryTypes(ds, groupCols, sumCols);
		//将分组类型设置 到最终结果集中
		result.setColType(types);
		Group root = ds.getRootGroup();
		//分组key   count  and 汇总value
		Map<String, List<Object>> rltMap = new HashMap<String, List<Object>>();
		//分组key 及 个数
		Map<String,Integer> countMap = new HashMap<String, Integer>();
		//特殊条件分析.及筛选初原始数据列中符合条件的行
		String filterStr = getSpecialFilterString(filters,dbType);
		Expression expression = new Expression(ds, ctx,filterStr);

		for(int i=0;i<ds.getRowCount();i++){
			Row r = root.getRow(i);
			if (rowMatches(r, expression, ctx)) {
				//分组key(属于所有分组列名称对应的内容的拼接)
				String keyString = buildGroupKey(groupCols, r);
				if(rltMap.containsKey(keyString)){
					countMap.put(keyString, countMap.get(keyString)+1);
					//对目前的分组结果累加
					accumulateGroupRow(rltMap, groupCols, sumCols,r);
				}else{
					// The first row of a group stores its raw values as the starting accumulator.
					// The row count is kept separately in countMap so avg and count can be
					// finished later.
					countMap.put(keyString, 1);
					//保存初始数据,为后面的累加做准备
					rltMap.put(keyString, collectRowValues(groupCols, sumCols, r));
				}
			}
		}
		//针对分组后 类型为avg或者count 处理下类型
		finishGroupValues(rltMap,countMap,groupCols,sumCols,ds);
		List<String> keyList = new ArrayList<String>();
		keyList.addAll(rltMap.keySet());
		//将key按字符串排序
		Collections.sort(keyList);
		//将汇总结果集  循环遍历  并且放入到DataSet中
		for (String keyString : keyList) {
			Row row = result.addRow();
			List<Object> valueList = rltMap.get(keyString);
			// valueList holds the group values first, then the sum values in sumCols iteration
			// order. This matches the column order from addAggregateColumns and the type order
			// from buildSummaryTypes.
			for(int i=0;i<valueList.size();i++){
				row.setData(i+1, valueList.get(i));
			}
		}
		
		return result;
	}
	
	/**
	 * 对数据集进行分组小计处理
	 * @param dataSet 数据集
	 * @param types 数据集各列类型  0下标不放任何值，以后处理方便
	 * @param groupCols 分组列名集合
	 * @param groupSummaryMap key:分组小计列名  value:小计方式 avg平均数，sum求和，count记录数，max最大值，min最小值
	 * @return
	 */
	public DataSet processGroupSummary(DataSet dataSet,int[] types,List<String> groupCols,Map<String,String> groupSummaryMap){
		
		//分组小计列名 集合
		String[] keyArrayStrings = getGroupKeyColumns(groupCols,groupSummaryMap);
		//分组小计统计方式  avg平均数，sum求和，count记录数，max最大值，min最小值 集合
		String[] valueArrayStrings = getGroupSummaryTypes(groupCols,groupSummaryMap);
		// There is one pass per subtotal column, innermost group column first. Each pass works on
		// the previous pass's output, so outer passes see the inner subtotal rows and have to skip
		// them.
		for(int k=0;k<keyArrayStrings.length;k++){
			String keyColumn = keyArrayStrings[k];
			String valueSummary = valueArrayStrings[k];
			// This holds the leading group values up to and including keyColumn. For groupCols [A,
			// B, C] and keyColumn B it has length 2.
			Object[] objectArray = new Object[groupCols.indexOf(keyColumn)+1];//分组值数组
			// Every column after the group columns is summarised with the same valueSummary.
			Object[] summaryValueArray = new Object[dataSet.getColCount()-groupCols.size()];//分组统计值数组
			//sumFlag == true 说明是分组后的首行记录
			boolean sumFlag = true;
			int countNum = 0;
			int addNum = 0;
			//脏数据结果集
			DataSet rlt = copyDataSetStructure(dataSet, true);
			for(int i = 0;i<dataSet.getRowCount();i++){
				Object[] rowDatas = dataSet.getRowData(i+1);
				if(sumFlag){
					//第一行obj是各个分组列值
					copyLeadingValues(objectArray, rowDatas);
					//第二行是各个分组列统计值
					copyValuesFrom(summaryValueArray, rowDatas, groupCols.size());
					sumFlag = false;
					countNum++;
				}else{
					//判断当前行是否与上次行同一组
					if(groupKeyMatches(objectArray, rowDatas, types)){
						// countNum counts data rows only, so inner subtotals do not affect avg or
						// count.
						if(!isSubtotalRow(rowDatas)){//小计行不算入分组统计中
							accumulateSummaryValues(valueSummary, rowDatas, summaryValueArray,types,groupCols.size());	
							countNum++;
						}
					}else{
						finishSummaryValues(valueSummary, summaryValueArray,countNum,types,groupCols.size());
						// i+addNum is where row i now sits in rlt after the earlier insertions.
						// The subtotal goes just before the row that starts the new group.
						rlt = insertSubtotalRow(rlt, objectArray, summaryValueArray, i+addNum,groupCols.size(),false);
						//往上一行插入分组小计行后 下标需要+1
						addNum++;
						//新分组开始,将计数器初始化.等待分组下次循环
						objectArray = new Object[groupCols.indexOf(keyColumn)+1];//分组值数组
						summaryValueArray = new Object[dataSet.getColCount()-groupCols.size()];//分组统计值数组
						countNum = 0;
						copyLeadingValues(objectArray, rowDatas);
						copyValuesFrom(summaryValueArray, rowDatas, groupCols.size());
						sumFlag = false;
						countNum++;
					}
				}
				//最后一行需要额外判断分组小计
				if(i == dataSet.getRowCount()-1){
					finishSummaryValues(valueSummary, summaryValueArray,countNum,types,groupCols.size());
					// endFlag places this subtotal after the last row instead of before it.
					rlt = insertSubtotalRow(rlt, objectArray, summaryValueArray, i+addNum,groupCols.size(),true);
					addNum++;
				}
			}
			dataSet = rlt;
		}
		return dataSet;
	}
	
	/**
	 * 分组结束后 按小计方式调整统计值(avg求平均, count取记录数)
	 * @param summaryType
	 * @param summaryValueArray
	 * @param countNum
	 * @param types
	 * @param groupSize
	 */
	private void finishSummaryValues(String summaryType,Object[] summaryValueArray,int countNum,int[] types,int groupSize){
		for(int i=0;i<summaryValueArray.length;i++){
			if("avg".equalsIgnoreCase(summaryType) && summaryValueArray[i] != null){
				// types has an unused slot 0, so the type for value i sits at i+groupSize+1.
				summaryValueArray[i] = averageValue(getRealData(summaryValueArray[i],types[i+groupSize+1]), types[i+groupSize+1], countNum);
			}
			if("count".equalsIgnoreCase(summaryType)){
				summaryValueArray[i] = countNum;
			}
		}
	}
	
	/**
	 * 分组累加值
	 * @param rowDatas
	 * @param groupSize 分组个数
	 */
	private void accumulateSummaryValues(String summaryType,Object[] rowDatas,Object[] summaryValueArray,int[] types,int groupSize){
		for(int i=0;i<summaryValueArray.length;i++){
			// rowDatas starts at 0 while types starts at 1, hence the extra +1 on the type index.
			Object dsData = rowDatas[groupSize+i];
			Object mapData = summaryValueArray[i];
			Object proData = mergeSummary(dsData, mapData, summaryType, types[groupSize+i+1]);
			summaryValueArray[i] = proData;
		}
		
	}
	
	/**
	 * 插入小计数据
	 * @param objectArray
	 * @param summaryValueArray
	 * @param index
	 * @param groupSize
	 * @return
	 */
	private DataSet insertSubtotalRow(DataSet dataSet,Object[] objectArray,Object[] summaryValueArray,int index,int groupSize,boolean endFlag){
		DataSet rlt = copyDataSetStructure(dataSet, false);
		Group group = dataSet.getRootGroup();
		for(int i=0;i<group.getRowCount();i++){
			if(i != index){
				Row sorceRow = group.getRow(i);
				Row descRow = rlt.addRow();
				copyRow(sorceRow, descRow);
			}else{
				//数据集最后一行需要额外判断是否分组小计
				if(endFlag){
					Row sorceRow = group.getRow(i);
					Row descRow = rlt.addRow();
					copyRow(sorceRow, descRow);
					appendSubtotalRow(objectArray, summaryValueArray,groupSize, rlt);
				}else{
					appendSubtotalRow(objectArray, summaryValueArray,groupSize, rlt);
					Row sorceRow = group.getRow(i);
					Row descRow = rlt.addRow();
					copyRow(sorceRow, descRow);
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 往当前行后添加分组小计行
	 * @param objectArray
	 * @param summaryValueArray
	 * @param groupSize
	 * @param rlt
	 */
	private void appendSubtotalRow(Object[] objectArray,Object[] summaryValueArray,int groupSize,DataSet rlt){
		Row row = rlt.addRow();
		for(int j=0;j<objectArray.length;j++){
			if(j==objectArray.length-1){
				// The "_小计" suffix on the innermost leading value marks the row; isSubtotalRow
				// looks for it on later passes. For example, "East" becomes "East_小计".
				row.setData(j+1, objectArray[j] + "_小计");
			}else{
				row.setData(j+1, objectArray[j]);
			}
		}
		for(int j=0;j<summaryValueArray.length;j++){
			row.setData(groupSize+j+1, summaryValueArray[j]);
		}
	}
	
	/**
	 * 对比当前分组信息
	 * @param objectArray
	 * @param rowDatas
	 * @param types
	 * @return
	 */
	private boolean groupKeyMatches(Object[] objectArray,Object[] rowDatas,int[] types){
		boolean rlt = true;
		for(int i=0;i<objectArray.length;i++){
			Object dsData = objectArray[i];
			Object mapData = rowDatas[i];
			int dataType = types[i+1];
			// Both values are converted by getRealData before the type-specific comparison; a null
			// equals only a null.
			rlt = (dsData == null || mapData == null) ? (rlt && dsData == mapData)
					: keepIfEqual(rlt, getRealData(dsData,dataType), getRealData(mapData,dataType), dataType);
			
			if(!rlt){
				break;
			}
		}
		return rlt;
	}

	/**
	 * 两个值不相等时返回false, 否则返回原标志
	 * @param rlt
	 * @param dsData
	 * @param mapData
	 * @param dataType
	 * @return
	 */
	private boolean keepIfEqual(boolean rlt,Object dsData,Object mapData, int dataType) {
		switch (dataType) {
		case 1:
			// A value whose class does not match the type code throws ClassCastException, and a
			// null value throws NullPointerException when unboxed.
			int dsInt = (Integer) dsData;
			int mapInt = (Integer) mapData;
			if(dsInt != mapInt){
				rlt = false;
			}
			break;
		case 2:
			long dsLong = (Long) dsData;
			long mapLong = (Long) mapData;
			if(dsLong != mapLong){
				rlt = false;
			}
			break;
		case 3:
			float dsShort = (Float) dsData;
			float mapShort = (Float) mapData;
			if(dsShort != mapShort){
				rlt = false;
			}
			break;
		case 4:
			BigInteger dsBigInt = (BigInteger) dsData;
			BigInteger mapBigInt = (BigInteger) mapData;
			if(dsBigInt.compareTo(mapBigInt) != 0){
				rlt = false;
			}
			break;
		case 5:
			float dsFloat = (Float) dsData;
			float mapFloat = (Float) mapData;
			if(dsFloat != mapFloat){
				rlt = false;
			}
			break;
		case 6:
			double dsDouble = (Double) dsData;
			double mapDouble = (Double) mapData;
			if(mapDouble != dsDouble){
				rlt = false;
			}
			break;
		case 8:
			// Types 8 to 10 use Objects.equals, so two nulls count as equal.
			String dsStringDate = (String) dsData;
			String mapStringDate = (String) mapData;
			if(!Objects.equals(mapStringDate, dsStringDate)){
				rlt = false;
			}
			break;
		case 9:
			String dsStringTime = (String) dsData;
			String mapStringTime = (String) mapData;
			if(!Objects.equals(mapStringTime, dsStringTime)){
				rlt = false;
			}
			break;
		case 10:
			String dsStringDataTime = (String) dsData;
			String mapStringDataTime = (String) mapData;
			if(!Objects.equals(mapStringDataTime, dsStringDataTime)){
				rlt = false;
			}
			break;

		default:
			String dsString = (String) dsData;
			String mapString = (String) mapData;
			// In the default case a null in the current row throws NullPointerException.
			if(!mapString.equals(dsString)){
				rlt = false;
			}
			break;
		}
		return rlt;
	}
	
	/**
	 * 判断当前行是否分组小计行
	 * @param rowDatas
	 */
	private boolean isSubtotalRow(Object[] rowDatas){
		boolean rlt = false;
		for(Object o :rowDatas){
			if(o != null && (o instanceof String)){
				String temp = (String)o;
				// A match on contains means any string cell holding "_小计", including a data value,
				// marks the row as a subtotal.
				if(temp.contains("_小计")){
					rlt = true;
					break;
				}
			}
		}
		return rlt;
	}
	
	/**
	 * 复制头列
	 * @param objectArray
	 * @param rowDatas
	 */
	private void copyLeadingValues(Object[] objectArray,Object[] rowDatas){
		for(int j=0;j<objectArray.length;j++){
			objectArray[j] = rowDatas[j];
		}
	}
	
	/**
	 * 分组统计值复制（avg平均数，sum求和，count记录数，max最大值，min最小值）
	 * @param objectArray
	 * @param rowDatas
	 * @param groupSize
	 */
	private void copyValuesFrom(Object[] objectArray,Object[] rowDatas,int groupSize){
		for(int j=0;j<objectArray.length;j++){
			objectArray[j] = rowDatas[groupSize+j];
		}
	}
	
	/**
	 * 整个汇总完成后 调整 avg值
	 * @param rltMap 最终分组汇总结果
	 * @param countMap 各个分组初始行个数
	 * @param groupCols 分组字段
	 * @param sumCols 汇总字段
	 * @param ds 原始数据集
	 */
	private void finishGroupValues(Map<String, List<Object>> rltMap,Map<String,Integer> countMap,
			List<String> groupCols,Map<String, String> sumCols,DataSet  ds) {
		for (Map.Entry<String, List<Object>> entry : rltMap.entrySet()) {
			String key = entry.getKey();
			List<Object> valueList = entry.getValue();
			// For avg the accumulated sum is divided by the group's row count (a group with no value
			// stays null). For count the value is replaced by that row count. The count includes
			// rows whose value was null and therefore skipped while merging.
			for(int i=groupCols.size();i<valueList.size();i++){
				String sumType = getSumType(sumCols,i-groupCols.size());
				int dataType = getColumnType(ds,getSumColumnName(sumCols,i-groupCols.size()),0);
				if("avg".equalsIgnoreCase(sumType) && valueList.get(i) != null){
					valueList.set(i, averageValue(getRealData(valueList.get(i), dataType), dataType, countMap.get(key)));
				}
				if("count".equalsIgnoreCase(sumType)){
					valueList.set(i, countMap.get(key));
				}
			}
		}
	}

	/**
	 * 聚合行		avg或者count 类型 依然遵循同样的步骤,只是最后需要 调整
	 * @param rltMap 已聚合汇总的数据
	 * @param groupCols 分组字段
	 * @param sumCols 汇总字段
	 * @param row 新加入的数据行
	 */
	private void accumulateGroupRow(Map<String, List<Object>> rltMap,
			List<String> groupCols, Map<String, String> sumCols, Row row) {
		List<Object> dsDataList = collectRowValues(groupCols, sumCols, row);		//新的数据
		List<Object> mapDataList = rltMap.get(buildGroupKey(groupCols,row));	//已聚合的数据
		for(int i=groupCols.size();i<dsDataList.size();i++){
			Object dsData = dsDataList.get(i);
			Object mapData = mapDataList.get(i);
			String sumType = getSumType(sumCols,i-groupCols.size());
			int dataType = getColumnType(row.getDataSet(),getSumColumnName(sumCols,i-groupCols.size()),0);
			Object proData = mergeSummary(dsData, mapData, sumType, dataType);
			mapDataList.set(i, proData);
		}
	}

	/**
	 * 获取数据集中指定列名在数据集中的类型
	 * @param ds 数据集
	 * @param colName 列名
	 * @param flag 0:数据集中登记的原始类型 1:经Types.getTypeBySQLType转换后的类型
	 * @return 列的数据类型
	 */
	private int getColumnType(DataSet ds,String colName,int flag) {
		// Any flag other than 0 or 1 returns 1.
		int rlt = 1;
		int colNo = ds.getColNo(colName);
		if(flag == 0){
			rlt = ds.getColType()[colNo];
		}else if(flag == 1){
			rlt = Types.getTypeBySQLType(ds.getColType()[colNo]);
		}
		return rlt;
	}

	/**
	 * 根据索引在sumCols的顺序获取 汇总字段
	 * @param sumCols
	 * @param index
	 */
	private String getSumColumnName(Map<String, String> sumCols, int index) {
		// index is a position in sumCols iteration order. Out of range, this returns "".
		String rlt = "";
		int count = 0;
		for (Map.Entry<String, String> entry : sumCols.entrySet()) {
			if(count == index){
				rlt = entry.getKey();
				break;
			}
			count++;
		}
		return rlt;
	}

	/**
	 * 根据索引在sumCols的顺序获取 汇总类型
	 * @param sumCols
	 * @param index
	 * @return
	 */
	private String getSumType(Map<String, String> sumCols, int index) {
		// Out of range, this falls back to "count".
		String rlt = "count";
		int count = 0;
		for (Map.Entry<String, String> entry : sumCols.entrySet()) {
			if(count == index){
				rlt = entry.getValue();
				break;
			}
			count++;
		}
		return rlt;
	}

	/**
	 * 合并两个数据
	 * @param dsData 新值
	 * @param mapData 原来的值
	 * @param sumType 汇总类型:count,sum,avg,max,min
	 * @param dataType 数据类型
	 * @return 合并汇总处理后的值
	 */
	private Object mergeSummary(Object dsData, Object mapData, String sumType,int dataType) {
		Object rlt = "";
		sumType = sumType.toLowerCase();
		// A null new value keeps the accumulated value; a null accumulated value (the group's first
		// values were null) takes the new one.
		if(dsData == null || mapData == null){
			rlt = (mapData == null) ? dsData : mapData;
		}else if("count".equals(sumType)){
			// Count is not incremented here; finishGroupValues and finishSummaryValues set the
			// real count afterwards.
			rlt = countValue(mapData);
		}else if("sum".equals(sumType)){
			rlt = addValues(getRealData(dsData, dataType),getRealData(mapData, dataType),dataType);
		}else if("avg".equals(sumType)){
			rlt = addValues(getRealData(dsData, dataType),getRealData(mapData, dataType),dataType);
		}else if("min".equals(sumType)){
			rlt = minValue(getRealData(dsData, dataType),getRealData(mapData, dataType),dataType);
		}else if("max".equals(sumType)){
			rlt = maxValue(getRealData(dsData, dataType),getRealData(mapData, dataType),dataType);
		}else{
			// With assertions disabled, an unrecognised type yields "".
			assert false:"非法的统计类型!";
		}
		return rlt;
	}

	/**
	 * 取值计数  不累加
	 * @param mapData
	 * @return
	 */
	private Object countValue(Object mapData) {
		return mapData;
	}
	
	
	/**
	 * 根据设置的类型对统计结果进行平均处理
	 * @param data 统计值
	 * @param dataType 数据类型
	 * @param countNum 统计行数
	 * @return
	 */
	private Object averageValue(Object data, int dataType,int countNum){
		Object rlt = "";
		switch (dataType) {
		case 1:
			int dsInt = (Integer)data;
			// Integer and long types use integer division, so 7 over 2 rows gives 3.
			rlt = dsInt / countNum;
			break;
		case 2:
			long dsLong = (Long)data;
			rlt = dsLong / countNum;
			break;
		case 3:
			float dsShort = (Float)data;
			rlt = dsShort / countNum;
			break;
		case 4:
			BigInteger dsBigInt = (BigInteger)data;
			rlt = dsBigInt.divide(BigInteger.valueOf(countNum));
			break;
		case 5:
			float dsFloat = (Float)data;
			rlt = dsFloat / countNum;
			break;
		case 6:
			double dsDouble = (Double)data;
			rlt = dsDouble / countNum;
			break;
		case 7:
			rlt = ((BigDecimal)data).divide(new BigDecimal(countNum), 3, BigDecimal.ROUND_HALF_EVEN);
			break;
		case 8:
			// Date, time, datetime and other types average to the string "0.0".
			rlt="0.0";
			break;
		case 9:
			rlt="0.0";
			break;
		case 10:
			rlt="0.0";
			break;
		default:
			rlt="0.0";
			break;
		}
		return rlt;
	}
	
	/**
	 * 求和处理
	 * @param dsData
	 * @param mapData
	 * @param dataType
	 * @return
	 */
	private Object addValues(Object dsData, Object mapData, int dataType){
		Object rlt = "";
		switch (dataType) {
		case 1:
			int dsInt = (Integer)dsData;
			int mapInt = (Integer)mapData;
			rlt = dsInt + mapInt;
			break;
		case 2:
			long dsLong = (Long)dsData;
			long mapLong = (Long)mapData;
			rlt = dsLong + mapLong;
			break;
		case 3:
			float dsShort = (Float)dsData;
			float mapShort = (Float)mapData;
			rlt = dsShort + mapShort;
			break;
		case 4:
			BigInteger dsBigInt = (BigInteger)dsData;
			BigInteger mapBigInt = (BigInteger)mapData;
			rlt = dsBigInt.add(mapBigInt);
			break;
		case 5:
			float dsFloat = (Float)dsData;
			float mapFloat = (Float)mapData;
			rlt = dsFloat + mapFloat;
			break;
		case 6:
			double dsDouble = (Double)dsData;
			double mapDouble = (Double)mapData;
			rlt = dsDouble + mapDouble;
			break;
		case 7:
			BigDecimal b1 = (BigDecimal)dsData;
			BigDecimal b2 = (BigDecimal)mapData;
			rlt = b1.add(b2);
			break;
		case 8:
			// Types 8 to 10 sum to the string "0.0".
			rlt="0.0";
			break;
		case 9:
			rlt="0.0";
			break;
		case 10:
			rlt="0.0";
			break;

		default:
			String dsString = (String)dsData;
			String mapString = (String)mapData;
			// For unlisted types the strings are concatenated, so "a" plus "b" gives "ba", with
			// the new value first.
			rlt = dsString + mapString;
			break;
		}
		return rlt;
	}
	
	/**
	 * 获取最小值
	 * @param dsData
	 * @param mapData
	 * @return
	 */
	private Object minValue(Object dsData, Object mapData,int dataType){
		Object rlt = "";
		switch (dataType) {
		case 1:
			int dsInt = (Integer)dsData;
			int mapInt = (Integer)mapData;
			// On a tie the existing value is kept. The same holds in maxValue.
			if(mapInt > dsInt){
				rlt = dsInt;
			}else{
				rlt = mapInt;
			}
			break;
		case 2:
			long dsLong = (Long)dsData;
			long mapLong = (Long)mapData;
			if(mapLong > dsLong){
				rlt = dsLong;
			}else{
				rlt = mapLong;
			}
			break;
		case 3:
			float dsShort = (Float)dsData;
			float mapShort = (Float)mapData;
			if(mapShort > dsShort){
				rlt = dsShort;
			}else{
				rlt = mapShort;
			}
			break;
		case 4:
			BigInteger dsBigInt = (BigInteger)dsData;
			BigInteger mapBigInt = (BigInteger)mapData;
			if(mapBigInt.compareTo(dsBigInt) > 0){
				rlt = dsBigInt;
			}else{
				rlt = mapBigInt;
			}
			break;
		case 5:
			float dsFloat = (Float)dsData;
			float mapFloat = (Float)mapData;
			if(mapFloat > dsFloat){
				rlt = dsFloat;
			}else{
				rlt = mapFloat;
			}
			break;
		case 6:
			double dsDouble = (Double)dsData;
			double mapDouble = (Double)mapData;
			if(mapDouble > dsDouble){
				rlt = dsDouble;
			}else{
				rlt = mapDouble;
			}
			break;
		case 7:
			BigDecimal b1 = (BigDecimal)dsData;
			BigDecimal b2 = (BigDecimal)mapData;
			if(b1.compareTo(b2) < 0){
				rlt = b1;
			}else{
				rlt = b2;
			}
			break;
		case 8:
			// Date.valueOf accepts only the yyyy-[m]m-[d]d form; any other text throws
			// IllegalArgumentException.
			Date dsDate = Date.valueOf((String)dsData);
			Date mapDate = Date.valueOf((String)mapData);
			if(mapDate.compareTo(dsDate) > 0){
				rlt = dsDate.toString();
			}else{
				rlt = mapDate.toString();
			}
			break;
		case 9:
			Time dsTime = Time.valueOf((String)dsData);
			Time mapTime = Time.valueOf((String)mapData);
			if(mapTime.compareTo(dsTime) > 0){
				rlt = dsTime.toString();
			}else{
				rlt = mapTime.toString();
			}
			break;
		case 10:
			// Type 10 is parsed as a timestamp, keeping the time part.
			Timestamp dsDateTime = Timestamp.valueOf((String)dsData);
			Timestamp mapDateTime = Timestamp.valueOf((String)mapData);
			if(mapDateTime.compareTo(dsDateTime) > 0){
				rlt = dsDateTime.toString();
			}else{
				rlt = mapDateTime.toString();
			}
			break;

		default:
			String dsString = (String)dsData;
			String mapString = (String)mapData;
			// A null new value keeps the existing one.
			if(dsString != null && mapString.compareTo(dsString) > 0){
				rlt = dsString;
			}else{
				rlt = mapString;
			}
			break;
		}
		
		return rlt;
	}
	
	/**
	 * 获取数据集中最大值
	 * @param dsData
	 * @param mapData
	 * @param dataType
	 * @return
	 */
	private Object maxValue(Object dsData, Object mapData,int dataType){
		Object rlt = "";
		switch (dataType) {
		case 1:
			int dsInt = (Integer)dsData;
			int mapInt = (Integer)mapData;
			if(mapInt < dsInt){
				rlt = dsInt;
			}else{
				rlt = mapInt;
			}
			break;
		case 2:
			long dsLong = (Long)dsData;
			long mapLong = (Long)mapData;
			if(mapLong < dsLong){
				rlt = dsLong;
			}else{
				rlt = mapLong;
			}
			break;
		case 3:
			float dsShort = (Float)dsData;
			float mapShort = (Float)mapData;
			if(mapShort < dsShort){
				rlt = dsShort;
			}else{
				rlt = mapShort;
			}
			break;
		case 4:
			BigInteger dsBigInt = (BigInteger)dsData;
			BigInteger mapBigInt = (BigInteger)mapData;
			if(mapBigInt.compareTo(dsBigInt) < 0){
				rlt = dsBigInt;
			}else{
				rlt = mapBigInt;
			}
			break;
		case 5:
			float dsFloat = (Float)dsData;
			float mapFloat = (Float)mapData;
			if(mapFloat < dsFloat){
				rlt = dsFloat;
			}else{
				rlt = mapFloat;
			}
			break;
		case 6:
			double dsDouble = (Double)dsData;
			double mapDouble = (Double)mapData;
			if(mapDouble < dsDouble){
				rlt = dsDouble;
			}else{
				rlt = mapDouble;
			}
			break;
		case 7:
			BigDecimal b1 = (BigDecimal)dsData;
			BigDecimal b2 = (BigDecimal)mapData;
			if(b1.compareTo(b2) > 0){
				rlt = b1;
			}else{
				rlt = b2;
			}
			break;
		case 8:
			Date dsDate = Date.valueOf((String)dsData);
			Date mapDate = Date.valueOf((String)mapData);
			if(mapDate.compareTo(dsDate) < 0){
				rlt = dsDate.toString();
			}else{
				rlt = mapDate.toString();
			}
			break;
		case 9:
			Time dsTime = Time.valueOf((String)dsData);
			Time mapTime = Time.valueOf((String)mapData);
			if(mapTime.compareTo(dsTime) < 0){
				rlt = dsTime.toString();
			}else{
				rlt = mapTime.toString();
			}
			break;
		case 10:
			Timestamp dsDateTime = Timestamp.valueOf((String)dsData);
			Timestamp mapDateTime = Timestamp.valueOf((String)mapData);
			if(mapDateTime.compareTo(dsDateTime) < 0){
				rlt = dsDateTime.toString();
			}else{
				rlt = mapDateTime.toString();
			}
			break;

		default:
			String dsString = (String)dsData;
			String mapString = (String)mapData;
			if(dsString != null && mapString.compareTo(dsString) < 0){
				rlt = dsString;
			}else{
				rlt = mapString;
			}
			break;
		}
		
		return rlt;
	}
	
	/**
	 * 收集当前行的各个数据
	 * @param groupCols 分组字段
	 * @param sumCols 汇总字段
	 * @param row 行数据
	 * @return 组合成一个记录
	 */
	private List<Object> collectRowValues(List<String> groupCols,
			Map<String, String> sumCols, Row row) {
		List<Object> rlt = new ArrayList<Object>();
		//分组取值 并放入到List中
		int groupCount = groupCols.size();
		for(int i=0;i<groupCount;i++){
			String name = groupCols.get(i);
			// "$$rowno" is a pseudo column. It takes the row number instead of a stored value, and
			// buildGroupKey handles it the same way.
			if("$$rowno".equals(name)){
				rlt.add(row.getRowNo());
			}else{
				rlt.add(row.getData(groupCols.get(i)));
			}
		}
		//进行 汇总取值 并放入到list中
		for (Map.Entry<String, String> entry : sumCols.entrySet()) {
			rlt.add(row.getData(entry.getKey()));
		}
				
		return rlt;
	}

	/**
	 * 生成分组组KEY(即将分组列对应的内容拼接,以分割符分割)
	 * @param groupCols 分组字段 集合
	 * @param r 行数据
	 * @return
	 */
	private String buildGroupKey(List<String> groupCols, Row r) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0 ; i < groupCols.size() ; i++) {
			String name = groupCols.get(i);
			if("$$rowno".equals(name)){
				sb.append(r.getRowNo());
			}else{
				sb.append(r.getData(name));
			}
			if(i != groupCols.size() - 1){
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * 在新的最终数据集中添加 分组列名  和 聚合列名
	 * @param groupCols 分组字段 集合
	 * @param sumCols	汇总字段	Map
	 * @param result	最终数据集
	 */
	private void addAggregateColumns(List<String> groupCols,
			Map<String, String> sumCols, DataSet result) {
		for (String name : groupCols) {
			result.addCol(name);
		}
		for (Map.Entry<String, String> entry : sumCols.entrySet()) {
			result.addCol(entry.getKey());
		}
	}

	/**
	 * 数据集分页
	 * @param ds	数据集
	 * @param beginRow	开始行
	 * @param endRow	结束行
	 * @return
	 */
	private DataSet sliceRows(DataSet ds, int beginRow, int endRow) {
		DataSet result = copyDataSetStructure(ds, false);
		Group root = ds.getRootGroup();
		// beginRow is inclusive, endRow is exclusive, both count from 0, and the range is clipped
		// to the row count. beginRow 10 and endRow 20 copy 10 rows. beginRow >= endRow gives an
		// empty dataset.
		for(int i=beginRow;i<endRow && i<root.getRowCount() ;i++){
			Row r = root.getRow(i);
			copyRow(r, result.addRow());
		}
		return result;
	}
	
	// 复制数据集结构
	private DataSet copyDataSetStructure(DataSet source,boolean cloneData) {
		// Only column names are copied; no column types are set on the new dataset.
		DataSet ds = new DataSet(source.getDataSetName());
		for (int i = 0;i < source.getColCount(); i++) {
			ds.addCol(source.getColName(i + 1));
		}
		if(cloneData){
			Group group = source.getRootGroup();
			for(int i=0;i<source.getRowCount();i++){
				Row row = ds.addRow();
				copyRow(group.getRow(i), row);
			}
		}
		return ds;
	}
	
	//复制行中各项数据到指定对象中
	private void copyRow(Row source, Row dest) {
		// The destination must have at least as many columns as the source's dataset.
		int colCount = source.getDataSet().getColCount();
		for(int i=0;i<colCount;i++){
			dest.setData(i+1, source.getData(i+1));
		}
	}
	
	//判断当前行是否符合指定条件
	private boolean rowMatches(Row row, Expression expression, Context ctx) {
		return row.test(expression, ctx);
	}
	
	/**
	 * 获取特殊过滤条件对应的条件字符串
	 * @param filters Map集合
	 * @param dbType
	 * @return 条件字符串
	 */
	private String getSpecialFilterString(Map<String,List<Filter>> filters,int dbType){
		String rlt = "";
		if(filters != null){
			rlt = HLDataSetUtils.getConditionsString(filters.get("specialFilter"),dbType,true);
		}
		return rlt;
	}
	
	/**
	 * 针对 数据集 和要分组的字段 汇总字段  获取 分组汇总后的数据类型
	 * ds 数据集
	 * groupCols 分组字段
	 * sumCols 汇总字段
	 * return 索引与汇总后的 类型对应
	 */
	private int[] buildSummaryTypes(DataSet ds, List<String> groupCols, Map<String,String> sumCols){
		//下标0不使用, 类型从下标1开始存放
		int[] types = new int[groupCols.size() + sumCols.size() + 1];
		int i = 1;
		for (String string : groupCols) {
			types[i++] = getColumnType(ds, string, 0);
		}
		for (Map.Entry<String,String> entry : sumCols.entrySet()) {
			types[i++] = getColumnType(ds, entry.getKey(), 0);
		}
		return types;
	}
	
	/**
	 * 获取分组小计列数组
	 * @param groupCols 分组字段 集合
	 * @param groupSummaryMap 分组小计相关信息
	 * @return 分组列名数组
	 */
	private String[] getGroupKeyColumns(List<String> groupCols,Map<String,String> groupSummaryMap){
		String[] rlt = new String[groupSummaryMap.size()];
		int index = 0;
		// The list is walked from last to first so the innermost group column is subtotalled
		// first. Map keys that are not in groupCols leave trailing null entries.
		for(int i = groupCols.size()-1;i>=0;i--){
			String groupName = groupCols.get(i);
			if(groupSummaryMap.containsKey(groupName)){
				rlt[index++] = groupName;
			}
		}
		return rlt;
	}
	
	/**
	 * 获取分组小计方式数组
	 * @param groupCols 分组字段 集合
	 * @param groupSummaryMap 分组小计相关信息
	 * @return 分组列小计方式数组
	 */
	private String[] getGroupSummaryTypes(List<String> groupCols,Map<String,String> groupSummaryMap){
		String[] rlt = new String[groupSummaryMap.size()];
		int index = 0;
		// This must walk in the same order as getGroupKeyColumns so each column lines up with its
		// summary type.
		for(int i = groupCols.size()-1;i>=0;i--){
			String groupName = groupCols.get(i);
			if(groupSummaryMap.containsKey(groupName)){
				rlt[index++] = groupSummaryMap.get(groupName);
			}
		}
		return rlt;
	}
	
	/**
	 * 获取数据对象的 真实数据
	 * @param data 原数据对象
	 * @param dataType 数据对象类型
	 * @return 真实值
	 */
	private Object getRealData(Object data, int dataType) {
		return MDAUtil.getRealData(data, dataType);
	}

}
