/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellAlignmentRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

/**
 * 单元格内容的对齐方式：低四位为水平方向（1 居左、4 居右、7 居中），高四位为竖直方向（3 居中）。
 * 程序里用到的值：49 居左、52 居右、55 居中（都是竖直居中）。
 */
public interface CellAlignmentRender {

	int receiveCellAlignment(int row, int col);
}
