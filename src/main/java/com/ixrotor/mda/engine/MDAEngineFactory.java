/*
 * Chooses the engine subclass for a report type: the pivot engine for the cross type and the
 * fast-report engine for the group type.
 */
package com.ixrotor.mda.engine;

import com.ixrotor.mda.datasetconfigbuilder.DataSetConfigBuilder;
import com.ixrotor.mda.engine.fast.MDADataSetEngineForFastReport;
import com.ixrotor.mda.engine.pivot.MDADataSetEngineForPivotReport;

public class MDAEngineFactory {
	// 按报表类型创建引擎：2为透视报表，1为快速报表
	public static MDADSEngine getInstance(int reportType) {
		if (reportType == DataSetConfigBuilder.REPORT_TYPE_CROSS) {
			return new MDADataSetEngineForPivotReport();
		} else if (reportType == DataSetConfigBuilder.REPORT_TYPE_GROUP) {
			return new MDADataSetEngineForFastReport();
		} else {
			// Any other type yields null, which callers must check.
			return null;
		}
	}
}
