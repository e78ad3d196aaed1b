package com.ixrotor.mda.data;

import com.ixrotor.mda.MDAContext;
import com.ixrotor.ngr.data.HLDataSetConfig;

import java.util.Map;

/**
 * DataCreatorFactory instantiates implementations by class name, so each one needs a public no-arg
 * constructor.
 */
public interface IDataCreator {
	
	/**
	 * <b>获取原始数据，可以通过其他对象返回RQ格式的多维数据，也可以直接给的到MDA格式的二维数据
	 * @param ctx MDAContext对象
	 * @param hldsc HLDataSetConfig对象
	 * @param targetMap 表格字段和数据集字段的映射
	 * @param nullValueMap 空值映射
	 * @param aliasMap 原始字段和别名的映射集合
	 * @return 规定MDA引擎格式的二维数据数组
	 */
	public String[] createData(MDAContext ctx,HLDataSetConfig hldsc,Map<String,String> targetMap,Map<String,String> nullValueMap,Map<String,String> aliasMap);
	
}
