/*
 * Data block that combines a measure grid with row and column header structures. It also carries a
 * cell window, a type and status, the request command, and its links to other blocks. Parents are
 * referred to by integer id, while children are held as objects in a list.
 */
package com.ixrotor.mda.vo;

import com.ixrotor.mda.domain.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 数据块对象
 * </p>
 * 
 * 
 */
public class DataTiper {
	private DataStructure meas;
	private HeaderStructure rowDims;
	private HeaderStructure colDims;

	private int id;// 此数据块的ID，用户查找缓存的
	private int type;
	/**
	 * A single parent id; fatherTipers below holds the pair of ids when the block is built from
	 * two.
	 */
	private int fatherTiper;
	/**
	 * Initialised here so that addChildren works without a setChildren call.
	 */
	private List<DataTiper> children = new ArrayList<DataTiper>();

	private int[] fatherTipers;// 该数据块是由哪两个变化的数据块构成

	private Command command;// 此次请求的相关命令信息

	private int status; // 数据块的状态

	/**
	 * Default window starts at 0,0 and spans 10 by 10, the same defaults DataStructure uses.
	 */
	private int xBegin = 0;
	private int yBegin = 0;
	private int rowSpan = 10;
	private int colSpan = 10;

	/**
	 * Every part starts empty instead of null, although the grid inside meas still needs setData
	 * before any edit.
	 */
	public DataTiper() {
		meas = new DataStructure();
		rowDims = new HeaderStructure();
		colDims = new HeaderStructure();
	}

	public int getXBegin() {
		return xBegin;
	}

	public void setXBegin(int xBegin) {
		this.xBegin = xBegin;
	}

	public int getYBegin() {
		return yBegin;
	}

	public void setYBegin(int yBegin) {
		this.yBegin = yBegin;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public DataStructure getMeas() {
		return meas;
	}

	public void setMeas(DataStructure meas) {
		this.meas = meas;
	}

	public HeaderStructure getRowDims() {
		return rowDims;
	}

	public void setRowDims(HeaderStructure rowDims) {
		this.rowDims = rowDims;
	}

	public int getID() {
		return id;
	}

	public void setID(int ID) {
		this.id = ID;
	}

	public int getFatherTiper() {
		return fatherTiper;
	}

	public void setFatherTiper(int fatherTiper) {
		this.fatherTiper = fatherTiper;
	}

	public int[] getFatherTipers() {
		return fatherTipers;
	}

	public void setFatherTipers(int[] fatherTipers) {
		this.fatherTipers = fatherTipers;
	}

	public HeaderStructure getColDims() {
		return colDims;
	}

	public void setColDims(HeaderStructure colDims) {
		this.colDims = colDims;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Command getCommand() {
		return command;
	}

	public void setCommand(Command command) {
		this.command = command;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<DataTiper> getChildren() {
		return children;
	}

	public void setChildren(List<DataTiper> children) {
		this.children = children;
	}

	/**
	 * Appends without checking for null or duplicates, and throws if setChildren stored null.
	 */
	public void addChildren(DataTiper child) {
		children.add(child);
	}

}
