package com.ixrotor.mda.engine;

import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.domain.Command;

import org.json.JSONObject;

public interface MDAEngine {
	/**
	 * 计算指定Command
	 * @param command
	 * @param ctx
	 * @return
	 * @throws Exception 
	 */
	public JSONObject calc(Command command, MDAContext ctx) throws Exception;
}
