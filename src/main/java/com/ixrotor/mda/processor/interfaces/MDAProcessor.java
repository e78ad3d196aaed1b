/*
 * Contract for analysis processors: each takes an XML request and a JDBC connection, optionally
 * with named parameters, and returns JSON.
 */
package com.ixrotor.mda.processor.interfaces;

import java.sql.Connection;
import java.util.Map;

import org.json.JSONObject;

/**
 * <p>
 * 多维分析处理
 * </p>
 * 
 * 多维分析处理接口
 * 
 */
public interface MDAProcessor {
	public JSONObject process(String xml, Connection conn) throws Exception;

	public JSONObject process(String xml, Connection conn,
			Map<String, Object> params) throws Exception;
}
