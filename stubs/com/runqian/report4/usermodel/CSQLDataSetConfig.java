// Stand-in for the host report engine's CSQLDataSetConfig: an SQL data set whose data source comes from the registry.
package com.runqian.report4.usermodel;

public class CSQLDataSetConfig extends SQLDataSetConfig {
}
