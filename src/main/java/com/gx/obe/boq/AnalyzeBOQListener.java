package com.gx.obe.boq;

/**
 * 工程量清单解析任务（AnalyzeBOQThread）的进度：解析前后、保存前后，以及把解析好的任务交去保存
 */
public interface AnalyzeBOQListener {

	/** 开始解析清单文件 */
	void analyzeBefore();

	/** 解析结束 */
	void analyzeAfter(boolean isSuccess);

	/** 解析成功，交去保存（调用 thread.saveConstructProjectDetail()） */
	void save(AnalyzeBOQThread thread);

	/** 开始保存清单内容 */
	void saveBefore();

	/** 保存结束 */
	void saveAfter(boolean isSuccess);
}
