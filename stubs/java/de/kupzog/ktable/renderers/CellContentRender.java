/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellContentRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

/**
 * 单元格显示的内容（表头与表体都由它给出，显示它的 toString，null 显示为空）
 */
public interface CellContentRender {

	Object receiveContent(int row, int col);
}
