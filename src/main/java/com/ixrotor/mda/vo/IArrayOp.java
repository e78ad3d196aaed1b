package com.ixrotor.mda.vo;

public interface IArrayOp {
	/**
	 * 插入行
	 * 
	 * @param index
	 *            插入的位置
	 * @param row
	 *            插入的行
	 */
	public void insertRow(int index, Object row);

	/**
	 * 插入多行
	 * 
	 * @param index
	 *            插入的位置
	 * @param rows
	 *            插入的行，必须是数组
	 */
	public void insertRows(int index, Object rows);

	/**
	 * 插入列
	 * 
	 * @param index
	 *            插入的位置
	 * @param col
	 *            插入的列，必须是数组
	 */
	public void insertCol(int index, Object col);

	/**
	 * 插入多列
	 * 
	 * @param index
	 *            插入的位置
	 * @param cols
	 *            插入的列，必须是数组
	 */
	public void insertCols(int index, Object cols);

	public void delRow(int index);

	public void delRows(int[] indexs);

	public void delCol(int index);

	public void delCols(int[] indexs);

}
