/*
 * Chooses the IDataCreator implementation to use. The class name comes from "dataCreator" in the
 * classpath file mda.properties, and a non-blank "conf_mda_dataCreator" setting from ReadConfInfo
 * overrides it.
 */
package com.ixrotor.mda.data;

import com.runqian.mis2.util.ReadConfInfo;
import com.ixrotor.mda.data.impls.DataSetDataCreator;

import java.io.InputStream;
import java.util.Properties;

public class DataCreatorFactory {

	
	/**
	 * <b>创建一个IDataCreator实现类的实例
	 * <p>通过读取mda.properties配置文件的dataCreator项来获取需要实例化的IDataCreator实现类，如果没有对应的配置项则创建DataSetDataCreator</p>
	 */
	public static IDataCreator newDataCreator() {
		IDataCreator creator = null ;
		try {
			Properties prop = new Properties() ;
			try (InputStream in = DataCreatorFactory.class.getClassLoader().getResourceAsStream("mda.properties")) {
				// If mda.properties is absent, the stream is null and load throws. The outer catch
				// then falls back to DataSetDataCreator.
				prop.load(in);
			}
			String creatorName = prop.getProperty("dataCreator") ;
			String conf_mda_dataCreator = ReadConfInfo.getPropery("conf_mda_dataCreator") ;
			if( conf_mda_dataCreator != null && !"".equals(conf_mda_dataCreator.trim())){
				creatorName = conf_mda_dataCreator;
			}
			if (creatorName == null || "".equals(creatorName.trim())) {
				creator = new DataSetDataCreator() ;
			} else {
				// The named class needs a public no-arg constructor and must implement
				// IDataCreator. Otherwise the cast or instantiation fails and the catch supplies
				// the default.
				creator = (IDataCreator) Class.forName(creatorName).newInstance() ;
			}
		} catch (Exception e) {
			creator = new DataSetDataCreator() ;
			System.out.println("数据生成器对象获取失败！错误信息：" + e.getMessage()) ;
			System.out.println("创建默认数据生成器：" + creator.getClass().getName()) ;
		} 
		return creator ;
	}
	
}
