import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;

/**
 * The caller's own data set factory named by example/custom-pivot.xml (datasetType 2): sales from
 * the year given by the report's first parameter on, of the products the productCond macro picks,
 * grouped as the engine asks through the aggregate_select and aggregate_groupby macros.
 */
public class SalesDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig config, boolean retrieve) {
		CustomDataSetConfig custom = (CustomDataSetConfig) config;
		SQLDataSetConfig sql = new SQLDataSetConfig();
		sql.setName(custom.getName());
		sql.setDataSourceName(custom.getDataSourceName());
		sql.setSQL("select ${aggregate_select} from (select * from SALES where SALE_YEAR >= ? and ${productCond}) t ${aggregate_groupby}");
		sql.addParam(custom.getArgNames()[0], (byte) 1);
		return new SQLDataSetFactory().createDataSet(ctx, sql, retrieve);
	}
}
