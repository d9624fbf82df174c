/*
 * Static helpers that give step pages a common layout: a title bar with link buttons, and a
 * bordered area that fills the rest of the page. They also provide completeStep, which marks an
 * operator-evaluated step and each expert's progress on it as finished. Pages call
 * createTitleComposite first, because it installs the single-column GridLayout that the GridData
 * from createBorderComposite relies on. completeStep saves the step status first and stops if that
 * save fails. Only then does it write the expert progress rows and notify the listener stored in
 * the action.
 */
package com.gx.obe.evaluation.step.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.evaluation.step.listener.ExpertEvaluationListener;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 评审步骤页面共用的部件与操作（步骤结果、投标保证金、操作员评审、价格评审页面共用）：
 * 标题栏及其链接按钮、带边线的表格区，完成操作员评审的步骤
 */
public class StepCompositeUtils {

	/**
	 * Private so that the class is used only through its static methods.
	 */
	private StepCompositeUtils() {
	}

	/**
	 * 页面（白底、单列无边距无空隙）顶部的标题栏，其下由页面接着放内容
	 */
	public static TitleComposite createTitleComposite(Composite page) {
		page.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gridLayout = new GridLayout(1, false);
		// Zero spacing and zero margins make the title bar and the content below it sit flush
		// against the page edges.
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		page.setLayout(gridLayout);

		TitleComposite titleComposite = new TitleComposite(page, SWT.NONE);
		// Fills the width but keeps its own height; whatever the page adds afterwards goes below
		// it.
		titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return titleComposite;
	}

	/**
	 * 在标题栏加一个带图标的链接按钮，抬起鼠标时执行 onClick
	 * @param functionCode 功能代码（菜单参数中的键），不受权限控制时为 null
	 * @param icon 图标在 com.gx.obe.common.icons 中的路径，如 icons/btn/blue/refresh.png
	 */
	public static ELink addTitleLink(TitleComposite titleComposite, String functionCode, String text, String icon, Runnable onClick) {
		ELink link = titleComposite.addELink(functionCode);
		link.setText(text);
		link.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", icon));
		// Runs the action on mouse-up and does not check the link's state first.
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				onClick.run();
			}
		});
		return link;
	}

	/** 在标题栏加“刷新”链接按钮 */
	public static ELink addRefreshLink(TitleComposite titleComposite, String functionCode, Runnable onClick) {
		return addTitleLink(titleComposite, functionCode, Messages.Button_refresh, "icons/btn/blue/refresh.png", onClick);
	}

	/** 占满其余空间、1 像素边线的区域（其中放表格） */
	public static Composite createBorderComposite(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The border colour shows only through the 1-pixel margins around the single child, which
		// fills the rest of the area.
		composite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridLayout borderLayout = new GridLayout(1, false);
		borderLayout.marginHeight = 1;
		borderLayout.marginWidth = 1;
		composite.setLayout(borderLayout);
		return composite;
	}

	/** 占满其余空间、带 1 像素边线的白底 KTable（投标文件页、上传投标文件页用） */
	public static KTable createBorderKTable(Composite parent) {
		KTable table = new KTable(createBorderComposite(parent), 1073940224);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		return table;
	}

	/**
	 * 完成操作员评审的步骤：步骤与各专家在该步骤的进度为已完成（02），通知结果页刷新（数据 expertEvaluationListener）
	 * @param expertType 专家类型，全部专家时为 null
	 * @param startTime 新建专家步骤进度的开始时间，不设置时为 null
	 * @return 步骤状态保存失败时为 false（已提示）
	 */
	public static boolean completeStep(Shell shell, Action action, TenderProjectEntity tenderProjectEntity, EvaluationStep evaluationStep,
			String expertType, Date startTime) {
		// Only the stepStatus property is saved. If that fails, the method returns before any
		// expert row is written or the listener is called.
		evaluationStep.setStepStatus("02");
		if (!new EvaluationStepService().updateAssignProperty(evaluationStep, new String[] { "stepStatus" })) {
			MessageDialog.openWarning(shell, Messages.Tips_saveFail);
			return false;
		}
		ExpertEvaluationStepService expertEvaluationStepService = new ExpertEvaluationStepService();
		// A null expertType lists every expert of the project.
		for (Expert expert : new ExpertService().getExpertList(tenderProjectEntity.getId(), expertType)) {
			ExpertEvaluationStep expertStep = expertEvaluationStepService.getExpertEvaluationStep(tenderProjectEntity.getId(), evaluationStep.getId(), expert.getUserId());
			// An expert with no progress row gets a new one; its start time is set only when one
			// is given.
			if (expertStep == null) {
				expertStep = new ExpertEvaluationStep();
				expertStep.setTenderId(tenderProjectEntity.getId());
				expertStep.setStepId(evaluationStep.getId());
				expertStep.setUserId(expert.getUserId());
				if (startTime != null) {
					expertStep.setStartTime(startTime);
				}
			}
			// Existing rows keep their other fields, and only the status is set to finished.
			expertStep.setStepStatus("02");
			expertEvaluationStepService.saveOrUpdateNoEmpty(expertStep);
		}
		ExpertEvaluationListener listener = (ExpertEvaluationListener) action.getData("expertEvaluationListener");
		// Without a listener in the action data, completion is simply not announced.
		if (listener != null) {
			listener.complete();
		}
		return true;
	}
}
