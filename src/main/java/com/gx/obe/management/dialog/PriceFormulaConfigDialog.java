/*
 * Lets the user edit the price-scoring formula of one evaluation factor on three panels: sample
 * range, base price and score calculation. A tab strip chooses the panel, and the panels are
 * stacked in a vertically scrolling area. createDialogArea builds the widgets and then calls
 * init(), which deserializes a PriceParam from the factor and hands that one object and the tender
 * rule to all three panels. On OK, the panels write into the shared PriceParam in a fixed order,
 * and a tender-progress check can still block the save. Only a save that passes all of this writes
 * the serialized parameters back into the factor and sets isSave. After the shell closes, callers
 * read isSave(), getPriceParam() and getProjectRule().
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.formula.composite.BasePriceComposite;
import com.gx.obe.formula.composite.ScoreCalculationComposite;
import com.gx.obe.formula.composite.SpecimenRangeComposite;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ETabFolder;
import org.eclipse.swt.core.widgets.ETabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 设置价格公式对话框
 */
public class PriceFormulaConfigDialog extends EDialog {
	/**
	 * Read in init() and changed in place on a successful save, so the caller's own factor object
	 * receives the new computer params.
	 */
	private EvaluationFactor evaluationFactor;
	/**
	 * One object shared by all three panels; each panel's getPriceParam takes it and returns it,
	 * and this field holds whatever was returned.
	 */
	private PriceParam priceParam;
	
	private SpecimenRangeComposite specimenRangeComposite;
	private BasePriceComposite basePriceComposite;
	private ScoreCalculationComposite scoreCalculationComposite;
	
	/**
	 * 滚动容器组件
	 */
	private ScrolledComposite scrolledComposite;
	/**
	 * 滚动容器包含的真实内容
	 */
	private Composite contentCcomposite;
	
	/**
	 * 标签组件
	 */
	private ETabFolder eTabFolder;
	/**
	 * Bordered host of the scrolled area; it takes the vertical space the tab strip leaves,
	 * because only this control grabs vertically.
	 */
	private Composite loadComposite;
	/**
	 * Only topControl is shown; the tab listeners in init() switch it among the three panels.
	 */
	private StackLayout stackLayout = new StackLayout();
	/**
	 * 是否保存
	 */
	private boolean isSave = false;
	/**
	 * 标段
	 */
	private TenderProjectEntity tenderProject;
	/**
	 * 评标规则
	 */
	private TenderProjectRuleEntity projectRule;
	

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public PriceFormulaConfigDialog(Shell parentShell,TenderProjectEntity tenderProject,TenderProjectRuleEntity projectRule,
			EvaluationFactor evaluationFactor) {
		super(parentShell);
		setTitle(Messages.FormulaConfig);
		this.projectRule = projectRule;
		this.tenderProject = tenderProject;
		this.evaluationFactor = evaluationFactor;
		setOperator(SWT.MAX | SWT.CLOSE);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 10;
		gridLayout.verticalSpacing = 0;
		container.setLayout(gridLayout);
		
		eTabFolder = new ETabFolder(container, SWT.NONE);
		// Fills horizontally but does not grab extra height, so the tab strip keeps its own tab
		// height.
		eTabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		loadComposite = new Composite(container, SWT.NONE);
		loadComposite.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		loadComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		FillLayout fl_loadComposite = new FillLayout(SWT.HORIZONTAL);
		fl_loadComposite.marginWidth = 10;
		fl_loadComposite.marginHeight = 5;
		loadComposite.setLayout(fl_loadComposite);
		loadComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		loadComposite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR,-1));
		
		// Vertical scrolling only; the expand flags make the stacked content fill the viewport
		// when it is smaller than the minimum size.
		scrolledComposite = new ScrolledComposite(loadComposite, SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		contentCcomposite = new Composite(scrolledComposite, SWT.NONE);
		contentCcomposite.setLayout(stackLayout);
		
		specimenRangeComposite = new SpecimenRangeComposite(contentCcomposite, SWT.NONE);
		basePriceComposite = new BasePriceComposite(contentCcomposite, SWT.NONE);
		scoreCalculationComposite = new ScoreCalculationComposite(contentCcomposite, SWT.NONE);
		
		scrolledComposite.setContent(contentCcomposite);
		// The minimum size is computed once here from the content's preferred size, before init()
		// fills the panels with data.
		scrolledComposite.setMinSize(contentCcomposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		Composite operateComposite = new Composite(container, SWT.NONE);
		GridLayout gl_operateComposite = new GridLayout(3,false);
		gl_operateComposite.marginWidth = 0;
		gl_operateComposite.marginHeight = 0;
		gl_operateComposite.marginTop = 5;
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		
		// Takes up the free width so the OK and Cancel buttons sit at the right edge.
		Label spacerLabel = new Label(operateComposite, SWT.NONE);
		spacerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		EButton save_btn = new EButton(operateComposite, SWT.NONE);
		save_btn.setBackground(ColorConstants.SKIN_BG);
		save_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		save_btn.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		save_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		save_btn.setArcWidth(6);
		save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		save_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				savePriceParamAction();
			}
		});
		GridData gd_savePriceParamBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_savePriceParamBtn.heightHint = 30;
		gd_savePriceParamBtn.widthHint = 90;
		save_btn.setLayoutData(gd_savePriceParamBtn);
		save_btn.setText(Messages.Button_ok);
		
		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.setBackground(ColorConstants.SKIN_BG);
		cancel_btn.setForeground(ColorConstants.SKIN_FOREGROUND);
		cancel_btn.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
		cancel_btn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		cancel_btn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		cancel_btn.setArcWidth(6);
		cancel_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.heightHint = 30;
		gd_cancelBtn.widthHint = 90;
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setText(Messages.Button_cancel);
		
		// Must run after every widget above exists, because it styles eTabFolder and calls init on
		// the three panel fields.
		init();
		return container;
	}

	/**
	 * 界面初始化
	 */
	private void init(){
		// When no rule was passed in, a new one is bound to the tender id, so getProjectRule()
		// returns non-null once the dialog area is built.
		if(projectRule == null){
			projectRule = new TenderProjectRuleEntity();
			projectRule.setTenderId(tenderProject.getId());
		}
		
		eTabFolder.setTabHeight(40);
		eTabFolder.setTopOffset(6);
		eTabFolder.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		eTabFolder.setDefaultForeground(ColorConstants.NOTE_TIPS_COLOR);
		eTabFolder.setSelectionForeground(ResourceManager.getColor(SWT.COLOR_WHITE));
		
		eTabFolder.setDefaultBackgroundColor(SWTResourceManager.getColor(247, 247, 247));
		eTabFolder.setDefaultBorderColor(SWTResourceManager.getColor(224, 224, 224));
		
		eTabFolder.setSelectionBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/tab_selected.png"));
		eTabFolder.setSelectionBorder(new int[]{7,7});
		
		final ETabItem specimenRangeItem = new ETabItem(eTabFolder, SWT.NONE);
		specimenRangeItem.setLeftMargin(10);
		specimenRangeItem.setRightMargin(5);
		specimenRangeItem.setText(Messages.SelectionBasePriceCalculationRange+" > ");
		specimenRangeItem.addSelectionListener(new ETabFolder.SelectionListener() {
			@Override
			public void selected(MouseEvent e) {
				// Setting topControl alone changes nothing on screen; layout() is needed for the
				// StackLayout to show the new panel.
				stackLayout.topControl = specimenRangeComposite;
				contentCcomposite.layout();
			}
		});
		
		final ETabItem basePriceItem = new ETabItem(eTabFolder, SWT.NONE);
		basePriceItem.setLeftMargin(15);
		basePriceItem.setRightMargin(5);
		basePriceItem.setText(Messages.SetBasePriceCalculationFormula+" > ");
		basePriceItem.addSelectionListener(new ETabFolder.SelectionListener() {
			@Override
			public void selected(MouseEvent e) {
				stackLayout.topControl = basePriceComposite;
				contentCcomposite.layout();
			}
		});
		
		final ETabItem scoreCalculationItem = new ETabItem(eTabFolder, SWT.NONE);
		scoreCalculationItem.setLeftMargin(15);
		scoreCalculationItem.setRightMargin(15);
		scoreCalculationItem.setText(Messages.SetScoreCalculationFormula);
		scoreCalculationItem.addSelectionListener(new ETabFolder.SelectionListener() {
			@Override
			public void selected(MouseEvent e) {
				stackLayout.topControl = scoreCalculationComposite;
				contentCcomposite.layout();
			}
		});
		
		// Sends a MouseUp with no event data to the score-calculation tab before the user clicks
		// anything; stackLayout.topControl is set only inside the tab selection listeners.
		scoreCalculationItem.notifyListeners(SWT.MouseUp, null);
		
		//初始化界面组件数据
		priceParam = PriceParam.deserializePriceParam(evaluationFactor.getComputerParams());
		// Score and weight always come from the factor, not from the stored params, so the panels
		// see the factor's current values.
		priceParam.setPriceFactorScore(evaluationFactor.getFactorScore());
		priceParam.setPriceFactorWeight(evaluationFactor.getFactorWeight());
		//初始化报价上限网上定义的报价上限
		if(priceParam.getSpecimenParam().getPriceCeiling() == null){
			priceParam.getSpecimenParam().setPriceCeiling(tenderProject.getBidPriceLimit());
		}
		// All three panels receive the same PriceParam and rule instances, so a value one panel
		// writes is visible to the others.
		specimenRangeComposite.init(priceParam,projectRule);
		basePriceComposite.init(priceParam,projectRule);
		scoreCalculationComposite.init(priceParam,projectRule);
	}
	
	/**
	 * 保存设置的价格公式参数
	 */
	private void savePriceParamAction(){
		//样本范围计算
		priceParam = specimenRangeComposite.getPriceParam(priceParam);
		// The panels run in the order range, base price, score. The first panel that reports an
		// error ends the save and the dialog stays open with isSave false, although priceParam
		// already holds what the earlier panels returned.
		if(specimenRangeComposite.hasError()){
			return;
		}
		//基准价计算
		priceParam = basePriceComposite.getPriceParam(priceParam);
		if(basePriceComposite.hasError()){
			return;
		}
		//得分计算
		priceParam = scoreCalculationComposite.getPriceParam(priceParam);
		if(scoreCalculationComposite.hasError()){
			return;
		}
		
		TenderProjectService tenderProjectService = new TenderProjectService();
		// When the service reports the tender as in progress for stage code "06", a tip is shown
		// and nothing is written back to the factor.
		boolean isInEvaluationProgress = tenderProjectService.isInProgress(tenderProject.getId(), "06");
		if(isInEvaluationProgress){
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredPriceEvaluation);
			return;
		}
		// Set before the shell closes so that callers reading isSave() after the dialog returns
		// see true only for this path.
		isSave = true;
		evaluationFactor.setComputerParams(priceParam.getPriceParamSerializable());
		getShell().close();
	}

	/**
	 * May be the new rule created in init() rather than the one passed to the constructor.
	 */
	public TenderProjectRuleEntity getProjectRule() {
		return projectRule;
	}

	/**
	 * 获取是否保存
	 * @return true：保存，false:取消/关闭
	 */
	public boolean isSave(){
		// False after Cancel, after the window close button, and after any save that stopped on an
		// error or the progress check.
		return isSave;
	}
	
	/**
	 * 获取构建的价格参数实体类
	 * @return
	 */
	public PriceParam getPriceParam(){
		// Holds the values the panels returned, even when the save was refused, so check isSave()
		// before using it.
		return priceParam;
	}
	
	/**
	 * 取消对话框
	 */
	private void cancelAction(){
		// Closes without writing to the factor, so isSave stays false.
		getShell().close();
	}
	
	@Override
	protected Point getInitialSize() {
		return new Point(900, 600);
	}

}
