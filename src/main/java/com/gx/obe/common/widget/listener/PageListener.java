package com.gx.obe.common.widget.listener;

import com.gx.obe.common.widget.composite.PageFoodComposite;

/**
 * 翻页的通知（PageNumComposite 用）：页码、每页条数，由调用方查询该页后刷新分页栏
 */
public interface PageListener extends PageFoodComposite.PageListener {
}
