// Stand-in for the host report engine's ProcDataSetConfig: an SQL data set given as a stored procedure call.
package com.runqian.report4.usermodel;

public class ProcDataSetConfig extends SQLDataSetConfig {
}
