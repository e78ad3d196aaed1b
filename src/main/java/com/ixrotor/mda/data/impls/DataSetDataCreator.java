/*
 * Produces the engine's two-dimensional rows from a report data set. It first builds a report
 * Context, registering the data source name taken from the HLDataSetConfig's real data set config,
 * that config's DB type and the MDAContext's JDBC connection. HLDataSetFactory then creates a
 * DataSet from that context, and MDAUtil.dataSet2Array converts it using the null-value and alias
 * maps.
 */
package com.ixrotor.mda.data.impls;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.data.IDataCreator;
import com.ixrotor.mda.utils.MDAUtil;
import com.ixrotor.ngr.data.HLDataSetConfig;
import com.ixrotor.ngr.data.HLDataSetFactory;

import java.util.Map;

public class DataSetDataCreator implements IDataCreator {

	/* (non-Javadoc)
	 * @see com.ixrotor.mda.data.IDataCreator#createData(com.ixrotor.mda.MDAContext, com.ixrotor.ngr.data.HLDataSetConfig, java.util.Map, java.util.Map, java.util.Map)
	 */
	@Override
	public String[] createData(MDAContext ctx, HLDataSetConfig hldsc,
			Map<String, String> targetMap, Map<String, String> nullValueMap,
			Map<String, String> aliasMap) {
		//使用数据集方式生成MDA引擎支持的二维数据
		/*
		 * ID  CITY    YEAR  DATE   MON JUNE   JULY   MEAR  SEPTEMBER  AUGUST
		 * 北京  2013  2013-05-01  5   8.000000  72.000000  16.000000  2.000000  1.000000
		 * 北京  2013  2014-06-01  6   16.000000 4.000000    0.000000   3.000000  17.000000
		 * 北京  2013  2015-07-01  7   111.000000    1.000000   0.000000 1.000000    0.000000
		 * 北京  2012  2012-04-01  4   0.000000  39.000000   44.000000  7.000000  9.000000
		 * 长沙  2014  2014-03-01  3   13.000000 33.000000   17.000000  0.000000  0.000000
		 * 长沙  2014  2014-04-01  4   26.000000 51.000000   1.000000   58.000000  0.000000
		 * 长沙  2013  2013-05-01  5   47.000000 42.000000   50.000000  3.000000  2.000000
		 */			
		DataSet ds = createDataSet(ctx, hldsc) ;
		// targetMap is not passed on. Only the null-value and alias maps shape the conversion.
		return MDAUtil.dataSet2Array(ds, nullValueMap, aliasMap);
	}

	private DataSet createDataSet(MDAContext ctx, HLDataSetConfig hldsc) {
		Context basicContext = createContext(ctx, hldsc);
		IDataSetFactory fc = new HLDataSetFactory();
		DataSet realds = null;
		try {
			realds = fc.createDataSet(basicContext, hldsc, true);
		} catch (RuntimeException e) {
			// The rethrown exception carries only the message, so callers lose the original
			// exception type and stack trace.
			throw new RuntimeException(e.getMessage());
		}
		return realds;
	}

	/**
	 * The same data source name keys the config, the default name and the connection. ctx must
	 * already hold a connection set through setConection.
	 */
	private Context createContext(MDAContext ctx, HLDataSetConfig hldsc) {
		Context basicContext = new Context();
		DataSourceConfig dsconfig = new DataSourceConfig();
		dsconfig.setDBType(hldsc.getDbType());
		basicContext.setDataSourceConfig(hldsc.getRealDataSetConfig().getDataSourceName(), dsconfig);
		basicContext.setDefDataSourceName(hldsc.getRealDataSetConfig().getDataSourceName());
		basicContext.setConnection(hldsc.getRealDataSetConfig().getDataSourceName(), ctx.getConnection());
		return basicContext;
	}
}
