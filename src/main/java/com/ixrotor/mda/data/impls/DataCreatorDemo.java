/*
 * Demonstration creator that reads a UTF-8 text file from a fixed local path. Each line becomes
 * one row of the two-dimensional array. MDAUtil.addTargetField then prepends header information
 * derived from the target, null-value and alias maps.
 */
package com.ixrotor.mda.data.impls;

import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.data.IDataCreator;
import com.ixrotor.mda.utils.MDAUtil;
import com.ixrotor.ngr.data.HLDataSetConfig;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <b>使用带有维属性和层次属性的多维数据文件数据源的示例代码</b>
 *
 */
public class DataCreatorDemo implements IDataCreator {

	/* (non-Javadoc)
	 * @see com.ixrotor.mda.data.IDataCreator#createData(com.ixrotor.mda.MDAContext, com.ixrotor.ngr.data.HLDataSetConfig, java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public String[] createData(MDAContext ctx, HLDataSetConfig hldsc,
			Map<String, String> targetMap, Map<String, String> nullValueMap,
			Map<String, String> aliasMap) {
		
		//建立好的二维数据，这里从文本文件读取，实际使用可以从其他数据源获取
		List<String> rs = new ArrayList<String>() ;
		// Read failures are only printed. The method then continues with whatever lines were
		// collected, which may be none, giving an empty array.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("D:\\MEWorkspace\\FastPivot_Demo\\WebRoot\\test.txt"),"UTF-8"))) {
			String line = null ;
			while ((line = reader.readLine()) != null){
				rs.add(line) ;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		String[] result = rs.toArray(new String[rs.size()]) ;
		
		//将目标字段名称和别名处理为原始数据的表头
		result = MDAUtil.addTargetField(result, ctx, targetMap, nullValueMap, aliasMap) ;
		return result;
	}

	public static void main(String[] args) {
		DataCreatorDemo demo = new DataCreatorDemo() ;
		// Runs createData with every argument null.
		demo.createData(null, null, null, null, null) ;
	}
}
