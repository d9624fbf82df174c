/*
 * Builds a panel with a horizontal row of step buttons, one for each evaluation step of a tender
 * project, above a white area that shows the chosen step's result view. Each button has its own
 * LoadEvaluationResultCommonAction. That action gets the project, rule, menu, the parent's
 * "result" flag and one shared expert-evaluation listener, and it registers this panel as its
 * action listener. A click marks the button selected, stores its action as current, refreshes the
 * step status icons and runs the action. As listener, the panel clears the load area in onLoad,
 * returns it from getParentComposite and lays it out in loadComposite. Construction fires a click
 * on the first button, so one step shows at once.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.evaluation.step.listener.ExpertEvaluationListener;
import com.gx.obe.management.action.LoadEvaluationResultCommonAction;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TenderProjectEvaluationResultTabComposite extends Composite implements ActionListener {
	/**
	 * 加载节点
	 */
	private Composite loadComposite;
	/**
	 * 招标项目信息
	 */
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * 评标项目信息服务
	 */
	private TenderProjectService tenderProjectService = new TenderProjectService();

	/**
	 * Row holding one ImageButton per evaluation step, laid out left to right with no spacing.
	 */
	private Composite eTabFolder;
	/**
	 * 评标步骤
	 */
	private EvaluationStepService evaluationStepService = new EvaluationStepService();

	/**
	 * Latest step list for the project; every status refresh fetches it again.
	 */
	private List<EvaluationStep> nodeList;
	/**
	 * 采购项目服务获取评标项目相关参数。
	 */
	private ProjectRuleService projectRuleService;
	/**
	 * 评标项目规则
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	/**
	 * 当前评标步骤加载组件
	 */
	private Action curAction;
	/**
	 * 是否显示结果。
	 */
	private String showResult = null;

	private Action projectAction;
	/**
	 * 当前菜单
	 */
	private Menu menu;

	/**
	 * Button currently shown as selected; init first points it at the first step so the simulated
	 * click lands there.
	 */
	private ImageButton curStepImage;

	/**
	 * 构造函数
	 * 
	 * @param parent
	 *            父容器对象
	 * @param projectAction
	 *            提供评标项目和菜单的动作
	 * @param style
	 *            风格
	 */
	public TenderProjectEvaluationResultTabComposite(Composite parent,
			Action projectAction, int style) {
		super(parent, style);
		this.tenderProjectEntity = projectAction.getTenderProject();
		this.menu = projectAction.getMenu();
		// Read from the parent's "result" data and passed unchanged to every step action; null
		// when the parent has no such entry.
		this.showResult = (String) parent.getData("result");
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);

		eTabFolder = new Composite(this, SWT.NONE);
		RowLayout rl_eTabFolder = new RowLayout(SWT.HORIZONTAL);
		rl_eTabFolder.justify = false;
		rl_eTabFolder.fill = true;
		rl_eTabFolder.marginLeft = 0;
		rl_eTabFolder.marginWidth = 1;
		rl_eTabFolder.marginRight = 0;
		rl_eTabFolder.marginHeight = 0;
		rl_eTabFolder.marginBottom = 0;
		rl_eTabFolder.marginTop = 1;
		rl_eTabFolder.spacing = 0;
		eTabFolder.setLayout(rl_eTabFolder);
		eTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false,
				1, 1));

		eTabFolder.addPaintListener(new RoundBorderLineListener(
				ColorConstants.BORDER_LINE_COLOR, 0, 0));

		// Background in the border colour with 1-pixel left, right and bottom margins, so the
		// colour shows as a frame around loadComposite while the step row forms the top edge.
		Composite topComposite = new Composite(this, SWT.NONE);
		topComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		GridLayout gl_topComposite = new GridLayout(1, false);
		gl_topComposite.marginBottom = 1;
		gl_topComposite.marginRight = 1;
		gl_topComposite.marginLeft = 1;
		gl_topComposite.horizontalSpacing = 0;
		gl_topComposite.marginHeight = 0;
		gl_topComposite.marginWidth = 0;
		gl_topComposite.verticalSpacing = 0;
		topComposite.setLayout(gl_topComposite);

		loadComposite = new Composite(topComposite, SWT.NONE);
		// INHERIT_FORCE makes views loaded here later take the white background.
		loadComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		loadComposite.setBackground(SWTResourceManager.getColor(255, 255, 255));
		FillLayout fl_loadComposite = new FillLayout(SWT.HORIZONTAL);
		fl_loadComposite.marginWidth = 10;
		fl_loadComposite.marginHeight = 5;
		loadComposite.setLayout(fl_loadComposite);
		GridData gd_loadComposite = new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1);
		gd_loadComposite.heightHint = 300;
		loadComposite.setLayoutData(gd_loadComposite);

		// Must run last, because init creates buttons inside eTabFolder and stores data on
		// loadComposite.
		init();
	}

	/**
	 * 初始化评标步骤页，重点默认点击第一个节点。
	 */
	private void init() {
		projectRuleService = new ProjectRuleService();
		tenderProjectService = new TenderProjectService();
		// Reloads the project by id, replacing the entity taken from the action, so every step
		// action receives the freshly read copy.
		tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity
				.getId());
		tenderProjectRuleEntity = projectRuleService
				.getProjectRule(tenderProjectEntity.getId());
		// One listener shared by all step actions: complete reruns the current step's action and
		// then refreshes icons, and does nothing before any step is chosen; refresh only updates
		// icons.
		ExpertEvaluationListener expertEvaluationListener = new ExpertEvaluationListener() {
			public void complete() {
				if (curAction != null) {
					curAction.run();
					refreshEvaluationStepStatus();
				}
			}

			public void refresh() {
				refreshEvaluationStepStatus();
			}
		};
		loadComposite.setData("tenderProjectEntity", tenderProjectEntity);
		nodeList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		// With a null or empty step list no buttons are made and the map stays null, so later
		// status refreshes return early.
		if (nodeList != null && nodeList.size() > 0) {
			evaluationStepItemMap = new HashMap<String, ImageButton>();
			int index = 0;
			for (EvaluationStep node : nodeList) {
				final ImageButton baseInfoItem = new ImageButton(eTabFolder, SWT.NONE);
				baseInfoItem.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.NORMAL));
				baseInfoItem.setForeground(ColorConstants.NOTE_TIPS_COLOR);
				baseInfoItem.setSelectionForeground(ResourceManager.getColor(1));
				baseInfoItem.setBorderColor(SWTResourceManager.getColor(224, 224, 224));
				baseInfoItem.setBackgroundColor(SWTResourceManager.getColor(247, 247, 247));
				baseInfoItem.setSelectionBgColor(SWTResourceManager.getColor(60, 138, 226));
				baseInfoItem.setTopMargin(10);
				baseInfoItem.setBottomMargin(10);
				baseInfoItem.setRightMargin(15);
				baseInfoItem.setLeftMargin(15);
				baseInfoItem.setTopBorderVisible(false);
				baseInfoItem.setLeftBorderVisible(false);
				baseInfoItem.setText(node.getStepName());
				// A separate action per step; final so the click handler below can capture it.
				final Action action = ActionUtil.getAction(LoadEvaluationResultCommonAction.class.getName());
				action.setMenu(menu);
				action.setTenderProject(tenderProjectEntity);
				action.setTenderProjectRule(tenderProjectRuleEntity);
				action.setData("result", showResult);
				action.setData("tenderProjectRuleEntity",tenderProjectRuleEntity);
				action.setData("expertEvaluationListener",expertEvaluationListener);
				action.addActionListener(this);
				action.setData("evaluationStep", node);
				// Order matters: curAction is set before action.run(), so a complete() raised
				// while the action runs reruns this same step.
				baseInfoItem.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						if(curStepImage != null && !curStepImage.isDisposed()){
							curStepImage.setSelection(false);
						}
						curStepImage = baseInfoItem;
						curStepImage.setSelection(true);
						curAction= action;
						refreshEvaluationStepStatus();
						action.run();
					}
				});
				// Keyed by step id; a duplicate id overwrites the earlier button, which then no
				// longer gets icon updates.
				evaluationStepItemMap.put(node.getId(), baseInfoItem);
				if(index==0){
					curStepImage = baseInfoItem;
				}
				index++;
			}
			// SWT builds an Event when null is passed, so this runs the first button's mouseUp
			// handler as if it had been clicked.
			if(curStepImage != null && !curStepImage.isDisposed()){
				curStepImage.notifyListeners(SWT.MouseUp, null);
			}
		}
	}
	/**
	 * Step id to its button; null until init finds at least one step.
	 */
	private Map<String,ImageButton> evaluationStepItemMap;

	/**
	 * Fetches the steps again and gives each matching button the ok icon when its status is "02",
	 * or clears the icon otherwise. Example: step A with "02" and no image gets the icon, step B
	 * with another status and an image loses it; refresh becomes true and the row is laid out
	 * once. If nothing changed, no layout happens.
	 */
	private void refreshEvaluationStepStatus(){
		nodeList = evaluationStepService.getEvaluationStepList(tenderProjectEntity.getId());
		if (nodeList != null && nodeList.size() > 0 && evaluationStepItemMap != null) {
			boolean refresh = false;
			for(EvaluationStep node : nodeList){
				ImageButton tabItem = evaluationStepItemMap.get(node.getId());
				if (tabItem != null && !tabItem.isDisposed()) {
					if (node.getStepStatus() != null && node.getStepStatus().equals("02")) {
						if(tabItem.getImage() == null ){
							tabItem.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
								"icons/btn/green/ok.png"));
							refresh = true;
						}
					}else{
						if(tabItem.getImage() != null ){
							tabItem.setImage(null);
							refresh = true;
						}
					}
				}
			}
			if(refresh){
				eTabFolder.layout();
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * 
	 * com.gx.obe.action.listener.ActionListener#onLoad(com.gx.obe.action.bean
	 * .Action)
	 */
	public void onLoad(Action action) {
		// 清空加载界面。
		Control[] children = loadComposite.getChildren();
		// Disposes every child so the next loaded view replaces the previous one instead of
		// stacking beside it.
		for (Control control : children) {
			control.dispose();
		}

	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * 
	 * com.gx.obe.action.listener.ActionListener#loadComposite(com.gx.obe.action
	 * .bean.Action, org.eclipse.swt.widgets.Composite)
	 */
	public void loadComposite(Action action, Composite composite) {
		// Ignores the passed composite and lays out the whole load area again.
		loadComposite.layout();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see
	 * 
	 * com.gx.obe.action.listener.ActionListener#getParentComposite()
	 */
	public Composite getParentComposite() {
		// Where a step action builds its view.
		return loadComposite;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
