/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellEditContentRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

/**
 * 单元格编辑后的值交回程序：文本框交回输入的文字，下拉框交回所选项的值
 */
public interface CellEditContentRender {

	void receiveContent(int row, int col, Object content);
}
