/*
 * Builds a two-pane editor for a tender project's evaluation factors of type "00": a tree grid
 * with move, add and delete links on the left, and on the right a scrolling form with a save
 * button. refreshFactorTree fetches the factors on a background thread and rebuilds the grid on
 * the UI thread, storing each EvaluationFactor on its item under the key "evaluationFactor". A
 * selection then runs selectionFactorAction, which sets the buttons and copies the factor into the
 * form and into curFactor. The add actions put an unsaved factor into curFactor, and
 * saveEvaluationFactorAction writes the form back into curFactor, persists it and reloads the
 * tree. curFactor is the state that selection, add, save, move and the cascade handlers all share.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.enumeration.EvaluationFactorEnum;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.EMenu;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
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
 * 符合性评价条件管理界面
 */
public class ComplianceFactorsComposite extends Composite{
	private BigButton save_btn;
	private Grid factors_grid;
	private GridColumn gridColumn;
	private Text factor_name_text;
	private Text factor_memo_text;
	private ELink add_btn;
	private ELink add_sub_btn;
	private ELink del_btn;
	/**
	 * Owns the two tree images loaded in init; the dispose listener registered in the constructor
	 * releases them when this composite goes away.
	 */
	private ImageResolver imageResolver=new ImageResolver();	
	/**
	 * Icon for rows that have child rows; menuImage is the icon for leaf rows. Both
	 * initChildGridItem and moveSubResourceItem choose between them by child count.
	 */
	private Image menuOpenImage;
	private Image menuImage;
	/**
	 * Holds the consistency-check radios, whose data values are "01" and "00"; save and
	 * changeObjective read the checked value with WidgetUtils.getRadioVal.
	 */
	private Composite kgxParentComposite;
	
	/**
	 * The factor that the form edits. It is the same object stored on the selected grid item, or a
	 * new one with an empty id after an add action, which is what makes the next save an insert.
	 */
	private EvaluationFactor curFactor;      //当前选中的评价因子
	private TenderProjectEntity tenderProject;    //当前招标项目
	
	private ScrolledComposite scrolledComposite;
	private Composite scroContentComposite;
	private Composite composite_1;
	private Composite composite_3;
	private ELink download_btn;
	private ELink up_btn;
	private Label label_4;
	/**
	 * Set to true only in checkEvaluationStepAfterChangeFactor and never set back to false, so
	 * once it is true every later factor change shows the reset tip.
	 */
	private boolean isExistEvaluationStep=false;
	private Label label_6;
	private Label label_8;
	private Text compliance_content_text;
	private Composite composite_4;
	private Composite composite_6;
	private Composite composite_7;
	private Composite composite_8;	
	private Label evalBidTypeTitle;
	/**
	 * Shown only while curFactor has no parent id; refreshFactorInfo hides it and excludes it from
	 * the layout for child factors.
	 */
	private Combo evalBidTypeCombo;
	private Composite factorComposite;
	private Label clauseTypeLabel;
	private Composite clauseTypeComposite;
	private Label clauseTypeDescLabel;
	private Menu menu;   //权限菜单
	
	private TenderProjectService tenderProjectService;
	private EvaluationFactorService evaluationFactorService;
	/**
	 * Created lazily by isInEvaluationStepProgress or checkEvaluationStepAfterChangeFactor,
	 * whichever runs first.
	 */
	private EvaluationStepService evaluationStepService;
	private Action projectAction;
	/**
	 * Each link (and the save row) is registered here under a function code; init passes the
	 * project's menu to initFunctionAuthority after all of them are registered.
	 */
	private MenuFunctionUtils menuFunctionUtils=new MenuFunctionUtils();

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public ComplianceFactorsComposite(Composite parent, Action projectAction, int style) {
		// Builds every widget first and calls init last, because init fills the combo and the grid
		// that must already exist.
		super(parent, style);
		LogUtils.logClass(ComplianceFactorsComposite.class);
		GridLayout gridLayout=new GridLayout(2,false);
		gridLayout.verticalSpacing=0;
		gridLayout.horizontalSpacing=10;
		gridLayout.marginHeight=0;
		gridLayout.marginWidth=0;
		setLayout(gridLayout);
		// The images loaded through imageResolver are disposed together with this composite; the
		// toggle images come from the shared resolver instead and are not released here.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				imageResolver.disposite();
			}
		});
		this.projectAction=projectAction;		
		
		// Left pane, 300 pixels wide, which holds the toolbar and the factor grid.
		composite_1 = new Composite(this, SWT.NONE);
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_composite_1.widthHint = 300;
		composite_1.setLayoutData(gd_composite_1);
		GridLayout gl_composite_1 = new GridLayout(1, false);
		gl_composite_1.verticalSpacing = 0;
		gl_composite_1.marginHeight = 0;
		gl_composite_1.marginWidth = 0;
		composite_1.setLayout(gl_composite_1);
		
		composite_8 = new Composite(composite_1, SWT.NONE);
		composite_8.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_8 = new GridLayout(1, false);
		gl_composite_8.verticalSpacing = 1;
		gl_composite_8.marginHeight = 1;
		gl_composite_8.marginWidth = 1;
		composite_8.setLayout(gl_composite_8);
		// The one-pixel margins and spacing let this background colour show through as a border
		// around and between the toolbar and the grid.
		composite_8.setBackground(ColorConstants.BORDER_LINE_COLOR);
		
		composite_3 = new Composite(composite_8, SWT.NONE);
		composite_3.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_3.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Five columns, one for each link created below.
		composite_3.setLayout(new GridLayout(5, false));
		
		up_btn = new ELink(composite_3, SWT.NONE);
		// Only the up link grabs the spare width, and it is right-aligned, so all five links end
		// up packed against the right edge.
		up_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		up_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/up.png"));
		up_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// -1 means up; moveFactorAction treats 1 as down.
				moveFactorAction(-1);
			}
		});
		up_btn.setText(Messages.Button_moveUp);
		
		download_btn = new ELink(composite_3, SWT.NONE);
		download_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		download_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/down.png"));
		download_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				moveFactorAction(1);
			}
		});
		download_btn.setText(Messages.Button_moveDown);
		
		add_btn = new ELink(composite_3, SWT.NONE);		
		add_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
		add_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addFctorAction();
			}
		});
		add_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		add_btn.setText(Messages.Button_add);
		add_btn.setToolTipText(Messages.Button_addSibling);
		// Registers the link under the "ADD" function code so that initFunctionAuthority can apply
		// the menu's authority to it.
		menuFunctionUtils.addFunction(add_btn,"ADD");
		
		add_sub_btn = new ELink(composite_3, SWT.NONE);		
		add_sub_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add_sub.png"));			
		add_sub_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				addSubFctorAction();
			}
		});
		add_sub_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		add_sub_btn.setText(Messages.Button_add);
		add_sub_btn.setToolTipText(Messages.Button_addChildSibling);
		menuFunctionUtils.addFunction(add_sub_btn,"ADD_SUB");
		
		del_btn = new ELink(composite_3, SWT.NONE);		
		del_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		del_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				delFactorAction();
			}
		});
		del_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		del_btn.setText(Messages.Button_delete);
		menuFunctionUtils.addFunction(del_btn,"DELETE");
		
		composite_7 = new Composite(composite_8, SWT.NONE);
		composite_7.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite_7 = new GridLayout(1, false);
		gl_composite_7.marginHeight = 0;
		gl_composite_7.marginWidth = 0;
		composite_7.setLayout(gl_composite_7);
		// Tree grid of factors; init turns its single column into a tree column.
		factors_grid = new Grid(composite_7, SWT.V_SCROLL);
		factors_grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		gridColumn = new GridColumn(factors_grid, SWT.NONE);
		gridColumn.setText(Messages.Factor_compliance);
		gridColumn.setWidth(200);
		
		Composite composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Right pane scrolls vertically once its content is taller than the visible area; the
		// minimum size is set after all content is built.
		scrolledComposite = new ScrolledComposite(composite, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
		scroContentComposite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_scroContentComposite = new GridLayout(1, false);
		gl_scroContentComposite.verticalSpacing = 0;
		gl_scroContentComposite.marginHeight = 0;
		gl_scroContentComposite.marginWidth = 0;
		scroContentComposite.setLayout(gl_scroContentComposite);
		
		factorComposite = new Composite(scroContentComposite, SWT.NONE);
		GridData gc_factorComposite=new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Height and width hints keep a minimum form size that the scrolled composite uses for its
		// scroll range.
		gc_factorComposite.heightHint=200;
		gc_factorComposite.widthHint=300;
		factorComposite.setLayoutData(gc_factorComposite);
		GridLayout gl_composite_5 = new GridLayout(2, false);
		gl_composite_5.marginWidth = 10;
		gl_composite_5.verticalSpacing = 20;
		gl_composite_5.marginTop = 5;
		factorComposite.setLayout(gl_composite_5);
		
		Label label = new Label(factorComposite, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(Messages.FactorName+"：");
		
		composite_6 = new Composite(factorComposite, SWT.NONE);
		composite_6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		GridLayout gl_composite_6 = new GridLayout(1, false);
		gl_composite_6.verticalSpacing = 0;
		gl_composite_6.horizontalSpacing = 0;
		gl_composite_6.marginHeight = 0;
		gl_composite_6.marginWidth = 0;
		composite_6.setLayout(gl_composite_6);
		
		factor_name_text = new Text(composite_6, SWT.MULTI|SWT.WRAP);
		factor_name_text.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		factor_name_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// Caps the factor name at 500 characters.
		factor_name_text.setTextLimit(500);
		ESepator label_sep2=new ESepator(composite_6,SWT.HORIZONTAL);
		label_sep2.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		label_sep2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		clauseTypeLabel = new Label(factorComposite, SWT.NONE);
		clauseTypeLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		clauseTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		clauseTypeLabel.setText(Messages.ClauseType+"：");
		
		clauseTypeComposite = new Composite(factorComposite, SWT.NONE);
		GridData gd_clauseTypeComposite = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_clauseTypeComposite.widthHint = 300;
		clauseTypeComposite.setLayoutData(gd_clauseTypeComposite);
		GridLayout gl_clauseTypeComposite = new GridLayout(2, false);
		gl_clauseTypeComposite.verticalSpacing = 0;
		gl_clauseTypeComposite.horizontalSpacing = 0;
		gl_clauseTypeComposite.marginHeight = 0;
		gl_clauseTypeComposite.marginWidth = 0;
		clauseTypeComposite.setLayout(gl_clauseTypeComposite);
		
		// Clause-type radio with data "01". Its handler runs on mouse up, and changeClauseType
		// only acts when the selected row has children; for leaves the value is picked up at save.
		Button clauseTypeStar = new Button(clauseTypeComposite, SWT.RADIO);
		clauseTypeStar.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				changeClauseType("01");
			}
		});
		clauseTypeStar.setData("01");
		clauseTypeStar.setText(Messages.ClauseTypeStar);
		// Default clause type for a blank form before refreshFactorInfo sets the radios from the
		// factor.
		clauseTypeStar.setSelection(true);
		
		clauseTypeDescLabel = new Label(clauseTypeComposite, SWT.WRAP);
		clauseTypeDescLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		clauseTypeDescLabel.setText(Messages.ClauseTypeStar+"："+Messages.Tips_clauseTypeStar);
		clauseTypeDescLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		clauseTypeDescLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		
		Button clauseTypeDeviate = new Button(clauseTypeComposite, SWT.RADIO);
		clauseTypeDeviate.setData("02");
		clauseTypeDeviate.setText(Messages.ClauseTypeDeviate);
		clauseTypeDeviate.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				changeClauseType("02");
			}
		});
		
		Label clauseTypeDeviateLabel = new Label(clauseTypeComposite, SWT.WRAP);
		clauseTypeDeviateLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		clauseTypeDeviateLabel.setText(Messages.ClauseTypeDeviate+"："+Messages.Tips_clauseTypeDeviate);
		clauseTypeDeviateLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		clauseTypeDeviateLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		
		label_8 = new Label(factorComposite, SWT.NONE);
		label_8.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_8.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_8.setText(Messages.EvalOptions+"：");
		
		composite_4 = new Composite(factorComposite, SWT.NONE);
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_4 = new GridLayout(2, false);
		gl_composite_4.verticalSpacing = 0;
		gl_composite_4.horizontalSpacing = 5;
		gl_composite_4.marginHeight = 0;
		gl_composite_4.marginWidth = 0;
		composite_4.setLayout(gl_composite_4);
		
		// Holds the evaluation options, capped at 10 characters; save accepts it only when empty
		// or when it is exactly two parts separated by a comma.
		compliance_content_text = new Text(composite_4, SWT.NONE);
		GridData gd_evalContentText = new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1);
		gd_evalContentText.widthHint = 100;
		compliance_content_text.setLayoutData(gd_evalContentText);
		compliance_content_text.setTextLimit(10);
		
		Label label_2 = new Label(composite_4, SWT.WRAP);
		// The example tip spans two rows so that it sits beside both the text field and the
		// separator under it.
		label_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 2));
		label_2.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_2.setText(Messages.Tips_evalOptionsEg);
		
		ESepator label_sep7=new ESepator(composite_4,SWT.HORIZONTAL);
		label_sep7.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		label_sep7.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		evalBidTypeTitle = new Label(factorComposite, SWT.NONE);
		evalBidTypeTitle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		evalBidTypeTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		evalBidTypeTitle.setText(Messages.EvalType+"：");
		
		// Read-only, so the user can only pick one of the four entries that init adds.
		evalBidTypeCombo = new Combo(factorComposite, SWT.READ_ONLY);
		GridData gd_combo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_combo.widthHint = 100;
		evalBidTypeCombo.setLayoutData(gd_combo);
		
		label_6 = new Label(factorComposite, SWT.NONE);
		label_6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_6.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_6.setText(Messages.ConsistencyCheck+"：");
		
		// Three columns: the Yes ("01") and No ("00") radios and a wrapping tip label.
		kgxParentComposite = new Composite(factorComposite, SWT.NONE);
		kgxParentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_kgxParentComposite = new GridLayout(3, false);
		gl_kgxParentComposite.marginHeight=0;
		kgxParentComposite.setLayout(gl_kgxParentComposite);
		
		Button button_1 = new Button(kgxParentComposite, SWT.RADIO);
		button_1.setData("01");
		button_1.setText(Messages.Yes);
		button_1.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				changeObjective("01");
			}
		});
		
		Button button_2 = new Button(kgxParentComposite, SWT.RADIO);
		button_2.setData("00");
		// "No" ("00") is the default, which matches the objective value that new factors are
		// given.
		button_2.setSelection(true);
		button_2.setText(Messages.No);
		button_2.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				changeObjective("00");
			}
		});
		
		label_4 = new Label(kgxParentComposite, SWT.WRAP);
		label_4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label_4.setText(Messages.Tips_consistencyCheck);
		label_4.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_GRAY));
		label_4.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		
		Label label_1 = new Label(factorComposite, SWT.NONE);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		label_1.setText(Messages.EvalExplain+"：");
		
		factor_memo_text = new Text(factorComposite, SWT.BORDER|SWT.V_SCROLL|SWT.WRAP);
		GridData gd_factorMemoText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_factorMemoText.widthHint = 200;
		gd_factorMemoText.heightHint = 100;
		factor_memo_text.setLayoutData(gd_factorMemoText);
		factor_memo_text.setTextLimit(1000);
		
		// Save row; the composite rather than the button is registered under "SAVE".
		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_composite_2 = new GridLayout(1, false);		
		composite_2.setLayout(gl_composite_2);
		
		save_btn = new BigButton(composite_2, SWT.NONE);
		save_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				saveEvaluationFactorAction();
			}
		});
		save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		save_btn.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
		save_btn.setText(Messages.Button_save);
		menuFunctionUtils.addFunction(composite_2, "SAVE");
		
		// The minimum size is computed once, after every child exists, so the scrollbar appears
		// whenever the pane is shorter than the full form.
		scrolledComposite.setContent(scroContentComposite);
		scrolledComposite.setMinSize(scroContentComposite.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		
		// Only these two services are created here; evaluationStepService is created on first use.
		tenderProjectService=new TenderProjectService();
		evaluationFactorService=new EvaluationFactorService();
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		// Takes the project and the permission menu from the action; every later service call uses
		// tenderProject's id.
		tenderProject = projectAction.getTenderProject();
		menu=projectAction.getMenu();
		factors_grid.setItemHeight(Constants.ROW_HIGHT);
		factors_grid.setLinesVisible(false);
		gridColumn.setShowTreeTogglePic(true);
		// Toggle images come from the shared resolver instance, while the row icons below are
		// loaded through this composite's own resolver.
		gridColumn.setTreeTogglePic(ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_expend.png"), ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_close.png"));
		gridColumn.setTree(true);
		menuOpenImage = imageResolver.loadImage("com.gx.obe.common.icons","icons/tree_parent.png");
		menuImage = imageResolver.loadImage("com.gx.obe.common.icons","icons/tree_item.png");
		
		// Each entry at index i gets its code stored on the combo under the key of that index as a
		// string, for example key "1" holds "01" for the entry added at index 1.
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("00"), 0);
		evalBidTypeCombo.setData("0", "00");
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("01"), 1);
		evalBidTypeCombo.setData("1", "01");
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("02"), 2);
		evalBidTypeCombo.setData("2", "02");
		evalBidTypeCombo.add(EvaluationFactorEnum.getEvalBidTypeCN("03"), 3);
		evalBidTypeCombo.setData("3", "03");
		// Asks the service on a background thread whether the project is in progress for stage
		// "04", then disables the bid type combo on the UI thread. The disposed check covers the
		// composite closing before the answer arrives.
		new SyncThread("获取项目进度",new SyncThread.Runnable() {
			public void run() {
				if(tenderProjectService.isInProgress(tenderProject.getId(),"04")){
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							if(evalBidTypeCombo.isDisposed()){
								return ;
							}
							evalBidTypeCombo.setEnabled(false);
						}
					});		
				}
			}
		}).start();
		
		// A null id means no row is preselected, so the refresh falls back to the first row.
		refreshFactorTree(null);
		// A left click updates the buttons and the form for the clicked row; a right click opens
		// the context menu built from the same links.
		factors_grid.addListener(SWT.Selection, new GridSelectionListener() {
			public void leftMouseButtonDown(GridItem item) {
				selectionFactorAction();
			}

			public void rightMouseButtonDown(GridItem item) {
				mouseRightClickAction();
			}
			
		});
		
		// The nested checks reduce to one case: only remote status "01" makes the three links
		// visible, and any other status leaves their visibility unchanged.
		if(!"02".equals(tenderProject.getRemoteStatus())){
			if("01".equals(tenderProject.getRemoteStatus())){
				WidgetUtils.setControlVisible(add_btn, true);
				WidgetUtils.setControlVisible(add_sub_btn, true);
				WidgetUtils.setControlVisible(del_btn, true);
			}			
			
		}
		// Runs after every control has been registered, so the menu's authority reaches all of
		// them.
		menuFunctionUtils.initFunctionAuthority(menu);
	}
	
	/**
	 * 刷新评价因子树
	 * @param factorId ：选中的评价因子ID
	 */
	public void refreshFactorTree(final String factorId){
		// Clears the grid at once on the UI thread; rows reappear only when the background load
		// finishes, so the grid is empty in the meantime.
		factors_grid.removeAll();
		new SyncThread("加载符合性指标",new SyncThread.Runnable() {
			public void run() {						
				// Runs off the UI thread and fetches the whole factor tree of type "00"; each
				// returned factor is a root whose children are nested in getChildFactorList.
				final List<EvaluationFactor> evaluationFactorList=evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(),"00");
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						// The composite may have been disposed while the load ran, and touching
						// the grid then would throw.
						if(factors_grid.isDisposed()){
							return ;
						}																	
						if(evaluationFactorList!=null && evaluationFactorList.size()>0){
							// Each top-level factor becomes a root row, and initChildGridItem
							// builds its whole subtree depth-first.
							for(EvaluationFactor factor:evaluationFactorList){
								GridItem gridItem=new GridItem(factors_grid, SWT.NONE);
								initChildGridItem(factor, gridItem, factorId);
							}
						}
						
						if(factors_grid.isDisposed()){
							return ;
						}
						// When factorId was null or matched no row, the first row is selected;
						// with an empty list nothing is selected.
						if(factors_grid.getSelectionCount()==0 && factors_grid.getItemCount()>0){
							factors_grid.select(0);
						}
						// Runs even when the list is empty; the selection is then null, so the
						// form is reset to a blank factor.
						selectionFactorAction();
						
						Rectangle rectangle=factors_grid.getBounds();
						factors_grid.scroll(0, 0, 0, 0,rectangle.width,rectangle.height, true);
						// Puts the selected row about five rows below the top of the view; for
						// example, with the selection at row 12 the scrollbar is set to 7.
						// Notifying the scrollbar's listeners makes the grid redraw at the new
						// offset.
						factors_grid.getVerticalBar().setSelection(factors_grid.getSelectionIndex()-5);
						factors_grid.getVerticalBar().notifyListeners(SWT.Selection, null);
					}
				});
			}
		}).start();			
	}
	
	/**
	 * 初始化grid子级
	 * @param factor
	 * @param parentGridItem
	 * @param selectId
	 */
	private void initChildGridItem(EvaluationFactor factor,GridItem parentGridItem,String selectId){		
		// Children are created before this row's own text is set, so a parent's image and
		// expansion depend on whether it has children. Every parent is left expanded.
		if(factor.getChildFactorList()!=null && factor.getChildFactorList().size()>0){
			for(EvaluationFactor childFactor:factor.getChildFactorList()){
				GridItem gridItem=new GridItem(parentGridItem,SWT.NONE);
				initChildGridItem(childFactor, gridItem, selectId);
			}
			parentGridItem.setExpanded(true);
			parentGridItem.setImage(0,menuOpenImage);		
		}else{
			parentGridItem.setImage(0,menuImage);
		}		
		setFactorItemContent(factor,parentGridItem,false);
		// The tooltip repeats the row text, which helps with names wider than the 200-pixel
		// column.
		parentGridItem.setToolTipText(0, parentGridItem.getText());
		// Selecting here during the build puts the selection on the row whose factor id matches,
		// at any depth.
		if(selectId!=null && selectId.equals(factor.getId())){
			factors_grid.setSelection(new GridItem[]{parentGridItem});
		}
	}

	/**
	 * 选择评价因子按钮点击事件
	 */	
	private void selectionFactorAction(){
		// Button rules: add is always enabled; add-sub needs a selection whose containId is empty;
		// delete needs a selection with no child rows. With nothing selected, add-sub and delete
		// are disabled and the form becomes blank.
		EvaluationFactor factor=getSelectionEvaluationFactor();
		add_btn.setEnabled(true);
		add_sub_btn.setEnabled(false);
		kgxParentComposite.setEnabled(true);	
		if(factor!=null){
			add_sub_btn.setEnabled(true);
			del_btn.setEnabled(true);
			if(factors_grid.getSelectionCount()>0 && factors_grid.getSelection()[0].getItemCount()>0 ){
				del_btn.setEnabled(false);
			}		
			if(factor.getContainId()!=null && !"".equals(factor.getContainId())){
				add_sub_btn.setEnabled(false);
			}					
		}else{
			del_btn.setEnabled(false);
		}
		// Button states are set before the form is filled; refreshFactorInfo also replaces
		// curFactor.
		refreshFactorTreeBtn();
		refreshFactorInfo(factor);
	}
	
	/**
	 * 刷新评价因子信息
	 * @param factor
	 */
	private void refreshFactorInfo(EvaluationFactor factor){
		// With no selection the form edits a new blank factor with objective "00", so a save then
		// creates a root factor.
		if(factor==null){
			factor=new EvaluationFactor();
			factor.setObjective("00");
		}
		// curFactor is the very object stored on the grid item, so edits made to it also change
		// the row's data.
		curFactor=factor;
		factor_name_text.forceFocus();
		factor_name_text.setText(ObjectUtils.getObjString(factor.getFactorName()));		
		factor_memo_text.setText(ObjectUtils.getObjString(factor.getMemo()));
		compliance_content_text.setText(ObjectUtils.getObjString(factor.getEvalContent()));
		// Any objective other than "01", including null or empty, becomes "00". Because factor and
		// curFactor are the same object here, the radio update below sees the normalized value.
		if(!StringUtils.isNotEmpty(factor.getObjective()) || !factor.getObjective().equals("01")){
			curFactor.setObjective("00");
		}
		WidgetUtils.setRadioChecked(kgxParentComposite,factor.getObjective());
		WidgetUtils.setRadioChecked(clauseTypeComposite,factor.getClauseType());
		// Bid type applies only to root factors (null parent id). exclude drops the hidden widgets
		// from the grid layout, and the layout call at the end reflows the form.
		evalBidTypeTitle.setVisible(curFactor.getParentId()==null);
		((GridData)evalBidTypeTitle.getLayoutData()).exclude=curFactor.getParentId()!=null;
		evalBidTypeCombo.setVisible(curFactor.getParentId()==null);
		((GridData)evalBidTypeCombo.getLayoutData()).exclude=curFactor.getParentId()!=null;
		// Index 0 is the default; for a root factor, setComboSelection then selects the entry that
		// matches the factor's bid type.
		evalBidTypeCombo.select(0);
		if(evalBidTypeCombo.getVisible()){
			WidgetUtils.setComboSelection(evalBidTypeCombo,curFactor.getEvalBidType());
		}
		factorComposite.layout();
	}

	/**
	 * 增加评价因子按钮点击事件（邻居）
	 */
	private void addFctorAction(){
		// Calls the service on the UI thread and shows the notice itself when the project is
		// already in progress.
		if(isInEvaluationProgress()){
			return;
		}
		if(add_btn.getEnabled()){
			// The new sibling takes the selected factor's parent id, or stays a root factor when
			// nothing is selected. It is only shown in the form; nothing is stored and the grid
			// selection stays as it was until save.
			EvaluationFactor newFactor=new EvaluationFactor();
			newFactor.setObjective("00");
			EvaluationFactor selectFactor=getSelectionEvaluationFactor();
			if(selectFactor!=null){
				newFactor.setParentId(selectFactor.getParentId());
			}
			refreshFactorInfo(newFactor);
		}
	}
	
	/**
	 * 增加下级评价因子按钮点击事件(儿子)
	 */
	private void addSubFctorAction(){
		if(isInEvaluationProgress()){
			return;
		}
		// A child needs a selected parent. It inherits the parent's bid type and clause type and
		// takes the parent's id as its parent id, so the bid type combo is hidden for it.
		EvaluationFactor selectFactor=getSelectionEvaluationFactor();
		if(add_sub_btn.isDisposed()){
			return ;
		}
		if(add_sub_btn.getEnabled() && selectFactor!=null){
			EvaluationFactor newFactor=new EvaluationFactor();
			newFactor.setObjective("00");
			newFactor.setEvalBidType(selectFactor.getEvalBidType());
			newFactor.setClauseType(selectFactor.getClauseType());
			newFactor.setParentId(selectFactor.getId());
			refreshFactorInfo(newFactor);
		}
	}
	
	/**
	 * 条款类型改变
	 * @param clauseType
	 */
	private void changeClauseType(String clauseType){
		// Only a selected row that has children triggers the cascade. By the time mouse-up runs,
		// the clicked radio is already checked, so the value read below is the new clause type.
		if(factors_grid.getSelectionCount()>0 && factors_grid.getSelection()[0].getItemCount()>0){
			if(MessageDialog.openConfirm(getShell(),Messages.Dialog_warmTips,Messages.Tips_applyToAllChildSiblingFactor,new String[]{Messages.Button_confirm,Messages.Button_cancel})){
				String clauseTypeValue=ObjectUtils.getObjString(WidgetUtils.getRadioVal(clauseTypeComposite));
				List<EvaluationFactor> childFactorLis = new ArrayList<EvaluationFactor>();
				// Sets the value on curFactor and every descendant in memory, then writes only the
				// id and clauseType fields of the collected list in one batch.
				setSubChildFactorProperty(childFactorLis, "clauseType", clauseTypeValue, curFactor);
				if(evaluationFactorService.batchUpdateProperty(childFactorLis,new String[]{"id","clauseType"})){
					MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
					// Reloads the tree and keeps the same factor selected.
					refreshFactorTree(curFactor.getId());
				}else{
					MessageDialog.openError(getShell(), Messages.Tips_operateFail);
				}
			}
		}
	}

	/**
	 * 改变是否客观点击事件
	 * @param objective
	 */
	private void changeObjective(String objective){
		// Same flow as changeClauseType, applied to the objective field and the consistency-check
		// radios.
		if(factors_grid.getSelectionCount()>0 && factors_grid.getSelection()[0].getItemCount()>0){
			if(MessageDialog.openConfirm(getShell(),Messages.Dialog_warmTips,Messages.Tips_applyToAllChildSiblingFactor,new String[]{Messages.Button_confirm,Messages.Button_cancel})){
				String objectValue=ObjectUtils.getObjString(WidgetUtils.getRadioVal(kgxParentComposite));
				List<EvaluationFactor> childFactorLis=new ArrayList<EvaluationFactor>();
				setSubChildFactorProperty(childFactorLis,"objective",objectValue,curFactor);
				if(evaluationFactorService.batchUpdateProperty(childFactorLis,new String[]{"id","objective"})){
					MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
					refreshFactorTree(curFactor.getId());
				}else {
					MessageDialog.openError(getShell(), Messages.Tips_operateFail);
				}
			}
		}
	}
	
	/**
	 * 批量更新子级(包含孙子级)评价因子属性
	 * @param childFactorLis
	 * @param property
	 * @param value
	 * @param evalFactor
	 */
	private void setSubChildFactorProperty(List<EvaluationFactor> childFactorLis,String property,String value,EvaluationFactor evalFactor){
		// Updates the factor and each descendant in place and appends them to childFactorLis. Any
		// property name other than "objective" updates clauseType.
		List<EvaluationFactor> curChildFactorLis=evalFactor.getChildFactorList();
		if("objective".equals(property)){
			evalFactor.setObjective(value);
		}else{
			evalFactor.setClauseType(value);
		}
		childFactorLis.add(evalFactor);
		if(curChildFactorLis!=null && curChildFactorLis.size()>0){
			for(EvaluationFactor childFactor:curChildFactorLis){
				if("objective".equals(property)){
					childFactor.setObjective(value);
				}else{
					childFactor.setClauseType(value);
				}
				childFactorLis.add(childFactor);
				// The recursion goes only into children that have children of their own; leaf
				// children are handled directly by this loop.
				if(childFactor.getChildFactorList()!=null && childFactor.getChildFactorList().size()>0){
					setSubChildFactorProperty(childFactorLis, property, value,childFactor);
				}
			}
		}
	}
		
	/**
	 * 树鼠标右击事件
	 */
	private void mouseRightClickAction(){
		// A new menu is built on every right click and reuses the toolbar links as its items, so
		// their enabled state and handlers apply in the menu as well.
		EMenu gmenu=new EMenu(getShell());
		gmenu.addMenuItem(up_btn);
		gmenu.addMenuItem(download_btn);
		gmenu.addSeparator();
		gmenu.addMenuItem(add_btn);
		gmenu.addMenuItem(add_sub_btn);
		gmenu.addMenuItem(del_btn);
		// The delete-all item appears only with authority "01" for "DELETE_ALL", and it is enabled
		// only while the grid holds more than one row.
		if("01".equals(menuFunctionUtils.getAuthority("DELETE_ALL"))){
			gmenu.addMenuItem(Messages.Button_deleteAll, del_btn.getImage(),factors_grid.getItemCount()>1,new EMenu.ClickListener() {
				public void click() {
					delAllFactorAction();
				}
			});
		}
		gmenu.open();
	}
	
	/**
	 * 获取当前选择的评价因子
	 * @return
	 */
	private EvaluationFactor getSelectionEvaluationFactor(){
		EvaluationFactor factor=null;
		if(factors_grid.getSelectionCount()>0){
			// Only the first selected row counts; null when nothing is selected.
			factor=(EvaluationFactor) factors_grid.getSelection()[0].getData("evaluationFactor");
		}
		return factor;
	}
	
	/**
	 * 保存评价因子
	 */
	private void saveEvaluationFactorAction(){
		// The enabled check guards against mouse-up events on a disabled button.
		if(!save_btn.getEnabled()){
			return;
		}
		// An empty id means curFactor came from an add action or a blank form, so this save
		// inserts a new factor.
		final boolean isNew=StringUtils.isEmpty(curFactor.getId());
		Thread thread=new Thread(new Runnable() {
			public void run() {
				if(isNew){
					// New factors are blocked once the whole project is in progress for stage
					// "04"; existing ones are blocked only when their own evaluation step has
					// started.
					boolean isInEvaluationProgress = tenderProjectService.isInProgress(tenderProject.getId(),"04");
					if(isInEvaluationProgress){
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation(getShell(),Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
							}
						});
						return;
					}
				}else{//判断是否进入了评标流程，如果进入了则不能保存
					if(isInEvaluationStepProgress(curFactor.getId())){
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips,Messages.Tips_enteredEvaluation);
							}
						});
						return;
					}
				}					
				// Validation, copying the form into curFactor, and the save call itself all run
				// inside this UI-thread block.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {																			
						if(factor_name_text==null || factor_name_text.isDisposed()){
							return ;
						}						
						if(factor_name_text.getText().trim().length()==0){
							MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_required,Messages.FactorName));
							return ;
						}
						String evalContent=compliance_content_text.getText().trim();
						if(compliance_content_text!=null && evalContent.length()>0){
							evalContent=evalContent.replace("，", ",");
							// Full-width commas are first turned into ASCII commas. "Yes,No"
							// passes; ",No" fails because the comma is at index 0; "a,b,c" fails
							// with three parts; "Yes," fails because split drops the trailing
							// empty string and returns one part.
							if(evalContent.indexOf(",")<=0 || evalContent.split(",").length!=2){
								MessageDialog.openWarning(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_incorrectFormat,Messages.EvalOptions));								
								compliance_content_text.forceFocus();
								return ;
							}							
						}
						// An empty options field is stored as an empty string.
						curFactor.setEvalContent(evalContent);
						curFactor.setTenderId(tenderProject.getId());
						curFactor.setFactorName(factor_name_text.getText().trim());
						curFactor.setMemo(factor_memo_text.getText().trim());
						curFactor.setAuditType("00");
						curFactor.setObjective(ObjectUtils.getObjString(WidgetUtils.getRadioVal(kgxParentComposite)));
						curFactor.setClauseType(ObjectUtils.getObjString(WidgetUtils.getRadioVal(clauseTypeComposite)));
						// A sort number of 0 marks a factor that was never placed, and it goes
						// after its siblings; for example, a sibling maximum of 4 gives 5.
						if(curFactor.getSortNo()==0){
							int sortNo=evaluationFactorService.getMaxEvaluationFactorSortNo(tenderProject.getId(),"00",curFactor.getParentId());
							curFactor.setSortNo(sortNo+1);
						}
						// Hidden for child factors, which therefore keep the bid type they already
						// carry, such as the one copied from the parent by addSubFctorAction.
						if(evalBidTypeCombo.getVisible()){
							curFactor.setEvalBidType((String)WidgetUtils.getComboSelection(evalBidTypeCombo));
						}
						EvaluationFactor savedFactor=evaluationFactorService.saveOrUpdateComplianceEvaluationFactor(curFactor);
						if(savedFactor!=null){
							// The returned object replaces curFactor, so a new factor now has its
							// id, and the refresh selects it.
							curFactor=savedFactor;
							MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
							refreshFactorTree(curFactor.getId());
							// Only inserts run the evaluation-step check; updates to existing
							// factors do not.
							if(isNew){
								checkEvaluationStepAfterChangeFactor();
							}
						}else{
							MessageDialog.openError(getShell(),Messages.Dialog_warmTips, Messages.Tips_saveFail);
						}
					}
				});
			}
		});
		thread.start();
	}			
	
	/**
	 * 设置评价因子内容
	 * @param factor
	 * @param gridItem
	 * @param refresh
	 */
	private void setFactorItemContent(EvaluationFactor factor,GridItem gridItem,boolean refresh){
		// The data key "evaluationFactor" is the one every other method here uses to get a row's
		// factor.
		gridItem.setData("evaluationFactor", factor);
		gridItem.setText(0,factor.getFactorName());
		// Colour by objective and containFactor: objective "01" gives dark red with a contained
		// factor or dark green without one; otherwise a contained factor gives magenta. When
		// refresh is false the colour is left as it is; the only call in this file passes false.
		if(ObjectUtils.equals(factor.getObjective(), "01")){
			if(factor.getContainFactor()!=null){
				gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
			}else{
				gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
			}
		}else{
			if(factor.getContainFactor()!=null){
				gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_MAGENTA));
			}else if(refresh){
				gridItem.setForeground(0, null);
			}
		}
	}
	
	/**
	 * 删除评价因子按钮点击事件
	 */
	private void delFactorAction(){
		if(!del_btn.getEnabled()){
			return;
		}
		if(isInEvaluationProgress()){
			return;
		}
		// The thread does nothing but hand back to the UI thread, so the selection, the dialog and
		// the service call all run there.
		Thread thread=new Thread(new Runnable() {
			public void run() {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {									
						EvaluationFactor factor=getSelectionEvaluationFactor();
						if(factor!=null){
							if(MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteObj,ObjectUtils.getObjString(factor.getFactorName())))){
								// Flat grid index, so the row above may be the parent or the last
								// descendant of the previous sibling. At index 0 or 1 preFactorId
								// stays null and the refresh selects the first row.
								int selectIndex=factors_grid.getSelectionIndex();
								String preFactorId=null;
								if(selectIndex>1){
									EvaluationFactor preFactor=(EvaluationFactor) factors_grid.getItem(selectIndex-1).getData("evaluationFactor");
									if(preFactor!=null){
										preFactorId=preFactor.getId();
									}								
								}
								// A positive count counts as success; otherwise the grid is left
								// unchanged and no message is shown.
								int delCount=evaluationFactorService.deleteEvaluationFactor(factor);
								if(delCount>0){
									refreshFactorTree(preFactorId);
									checkEvaluationStepAfterChangeFactor();
								}
							}
						}
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * 删除全部评价因子
	 */
	private void delAllFactorAction(){
		if(isInEvaluationProgress()){
			return;
		}
		// After confirmation, deletes every type "00" factor of the project in the background and
		// then rebuilds the grid on the UI thread.
		if(MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(Messages.Tips_deleteAllObject,Messages.Factor_compliance))){
			new SyncThread(new SyncThread.Runnable() {
				public void run() {
					evaluationFactorService.delEvaluationFactorByType(tenderProject.getId(),"00");
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							if(!factors_grid.isDisposed()){
								refreshFactorTree(null);
								checkEvaluationStepAfterChangeFactor();
							}
						}
					});						
				}
			}).start();
		}
	}
	
	/**
	 * 移动评价因子按钮点击事件
	 * @param upOrDown 1:down -1:up
	 */
	private void moveFactorAction(int upOrDown){
		if(upOrDown==1 && !download_btn.getEnabled()){
			return ;
		}
		if(upOrDown==-1 && !up_btn.getEnabled()){
			return ;
		}
		// Moves the selected row by swapping the contents of two rows: text, factor data and whole
		// subtrees are exchanged, and the selection follows to the target row.
		if(factors_grid.getSelectionCount()>0){
			GridItem selectGridItem=factors_grid.getSelection()[0];
			if(selectGridItem.getData("evaluationFactor")!=null){
				EvaluationFactor selectResource=(EvaluationFactor) selectGridItem.getData("evaluationFactor");
				GridItem selectParentGridItem=selectGridItem.getParentItem();
				GridItem targetItem=null;
				// The selected row's children and expansion are captured first, because the
				// target's children are moved under the selected row before these are moved under
				// the target.
				GridItem[] tempGridItems=selectGridItem.getItems();
				boolean tempExpanded=selectGridItem.isExpanded();
				if(selectParentGridItem==null){//第一层
					int index=factors_grid.indexOf(selectGridItem);
					if(upOrDown==1){
						// For a root, the next root sits past the whole subtree in the flat index.
						// A root at 0 with two children has size 3, so the target is row 3. Moving
						// up takes the root of the row just above.
						targetItem=factors_grid.getItem(index+findNextItemIndex(selectGridItem));
					}else{
						targetItem=findRootItem(factors_grid.getItem(index+upOrDown));
					}
				}else{//下级
					int index=selectParentGridItem.indexOf(selectGridItem);
					// Inside a parent, the target is simply the neighbouring sibling.
					targetItem=selectParentGridItem.getItem(index+upOrDown);
				}
				EvaluationFactor targetResource=(EvaluationFactor) targetItem.getData("evaluationFactor");																
				selectGridItem.setText(targetItem.getText());
				selectGridItem.setData("evaluationFactor", targetItem.getData("evaluationFactor"));
				moveSubResourceItem(targetItem.getItems(),targetItem.isExpanded(),selectGridItem);
				targetItem.setText(selectResource.getFactorName());
				targetItem.setData("evaluationFactor", selectResource);
				moveSubResourceItem(tempGridItems,tempExpanded,targetItem);
				factors_grid.setSelection(new GridItem[]{targetItem});
				refreshFactorTreeBtn();
				
				// Persists the swap through the service, then swaps the two in-memory sort numbers
				// so that a later save of either factor keeps the new order.
				evaluationFactorService.changeEvaluationFactorSortNo(selectResource,targetResource);
				int targetSortNO=targetResource.getSortNo();
				targetResource.setSortNo(selectResource.getSortNo());
				selectResource.setSortNo(targetSortNO);
				// In the usual case curFactor is the moved factor itself, which already has the
				// swapped sort number.
				if(curFactor!=null){
					curFactor.setSortNo(selectResource.getSortNo());
				}				
			}
		}
	}
	
	/**
	 * 寻找节点根
	 * @param item
	 * @return
	 */
	private GridItem findRootItem(GridItem item){
		// Climbs parent links until it reaches a row with no parent, which is a root row.
		if(item.getParentItem()!=null){
			return findRootItem(item.getParentItem());
		}
		return item;
	}
	
	/**
	 * 找出该节点下一个节点索引值
	 * @param gridItem
	 * @return
	 */
	private int findNextItemIndex(GridItem gridItem){
		// Counts the row plus all of its descendants, collapsed ones included. A row with two
		// children, one of which has a child, gives 1+1+(1+1)=4, the flat-index distance to the
		// next root.
		int num=1;
		for(GridItem item:gridItem.getItems()){
			num+=findNextItemIndex(item);
		}
		return num;
	}
	
	/**
	 * 移动子级节点
	 * @param items
	 * @param isExpanded
	 * @param parentItem
	 */
	private void moveSubResourceItem(GridItem[] items,boolean isExpanded,GridItem parentItem){			
		// Recreates each child under parentItem with the same text and factor data, recursing
		// through its subtree, then disposes the original. The parent's icon and expansion follow
		// from whether anything was moved.
		if(items.length>0){
			for(GridItem item:items){
				GridItem newItem=new GridItem(parentItem,SWT.NONE);
				newItem.setText(0, item.getText());
				newItem.setData("evaluationFactor", item.getData("evaluationFactor"));
				moveSubResourceItem(item.getItems(),item.isExpanded(), newItem);
				item.dispose();
			}
			parentItem.setImage(0, menuOpenImage);
			parentItem.setExpanded(isExpanded);			
		}else{
			parentItem.setImage(0, menuImage);
		}
	}
	
	/**
	 * 刷新评价因子上下按钮
	 */
	private void refreshFactorTreeBtn(){
		// Up and down are enabled only when a neighbour exists at the same level: for child rows
		// the sibling index decides, and for root rows the flat index and subtree size decide.
		if(factors_grid.getSelectionCount()>0){
			GridItem selectGridItem=factors_grid.getSelection()[0];
			GridItem selectParentGridItem=selectGridItem.getParentItem();
			if(selectParentGridItem!=null){//下级
				if(selectParentGridItem.getItemCount()>0){
					int index=selectParentGridItem.indexOf(selectGridItem);
					if(index>0){
						up_btn.setEnabled(true);
					}else{
						up_btn.setEnabled(false);
					}
					if(index<selectParentGridItem.getItemCount()-1){
						download_btn.setEnabled(true);
					}else{
						download_btn.setEnabled(false);
					}
				}else{
					up_btn.setEnabled(false);
					download_btn.setEnabled(false);
				}
			}else{//第一层
				int index=factors_grid.indexOf(selectGridItem);
				// Down is disabled when this root's subtree reaches the last grid row, meaning no
				// root follows it.
				if(index+findNextItemIndex(selectGridItem)>=factors_grid.getItemCount()){
					download_btn.setEnabled(false);
				}else{
					download_btn.setEnabled(true);
				}
				if(index-1<0){
					up_btn.setEnabled(false);
				}else{
					up_btn.setEnabled(true);
				}
			}
		}else{
			up_btn.setEnabled(false);
			download_btn.setEnabled(false);
		}
	}
	
	/**
	 * 项目是否处于评标进度
	 * @return
	 */
	private boolean isInEvaluationProgress(){
		// Makes a service call on the caller's thread and shows the notice dialog, so callers here
		// run it on the UI thread.
		boolean isInEvaluationProgress=tenderProjectService.isInProgress(tenderProject.getId(),"04");
		if(isInEvaluationProgress){
			MessageDialog.openInformation(getShell(),Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);				
		}
		return isInEvaluationProgress;
	}
	
	/**
	 * 评价因子所在的评标环节是否已开始或已完成
	 * @param factorId
	 * @return
	 */
	private boolean isInEvaluationStepProgress(String factorId){
		// Also called from the save worker thread, which can create the service there.
		if(evaluationStepService==null){
			evaluationStepService = new EvaluationStepService();
		}
		EvaluationStep evaluatoinNode=evaluationStepService.getEvaluationStepByFactor(tenderProject.getId(),factorId);
		// True only when the factor's step exists with status "01" or "02"; no step means the
		// factor can still be saved.
		if(evaluatoinNode!=null && 
			(ObjectUtils.equals(evaluatoinNode.getStepStatus(),"01") || 
					ObjectUtils.equals(evaluatoinNode.getStepStatus(),"02"))){
			return true;
		}
		return false;
	}
	
	/**
	 * 检查评标流程问题
	 */
	private void checkEvaluationStepAfterChangeFactor(){
		// The step query runs only while the service is still null. If isInEvaluationStepProgress
		// created the service earlier, the query is skipped and the flag keeps its current value.
		if(evaluationStepService==null){
			if(evaluationStepService==null){
				evaluationStepService = new EvaluationStepService();
			}
			List<String> nodeList = evaluationStepService.getIdByTenderIdCount(tenderProject.getId());
			if(nodeList!=null && nodeList.size()>0){
				isExistEvaluationStep=true;
			}
		}
		if(isExistEvaluationStep){
			MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips,Messages.Tips_pleaseResetEvalStep);				
		}
	}
	
	/**
	 * Empty override, so no subclass check is performed for this composite.
	 */
	@Override
	protected void checkSubclass() {
	}

}
