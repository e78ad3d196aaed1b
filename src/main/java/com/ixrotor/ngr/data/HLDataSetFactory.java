/*
 * Builds a report data set from an HLDataSetConfig by preparing and running the wrapped real
 * configuration, then finishing in memory what the real source could not do. createDataSet first
 * calls prepare, which chooses from the action and support bits which of filter, aggregate and
 * pick the real query handles, writes the matching macros and row window into the Context, and
 * copies the configuration's parameters and macros into it. It then patches the real SQL for the
 * "DAUC" filter and default macros, sets the end row from the limit, and runs the real factory
 * named by the real configuration. The result gets aliased column names, is cut when the limit is
 * 0 or 1, and is passed to DataSetProcessor with the remaining action bits.
 */
package com.ixrotor.ngr.data;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.commqry.model.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * 自定义的数据集工厂
 */
public class HLDataSetFactory implements IDataSetFactory {

	/**
	 * 为SQL中尚未赋值的宏设置默认值1=1
	 */
	private void fillDefaultMacros(String sql, Context ctx) {
		// Walks the SQL one ${name} placeholder at a time, cutting tempSql past each closing
		// brace; any macro the Context has no value for gets "1=1", so the placeholder stays a
		// true condition. The loop bound only caps the passes, and once no "${" remains the rest
		// of them do nothing. For example, "where ${a} and ${b}" with only a set leaves a as it is
		// and sets b to "1=1".
		String tempSql = sql;
		for (int i = 0; i < sql.length(); i++) {
			if (tempSql.indexOf("${") != -1) {
				int leftIndex = tempSql.indexOf("${") + 2;
				int rightIndex = tempSql.indexOf("}", leftIndex);
				String macro = tempSql.substring(leftIndex, rightIndex);
				if (ctx.getMacroValue(macro) == null) {
					ctx.setMacroValue(macro, "1=1");
				}
				tempSql = tempSql.substring(rightIndex + 1);
			}
		}
	}

	/**
	 * Every exception, including the type check below, is rethrown as a RuntimeException that
	 * keeps its message and cause.
	 */
	public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve) {
		DataSet ds = null;
		try {
			if (!(dsc instanceof HLDataSetConfig)) {
				throw new Exception("无效数据集！");
			}
			HLDataSetConfig hdsc = (HLDataSetConfig) dsc;

			// Must run before the SQL edits and the real factory call, because it fills the
			// Context macros and row settings they use.
			int flag = prepare(ctx, hdsc);
			// getFilter() must not be null here. The first DAUC filter's editor argument is used
			// as raw condition text and added to the real SQL.
			if (hdsc.getFilter().get("DAUC") != null) {
				DataSetConfig realConfig = hdsc.getRealDataSetConfig();
				if (realConfig instanceof SQLDataSetConfig) {
					String sql = ((SQLDataSetConfig) realConfig).getSQL();
					List<Filter> filterList = hdsc.getFilter().get("DAUC");
					String condition = filterList.get(0).getEditorArg();
					// When an aggregate_groupby placeholder is present, the condition is placed
					// just before it, so it comes ahead of the group by clause.
					if (sql.contains("${aggregate_groupby}")) {
						// Each query of a session runs this config again: the condition goes in once.
						if (!sql.contains("where " + condition + " ${aggregate_groupby}")) {
							sql = sql.replace("${aggregate_groupby}", "where " + condition + " ${aggregate_groupby}");
						}
					} else if (sql.toLowerCase().matches("(?s).*\\swhere\\s.*")) {
						sql = sql + " and " + condition;
					} else {
						sql = sql + " where " + condition;
					}
					((SQLDataSetConfig) realConfig).setSQL(sql);
				} else {
					assert false : "无效的数据集类型!";
				}
			}

			// A custom real configuration leaves sql empty, so no macro gets a default.
			if (hdsc.getFilter().get("anyMacro") != null) {
				DataSetConfig realConfig = hdsc.getRealDataSetConfig();
				String sql = "";
				if (realConfig instanceof CSQLDataSetConfig) {
					sql = ((CSQLDataSetConfig) realConfig).getSQL();
				} else if (realConfig instanceof SQLDataSetConfig) {
					sql = ((SQLDataSetConfig) realConfig).getSQL();
				} else if (realConfig instanceof ProcDataSetConfig) {
					sql = ((ProcDataSetConfig) realConfig).getSQL();
				} else if (!(realConfig instanceof CustomDataSetConfig)) {
					assert false : "无效的数据集类型!";
				}

				fillDefaultMacros(sql, ctx);
			}

			int action = hdsc.getAction();
			// flag only holds bits that are also set in action, so XOR clears the ones the real
			// source handles. For example, with action 7 and support 3, filter is taken (flag 2),
			// the aggregate check breaks out, action becomes 5, and DataSetProcessor does pick and
			// aggregate.
			action ^= flag;

			dsc = hdsc.getRealDataSetConfig();
			int rowCount = hdsc.getLimit();
			if (dsc instanceof SQLDataSetConfig) {
				// A limit of 0 or 1 still fetches up to end row "1", and the result is trimmed
				// after the query.
				if (rowCount == 0) {
					((SQLDataSetConfig) dsc).setEndRow("1");
				} else if (rowCount == 1) {
					((SQLDataSetConfig) dsc).setEndRow("1");
				} else {
					((SQLDataSetConfig) dsc).setEndRow((rowCount - 1) + "");
				}
			} else if (dsc instanceof ProcDataSetConfig) {
				if (rowCount == 0) {
					((SQLDataSetConfig) dsc).setEndRow("1");
				} else if (rowCount == 1) {
					((SQLDataSetConfig) dsc).setEndRow("1");
				} else {
					((SQLDataSetConfig) dsc).setEndRow((rowCount - 1) + "");
				}
			} else if (!(dsc instanceof CustomDataSetConfig)) {
				assert false : "无效的数据集类型!";
			}

			String facClass = dsc.getFactoryClass();
			// The real factory class needs a public no-argument constructor; a new instance is
			// made on each call.
			IDataSetFactory fac = (IDataSetFactory) Class.forName(facClass).newInstance();

			Logger.debug("MDA调用真实数据集工厂：" + facClass);
			Logger.debug("报表参数：" + ctx.getParamMap(true));
			Logger.debug("数据集宏：" + ctx.getMacroMap(true));
			ds = fac.createDataSet(ctx, dsc, retrieve);
			ds.setCaseSensitive(true);
			applyAliases(ds, hdsc);

			// A limit of 0 yields the columns with no rows; a limit of 1 keeps only the first row.
			if (rowCount == 0 || rowCount == 1) {
				ds = copyFirstRows(ds, rowCount);
			}

			// Runs only if some requested bit is left after the XOR; with a special filter every
			// requested action remains.
			if (((action & HLDataSetConfig.FLAG_AGGREGATE) != 0) || ((action & HLDataSetConfig.FLAG_PICK) != 0) || ((action & HLDataSetConfig.FLAG_FILTER) != 0)) {
				DataSetProcessor proc = new DataSetProcessor();
				ds = proc.porcess(ctx, ds, hdsc, action);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return ds;
	}

	/**
	 * Acts only when the result has exactly one more column than the group list. The first column
	 * is named "$$rowno", and column i takes the alias of group column i-1 if that alias is
	 * non-empty. For example, with groups [region, year] and an alias only for region, a 3-column
	 * result is named $$rowno, then the region alias, then its old third name. The names are
	 * written into the array that getColNames returns.
	 */
	private void applyAliases(DataSet ds, HLDataSetConfig config) {
		String[] colNames = ds.getColNames();
		List<String> groupNames = config.getGroupCols();
		Map<String, String> aliasMap = config.getFieldAliasMap();
		if (colNames.length == groupNames.size() + 1) {
			colNames[0] = "$$rowno";
			for (int i = 1; i < colNames.length; i++) {
				if ((i - 1) < groupNames.size()) {
					String aliasColName = aliasMap.get(groupNames.get(i - 1));
					if (aliasColName != null && !"".equals(aliasColName)) {
						colNames[i] = aliasColName;
					}
				}
			}
		}
	}

	/**
	 * 装载前几行数据
	 */
	private DataSet copyFirstRows(DataSet ds, int rowCount) {
		// Copies the name, columns, titles and types, then copies up to rowCount rows using
		// 1-based row and column indexes; a source with fewer rows gives all of its rows.
		DataSet result = new DataSet(ds.getDataSetName());
		for (int j = 1; j <= ds.getColCount(); j++) {
			result.addCol(ds.getColName(j));
		}
		result.setColTitles(ds.getColTitles());
		result.setColType(ds.getColType());

		for (int i = 0; i < rowCount && i < ds.getRowCount(); i++) {
			result.addRow();
			for (int j = 1; j <= ds.getColCount(); j++) {
				result.setData(i + 1, j, ds.getData(i + 1, j));
			}
		}
		return result;
	}

	/**
	 * The key match ignores case.
	 */
	private boolean hasSpecialFilter(Map<String, List<Filter>> filterMap) {
		boolean rlt = false;
		for (Map.Entry<String, List<Filter>> entry : filterMap.entrySet()) {
			if ("specialFilter".equalsIgnoreCase(entry.getKey())) {
				rlt = true;
				break;
			}
		}
		return rlt;
	}

	/**
	 * Returns the action bits the real data set takes on, checked in the order filter, aggregate,
	 * pick. Breaking out at filter or aggregate also skips the aggregate_select and
	 * aggregate_groupby macros.
	 */
	private int prepare(Context context, HLDataSetConfig config) {
		boolean specialFilterFlag = hasSpecialFilter(config.getFilter());
		int action = config.getAction();
		int support = config.getSupportFlag();

		int flag = 0;
		// An action the real data set cannot do leaves it and the later ones to DataSetProcessor;
		// the parameters and macros below are set all the same.
		actions: {
			if ((action & HLDataSetConfig.FLAG_FILTER) != 0) {
				if ((support & HLDataSetConfig.FLAG_FILTER) == 0) {
					break actions;
				}
				flag |= HLDataSetConfig.FLAG_FILTER;
				setFilterMacros(context, config.getFilter(), config.getDbType());
			}

			if ((action & HLDataSetConfig.FLAG_AGGREGATE) != 0) {
				if ((support & HLDataSetConfig.FLAG_AGGREGATE) == 0) {
					break actions;
				}
				flag |= HLDataSetConfig.FLAG_AGGREGATE;
			}

			String select = buildSelect(config.getGroupCols(), config.getSumCols(), config.getFieldAliasMap());
			context.setMacroValue("aggregate_select", select);
			String group = buildGroupBy(config.getGroupCols(), config.getFieldAliasMap(), config.getDbType());
			context.setMacroValue("aggregate_groupby", group);

			if ((action & HLDataSetConfig.FLAG_PICK) != 0) {
				// With a special filter, no row window is passed to the real configuration.
				if (!specialFilterFlag) {
					if ((support & HLDataSetConfig.FLAG_PICK) == 0) {
						break actions;
					}
					flag |= HLDataSetConfig.FLAG_PICK;
					DataSetConfig realConfig = config.getRealDataSetConfig();
					String beginRow = config.getBeginRow() + "";
					String endRow = config.getEndRow() + "";
					if (realConfig instanceof CSQLDataSetConfig) {
						((CSQLDataSetConfig) realConfig).setBeginRow(beginRow);
						((CSQLDataSetConfig) realConfig).setEndRow(endRow);
					} else if (realConfig instanceof SQLDataSetConfig) {
						((SQLDataSetConfig) realConfig).setBeginRow(beginRow);
						((SQLDataSetConfig) realConfig).setEndRow(endRow);
					} else if (realConfig instanceof ProcDataSetConfig) {
						((ProcDataSetConfig) realConfig).setBeginRow(beginRow);
						((ProcDataSetConfig) realConfig).setEndRow(endRow);
					} else {
						assert false : "无效的数据集类型!";
					}
				}
			}
		}

		// A special filter hands every requested action to DataSetProcessor, including ones marked
		// above; the filter macros already set stay in the Context.
		if (specialFilterFlag) {
			flag = 0;
		}

		for (Map.Entry<String, Object> entry : config.getParamsMap().entrySet()) {
			// Empty strings become null before the values are set.
			context.setParamValue(entry.getKey(), (!"".equals(entry.getValue())) ? entry.getValue() : null);
		}
		for (Map.Entry<String, String> entry : config.getMacroMap().entrySet()) {
			context.setMacroValue(entry.getKey(), (!"".equals(entry.getValue())) ? entry.getValue() : null);
		}
		return flag;
	}

	private String buildGroupBy(List<String> groupCols, Map<String, String> fieldDispName, int dbType) {
		// ListOrderedSet drops repeats but keeps first-seen order, so [a, b, a] gives " group by
		// a,b"; an empty list gives an empty string.
		Set<String> tmp = new ListOrderedSet();
		tmp.addAll(groupCols);
		groupCols = new ArrayList<>(tmp);

		StringBuffer sb = new StringBuffer();
		if (groupCols.size() != 0) {
			sb.append(" group by ");
			for (int i = 0; i < groupCols.size(); i++) {
				sb.append(groupCols.get(i));
				if (i != groupCols.size() - 1) {
					sb.append(",");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Emits "col AS alias" for each group column, then "func(col) AS alias" for each aggregate,
	 * with " , " between the two parts. For example, group [region], {amount: sum} and aliases R
	 * and A give " region AS R ,  sum(amount) AS A ". If both inputs are empty, the result is " *
	 * ".
	 */
	private String buildSelect(List<String> groupList, Map<String, String> aggregates, Map<String, String> fieldDispName) {
		StringBuffer sb = new StringBuffer();
		
		int index = 0;
		for (String nameString : groupList) {
			sb.append(" ");
			sb.append(nameString);
			sb.append(" AS ");
			sb.append(fieldDispName.get(nameString));
			if (index != groupList.size() - 1) {
				sb.append(",");
			}
			index++;
		}
		int count = 0;
		for (Map.Entry<String, String> entry : aggregates.entrySet()) {
			if (index > 0) {
				index = 0;
				sb.append(" , ");
			}
			sb.append(" ");
			sb.append(entry.getValue());
			sb.append("(");
			sb.append(entry.getKey());
			sb.append(")");
			sb.append(" AS ");
			sb.append(fieldDispName.get(entry.getKey()));
			sb.append(" ");
			if (count != aggregates.size() - 1) {
				sb.append(",");
			}
			count++;
		}
		if (sb.length() == 0) {
			sb.append(" * ");
		}
		return sb.toString();
	}

	private void setFilterMacros(Context context, Map<String, List<Filter>> filters, int dbType) {
		// Every key except an exact "specialFilter" is set as a macro holding its built condition,
		// so DAUC and anyMacro entries become macros too.
		for (Map.Entry<String, List<Filter>> entry : filters.entrySet()) {
			if (!"specialFilter".equals(entry.getKey())) {
				context.setMacroValue(entry.getKey(), buildFilterSql(entry.getValue(), dbType));
			}
		}
	}

	private String buildFilterSql(List<Filter> filters, int dbType) {
		StringBuffer sb = new StringBuffer();
		// An empty list still yields " 1=1 ", so the macro is a true condition; otherwise the
		// condition text comes from HLDataSetUtils for the given database type.
		if (filters.size() > 0) {
			sb.append(HLDataSetUtils.getConditionsString(filters, dbType, false));
		} else {
			sb.append(" 1=1 ");
		}
		return sb.toString();
	}
}
