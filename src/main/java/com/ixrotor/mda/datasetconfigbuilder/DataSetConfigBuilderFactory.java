/*
 * Picks the concrete DataSetConfigBuilder for a report document. The root element name selects the
 * pivot or fast builders, and the byte code from the root's datasetType text selects which of the
 * three builders in that family is created. getInstance returns null when the root is neither
 * pivot nor fastreport, or when the code is 1, 5, 6 or 7.
 */
package com.ixrotor.mda.datasetconfigbuilder;

import com.ixrotor.mda.datasetconfigbuilder.fast.CSQLDataSetConfigBuilderForFastReport;
import com.ixrotor.mda.datasetconfigbuilder.fast.CustomDataSetConfigBuilderForFastReport;
import com.ixrotor.mda.datasetconfigbuilder.fast.SQLDataSetConfigBuilderForFastReport;
import com.ixrotor.mda.datasetconfigbuilder.pivot.CSQLDataSetConfigBuilderForPivotReport;
import com.ixrotor.mda.datasetconfigbuilder.pivot.CustomDataSetConfigBuilderForPivotReport;
import com.ixrotor.mda.datasetconfigbuilder.pivot.SQLDataSetConfigBuilderForPivotReport;
import com.ixrotor.ngr.data.DataSetType;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * DataSet配置构造器 工厂
 * 
 */
public class DataSetConfigBuilderFactory {

	public static DataSetConfigBuilder getInstance(Document doc) {

		DataSetConfigBuilder builder = null;

		Element root = doc.getRootElement();

		// 1、获取报表类型 分组表 or 复合表
		int reportType = DataSetConfigBuilder.parseReportType(doc);

		// 2、获取 dataset type
		byte dataSetType = DataSetType.getByteByString(root.elementText("datasetType"));

		// A report type of 0 matches neither branch and leaves builder null.
		if (reportType == DataSetConfigBuilder.REPORT_TYPE_CROSS) {// 复合表
			builder = getPivotBuilder(dataSetType);
		} else if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) { // 分组表
			builder = getFastBuilder(dataSetType);
		}
		return builder;
	}

	private static DataSetConfigBuilder getPivotBuilder(byte dataSetType) {

		DataSetConfigBuilder builder = null;

		// Code 2 gives the Custom builder, 3 the SQL builder and 4 the CSQL builder.
		switch (dataSetType) {
		// 这些数据集类型不创建构造器，返回null
		case 1:
		case 5:
		case 6:
		case 7:
			break;
		case 2:
			builder = new CustomDataSetConfigBuilderForPivotReport();
			break;
		case 3:
			builder = new SQLDataSetConfigBuilderForPivotReport();
			break;
		case 4:
			builder = new CSQLDataSetConfigBuilderForPivotReport();
			break;
		// Any code outside 1 to 7, e.g. 0 or 8, also gets the Custom builder.
		default:
			builder = new CustomDataSetConfigBuilderForPivotReport();
			break;
		}

		return builder;
	}

	private static DataSetConfigBuilder getFastBuilder(byte dataSetType) {

		DataSetConfigBuilder builder = null;

		// Uses the same code-to-builder mapping as getPivotBuilder, but with the fast-report
		// classes.
		switch (dataSetType) {
		// 这些数据集类型不创建构造器，返回null
		case 1:
		case 5:
		case 6:
		case 7:
			break;
		case 2:
			builder = new CustomDataSetConfigBuilderForFastReport();
			break;
		case 3:
			builder = new SQLDataSetConfigBuilderForFastReport();
			break;
		case 4:
			builder = new CSQLDataSetConfigBuilderForFastReport();
			break;
		default:
			builder = new CustomDataSetConfigBuilderForFastReport();
			break;
		}
		return builder;
	}
}
