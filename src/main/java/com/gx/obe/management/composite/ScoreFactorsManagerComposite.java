/*
 * Shows and edits the tree of evaluation factors for one tender project. A tree grid on the left
 * lists the factors loaded by EvaluationFactorService, and a scrollable form on the right edits
 * the factor held in curFactor. Selecting a row runs selectionFactorAction, which sets button and
 * field states and then calls refreshFactorInfo to copy the factor into the form. The add,
 * add-child and save actions all work on curFactor; save copies the form back, checks scores with
 * valuateScore, persists the factor and reloads the tree with refreshFactorTree. Score options for
 * score type "02" live in objectiveItemList until save serializes them onto the factor, and most
 * edit actions first refuse to run once the project has reached progress stage "05".
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.business.entity.ScoreItem;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.enumeration.EvaluationFactorEnum;
import com.gx.obe.management.dialog.ScoreItemDialog;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.SerializeUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.FloatInputListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.core.widgets.ConfirmDialog;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 评审因素管理
 */
public class ScoreFactorsManagerComposite extends Composite {
	private Text factor_name_text;
	private Text factor_memo_text;
	private ELink add_btn;
	private ELink add_sub_btn;
	private ELink del_btn;
	private BigButton save_btn;
	/**
	 * Tree grid of factors; each GridItem holds its EvaluationFactor under the data key
	 * "evaluationFactor", and every lookup in this class reads that key.
	 */
	private Grid factors_grid;
	/**
	 * The grid's only column; init turns it into the tree column with expand and collapse icons.
	 */
	private GridColumn gridColumn;
	
	/**
	 * 排序比较
	 * @see  		1. 按分数大小排序
	 */
	private class SortComparator implements Comparator<ScoreItem> {
		/**
		 * Only the sign of compare's result matters to sorting. With desc false, a larger score
		 * gives a positive result and a smaller one a negative result, so the order is ascending.
		 * That is how saveEvaluationFactorAction uses this comparator.
		 */
		private boolean desc = true;
		
		public SortComparator(boolean desc) {
			this.desc = desc;
		}
		
	    @Override
	    public int compare(ScoreItem o1, ScoreItem o2) {
	        // Scores are compared without a null check, so every ScoreItem being sorted needs a
	        // non-null score; otherwise compareTo throws a NullPointerException.
	        BigDecimal sortValue1 = o1.getScore();
	        BigDecimal sortValue2 = o2.getScore();

	        if (sortValue1.compareTo(sortValue2) > 0) {
	        	return (desc ? -11 : 1) * 1;
	        } else if (sortValue1.compareTo(sortValue2) < 0) {
	        	return (desc ? -1 : 1) * -1;
	        }
	        return 0;
	    }
	}
	
	/**
	 * Owns the two row images loaded in init; the dispose listener added in the constructor
	 * releases them together with this composite.
	 */
	private ImageResolver imageResolver = new ImageResolver();
	/**
	 * menuOpenImage marks rows that have child rows and menuImage marks leaf rows;
	 * initChildGridItem and moveSubResourceItem both choose between them.
	 */
	private Image menuOpenImage;
	private Image menuImage;
	private Text factor_score_text;
	private Text min_score_text;
	private Text max_score_text;
	private Text weight_text;
	private Composite kgxParentComposite;
	private Composite weightComposite;
	/**
	 * The factor the form is editing. It is the same object stored on the selected grid row, so
	 * setting fields on it also changes that row's data. It can also be a new instance with no id,
	 * created by the add actions, and after a successful save it is replaced by the entity the
	 * service returns.
	 */
	private EvaluationFactor curFactor;
	private ScrolledComposite scrolledComposite;
	private Composite scroContentComposite;
	private Composite composite_1;
	private ELink upFactorBtn;
	private Composite composite_4;
	private ELink downFactorBtn;
	/**
	 * Cached result of the stage "05" check. init sets it once, and every call of
	 * isInEvaluationProgress() sets it again.
	 */
	private boolean isInEvaluationProgress = false;
	/**
	 * Set to true only by checkEvaluationStepAfterChangeFactor, and only during the one step query
	 * that method runs; nothing resets it afterwards.
	 */
	private boolean isExistEvaluationStep = false;
	private Composite objectiveScoreComposite;
	private ELabel label_18;
	private Composite composite_7;
	private GridColumn gridColumn_1;
	private GridColumn gridColumn_2;
	private GridColumn gridColumn_3;
	private Composite composite_8;
	private Composite composite_10;
	private ELink addObjectiveScoreBtn;
	private ELink updateObjectiveScoreBtn;
	private ELink delObjectiveScoreBtn;
	private Grid objectiveItemGrid;
	/**
	 * Score options of the current factor, deserialized in refreshFactorInfo. Rows of
	 * objectiveItemGrid mirror it in the same order, so edits made here are lost if another factor
	 * is selected before saving.
	 */
	private List<ScoreItem> objectiveItemList;
	/**
	 * Option under the objectiveItemGrid selection, or null. getSelectObjectiveItem keeps it in
	 * step with the grid, and the edit and delete buttons are enabled only while it is non-null.
	 */
	private ScoreItem selectObjectItem;
	private Composite scoreTypeComposite;
	private Button scoreTypeDirectBtn;
	private Button scoreTypeObjectiveBtn;
	private Composite compositeContentComposite;
	private Button kgxNoBtn;
	private Button kgxYesBtn;
	private Label defaultValueLabel;
	private Composite composite_11;
	private Composite score_composite;
	private Composite composite_14;
	private Label weightTitle;
	private Label scoreTitle;
	private Label evalBidTypeTitle;
	private Combo evalBidTypeCombo;
	private Label scoreTypeLabel;
	private Label label_groupType;
	/**
	 * Entries are code/display-name pairs from EvaluationFactorEnum.getEvalGroup.
	 * refreshFactorInfo filters them by comparing the code in element 0 as a prefix against the
	 * factor's evalBidType.
	 */
	private List<String[]> groupList= new ArrayList<>();//评审组
	private Combo groupCombo;
	private Button scoreTypeAIBtn;
	private Menu menu;
	
	/**
	 * Links widgets to function codes such as "ADD" or "SAVE"; init later applies the menu's
	 * rights to all registered widgets in one call.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	/**
	 * Created lazily by whichever of checkEvaluationStepAfterChangeFactor or
	 * isInEvaluationStepProgress runs first.
	 */
	private EvaluationStepService evaluationStepService;
	private TenderProjectEntity tenderProject;
	private ExpertService expertService;
	private TenderProjectService tenderProjectService;
	private EvaluationFactorService evaluationFactorService;
	private Action projectAction;
	/**
	 * The four range listeners are not attached in initInputListener. modifyFactorScoreAction
	 * attaches either the positive pair or the negative pair to the min and max fields, depending
	 * on the sign of the factor score.
	 */
	private FloatInputListener factorPositiveMinScoreListener;      //正数最小
	private FloatInputListener factorPositiveMaxScoreListener;       //正数最大
	private FloatInputListener factorNegativeMinScoreListener;    //负数最小
	private FloatInputListener factorNegativeMaxScoreListener;     //负数最大
	
	/**
	 * Builds a two-column layout: a 300-pixel factor tree with its toolbar on the left, and the
	 * scrolled form with a save button on the right. The services are created after all widgets
	 * and just before init, because init and the tree load call them.
	 */
	public ScoreFactorsManagerComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		
		LogUtils.logClass(ScoreFactorsManagerComposite.class);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		
		// Releasing imageResolver here frees the tree row images when the composite is disposed;
		// the toggle icons come from the shared RESOLVER_INSTANCE instead.
		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		
		// Must be set before init runs, since init reads the tender project and the menu from this
		// action.
		this.projectAction = projectAction;
		
		composite_1 = new Composite(this, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_composite_1.widthHint = 300;
		composite_1.setLayoutData(gd_composite_1);
		composite_1.setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.marginWidth = 1;
		gl_composite_1.marginHeight = 1;
		gl_composite_1.verticalSpacing = 1;
		composite_1.setLayout(gl_composite_1);
		
		composite_4 = new Composite(composite_1, SWT.NONE);
		composite_4.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite_4 = new GridLayout(5, false);
		composite_4.setLayout(gl_composite_4);
		
		// Up and down pass -1 and +1 to moveEvaluationFactorAction, which uses the value directly
		// as an index offset.
		upFactorBtn= new ELink(composite_4, SWT.NONE);
		upFactorBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				moveEvaluationFactorAction(-1);
			}
		});
		upFactorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/up.png"));
		upFactorBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		upFactorBtn.setText(Messages.Button_moveUp);
		
		downFactorBtn  = new ELink(composite_4, SWT.NONE);
		downFactorBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		downFactorBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				moveEvaluationFactorAction(1);
			}
		});
		downFactorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/down.png"));
		downFactorBtn.setText(Messages.Button_moveDown);
		
		add_btn = new ELink(composite_4, SWT.NONE);
		add_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		add_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				addFctorAction();
			}
		});
		add_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		add_btn.setText(Messages.Button_add);
		add_btn.setToolTipText(Messages.Button_addSibling);
		// Registering the link under a function code lets initFunctionAuthority show or hide it
		// according to the menu's rights.
		menuFunctionUtils.addFunction(add_btn, "ADD");
		
		add_sub_btn = new ELink(composite_4, SWT.NONE);
		add_sub_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add_sub.png"));
		add_sub_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				addSubFctorAction();
			}
		});
		add_sub_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		add_sub_btn.setText(Messages.Button_add);
		add_sub_btn.setToolTipText(Messages.Button_addChildSibling);
		menuFunctionUtils.addFunction(add_sub_btn, "ADD_SUB");
		
		del_btn = new ELink(composite_4, SWT.NONE);
		del_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		del_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		del_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				delEvaluationFactorAction();
			}
		});
		del_btn.setText(Messages.Button_delete);
		menuFunctionUtils.addFunction(del_btn, "DELETE");
		
		composite_14 = new Composite(composite_1, SWT.NONE);
		composite_14.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_14.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_14 = new GridLayout(1, false);
		gl_composite_14.marginHeight = 0;
		gl_composite_14.marginWidth = 0;
		composite_14.setLayout(gl_composite_14);
		
		// Vertical scrolling only; long factor names are shown in full through each row's tooltip.
		factors_grid = new Grid(composite_14, SWT.V_SCROLL);
		factors_grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		gridColumn = new GridColumn(factors_grid, SWT.NONE);
		gridColumn.setText(Messages.Factor_score);
		gridColumn.setWidth(200);
		
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// The form scrolls vertically. Its minimum size has to be recomputed after every change in
		// which rows are shown, which refreshFactorInfo and scoreTypeChangeAction do; otherwise
		// newly shown rows are cut off.
		scrolledComposite = new ScrolledComposite(composite, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		scroContentComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_scroContentComposite = new GridLayout(1, false);
		gl_scroContentComposite.horizontalSpacing = 0;
		gl_scroContentComposite.verticalSpacing = 0;
		gl_scroContentComposite.marginHeight = 0;
		gl_scroContentComposite.marginWidth = 0;
		scroContentComposite.setLayout(gl_scroContentComposite);
		
		Composite composite_5 = new Composite(scroContentComposite, SWT.NONE);
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_5 = new GridLayout(2, false);
		gl_composite_5.verticalSpacing = 10;
		gl_composite_5.marginWidth = 10;
		gl_composite_5.marginTop = 5;
		composite_5.setLayout(gl_composite_5);
		
		Label label = new Label(composite_5, SWT.RIGHT);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(Messages.FactorName + "：");
		
		composite_11 = new Composite(composite_5, SWT.NONE);
		composite_11.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_composite_11 = new GridLayout(1, false);
		gl_composite_11.marginWidth = 0;
		gl_composite_11.marginHeight = 0;
		gl_composite_11.verticalSpacing = 0;
		composite_11.setLayout(gl_composite_11);
		
		// Multi-line wrapping text limited to 500 characters; saveEvaluationFactorAction trims it
		// and rejects a blank name.
		factor_name_text = new Text(composite_11, SWT.WRAP |SWT.MULTI);
		factor_name_text.setTopIndex(5);
		GridData gd_factor_name_text = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
		gd_factor_name_text.widthHint = 400;
		factor_name_text.setLayoutData(gd_factor_name_text);
		factor_name_text.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		factor_name_text.setTextLimit(500);
		
		ESepator label_2 = new ESepator(composite_11, SWT.HORIZONTAL);
		label_2.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		scoreTitle = new Label(composite_5, SWT.RIGHT);
		scoreTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		scoreTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		scoreTitle.setText(Messages.FactorScore + "：");
		
		score_composite = new Composite(composite_5, SWT.NONE);
		score_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Six columns: the score field, the "(" label, the min field, a dash, the max field and
		// the ")" label. The labels and dash span two rows so the three separators below line up
		// under the input fields.
		GridLayout gl_composite_12 = new GridLayout(6, false);
		gl_composite_12.verticalSpacing = 0;
		gl_composite_12.horizontalSpacing = 0;
		gl_composite_12.marginWidth = 0;
		gl_composite_12.marginHeight = 0;
		score_composite.setLayout(gl_composite_12);
		
		factor_score_text = new Text(score_composite, SWT.CENTER);
		// The listener passes itself so that modifyFactorScoreAction can detach it while clearing
		// the field; otherwise the clearing setText would fire this same handler again.
		factor_score_text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				modifyFactorScoreAction(this);
			}
		});
		
		GridData gd_score_text = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_score_text.widthHint = 50;
		factor_score_text.setLayoutData(gd_score_text);
		
		Label label_19 = new Label(score_composite, SWT.NONE);
		label_19.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		label_19.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_19.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		label_19.setText(Messages.TextScore+ "（");
		
		min_score_text = new Text(score_composite, SWT.CENTER);
		GridData gd_min_score_text = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_min_score_text.widthHint = 50;
		min_score_text.setLayoutData(gd_min_score_text);
		
		ESepator label_6 = new ESepator(score_composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd_label_6 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2);
		gd_label_6.widthHint = 20;
		label_6.setLayoutData(gd_label_6);
		label_6.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		max_score_text = new Text(score_composite, SWT.CENTER);
		GridData gd_max_score_text = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_max_score_text.widthHint = 50;
		max_score_text.setLayoutData(gd_max_score_text);
		
		Label label_21 = new Label(score_composite, SWT.NONE);
		label_21.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		label_21.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_21.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		label_21.setText("）");
		
		ESepator label_3 = new ESepator(score_composite, SWT.HORIZONTAL);
		label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_3.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		ESepator label_23 = new ESepator(score_composite, SWT.HORIZONTAL);
		label_23.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_23.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		ESepator label_22 = new ESepator(score_composite, SWT.HORIZONTAL);
		label_22.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_22.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		weightTitle = new Label(composite_5, SWT.NONE);
		weightTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		weightTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		weightTitle.setText(Messages.FactorWeight + "：");
		
		weightComposite = new Composite(composite_5, SWT.NONE);
		GridData gd_weightComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_weightComposite.widthHint = 300;
		weightComposite.setLayoutData(gd_weightComposite);
		GridLayout gl_weightComposite = new GridLayout(3, false);
		gl_weightComposite.verticalSpacing = 0;
		gl_weightComposite.marginHeight = 0;
		gl_weightComposite.marginWidth = 0;
		weightComposite.setLayout(gl_weightComposite);
		
		// Weight is entered as a percentage; the key listener from initInputListener limits it to
		// 0 through 100.
		weight_text = new Text(weightComposite, SWT.CENTER);
		GridData gd_weightText = new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1);
		gd_weightText.widthHint = 50;
		weight_text.setLayoutData(gd_weightText);
		
		Label label_9 = new Label(weightComposite, SWT.NONE);
		label_9.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
		label_9.setText("%");
		
		Label wieght_tips = new Label(weightComposite, SWT.WRAP);
		wieght_tips.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 2));
		wieght_tips.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		wieght_tips.setText(Messages.Tips_weight);
		
		ESepator label_5 = new ESepator(weightComposite, SWT.HORIZONTAL);
		label_5.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, true, 1, 1));
		label_5.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		evalBidTypeTitle = new Label(composite_5, SWT.NONE);
		evalBidTypeTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		evalBidTypeTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		evalBidTypeTitle.setText(Messages.EvalType + "：");
		
		// Read-only combo; init fills its items and the index-to-code data it is read back
		// through.
		evalBidTypeCombo = new Combo(composite_5, SWT.READ_ONLY);
		GridData gd_combo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_combo.widthHint = 100;
		evalBidTypeCombo.setLayoutData(gd_combo);
		
		label_groupType = new Label(composite_5, SWT.NONE);
		label_groupType.setAlignment(SWT.RIGHT);
		label_groupType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_groupType.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_groupType.setText(Messages.EvalGroup + "：");
		// The label and the combo are both registered under "EVAL_GROUP", so rights show or hide
		// them as a pair.
		menuFunctionUtils.addFunction(label_groupType, "EVAL_GROUP");
		
		groupCombo = new Combo(composite_5, SWT.READ_ONLY);
		GridData gd_groupCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_groupCombo.widthHint = 100;
		groupCombo.setLayoutData(gd_groupCombo);
		menuFunctionUtils.addFunction(groupCombo, "EVAL_GROUP");
		
		Label label_8 = new Label(composite_5, SWT.NONE);
		label_8.setAlignment(SWT.RIGHT);
		label_8.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_8.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_8.setText(Messages.ConsistencyCheck + "：");
		
		kgxParentComposite = new Composite(composite_5, SWT.NONE);
		kgxParentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		GridLayout gl_kgxParentComposite = new GridLayout(3, false);
		gl_kgxParentComposite.marginWidth = 0;
		gl_kgxParentComposite.marginHeight = 0;
		kgxParentComposite.setLayout(gl_kgxParentComposite);
		
		// The radio data "01" and "00" are what WidgetUtils.getRadioVal(kgxParentComposite)
		// returns when saving. A mouse-up on either radio also runs changeObjective, which only
		// acts when the selected row has child rows.
		kgxYesBtn = new Button(kgxParentComposite, SWT.RADIO);
		kgxYesBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				changeObjective("01");
			}
		});
		kgxYesBtn.setData("01");
		kgxYesBtn.setText(Messages.Yes);
		
		kgxNoBtn = new Button(kgxParentComposite, SWT.RADIO);
		kgxNoBtn.setData("00");
		// "No" is preselected so a blank form starts with objective "00", matching
		// refreshFactorInfo's default.
		kgxNoBtn.setSelection(true);
		kgxNoBtn.setText(Messages.No);
		kgxNoBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				changeObjective("00");
			}
		});
		
		defaultValueLabel = new Label(kgxParentComposite, SWT.WRAP);
		defaultValueLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		defaultValueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		defaultValueLabel.setText(Messages.Tips_consistencyCheck);
		
		scoreTypeLabel = new Label(composite_5, SWT.RIGHT);
		scoreTypeLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		scoreTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		scoreTypeLabel.setText(Messages.ScoreType + "：");
		
		compositeContentComposite = new Composite(composite_5, SWT.NONE);
		compositeContentComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_6 = new GridLayout(1, false);
		gl_composite_6.horizontalSpacing = 0;
		gl_composite_6.marginHeight = 0;
		gl_composite_6.marginWidth = 0;
		compositeContentComposite.setLayout(gl_composite_6);
		
		scoreTypeComposite = new Composite(compositeContentComposite, SWT.NONE);
		scoreTypeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_scoreTypeComposite = new GridLayout(3, false);
		gl_scoreTypeComposite.marginHeight = 0;
		gl_scoreTypeComposite.marginWidth = 0;
		scoreTypeComposite.setLayout(gl_scoreTypeComposite);
		
		// The radio data "01", "02" and "04" are the score type codes stored on the factor.
		// refreshFactorInfo switches this button's data to "-1" for factors stored with that code,
		// so the same radio shows as checked.
		scoreTypeDirectBtn = new Button(scoreTypeComposite, SWT.RADIO);
		scoreTypeDirectBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				scoreTypeChangeAction(true);
			}
		});
		scoreTypeDirectBtn.setText(Messages.Tips_scoreTypeInput);
		scoreTypeDirectBtn.setData("01");
		scoreTypeDirectBtn.setSelection(true);
		scoreTypeDirectBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		scoreTypeObjectiveBtn = new Button(scoreTypeComposite, SWT.RADIO);
		scoreTypeObjectiveBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				scoreTypeChangeAction(true);
			}
		});
		scoreTypeObjectiveBtn.setText(Messages.Tips_scoreTypeSelect);
		scoreTypeObjectiveBtn.setData("02");
		scoreTypeObjectiveBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		scoreTypeAIBtn = new Button(scoreTypeComposite, SWT.RADIO);
		scoreTypeAIBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				scoreTypeChangeAction(true);
			}
		});
		scoreTypeAIBtn.setText(Messages.Tips_scoreTypeAI);
		scoreTypeAIBtn.setData("04");
		scoreTypeAIBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		menuFunctionUtils.addFunction(scoreTypeAIBtn, "SCORE_TYPE_AI");
		
		// Holds the option list and is shown only for score type "02"; scoreTypeChangeAction
		// toggles its heightHint between 180 and 0 together with exclude.
		objectiveScoreComposite = new Composite(compositeContentComposite, SWT.NONE);
		GridLayout gl_objectiveScoreComposite = new GridLayout(1, false);
		gl_objectiveScoreComposite.marginHeight = 1;
		gl_objectiveScoreComposite.marginWidth = 1;
		objectiveScoreComposite.setLayout(gl_objectiveScoreComposite);
		objectiveScoreComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridData gd_objectiveScoreComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_objectiveScoreComposite.heightHint = 180;
		objectiveScoreComposite.setLayoutData(gd_objectiveScoreComposite);
		
		composite_7 = new Composite(objectiveScoreComposite, SWT.NONE);
		composite_7.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_composite_7 = new GridLayout(1, false);
		gl_composite_7.verticalSpacing = 0;
		gl_composite_7.horizontalSpacing = 0;
		gl_composite_7.marginHeight = 0;
		gl_composite_7.marginWidth = 0;
		composite_7.setLayout(gl_composite_7);
		composite_7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		composite_8 = new Composite(composite_7, SWT.NONE);
		composite_8.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite_8 = new GridLayout(2, false);
		gl_composite_8.marginWidth = 0;
		composite_8.setLayout(gl_composite_8);
		
		label_18 = new ELabel(composite_8, SWT.NONE);
		label_18.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label_18.setText(Messages.Title_dropDownOptions);
		label_18.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_18.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		
		composite_10 = new Composite(composite_8, SWT.NONE);
		GridLayout gl_composite_10 = new GridLayout(3, false);
		gl_composite_10.marginHeight = 0;
		gl_composite_10.marginWidth = 0;
		composite_10.setLayout(gl_composite_10);
		composite_10.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		addObjectiveScoreBtn = new ELink(composite_10, SWT.NONE);
		addObjectiveScoreBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		addObjectiveScoreBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				addObjectiveScoreAction();
			}
		});
		addObjectiveScoreBtn.setText(Messages.Button_add);
		
		updateObjectiveScoreBtn = new ELink(composite_10, SWT.NONE);
		updateObjectiveScoreBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png"));
		updateObjectiveScoreBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				updateObjectiveScoreAction();
			}
		});
		updateObjectiveScoreBtn.setText(Messages.Button_modify);
		
		delObjectiveScoreBtn = new ELink(composite_10, SWT.NONE);
		delObjectiveScoreBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		delObjectiveScoreBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				delObjectiveScoreAction();
			}
		});
		delObjectiveScoreBtn.setText(Messages.Button_delete);
		
		// Column order is fixed: index, description, score. initObjectiveItemGridItem writes
		// columns 1 and 2, and callers write the 1-based index into column 0.
		objectiveItemGrid = new Grid(composite_7, SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd_objectiveItemGrid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_objectiveItemGrid.widthHint = 400;
		gd_objectiveItemGrid.heightHint = 100;
		objectiveItemGrid.setLayoutData(gd_objectiveItemGrid);
		objectiveItemGrid.setHeaderVisible(true);
		
		gridColumn_1 = new GridColumn(objectiveItemGrid, SWT.CENTER);
		gridColumn_1.setText(Messages.Num);
		gridColumn_1.setWidth(40);
		gridColumn_1.setMaxmumWidth(50);
		
		gridColumn_3 = new GridColumn(objectiveItemGrid, SWT.NONE);
		gridColumn_3.setText(Messages.ScoreDescription);
		gridColumn_3.setWordWrap(true);
		gridColumn_3.setWidth(300);
		
		gridColumn_2 = new GridColumn(objectiveItemGrid, SWT.RIGHT);
		gridColumn_2.setText(Messages.Score);
		gridColumn_2.setWidth(30);
		
		Label label_1 = new Label(composite_5, SWT.RIGHT);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label_1.setText(Messages.EvalExplain + "：");
		
		factor_memo_text = new Text(composite_5, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_factorMemoText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_factorMemoText.widthHint = 200;
		gd_factorMemoText.heightHint = 50;
		factor_memo_text.setLayoutData(gd_factorMemoText);
		factor_memo_text.setTextLimit(1000);
		
		// Sets the starting scroll size from the fully built form; later changes to which rows are
		// shown recompute it.
		scrolledComposite.setContent(scroContentComposite);
		scrolledComposite.setMinSize(scroContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_2.setLayout(new GridLayout(1, false));
		// Registering the container rather than the button makes the rights apply to the whole
		// save row.
		menuFunctionUtils.addFunction(composite_2, "SAVE");
		
		save_btn = new BigButton(composite_2, SWT.NONE);
		save_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				saveEvaluationFactorAction();
			}
		});
		save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		save_btn.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
		save_btn.setText(Messages.Button_save);
		
		// Created before init because init queries tenderProjectService, and the tree load started
		// by init uses evaluationFactorService.
		evaluationFactorService= new EvaluationFactorService();
		tenderProjectService=new TenderProjectService();
		expertService=new ExpertService();
		init();
		
	}
	
	/**
	 * 设置客观因素或非客观因素
	 * @param objective
	 */
	private void changeObjective(String objective){
		// Acts only when the selected row has child rows. For a leaf factor the radio choice
		// simply waits for saveEvaluationFactorAction, which reads it from the radio group.
		if(factors_grid.getSelectionCount()>0){
			if(factors_grid.getSelection()[0].getItemCount()>0 ){//选中的指标下有子指标
				if(MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, Messages.Tips_applyToAllChildSiblingFactor, 
						new String[] { Messages.Button_confirm, Messages.Button_cancel })){
					// The value written is read from the radio group. It is applied to curFactor,
					// which selectionFactorAction keeps equal to the selected row's factor, and to
					// its descendants. batchUpdateProperty writes only the id and objective fields
					// of the collected factors.
					String objectValue = ObjectUtils.getObjString(WidgetUtils.getRadioVal(kgxParentComposite));
					List<EvaluationFactor> childFactorLis = new ArrayList<>();
					setSubChildFactorProperty(childFactorLis,objectValue, curFactor);
					if( evaluationFactorService.batchUpdateProperty(childFactorLis, new String[]{"id","objective"})){
						MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
						// Reloading with curFactor's id brings the tree's colours up to date and
						// reselects the same factor.
						refreshFactorTree(curFactor.getId());
					}else{
						MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_operateFail);
					}
				}
			}
		}
	}

	/**
	 * 设置所有子指标
	 * @param childFactorLis
	 * @param value
	 * @param evalFactor
	 */
	private void setSubChildFactorProperty(List<EvaluationFactor> childFactorLis,String value,EvaluationFactor evalFactor){
		// Sets the objective in memory on evalFactor and its descendants and appends them to
		// childFactorLis depth first, parent before children. The list is then sent to the batch
		// update.
		List<EvaluationFactor> curChildFactorLis = evalFactor.getChildFactorList();
		//设置指标
		evalFactor.setObjective(value);
		childFactorLis.add(evalFactor);
		if(curChildFactorLis==null || curChildFactorLis.size()<=0){
			return;
		}else{
			for(EvaluationFactor childFactor :curChildFactorLis){
				childFactor.setObjective(value);
				childFactorLis.add(childFactor);
				if(childFactor.getChildFactorList()!=null && childFactor.getChildFactorList().size()>0){
					setSubChildFactorProperty(childFactorLis,value,childFactor);
				}
			}
		}
	}
	
	/**
	 * 初始化数据
	 */
	private void init(){
		// Must run after every widget exists, because it configures the grids, combos and rights
		// in place.
		tenderProject = projectAction.getTenderProject();
		menu = projectAction.getMenu();
		
		factors_grid.setItemHeight(Constants.ROW_HIGHT);
		factors_grid.setLinesVisible(false);

		gridColumn.setShowTreeTogglePic(true);
		gridColumn.setTreeTogglePic(ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_expend.png"), 
				ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_close.png"));
		gridColumn.setTree(true);
		
		menuOpenImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_parent.png");
		menuImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_item.png");

		initInputListener();     //输入监听器

		// Item i of the combo holds the name of one code, and setData with the key "i" stores that
		// code. refreshFactorInfo uses the same index-keyed data for groupCombo when selecting and
		// reading back entries.
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("00"), 0);
		evalBidTypeCombo.setData("0", "00");
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("01"), 1);
		evalBidTypeCombo.setData("1", "01");
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("02"), 2);
		evalBidTypeCombo.setData("2", "02");

		// 如果进入评分流程中将评审类型只读
		isInEvaluationProgress=tenderProjectService.isInProgress(tenderProject.getId(), "05");
		if(isInEvaluationProgress){
			evalBidTypeCombo.setEnabled(false);
		}
		
		// 权限设置
		menuFunctionUtils.initFunctionAuthority(menu);
		if (!("02".equals(tenderProject.getRemoteStatus()))) {
			if( "01".equals(tenderProject.getRemoteStatus())){
				WidgetUtils.setControlVisible(add_btn, true);
				WidgetUtils.setControlVisible(add_sub_btn, true);
				WidgetUtils.setControlVisible(del_btn, true);
			}
		}
		
		// The group list is loaded only when rights left the group combo visible; this is the only
		// call of listEvaluationGroup.
		if (groupCombo.getVisible()) {
			listEvaluationGroup();
		}
		// Null asks for no particular row, so refreshFactorTree falls back to selecting the first
		// row.
		refreshFactorTree(null);
		
		// 选择因素
		factors_grid.addListener(SWT.Selection, new GridSelectionListener() {
			public void leftMouseButtonDown(GridItem item) {
				selectionFactorAction();
			}
			@Override
			public void rightMouseButtonDown(GridItem item) {
				mouseRightClickAction();
			}
		});

		// Option rows auto-size; each click refreshes selectObjectItem and the edit and delete
		// buttons.
		objectiveItemGrid.setAutoWidth(true);
		objectiveItemGrid.setAutoHeight(true);
		objectiveItemGrid.setItemHeight(20);
		objectiveItemGrid.addListener(SWT.Selection, new GridSelectionListener() {
			public void leftMouseButtonDown(GridItem item) {
				getSelectObjectiveItem();
			}
			@Override
			public void rightMouseButtonDown(GridItem item) {
			}
		});
	}

	/**
	 * 初始化输入监听器
	 */
	private void initInputListener() {
		// Weight accepts values from 0 to 100; this listener stays attached for the life of the
		// text field.
		FloatInputListener factorWeightListener = new FloatInputListener();
		factorWeightListener.addMinCheck(0.0, Messages.Tips_pleaseEnterValidWeight);
		factorWeightListener.addMaxCheck(100.0, Messages.Tips_pleaseEnterValidWeight);
		weight_text.addKeyListener(factorWeightListener);
		
		// 正数最小
		factorPositiveMinScoreListener = new FloatInputListener();
		// The positive pair bounds min between 0 and the max field, and max between the min field
		// and the factor score. For example, with a score of 30, min stays in [0, max] and max in
		// [min, 30].
		factorPositiveMinScoreListener.addMinCheck(0.0, Messages.Tips_pleaseEnterValidRange);
		factorPositiveMinScoreListener.addMaxCheck(max_score_text, Messages.Tips_pleaseEnterValidRange);
		// 正数最大
		factorPositiveMaxScoreListener = new FloatInputListener();
		factorPositiveMaxScoreListener.addMinCheck(min_score_text, Messages.Tips_pleaseEnterValidRange);
		factorPositiveMaxScoreListener.addMaxCheck(factor_score_text, Messages.Tips_pleaseEnterValidRange);
		
		// 负数最小
		factorNegativeMinScoreListener = new FloatInputListener();
		factorNegativeMinScoreListener.addMinCheck(factor_score_text, Messages.Tips_pleaseEnterValidRange);
		factorNegativeMinScoreListener.addMaxCheck(max_score_text, Messages.Tips_pleaseEnterValidRange);
		// 负数 最大
		factorNegativeMaxScoreListener = new FloatInputListener();
		factorNegativeMaxScoreListener.addMinCheck(min_score_text, Messages.Tips_pleaseEnterValidRange);
		factorNegativeMaxScoreListener.addMaxCheck(0.0, Messages.Tips_pleaseEnterValidRange);
		
	}

	/**
	 * 刷新因素grid
	 * @param factorId
	 */
	public void refreshFactorTree(final String factorId) {
		// Clears the grid at once on the UI thread, then loads factor lists of types "01" and "04"
		// on a background SyncThread. Rows are built back on the UI thread through syncExec, with
		// the "01" roots first and the "04" roots after them.
		factors_grid.removeAll();
		 
		new SyncThread(new SyncThread.Runnable() {

			public void run() {
				final List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "01");
				final List<EvaluationFactor> creditFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "04");
			
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// The composite can be disposed while the query runs; building rows on a
						// disposed grid would throw.
						if (factors_grid.isDisposed()) {
							return;
						}
						if (evaluationFactorList != null && evaluationFactorList.size() > 0) {
							for (EvaluationFactor factor : evaluationFactorList) {
								// 跳过因素类型为02的因素
								if (factor.getFactorType() != null && factor.getFactorType().equals("02")) {
									continue;
								}
								
								GridItem gridItem = new GridItem(factors_grid, SWT.NONE);
								initChildGridItem(factor, gridItem , factorId);

							}
						}
						
						if (creditFactorList != null && creditFactorList.size() > 0) {
							for (EvaluationFactor factor : creditFactorList) {
								// 跳过因素类型为02的因素
								if (factor.getFactorType() != null && factor.getFactorType().equals("02")) {
									continue;		
								}
								
								GridItem gridItem = new GridItem(factors_grid, SWT.NONE);
								initChildGridItem(factor, gridItem, factorId);
							}
						}
						
						//加载选中项
						if (factors_grid.getSelectionCount() == 0 && factors_grid.getItemCount() > 0) {
							factors_grid.select(0);
						}
						selectionFactorAction();
						
						Rectangle rectangle = factors_grid.getBounds();
						// Scrolling the full area onto itself forces the grid to redraw all the
						// rows just rebuilt.
						factors_grid.scroll(0, 0, 0, 0, rectangle.width, rectangle.height, true);// 刷新整个grid
						// Sets the scroll position to five rows above the selected row, so the
						// selection sits about five rows below the top. Notifying the bar's
						// listeners makes the grid apply the new position.
						factors_grid.getVerticalBar().setSelection(factors_grid.getSelectionIndex() - 5); // 滚动到选中项附近
						factors_grid.getVerticalBar().notifyListeners(SWT.Selection, null);
					}
					
				});
			}
		}).start();
	}
	
	/**
	 * Builds rows recursively and depth first: child rows are created under parentGridItem before
	 * its own text, colour and tooltip are set. A row with children is expanded and gets the open
	 * image, and a leaf row gets the item image.
	 */
	private void initChildGridItem(EvaluationFactor factor, GridItem parentGridItem, String selectId){
		if (factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				// 跳过因素类型为02的因素
				if (childFactor.getFactorType() != null && childFactor.getFactorType().equals("02")) {
					continue;
				}
				
				GridItem gridItem = new GridItem(parentGridItem, SWT.NONE);
				initChildGridItem(childFactor, gridItem, selectId);
			}
			
			parentGridItem.setExpanded(true); // 设置子项默认展开
			parentGridItem.setImage(0, menuOpenImage);
		} else {
			parentGridItem.setImage(0, menuImage);
		}
		
		setFactorItemContent(factor, parentGridItem, false);
		// The tooltip repeats the full label, which may include a group prefix, because the
		// 200-pixel column can cut it off.
		parentGridItem.setToolTipText(0, parentGridItem.getText());
		
		// 选中适配
		if (selectId != null && selectId.equals(factor.getId())) {
			factors_grid.setSelection(new GridItem[] { parentGridItem });
		}
	}
	
	/**
	 * 选中评审因素
	 */
	private void selectionFactorAction() {
		// Resets every control to its permissive default first, then narrows the states for the
		// selected factor. Add-child needs a selected factor whose auditType is not "04" and whose
		// containId is empty. Delete is allowed only on leaf rows, and parent rows hide the score
		// type section and the group combo.
		EvaluationFactor factor = getSelectionEvaluationFactor();
		
		add_btn.setEnabled(true);
		add_sub_btn.setEnabled(false);
		kgxParentComposite.setEnabled(true);
		scoreTypeDirectBtn.setEnabled(true);
		scoreTypeObjectiveBtn.setEnabled(true);
		scoreTypeAIBtn.setEnabled(true);
		((GridData) scoreTypeLabel.getLayoutData()).exclude = false;
		scoreTypeLabel.setVisible(true);
		((GridData) compositeContentComposite.getLayoutData()).exclude = false;
		compositeContentComposite.setVisible(true);
		
		if (factor != null) {
			add_sub_btn.setEnabled(true);
			// 资格性检查因素不允许添加子因素
			if(factor.getAuditType() != null && factor.getAuditType().equals("04")) {
				add_sub_btn.setEnabled(false);
			}
			
			del_btn.setEnabled(true);
			
			if (factors_grid.getSelectionCount() > 0 && factors_grid.getSelection()[0].getItemCount() > 0) {
				del_btn.setEnabled(false);
				
				((GridData) compositeContentComposite.getLayoutData()).exclude = true;
				compositeContentComposite.setVisible(false);
				((GridData) scoreTypeLabel.getLayoutData()).exclude = true;
				scoreTypeLabel.setVisible(false);
				
				showGroupVisible(false);
			} else {
				// On leaf rows the group combo follows the "EVAL_GROUP" right; only the value "01"
				// shows it.
				showGroupVisible("01".equals(menuFunctionUtils.getAuthority("EVAL_GROUP") ));
			}
			
			if (factor.getContainId() != null && !"".equals(factor.getContainId())) {
				add_sub_btn.setEnabled(false);
			}
		} else {
			del_btn.setEnabled(false);
		}
		
		// For score type "03" the score and weight rows are hidden first, then restored unless the
		// parent is also "03". For example, a "03" child of a "03" parent keeps them hidden and
		// also has its score type radios disabled; the radios are also disabled when the row has
		// child rows.
		if (factor != null && factor.getScoreType() != null && factor.getScoreType().equals("03")) {
			showScoreProperty(false);
			
			boolean parentFactorIsScorePass = false;
			// Reading getSelection()[0] is valid here because a non-null factor is only found when
			// a row is selected.
			GridItem parentItem = factors_grid.getSelection()[0].getParentItem();
			if (parentItem != null) {
				EvaluationFactor parentFactor = (EvaluationFactor) parentItem.getData("evaluationFactor");
				if (parentFactor.getScoreType() != null && parentFactor.getScoreType().equals("03")) {
					parentFactorIsScorePass = true;
				} else {
					showScoreProperty(true); // 恢复
				}
			} else {
				showScoreProperty(true); // 恢复
			}
			
			if (parentFactorIsScorePass || factors_grid.getSelection()[0].getItemCount() > 0) {
				scoreTypeDirectBtn.setEnabled(false);
				scoreTypeObjectiveBtn.setEnabled(false);
				scoreTypeAIBtn.setEnabled(false);
			}
		} else {
			showScoreProperty(true); // 恢复
		}
		
		// Button states are set before the form is filled; refreshFactorInfo runs last, so its
		// weight visibility rules override the earlier showScoreProperty call.
		refreshFactorTreeBtn();
		refreshFactorInfo(factor);
	}

	/**
	 * 更新评审因素属性
	 * @param factor
	 */
	@SuppressWarnings("unchecked")
	private void refreshFactorInfo(EvaluationFactor factor) {
		// A null factor becomes a blank new factor with objective "00", so the form clears and a
		// later save creates a record.
		if (factor == null) {
			factor = new EvaluationFactor();
			factor.setObjective("00");
		}
		// The same object as the grid row's data, not a copy, so the normalising setters below
		// also change the row's factor in memory.
		curFactor = factor; // 盛放当前选中项
		
		factor_name_text.forceFocus();
		factor_name_text.setText(ObjectUtils.getObjString(factor.getFactorName()));
		// The default NumberFormat keeps at most three fraction digits and uses the locale's
		// grouping, so 12.3456 shows as 12.346.
		factor_score_text.setText(factor.getFactorScore() != null ? NumberFormat.getInstance().format(factor.getFactorScore()) : "");
		min_score_text.setText(factor.getFactorMinScore() != null ? NumberFormat.getInstance().format(factor.getFactorMinScore()) : "");
		max_score_text.setText(factor.getFactorMaxScore() != null ? NumberFormat.getInstance().format(factor.getFactorMaxScore()) : "");
		factor_memo_text.setText(ObjectUtils.getObjString(factor.getMemo()));
		
		// A missing score type is stored on the factor as "01", so the direct-input radio is
		// checked.
		if (factor.getScoreType() == null) {
			factor.setScoreType("01");
		}
		// The direct radio takes the factor's "-1" code so setRadioChecked can find it; saving
		// then writes "-1" back unchanged.
		if(factor.getScoreType() != null && factor.getScoreType().equals("-1")){
			scoreTypeDirectBtn.setData("-1");
		}else{
			scoreTypeDirectBtn.setData("01");
		}
		WidgetUtils.setRadioChecked(scoreTypeComposite, factor.getScoreType());
		
		// 设置是否为客观因素
		if(factor.getObjective()==null || !factor.getObjective().equals("01")){
			curFactor.setObjective("00");
		}
		WidgetUtils.setRadioChecked(kgxParentComposite, factor.getObjective());
		
		// 权重
		if (factor.getFactorWeight() != null && factor.getFactorWeight().doubleValue() > 0 && factor.getFactorWeight().doubleValue() < 100) {
			weight_text.setText(NumberFormat.getInstance().format(factor.getFactorWeight()));
		} else {
			weight_text.setText("");
			curFactor.setFactorWeight(null);
		}
		// When the "SUB_WEIGHT" right is "02", the weight row is shown for root factors and for
		// child factors that already have a weight. Otherwise only child factors with a blank
		// weight hide it, and the check after that re-shows the row for any child factor that has
		// a weight.
		if ("02".equals(menuFunctionUtils.getAuthority("SUB_WEIGHT"))) {
			WidgetUtils.setControlVisible(weightTitle, curFactor.getParentId() == null);
			WidgetUtils.setControlVisible(weightComposite, curFactor.getParentId() == null);
			
			if(curFactor.getParentId() != null && weight_text.getText().length() > 0){
				WidgetUtils.setControlVisible(weightTitle, true);
				WidgetUtils.setControlVisible(weightComposite, true);
			}
		} else if (curFactor.getParentId() != null && weight_text.getText().length() == 0){
			WidgetUtils.setControlVisible(weightTitle, false);
			WidgetUtils.setControlVisible(weightComposite, false);
		}
		if(curFactor.getParentId() != null && weight_text.getText().length() > 0){
			WidgetUtils.setControlVisible(weightTitle, true);
			WidgetUtils.setControlVisible(weightComposite, true);
		}
		
		// Evaluation type applies to root factors only. select(0) runs first so a child factor, or
		// a root with no type, shows the first entry.
		WidgetUtils.setControlVisible(evalBidTypeTitle, curFactor.getParentId() == null);
		WidgetUtils.setControlVisible(evalBidTypeCombo, curFactor.getParentId() == null);
		evalBidTypeCombo.select(0);
		if (evalBidTypeCombo.getVisible()) {
			WidgetUtils.setComboSelection(evalBidTypeCombo, curFactor.getEvalBidType());
		}
		
		// The group combo is rebuilt for each factor, with a blank entry at index 0 whose data is
		// null. Groups are kept only when their code starts with the factor's evalBidType, or all
		// groups when the type is empty; for example, type "01" keeps groups whose codes begin
		// with "01".
		if (groupCombo.getVisible()) { // 评审组别
			groupCombo.removeAll();
			groupCombo.setData("0", null);
			groupCombo.add("", 0);
			
			int index = 1;
			for (String[] group : groupList) {
				if(!(factor.getEvalBidType() == null || factor.getEvalBidType().length() == 0 ||
						group[0].startsWith(factor.getEvalBidType()))) {
					continue;
				}
				groupCombo.setData(index  + "", group[0]);
				groupCombo.add(group[1], index);
				index++;
			}
			WidgetUtils.setComboSelection(groupCombo, factor.getEvalGroup());
		}
		
		// The argument only controls the extra relayout inside scoreTypeChangeAction; the relayout
		// at the end of this method runs in every case.
		scoreTypeChangeAction(StringUtils.isEmpty(factor.getId()));
		
		objectiveItemGrid.removeAll();
		// Deserializes a fresh list each time, so option edits that were not saved are dropped
		// when another factor is selected. A null result leaves the grid empty.
		objectiveItemList = (List<ScoreItem>) SerializeUtils.deserializeObject(factor.getObjectiveItem());
		
		if (objectiveItemList != null && objectiveItemList.size() > 0) {
			int index = 1;
			for (ScoreItem item : objectiveItemList) {
				GridItem gridItem = new GridItem(objectiveItemGrid, SWT.NONE);
				gridItem.setText(0, ObjectUtils.getObjString(index++));
				
				initObjectiveItemGridItem(gridItem, item);
			}
		}
		// The option grid was just cleared, so this clears selectObjectItem and disables its edit
		// and delete buttons.
		getSelectObjectiveItem();
		
		// Lays out the form after the visibility changes above and resizes the scroll area so that
		// no row is cut off.
		scroContentComposite.layout();
		scrolledComposite.setMinSize(scroContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * 显示不同分值类型适配界面控件
	 * @param isVisible
	 */
	private void showScoreProperty(boolean isVisible) {
		((GridData) scoreTitle.getLayoutData()).exclude = !isVisible;
		scoreTitle.setVisible(isVisible);
		((GridData) score_composite.getLayoutData()).exclude = !isVisible;
		score_composite.setVisible(isVisible);
		
		((GridData) weightTitle.getLayoutData()).exclude = !isVisible;
		weightTitle.setVisible(isVisible);
		((GridData) weightComposite.getLayoutData()).exclude = !isVisible;
		weightComposite.setVisible(isVisible);
	}
	
	/**
	 * 评审组别初始化
	 */
	private void listEvaluationGroup() {
		// Builds group entries from the experts. Bit value 2 adds an "01" group and bit value 4
		// adds an "02" group, each numbered by its own counter, and an expert with neither bit
		// adds a "00" group. For example, experts with types 2, 6 and 0 yield ("01",1), then
		// ("01",2) and ("02",1), then ("00",1).
		List<Expert> expertList = expertService.findEvalBidTypeByTenderIdList(tenderProject.getId());
		// Cleared first so that a second call does not append duplicates.
		groupList.clear();
		if (expertList != null && expertList.size() > 0) {
			int defaultCount = 0;
			int busCount = 0;
			int tecCount = 0;
			
			for (Expert expert : expertList) {
				int evalBidType = expert.getEvalBidType();
				boolean isDefault = true;
				
				if ((evalBidType & 2) != 0) {
					busCount++;
					groupList.add(EvaluationFactorEnum.getEvalGroup("01", busCount));
					isDefault = false;
				} 
				
				if ((evalBidType & 4) != 0) {
					tecCount++;
					groupList.add(EvaluationFactorEnum.getEvalGroup("02", tecCount));
					isDefault = false;
				}
				
				if (isDefault) {
					defaultCount++; //默认组+1
					groupList.add(EvaluationFactorEnum.getEvalGroup("00", defaultCount));
				}
			}
		} else {
			// With no experts, it falls back to "01" and "02" groups numbered 1 to 9, which gives
			// 18 entries and no "00" group.
			for (int i = 1; i < 10; i++) {
				groupList.add(EvaluationFactorEnum.getEvalGroup("01", i));
				groupList.add(EvaluationFactorEnum.getEvalGroup("02", i));
			}
		}
	}

	/**
	 * 显示评审组别
	 * @param isVisible
	 */
	private void showGroupVisible(boolean isVisible) {
		((GridData) label_groupType.getLayoutData()).exclude= !isVisible;
		label_groupType.setVisible(isVisible);
	
		((GridData) groupCombo.getLayoutData()).exclude= !isVisible;
		groupCombo.setVisible(isVisible);
		
	}
	
	/**
	 * 分值类型适配
	 * @param layout
	 */
	private void scoreTypeChangeAction(boolean layout) {
		// The score type comes from the checked radio, not from curFactor, so this method reacts
		// immediately to clicks before saving. Only "02" shows the option panel.
		String scoreType = ObjectUtils.getObjString(WidgetUtils.getRadioVal(scoreTypeComposite));
		
		if (StringUtils.equals("02", scoreType)) {
			((GridData) objectiveScoreComposite.getLayoutData()).heightHint = 180;
			((GridData) objectiveScoreComposite.getLayoutData()).exclude = false;
			objectiveScoreComposite.setVisible(true);
		} else {
			((GridData) objectiveScoreComposite.getLayoutData()).heightHint = 0;
			((GridData) objectiveScoreComposite.getLayoutData()).exclude = true;
			objectiveScoreComposite.setVisible(false);
		}
		compositeContentComposite.layout();
		
		// A false argument only lays out the inner composite; true also lays out the form and
		// grows the scroll area's minimum height, with 10 pixels of slack.
		if(layout){
			scroContentComposite.layout();
			scrolledComposite.setMinHeight(scroContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).y+10);
		}
	}
	
	/**
	 * 初始化下拉选项
	 * @param gridItem
	 * @param item
	 */
	private void initObjectiveItemGridItem(GridItem gridItem, ScoreItem item) {
		// Writes only the description and score columns and stores the item on the row, so later
		// clicks can map the row back to its ScoreItem.
		gridItem.setText(1, ObjectUtils.getObjString(item.getName()));
		gridItem.setText(2, ObjectUtils.getObjString(item.getScore()));
		gridItem.setData("scoreItem", item);
	}
	
	/**
	 * 获取当前选中项
	 */
	private void getSelectObjectiveItem() {
		// Recomputes selectObjectItem from the grid and then sets the edit and delete buttons to
		// match. Every change to the option grid ends with this call.
		if(objectiveItemGrid != null && !objectiveItemGrid.isDisposed()) {
			if(objectiveItemGrid.getSelectionCount() > 0) {
				selectObjectItem = (ScoreItem) objectiveItemGrid.getSelection()[0].getData("scoreItem");
			} else {
				selectObjectItem = null;
			}
		} else {
			selectObjectItem = null;
		}
		updateObjectiveScoreBtn.setEnabled(false);
		delObjectiveScoreBtn.setEnabled(false);
		
		if (selectObjectItem != null) {
			updateObjectiveScoreBtn.setEnabled(true);
			delObjectiveScoreBtn.setEnabled(true);
		}
		objectiveItemGrid.resizeColumnWidth();
	}
	
	/**
	 * 增加评审因素
	 */
	private void addFctorAction() {
		// The stage check runs before anything else and shows its own message when it blocks.
		if(isInEvaluationProgress()){
			return;
		}
		// Adds a sibling: the new factor copies the selected factor's parentId and score type, and
		// takes the parent's evaluation type when the selected factor has a parent. Nothing is
		// saved here; the form is only primed for a later save.
		if (add_btn.getEnabled()) {
			scoreTypeDirectBtn.setEnabled(true);
			scoreTypeObjectiveBtn.setEnabled(true);
			
			// 设置新增因素属性
			EvaluationFactor newFactor = new EvaluationFactor();
			newFactor.setObjective("00");
			EvaluationFactor selectFactor = getSelectionEvaluationFactor();
			
			if (selectFactor != null) {
				newFactor.setParentId(selectFactor.getParentId()); // 设置层级关系
				newFactor.setScoreType(selectFactor.getScoreType()); // 获取分值类型
				
				// getSelection()[0] is valid because selectFactor was found from the selection.
				GridItem parentItem = factors_grid.getSelection()[0].getParentItem();
				if (parentItem != null) {
					EvaluationFactor parentFactor = (EvaluationFactor) parentItem.getData("evaluationFactor");	
					newFactor.setEvalBidType(parentFactor.getEvalBidType()); // 沿用父因素的评审类型
					
					// 父因素分值类型为03时不能切换分值类型
					if (parentFactor.getScoreType() != null && parentFactor.getScoreType().equals("03")) {
						
						scoreTypeDirectBtn.setEnabled(false);
						scoreTypeObjectiveBtn.setEnabled(false);
					} else if (selectFactor.getScoreType() != null && selectFactor.getScoreType().equals("03")) {
						newFactor.setScoreType(parentFactor.getScoreType());
						showScoreProperty(true);
						
						scoreTypeDirectBtn.setEnabled(true);
						scoreTypeObjectiveBtn.setEnabled(true);
					}
				}
			}
			
			// refreshFactorInfo does not touch the enabled state of the score type radios, so the
			// locks set above stay in place until the next row selection.
			refreshFactorInfo(newFactor);
		}
	}
	
	/**
	 * 增加评审因素子项
	 */
	private void addSubFctorAction() {
		if(isInEvaluationProgress()){
			return;
		}
		EvaluationFactor selectFactor = getSelectionEvaluationFactor();
		
		// Adds a child: the new factor's parentId is the selected factor's id, and it copies that
		// factor's score type and evaluation type.
		if (add_sub_btn.getEnabled() && selectFactor != null) {
			EvaluationFactor newFactor = new EvaluationFactor();
			newFactor.setObjective("00");
			newFactor.setScoreType(selectFactor.getScoreType());
			newFactor.setEvalBidType(selectFactor.getEvalBidType());
			
			newFactor.setParentId(selectFactor.getId());// 设置新增子因素的父子关系
			// A parent with score type "03" hides the score rows and locks the score type for its
			// new child.
			if (selectFactor.getScoreType() != null && selectFactor.getScoreType().equals("03")) {
				showScoreProperty(false);
				scoreTypeDirectBtn.setEnabled(false);
				scoreTypeObjectiveBtn.setEnabled(false);
			} else {
				scoreTypeDirectBtn.setEnabled(true);
				scoreTypeObjectiveBtn.setEnabled(true);
			}
			
			refreshFactorInfo(newFactor);
		}
	}
	
	/**
	 * 右键菜单
	 */
	private void mouseRightClickAction() {
		// Reuses the toolbar links as menu entries, so the menu follows their enabled state and
		// their guarded actions.
		EMenu gmenu = new EMenu(getShell());
		gmenu.addMenuItem(upFactorBtn);
		gmenu.addMenuItem(downFactorBtn);
		gmenu.addSeparator();
		
		gmenu.addMenuItem(add_btn);
		gmenu.addMenuItem(add_sub_btn);
		gmenu.addMenuItem(del_btn);
		
		// Delete-all is offered only with the "DELETE_ALL" right set to "01", and enabled only
		// while the grid has more than one row.
		if("01".equals(menuFunctionUtils.getAuthority("DELETE_ALL"))) {
			gmenu.addMenuItem(Messages.Button_deleteAll, del_btn.getImage(), factors_grid.getItemCount() > 1, new EMenu.ClickListener() {
				public void click() {
					delAllEvaluationFactorAction();
				}
			});
		}
		
		gmenu.open();
	}
	
	/**
	 * 获取选中评审因素
	 * @return
	 */
	private EvaluationFactor getSelectionEvaluationFactor() {
		// Returns the factor on the first selected row, or null when nothing is selected.
		EvaluationFactor factor = null;
		if (factors_grid.getSelectionCount() > 0) {
			factor = (EvaluationFactor) factors_grid.getSelection()[0].getData("evaluationFactor");
		}
		
		return factor;
	}
	
	/**
	 * 保存评审因素
	 */
	private void saveEvaluationFactorAction(){
		// The disabled check also guards calls that arrive while rights or state have turned
		// saving off.
		if(!save_btn.getEnabled()){
			return;
		}
		if (factor_name_text.getText().trim().length() == 0) {
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_required, Messages.FactorName));
			return;
		}
		
		String scoreType = ObjectUtils.getObjString(WidgetUtils.getRadioVal(scoreTypeComposite));//分值类型
		// 因素分数必填校验
		boolean valTotalScore=true;
		
		if (valTotalScore && factor_score_text.getText().trim().length() == 0) {
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_required, Messages.FactorScore));
			return;
		}

		// Evaluation type and group are copied from the combos only while they are visible;
		// otherwise the group is stored as null.
		if(evalBidTypeCombo.getVisible()){
			curFactor.setEvalBidType((String) WidgetUtils.getComboSelection(evalBidTypeCombo));	
		}
		curFactor.setEvalGroup(null);
		if(groupCombo.getVisible()){
			curFactor.setEvalGroup((String) WidgetUtils.getComboSelection(groupCombo));	
		}
		
		// 如果进入评分流程，不允新增和修改评审因素
		boolean isNew=StringUtils.isEmpty(curFactor.getId());
		if(isNew){
			if(isInEvaluationProgress()){
				return;
			}
		}else{
			if(isInEvaluationStepProgress(curFactor.getId())){
				return;
			}
		}
		
		// 权重
		boolean changeWeight=false;
		
		// The weight is parsed at Constants.SCORE_SCALE. changeWeight is true whenever the text
		// holds a value, or when it was cleared while the factor had a weight. For example, "0"
		// stores a null weight but still reports a change.
		BigDecimal factorWeight = ObjectUtils.getObjBigDecimal(weight_text.getText().trim(), Constants.SCORE_SCALE);
		if (factorWeight != null) {
			changeWeight=true;
			if(factorWeight.compareTo(BigDecimal.ZERO)==0){
			    factorWeight =null;
			}
			curFactor.setFactorWeight(factorWeight);
		} else {
			if(curFactor.getFactorWeight()!=null){
				changeWeight=true; // 原属性有值，无值了
			}
			curFactor.setFactorWeight(null);
		}
		
		
		// The linked factor is cleared before saving, and the audit type is derived from the
		// evaluation type: "04" gives "04", anything else gives "01".
		curFactor.setContainFactor(null);
		curFactor.setTenderId(tenderProject.getId());
		curFactor.setFactorName(factor_name_text.getText().trim());
		curFactor.setMemo(factor_memo_text.getText().trim());
		
		curFactor.setAuditType("01"); //评审因素
		if(curFactor.getEvalBidType()!=null && curFactor.getEvalBidType().equals("04")){
			curFactor.setAuditType("04"); //资格性检查
		}
		curFactor.setObjective(ObjectUtils.getObjString(WidgetUtils.getRadioVal(kgxParentComposite)));
		
		curFactor.setFactorScore(ObjectUtils.getObjBigDecimal(factor_score_text.getText().trim(), Constants.SCORE_SCALE));
		// A blank min defaults to 0 and a blank max to the factor score. For example, a score of
		// 20 with both fields blank saves min 0 and max 20.
		curFactor.setFactorMinScore(ObjectUtils.getObjBigDecimal(min_score_text.getText().trim(), Constants.SCORE_SCALE));
		if(curFactor.getFactorMinScore()==null){
		    curFactor.setFactorMinScore(BigDecimal.ZERO);
		}
		
		curFactor.setFactorMaxScore(ObjectUtils.getObjBigDecimal(max_score_text.getText().trim(), Constants.SCORE_SCALE));
		if(curFactor.getFactorMaxScore() == null) {
			curFactor.setFactorMaxScore(curFactor.getFactorScore());
		}
		
		// 分值类型
		if(scoreType!=null && scoreType.length()>0){
			curFactor.setScoreType(scoreType);
		}
		
		// Score type "02" needs at least one option. The options are sorted by ascending score,
		// which puts the list itself in that order, before being serialized onto the factor.
		if (ObjectUtils.equals("02", scoreType)) {
			if (objectiveItemList == null || objectiveItemList.size() <= 0) {
				MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_noObjectiveScoreSelection);
				return;
			}
			Collections.sort(objectiveItemList, new SortComparator(false));
			curFactor.setObjectiveItem(SerializeUtils.serializeObject(objectiveItemList));
		}
		
		// valuateScore may rewrite the score or weight field and show its own dialog before
		// returning false.
		if (valTotalScore && !valuateScore(curFactor)) {
			return;
		}
		
		// 重新设置排序号
		if(curFactor.getSortNo()==0){
			int sortNo=evaluationFactorService.getMaxEvaluationFactorSortNo(tenderProject.getId(), "01", 
					curFactor.getParentId());
			curFactor.setSortNo(sortNo+1);
		}
		
		// On success curFactor becomes the saved entity, and the tree reloads with that id
		// selected. The reminder about evaluation steps is shown only for new factors.
		EvaluationFactor savedFactor=evaluationFactorService.saveEvaluationFactor(curFactor,changeWeight);
		if (savedFactor != null) {
			curFactor=savedFactor;
			MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
			refreshFactorTree(curFactor.getId());
			
			if(isNew){ // 新增因素后提示重新设置评审流程
				checkEvaluationStepAfterChangeFactor();
			}
		} else {//保存失败
			MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
		}
	}
	
	/**
	 * 设置评审因素Item内容
	 * @param factor
	 * @param gridItem
	 * @param refresh
	 */
	private void setFactorItemContent(EvaluationFactor factor, GridItem gridItem, boolean refresh) {
		// Stores the factor on the row first, which every later lookup by data key depends on.
		gridItem.setData("evaluationFactor", factor);
		
		// A factor with a group gets its group name in brackets in front of the factor name.
		if (factor.getEvalGroup() != null) {
			gridItem.setText(0, "[" + EvaluationFactorEnum.getEvalGroupName(factor.getEvalGroup()) + "]" +factor.getFactorName());
		} else {
			gridItem.setText(0, factor.getFactorName());
		}
		
		// Objective "01" rows are dark red when linked to another factor and dark green otherwise.
		// Other rows are dark magenta when linked; otherwise their colour is reset only when
		// refresh is true, and every caller here passes false.
		if (ObjectUtils.equals(factor.getObjective(), "01")) { // 客观因素
			if (factor.getContainFactor() != null) {
				gridItem.setForeground(0 , SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			} else {
				gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			}
		} else {
			if(factor.getContainFactor() != null){ // 非客观因素支持关联
				gridItem.setForeground(0 , SWTResourceManager.getColor(SWT.COLOR_DARK_MAGENTA));
			} else if (refresh) {
				gridItem.setForeground(0, null);
			}
		}
		
		// 分值类型为03时单独着色
		if (factor.getScoreType() != null && factor.getScoreType().equals("03")){
			gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_BLUE)); 
		}
	}
	
	/**
	 * 删除评审因素
	 */
	private void delEvaluationFactorAction() {
		// The enabled state limits deletion to leaf rows, so the service is never asked here to
		// delete a factor that has child rows.
		if(!del_btn.getEnabled()){
			return;
		}
		if(isInEvaluationProgress()){
			return;
		}
		
		EvaluationFactor factor = getSelectionEvaluationFactor();
		if (factor != null) {
			if(MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteObj, ObjectUtils.getObjString(factor.getFactorName())))){
				// 刷新索引
				int selectIndex=factors_grid.getSelectionIndex();
				String preFactorId=null;
				if(selectIndex>1){
					EvaluationFactor preFactor=(EvaluationFactor) factors_grid.getItem(selectIndex-1).getData("evaluationFactor");
					if(preFactor!=null){
						preFactorId = preFactor.getId();
					}
				}
				
				int delCount = evaluationFactorService.deleteEvaluationFactor(factor);
				// The tree is reloaded and the evaluation step reminder shown only when the
				// service reports at least one deleted record.
				if (delCount > 0) {
					refreshFactorTree(preFactorId);
					
					checkEvaluationStepAfterChangeFactor();
				}
			}
		}
	}
	
	/**
	 * 删除所有评审因素
	 */
	private void delAllEvaluationFactorAction(){
		// Runs the delete for type "01" on a background thread; the type "04" factors loaded by
		// refreshFactorTree are not named in this call.
		if(isInEvaluationProgress()){
			return;
		}	
		if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteAllObject, Messages.Factor_score))){
			new SyncThread(new SyncThread.Runnable() {

				public void run() {
					evaluationFactorService.delEvaluationFactorByType(tenderProject.getId(), "01");
					
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							// Checked because the composite can be disposed while the delete runs;
							// refreshFactorTree then starts its own background load.
							if (!factors_grid.isDisposed()) {
								refreshFactorTree(null);
								checkEvaluationStepAfterChangeFactor();
								
							}
						}
					});
				}
			}).start();
			
		}
	}
	
	// 评审因素变更后，已存在评审流程时提示重新设置
	private void checkEvaluationStepAfterChangeFactor(){
		// The step query runs only while the service field is still null, so at most once per
		// composite; after that the cached flag decides whether the reminder is shown.
		if(evaluationStepService == null) {// 只查询一次
			evaluationStepService = new EvaluationStepService();
			
			List<String> nodeList= evaluationStepService.getIdByTenderIdCount(tenderProject.getId());
			if(nodeList != null && nodeList.size() > 0) {
				isExistEvaluationStep=true;
			}
		}
		
		if(isExistEvaluationStep){
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_pleaseResetEvalStep);
		}
	}
	
	/**
	 * 正负数分数校验
	 * @param listener 
	 */
	private void modifyFactorScoreAction(ModifyListener listener) {
		// Runs on every edit of the score field. It resets the min and max fields and attaches the
		// range listeners that match the sign of the new score.
		String factor_score = factor_score_text.getText().trim();
		
		// A lone "-" or "0" is an unfinished number, as on the way to "-5" or "0.5", so it is left
		// alone rather than rejected.
		if("-".equals(factor_score) || "0".equals(factor_score)) {
			return;
		} 
		
		BigDecimal factorScore = ObjectUtils.getObjBigDecimal(factor_score);
		boolean valFlag = true;
		
		if (factorScore != null) {
			// Accepts scores from -100 to 100 but not zero; anything else, or text that does not
			// parse, falls to the clearing branch.
			if(factorScore.doubleValue() < -100 || factorScore.doubleValue() > 100 || factorScore.doubleValue() == 0) {
				MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_pleaseEnterValidScore);
				valFlag = false;
			}
		} else {
			valFlag = false;
		}
		
		if (valFlag) { // 移除控制数据范围
			// All four listeners are detached first so that exactly one pair is attached after a
			// sign change, for example from 10 to -10.
			min_score_text.removeKeyListener(factorPositiveMinScoreListener);
			min_score_text.removeKeyListener(factorNegativeMinScoreListener);
			
			max_score_text.removeKeyListener(factorPositiveMaxScoreListener);
			max_score_text.removeKeyListener(factorNegativeMaxScoreListener);
			
			// A positive score fills min with "0" and max with the score; for example, 30 gives
			// min 0 and max 30. Before re-attaching, the positive min listener also gets a lower
			// bound equal to the negated score.
			if (factorScore.compareTo(BigDecimal.ZERO) > 0) {
				min_score_text.setText("0");
				max_score_text.setText(factor_score_text.getText());
				
				factorPositiveMinScoreListener.addMinCheck(0-factorScore.doubleValue(), Messages.Tips_pleaseEnterValidRange);
				min_score_text.addKeyListener(factorPositiveMinScoreListener);
				
				max_score_text.addKeyListener(factorPositiveMaxScoreListener);
			} else {
				// A negative score fills min with the score and max with "0"; for example, -10
				// gives min -10 and max 0.
				min_score_text.setText(factor_score_text.getText());
				max_score_text.setText("0");
				
				min_score_text.addKeyListener(factorNegativeMinScoreListener);
				max_score_text.addKeyListener(factorNegativeMaxScoreListener);
			}
			
			max_score_text.setEditable(true);
			min_score_text.setEditable(true);
			
		} else{
			// Clearing happens with this listener detached, so the setText("") below does not run
			// this method again; the listener is re-attached at the end.
			factor_score_text.removeModifyListener(listener);
			factor_score_text.setText("");
			min_score_text.setText("");
			max_score_text.setText("");
			max_score_text.setEditable(false);
			min_score_text.setEditable(false);
			factor_score_text.addModifyListener(listener);
		}	
	}
	
	/**
	 * 移动因素
	 * @param upOrDown 
	 */
	private void moveEvaluationFactorAction(int upOrDown) {		
		// The enabled state of the up and down links guards both the toolbar and the context menu,
		// so a move past either end never reaches the index lookups below.
		if (upOrDown == 1 && !downFactorBtn.getEnabled()) {
			return;
		}
		if (upOrDown == -1 && !upFactorBtn.getEnabled()) {
			return;
		}
		if (factors_grid.getSelectionCount() > 0) {
			GridItem selectGridItem = factors_grid.getSelection()[0];
			if (selectGridItem.getData("evaluationFactor") != null) {
				EvaluationFactor selectFactor = (EvaluationFactor)selectGridItem.getData("evaluationFactor");
				GridItem selectParentGridItem = selectGridItem.getParentItem();
				
				GridItem targetItem = null;
				// For a root row, "down" skips the whole subtree: the flat index plus
				// findNextItemIndex. For example, a root at 0 with two leaf children moves towards
				// the row at 3. "Up" takes the row just above and climbs to its root.
				if (selectParentGridItem == null) {
					int index = factors_grid.indexOf(selectGridItem);
					
					if (upOrDown == 1) {
						targetItem = factors_grid.getItem(index + findNextItemIndex(selectGridItem));
					} else {
						targetItem = findRootItem(factors_grid.getItem(index + upOrDown));
					}
				} else {
					// For a child row, the target is the sibling at index plus or minus one under
					// the same parent.
					int index = selectParentGridItem.indexOf(selectGridItem);
					targetItem = selectParentGridItem.getItem(index + upOrDown);
				}
				
				// The selected row's children and expanded state are saved before its content is
				// overwritten by the target's.
				GridItem[] tempGridItems = selectGridItem.getItems();
				boolean tempExpanded = selectGridItem.isExpanded();
				 
				EvaluationFactor targetFactor = (EvaluationFactor) targetItem.getData("evaluationFactor");
	
					// The two rows swap labels, factor data and whole subtrees in place, and the
					// selection follows the moved factor to the target row.
					selectGridItem.setText(targetItem.getText());
					selectGridItem.setData("evaluationFactor", targetItem.getData("evaluationFactor"));
					moveSubResourceItem(targetItem.getItems(), targetItem.isExpanded(), selectGridItem);
					
					targetItem.setText(selectFactor.getFactorName());
					targetItem.setData("evaluationFactor", selectFactor);
					moveSubResourceItem(tempGridItems, tempExpanded, targetItem);
					
					factors_grid.setSelection(new GridItem[] { targetItem });
	
					refreshFactorTreeBtn();
					// The service swaps the stored sort numbers; the two numbers are then swapped
					// on the objects in memory so later saves keep the new order.
					evaluationFactorService.changeEvaluationFactorSortNo(selectFactor, targetFactor);
					int targetSortNO=targetFactor.getSortNo();
					targetFactor.setSortNo(selectFactor.getSortNo());
					selectFactor.setSortNo(targetSortNO);
					
					// curFactor normally is the selected factor; its sort number is set to the new
					// value so a following save does not change the order back.
					if(curFactor!=null){
						curFactor.setSortNo(selectFactor.getSortNo());
					}
				}
			} 
	}

	/**
	 * 同层级标签移动
	 * @param items
	 * @param isExpanded
	 * @param parentItem
	 */
	private void moveSubResourceItem(GridItem[] items, boolean isExpanded, GridItem parentItem) {
		// Rebuilds each item under parentItem recursively, copying column 0 text and factor data,
		// then disposes the original. The parent's image and expanded state are set from whether
		// any items moved.
		if (items.length > 0) {
			for (GridItem item : items) {
				GridItem newItem = new GridItem(parentItem, SWT.NONE);
				
				newItem.setText(0, item.getText());
				newItem.setData("evaluationFactor", item.getData("evaluationFactor"));
				
				moveSubResourceItem(item.getItems(), item.isExpanded(), newItem);
				item.dispose();
			}
			
			parentItem.setImage(0, menuOpenImage);
			parentItem.setExpanded(isExpanded);
		} else {
			parentItem.setImage(0, menuImage);
		}
	}
	
	/**
	 * 设置移动按钮状态
	 */
	private void refreshFactorTreeBtn() {
		// A child row can move up unless it is first among its siblings, and down unless it is
		// last. A root row can move up unless it is row 0, and down only if another root follows
		// its subtree.
		if (factors_grid.getSelectionCount() > 0) {
			GridItem selectGridItem = factors_grid.getSelection()[0];
			GridItem selectParentGridItem = selectGridItem.getParentItem();
			
			if (selectParentGridItem != null) {
				if (selectParentGridItem.getItemCount() > 0) {
					int index = selectParentGridItem.indexOf(selectGridItem);
					if (index > 0) {
						upFactorBtn.setEnabled(true);
					} else {
						upFactorBtn.setEnabled(false);
					}
					
					if (index < selectParentGridItem.getItemCount() - 1) {
						downFactorBtn.setEnabled(true);
					} else {
						downFactorBtn.setEnabled(false);
					}
				} else {
					upFactorBtn.setEnabled(false);
					downFactorBtn.setEnabled(false);
				}
			} else {
				int index = factors_grid.indexOf(selectGridItem);				
				// For example, root A at index 0 with two children and root B at index 3 in four
				// rows: for A, 0 + 3 < 4 enables down; for B, 3 + 1 >= 4 disables it.
				if (index + findNextItemIndex(selectGridItem) >= factors_grid.getItemCount()) {
					downFactorBtn.setEnabled(false);
				} else {
					downFactorBtn.setEnabled(true);
				}
				
				if (index - 1 < 0) {
					upFactorBtn.setEnabled(false);
				} else {
					upFactorBtn.setEnabled(true);
				}
			}
		} else {
			upFactorBtn.setEnabled(false);
			downFactorBtn.setEnabled(false);
		}
	}
	
	/**
	 * 查询根标签
	 * @param item
	 * @return
	 */
	private GridItem findRootItem(GridItem item) {
		// Climbs parent links until it reaches a row with no parent.
		if (item.getParentItem() != null) {
			return findRootItem(item.getParentItem());
		} else {
			return item;
		}
	}
	
	/**
	 * 查询下一标签索引
	 * @param gridItem
	 * @return
	 */
	private int findNextItemIndex(GridItem gridItem) {
		// Returns the size of the subtree: 1 for the item itself plus every descendant. A leaf
		// gives 1, and an item with two leaf children gives 3.
		int num = 1;
		
		for (GridItem item : gridItem.getItems()) {
			num += findNextItemIndex(item);
		}
		
		return num;
	}
	
	/**
	 * 因素评分校验, 保证父层级的分值>=所有子因素的总分
	 * @param evaluationFactor
	 * @return  true 通过  false 不通过
	 */
	private boolean valuateScore(EvaluationFactor evaluationFactor) {
		// Keeps factor totals within their parent's total. The cap is 100 for root factors and the
		// parent's stored score for child factors, with a null parent score counted as 0.
		// Root-level siblings are limited to audit types "01" and "02", while child-level siblings
		// are not filtered by type.
		String[] auditType = null;
		
		// 仅验证评审因素
		if (evaluationFactor.getParentId() == null) {
			auditType = new String[] { "01", "02" };
		}
		List<EvaluationFactor> evaluationFactorList= evaluationFactorService.findTenderAndParentId(tenderProject.getId(),evaluationFactor.getParentId(), auditType);// 同级因素
		
		BigDecimal totalScore=BigDecimal.ZERO;
		BigDecimal topFullScore=new BigDecimal(100); //父级分数
		if(evaluationFactor.getParentId()!=null){
			topFullScore=new BigDecimal(100);
			
			EvaluationFactor parentEvaluationFactor=evaluationFactorService.findById(evaluationFactor.getParentId());
			topFullScore=parentEvaluationFactor.getFactorScore();
			if(topFullScore==null){
				topFullScore = BigDecimal.ZERO;
			}
		}
		
		// The factor being edited is removed by id so that its old stored score is not counted
		// together with its new one.
		CollectionUtils.filter(evaluationFactorList, new CollectionUtils.Filter<EvaluationFactor>() {
			@Override
			public boolean select(EvaluationFactor t) {
				if(evaluationFactor.getId()!=null && evaluationFactor.getId().equals(t.getId())){ // 过滤修改记录
					return false;
				}
				return true;
			}
		});
		
		// 累加父节点所有子因素分数
		if(CollectionUtils.isNotNull(evaluationFactorList)){
			// A weighted sibling counts as score × weight / 100; for example, a score of 40 at
			// weight 50 adds 20. An unweighted sibling adds its full score.
			for(EvaluationFactor queryEvaluationFactor:evaluationFactorList){
				if(queryEvaluationFactor.getFactorWeight()!=null){
					totalScore=BigDecimalUtils.add(totalScore, BigDecimalUtils.div(BigDecimalUtils.mul(queryEvaluationFactor.getFactorScore(), queryEvaluationFactor.getFactorWeight()), new BigDecimal(100)));
				}else{
					totalScore = BigDecimalUtils.add(totalScore, queryEvaluationFactor.getFactorScore());
				}
			}
			
			// If the other siblings alone already exceed the cap, the score field is cleared and
			// saving stops.
			if(totalScore.compareTo(topFullScore) > 0) {
				ConfirmDialog confirmDialog=new ConfirmDialog(getShell(), Messages.Dialog_warmTips, Messages.Tips_overParentLevalScore, null);
				confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
				confirmDialog.open();
				
				factor_score_text.setText("");
				return false;
			}
		}
		
		if(evaluationFactor.getFactorWeight()!=null){
			totalScore=totalScore.add(BigDecimalUtils.div(BigDecimalUtils.mul(evaluationFactor.getFactorScore(), evaluationFactor.getFactorWeight()), new BigDecimal(100)));
		}else{
			totalScore = totalScore.add(evaluationFactor.getFactorScore());
		}
		
		// 累加新因素分数, 验证最大值
		// 比较值，大于0超过父级值
		BigDecimal dValue = totalScore.subtract(topFullScore);
		if (dValue.compareTo(BigDecimal.ZERO) > 0) {
			String score_value = "";
			// With a weight set, the excess is blamed on the weight, which is cleared. Without a
			// weight, the score minus the excess is offered and written into the field; in the
			// example above that is 30. Root factors also get the red warning line.
			if(evaluationFactor.getFactorWeight()!=null){
				ConfirmDialog confirmDialog=new ConfirmDialog(getShell(), Messages.Dialog_warmTips, Messages.Tips_cantSetValidWeight, null);
				confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
				
				if(evaluationFactor.getParentId() == null) {
					confirmDialog.setTips("提示：评标总分超过100分！");
					confirmDialog.setTipsColor(SWTResourceManager.getColor(255, 0, 0));
				}
				
				confirmDialog.open();
				weight_text.setText("");
				weight_text.forceFocus();
				return false;
			}else{
				score_value = NumberFormat.getInstance().format(evaluationFactor.getFactorScore().subtract(dValue)); // 分数
			
				ConfirmDialog confirmDialog=new ConfirmDialog(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_canOnlySetScore, score_value), null);
				confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
				
				if(evaluationFactor.getParentId() == null) {
					confirmDialog.setTips("提示：评标总分超过100分！");
					confirmDialog.setTipsColor(SWTResourceManager.getColor(255, 0, 0));
				}
				
				confirmDialog.open();
				factor_score_text.setText(score_value);
				factor_score_text.forceFocus();
				return false;
			}
		}
		
		// 当前因素分数不得小于子因素总分
		if(evaluationFactor.getId()!=null){
			evaluationFactorList= evaluationFactorService.findTenderAndParentId(tenderProject.getId(),evaluationFactor.getId(), null);// 所有子因素
			totalScore=BigDecimal.ZERO;
			if(CollectionUtils.isNotNull(evaluationFactorList)){
				for(EvaluationFactor queryEvaluationFactor:evaluationFactorList){
					if(queryEvaluationFactor.getFactorWeight()!=null){
						totalScore=BigDecimalUtils.add(totalScore, BigDecimalUtils.div(BigDecimalUtils.mul(queryEvaluationFactor.getFactorScore(), queryEvaluationFactor.getFactorWeight()), new BigDecimal(100)));
					}else{
						totalScore = BigDecimalUtils.add(totalScore, queryEvaluationFactor.getFactorScore());
					}
				}
				// curFactor is the same object as evaluationFactor at the only call site, in
				// saveEvaluationFactorAction.
				dValue= totalScore.subtract(curFactor.getFactorScore());
				if(dValue.compareTo(BigDecimal.ZERO) > 0){
					String score_value = NumberFormat.getInstance().format(totalScore);
					ConfirmDialog confirmDialog = new ConfirmDialog(getShell(), Messages.Dialog_warmTips, Messages.Tips_lessThanChildLevalScore, null);
					confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
					confirmDialog.open();
					
					factor_score_text.setText(score_value);
					factor_score_text.forceFocus();
					return false;
					
				}
			}	
		}
		
		return true;
	}
	
	/**
	 * 添加下拉选项
	 */
	private void addObjectiveScoreAction() {
		if(!addObjectiveScoreBtn.getEnabled()){
			return;
		}
		
		// A factor score must be entered first, because the dialog receives it as text along with
		// the current option list.
		final String factorScore = factor_score_text.getText().trim();
		if (StringUtils.isEmpty(factorScore)) {
			factor_score_text.setFocus();
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_pleaseEnterValidScore);
			return;
		}
		
		// Created on demand because refreshFactorInfo leaves the list null for factors without
		// stored options.
		if (objectiveItemList == null) {
			objectiveItemList = new ArrayList<ScoreItem>();
		}
		
		ScoreItemDialog dialog = new ScoreItemDialog(getShell(), factorScore, null, objectiveItemList, new CallBack() {
			@Override
			public void callBackObject(Object obj) {
				// Only a non-null returned item is appended. Its row number is the new list size,
				// and the new row is selected so edit and delete become available.
				ScoreItem item = (ScoreItem) obj;
				if (item != null) {
					objectiveItemList.add(item);
					GridItem gridItem = new GridItem(objectiveItemGrid, SWT.NONE);
					gridItem.setText(0, ObjectUtils.getObjString(objectiveItemList.size()));
					initObjectiveItemGridItem(gridItem, item);
					
					objectiveItemGrid.setSelection(new GridItem[]{gridItem});
					getSelectObjectiveItem();
				}
			}
		});
		dialog.setTitle(Messages.Title_dropDownOptions);
		dialog.open();
	}
	
	/**
	 * 删除下拉选项
	 */
	private void delObjectiveScoreAction(){
		if(!delObjectiveScoreBtn.getEnabled()){
			return;
		}
		
		// selectObjectItem is non-null here, because the delete link is enabled only while an
		// option is selected.
		if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, 
				MessageFormat.format(Messages.Tips_deleteObj, selectObjectItem.getScore()))) {
			// Removes the item from the list and its row from the grid, then selects one of the
			// remaining rows and renumbers column 0 from 1 so the numbers stay consecutive.
			objectiveItemList.remove(selectObjectItem);
			GridItem gridItem = objectiveItemGrid.getSelection()[0];
			gridItem.dispose();
			int selectIndex=objectiveItemGrid.getSelectionIndex();
			if (objectiveItemGrid.getItemCount() > 0) {
				if(selectIndex<=objectiveItemGrid.getItemCount()){
					objectiveItemGrid.setSelection(objectiveItemGrid.getItemCount()-1);
				}else{
					objectiveItemGrid.setSelection(selectIndex);
				}
				selectIndex=1;
				for (GridItem item : objectiveItemGrid.getItems()) {
					item.setText(0, ObjectUtils.getObjString(selectIndex++));
				}
			}
			getSelectObjectiveItem();
		}
	}
	
	/**
	 * 修改下拉选项
	 */
	private void updateObjectiveScoreAction() {
		if(!updateObjectiveScoreBtn.getEnabled()){
			return;
		}
		
		// Passes the selected option to the dialog. This callback rewrites only the selected grid
		// row from the returned item and does not touch objectiveItemList.
		ScoreItemDialog dialog = new ScoreItemDialog(getShell(), factor_score_text.getText().trim(), selectObjectItem, objectiveItemList, new CallBack() {
			@Override
			public void callBackObject(Object obj) {
				ScoreItem item = (ScoreItem) obj;
				if (item != null) {
					GridItem gridItem = objectiveItemGrid.getSelection()[0];
					initObjectiveItemGridItem(gridItem, item);
					getSelectObjectiveItem();
				}
			}
		});
		dialog.setTitle(Messages.Title_dropDownOptions);
		dialog.setOperator(1088);
		dialog.open();
	}

	/**
	 * 是否在评分计算阶段，是则不能编辑评审因素
	 */
	private boolean isInEvaluationProgress(){
		// Queries the stage on every call instead of relying on the value cached at init, and
		// shows the blocking message itself, so callers only need to return.
		isInEvaluationProgress = tenderProjectService.isInProgress(tenderProject.getId(), "05");
		if(isInEvaluationProgress){
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredScoreEvaluation);
		}
		
		return isInEvaluationProgress;
	}
	
	/**
	 * Looks up the evaluation step linked to the factor. No step means editing is allowed; step
	 * status "01" or "02" blocks it and shows the same message as the stage check.
	 */
	private boolean isInEvaluationStepProgress(String factorId){
		if(evaluationStepService == null) {
			evaluationStepService = new EvaluationStepService();
		}
		EvaluationStep evaluatoinNode = evaluationStepService.getEvaluationStepByFactor(tenderProject.getId(),factorId);
		if(evaluatoinNode == null) {
			return false;
		}
		
		if(ObjectUtils.equals(evaluatoinNode.getStepStatus(), "01")
				|| ObjectUtils.equals(evaluatoinNode.getStepStatus(), "02")) {//启动
				MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredScoreEvaluation);
				return true;
		}
		
		return false;
	}
	
	/**
	 * An empty override, so SWT's subclass check does not reject this subclass of Composite.
	 */
	@Override
	protected void checkSubclass() {
	}
}
