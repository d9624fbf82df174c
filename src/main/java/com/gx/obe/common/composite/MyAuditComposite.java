/*
 * Lists the logged-in user's tasks of one type in a five-column grid, optionally limited to one
 * tender. The constructor builds only the title, the refresh link and an empty grid. Rows appear
 * when a caller invokes refresh, which stores its arguments so the refresh link can repeat the
 * same query later. Each row keeps its Task under the "task" data key.
 */
package com.gx.obe.common.composite;

import com.gx.obe.business.entity.Task;
import com.gx.obe.business.enumeration.TaskEnum;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TaskService;
import com.gx.obe.web.service.TenderProjectService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * 我的任务：登录用户某类型的待办任务（如审核），在项目中打开时只列该项目（标段）的
 */
public class MyAuditComposite extends Composite {

	private TaskService taskService = new TaskService();
	private TenderProjectService tenderProjectService = new TenderProjectService();
	private TitleComposite titleComposite;
	private Grid taskGrid;
	/** 所在项目（标段），不在项目中时为 null */
	private TenderProjectEntity tenderProjectEntity;
	private String taskType;

	public MyAuditComposite(Composite parent, int style) {
		super(parent, style);
		titleComposite = StepCompositeUtils.createTitleComposite(this);
		titleComposite.setTitle("我的任务");
		// The lambda reads the fields when clicked, so before the first refresh call it queries
		// with a null tender and a null type.
		StepCompositeUtils.addRefreshLink(titleComposite, null, () -> refresh(tenderProjectEntity, taskType));

		Composite composite = StepCompositeUtils.createBorderComposite(this);
		taskGrid = new Grid(composite, SWT.V_SCROLL | SWT.H_SCROLL);
		taskGrid.setHeaderVisible(true);
		taskGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		taskGrid.setItemHeight(Constants.ROW_HIGHT);
		String[] heads = { Messages.Num, "任务名称", "所属项目", "创建时间", "状态" };
		int[] widths = { 50, 300, 300, 150, 80 };
		for (int i = 0; i < heads.length; i++) {
			// The task and project name columns (1 and 2) use default alignment; every other
			// column is centred.
			GridColumn column = new GridColumn(taskGrid, i == 1 || i == 2 ? SWT.NONE : SWT.CENTER);
			column.setText(heads[i]);
			column.setWidth(widths[i]);
		}
	}

	/**
	 * 加载登录用户的任务
	 * @param tenderProjectEntity 只列该项目（标段）的任务，为 null 时列全部
	 * @param taskType 任务类型
	 */
	public void refresh(TenderProjectEntity tenderProjectEntity, String taskType) {
		// Stored so the refresh link repeats this exact query.
		this.tenderProjectEntity = tenderProjectEntity;
		this.taskType = taskType;
		List<Task> taskList = taskService.getTaskList(Constants.USER.getId(),
				tenderProjectEntity != null ? tenderProjectEntity.getId() : null, taskType);
		// Caches the display name per tender id for this call only, so tasks that share a tender
		// cost a single getById; a tender that no longer loads is cached as an empty string.
		Map<String, String> tenderNameMap = new HashMap<String, String>();
		taskGrid.removeAll();
		int num = 1;
		for (Task task : taskList) {
			// Tasks without a tender id skip the lookup entirely.
			if (task.getTenderId() != null && !tenderNameMap.containsKey(task.getTenderId())) {
				TenderProjectEntity tender = tenderProjectService.getById(task.getTenderId());
				tenderNameMap.put(task.getTenderId(), tender != null ? "[" + tender.getTenderNo() + "]" + tender.getTenderName() : "");
			}
			GridItem gridItem = new GridItem(taskGrid, SWT.NONE);
			gridItem.setText(0, String.valueOf(num++));
			gridItem.setText(1, ObjectUtils.getObjString(task.getTaskName()));
			gridItem.setText(2, ObjectUtils.getObjString(tenderNameMap.get(task.getTenderId())));
			gridItem.setText(3, ObjectUtils.getObjString(DateUtils.getTimestampFormat(task.getCreateTime())));
			// Only the NOT_STARTED state key reads as not started; every other state, including
			// null, shows as started.
			gridItem.setText(4, TaskEnum.STATE.NOT_STARTED.getKey().equals(task.getState()) ? "未开始" : "已开始");
			gridItem.setData("task", task);
		}
	}

	@Override
	protected void checkSubclass() {
	}
}
