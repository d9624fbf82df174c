/*
 * 替身（stand-in）：代替 KTable（de.kupzog.ktable，厂商改过的版本）中厂商自加的 CellImageRender 回调。
 * KTable 没有哪个仓库提供；这里只有程序用到的成员。
 */
package de.kupzog.ktable.renderers;

import org.eclipse.swt.graphics.Image;

/**
 * 单元格左侧显示的图标，返回 null 表示没有
 */
public interface CellImageRender {

	Image receiveCellImage(int row, int col);
}
