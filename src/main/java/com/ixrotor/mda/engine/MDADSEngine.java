/*
 * Dispatches a parsed Command to the abstract handler for its key, leaving the work to subclasses
 * that operate on an MDADSContext. The context's rowDimData, colDimData and measureData are the
 * state those handlers share across commands. clearCache is the one handler implemented here, and
 * it resets that state.
 */
package com.ixrotor.mda.engine;

import com.ixrotor.mda.MDAContext;
import com.ixrotor.mda.MDADSContext;
import com.ixrotor.mda.domain.Command;
import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MDADSEngine implements MDAEngine {
	public JSONObject calc(Command command, MDAContext ctx) throws JSONException {
		// A context of any other type gets a STATE 500 JSON reply instead of an exception.
		if(!(ctx instanceof MDADSContext))
			return new JSONObject("{\"STATE\":\"500\"}");
		MDADSContext MDACtx = (MDADSContext) ctx;
		JSONObject ret = null;
		String action = command.getKey();
		if("sele".equals(action) || "sele_unlimited".equals(action)){
			ret = queryData(command,MDACtx);
		}else if("expa".equals(action)){
			ret = expaInstruction(command,MDACtx);
		}else if("expaAll".equals(action)){
			ret = expaAllInstruction(command,MDACtx);
		}else if("coll".equals(action)) {
			ret = collInstruction(command,MDACtx);
		} else if ("collAll".equals(action)) {
			ret = collAllInstruction(command,MDACtx);
		} else if ("metadata".equals(action)) {
			ret = getMetadata(command,MDACtx);
		} else if ("statistics".equals(action)) {
			ret = this.getStatistics(command,MDACtx);
		} else if ("order".equals(action)) {
			ret = this.sortData(command,MDACtx);
		} else if ("tile".equals(action)) {
			ret = this.getTileData(command,MDACtx);
		} else if ("clc".equals(action)) {
			ret = this.clearCache(command,MDACtx);
		}
		return ret;
	}
	protected JSONObject clearCache(Command command, MDADSContext ctx) throws JSONException {
		// Fresh empty structures replace the three cached ones; System.gc only requests a
		// collection.
		ctx.rowDimData = new HeaderStructure();
		ctx.colDimData = new HeaderStructure();
		ctx.measureData = new DataStructure();
		System.gc();
		return new JSONObject().put("STATE", "200");
	}
	protected abstract JSONObject getTileData(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject sortData(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject getMetadata(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject getStatistics(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject queryData(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject expaInstruction(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject expaAllInstruction(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject collInstruction(Command command, MDADSContext ctx) throws JSONException;
	protected abstract JSONObject collAllInstruction(Command command, MDADSContext ctx) throws JSONException;
}
