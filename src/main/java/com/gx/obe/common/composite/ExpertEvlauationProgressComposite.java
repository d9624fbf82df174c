/*
 * Builds a read-only progress grid. One row shows the overall step status, and each expert gets a
 * row of colored buttons for the steps that expert takes part in. refresh, also called through
 * EvaluationRoomListener, restarts the countdown, disposes all rows and rebuilds them from fresh
 * queries. content uses a two-column grid, so createRow always adds a label and then a button
 * container to keep the pairs aligned; the scrolled minimum size is recomputed at the end so
 * scrolling follows the content.
 */
package com.gx.obe.common.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.common.widget.button.StepProgressButton;
import com.gx.obe.listener.EvaluationRoomListener;
import com.gx.obe.management.Lisener.MeetingRoomListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.evaluation.EvaluationStepExpertService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 会审室“本标进度”：评标步骤的总体进度，以及每位专家在各步骤的进度（只看，不操作）。
 * 父容器的 data：tenderProjectEntity（标段），meetingRoomListener（会审室，显示开评前倒计时）
 */
public class ExpertEvlauationProgressComposite extends Composite implements EvaluationRoomListener {

	private TenderProjectEntity tenderProjectEntity;
	private MeetingRoomListener meetingRoomListener;
	private ProjectRuleService projectRuleService = new ProjectRuleService();
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	private ExpertService expertService = new ExpertService();
	private ExpertEvaluationStepService expertEvaluationStepService = new ExpertEvaluationStepService();
	private EvaluationStepExpertService evaluationStepExpertService = new EvaluationStepExpertService();
	private ScrolledComposite scrolledComposite;
	private Composite content;

	public ExpertEvlauationProgressComposite(Composite parent, int style) {
		super(parent, style);
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProjectEntity");
		// The parent must carry both data entries before construction; refresh dereferences
		// meetingRoomListener.
		meetingRoomListener = (MeetingRoomListener) parent.getData("meetingRoomListener");
		setLayout(new GridLayout(1, false));
		setBackground(SWTResourceManager.getColor(255, 255, 255));
		// INHERIT_FORCE gives every child the white background.
		setBackgroundMode(SWT.INHERIT_FORCE);

		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		content = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_content = new GridLayout(2, false);
		gl_content.verticalSpacing = 8;
		content.setLayout(gl_content);
		scrolledComposite.setContent(content);

		refresh(tenderProjectEntity);
	}

	/**
	 * 重新读取并显示标段的进度
	 */
	@Override
	public void refresh(TenderProjectEntity tenderProjectEntity) {
		// The field takes the argument, so later refreshes use the latest project.
		this.tenderProjectEntity = tenderProjectEntity;
		// 开评前倒计时：数到评标规则的评标开始时间
		TenderProjectRuleEntity tenderProjectRule = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		// When the project has no rule, the countdown target is null.
		meetingRoomListener.refreshCountDownTime(Messages.CountdownOnBoard,
				tenderProjectRule == null ? null : tenderProjectRule.getBidEvaluationStartTime());
		// Old rows are disposed before the rebuild so repeated refreshes do not stack rows.
		for (Control control : content.getChildren()) {
			control.dispose();
		}
		List<EvaluationStep> evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		List<Expert> expertList = expertService.getExpertList(tenderProjectEntity.getId(), null);
		if (evaluationStepList == null || evaluationStepList.isEmpty()) {
			Label noStepLabel = new Label(content, SWT.NONE);
			// The message spans both grid columns.
			noStepLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 2, 1));
			noStepLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NONE));
			noStepLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
			noStepLabel.setText("未配置评标步骤！");
		} else {
			// 总体进度
			Composite totalComposite = createRow(Messages.EvalProgress + "：");
			for (int i = 0; i < evaluationStepList.size(); i++) {
				EvaluationStep evaluationStep = evaluationStepList.get(i);
				// The overall row uses each step's own status, and button numbers are positions in
				// the full step list.
				createStepButton(totalComposite, i, evaluationStep, evaluationStep.getStepStatus());
			}
			// 每位专家的进度
			for (Expert expert : expertList) {
				// Records are keyed by stepId; a later record for the same step replaces an
				// earlier one.
				Map<String, ExpertEvaluationStep> expertStepMap = new HashMap<String, ExpertEvaluationStep>();
				for (ExpertEvaluationStep expertStep : expertEvaluationStepService.getExpertEvaluationStepList(
						tenderProjectEntity.getId(), expert.getUserId())) {
					expertStepMap.put(expertStep.getStepId(), expertStep);
				}
				Composite expertComposite = createRow(expertName(expert) + "：");
				// Assigned step ids are fetched lazily, at most once per expert, and only when a
				// role 03 step appears.
				List<String> customStepList = null;
				for (int i = 0; i < evaluationStepList.size(); i++) {
					EvaluationStep evaluationStep = evaluationStepList.get(i);
					// Role 01 steps show only for the leader (isLeader "1"), role 02 steps never
					// show, role 03 steps show only when assigned to this expert, and other roles
					// always show. i still counts the full list, so numbers match the overall row
					// and skip hidden steps.
					if (ObjectUtils.equals(evaluationStep.getRoleType(), "01") && !"1".equals(expert.getIsLeader())) {
						continue;// 组长的步骤
					} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "02")) {
						continue;// 工作人员的步骤
					} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "03")) {
						if (customStepList == null) {
							customStepList = evaluationStepExpertService.finStepIdByTenderIdAndUserId(
									tenderProjectEntity.getId(), expert.getUserId());
						}
						if (!customStepList.contains(evaluationStep.getId())) {
							continue;// 指定专家的步骤
						}
					}
					ExpertEvaluationStep expertStep = expertStepMap.get(evaluationStep.getId());
					String stepStatus = expertStep == null ? null : expertStep.getStepStatus();
					// With no recorded status, a sign-in step (type 01) counts as done (02) once
					// the expert has a signType; statuses 11 and 12 are shown as in progress (01).
					if (StringUtils.isEmpty(stepStatus) && ObjectUtils.equals(evaluationStep.getStepType(), "01")
							&& StringUtils.isNotEmpty(expert.getSignType())) {
						stepStatus = "02";// 签到步骤：专家签到即完成
					} else if ("11".equals(stepStatus) || "12".equals(stepStatus)) {
						stepStatus = "01";
					}
					createStepButton(expertComposite, i, evaluationStep, stepStatus);
				}
			}
		}
		content.layout();
		// Without this, the scrolled area would keep the size of the previous content.
		scrolledComposite.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/** 一行：左边名称，右边放步骤按钮的容器 */
	private Composite createRow(String name) {
		Label nameLabel = new Label(content, SWT.RIGHT);
		GridData gd_nameLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		// A fixed width hint lines up the name labels across rows.
		gd_nameLabel.widthHint = 150;
		nameLabel.setLayoutData(gd_nameLabel);
		nameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		nameLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		nameLabel.setText(name);
		Composite stepComposite = new Composite(content, SWT.NONE);
		stepComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		stepComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		return stepComposite;
	}

	/** 步骤按钮，颜色与提示按状态：02 已完成，03 已退回，01 进行中，其他未开始 */
	private void createStepButton(Composite parent, int index, EvaluationStep evaluationStep, String stepStatus) {
		StepProgressButton stepButton = new StepProgressButton(parent, SWT.NONE);
		stepButton.setText((index + 1) + "、" + evaluationStep.getStepName());
		if ("02".equals(stepStatus)) {
			stepButton.setBackground(StepProgressButton.COMPLATE_COLOR);
			stepButton.setToolTipText(Messages.Progress_complate);
		} else if ("03".equals(stepStatus)) {
			stepButton.setBackground(StepProgressButton.RE_AUTHORIZATION_COLOR);
			stepButton.setToolTipText(Messages.Progress_reBack);
		} else if ("01".equals(stepStatus)) {
			stepButton.setBackground(StepProgressButton.IN_PROGRESS_COLOR);
			stepButton.setToolTipText(Messages.Progress_inProgress);
		} else {
			stepButton.setBackground(StepProgressButton.NO_START_COLOR);
			stepButton.setToolTipText(Messages.Progress_noStart);
		}
	}

	private String expertName(Expert expert) {
		// The name falls back from the user name to the account and then to the generic expert
		// label; the leader gets a suffix.
		String name = Messages.Expert;
		if (expert.getUser() != null && expert.getUser().getUserName() != null) {
			name = expert.getUser().getUserName();
		} else if (expert.getUser() != null && expert.getUser().getUserAccount() != null) {
			name = expert.getUser().getUserAccount();
		}
		return "1".equals(expert.getIsLeader()) ? name + "(组长)" : name;
	}
}
