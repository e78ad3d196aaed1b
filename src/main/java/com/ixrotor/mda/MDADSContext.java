/*
 * Context that adds a dom4j Document to the base context, together with maps for custom loader
 * content, measure display names and field types.
 */
package com.ixrotor.mda;

import com.ixrotor.mda.vo.DataStructure;
import com.ixrotor.mda.vo.HeaderStructure;

import java.util.Map;

import org.dom4j.Document;

public class MDADSContext extends MDAContext{
	//CustomLoader中所处理的内容容器
	private Map<String, Object> customMap = null;
	//度量字段和显示名称的映射关系
	private Map<String, String> filedDispValue = null;
	
	private Map<String, Integer> fieldTypeMap = null;
	
	private Document doc = null;	
	
	/**
	 * Leaves the row, column and measure structures null. They must be assigned before use.
	 */
	public MDADSContext (){

	}
	/**
	 * Starts with empty header and measure structures and the given Document.
	 */
	public MDADSContext(Document doc){
		super();
		this.rowDimData = new HeaderStructure();
		this.colDimData = new HeaderStructure();
		this.measureData = new DataStructure();
		this.doc = doc;
	}
	public Document getDoc() {
		return doc;
	}
	public void setDoc(Document doc) {
		this.doc = doc;
	}
	/**
	 * @return customMap 
	 */
	public Map<String, Object> getCustomMap() {
		return customMap;
	}
	/**
	 * @param customMap 要设置的 customMap
	 */
	public void setCustomMap(Map<String, Object> customMap) {
		this.customMap = customMap;
	}
	/**
	 * @return filedDispValue 
	 */
	public Map<String, String> getFiledDispValue() {
		return filedDispValue;
	}
	/**
	 * @param filedDispValue 要设置的 filedDispValue
	 */
	public void setFiledDispValue(Map<String, String> filedDispValue) {
		this.filedDispValue = filedDispValue;
	}
	public Map<String, Integer> getFieldTypeMap() {
		return fieldTypeMap;
	}
	public void setFieldTypeMap(Map<String, Integer> fieldTypeMap) {
		this.fieldTypeMap = fieldTypeMap;
	}
	
}
