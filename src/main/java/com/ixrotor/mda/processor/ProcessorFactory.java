/*
 * Creates and holds the multidimensional-analysis processor that callers share, and checks a data
 * set for zero values. The two newInstance overloads each replace one static processor: one parses
 * XML into a dom4j document for a document-driven processor, and the other builds a SQL processor.
 * getInstance only returns whichever was built last. isZero looks up a data source and data set,
 * wraps the data set's SQL in a count query, binds its parameters, and reports the outcome as
 * JSON.
 */
package com.ixrotor.mda.processor;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.mda.processor.impls.MDADSProcessor;
import com.ixrotor.mda.processor.impls.MDASQLProcessor;
import com.ixrotor.mda.processor.interfaces.MDAProcessor;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.DataSetInfo;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.ngr.data.IDataSetManager;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorFactory {
	/**
	 * Shared by every caller; each newInstance call replaces it, and it is null until the first
	 * one.
	 */
	private static MDAProcessor processor = null;

	/**
	 * Creates nothing, so a newInstance overload must have run first or null comes back.
	 */
	public static MDAProcessor getInstance() throws DocumentException {
		return processor;
	}

	/**
	 * The text is parsed before the shared field is assigned, so malformed XML throws
	 * DocumentException and leaves the previous processor in place.
	 */
	public static MDAProcessor newInstance(String doc) throws DocumentException {
		Document document = DocumentHelper.parseText(doc);
		processor = new MDADSProcessor(document);

		return processor;
	}

	/**
	 * Returns {"isZero": b}, where b is true when some row of the data set has exp equal to zero.
	 * A missing data source, a non-SQL config, an empty result or a failed query all leave b true.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject isZero(String dataSouceName, String dataSetName,
			String exp) {
		JSONObject result = new JSONObject();

		IDBManager dbManager = DataManagerUtils.newDBManager();
		IDataSetManager dataSetManager = DataManagerUtils.newDSManager();

		DataSource dataSource = dbManager.getDataSource(dataSouceName);
		// The DB manager is released right after the lookup; only the data source it returned is
		// used afterwards.
		dbManager.release();
		boolean isZero = true;

		if (dataSource != null) {
			DataSetInfo dataSetInfo = dataSetManager.getDataSet(dataSouceName,
					dataSetName);

			DataSetConfig dsc = dataSetInfo.getConfig();
			if (dsc instanceof SQLDataSetConfig) {
				SQLDataSetConfig sdsc = (SQLDataSetConfig) dsc;
				// exp is inserted as SQL text and must be a valid expression over the subquery's
				// columns; e.g. exp amount yields "select count(*) from (<sql>) as engineTable
				// where amount=0".
				String sql = "select count(*) from (" + sdsc.getSQL()
						+ ") as engineTable where " + exp + "=0 ";
				sdsc.setSQL(sql);
				Context ctx = new Context();
				ctx.setConnectionFactory(dataSouceName, dataSource);
				List<Param> list = dataSetInfo.getParams();
				// Each data set parameter is bound under its name, with its expression as the
				// value.
				for (Param param : list) {
					ctx.setParamValue(param.getParamName(), param.getParamExp());
				}
				SQLDataSetFactory dsf = new SQLDataSetFactory();
				try {
					DataSet data = dsf.createDataSet(ctx, sdsc, true);
					// A count of 0 means no row matches, so b becomes false; any positive count,
					// e.g. 3, keeps it true.
					if (data.getRowCount() >= 1) {
						Object value = data.getData(1, 1);
						if (Integer.parseInt(value.toString()) == 0) {
							isZero = false;
						}
					}
				} catch (Exception e) {
					// a failed query leaves isZero as true
				}
			}
		}
		try {
			result.put("isZero", isZero);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Replaces the shared processor with a SQL processor that needs no document.
	 */
	public static MDAProcessor newInstance() {
		processor = new MDASQLProcessor();

		return processor;
	}

}
