/*
 * Builds an SWT panel for one tender project that shows evaluation-step progress: a row of overall
 * step buttons, one row per expert with that expert's steps, a colour legend, and controls to pick
 * the progress-control mode, refresh, end the evaluation, clear bid files and restart evaluation.
 * The constructor lays out the widgets and then calls init, which loads the project, applies menu
 * authorities and calls refreshAction. refreshAction loads the project rule, the step list and the
 * expert list as SyncThread tasks. It then redraws on the UI thread through showTotalProgress,
 * refreshComplateStatus and showExpertProgress. showExpertProgress fetches each expert's step
 * records in the background and adds one row per expert. The fields evaluationStepList, expertList
 * and tenderProjectRuleEntity are filled by those tasks and read by the rendering code, and
 * clicking a started or finished step opens a rollback dialog.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.business.http.HttpResponse;
import com.gx.obe.business.http.HttpUrl;
import com.gx.obe.business.http.HttpUtils;
import com.gx.obe.common.file.dialog.ClearProjectBidFileDialog;
import com.gx.obe.common.widget.button.StepProgressButton;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.listener.StartEvaluationListener;
import com.gx.obe.management.dialog.StartEvaluationStepShell;
import com.gx.obe.message.Messages;
import com.gx.obe.step.dialog.ReEvaluationConfirmDialog;
import com.gx.obe.thread.SyncThreadSet;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationGroupService;
import com.gx.obe.web.service.evaluation.EvaluationStepExpertService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.utils.ActionLogUtils;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ConfirmDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Progress panel that also implements StartEvaluationListener; showTotalProgress passes this panel
 * as the listener when it creates a StartEvaluationStepShell, and start() handles that callback.
 */
public class EvaluationStepProgressComposite extends Composite implements StartEvaluationListener {
	/**
	 * Created at field initialisation, unlike the other services, which the constructor and init
	 * assign before their first use.
	 */
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	private EvaluationGroupService evaluationGroupService;
	private ExpertEvaluationStepService expertEvaluationStepService;
	private ExpertService expertService;
	private EvaluationStepExpertService evaluationStepExpertService;
	private ProjectRuleService projectRuleService;
	/**
	 * Steps of the project in list order, replaced by each refreshAction task and read on the UI
	 * thread; null until the first load, which showTotalProgress and refreshComplateStatus both
	 * allow for.
	 */
	private List<EvaluationStep> evaluationStepList;
	/**
	 * Experts loaded with the "03" argument of getExpertList; showExpertProgress draws one row per
	 * entry in this order.
	 */
	private List<Expert> expertList;
	private TenderProjectEntity tenderProjectEntity;
	private Menu menu;
	/**
	 * Project rule reloaded on every refresh; its orderReview code selects the checked radio and,
	 * when it is "03", lets showTotalProgress offer the start shell. The refresh and render paths
	 * dereference it without a null check.
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	private ImageResolver imageResolver = new ImageResolver();
	private Composite expert_progress_content;
	private Composite expert_progress;
	private ScrolledComposite scrolledComposite;
	private Composite composite;
	private ELink restartEvaluationBtn;
	private Composite orderReviewComposite;
	/**
	 * Floating shell placed over the next startable step in mode "03"; each showTotalProgress
	 * closes it before rebuilding, and it is created again only when no live instance exists.
	 */
	private StartEvaluationStepShell startEvaluationStepShell;
	/**
	 * Shell size measured once when the start shell is opened; the paint listener uses these two
	 * values to centre the shell over its button.
	 */
	private int startNodeShellWidth;
	private int startNodeShellHeight;
	/**
	 * The overall step button the start shell is anchored to; the panel's resize handler sends it
	 * an SWT.Move notification.
	 */
	private StepProgressButton curOperatorLabel;
	private Composite top_composite;
	private Label progressMessage_label;
	/**
	 * False when the REBACK_EVALUATION authority is "02". In that case no rollback click handlers
	 * are attached, and init replaces the hint text with a refresh hint.
	 */
	private boolean needReback = true;

	/**
	 * Toggled by Ctrl plus the configured keyCharacter through the display key filter installed in
	 * init.
	 */
	private boolean showKeyCharacter = false;
	private Button orderOperatorBtn;
	private Button orderComplateBtn;
	private Button orderTotalFreeBtn;
	/**
	 * Collects widget-to-function-code registrations in the constructor; init later calls
	 * initFunctionAuthority with the project menu, after every widget has been registered.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private Button orderSelfFreeBtn;
	private TenderProjectService tenderProjectService;
	private Action projectAction;
	private ELink completeButton;

	/**
	 * Builds the layout from top to bottom: a title bar with the mode radios and action links, a
	 * scrolled area holding the overall row and the expert rows, then the hint and legend bar. The
	 * style argument is not used, since SWT.NONE is passed to super. The services must be assigned
	 * before init() runs, because init queries them straight away.
	 */
	public EvaluationStepProgressComposite(Composite parent, final Action projectAction, int style) {
		super(parent, SWT.NONE);
		LogUtils.logClass(EvaluationStepProgressComposite.class);

		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		this.projectAction = projectAction;

		setBackground(SWTResourceManager.getColor(211, 211, 211));
		top_composite = new Composite(this, SWT.NONE);
		GridLayout gl_top_composite = new GridLayout(1, false);
		gl_top_composite.verticalSpacing = 0;
		gl_top_composite.horizontalSpacing = 0;
		gl_top_composite.marginHeight = 0;
		gl_top_composite.marginWidth = 0;
		top_composite.setLayout(gl_top_composite);
		top_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		top_composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		Composite composite_title = new Composite(top_composite, SWT.NONE);
		// Five columns hold the title, the mode radios, the refresh link, the end link and the
		// clear-bid-file link; the separator below spans all five.
		GridLayout gl_composite_title = new GridLayout(5, false);
		gl_composite_title.verticalSpacing = 0;
		composite_title.setLayout(gl_composite_title);
		composite_title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		ImageButton progressTitle = new ImageButton(composite_title, SWT.NONE);
		progressTitle.setBottomMargin(5);
		progressTitle.setTopMargin(5);
		progressTitle.setLeftMargin(10);
		progressTitle.setRightMargin(10);
		progressTitle.setBackground(ColorConstants.SKIN_BG);
		progressTitle.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		progressTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		progressTitle.setText(Messages.Title_progressControl);

		// 评审进度控制方式
		{
			orderReviewComposite = new Composite(composite_title, SWT.NONE);
			orderReviewComposite.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
			GridLayout gl_composite_3 = new GridLayout(4, false);
			gl_composite_3.horizontalSpacing = 0;
			gl_composite_3.marginHeight = 0;
			gl_composite_3.marginWidth = 10;
			orderReviewComposite.setLayout(gl_composite_3);
			
			// Each control here is tagged with a function code; the authority for that code is
			// applied afterwards in init through initFunctionAuthority.
			menuFunctionUtils.addFunction(orderReviewComposite, "ORDER_MANANGE");
			
			// The radio's data holds the same orderReview code that its click handler saves;
			// refreshAction passes the rule's orderReview to WidgetUtils.setRadioChecked for this
			// composite.
			orderComplateBtn = new Button(orderReviewComposite, SWT.RADIO);			
			orderComplateBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			// A mouseUp listener rather than a selection listener, so the code is saved and the
			// message shown on every release over the radio, even when it is already checked.
			orderComplateBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					updateOrderViewAction(e, "01");
				}
			});
			orderComplateBtn.setText(Messages.Button_progressOverall);
			orderComplateBtn.setToolTipText(Messages.Tips_progressOverall);
			orderComplateBtn.setData("01");
			
			menuFunctionUtils.addFunction(orderComplateBtn, "ORDER_TOTAL");

			// Same pattern as above, with code "04".
			orderTotalFreeBtn = new Button(orderReviewComposite, SWT.RADIO);
			orderTotalFreeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			orderTotalFreeBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					updateOrderViewAction(e, "04");
				}
			});
			orderTotalFreeBtn.setText(Messages.Button_progressFreeWithLimit);
			orderTotalFreeBtn.setToolTipText(Messages.Tips_progressFreeWithLimit);
			orderTotalFreeBtn.setData("04");
			
			menuFunctionUtils.addFunction(orderTotalFreeBtn, "ORDER_FREE_WITH_LIMIT");

			// Same pattern as above, with code "02".
			orderSelfFreeBtn = new Button(orderReviewComposite, SWT.RADIO);
			orderSelfFreeBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			orderSelfFreeBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					updateOrderViewAction(e, "02");
				}
			});
			orderSelfFreeBtn.setText(Messages.Button_progressSelfFree);
			orderSelfFreeBtn.setToolTipText(Messages.Tips_progressSelfFree);
			orderSelfFreeBtn.setData("02");
			
			menuFunctionUtils.addFunction(orderSelfFreeBtn, "ORDER_SELF_FREE");

			// Same pattern as above, with code "03". This is the mode in which showTotalProgress
			// offers the start shell.
			orderOperatorBtn = new Button(orderReviewComposite, SWT.RADIO);
			orderOperatorBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
			orderOperatorBtn.addMouseListener(new MouseAdapter() {
				public void mouseUp(MouseEvent e) {
					updateOrderViewAction(e, "03");
				}
			});
			orderOperatorBtn.setText(Messages.Button_progressManual);
			orderOperatorBtn.setToolTipText(Messages.Tips_progressManual);
			orderOperatorBtn.setData("03");
			
			menuFunctionUtils.addFunction(orderOperatorBtn, "ORDER_HAND");
		}

		ELink button = new ELink(composite_title, SWT.NONE);
		button.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		// Reloads the rule, steps and experts from the services and redraws all rows.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				refreshAction();
			}
		});
		button.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));
		button.setText(Messages.Button_refresh);

		completeButton = new ELink(composite_title, SWT.NONE);
		completeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// completeEvaluationAction itself returns early while this link is disabled;
		// refreshComplateStatus sets the enabled state on each refresh.
		completeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				completeEvaluationAction();
			}
		});
		completeButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/flag_red.png"));
		completeButton.setText(Messages.Button_endEvaluation);
		menuFunctionUtils.addFunction(completeButton, "COMPLETE_TENDER");
		
		ELink clearBidFileButton = new ELink(composite_title, SWT.NONE);
		clearBidFileButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		clearBidFileButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				clearBidFilesAction();
			}
		});
		clearBidFileButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		clearBidFileButton.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		clearBidFileButton.setToolTipText(Messages.ClearBidFile);
		clearBidFileButton.setText(Messages.ClearBidFile);
		
		menuFunctionUtils.addFunction(clearBidFileButton, "CLEAR_BID_FILE");

		ESepator label_1 = new ESepator(composite_title, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		label_1.setBackground(ColorConstants.SKIN_BG);
		label_1.setLineWidth(2);

		{
			scrolledComposite = new ScrolledComposite(top_composite, SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_scrolledComposite = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
			// The content of the scrolled area grows as rows are added, so later code recomputes
			// its minimum size after each rebuild.
			gd_scrolledComposite.heightHint = 300;
			scrolledComposite.setLayoutData(gd_scrolledComposite);
			scrolledComposite.setExpandHorizontal(true);
			scrolledComposite.setExpandVertical(true);

			composite = new Composite(scrolledComposite, SWT.NONE);

			GridLayout gl_composite = new GridLayout(1, false);
			gl_composite.verticalSpacing = 0;
			gl_composite.horizontalSpacing = 0;
			gl_composite.marginHeight = 0;
			gl_composite.marginWidth = 0;
			composite.setLayout(gl_composite);

			Composite total_progress_composite = new Composite(composite, SWT.NONE);
			total_progress_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
					false, 1, 1));
			GridLayout gl_titleComposite = new GridLayout(2, false);
			gl_titleComposite.verticalSpacing = 0;
			gl_titleComposite.horizontalSpacing = 0;
			gl_titleComposite.marginHeight = 0;
			gl_titleComposite.marginWidth = 0;
			total_progress_composite.setLayout(gl_titleComposite);
			// 总进度
			{
				Composite total_progress_title = new Composite(total_progress_composite, SWT.NONE);
				GridData gd_progressTitleComposite = new GridData(SWT.FILL, SWT.CENTER, false, true,
						1, 1);
				gd_progressTitleComposite.heightHint = 45;
				gd_progressTitleComposite.widthHint = 150;
				total_progress_title.setLayoutData(gd_progressTitleComposite);
				total_progress_title.setLayout(new GridLayout(1, false));
				Label total_name = new Label(total_progress_title, SWT.NONE);
				total_name.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
				total_name.setForeground(ColorConstants.NOTE_TIPS_COLOR);
				total_name.setFont(SWTResourceManager.getFont("微软雅黑", 11, 1));
				total_name.setText(Messages.Button_progressOverall + "：");
			}

			{
				expert_progress_content = new Composite(total_progress_composite, SWT.NONE);
				expert_progress_content.setLayout(new RowLayout(SWT.HORIZONTAL));
				expert_progress_content
						.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));

			}

			ESepator sep = new ESepator(composite, SWT.NONE);
			sep.setForeground(ColorConstants.SEP_LIGHT_COLOR);
			sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

			// 专家进度
			{
				expert_progress = new Composite(composite, SWT.NONE);
				GridLayout gl_expert_progressComposite = new GridLayout(1, false);
				gl_expert_progressComposite.verticalSpacing = 0;
				gl_expert_progressComposite.horizontalSpacing = 0;
				gl_expert_progressComposite.marginHeight = 0;
				gl_expert_progressComposite.marginWidth = 0;
				expert_progress.setLayout(gl_expert_progressComposite);
				expert_progress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			}
			scrolledComposite.setContent(composite);
			// Minimum size taken from the still-empty content; refreshAction and
			// showExpertProgress recompute it once rows exist.
			scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		}

		ESepator splabel = new ESepator(top_composite, SWT.HORIZONTAL | SWT.SEPARATOR);
		splabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		splabel.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		Composite composite_1 = new Composite(top_composite, SWT.NONE);
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		SwtUtils.setCircleRegion(composite_1, 2);
		// Eleven columns over two rows. The icon and the restart link each span both rows at the
		// edges, and the hint spans the nine middle columns of the first row. The second row's
		// nine middle cells hold four colour swatches with captions plus one filler label.
		GridLayout gl_composite_1 = new GridLayout(11, false);
		gl_composite_1.verticalSpacing = 0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));
		{
			ImageButton label_7 = new ImageButton(composite_1, SWT.NONE);
			label_7.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
					"icons/tips_white.png"));
			label_7.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
			label_7.setSurroundMargin(6);
			label_7.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
			label_7.setText(" ");
		}

		progressMessage_label = new Label(composite_1, SWT.WRAP);
		progressMessage_label.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		progressMessage_label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, true, 9, 1));
		progressMessage_label.setImage(null);
		// Default hint text; init replaces it when needReback is false.
		progressMessage_label.setText(MessageFormat.format(Messages.Tips_reEvaluation,
				Messages.Progress_complate));
		progressMessage_label.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));

		// init hides and disables this link, and restartEvaluationAction returns at once while the
		// link is disabled.
		restartEvaluationBtn = new ELink(composite_1, SWT.NONE);
		restartEvaluationBtn.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 2));
		restartEvaluationBtn.setText(Messages.Button_reBidEvaluation);
		restartEvaluationBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/clear.png"));
		restartEvaluationBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				restartEvaluationAction();
			}
		});

		// Legend swatches use the same StepProgressButton colour constants that the step buttons
		// use, so the colours match.
		StepProgressButton complate_step = new StepProgressButton(composite_1, SWT.NONE);
		complate_step.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		complate_step.setText("    ");
		complate_step.setBackground(StepProgressButton.COMPLATE_COLOR);

		Label label2 = new Label(composite_1, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		label2.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label2.setText(Messages.Progress_complate + "    ");
		label2.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));

		StepProgressButton in_progress_step = new StepProgressButton(composite_1, SWT.NONE);
		in_progress_step.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		in_progress_step.setBackground(StepProgressButton.IN_PROGRESS_COLOR);
		in_progress_step.setText("    ");

		Label label_inprgs = new Label(composite_1, SWT.NONE);
		label_inprgs.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_inprgs.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		label_inprgs.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		label_inprgs.setText(Messages.Progress_inProgress + "    ");

		StepProgressButton no_start = new StepProgressButton(composite_1, SWT.NONE);
		no_start.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		no_start.setBackground(StepProgressButton.NO_START_COLOR);
		no_start.setText("    ");

		Label label_nostart = new Label(composite_1, SWT.NONE);
		label_nostart.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_nostart.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		label_nostart.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		label_nostart.setText(Messages.Progress_noStart + "    ");

		StepProgressButton re_author = new StepProgressButton(composite_1, SWT.NONE);
		re_author.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		re_author.setBackground(StepProgressButton.RE_AUTHORIZATION_COLOR);
		re_author.setText("    ");

		Label label_re_author = new Label(composite_1, SWT.NONE);
		label_re_author.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_re_author.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		label_re_author.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		label_re_author.setText(Messages.Progress_reBack);

		// Fills the ninth middle cell of the legend row so that the restart link's column stays
		// aligned.
		new Label(composite_1, SWT.NONE);

		// Both services must exist before init(), which calls tenderProjectService at once and
		// reaches projectRuleService through refreshAction.
		tenderProjectService = new TenderProjectService();
		projectRuleService = new ProjectRuleService();
		init();
	}

	/**
	 * Loads the stored project record, applies menu authorities, picks the hint text and starts
	 * the first refresh. It then adds a resize handler and, when a key character is configured, a
	 * display-wide key filter together with its dispose cleanup.
	 */
	private void init() {
		expertEvaluationStepService = new ExpertEvaluationStepService();
		expertService = new ExpertService();
		evaluationGroupService = new EvaluationGroupService();
		tenderProjectEntity = projectAction.getTenderProject();
		// Re-reads the project by the Action's id, so that status fields such as useStatus and
		// complateStatus come from the stored record.
		tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity.getId());
		menu = projectAction.getMenu();
		// Must run after every addFunction call in the constructor, so that each registered widget
		// receives its authority.
		menuFunctionUtils.initFunctionAuthority(menu);
		evaluationStepExpertService = new EvaluationStepExpertService();
		needReback = !"02".equals(menuFunctionUtils
				.getAuthority("REBACK_EVALUATION"));
		if (!needReback) {
			progressMessage_label.setText("点击“刷新进度”可刷新专家的评标进度！");
		}
		refreshAction();
		// On resize, the start shell's anchor button gets an SWT.Move notification; the shell
		// itself is repositioned by that button's paint listener.
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				if (curOperatorLabel != null && !curOperatorLabel.isDisposed()) {
					curOperatorLabel.notifyListeners(SWT.Move, null);
				}
			}
		});
		restartEvaluationBtn.setVisible(false);
		restartEvaluationBtn.setEnabled(false);
		// Defaults to "g"; an empty value installs neither the key filter nor the dispose listener
		// below.
		String keyCharacter = PropertiesUtils.getProperty("keyCharacter", "g");
		if (keyCharacter != null && keyCharacter.length() > 0) {
			final Listener keyListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					// stateMask must equal SWT.CTRL exactly, so Ctrl combined with Shift or Alt
					// does not toggle. SWT reports letter keys by their lowercase character, so
					// with "g" Ctrl+G matches keyCode 103.
					if (event.stateMask == SWT.CTRL && event.keyCode == keyCharacter.charAt(0)) {
						showKeyCharacter = !showKeyCharacter;
					}
				}
			};
			// A Display filter receives KeyDown events for every widget on the display, not only
			// for this panel, which is why the dispose listener removes it.
			top_composite.getDisplay().addFilter(SWT.KeyDown, keyListener);
			// On dispose, removes the key filter, disposes the images held by imageResolver and
			// closes any open start shell.
			addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					top_composite.getDisplay().removeFilter(SWT.KeyDown, keyListener);
					imageResolver.disposite();
					if (startEvaluationStepShell != null && !startEvaluationStepShell.isDisposed()) {
						startEvaluationStepShell.close();
					}
				}
			});
		}
	}

	/**
	 * Ends the evaluation process. It re-reads the project and requires complateStatus or
	 * effectiveType "02", then asks for confirmation and writes useStatus "05". A child project
	 * goes through the parent-aware service call, and any other project is written directly. On
	 * success it disables the link, and it then posts the end time.
	 */
	private void completeEvaluationAction() {
		if (!completeButton.getEnabled()) {
			return;
		}
		// Re-read so that the check uses the stored status rather than the copy loaded at init.
		tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity.getId());
		// Continues when either field is "02"; otherwise it shows a warning and stops.
		if ("02".equals(tenderProjectEntity.getComplateStatus())
				|| "02".equals(tenderProjectEntity.getEffectiveType())) {
		} else {
			MessageDialog.openWarning(getShell(), "当前项目未完成评审，请先完成评审或废标。");
			return;
		}
		ConfirmDialog confirmDialog = new ConfirmDialog(getShell(), null, "是否确认结束评标流程？", null);
		confirmDialog.setTipsColor(SWTResourceManager.getColor(255, 0, 0));
		confirmDialog.addButton("确认结束评标流程", "01");
		confirmDialog.addCancel(Messages.Button_cancel, null);
		confirmDialog.open();
		// Only the confirm button's status "01" continues; cancelling or closing the dialog
		// returns.
		if ("01".equals(confirmDialog.getClickStatus())) {

		} else {
			return;
		}
		boolean updateStatus = false;
		// A project with a parent id is updated through updateEvaluationComplateStatus with both
		// ids; otherwise only the useStatus field of this project is saved.
		if (tenderProjectEntity.getParentId() != null) {
			if (tenderProjectService.updateEvaluationComplateStatus(tenderProjectEntity.getId(),
					tenderProjectEntity.getParentId(), "05")) {
				updateStatus = true;
			}
		} else {
			tenderProjectEntity.setUseStatus("05");
			if (tenderProjectService.updateAssignProperty(tenderProjectEntity, new String[] { "useStatus" })) {
				updateStatus = true;
			}
		}
		// In the branch without a parent, the local entity also carries useStatus "05", which
		// refreshComplateStatus treats as finished on later refreshes.
		if (updateStatus) {
			MessageDialog.openWarning(getShell(), "当前项目已完成评标。");
			completeButton.setEnabled(false);
			top_composite.layout();
		}

		// Runs after confirmation whatever the value of updateStatus.
		uploadTime();
	}

	/**
	 * Posts an end-of-evaluation record with pushType "03", the tender number, stage id, tender
	 * number count and current time to the URL built from the pushDateToVedioPlatForm webservice
	 * property. It returns the response status.
	 */
	private boolean uploadTime() {
		HttpUrl httpUrl = HttpUtils.getProjectHttpUrl(tenderProjectEntity,
				PropertiesUtils.getWebserviceProperty("pushDateToVedioPlatForm", ""));
		httpUrl.setName("上传结束评标时间");
		httpUrl.setAttribute("pushType", "03");
		httpUrl.setAttribute("tenderNo", tenderProjectEntity.getTenderNo());
		httpUrl.setAttribute("stageType", "");
		httpUrl.setAttribute("stageId", tenderProjectEntity.getStageId());
		httpUrl.setAttribute("tenderNoNumber", tenderProjectEntity.getTenderNumber());
		httpUrl.setAttribute("dateTime", NowTimeUtils.getDateTime());
		HttpResponse httpResponse = HttpUtils.doPost(httpUrl);
		if (httpResponse.getStatus()) {
			return true;
		}
		return false;
	}

	/**
	 * Queues three SyncThread tasks that load the rule, the steps and the experts into fields. The
	 * runnable given to the SyncThreadSet constructor reads those fields and does the UI work
	 * through Display.syncExec.
	 */
	private void refreshAction() {
		SyncThreadSet myThreadSet = new SyncThreadSet(new SyncThreadSet.Runnable() {
			public void run() {
				// SWT allows isDisposed from any thread, so the task can stop before it waits for
				// the display.
				if (expert_progress_content.isDisposed()) {
					return;
				}
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// Checked again inside syncExec, because the panel may have been disposed
						// while this runnable waited for the UI thread.
						if (orderReviewComposite.isDisposed()) {
							return;
						}
						// The radio state is set from the freshly loaded rule, then the overall
						// row and the end button are redrawn from the new step list.
						WidgetUtils.setRadioChecked(orderReviewComposite, tenderProjectRuleEntity.getOrderReview());
						showTotalProgress();
						refreshComplateStatus();
						if (expert_progress.isDisposed()) {
							return;
						}
						// showExpertProgress clears the expert rows now and adds them later from
						// its own background task, which also recomputes the minimum size once the
						// rows exist.
						showExpertProgress();
						composite.layout();
						scrolledComposite.setMinHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
					}
				});
			}
		});
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			public void run() {
				// When the stored orderReview is null or empty, the locally saved
				// defaultStepProgress is applied (or "02" if that property is absent) and written
				// back with the id, so that later renders find a code.
				tenderProjectRuleEntity = projectAction.refreshTenderProjectRule();
				if (tenderProjectRuleEntity.getOrderReview() == null
						|| "".equals(tenderProjectRuleEntity.getOrderReview())) {
					tenderProjectRuleEntity.setOrderReview(PropertiesUtils.getProperty("defaultStepProgress",
							"02"));
					projectRuleService.updateAssignProperty(tenderProjectRuleEntity, new String[] { "id", "orderReview" });
				}
			}
		}));
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			public void run() {
				evaluationStepList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
			}
		}));
		myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
			public void run() {
				// The "03" argument selects which experts are listed, exactly as given to
				// getExpertList.
				expertList = expertService.getExpertList(tenderProjectEntity.getId(), "03");
			}
		}));
		myThreadSet.start();
	}

	/**
	 * Rebuilds the overall row from evaluationStepList, with one button per step coloured by
	 * stepStatus; steps at "01" or "02" get a rollback click while needReback holds. In mode "03",
	 * the first step that is neither "01" nor "02", and is either first or follows a "02" step,
	 * gets the floating start shell unless its controlStatus is "05".
	 */
	private void showTotalProgress() {
		// Records that a step has claimed the start shell. Once the first qualifying step sets it,
		// later steps are not considered, even when that step's controlStatus is "05" and no shell
		// is shown.
		final boolean[] showStartNodeShell = new boolean[1];

		// Old buttons are disposed first, otherwise each refresh would append a second copy of the
		// row.
		for (Control control : expert_progress_content.getChildren()) {
			control.dispose();
		}
		// Closed here so that the shell can be placed over the step that currently qualifies.
		if (startEvaluationStepShell != null && !startEvaluationStepShell.isDisposed()) {
			startEvaluationStepShell.close();
		}
		if (evaluationStepList != null && evaluationStepList.size() > 0) {
			for (int nodeCount = 0; nodeCount < evaluationStepList.size(); nodeCount++) {
				final EvaluationStep evaluationStep = evaluationStepList.get(nodeCount);
				final StepProgressButton totalProgress = new StepProgressButton(expert_progress_content, SWT.MULTI);
				// For example, the second step named X is labelled "2、X >>".
				totalProgress.setText((nodeCount + 1) + "、" + evaluationStep.getStepName() + " >>");
				final ExpertEvaluationStep operatorEvaluationStep = null;
				// Status "02" uses the complete colour, "03" the re-authorization colour, "01" a
				// fixed blue, and any other value, including null, the not-started colour.
				if (ObjectUtils.equals(evaluationStep.getStepStatus(), "02")) {
					totalProgress.setBackground(StepProgressButton.COMPLATE_COLOR);
				} else if (ObjectUtils.equals(evaluationStep.getStepStatus(), "03")) {
					totalProgress.setBackground(StepProgressButton.RE_AUTHORIZATION_COLOR);
				} else if (ObjectUtils.equals(evaluationStep.getStepStatus(), "01")) {
					totalProgress.setBackground(SWTResourceManager.getColor(60, 138, 226));
				} else {
					totalProgress.setBackground(StepProgressButton.NO_START_COLOR);
				}

				// The record passed to the rollback handler is operatorEvaluationStep, which is
				// null, so on this path rebackExperEvaluationStepAction receives no user id.
				if (ObjectUtils.equals(evaluationStep.getStepStatus(), "01")
						|| ObjectUtils.equals(evaluationStep.getStepStatus(), "02")) {
					if (needReback) {
						final ExpertEvaluationStep _operatorEvaluationStep = operatorEvaluationStep;
						totalProgress.addMouseListener(new MouseAdapter() {
							@Override
							public void mouseUp(MouseEvent e) {
								rebackExperEvaluationStepAction(evaluationStep, _operatorEvaluationStep);
							}
						});
					}
				} else if (ObjectUtils.equals(tenderProjectRuleEntity.getOrderReview(), "03")
						&& (nodeCount == 0 || ObjectUtils.equals(evaluationStepList.get(nodeCount - 1)
						.getStepStatus(), "02"))) {
					if (!showStartNodeShell[0]) {
						showStartNodeShell[0] = true;

						if (!ObjectUtils.equals(evaluationStep.getControlStatus(), "05")) {
							// Opened while hidden and made translucent; its bounds are read once
							// for centring and are reused while the shell stays alive.
							if (startEvaluationStepShell == null || startEvaluationStepShell.isDisposed()) {
								startEvaluationStepShell = new StartEvaluationStepShell(getShell(),
										evaluationStep, this);
								startEvaluationStepShell.setVisible(false);
								startEvaluationStepShell.open();
								startEvaluationStepShell.setAlpha(150);
								startNodeShellWidth = startEvaluationStepShell.getBounds().width;
								startNodeShellHeight = startEvaluationStepShell.getBounds().height;
							}
							// Remembered so that the resize handler can notify the button the
							// shell is anchored to.
							curOperatorLabel = totalProgress;
							// Each repaint of the button hides the shell, moves it so its centre
							// meets the button's centre in display coordinates, and shows it
							// again. For example, a 200x40 button with a 120x30 shell gives an
							// offset of (40, 5) from the button's origin.
							totalProgress.addPaintListener(new PaintListener() {
								@Override
								public void paintControl(PaintEvent e) {
									if (startEvaluationStepShell != null
											&& !startEvaluationStepShell.isDisposed()) {
										startEvaluationStepShell.setVisible(false);
										startEvaluationStepShell.setLocation(totalProgress
												.toDisplay((totalProgress.getBounds().width - startNodeShellWidth)
														/ 2,
														(totalProgress.getBounds().height - startNodeShellHeight)
																/ 2));
										if (!startEvaluationStepShell.getVisible()) {
											startEvaluationStepShell.setVisible(true);
										}
									}
								}
							});
						}
					}
				}
			}
		}
		// The parent is laid out as well, because the row's preferred size changes with the number
		// and width of the buttons.
		expert_progress_content.layout();
		expert_progress_content.getParent().layout();
	}

	/**
	 * Enables the end-evaluation link when any type "14" step has status "02", or when every step
	 * in the list is a non-"14" step at "02". For example, three non-"14" steps all at "02" give a
	 * count of 3 that equals the size, so the link is enabled. useStatus "05" always disables it.
	 */
	private void refreshComplateStatus() {
		boolean enable = false;
		if (evaluationStepList != null && evaluationStepList.size() > 0) {
			int complateCount = 0;
			for (EvaluationStep evaluationStep : evaluationStepList) {
				// An unfinished type "14" step is never counted, so it also prevents the
				// all-finished rule from passing.
				if (!"14".equals(evaluationStep.getStepType())) {
					if ("02".equals(evaluationStep.getStepStatus())) {
						complateCount++;
					}
				} else {
					if ("02".equals(evaluationStep.getStepStatus())) {
						enable = true;
						break;
					}
				}
			}
			if (!enable) {
				enable = complateCount > 0 && complateCount == evaluationStepList.size();
			}
		}
		// "05" is the useStatus that completeEvaluationAction writes when the process is ended.
		if ("05".equals(tenderProjectEntity.getUseStatus())) {
			enable = false;
		}
		completeButton.setEnabled(enable);
	}

	/**
	 * Clears the expert rows on the UI thread. A background task then loads each expert's step
	 * records in turn and adds that expert's row through syncExec. The completion runnable and the
	 * task's last step re-lay out the panel; with no experts, no task is queued and only the
	 * layout runs.
	 */
	private void showExpertProgress() {
		if (expert_progress.isDisposed()) {
			return;
		}
		for (Control control : expert_progress.getChildren()) {
			control.dispose();
		}
		SyncThreadSet myThreadSet = new SyncThreadSet(new SyncThreadSet.Runnable() {
			public void run() {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if (expert_progress.isDisposed()) {
							return;
						}
						expert_progress.layout();
					}
				});
			}
		});
		if (expertList != null && expertList.size() > 0) {
			myThreadSet.addSyncExec(new SyncThread(new SyncThread.Runnable() {
				public void run() {
					for (final Expert expert : expertList) {
						// Keyed by stepId; if one step has several records for the expert, the
						// last one in the list is used.
						final Map<String, ExpertEvaluationStep> expertStepMap = new HashMap<String, ExpertEvaluationStep>();
						List<ExpertEvaluationStep> expertEvaluationStepList = expertEvaluationStepService
								.getExpertEvaluationStepList(tenderProjectEntity.getId(), expert.getUserId());
						if (expertEvaluationStepList != null && expertEvaluationStepList.size() > 0) {
							for (ExpertEvaluationStep expertStep : expertEvaluationStepList) {
								expertStepMap.put(expertStep.getStepId(), expertStep);
							}
						}
						// Widgets must be created on the UI thread, so each row is built in
						// syncExec right after its records load, and rows appear in expertList
						// order.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								if (expert_progress.isDisposed()) {
									return;
								}
								refreshExpertProgress(expert, expertStepMap);
							}
						});
					}
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							if (expert_progress.isDisposed()) {
								return;
							}
							composite.layout();
							// The minimum size is computed at the scrolled area's width minus 20
							// with free height, so the RowLayout step rows wrap within that width
							// and the vertical scroll covers their full height.
							scrolledComposite
									.setMinSize(composite.computeSize(scrolledComposite.getBounds().width - 20, -1));
						}
					});
				}
			}));
		}
		myThreadSet.start();
	}

	/**
	 * Adds one row for an expert: a name cell with a gender icon and an optional leader tag, then
	 * one button for each step that this expert's role allows, coloured from the expert's own
	 * record for that step.
	 */
	private void refreshExpertProgress(Expert expert, Map<String, ExpertEvaluationStep> expertStepMap) {
		final Composite expert_composite = new Composite(expert_progress, SWT.NONE);
		expert_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_expert_composite = new GridLayout(2, false);
		gl_expert_composite.marginHeight = 0;
		gl_expert_composite.marginWidth = 0;
		gl_expert_composite.horizontalSpacing = 0;
		expert_composite.setLayout(gl_expert_composite);
		expert_composite.setBackgroundMode(SWT.INHERIT_FORCE);

		final Composite member_name_composite = new Composite(expert_composite, SWT.NONE);
		GridData gd_memberComposite = new GridData(SWT.RIGHT, SWT.FILL, false, false, 1, 1);
		gd_memberComposite.widthHint = 150;
		member_name_composite.setLayoutData(gd_memberComposite);
		GridLayout gl_expert_name_composite = new GridLayout(1, false);
		gl_expert_name_composite.verticalSpacing = 0;
		gl_expert_name_composite.horizontalSpacing = 0;
		gl_expert_name_composite.marginHeight = 0;
		member_name_composite.setLayout(gl_expert_name_composite);
		member_name_composite.setLayoutData(gd_memberComposite);
		member_name_composite.setLayout(new GridLayout(1, false));

		ImageButton expert_name = new ImageButton(member_name_composite, SWT.NONE);
		expert_name.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		expert_name.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		expert_name.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		// Only "1" marks a leader; the same test is repeated for roleType "01" steps below.
		boolean isExpertLeader = "1".equals(expert.getIsLeader());
		expert_name.setText(Messages.Expert + "：");
		// Gender "0" gets the female icon and any other value the male icon, both drawn at 30x30.
		// The name falls back from userName to userAccount, and finally to the generic expert
		// label.
		if (expert.getUser() != null) {
			if ("0".equals(expert.getUser().getGender())) {
				expert_name.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
						"icons/female_48.png"), 30, 30);
			} else {
				expert_name.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
						"icons/male_48.png"), 30, 30);
			}
			if (expert.getUser().getUserName() != null) {
				expert_name.setText(expert.getUser().getUserName() + "：");
			} else if (expert.getUser().getUserAccount() != null) {
				expert_name.setText(expert.getUser().getUserAccount() + "：");
			}
		}
		if (isExpertLeader) {
			expert_name.setSubTextFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NONE));
			expert_name.setSubTextVerAlign(SWT.BOTTOM);
			expert_name.setSubTextSurroundAlpha(200);
			expert_name.setSubTextRightMargin(2);
			expert_name.setSubText("组长");
		}

		Composite memberNodeComposite = new Composite(expert_composite, SWT.NONE);
		memberNodeComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData gd_memberNodeComposite = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		memberNodeComposite.setLayoutData(gd_memberNodeComposite);

		// Counts only the buttons actually shown, so numbering is per expert; for example, with
		// steps A, B and C where B is skipped, C is labelled "2".
		int nodeCount = 0;
		// Only the first type "06" step, and only when both correctPrice and confirmPrice are
		// "01", takes this branch; that step skips the role checks below and is always shown.
		boolean isNeedCorrectAndConfirmEvalPrice = false;
		List<String> customStepList = null;
		List<String> evalGroupStepList = null;
		// Role filtering works as follows. Type "16" steps need the expert to be in an evaluation
		// group for the step. Role "01" steps are for leaders only, and role "02" steps are never
		// shown. Role "03" needs the step in the expert's assigned list, role "04" is checked
		// against the bid-type bits, and role "05" needs the step in the expert's group list.
		for (EvaluationStep evaluationStep : evaluationStepList) {
			String stepName = evaluationStep.getStepName();
			if (!isNeedCorrectAndConfirmEvalPrice && ObjectUtils.equals(evaluationStep.getStepType(),
					"06") && ObjectUtils.equals(tenderProjectRuleEntity
					.getCorrectPrice(), "01") &&
					ObjectUtils.equals(tenderProjectRuleEntity.getConfirmPrice(), "01")) {
				isNeedCorrectAndConfirmEvalPrice = true;
				if (isConfirmEvalPrice(evaluationStep, isExpertLeader)) {
					stepName = Messages.Button_confirm + Messages.EvaluationPrice;
				}
			} else if (ObjectUtils.equals(evaluationStep.getStepType(), "16")) {
				if (!evaluationGroupService.isHasEvaluationGroupByUserId(
						tenderProjectEntity.getId(), expert.getUserId(), evaluationStep.getId())) {
					continue;
				}
			} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "01")) {
				if (!ObjectUtils.equals(expert.getIsLeader(), "1")) {
					continue;
				}
			} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "02")) {
				continue;
			} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "03")) {
				// Loaded once for each call, which means once per expert row; a null result hides
				// every role "03" step.
				if (customStepList == null) {
					customStepList = evaluationStepExpertService.finStepIdByTenderIdAndUserId(tenderProjectEntity.getId(), expert.getUserId());
				}
				if (customStepList == null || !customStepList.contains(evaluationStep.getId())) {
					continue;
				}
			} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "04")) {
				// EvalBidType "01" needs bit 2, "02" needs bit 4, and "00" needs either bit (mask
				// 6). For example, a value of 4 hides "01" steps and shows "02" and "00" steps;
				// any other EvalBidType, or null, is shown.
				if (evaluationStep.getEvalBidType() != null && evaluationStep.getEvalBidType().equals("01")) {
					if ((expert.getEvalBidTypeNotNull() & 2) == 0) {
						continue;
					}
				} else if (evaluationStep.getEvalBidType() != null && evaluationStep.getEvalBidType().equals("02")) {
					if ((expert.getEvalBidTypeNotNull() & 4) == 0) {
						continue;
					}
				} else if (evaluationStep.getEvalBidType() != null && evaluationStep.getEvalBidType().equals("00")) {
					if ((expert.getEvalBidTypeNotNull() & 6) == 0) {
						continue;
					}
				}
			} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "05")) {
				if (expert.getEvalGroup() == null) {
					continue;
				}
				// Fetched once for each expert row, using the expert's evalGroup; a null list
				// hides every role "05" step.
				if (evalGroupStepList == null) {
					evalGroupStepList = evaluationStepService.getEvalGroupEvalStepList(tenderProjectEntity.getId(), expert.getEvalGroup());
				}
				if (evalGroupStepList == null || !evalGroupStepList.contains(evaluationStep.getId())) {
					continue;
				}
			}
			final StepProgressButton stepProgress = new StepProgressButton(memberNodeComposite, SWT.NONE);
			stepProgress.setText((nodeCount + 1) + "、" + stepName + " >>");
			final ExpertEvaluationStep expertEvaluationStep;
			// When no record exists, a new ExpertEvaluationStep holding only the user id is used,
			// so a rollback click still carries the expert's id.
			ExpertEvaluationStep newExpertEvaluationStep = new ExpertEvaluationStep();
			newExpertEvaluationStep.setUserId(expert.getUserId());
			if (expertStepMap.get(evaluationStep.getId()) != null) {
				expertEvaluationStep = expertStepMap.get(evaluationStep.getId());
			} else {
				expertEvaluationStep = newExpertEvaluationStep;
			}
			boolean canReOperator = false;
			if (StringUtils.isEmpty(expertEvaluationStep.getStepStatus())) {
				// A type "01" step with no record status counts as complete, and can be rolled
				// back, once the expert has a signType.
				if (ObjectUtils.equals(evaluationStep.getStepType(), "01") && StringUtils.isNotEmpty(expert.getSignType())) {
					stepProgress.setBackground(StepProgressButton.COMPLATE_COLOR);
					canReOperator = true;
				} else {
					stepProgress.setBackground(StepProgressButton.NO_START_COLOR);
				}
			} else if (ObjectUtils.equals(expertEvaluationStep.getStepStatus(), "02")) {
				// applyStatus "01" adds the hand icon to a completed step; otherwise any image is
				// cleared.
				if (expertEvaluationStep.getApplyStatus() != null && expertEvaluationStep.getApplyStatus().equals("01")) {
					stepProgress.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
							"icons/btn/white/hand.png"));
				} else {
					stepProgress.setImage(null);
				}
				stepProgress.setBackground(StepProgressButton.COMPLATE_COLOR);
				// Only completed steps get the re-authorization colour as their active background
				// and border.
				stepProgress.setActiveBackgroundColor(StepProgressButton.RE_AUTHORIZATION_COLOR);
				stepProgress.setActiveBorderColor(StepProgressButton.RE_AUTHORIZATION_COLOR);
				canReOperator = true;
			} else if (ObjectUtils.equals(expertEvaluationStep.getStepStatus(), "11")
					|| ObjectUtils.equals(expertEvaluationStep.getStepStatus(), "12")) {
				stepProgress.setBackground(StepProgressButton.IN_PROGRESS_COLOR);
			} else if (ObjectUtils.equals(expertEvaluationStep.getStepStatus(), "01")) {
				stepProgress.setBackground(StepProgressButton.IN_PROGRESS_COLOR);
			} else if (ObjectUtils.equals(expertEvaluationStep.getStepStatus(), "03")) {
				stepProgress.setBackground(StepProgressButton.RE_AUTHORIZATION_COLOR);
			} else {
				stepProgress.setBackground(StepProgressButton.NO_START_COLOR);
			}
			// Only steps marked complete above receive the rollback handler, and only while
			// needReback holds.
			if (needReback && canReOperator) {
				stepProgress.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						rebackExperEvaluationStepAction(evaluationStep, expertEvaluationStep);
					}
				});
			}
			nodeCount++;
		}
		expert_progress.layout();
	}

	/**
	 * Returns false only for a roleType "01" step when the expert is the leader, and true in every
	 * other case. For example, roleType "01" with a non-leader returns true, so the step is
	 * relabelled as confirming the evaluation price.
	 */
	private boolean isConfirmEvalPrice(EvaluationStep evaluationStep, boolean isExpertLeader) {
		boolean isConfirmEvalPrice = false;
		if (ObjectUtils.equals(evaluationStep.getRoleType(), "02")) {
			isConfirmEvalPrice = true;
		} else if (ObjectUtils.equals(evaluationStep.getRoleType(), "01") && isExpertLeader) {
			isConfirmEvalPrice = false;
		} else {
			isConfirmEvalPrice = true;
		}
		return isConfirmEvalPrice;
	}

	/**
	 * Opens the rollback confirmation for the step and its expert record. When confirmed for a
	 * type "01" step, it clears the sign type for that user, or with a null user id when no record
	 * was passed. It also turns a useStatus of "05" back to "01" and sets a parent project's
	 * useStatus to "01". Every confirmed rollback ends with refreshAction.
	 */
	private void rebackExperEvaluationStepAction(EvaluationStep evaluationStep,
			final ExpertEvaluationStep expertEvaluationStep) {
		ReEvaluationConfirmDialog reEvaluationConfirmDialog = new ReEvaluationConfirmDialog(getShell(),
				evaluationStep, expertEvaluationStep);
		reEvaluationConfirmDialog.open();
		if (reEvaluationConfirmDialog.isConfirmReback()) {
			if (ObjectUtils.equals(evaluationStep.getStepType(), "01")) {
				String userId = null;
				if (expertEvaluationStep != null) {
					userId = expertEvaluationStep.getUserId();
				}
				expertService.updateSignTypeByTenderIdOrUserId(null, tenderProjectEntity.getId(), userId);
				if ("05".equals(tenderProjectEntity.getUseStatus())) {
					tenderProjectEntity.setUseStatus("01");
					tenderProjectService.updateAssignProperty(tenderProjectEntity,
							new String[] { "useStatus" });
				}
				// For a child project the parent's useStatus is set to "01" whenever this branch
				// runs, whatever the parent's current value.
				if (tenderProjectEntity.getParentId() != null) {
					TenderProjectEntity parent = tenderProjectService.getById(tenderProjectEntity.getParentId());
					parent.setUseStatus("01");
					tenderProjectService.updateAssignProperty(parent, new String[] { "useStatus" });
				}
			}
			refreshAction();
		}
	}

	/**
	 * Returns at once while the link is disabled. After the first confirmation, the result of the
	 * second dialog is passed to restartEvaluation as cleanData. The project is then reset to
	 * complateStatus "00" and useStatus "01" and redrawn.
	 */
	private void restartEvaluationAction() {
		if (!restartEvaluationBtn.getEnabled()) {
			return;
		}
		if (MessageDialog.openConfirm(getShell(), Messages.Button_reBidEvaluation, "“重新评标”将清除所有专家的评标进度，您确认需要重新评标吗？", new String[] {
				"重新评标", Messages.Button_cancel })) {
			boolean cleanData = MessageDialog.openConfirm(getShell(), "清除记录确认", "“重新评标”时是否保留专家的评标记录？", new String[] { "清除记录",
					"保留记录" });
			tenderProjectService.restartEvaluation(tenderProjectEntity.getId(), cleanData);
			tenderProjectEntity.setComplateStatus("00");
			tenderProjectEntity.setUseStatus("01");
			tenderProjectService.updateAssignProperty(tenderProjectEntity, new String[] { "id", "complateStatus",
					"useStatus" });
			refreshAction();
		}
	}

	/**
	 * Shows a short message with the radio's text and tooltip, then saves the radio's code as the
	 * rule's orderReview and logs the change on the server. It also stores the code as the local
	 * defaultStepProgress, which refreshAction applies to projects with no stored code, and
	 * rebuilds the overall row so the start shell follows the new mode.
	 */
	private void updateOrderViewAction(MouseEvent e, String value) {
		Button button = ((Button) e.getSource());
		MessageDialog.openShortMessage(Messages.Tips_saveSuccess + "\r\n"
				+ button.getText() + "\r\n" + button.getToolTipText());
		tenderProjectRuleEntity.setOrderReview(value);
		ActionLogUtils.addServerLog(tenderProjectEntity.getId(), "修改项目进度为", button.getText());
		projectRuleService.updateAssignProperty(tenderProjectRuleEntity, new String[] { "id", "orderReview" });
		PropertiesUtils.saveProperty("defaultStepProgress", tenderProjectRuleEntity.getOrderReview());
		showTotalProgress();
	}
	
	/**
	 * The dialog receives the project entity this panel loaded in init.
	 */
	private void clearBidFilesAction() {
		ClearProjectBidFileDialog dialog = new ClearProjectBidFileDialog(getShell(), tenderProjectEntity);
		dialog.open();
	}

	/**
	 * Left empty so that SWT's subclass check does not reject this class.
	 */
	protected void checkSubclass() {
	}

	@Override
	public void start(EvaluationStep evaluationStep) {
		evaluationStep.setControlStatus("05");
		evaluationStepService.updateAssignProperty(evaluationStep, new String[] { "controlStatus" });
		showTotalProgress();
	}

}
