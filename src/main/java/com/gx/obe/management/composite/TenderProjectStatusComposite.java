/*
 * Shows one tender project's readiness and progress as a scrolling page with three sections: bid
 * opening, evaluation setup checks and evaluation progress, under a fixed tips bar listing the
 * workflow steps. The constructor builds every static widget with empty values, then calls init,
 * which starts a background thread. That thread loads data through the services and hands each
 * result to the UI thread with syncExec. Each UI block fills one placeholder composite and then
 * re-lays it out. The dispose override sets a flag the thread checks between phases, and each UI
 * block returns early if its target widget is already disposed.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.button.RoundButton;
import com.gx.obe.common.widget.button.StepProgressButton;
import com.gx.obe.common.widget.composite.TipsComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.obe.web.vo.TenderPackOpeningInfo;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class TenderProjectStatusComposite extends Composite {

	/**
	 * Set only by dispose() on the UI thread and read by the loader thread between phases, so the
	 * thread can stop issuing service calls once the page is gone.
	 */
	private boolean isDisposite = false;
	/**
	 * Holds the "loading" label and progress bar until init replaces them with tender, sign-in and
	 * opening counts; its column count can change at run time (see init).
	 */
	private Composite openingInfoComposite;
	/**
	 * Starts as the project from the Action and is replaced on the loader thread by a fresh copy
	 * fetched by id. The UI runnables then read that fresh copy.
	 */
	private TenderProjectEntity tenderProject;
	/**
	 * Loaded on the loader thread. When the service returns null, init replaces it with an empty
	 * entity, so later reads such as getBidOpeningStartTime do not need a null check on the rule
	 * itself.
	 */
	private TenderProjectRuleEntity projectRule;
	/**
	 * Each page creates its own service instances; all calls on them run on the loader thread,
	 * except getTenderPackOpeningInfo, which is called inside a syncExec block on the UI thread.
	 */
	private TenderProjectService tenderProjectService = new TenderProjectService();
	private ProjectRuleService projectRuleService = new ProjectRuleService();
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	private ExpertService expertService = new ExpertService();
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	/**
	 * Three-column grid that receives one row per factor type (compliance, score, price), three
	 * cells per createFactorInfo call.
	 */
	private Composite factorComposite;
	private Composite expertComposite;
	private Composite stepInfoComposite;
	/**
	 * Empty until init sets it to the opened or not-opened message; it turns red and is disabled
	 * when the project's opening status is not "02".
	 */
	private CLabel openingStatusValue;
	private Label openingTime;
	private CLabel openingUploadTitle;
	private CLabel evaluationStatusValue;
	private CLabel evaluationUploadTitle;
	/**
	 * Row of StepProgressButtons, one per evaluation step, rebuilt in the last UI block of init.
	 */
	private Composite stepProgressComposite;
	/**
	 * Only vertical scrolling is allowed; its minimum size is recomputed from topComposite after
	 * all data arrives, so the scrollbar matches the final content height.
	 */
	private ScrolledComposite scrolledComposite;
	private Composite topComposite;
	/**
	 * Its current width is used in init to size the opening, check and result sections; it must be
	 * laid out before those blocks run.
	 */
	private TipsComposite tipsComposite;
	private Composite evaluationCheckComposite;
	private Composite evaluationResultComposite;
	private Composite openingComposite;
	/**
	 * Pattern passed to DateUtils.getFormat for the opening start time.
	 */
	private static final String FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Create the composite.
	 */
	public TenderProjectStatusComposite(Composite parent, int style, Action action) {
		// The SWT style goes straight to the parent; the Action is read once, for its project.
		super(parent, style);
		tenderProject = action.getTenderProject();

		// Single column: the tips bar on top, the scrolled content below filling the rest.
		setLayout(new GridLayout(1, false));

		/******************************提示*******************************/
		tipsComposite = new TipsComposite(this, SWT.NONE);
		// The cast assumes TipsComposite gives its tips parent a GridLayout; two columns leave
		// room for the details row next to whatever TipsComposite puts there.
		GridLayout gridLayout = (GridLayout)tipsComposite.getTipsParent().getLayout();
		gridLayout.numColumns = 2;
		tipsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));

		// A horizontal, vertically centred row of step names joined by arrow icons, shown as the
		// page's workflow guide.
		Composite tipsDetailComposite = new Composite(tipsComposite.getTipsParent(), SWT.NONE);
		tipsDetailComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1));
		RowLayout rl_tipsDetailComposite = new RowLayout(SWT.HORIZONTAL);
		rl_tipsDetailComposite.center = true;
		tipsDetailComposite.setLayout(rl_tipsDetailComposite);

		Label openingStatusTitles = new Label(tipsDetailComposite, SWT.NONE);
		openingStatusTitles.setText(Messages.EvaluationOperation);
		openingStatusTitles.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		openingStatusTitles.setForeground(SWTResourceManager.getColor(80, 80, 80));

		Label stepName = new Label(tipsDetailComposite, SWT.NONE);
		stepName.setText(Messages.BidOpening);
		stepName.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		stepName.setForeground(SWTResourceManager.getColor(60, 138, 226));
		CLabel sepLabelIco = new CLabel(tipsDetailComposite, SWT.NONE);
		sepLabelIco.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/right_arrow.png"));

		Label stepName1 = new Label(tipsDetailComposite, SWT.NONE);
		stepName1.setText(Messages.EvaluationCheck);
		stepName1.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		stepName1.setForeground(SWTResourceManager.getColor(60, 138, 226));
		Label stepTips = new Label(tipsDetailComposite, SWT.WRAP);
		stepTips.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		stepTips.setForeground(SWTResourceManager.getColor(100, 100, 100));
		CLabel sepLabelIco1 = new CLabel(tipsDetailComposite, SWT.NONE);
		sepLabelIco1.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/right_arrow.png"));

		Label stepName2 = new Label(tipsDetailComposite, SWT.NONE);
		stepName2.setText(Messages.BidEvaluation);
		stepName2.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		stepName2.setForeground(SWTResourceManager.getColor(60, 138, 226));
		CLabel sepLabelIco2 = new CLabel(tipsDetailComposite, SWT.NONE);
		sepLabelIco2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/right_arrow.png"));

		Label stepName3 = new Label(tipsDetailComposite, SWT.NONE);
		stepName3.setText(Messages.GenerateEvaluationReport);
		stepName3.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		stepName3.setForeground(SWTResourceManager.getColor(60, 138, 226));
		Label stepTips1 = new Label(tipsDetailComposite, SWT.WRAP);
		stepTips1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		stepTips1.setForeground(SWTResourceManager.getColor(100, 100, 100));
		CLabel sepLabelIco3 = new CLabel(tipsDetailComposite, SWT.NONE);
		sepLabelIco3.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/right_arrow.png"));

		Label stepName4 = new Label(tipsDetailComposite, SWT.NONE);
		stepName4.setText(Messages.Button_uploadEvaluationResult);
		stepName4.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		stepName4.setForeground(SWTResourceManager.getColor(60, 138, 226));


		/**************************定义滚动Composite*********************************/
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		// Grabs all spare space so only this area scrolls while the tips bar stays fixed.
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal (true);
		scrolledComposite.setExpandVertical (true);

		// Two columns: a RoundButton header on the left (width hint 100) and the section's detail
		// composite on the right; separators span both columns.
		topComposite = new Composite(scrolledComposite, SWT.NONE);
		topComposite.setLayout(new GridLayout(2, false));


		/******************************开标状态确认*******************************/
		RoundButton label_2 = new RoundButton(topComposite, SWT.NONE);
		// Fixed width 100 keeps all three section headers the same width, so the right-hand
		// columns line up.
		GridData gd_label_2 = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_label_2.widthHint = 100;
		label_2.setLayoutData(gd_label_2);
		label_2.setText(Messages.BidOpening);
		label_2.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/evaluaton_step/recommoned.png"));
		label_2.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		label_2.setSurroundMargin(10);

		// Zero margins and spacing let the status row and the opening-info grid stack tightly.
		openingComposite = new Composite(topComposite, SWT.NONE);
		openingComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_openingComposite = new GridLayout(1, false);
		gl_openingComposite.verticalSpacing = 0;
		gl_openingComposite.marginHeight = 0;
		openingComposite.setLayout(gl_openingComposite);

		// Five cells in one row: status title, status value, time title, time value and the upload
		// label.
		Composite composite_5 = new Composite(openingComposite, SWT.NONE);
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite_5 = new GridLayout(5, false);
		gl_composite_5.horizontalSpacing = 0;
		composite_5.setLayout(gl_composite_5);

		Label openingStatusTitle = new Label(composite_5, SWT.NONE);
		openingStatusTitle.setText(Messages.BidOpeningStatus + "：");
		openingStatusTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		openingStatusTitle.setForeground(SWTResourceManager.getColor(80, 80, 80));
		openingStatusTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));


		// Text is filled later by init; the icon is set now so the row keeps its height while
		// loading.
		openingStatusValue = new CLabel(composite_5, SWT.NONE);
		openingStatusValue.setText("");
		openingStatusValue.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/decrypt.png"));
		openingStatusValue.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		openingStatusValue.setForeground(SWTResourceManager.getColor(60, 138, 226));
		openingStatusValue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));

		Label openingTimeTitle = new Label(composite_5, SWT.NONE);
		openingTimeTitle.setText("  " + Messages.BidOpeningTime + "：");
		openingTimeTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		openingTimeTitle.setForeground(SWTResourceManager.getColor(100, 100, 100));
		openingTimeTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));

		// SWT.WRAP lets a long formatted time wrap inside its cell instead of widening the row.
		openingTime = new Label(composite_5, SWT.WRAP);
		openingTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		openingTime.setForeground(SWTResourceManager.getColor(100, 100, 100));
		openingTime.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		openingTime.setText("");

		// Left margin 20 separates the upload state from the opening time; init hides this label
		// when the project has no transaction server id.
		openingUploadTitle = new CLabel(composite_5, SWT.NONE);
		openingUploadTitle.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/update.png"));
		openingUploadTitle.setLeftMargin(20);
		openingUploadTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		openingUploadTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		openingUploadTitle.setForeground(SWTResourceManager.getColor(60, 138, 226));

		// Starts with three columns, matching the three cells (title, value, tips) that each
		// createInfo call adds.
		openingInfoComposite = new Composite(openingComposite, SWT.NONE);
		openingInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_openingInfoComposite = new GridLayout(3, false);
		gl_openingInfoComposite.verticalSpacing = 0;
		gl_openingInfoComposite.marginHeight = 0;
		openingInfoComposite.setLayout(gl_openingInfoComposite);

		// The label, progress bar and empty label below fill exactly one row of three columns;
		// init disposes all of them before adding real data.
		Label label = new Label(openingInfoComposite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true, 1, 1));
		label.setText(Messages.Tips_loading);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		label.setForeground(SWTResourceManager.getColor(100, 100, 100));
		
		// Indeterminate mode animates without a known total, because the load time is unknown.
		ProgressBar progressBar = new ProgressBar(openingInfoComposite, SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		gd_progressBar.heightHint = 3;
		gd_progressBar.widthHint = 200;
		progressBar.setLayoutData(gd_progressBar);
		
		// Empty third cell to complete the row.
		new Label(openingInfoComposite, SWT.NONE);

		//分割线
		ESepator sep = new ESepator(topComposite, SWT.WRAP);
		// Spans both columns of topComposite so the dotted line runs under both header and
		// details.
		sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sep.setForeground(ColorConstants.SEP_LIGHT_COLOR);
		sep.setLineStyle(SWT.LINE_DOT);
		sep.setLineWidth(3);

		
        /******************************评标准备核对*******************************/
		RoundButton evaluationCheck = new RoundButton(topComposite, SWT.NONE);
		GridData gd_evaluationCheck = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_evaluationCheck.widthHint = 100;
		evaluationCheck.setLayoutData(gd_evaluationCheck);
		evaluationCheck.setText(Messages.EvaluationCheck);
		evaluationCheck.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/evaluaton_step/feature_check.png"));
		evaluationCheck.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		evaluationCheck.setSurroundMargin(10);

		// Three equal-weight boxes side by side: factors, steps and experts, each with a rounded
		// border.
		evaluationCheckComposite = new Composite(topComposite, SWT.NONE);
		evaluationCheckComposite.setLayout(new GridLayout(3, false));
		evaluationCheckComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		/*******************************************评审因素设置完整度********************************************************/
		Composite composite_2 = new Composite(evaluationCheckComposite, SWT.NONE);
		// Width hint 150, against 100 for the other two boxes, gives the factor box a larger
		// preferred width.
		GridData gd_composite_2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_2.widthHint = 150;
		composite_2.setLayoutData(gd_composite_2);
		GridLayout gl_composite_2 = new GridLayout(2, false);
		gl_composite_2.verticalSpacing = 0;
		composite_2.setLayout(gl_composite_2);
		// Paints a rounded border with radius 10 around the box; the same listener is used on the
		// step and expert boxes.
		composite_2.addPaintListener(new RoundBorderLineListener(10));

		Label label_1 = new Label(composite_2, SWT.NONE);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		label_1.setText(Messages.EvalFactor);
		label_1.setForeground(SWTResourceManager.getColor(80, 80, 80));
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		Label label_3 = new Label(composite_2, SWT.WRAP);
		label_3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		label_3.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_3.setForeground(SWTResourceManager.getColor(100, 100, 100));
		label_3.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/mouse.png"));
		label_3.setText(Messages.EvalManage + "->" + Messages.EvalMethod);

		// Spans both columns of its box so the factor rows sit under the title and the navigation
		// hint.
		factorComposite = new Composite(composite_2, SWT.NONE);
		factorComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		GridLayout gl_factorComposite = new GridLayout(3, false);
		gl_factorComposite.marginHeight = 0;
		gl_factorComposite.verticalSpacing = 0;
		factorComposite.setLayout(gl_factorComposite);

		/*******************************************计算步骤设置*********************************************************/
		Composite composite_4 = new Composite(evaluationCheckComposite, SWT.NONE);
		GridData gd_composite_4 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_4.widthHint = 100;
		composite_4.setLayoutData(gd_composite_4);
		composite_4.setLayout(new GridLayout(2, false));
		composite_4.addPaintListener(new RoundBorderLineListener(10));

		Label stepTitle = new Label(composite_4, SWT.NONE);
		stepTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		stepTitle.setText(Messages.Step_step);
		stepTitle.setForeground(SWTResourceManager.getColor(80, 80, 80));

		Label stepOp = new Label(composite_4, SWT.WRAP);
		stepOp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		stepOp.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		stepOp.setForeground(SWTResourceManager.getColor(100, 100, 100));
		stepOp.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/mouse.png"));
		stepOp.setText(Messages.EvalManage + "-> " + Messages.EvalStep);

		// Filled by init with one createInfo row for the step count, one per bid type and
		// optionally a warning row.
		stepInfoComposite = new Composite(composite_4, SWT.NONE);
		stepInfoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		stepInfoComposite.setLayout(new GridLayout(3, false));

		/**********************************************评标专家******************************************************/
		Composite composite_3 = new Composite(evaluationCheckComposite, SWT.NONE);
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_3.widthHint = 100;
		composite_3.setLayoutData(gd_composite_3);
		composite_3.setLayout(new GridLayout(2, false));
		composite_3.addPaintListener(new RoundBorderLineListener(10));

		Label expertTitle = new Label(composite_3, SWT.NONE);
		expertTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		expertTitle.setText(Messages.EvalMember);
		expertTitle.setForeground(SWTResourceManager.getColor(80, 80, 80));

		Label expertOp = new Label(composite_3, SWT.WRAP);
		expertOp.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		expertOp.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		expertOp.setForeground(SWTResourceManager.getColor(100, 100, 100));
		expertOp.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/mouse.png"));
		expertOp.setText(Messages.EvalManage + "->" + Messages.EvalExpert);

		// Filled by init with the expert count and the leader check.
		expertComposite = new Composite(composite_3, SWT.NONE);
		expertComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 2, 1));
		expertComposite.setLayout(new GridLayout(3, false));

		//分割线
		ESepator sep1 = new ESepator(topComposite, SWT.WRAP);
		sep1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sep1.setForeground(ColorConstants.SEP_LIGHT_COLOR);
		sep1.setLineStyle(SWT.LINE_DOT);
		sep1.setLineWidth(3);

		/******************************评标操作*******************************/
		RoundButton evaluationInfo = new RoundButton(topComposite, SWT.NONE);
		evaluationInfo.setText(Messages.BidEvaluation);
		evaluationInfo.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/evaluaton_step/score.png"));
		evaluationInfo.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		GridData gd_evaluationInfo = new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1);
		gd_evaluationInfo.widthHint = 100;
		evaluationInfo.setLayoutData(gd_evaluationInfo);
		evaluationInfo.setSurroundMargin(10);

		// Holds three stacked parts: the progress row, the step buttons and the result and upload
		// row.
		evaluationResultComposite = new Composite(topComposite, SWT.NONE);
		evaluationResultComposite.setLayout(new GridLayout(1, false));
		evaluationResultComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Composite composite_7 = new Composite(evaluationResultComposite, SWT.NONE);
		composite_7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_7.setLayout(new GridLayout(3, false));

		Label evaluationStatusTitle = new Label(composite_7, SWT.NONE);
		evaluationStatusTitle.setText(Messages.EvalProgress);
		evaluationStatusTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		evaluationStatusTitle.setForeground(SWTResourceManager.getColor(80, 80, 80));
		evaluationStatusTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));

		evaluationStatusValue = new CLabel(composite_7, SWT.NONE);
		evaluationStatusValue.setText("");
		evaluationStatusValue.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		evaluationStatusValue.setForeground(SWTResourceManager.getColor(60, 138, 226));
		GridData gd_evaluationStatusValue = new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1);
		gd_evaluationStatusValue.widthHint = 50;
		evaluationStatusValue.setLayoutData(gd_evaluationStatusValue);

		Label label_4 = new Label(composite_7, SWT.WRAP);
		label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label_4.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_4.setForeground(SWTResourceManager.getColor(100, 100, 100));
		label_4.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/mouse.png"));
		label_4.setText(Messages.EvalManage + "->" + Messages.EvalProgress + "\t" + Messages.Tips_evalProgressOperation);

		// Left margin 80 indents the step buttons under the progress title; zero spacing lets the
		// buttons sit flush against each other.
		stepProgressComposite = new Composite(evaluationResultComposite, SWT.NONE);
		RowLayout rl_stepProgressComposite = new RowLayout(SWT.HORIZONTAL);
		rl_stepProgressComposite.marginRight = 0;
		rl_stepProgressComposite.marginLeft = 80;
		rl_stepProgressComposite.spacing = 0;
		stepProgressComposite.setLayout(rl_stepProgressComposite);
		stepProgressComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Composite composite_8 = new Composite(evaluationResultComposite, SWT.NONE);
		composite_8.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_8.setLayout(new GridLayout(3, false));

		Label evaluationResultTitle = new Label(composite_8, SWT.NONE);
		evaluationResultTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		evaluationResultTitle.setText(Messages.BidEvaluationResult);
		evaluationResultTitle.setForeground(SWTResourceManager.getColor(80, 80, 80));

		Label label_5 = new Label(composite_8, SWT.WRAP);
		label_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_5.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_5.setForeground(SWTResourceManager.getColor(100, 100, 100));
		label_5.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/mouse.png"));
		label_5.setText(Messages.EvalManage + "->" + Messages.BidEvaluationResult + "\t" + Messages.Tips_evalResultOperation);

		// Hidden by init when the project has no transaction server id; otherwise shows the
		// uploaded or not-uploaded message.
		evaluationUploadTitle = new CLabel(composite_8, SWT.NONE);
		evaluationUploadTitle.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
		evaluationUploadTitle.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		evaluationUploadTitle.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/update.png"));
		evaluationUploadTitle.setForeground(SWTResourceManager.getColor(60, 138, 226));

		// 初始化把topComposite设置到scrolledComposite中
		scrolledComposite.setContent(topComposite);
		// Initial minimum size from the placeholder content; init computes it again after the real
		// rows are added.
		scrolledComposite.setMinSize(topComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		// Must run after every field widget exists, because the loader thread's UI blocks
		// reference them directly.
		init();
	}

	/**
	 * Loads in fixed phases on one background thread: project and rule, then factors, steps,
	 * experts and finally progress. Each phase does its service call off the UI thread, then
	 * blocks in syncExec until the UI update finishes, so phases never overlap. The step list from
	 * the step phase is also used by the progress phase.
	 */
	private void init(){
		// A plain thread, not a job; it is not cancelled, so it relies on isDisposite and the
		// isDisposed checks to stop touching widgets.
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Both reads use the id from the project passed in through the Action; the rule
				// must be loaded first because the UI block needs it for the time and the opening
				// stage.
				projectRule = projectRuleService.getProjectRule(tenderProject.getId());
				tenderProject = tenderProjectService.getById(tenderProject.getId());
				
				// An empty rule keeps the later getter calls from failing; with no rule,
				// getBidOpeningStage is not "01", so the single-stage branch is taken.
				if(projectRule == null){
					projectRule = new TenderProjectRuleEntity();
				}
				// syncExec blocks this thread until the UI block returns, so the page has been
				// updated before factor loading starts.
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						// The page may be closed while the service calls run; touching a disposed
						// widget would throw.
						if(openingStatusValue.isDisposed()){
							return;
						}
						// ObjectUtils.getObjString turns the formatted result into the text to
						// show; the opening time is taken from the rule, not the project.
						openingTime.setText(ObjectUtils.getObjString(DateUtils.getFormat(projectRule.getBidOpeningStartTime(), FORMAT)));
						// Only status "02" gives the opened message; any other value, including
						// null, shows the not-opened message in red and disables the label.
						if("02".equals(tenderProject.getBidOpeningStatus())){
							openingStatusValue.setEnabled(true);
							openingStatusValue.setText(Messages.OpeningStatus_opend);
						}else{
							openingStatusValue.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
							openingStatusValue.setText(Messages.OpeningStatus_none);
							openingStatusValue.setEnabled(false);
						}
						// Upload state is only meaningful for projects linked to a transaction
						// server; without an id the label is hidden rather than left empty.
						if(tenderProject.getTransactionServerId() != null ){
							if("02".equals(tenderProject.getUploadOpeningResultStatus())){
								openingUploadTitle.setText(MessageFormat.format(Messages.Button_uploadedFormat, Messages.BidOpeningList));
								openingUploadTitle.setEnabled(true);
							}else{
								openingUploadTitle.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
								openingUploadTitle.setText(MessageFormat.format(Messages.Button_notUploadFormat, Messages.BidOpeningList));
								openingUploadTitle.setEnabled(false);
							}
						}else{
							// WidgetUtils.setControlVisible is used instead of setVisible alone,
							// so the hidden label should not keep its grid cell.
							WidgetUtils.setControlVisible(openingUploadTitle, false);
						}
						// Re-lays out the status row, because its labels changed text and width.
						openingStatusValue.getParent().layout();

						/*************************构建供应商签到信息******************************/
						for(Control child :openingInfoComposite.getChildren()){
							// Removes the loading label, progress bar and filler before real rows
							// are added, so the column count below starts from an empty grid.
							child.dispose();
						}

						// For rule stage "01", two rows are built, one per bid part, each preceded
						// by a title cell; the other stages build a single untitled set.
						if("01".equals(projectRule.getBidOpeningStage())){
							// The cast is valid because the constructor gave this composite a
							// GridLayout.
							GridLayout gridLayout = (GridLayout)openingInfoComposite.getLayout();
							int initCoumns = gridLayout.numColumns;
							// Worked example: 3 columns become 3 * 3 + 1 = 10, which is one title
							// cell plus three createInfo calls of three cells each, so each
							// refreshOpeningInfo call fills exactly one row. This relies on init
							// running only once; a second run would start from 10.
							gridLayout.numColumns = initCoumns * 3 + 1;
							// The pack code "01" or "02" selects which part's counts are fetched;
							// this call runs on the UI thread inside syncExec.
							TenderPackOpeningInfo tenderPackOpeningInfo = tenderProjectService.getTenderPackOpeningInfo(tenderProject.getId(), "01");
							refreshOpeningInfo(tenderPackOpeningInfo, Messages.BusinessTechnologyBid, true);
							tenderPackOpeningInfo = tenderProjectService.getTenderPackOpeningInfo(tenderProject.getId(), "02");
							refreshOpeningInfo(tenderPackOpeningInfo, Messages.EconomicBid, false);
						}else{
							// Pack code "00" with no title puts nine cells into three columns,
							// giving three rows of title, value and tips.
							TenderPackOpeningInfo tenderPackOpeningInfo = tenderProjectService.getTenderPackOpeningInfo(tenderProject.getId(), "00");
							refreshOpeningInfo(tenderPackOpeningInfo, null, true);
						}
						openingInfoComposite.layout();
						((GridData)openingComposite.getLayoutData()).widthHint = tipsComposite.getBounds().width - 120;
						// Width is set from the tips bar minus 120 before relayout, so wrapping
						// labels in the opening section wrap within that width.
						openingComposite.layout();
					}

				});
				
				// Checked between phases so a closed page stops making service calls; it does not
				// interrupt a call already running.
				if(isDisposite){
					return;
				}

				// Factor type "00" feeds the compliance row; "01" and "02" below feed the score
				// and price rows, in the same grid and in this order.
				final List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "00");
				// Each factor type gets its own syncExec, so its row appears as soon as that list
				// is loaded.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						// The same disposal guard is needed in each block, because the page can
						// close between any two syncExec calls.
						if(factorComposite.isDisposed()){
							return;
						}
						createFactorInfo("00",evaluationFactorList, factorComposite, Messages.Factor_compliance);
						factorComposite.layout();
					}

				});

				// Fetched on the loader thread after the compliance row has been drawn.
				final List<EvaluationFactor> scoreEvaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "01");
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if(factorComposite.isDisposed()){
							return;
						}
						createFactorInfo("01",scoreEvaluationFactorList, factorComposite, Messages.Factor_score);
						factorComposite.layout();
					}

				});

				// Price factors come last; their block also lays out the parent box, since the
				// grid is complete after this row.
				final List<EvaluationFactor> priceEvaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "02");
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if(factorComposite.isDisposed()){
							return;
						}
						createFactorInfo("02",priceEvaluationFactorList, factorComposite, Messages.Factor_price);
						factorComposite.layout();
						// Re-lays out the factor box so its rounded border and siblings adjust to
						// the new height.
						factorComposite.getParent().layout();
					}

				});
				
				// Second phase checkpoint, before the step list is loaded.
				if(isDisposite){
					return;
				}

				// Kept final because both the step-check block and the progress block read it.
				final List<EvaluationStep> evaluationStepList =  evaluationStepService.getEvaluationStepList(tenderProject.getId());
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if(stepInfoComposite.isDisposed()){
							return;
						}
						// A null or empty list yields a single red "not set" row instead of the
						// counts.
						if(evaluationStepList != null && evaluationStepList.size() > 0){
							// Only the last step's type is checked: setup counts as complete only
							// when the final step has type "07".
							boolean hasRecommoned = "07".equals(evaluationStepList.get(evaluationStepList.size() - 1).getStepType());
							int busStep = 0;
							int tecStep = 0;
							// Counts steps per bid type; types other than "01" and "02" add to
							// neither count but still count in the total shown.
							for(EvaluationStep step : evaluationStepList){
								if("01".equals(step.getEvalBidType())){
									busStep = busStep + 1;
								}else if("02".equals(step.getEvalBidType())){
									tecStep = tecStep + 1;
								}
							}
							// Example: five steps with three of type "01" and none of type "02"
							// show 5 steps, business set and technology not set, with the
							// technology value in red.
							createInfo(stepInfoComposite, Messages.Step_step, evaluationStepList.size() + Messages.NumCouns, false,"");
							createInfo(stepInfoComposite, Messages.Business, busStep > 0?Messages.Setup_yes:Messages.Setup_no, busStep == 0,"");
							createInfo(stepInfoComposite, Messages.Technology, tecStep > 0?Messages.Setup_yes:Messages.Setup_no, tecStep == 0,"");

							// Adds a fourth row with fixed text warning that the step setup is
							// incomplete, shown in red.
							if(!hasRecommoned){
								createInfo(stepInfoComposite, "提示", "评标步骤设置不完整", true,"");
							}
						}else{
							// With no steps, only one row is added, so the business and technology
							// rows are absent.
							createInfo(stepInfoComposite, Messages.Step_step, Messages.Setup_no, true,"");
						}
						stepInfoComposite.layout();
						stepInfoComposite.getParent().layout();
					}

				});
				
				// Third phase checkpoint, before the expert list is loaded.
				if(isDisposite){
					return;
				}

				// Experts are fetched with the code "03"; the leader check below only looks at
				// that list.
				final List<Expert> expertList =  expertService.getExpertList(tenderProject.getId(), "03");
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if(expertComposite.isDisposed()){
							return;
						}
						// A null or empty list gives a single red "not set" row; otherwise two
						// rows, count and leader.
						if(expertList != null && expertList.size() > 0){
							boolean hasExpertLeader = false;
							for(Expert expert : expertList){
								// The first expert flagged "1" is enough; the loop stops there.
								if("1".equals(expert.getIsLeader())){
									hasExpertLeader = true;
									break;
								}
							};
							// The count row is never red when at least one expert exists; only a
							// missing leader is flagged.
							createInfo(expertComposite, Messages.Expert, expertList.size() + Messages.PeopleCouns, false,"");
							if(hasExpertLeader){
								createInfo(expertComposite, Messages.ExpertLeader, Messages.Setup_yes, false,"");
							}else{
								createInfo(expertComposite, Messages.ExpertLeader, Messages.Setup_no, true,"");
							}
						}else{
							createInfo(expertComposite, Messages.Expert, Messages.Setup_no, true,"");
						}
						expertComposite.layout();
						expertComposite.getParent().layout();
						((GridData)evaluationCheckComposite.getLayoutData()).widthHint = tipsComposite.getBounds().width - 120;
						// Evaluation-check width is set after all three boxes are filled, so their
						// rows wrap inside the final width.
						evaluationCheckComposite.layout();
					}

				});

				// Final phase; it needs no new service call because it reuses evaluationStepList
				// and the refreshed tenderProject.
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						if(stepProgressComposite.isDisposed()){
							return;
						}
						// Each step is worth two points: 2 for status "02", 1 for "03" or "01",
						// and 0 otherwise. The percentage is points divided by twice the step
						// count.
						int complateCount = 0;
						int totalStepCount = 0;
						
						if(evaluationStepList != null && evaluationStepList.size() > 0){
							// Left at 0 when there are no steps; the division below is still
							// avoided, because complateCount can only be above 0 when steps exist.
							totalStepCount = evaluationStepList.size() * 2;
							// Old buttons are disposed only when steps exist; with none, any
							// previous buttons stay.
							for(Control child :stepProgressComposite.getChildren()){
								child.dispose();
							}
							// Worked example: statuses "02", "01", "00" and "03" give 2 + 1 + 0 +
							// 1 = 4 of 8 points, which shows as 50%.
							for (int i = 0; i < evaluationStepList.size(); i++) {
								EvaluationStep evaluationStep = evaluationStepList.get(i);
								StepProgressButton totalProgress = new StepProgressButton(stepProgressComposite, SWT.MULTI);
								// Numbers steps from 1 and appends an arrow to every step except
								// the last, so the buttons read as a chain.
								totalProgress.setText((i + 1) + "、" +  evaluationStep.getStepName() + (i != evaluationStepList.size() - 1?"  >":""));
								// ObjectUtils.equals is used for the status comparisons here,
								// while the other checks call "02".equals directly.
								if(ObjectUtils.equals(evaluationStep.getStepStatus(), "02")){
									complateCount = complateCount + 2;
									totalProgress.setBackground(StepProgressButton.COMPLATE_COLOR);
								}else{
									// "03" and "01" add the same single point but use different
									// background colours.
									if(ObjectUtils.equals(evaluationStep.getStepStatus(), "03")){
										totalProgress.setBackground(StepProgressButton.RE_AUTHORIZATION_COLOR);
										complateCount ++;
									}else if(ObjectUtils.equals(evaluationStep.getStepStatus(), "01")){
										complateCount ++;
										totalProgress.setBackground(SWTResourceManager.getColor(60, 138, 226));
									}else{
										totalProgress.setBackground(StepProgressButton.NO_START_COLOR);
									}
								}
							}
						}
						// The int cast truncates: 1 point of 6 gives 16%, not 17%.
						if(complateCount > 0){
							// Uses floating-point division so small ratios do not round to 0
							// before the percentage is taken.
							evaluationStatusValue.setText(((int)(complateCount * 100.0 / totalStepCount)) + "%");
						}else{
							evaluationStatusValue.setText("0%");
						}
						// A project completion status of "02" forces 100% even when step points
						// fall short; otherwise, anything below full points turns the value red.
						if("02".equals(tenderProject.getComplateStatus()) || (complateCount > 0 && complateCount == totalStepCount)){
							evaluationStatusValue.setText("100%");
						}else{
							evaluationStatusValue.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
						}
						
						// Same rule as the opening upload label: it shows only for projects with a
						// transaction server id, and red plus disabled unless the status is "02".
						if(tenderProject.getTransactionServerId() != null ){
							if("02".equals(tenderProject.getUploadEvaluationResultStatus())){
								evaluationUploadTitle.setText(MessageFormat.format(Messages.Button_uploadedFormat, Messages.BidEvaluationResult));
								evaluationUploadTitle.setEnabled(true);
							}else{
								evaluationUploadTitle.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
								evaluationUploadTitle.setText(MessageFormat.format(Messages.Button_notUploadFormat, Messages.BidEvaluationResult));
								evaluationUploadTitle.setEnabled(false);
							}
						}else{
							WidgetUtils.setControlVisible(evaluationUploadTitle, false);
						}

						evaluationStatusValue.getParent().layout();
						stepProgressComposite.layout();
						stepProgressComposite.getParent().layout();

						((GridData)evaluationResultComposite.getLayoutData()).widthHint = tipsComposite.getBounds().width - 120;
						// Lays out the whole content after every section has its final size.
						topComposite.layout();
						// Recomputing the minimum size is what enables vertical scrolling once the
						// loaded rows make the content taller than the viewport.
						scrolledComposite.setMinSize(topComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					}

				});
			}

		}).start();
	}

	/**
	 * Adds one set of opening counts to openingInfoComposite: an optional title cell, then three
	 * createInfo rows (tendered, signed in, opened). The clear argument is not read in this
	 * method.
	 */
	private void refreshOpeningInfo(TenderPackOpeningInfo tenderPackOpeningInfo,String title,boolean clear){
		// The title cell is added only for non-empty titles; the single-stage call passes null and
		// gets none.
		if(StringUtils.hasLength(title)){
			Label titleLabel = new Label(openingInfoComposite, SWT.RIGHT);
			titleLabel.setText(title + "：");
			titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
			titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
			titleLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
		}
		
		// True only when a start time is set and still in the future, compared against
		// NowTimeUtils' current date; in that case the tendered count is shown as "*".
		boolean isHideSupplierInfo = projectRule.getBidOpeningStartTime() != null && projectRule.getBidOpeningStartTime().after(NowTimeUtils.getNowDate());
		
		// Even when masked with "*", the value turns red whenever the real tender count is 0. The
		// tips text opens in a dialog when the question icon is clicked.
		createInfo(openingInfoComposite, Messages.Opening_tendered, (isHideSupplierInfo?"*":tenderPackOpeningInfo.getTenderCount()) + " " + Messages.NumCouns, tenderPackOpeningInfo.getTenderCount() == 0,
				"使用“开标工具”进入开标大厅后点击“同步最新投标信息”或在“供应商信息->下载供应商”下载最新投标信息");
		createInfo(openingInfoComposite, Messages.Opening_signedIn, tenderPackOpeningInfo.getSignCount() + " " + Messages.NumCouns, tenderPackOpeningInfo.getSignCount() == 0,
				"全流程项目请使用“开标工具”进入开标大厅并启动远程开标大厅后，由供应商在线签到，半流程项目请进入“开标管理->供应商签到”根据提示进行补录。");
		createInfo(openingInfoComposite, Messages.OpeningStatus_opend, tenderPackOpeningInfo.getDecCount() + " " + Messages.NumCouns, tenderPackOpeningInfo.getDecCount() == 0,
				"全流程项目请使用“开标工具”进入开标大厅根据提示完成开标流程操作，半流程项目请进入“开标管理->开标结果”根据提示进行补录开标结果。");
	}

	/**
	 * Adds exactly three cells to parent: a right-aligned title ending in a colon, a bold value
	 * and a tips cell. Parents must use a column count that keeps these cells in one row, such as
	 * 3, or 10 with a title cell.
	 */
	private void createInfo(Composite parent, String title,String value,final boolean isError,final String tips){
		// SWT.RIGHT aligns titles in the same column against their values.
		Label titleLabel = new Label(parent, SWT.RIGHT);
		titleLabel.setText(title + "：");
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		titleLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));

		// The value's colour is the only error signal: red when isError, blue otherwise.
		Label valueLabel = new Label(parent, SWT.NONE);
		valueLabel.setText(value);
		valueLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		// The caller decides what counts as an error, for example a zero count or a missing setup.
		if(isError){
			valueLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		}else{
			valueLabel.setForeground(SWTResourceManager.getColor(60, 138, 226));
		}
		valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));


		// The tips cell is always created, even when empty, so the grid stays three cells per row.
		CLabel tipsLabel = new CLabel(parent, SWT.WRAP);
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		tipsLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
		// An empty or null tips string gives a blank cell with no icon, hand cursor or click
		// handler.
		if(tips != null && tips.length() > 0){
			tipsLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/question.png"));
			tipsLabel.setCursor(SWTResourceManager.getCursor(SWT.CURSOR_HAND));

			// The handler reads the final tips parameter and shows it in a short message dialog
			// when the mouse button is released.
			tipsLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					MessageDialog.openShortMessage(tips);
				}
			});
		}
	}

	/**
	 * Adds a three-cell row for one factor type and fills it by walking the factor tree. The value
	 * shows the total count of factors at every level. The third cell shows a type-specific check:
	 * price formula presence for type "02", otherwise the split by bid type.
	 */
	private void createFactorInfo(final String factorType,final List<EvaluationFactor> evaluationFactorList,Composite parent,String title){
		Label titleLabel = new Label(parent, SWT.RIGHT);
		titleLabel.setText(title + "：");
		titleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		titleLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));

		// Starts as the loading message; it is overwritten on the first count call, or by "not
		// set" when the list is empty.
		final Label valueLabel = new Label(parent, SWT.NONE);
		valueLabel.setText(Messages.Tips_loading);
		valueLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		valueLabel.setForeground(SWTResourceManager.getColor(60, 138, 226));
		valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));


		// Takes the spare width (grabs horizontally) so the longer status messages have room to
		// wrap.
		final Label emptyLabel = new Label(parent, SWT.WRAP);
		emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		emptyLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
		emptyLabel.setText("");

		// Accumulates counts across the whole factor tree for this one row; a new instance is made
		// per createFactorInfo call, so the three rows never share totals.
		FactorCount factorCount = new FactorCount() {
			int total;
			int busCount;
			int tecCount = 0;
			boolean hasPriceFormula = false;

			// Refreshes the count labels with the current totals
			final Runnable valueRunnable = new Runnable() {

				@Override
				public void run() {
					// Guards against the row being disposed between count calls.
					if(valueLabel.isDisposed()){
						return;
					}
					emptyLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));
					valueLabel.setText(total + Messages.ItemCounts);
					// Zero factors cannot reach here, because count is only called for existing
					// factors, but the branch still shows "not set" in red.
					if(total > 0){
						// For price factors, one factor with computer parameters anywhere in the
						// tree is enough to report the formula as set.
						if("02".equals(factorType)){
							if(hasPriceFormula){
								emptyLabel.setText(MessageFormat.format(Messages.Setup_yesFormat, Messages.PriceFormula));
							}else{
								emptyLabel.setText(MessageFormat.format(Messages.Setup_noFormat, Messages.PriceFormula));
								emptyLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
							}
						}else{
							// Example: two "01" factors and one "02" child give 2 and 1 in the
							// message; with 3 and 0 the same message is shown in orange.
							if(busCount + tecCount > 0){
								emptyLabel.setText(MessageFormat.format(Messages.Tips_factorsBidTypeCount, busCount,tecCount));
								// Orange marks a partial split, where only one bid type has
								// factors, as a lesser problem than none at all.
								if(busCount == 0 || tecCount == 0){
									emptyLabel.setForeground(SWTResourceManager.getColor(255,153,20));
								}
							}else{
								emptyLabel.setText(Messages.Tips_factorsNoBidType);
								emptyLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
							}
						}
					}else{
						// Shown when total is not above zero; a non-empty list always adds at
						// least 1 through initChildGridItem.
						emptyLabel.setText(Messages.Setup_no);
						emptyLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
					}
				}

			};

			// Synchronized so concurrent callers would update the totals safely. The only shown
			// caller is initChildGridItem, which runs on the UI thread.
			@Override
			public synchronized void count(int total,boolean isBus,boolean isTec,boolean hasPriceFormula) {
				// Adds the given amount; initChildGridItem always passes 1, so total ends up as
				// the number of nodes in the tree.
				this.total = this.total + total;

				if(isBus){
					busCount++;
				}
				if(isTec){
					tecCount++;
				}
				// Sticky flag: once a factor with a formula is seen, later factors without one
				// cannot reset it.
				if(!this.hasPriceFormula){
					this.hasPriceFormula = hasPriceFormula;
				}
				// Called from the UI thread here, where SWT runs a syncExec runnable immediately,
				// so the labels are updated once per factor as the tree is walked.
				Display.getDefault().syncExec(valueRunnable);
			}
		};

		// Only a non-empty list starts the walk; otherwise the value is set to a red "not set" and
		// the third cell stays blank.
		if(evaluationFactorList != null && evaluationFactorList.size() > 0){
			for(EvaluationFactor factor : evaluationFactorList){
				initChildGridItem(factor,factorCount);
			}
		}else{
			// Red "not set" replaces the loading text because no count call will ever happen.
			valueLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			valueLabel.setText(Messages.Setup_no);
		}
	}

	/**
	 * Callback that initChildGridItem calls once per factor node. It receives that node's bid-type
	 * flags and whether it has computer parameters.
	 */
	interface FactorCount{
		/**
		 * 计算
		 * @param total 数量
		 * @param isBus 是否为业务标
		 * @param isTec 是否为技术标
		 * @param hasPriceFormula 是否有价格分计算公式
		 */
		public void count(int total,boolean isBus,boolean isTec,boolean hasPriceFormula);
	}

	/**
	 * Depth-first walk: it reports the factor itself, then recurses into each child. Every node at
	 * every depth is counted once, and a null or empty child list ends the branch.
	 */
	private void initChildGridItem(EvaluationFactor factor,FactorCount factorCount){
		// A bid type other than "01" or "02" counts toward the total but toward neither bid type.
		// Any non-null computer parameters count as a price formula.
		factorCount.count(1, "01".equals(factor.getEvalBidType()), "02".equals(factor.getEvalBidType()), factor.getComputerParams() != null);
		// Null and empty child lists are both treated as leaves.
		if(factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0){
			for(EvaluationFactor childFactor : factor.getChildFactorList()){
				initChildGridItem(childFactor,factorCount);
			}
		}
	}
	
	@Override
	public void dispose() {
		// The flag is set before super.dispose(), so the loader thread sees it at its next
		// checkpoint and stops loading further phases.
		isDisposite = true;
		super.dispose();
	}

	/**
	 * Empty override lets this class extend Composite without SWT's subclass check throwing.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
