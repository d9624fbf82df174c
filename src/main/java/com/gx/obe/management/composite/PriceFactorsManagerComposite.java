/*
 * Builds an SWT panel for maintaining a tender's price evaluation factors: a tree grid on the left
 * lists the factors loaded through EvaluationFactorService, and a scrolled form on the right edits
 * one of them. Selecting a row hands that row's EvaluationFactor to refreshFactorInfo, which
 * stores it in the shared curFactor field and fills the form. The add actions put a fresh factor
 * with no id into curFactor instead. Saving reads the form back into curFactor, checks its score
 * against siblings, parent and children, persists it and reloads the tree. The bid price link and
 * the scoring formula are edited through separate dialogs and written with partial updates. Tree
 * loading and bulk deletion run on a SyncThread and return to the UI thread through
 * Display.syncExec.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.formula.PriceParam;
import com.gx.obe.management.dialog.ApplyToOtherFactorComputerDialog;
import com.gx.obe.management.dialog.ApplyToOtherTenderPackPriceComputerDialog;
import com.gx.obe.management.dialog.PriceFormulaConfigDialog;
import com.gx.obe.management.shell.BidPriceSelectShell;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.BigDecimalUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.price.BidPrice;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BidPriceService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.utils.ActionLogUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.nebula.widgets.grid.listener.GridSelectionListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.FloatInputListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.core.widgets.ConfirmDialog;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 标段价格评标指标维护面板
 */
public class PriceFactorsManagerComposite extends Composite {

    /**
     * Name and memo inputs. Save reads both back trimmed, and the name must not be empty at that
     * point.
     */
    private Text factor_name_text;
    private Text factor_memo_text;

    /**
     * Toolbar links over the tree. The handlers of the add, sub-add, import and delete links test
     * getEnabled() before acting, and selectionFactorAction sets that state for each new
     * selection.
     */
    private ELink add_btn;
    private ELink add_sub_btn;
    private ELink import_bid_price_factor;
    private ELink del_btn;
    private BigButton save_btn;

    /**
     * Single-column tree grid. Every row carries its EvaluationFactor under the data key
     * "evaluationFactor", and getSelectionEvaluationFactor and moveEvaluationFactorAction read it
     * back from that key.
     */
    private Grid factors_grid;
    private GridColumn gridColumn;

    /**
     * Images loaded from this resolver are released by the dispose listener in the constructor.
     * menuOpenImage marks rows with children and menuImage marks leaf rows.
     */
    private ImageResolver imageResolver = new ImageResolver();
    private Image menuOpenImage;
    private Image menuImage;

    /**
     * Full score, minimum and maximum inputs. A modify listener on the score field rewrites the
     * minimum and maximum on every change, so any code that sets all three must set the score
     * first.
     */
    private Text factor_score_text;
    private Text min_score_text;
    private Text max_score_text;
    /**
     * Weight in percent. Its key listener accepts values from 0 to 100, and save treats an empty
     * or zero weight as no weight.
     */
    private Text weight_text;
    private Composite weightComposite;

    /**
     * Factor shown in the form and written by save. It can be a new factor with a null id. It
     * stays null until the first tree load reaches selectionFactorAction.
     */
    private EvaluationFactor curFactor;// 当前评标指标

    /**
     * The form scrolls inside this composite. Its minimum size is recomputed after each
     * refreshFactorInfo, so the scroll range follows the rows that are shown.
     */
    private ScrolledComposite scrolledComposite;
    private Composite scroContentComposite;

    private Composite composite_1;

    private ELink upFactorBtn;

    private Composite composite_4;

    private ELink downFactorBtn;
    // 是否是进入评标状态
    private boolean isInEvaluationProgress = false;
    /**
     * Becomes true in checkEvaluationStepAfterChangeFactor when the step service returns any step
     * ids for the tender. No shown code sets it back to false.
     */
    private boolean isExistEvaluationStep = false; // 是否存在评审节点
    /**
     * While true, the progress and step checks return false and the step reminder is skipped, so
     * the tender service and step service are not called.
     */
    private boolean isFactorCategory = false;// 是否是项目分类指标

    private Composite composite_6;
    private Composite composite_11;
    private Composite composite_12;

    private Text formula_text;
    private ELink del_bid_price;
    private ELink config_formula;
    private Composite composite_3;
    private Text bid_price_text;
    private ELink config_bid_price;

    /**
     * Maps bid price code to display name for the tender. It is built once in init and is used
     * only to show the linked price name of a factor.
     */
    private Map<String, String> bidPriceMap;
    private Composite composite_7;
    private ELink del_formula;
    private ELink applyToOtherPackBtn;

    /**
     * Permission menu from projectAction. Controls are registered with function codes in the
     * constructor, initFunctionAuthority(menu) applies them in init, and getAuthority returns a
     * code string per function.
     */
    private Menu menu;
    private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
    private Label weightTitle;

    private TenderProjectEntity tenderProject;
    private TenderProjectRuleEntity projectRule;

    /**
     * Services. projectRuleService and evaluationStepService are created lazily on first use, and
     * the rest are created in init.
     */
    private BidPriceService bidPriceService;
    private TenderProjectService tenderProjectService;
    private EvaluationStepService evaluationStepService;
    private EvaluationFactorService evaluationFactorService;
    private ProjectRuleService projectRuleService;
    private Action projectAction;
    /**
     * Its visibility is recomputed on each tree load from the number of factors loaded.
     */
    private ELink applyToOtherFactorBtn;

    /**
     * Lays the panel out in two columns. The left column is a 300-pixel-wide box with the toolbar
     * above the factor grid. The right column is the scrolled edit form with the save button below
     * it. Each toolbar link is registered with menuFunctionUtils under a function code. init()
     * runs last because it configures and reads widgets that must already exist.
     */
    public PriceFactorsManagerComposite(Composite parent, Action projectAction, int style) {
        super(parent, style);
        LogUtils.logClass(PriceFactorsManagerComposite.class);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 10;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);

        // Releases only the images loaded through this panel's own imageResolver. The tree toggle
        // images come from ImageResolver.RESOLVER_INSTANCE and are not released here.
        addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                imageResolver.disposite();
            }
        });
        this.projectAction = projectAction;
        // A border-coloured background with 1-pixel margins and spacing shows through as thin
        // lines around and between the toolbar and the grid.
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
        composite_4.setBackgroundMode(SWT.INHERIT_FORCE);
        composite_4.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        composite_4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        GridLayout gpgMenuGridLayout = new GridLayout(6, false);
        gpgMenuGridLayout.horizontalSpacing = 0;
        composite_4.setLayout(gpgMenuGridLayout);

        // Up passes -1 and down passes 1. moveEvaluationFactorAction uses that value as the index
        // offset and also to choose which button's enabled state to check.
        upFactorBtn = new ELink(composite_4, SWT.NONE);
        upFactorBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                moveEvaluationFactorAction(-1);
            }
        });
        upFactorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/up.png"));
        upFactorBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
        upFactorBtn.setText(Messages.Button_moveUp);

        downFactorBtn = new ELink(composite_4, SWT.NONE);
        downFactorBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        downFactorBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                moveEvaluationFactorAction(1);
            }
        });
        downFactorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/down.png"));
        downFactorBtn.setText(Messages.Button_moveDown);

        add_btn = new ELink(composite_4, SWT.NONE);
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
        // Registering the control under a function code lets initFunctionAuthority, called later
        // in init, apply the user's permission for "ADD" to it.
        menuFunctionUtils.addFunction(add_btn, "ADD");

        add_sub_btn = new ELink(composite_4, SWT.NONE);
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
        menuFunctionUtils.addFunction(add_sub_btn, "ADD_SUB");

        // Imports factors from the tender's bid prices. It reuses the sub-add icon, and its
        // permission code is "ADD_PRICE_FACTOR".
        import_bid_price_factor = new ELink(composite_4, SWT.NONE);
        import_bid_price_factor.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
                "icons/btn/blue/add_sub.png"));
        import_bid_price_factor.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        import_bid_price_factor.setText(Messages.Price);
        import_bid_price_factor.setToolTipText(Messages.Tips_createFactorByBidPrice);
        import_bid_price_factor.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                importBidPriceFactorAction();
            }
        });
        menuFunctionUtils.addFunction(import_bid_price_factor, "ADD_PRICE_FACTOR");

        del_btn = new ELink(composite_4, SWT.NONE);
        del_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        del_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
        del_btn.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                delEvaluationFactorAction();
            }
        });
        del_btn.setText(Messages.Button_delete);
        menuFunctionUtils.addFunction(del_btn, "DELETE");

        composite_7 = new Composite(composite_1, SWT.NONE);
        composite_7.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        composite_7.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout gl_composite_7 = new GridLayout(1, false);
        gl_composite_7.marginHeight = 0;
        gl_composite_7.marginWidth = 0;
        composite_7.setLayout(gl_composite_7);

        // Only a vertical scroll bar is requested. refreshFactorTree moves that bar after each
        // load so the selected row comes into view.
        factors_grid = new Grid(composite_7, SWT.V_SCROLL);
        factors_grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        gridColumn = new GridColumn(factors_grid, SWT.NONE);
        gridColumn.setText(Messages.Factor_price);
        gridColumn.setWidth(200);

        Composite composite = new Composite(this, SWT.NONE);
        GridLayout gl_composite = new GridLayout(1, false);
        gl_composite.verticalSpacing = 0;
        gl_composite.horizontalSpacing = 0;
        gl_composite.marginWidth = 0;
        gl_composite.marginHeight = 0;
        composite.setLayout(gl_composite);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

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

        // Two-column form: a right-aligned caption on the left, and on the right the input or a
        // small composite that groups the input with its extras.
        Composite composite_5 = new Composite(scroContentComposite, SWT.NONE);
        composite_5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout gl_composite_5 = new GridLayout(2, false);
        gl_composite_5.verticalSpacing = 10;
        gl_composite_5.marginWidth = 10;
        gl_composite_5.marginTop = 5;
        composite_5.setLayout(gl_composite_5);

        Label label = new Label(composite_5, SWT.TRAIL);
        label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        label.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
        label.setText(Messages.FactorName + "：");

        composite_11 = new Composite(composite_5, SWT.NONE);
        GridData gd_composite_11 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
        gd_composite_11.widthHint = 200;
        composite_11.setLayoutData(gd_composite_11);
        GridLayout gl_composite_11 = new GridLayout(1, false);
        gl_composite_11.marginWidth = 0;
        gl_composite_11.marginHeight = 0;
        gl_composite_11.verticalSpacing = 0;
        composite_11.setLayout(gl_composite_11);

        factor_name_text = new Text(composite_11, SWT.WRAP | SWT.MULTI);
        // The name field wraps over several lines and is limited to 500 characters. The memo field
        // below is limited to 1000.
        factor_name_text.setTopIndex(5);
        factor_name_text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        factor_name_text.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
        factor_name_text.setTextLimit(500);

        ESepator label_2 = new ESepator(composite_11, SWT.HORIZONTAL);
        label_2.setBackground(ColorConstants.SEP_LIGHT_COLOR);
        label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label label_4 = new Label(composite_5, SWT.TRAIL);
        label_4.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        label_4.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
        label_4.setText(Messages.FactorScore + "：");

        composite_12 = new Composite(composite_5, SWT.NONE);
        composite_12.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        // Six columns: score, opening bracket, minimum, dash separator, maximum, closing bracket.
        // The bracket and dash cells span two rows, so the three separators added last fall under
        // the score, minimum and maximum inputs as underlines in the second row.
        GridLayout gl_composite_12 = new GridLayout(6, false);
        gl_composite_12.verticalSpacing = 0;
        gl_composite_12.horizontalSpacing = 0;
        gl_composite_12.marginWidth = 0;
        gl_composite_12.marginHeight = 0;
        composite_12.setLayout(gl_composite_12);

        factor_score_text = new Text(composite_12, SWT.CENTER);
        // The listener passes itself along so that modifyFactorScoreAction can detach it while
        // clearing the field, and the setText("") there does not start the same handler again.
        factor_score_text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                modifyFactorScoreAction(this);
            }
        });
        GridData gd_score_text = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_score_text.widthHint = 50;
        factor_score_text.setLayoutData(gd_score_text);

        Label label_19 = new Label(composite_12, SWT.NONE);
        label_19.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        label_19.setForeground(ColorConstants.NOTE_TIPS_COLOR);
        label_19.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
        label_19.setText(Messages.TextScore + "（");

        min_score_text = new Text(composite_12, SWT.CENTER);
        GridData gd_min_score_text = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_min_score_text.widthHint = 50;
        min_score_text.setLayoutData(gd_min_score_text);

        ESepator label_6 = new ESepator(composite_12, SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData gd_label_6 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2);
        gd_label_6.widthHint = 20;
        label_6.setLayoutData(gd_label_6);
        label_6.setBackground(ColorConstants.SEP_LIGHT_COLOR);

        max_score_text = new Text(composite_12, SWT.CENTER);
        GridData gd_max_score_text = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
        gd_max_score_text.widthHint = 50;
        max_score_text.setLayoutData(gd_max_score_text);

        Label label_21 = new Label(composite_12, SWT.NONE);
        label_21.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        label_21.setForeground(ColorConstants.NOTE_TIPS_COLOR);
        label_21.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
        label_21.setText("）");

        ESepator label_3 = new ESepator(composite_12, SWT.HORIZONTAL);
        label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        label_3.setBackground(ColorConstants.SEP_LIGHT_COLOR);

        ESepator label_23 = new ESepator(composite_12, SWT.HORIZONTAL);
        label_23.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        label_23.setBackground(ColorConstants.SEP_LIGHT_COLOR);
        ESepator label_22 = new ESepator(composite_12, SWT.HORIZONTAL);
        label_22.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        label_22.setBackground(ColorConstants.SEP_LIGHT_COLOR);

        weightTitle = new Label(composite_5, SWT.NONE);
        weightTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        weightTitle.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
        weightTitle.setText(Messages.FactorWeight + "：");

        // Three columns: weight input, a "%" label and a wrapping tip. The label and the tip span
        // two rows, so label_5 lands under the input as its underline.
        weightComposite = new Composite(composite_5, SWT.NONE);
        GridData gd_weightComposite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_weightComposite.widthHint = 300;
        weightComposite.setLayoutData(gd_weightComposite);
        GridLayout gl_weightComposite = new GridLayout(3, false);
        gl_weightComposite.verticalSpacing = 0;
        gl_weightComposite.marginHeight = 0;
        gl_weightComposite.marginWidth = 0;
        weightComposite.setLayout(gl_weightComposite);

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

        Label label_8 = new Label(composite_5, SWT.NONE);
        label_8.setAlignment(SWT.RIGHT);
        label_8.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
        label_8.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        label_8.setText(Messages.BidPrice + "：");

        // Four columns: the read-only price name, the link icon, the delete icon and a tip. The
        // last three span two rows, so label_7 underlines the name in the second row.
        composite_3 = new Composite(composite_5, SWT.NONE);
        composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        GridLayout gl_composite_3 = new GridLayout(4, false);
        gl_composite_3.verticalSpacing = 0;
        gl_composite_3.marginWidth = 0;
        gl_composite_3.marginHeight = 0;
        composite_3.setLayout(gl_composite_3);

        // Read-only. refreshFactorInfo fills it from bidPriceMap, and the selector callback fills
        // it with the chosen name, so the user changes the link only through the link and delete
        // icons.
        bid_price_text = new Text(composite_3, SWT.READ_ONLY);
        bid_price_text.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        GridData gd_bid_price_label = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_bid_price_label.widthHint = 200;
        gd_bid_price_label.minimumWidth = 200;
        bid_price_text.setLayoutData(gd_bid_price_label);
        bid_price_text.setText(Messages.BidPrice);

        config_bid_price = new ELink(composite_3, SWT.NONE);
        config_bid_price.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 2));
        config_bid_price.setText("");
        config_bid_price.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/link.png"));
        config_bid_price.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                configBidPriceAction();
            }
        });

        del_bid_price = new ELink(composite_3, SWT.NONE);
        del_bid_price.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
        del_bid_price.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 2));
        del_bid_price.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                delBidPriceAction();
            }
        });

        Label label_11 = new Label(composite_3, SWT.WRAP);
        label_11.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 2));
        label_11.setText(Messages.Tips_linkBidPrice);
        label_11.setForeground(ColorConstants.NOTE_TIPS_COLOR);

        ESepator label_7 = new ESepator(composite_3, SWT.HORIZONTAL);
        label_7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        label_7.setBackground(ColorConstants.SEP_LIGHT_COLOR);

        Label label_10 = new Label(composite_5, SWT.TRAIL);
        label_10.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        label_10.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));
        label_10.setText(Messages.ScoreFormula + "：");

        composite_6 = new Composite(composite_5, SWT.NONE);
        composite_6.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        GridLayout gl_composite_6 = new GridLayout(1, false);
        gl_composite_6.verticalSpacing = 0;
        gl_composite_6.marginHeight = 0;
        gl_composite_6.marginWidth = 0;
        composite_6.setLayout(gl_composite_6);

        Composite composite_8 = new Composite(composite_6, SWT.NONE);
        composite_8.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        GridLayout gl_composite_8 = new GridLayout(4, false);
        gl_composite_8.marginHeight = 0;
        gl_composite_8.marginWidth = 0;
        composite_8.setLayout(gl_composite_8);

        config_formula = new ELink(composite_8, SWT.NONE);
        config_formula.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/formula.png"));
        config_formula.setText(Messages.Button_configScoreFormula);
        config_formula.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                configFormulaAction();
            }
        });

        del_formula = new ELink(composite_8, SWT.NONE);
        del_formula.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
        del_formula.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                delFormulaAction();
            }
        });
        del_formula.setText(Messages.Button_delete);

        // The placeholder text is replaced in init with a label for the tender type, and init
        // hides the link unless the tender project has a parent id.
        applyToOtherPackBtn = new ELink(composite_8, SWT.NONE);
        applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, Messages.TenderPackage));
        applyToOtherPackBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                applyToOtherPackAction();
            }
        });
        applyToOtherPackBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
                "icons/btn/blue/copy.png"));
        menuFunctionUtils.addFunction(applyToOtherPackBtn, "APPLY_FORMULA");

        applyToOtherFactorBtn = new ELink(composite_8, SWT.NONE);
        applyToOtherFactorBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, Messages.Factor_factor));
        applyToOtherFactorBtn.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                applyToOtherFactorAction();
            }
        });
        applyToOtherFactorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
                "icons/btn/blue/copy.png"));
        menuFunctionUtils.addFunction(applyToOtherFactorBtn, "APPLY_FORMULA_TO_FACTOR");

        // Shows the deserialized formula in dark text, or the no-formula tip in red. It is not
        // read back on save, because the formula lives in curFactor's computerParams.
        formula_text = new Text(composite_6, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
        GridData gd_formula_text = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        gd_formula_text.heightHint = 100;
        gd_formula_text.widthHint = 200;
        formula_text.setLayoutData(gd_formula_text);

        Label label_1 = new Label(composite_5, SWT.TRAIL);
        label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
        label_1.setLayoutData(new GridData(SWT.TRAIL, SWT.TOP, false, false, 1, 1));
        label_1.setText(Messages.EvalExplain + "：");

        factor_memo_text = new Text(composite_5, SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | SWT.MULTI);
        GridData gd_factorMemoText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_factorMemoText.widthHint = 200;
        gd_factorMemoText.heightHint = 50;
        factor_memo_text.setLayoutData(gd_factorMemoText);
        factor_memo_text.setTextLimit(1000);

        // The first minimum size is taken from the empty form. refreshFactorInfo recomputes it
        // once real content is shown.
        scrolledComposite.setContent(scroContentComposite);
        scrolledComposite.setMinSize(scroContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        Composite composite_2 = new Composite(composite, SWT.NONE);
        composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        composite_2.setLayout(new GridLayout(1, false));
        // The save permission is attached to the button's container composite, not to the button.
        menuFunctionUtils.addFunction(composite_2, "SAVE");
        save_btn = new BigButton(composite_2, SWT.NONE);
        save_btn.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseUp(MouseEvent e) {
                saveEvaluationFactorAction();
            }
        });
        save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        save_btn.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1));
        save_btn.setText(Messages.Button_save);

        init();
    }

    /**
     * Reads the project, permission menu and rule from projectAction. It creates the services,
     * sets up the grid as a tree and applies button permissions. It then builds bidPriceMap and
     * starts the first asynchronous tree load. Every later handler relies on these fields being
     * set.
     */
    private void init() {
        tenderProject = projectAction.getTenderProject();
        menu = projectAction.getMenu();
        projectRule = projectAction.getTenderProjectRule();
        // The package label comes from I18N using the tender type, so it replaces the generic text
        // set in the constructor.
        applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers,
                I18N.getString("subPackage", tenderProject.getTenderType())));
        // 初始化服务层
        bidPriceService = new BidPriceService();
        tenderProjectService = new TenderProjectService();
        evaluationFactorService = new EvaluationFactorService();
        factors_grid.setItemHeight(Constants.ROW_HIGHT);
        factors_grid.setLinesVisible(false);
        gridColumn.setShowTreeTogglePic(true);
        gridColumn.setTreeTogglePic(
                ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_expend.png"),
                ImageResolver.RESOLVER_INSTANCE.loadImage("com.gx.obe.common.icons", "icons/tree_close.png"));
        gridColumn.setTree(true);
        // The apply-to-other-package link is shown only when the tender project has a parent id.
        WidgetUtils.setControlVisible(applyToOtherPackBtn, tenderProject.getParentId() != null);
        menuOpenImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_parent.png");
        menuImage = imageResolver.loadImage("com.gx.obe.common.icons", "icons/tree_item.png");
        initInputListener();
        // A left click refreshes the button states and the form for the clicked row. A right click
        // builds the context menu from the toolbar links.
        factors_grid.addListener(SWT.Selection, new GridSelectionListener() {

            @Override
            public void leftMouseButtonDown(GridItem item) {
                selectionFactorAction();
            }

            @Override
            public void rightMouseButtonDown(GridItem item) {
                mouseRightClickAction();
            }
        });
        // 初始化按钮权限信息
        menuFunctionUtils.initFunctionAuthority(menu);
        bidPriceMap = new HashMap<String, String>();
        // Builds code-to-name entries from the tender's bid prices. The total entry is added only
        // when there are at least two prices. With one price the map has no total entry, and
        // refreshFactorInfo still shows a linked total code through its own branch.
        List<BidPrice> bidPriceList = bidPriceService.getTenderBidPriceList(tenderProject.getId());
        if (bidPriceList != null) {
            for (BidPrice bidPrice : bidPriceList) {
                bidPriceMap.put(bidPrice.getBidPriceCode(), bidPrice.getBidPriceName());
            }
            if (bidPriceList.size() > 1) {
                bidPriceMap.put("BID_PRICE_TOTAL_CODE", Messages.BidPriceTotal);
            }
        }
        // The combined condition holds exactly when the remote status equals "01". In that case
        // the add, sub-add and delete links are made visible.
        if (!"02".equals(tenderProject.getRemoteStatus())
                && "01".equals(tenderProject.getRemoteStatus())) {
            WidgetUtils.setControlVisible(add_btn, true);
            WidgetUtils.setControlVisible(add_sub_btn, true);
            WidgetUtils.setControlVisible(del_btn, true);
        }
        // Passing no id means no row matches, so refreshFactorTree falls back to selecting the
        // first row.
        refreshFactorTree(null);
    }

    /**
     * 初始化评标指标输入监听事件
     */
    private void initInputListener() {
        // The weight must lie from 0 to 100. The minimum must be at least -100 and not above
        // whatever the maximum field holds. The maximum must lie between the minimum field and the
        // score field. The cross-field checks take the other Text widget itself, not a fixed
        // number.
        FloatInputListener factorWeightListener = new FloatInputListener();
        factorWeightListener.addMinCheck(0.0,
            Messages.Tips_pleaseEnterValidWeight);
        factorWeightListener.addMaxCheck(100.0,
            Messages.Tips_pleaseEnterValidWeight);
        weight_text.addKeyListener(factorWeightListener);

        FloatInputListener factorMinScoreListener = new FloatInputListener();
        factorMinScoreListener.addMaxCheck(max_score_text, Messages.Tips_pleaseEnterValidRange);
        factorMinScoreListener.addMinCheck(-100.0,
            Messages.Tips_pleaseEnterValidRange);
        min_score_text.addKeyListener(factorMinScoreListener);

        FloatInputListener factorMaxScoreListener = new FloatInputListener();
        factorMaxScoreListener.addMinCheck(min_score_text, Messages.Tips_pleaseEnterValidRange);
        factorMaxScoreListener.addMaxCheck(factor_score_text, Messages.Tips_pleaseEnterValidRange);
        max_score_text.addKeyListener(factorMaxScoreListener);
    }

    /**
     * 配置报价
     */
    private void configBidPriceAction() {
        // selectionFactorAction disables this link for rows with children, so the selector opens
        // only for leaf rows, for unsaved factors, or when nothing is selected.
        if (curFactor != null && config_bid_price.getEnabled()) {
            if (isInEvaluationProgress()) {
                return;
            }
            // A null result is treated as an empty list, so the selector still opens with the
            // total entry alone.
            List<BidPrice> bidPriceList = bidPriceService.getBidPriceFactorList(tenderProject.getId());
            if(bidPriceList == null){
                bidPriceList = new ArrayList<BidPrice>();
            }

            // 取第一标的报价名称作为汇总名称
            BidPrice bidPriceTotal = new BidPrice();
            bidPriceTotal.setBidPriceCode("BID_PRICE_TOTAL_CODE");
            bidPriceTotal.setBidPriceName(Messages.BidPriceTotal);

            if (bidPriceList != null && bidPriceList.size() > 1) {
                bidPriceTotal.setBidPriceName(bidPriceList.get(0).getBidPriceName());
            }
            bidPriceList.add(0, bidPriceTotal);
            if (bidPriceList != null && bidPriceList.size() > 0) {
                BidPriceSelectShell shell = new BidPriceSelectShell(getShell(), bidPriceList);
                shell.addBidPriceSelectionListener(new BidPriceSelectShell.BidPriceSelection() {

                    @Override
                    public void select(String bidPriceCode, String bidPriceName) {
                        curFactor.setBidPriceCode(bidPriceCode);
                        bid_price_text.setText(bidPriceName);
                        del_bid_price.setVisible(true);
                        bid_price_text.getParent().layout();
                        if (curFactor.getId() != null) {
                            evaluationFactorService.updateAssignProperty(curFactor, new String[] { "id",
                                    "bidPriceCode" });
                            MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
                            ActionLogUtils.addServerLog(tenderProject.getId(), "价格指标关联报价", curFactor.getId()
                                    + curFactor.getFactorName(), "bidPriceCode:" + bidPriceCode + "\tbidPriceName:"
                                    + bidPriceName);
                        }
                    }

                });
                // Opens the selector just under the link icon, converting the link's bottom-left
                // corner to display coordinates.
                shell.setLocation(config_bid_price.toDisplay(0, config_bid_price.getBounds().height));
                shell.open();
            } else {
                MessageDialog.openShortMessage(Messages.Tips_noConfigBidPrice);
            }
        }
    }

    /**
     * 删除报价信息
     */
    private void delBidPriceAction() {
        // Clears the link on screen and on curFactor. Only a saved factor is written, and no
        // confirmation or message is shown.
        if (curFactor != null) {
            if (isInEvaluationProgress()) {
                return;
            }
            curFactor.setBidPriceCode(null);
            bid_price_text.setText("");
            bid_price_text.getParent().layout();
            del_bid_price.setVisible(false);
            if (curFactor.getId() != null) {
                evaluationFactorService.updateAssignProperty(curFactor, new String[] { "id", "bidPriceCode" });
            }
        }
    }

    /**
     * 配置评分公式
     */
    private void configFormulaAction() {
        // With more than one row in the grid, a bid price must be linked first. With a single row
        // the dialog may open without one, and savePriceFormlua then links the total code.
        if (factors_grid.getItemCount() > 1
                && (curFactor.getBidPriceCode() == null || "".equals(curFactor.getBidPriceCode()))) {
            MessageDialog.openShortMessage(Messages.Tips_linkBidPrice);
            return;
        }
        // 获取输入框内容
        curFactor.setFactorScore(ObjectUtils.getObjBigDecimal(factor_score_text.getText().trim(), Constants.SCORE_SCALE));
        if (curFactor.getFactorScore() == null) {
            MessageDialog.openShortMessage(Messages.Tips_configScoreFirst);
            return;
        }
        PriceFormulaConfigDialog priceFormulaConfigDialog = new PriceFormulaConfigDialog(getShell(), tenderProject,
                projectRule, curFactor);
        priceFormulaConfigDialog.open();
        // isSave reports whether the user kept the formula. For a factor without an id nothing is
        // written here, and the formula is only shown.
        if (priceFormulaConfigDialog.isSave()) {// 是否保留公式
            // 保存对应的评标指标
            if (curFactor.getId() != null) {
                // Both values are read on the UI thread before the background thread starts. Grid
                // widgets must not be read from the SyncThread.
                final int priceFactorCount = factors_grid.getItemCount();
                final Integer priceScorePoint = priceFormulaConfigDialog.getPriceParam().getPriceScorePoint();
                new SyncThread(new SyncThread.Runnable() {

                    @Override
                    public void run() {
                        // The update runs off the UI thread. On success it returns to the UI
                        // thread, gives up if the panel was disposed meanwhile, then shows success
                        // and redraws the formula.
                        if (!savePriceFormlua(priceScorePoint, priceFactorCount)) {
                            return;
                        }
                        Display.getDefault().syncExec(new Runnable() {

                            public void run() {
                                if (formula_text.isDisposed()) {
                                    return;
                                }
                                MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
                                // 显示公式信息
                                showFormulaInfo();
                            }
                        });
                    }
                }).start();
            }
        }
        // 显示公式信息
        showFormulaInfo();
    }

    /**
     * Runs on the background thread, so every UI touch is wrapped in syncExec. It writes
     * computerParams, and with one factor and no linked price also writes bidPriceCode set to the
     * total code. It logs the change. It raises the rule's score rounding when the formula asks
     * for more digits. It returns false, after an error dialog, when the factor update fails.
     */
    private boolean savePriceFormlua(final Integer scoreRound, final int factorCount) {
        String[] params = new String[] { "id", "computerParams" };
        if ((curFactor.getBidPriceCode() == null || "".equals(curFactor.getBidPriceCode())) && factorCount == 1) {
            params = new String[] { "id", "computerParams", "bidPriceCode" };
            curFactor.setBidPriceCode("BID_PRICE_TOTAL_CODE");
            Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                    refreshFactorInfo(curFactor);
                }
            });
        }

        if (!evaluationFactorService.updateAssignProperty(curFactor, params)) {
            Display.getDefault().syncExec(new Runnable() {

                @Override
                public void run() {
                    MessageDialog.openError(getShell(), Messages.Tips_saveFail);
                }
            });
            return false;
        }
        ActionLogUtils.addServerLog(tenderProject.getId(), "修改价格公式", "");
        // Rounding is only ever raised. With a rule rounding of 2, a formula point of 3 updates
        // the rule to 3. A formula point of 1 leaves it at 2.
        if (scoreRound != null && scoreRound.intValue() > projectRule.getScoreRoundIntVal()) {
            // 如果服务器上的得分精度需要改高,则更新服务器,否则不用更新
            projectRule.setScoreRound(scoreRound);
            if (projectRuleService == null) {
                projectRuleService = new ProjectRuleService();
            }
            projectRuleService.updateAssignProperty(projectRule, new String[] { "id", "scoreRound" });
        }
        return true;
    }

    /**
     * 删除自定义的评分公式
     */
    private void delFormulaAction() {
        // Clears the formula on curFactor and writes only the computerParams property. It then
        // redraws, which shows the red no-formula tip even when the update reported failure.
        if (isInEvaluationProgress()) {
            return;
        }
        curFactor.setComputerParams(null);
        if (evaluationFactorService.updateAssignProperty(curFactor, new String[] { "computerParams" })) {
            MessageDialog.openShortMessage(Messages.Tips_deleteSuccess);
            ActionLogUtils.addServerLog(tenderProject.getId(), "删除价格公式", "");
        }
        showFormulaInfo();
    }

    /**
     * 应用到其他子标段
     */
    private void applyToOtherPackAction() {
        // Requires a formula on the current factor. The dialog receives the tender and the factor.
        // Unlike the factor variant, no evaluation progress check is made before it opens.
        if (curFactor.getComputerParams() == null) {
            MessageDialog.openShortMessage(Messages.Tips_configScoreFormulaFirst);
            return;
        }
        new ApplyToOtherTenderPackPriceComputerDialog(getShell(), tenderProject, curFactor).open();
    }

    /**
     * 应用到其他评审因素
     */
    private void applyToOtherFactorAction() {
        // Requires a formula first, then the progress check, before opening the dialog that works
        // from the current factor.
        if (curFactor.getComputerParams() == null) {
            MessageDialog.openShortMessage(Messages.Tips_configScoreFormulaFirst);
            return;
        }
        if (isInEvaluationProgress()) {
            return;
        }
        new ApplyToOtherFactorComputerDialog(getShell(), tenderProject, curFactor).open();
    }

    /**
     * 显示公式信息
     */
    private void showFormulaInfo() {
        // Deserializes curFactor's computerParams. A null result or an empty formula shows the tip
        // in red, and otherwise the formula is shown in dark text.
        String formula = null;
        PriceParam priceParam = PriceParam.deserializePriceParam(curFactor.getComputerParams());
        if (priceParam != null) {
            formula = priceParam.getFormula();
        }
        if (StringUtils.isEmpty(formula)) {
            formula_text.setForeground(SWTResourceManager.getColor(255, 0, 0));
            formula_text.setText(Messages.Tips_noScoreFormula);
        } else {
            formula_text.setForeground(SWTResourceManager.getColor(10, 10, 10));
            formula_text.setText(formula);
        }
    }

    /**
     * 刷新评审指标树
     * 
     * @param factorId
     */
    public void refreshFactorTree(final String factorId) {
        // The grid is emptied at once on the UI thread. It stays empty until the background load
        // returns, and selection handlers see no selection in the meantime.
        factors_grid.removeAll();
        new SyncThread(new SyncThread.Runnable() {

            public void run() {
                // Loads the tender's factors with code "02" on the SyncThread. The rest runs back
                // on the UI thread through syncExec.
                List<EvaluationFactor> evaluationFactorList = evaluationFactorService.getAllEvaluationFactorList(
                    tenderProject.getId(), "02");
                Display.getDefault().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        // The panel may have been disposed while the load ran, and every widget
                        // call below would fail on a disposed grid.
                        if (factors_grid.isDisposed()) {
                            return;
                        }
                        // 显示树的第一级
                        boolean showApplyToOtherFactor = false;
                        // The apply-to-factor link is shown when more than one top-level factor is
                        // loaded, or when any shown top-level factor has more than one child. One
                        // root with three children shows it, and one root with one child does not.
                        if (evaluationFactorList != null && evaluationFactorList.size() > 0) {
                            if (evaluationFactorList.size() > 1) {
                                showApplyToOtherFactor = true;
                            }
                            // Factors whose factorType is "02" are skipped at every level,
                            // together with their subtrees.
                            for (EvaluationFactor factor : evaluationFactorList) {
                                if (factor.getFactorType() != null && factor.getFactorType().equals("02")) {
                                    continue;
                                }
                                GridItem gridItem = new GridItem(factors_grid, SWT.NONE);
                                initChildGridItem(factor, gridItem, factorId);
                                if (!showApplyToOtherFactor && factor.getChildFactorList() != null
                                        && factor.getChildFactorList().size() > 1) {
                                    showApplyToOtherFactor = true;
                                }
                            }
                        }
                        // 价格只有一个则不显示
                        if (!"02".equals(menuFunctionUtils.getAuthority("APPLY_FORMULA_TO_FACTOR"))) {
                            WidgetUtils.setControlVisible(applyToOtherFactorBtn, showApplyToOtherFactor);
                        }
                        // No row matched the requested id, so the first row is selected.
                        // selectionFactorAction then reloads the form for the new selection.
                        if (factors_grid.getSelectionCount() == 0 && factors_grid.getItemCount() > 0) {
                            // 默认选中第一个
                            factors_grid.select(0);
                        }
                        selectionFactorAction();

                        // 设置滚动条位置
                        Rectangle rectangle = factors_grid.getBounds();
                        factors_grid.scroll(0, 0, 0, 0, rectangle.width, rectangle.height, true);
                        factors_grid.getVerticalBar().setSelection(factors_grid.getSelectionIndex() - 5);
                        factors_grid.getVerticalBar().notifyListeners(SWT.Selection, null);
                    }

                });
            }
        }).start();

    }

    /**
     * Adds child rows depth first before filling the parent row, and skips children with
     * factorType "02". Rows with children are expanded and get the open icon, and leaf rows get
     * the item icon. A row whose factor id equals selectId becomes the selection, and a later
     * match replaces an earlier one.
     */
    private void initChildGridItem(EvaluationFactor factor, GridItem parentGridItem, String selectId) {
        if (factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0) {
            for (EvaluationFactor childFactor : factor.getChildFactorList()) {
                if (childFactor.getFactorType() != null && childFactor.getFactorType().equals("02")) {
                    continue;
                }
                GridItem gridItem = new GridItem(parentGridItem, SWT.NONE);
                initChildGridItem(childFactor, gridItem, selectId);
            }
            parentGridItem.setExpanded(true);
            parentGridItem.setImage(0, menuOpenImage);
        } else {
            parentGridItem.setImage(0, menuImage);
        }
        setFactorItemContent(factor, parentGridItem, false);
        // The tooltip repeats the row text, so long names that the column cuts off can still be
        // read.
        parentGridItem.setToolTipText(0, parentGridItem.getText());
        if (selectId != null && selectId.equals(factor.getId())) {
            factors_grid.setSelection(new GridItem[] { parentGridItem });
        }
    }

    /**
     * Recomputes the toolbar states after a selection change. Add and import are enabled on every
     * call. Sub-add is enabled only for a selected top-level factor. Delete is enabled only for a
     * selected row without children, and the price link is disabled for rows with children. It
     * then updates the move buttons and loads the factor into the form, or a new empty factor when
     * nothing is selected.
     */
    private void selectionFactorAction() {
        EvaluationFactor factor = getSelectionEvaluationFactor();
        add_btn.setEnabled(true);
        import_bid_price_factor.setEnabled(true);
        add_sub_btn.setEnabled(false);
        config_bid_price.setEnabled(true);
        if (factor != null) {
            add_sub_btn.setEnabled(true);
            if (factor.getParentId() != null) {
                add_sub_btn.setEnabled(false);
            }
            del_btn.setEnabled(true);
            if (factors_grid.getSelectionCount() > 0 && factors_grid.getSelection()[0].getItemCount() > 0) {
                del_btn.setEnabled(false);
                config_bid_price.setEnabled(false);
            }
        } else {
            del_btn.setEnabled(false);
        }
        refreshFactorTreeBtn();
        refreshFactorInfo(factor);
    }

    /**
     * Makes the given factor, or a new one with objective "00", the shared curFactor. The object
     * is the same one stored on the grid row, so setters here also change the row's data. Apart
     * from the form, it can write to the server: an unknown bid price code is cleared and saved.
     */
    private void refreshFactorInfo(EvaluationFactor factor) {
        if (factor_name_text.isDisposed()) {
            return;
        }
        if (factor == null) {
            factor = new EvaluationFactor();
            factor.setObjective("00");
        }
        curFactor = factor;
        factor_name_text.forceFocus();
        factor_name_text.setText(ObjectUtils.getObjString(factor.getFactorName()));
        // The score must be set before the minimum and maximum, because its modify listener resets
        // them. Setting them afterwards restores the stored values. NumberFormat keeps at most
        // three decimals, so 12.3456 shows as 12.346.
        factor_score_text.setText(factor.getFactorScore() != null ? NumberFormat.getInstance().format(
            factor.getFactorScore()) : "");
        min_score_text.setText(factor.getFactorMinScore() != null ? NumberFormat.getInstance().format(
            factor.getFactorMinScore()) : "");
        max_score_text.setText(factor.getFactorMaxScore() != null ? NumberFormat.getInstance().format(
            factor.getFactorMaxScore()) : "");
        factor_memo_text.setText(ObjectUtils.getObjString(factor.getMemo()));

        // Any objective other than "01", including null, is normalized to "00" on curFactor.
        if (factor.getObjective() == null || !factor.getObjective().equals("01")) {
            curFactor.setObjective("00");
        }
        // Only weights strictly between 0 and 100 are shown. A stored 0 or 100 shows an empty
        // field and is cleared to null on curFactor.
        if (factor.getFactorWeight() != null && factor.getFactorWeight().doubleValue() > 0
                && factor.getFactorWeight().doubleValue() < 100) {
            weight_text.setText(NumberFormat.getInstance().format(factor.getFactorWeight()));
        } else {
            weight_text.setText("");
            curFactor.setFactorWeight(null);
        }

        // With the SUB_WEIGHT permission at "02", the weight row is shown only for top-level
        // factors, or for a child whose weight field is not empty.
        if ("02".equals(menuFunctionUtils.getAuthority("SUB_WEIGHT"))) {
            WidgetUtils.setControlVisible(weightTitle, curFactor.getParentId() == null);
            WidgetUtils.setControlVisible(weightComposite, curFactor.getParentId() == null);
            // 如果有权重则显示出来
            if (curFactor.getParentId() != null && weight_text.getText().length() > 0) {
                WidgetUtils.setControlVisible(weightTitle, true);
                WidgetUtils.setControlVisible(weightComposite, true);
            }
        }

        // A code found in bidPriceMap shows its name. The total code shows the total label. Any
        // other code is dropped from curFactor and, for a saved factor, written back as cleared.
        bid_price_text.setText("");
        del_bid_price.setVisible(false);
        if (curFactor.getBidPriceCode() != null) {
            if (bidPriceMap.get(curFactor.getBidPriceCode()) != null) {
                bid_price_text.setText(bidPriceMap.get(curFactor.getBidPriceCode()));
                del_bid_price.setVisible(true);
            } else if (curFactor.getBidPriceCode().equals("BID_PRICE_TOTAL_CODE")) {
                bid_price_text.setText(Messages.BidPriceTotal);
                del_bid_price.setVisible(true);
            } else {
                curFactor.setBidPriceCode(null);
                if (curFactor.getId() != null) {
                    evaluationFactorService.updateAssignProperty(curFactor, new String[] { "id", "bidPriceCode" });
                }
            }
        }
        showFormulaInfo();
        // Relayouts the price row and the form, then recomputes the scroll range so that
        // visibility changes above take effect.
        bid_price_text.getParent().layout();
        scroContentComposite.layout();
        scrolledComposite.setMinSize(scroContentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Prepares a new sibling of the selected row by copying the selection's parent id. With
     * nothing selected it becomes a top-level factor. Nothing is stored until Save, and the grid
     * selection stays on the old row.
     */
    private void addFctorAction() {
        if (add_btn.getEnabled()) {
            if (isInEvaluationProgress()) {
                return;
            }
            // 添加按钮
            EvaluationFactor newFactor = new EvaluationFactor();
            newFactor.setObjective("00");
            EvaluationFactor selectFactor = getSelectionEvaluationFactor();
            if (selectFactor != null) {
                newFactor.setParentId(selectFactor.getParentId());
            }
            refreshFactorInfo(newFactor);
        }
    }

    /**
     * Prepares a new child of the selected factor. Nothing happens without a selection or while
     * sub-add is disabled, which is the case for child rows.
     */
    private void addSubFctorAction() {
        EvaluationFactor selectFactor = getSelectionEvaluationFactor();
        if (add_sub_btn.getEnabled() && selectFactor != null) {
            if (isInEvaluationProgress()) {
                return;
            }
            // 添加子按钮
            EvaluationFactor newFactor = new EvaluationFactor();
            newFactor.setObjective("00");
            newFactor.setParentId(selectFactor.getId());
            refreshFactorInfo(newFactor);
        }
    }

    /**
     * Asks the service to import bid price factors for the tender, passing the selected factor or
     * null. It then reloads the tree, keeping that selection, and reports the returned count when
     * it is positive.
     */
    private void importBidPriceFactorAction() {
        if (import_bid_price_factor.getEnabled()) {
            if (isInEvaluationProgress()) {
                return;
            }
            EvaluationFactor selectFactor = getSelectionEvaluationFactor();
            int count = evaluationFactorService.importBidPriceFactor(tenderProject.getId(), selectFactor);
            refreshFactorTree(selectFactor != null ? selectFactor.getId() : null);
            if (count > 0) {
                MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, MessageFormat.format(
                    Messages.Tips_pleateConfigPriceFactorInfo, count));
            }
        }
    }

    /**
     * Builds the context menu from the toolbar links themselves, so each item has the enabled
     * state selectionFactorAction last set. Delete-all is added only with permission "01", and it
     * is enabled only when the grid has more than one row.
     */
    private void mouseRightClickAction() {
        EMenu gmenu = new EMenu(getShell());
        gmenu.addMenuItem(upFactorBtn);
        gmenu.addMenuItem(downFactorBtn);

        gmenu.addSeparator();
        gmenu.addMenuItem(import_bid_price_factor);
        gmenu.addMenuItem(add_btn);
        gmenu.addMenuItem(add_sub_btn);
        gmenu.addMenuItem(del_btn);
        if ("01".equals(menuFunctionUtils.getAuthority("DELETE_ALL"))) {
            gmenu.addMenuItem(Messages.Button_deleteAll, del_btn.getImage(), factors_grid.getItemCount() > 1,
                    new EMenu.ClickListener() {

                        @Override
                        public void click() {
                            delAllEvaluationFactorAction();
                        }
                    });
        }
        gmenu.open();
    }

    /**
     * Returns the data of the first selected row, or null when nothing is selected.
     */
    private EvaluationFactor getSelectionEvaluationFactor() {
        EvaluationFactor factor = null;
        if (factors_grid.getSelectionCount() > 0) {
            factor = (EvaluationFactor) factors_grid.getSelection()[0].getData("evaluationFactor");
        }
        return factor;
    }

    /**
     * Checks the required fields, then runs the progress check for new factors and the step check
     * for saved ones. A child with no linked price asks for confirmation. The form is copied into
     * curFactor, valuateScore must pass, a sort number is assigned if missing, and the service
     * saves. On success curFactor becomes the returned copy and the tree reloads with it selected.
     */
    private void saveEvaluationFactorAction() {
        if (!save_btn.getEnabled()) {
            return;
        }
        if (factor_name_text.getText().trim().length() == 0) {
            MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips,
                    MessageFormat.format(Messages.Tips_required, Messages.FactorName));
            return;
        }
        if (factor_score_text.getText().trim().length() == 0) {
            MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips,
                    MessageFormat.format(Messages.Tips_required, Messages.FactorScore));
            return;
        }
        // An empty or null id means a new factor. Only new factors trigger the step reminder after
        // a successful save.
        boolean isNew = StringUtils.isEmpty(curFactor.getId());
        if (isNew) {
            // 新增因素
            if (isInEvaluationProgress()) {// 判断是否是进入评标状态
                return;
            }
        } else {
            // 是否有已经进入的评审节点
            if (isInEvaluationStepProgress(curFactor.getId())) {
                return;
            }
        }
        if (curFactor.getParentId() != null
                && (curFactor.getBidPriceCode() == null || "".equals(curFactor.getBidPriceCode()))) {
            if (!MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, Messages.Tips_noScoreFormula,
                    Messages.Button_continueSave, Messages.Button_cancel)) {
                return;
            }
        }
        boolean changeWeight = false;
        // Weight "0" becomes null but still marks changeWeight. An empty field marks changeWeight
        // only when the factor had a weight before. Either way the factor ends up with no weight.
        BigDecimal factorWeight = ObjectUtils.getObjBigDecimal(weight_text.getText().trim(), Constants.SCORE_SCALE);
        if (factorWeight != null) {
            if (factorWeight.compareTo(BigDecimal.ZERO) == 0) {
                factorWeight = null;
            }
            changeWeight = true;
            curFactor.setFactorWeight(factorWeight);
        } else { // 如果修改了权重
            if (curFactor.getFactorWeight() != null) {
                changeWeight = true;
            }
            curFactor.setFactorWeight(null);
        }
        curFactor.setContainFactor(null);
        curFactor.setTenderId(tenderProject.getId());
        curFactor.setFactorName(factor_name_text.getText().trim());
        curFactor.setMemo(factor_memo_text.getText().trim());
        curFactor.setAuditType("02");
        curFactor.setFactorScore(ObjectUtils.getObjBigDecimal(factor_score_text.getText().trim(), Constants.SCORE_SCALE));
        curFactor.setFactorMinScore(ObjectUtils.getObjBigDecimal(min_score_text.getText().trim(),
            Constants.SCORE_SCALE));
        // An empty minimum defaults to 0 and an empty maximum defaults to the full score. With
        // score 10 and both fields empty, the range stored is 0 to 10.
        if (curFactor.getFactorMinScore() == null) {
            curFactor.setFactorMinScore(BigDecimal.ZERO);
        }
        curFactor.setFactorMaxScore(ObjectUtils.getObjBigDecimal(max_score_text.getText().trim(),
            Constants.SCORE_SCALE));
        if (curFactor.getFactorMaxScore() == null) {
            curFactor.setFactorMaxScore(curFactor.getFactorScore());
        }
        if (!valuateScore(curFactor)) {
            return;
        }
        // A sort number of 0 means none is assigned yet. The new factor goes after its siblings,
        // so a current maximum of 4 gives 5.
        if (curFactor.getSortNo() == 0) {
            int sortNo = evaluationFactorService.getMaxEvaluationFactorSortNo(tenderProject.getId(),
                "02", curFactor.getParentId());
            curFactor.setSortNo(sortNo + 1);
        }
        // changeWeight tells the service whether the weight was set or cleared in this save.
        EvaluationFactor savedFactor = evaluationFactorService.saveEvaluationFactor(curFactor, changeWeight);
        if (savedFactor != null) {
            curFactor = savedFactor;
            MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
            refreshFactorTree(curFactor.getId());
            if (isNew) {
                checkEvaluationStepAfterChangeFactor();
            }
        } else {
            MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
        }
    }

    /**
     * Stores the factor on the row and shows its name. Objective "01" is coloured dark red with a
     * containFactor and dark green without. Other objectives are dark magenta with a
     * containFactor. Otherwise the colour is reset to default only when refresh is true, and
     * callers in this panel pass false.
     */
    private void setFactorItemContent(EvaluationFactor factor, GridItem gridItem, boolean refresh) {
        gridItem.setData("evaluationFactor", factor);
        gridItem.setText(0, factor.getFactorName());
        if (ObjectUtils.equals(factor.getObjective(), "01")) {
            if (factor.getContainFactor() != null) {
                gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
            } else {
                gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_GREEN));
            }
        } else {
            if (factor.getContainFactor() != null) {
                gridItem.setForeground(0, SWTResourceManager.getColor(SWT.COLOR_DARK_MAGENTA));
            } else if (refresh) {
                gridItem.setForeground(0, null);
            }
        }
    }

    /**
     * 删除评标指标
     */
    private void delEvaluationFactorAction() {
        // Deletes the selected factor after confirmation. The id of the row just above is kept so
        // the reload can select it. For selection index 3 that is the factor on row 2, and for
        // index 0 or 1 no id is kept, so the first row gets selected. The reload and step reminder
        // run only when the service reports a deleted row.
        if (!del_btn.getEnabled()) {
            return;
        }
        if (isInEvaluationProgress()) {
            return;
        }
        EvaluationFactor factor = getSelectionEvaluationFactor();
        if (factor != null) {
            if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips, MessageFormat.format(
                Messages.Tips_deleteObj, ObjectUtils.getObjString(factor.getFactorName())))) {
                // 选中行的索引
                int selectIndex = factors_grid.getSelectionIndex();
                // 上一索引的Id
                String preFactorId = null;
                if (selectIndex > 1) {
                    EvaluationFactor preFactor = ((EvaluationFactor) factors_grid.getItem(selectIndex - 1)
                            .getData("evaluationFactor"));
                    if (preFactor != null) {
                        preFactorId = preFactor.getId();
                    }
                }
                int delCount = evaluationFactorService.deleteEvaluationFactor(factor);
                if (delCount > 0) {
                    refreshFactorTree(preFactorId);
                    checkEvaluationStepAfterChangeFactor();
                }
            }
        }
    }

    /**
     * After confirmation, deletes every factor with code "02" for the tender on a background
     * thread. It then reloads the tree and shows the step reminder on the UI thread, if the panel
     * still exists.
     */
    private void delAllEvaluationFactorAction() {
        if (isInEvaluationProgress()) {
            return;
        }
        if (MessageDialog.openConfirm(getShell(), Messages.Dialog_warmTips,
                MessageFormat.format(Messages.Tips_deleteAllObject, Messages.Factor_price))) {
            new SyncThread(new SyncThread.Runnable() {

                @Override
                public void run() {
                    evaluationFactorService.delEvaluationFactorByType(tenderProject.getId(),
                        "02");
                    Display.getDefault().syncExec(new Runnable() {

                        @Override
                        public void run() {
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

    /**
     * 检查是否需要创建评审节点
     */
    private void checkEvaluationStepAfterChangeFactor() {
        // Shows a reminder to reset the evaluation steps when the tender has any. The step ids are
        // queried only when this method creates the step service. If isInEvaluationStepProgress
        // created the service first, the query here does not run.
        if (isFactorCategory) { // 属于项目分类定义指标时不适合评审方案
            return;
        }
        if (evaluationStepService == null) {
            evaluationStepService = new EvaluationStepService();
            List<String> nodeList = evaluationStepService.getIdByTenderIdCount(tenderProject.getId());
            if (nodeList != null && nodeList.size() > 0) {
                isExistEvaluationStep = true;
            }
        }
        if (isExistEvaluationStep) {
            MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_pleaseResetEvalStep);
        }
    }

    /**
     * Runs on every change of the score text. A value from 0 to 100 sets the minimum to "0" and
     * the maximum to the same text, and makes both editable. An out-of-range value shows a
     * message. That value, and an empty or unparsable one, clears and locks all three fields.
     */
    private void modifyFactorScoreAction(ModifyListener listener) {
        BigDecimal factorScore = ObjectUtils.getObjBigDecimal(factor_score_text.getText().trim());
        boolean valFlag = true;
        if (factorScore != null) {
            if (factorScore.doubleValue() < 0 || factorScore.doubleValue() > 100.0) {
                MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_pleaseEnterValidScore);
                valFlag = false;
            }
        } else {
            valFlag = false;
        }
        if (valFlag) {
            min_score_text.setText("0");
            max_score_text.setText(factor_score_text.getText());
            max_score_text.setEditable(true);
            min_score_text.setEditable(true);
        } else {
            // The listener is removed while the field is cleared, so this setText does not run the
            // handler again, and it is added back afterwards.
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
     * 上移或下移动时,本身级别树显示不动,改变选中行的关联指标
     * 
     * @param upOrDown 1 down -1 up
     */
    private void moveEvaluationFactorAction(int upOrDown) {
        // Swaps the selected row with its neighbour by exchanging text, factor data and children
        // between the two existing items, then selects the target row. The service swaps the two
        // sort numbers, and the swap is mirrored on the objects in memory. A child row moves only
        // among its siblings, and a top-level row only among other top-level rows.
        if (upOrDown == 1 && !downFactorBtn.getEnabled()) {
            return;
        }
        if (upOrDown == -1 && !upFactorBtn.getEnabled()) {
            return;
        }
        if (factors_grid.getSelectionCount() > 0) {
            GridItem selectGridItem = factors_grid.getSelection()[0];// 当前选中节点
            if (selectGridItem.getData("evaluationFactor") != null) {
                EvaluationFactor selectFactor = ((EvaluationFactor) selectGridItem.getData("evaluationFactor"));
                GridItem selectParentGridItem = selectGridItem.getParentItem();
                GridItem targetItem = null;
                if (selectParentGridItem == null) {// 能作为根级移动的只有同在根级的
                    // 第一级则按顺序
                    int index = factors_grid.indexOf(selectGridItem);
                    if (upOrDown == 1) {
                        targetItem = factors_grid.getItem(index + findNextItemIndex(selectGridItem));
                    } else {
                        targetItem = findRootItem(factors_grid.getItem(index + upOrDown));
                    }
                } else {
                    // 子级则按层级目录
                    int index = selectParentGridItem.indexOf(selectGridItem);
                    targetItem = selectParentGridItem.getItem(index + upOrDown);
                }
                // The selected row's children are captured before the target's children are moved
                // under it. The second move then carries only the original children to the target.
                // moveSubResourceItem disposes each item it moves, so both old sets are gone at
                // the end.
                GridItem[] tempGridItems = selectGridItem.getItems();
                boolean tempExpanded = selectGridItem.isExpanded();
                EvaluationFactor targetFactor = ((EvaluationFactor) targetItem.getData("evaluationFactor"));
                selectGridItem.setText(targetItem.getText());
                selectGridItem.setData("evaluationFactor", targetItem.getData("evaluationFactor"));
                moveSubResourceItem(targetItem.getItems(), targetItem.isExpanded(), selectGridItem);

                targetItem.setText(selectFactor.getFactorName());
                targetItem.setData("evaluationFactor", selectFactor);
                moveSubResourceItem(tempGridItems, tempExpanded, targetItem);

                factors_grid.setSelection(new GridItem[] { targetItem });
                refreshFactorTreeBtn();

                evaluationFactorService.changeEvaluationFactorSortNo(selectFactor, targetFactor);
                int targetSortNO = targetFactor.getSortNo();
                targetFactor.setSortNo(selectFactor.getSortNo());
                selectFactor.setSortNo(targetSortNO);
                if (curFactor != null) {
                    curFactor.setSortNo(selectFactor.getSortNo());
                }
            }
        }
    }

    /**
     * Climbs parent links until it reaches a top-level row. For a top-level row it returns the row
     * itself.
     */
    private GridItem findRootItem(GridItem item) {
        if (item.getParentItem() != null) {
            return findRootItem(item.getParentItem());
        } else {
            return item;
        }
    }

    /**
     * Counts a row plus all its descendants. For A with children a1 (which has one child) and a2,
     * the count is 1 + 2 + 1 = 4.
     */
    private int findNextItemIndex(GridItem gridItem) {
        int num = 1;
        for (GridItem item : gridItem.getItems()) {
            num += findNextItemIndex(item);
        }
        return num;
    }

    /**
     * 移动本级树时移动其子级树
     * 
     * @param items
     * @param parentItem
     */
    private void moveSubResourceItem(GridItem[] items, boolean isExpanded, GridItem parentItem) {
        // Recreates each item under the new parent, copying only column-0 text and the factor
        // data, with its own children copied the same way. It disposes the original, then sets the
        // parent's icon and restores its expand state. An empty array only gives the parent the
        // leaf icon.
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
     * 设置资源树菜单
     */
    private void refreshFactorTreeBtn() {
        // For a child row, up is enabled unless it is the first sibling and down unless it is the
        // last. For a top-level row, down is enabled only when rows remain after its whole
        // subtree. With four rows and A at 0 holding three descendants, 0 + 4 ≥ 4 disables down.
        // Up is disabled only at index 0. With no selection both are disabled.
        if (factors_grid.getSelectionCount() > 0) {
            GridItem selectGridItem = factors_grid.getSelection()[0];// 当前选中节点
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
     * 检查权重和分值合理性
     * 
     * @param evaluationFactor 评标指标
     * @return true=不超过评审因素范围 false=超过评审因素范围
     */
    private boolean valuateScore(EvaluationFactor evaluationFactor) {
        // Adds up the sibling scores, excluding the factor itself. A weighted sibling counts as
        // score × weight / 100, and an unweighted one counts its full score. The limit is 100 for
        // a top-level factor and the parent's score for a child, 0 if that score is unset. Every
        // rejection shows a dialog, puts a corrected value or an empty field into the form, and
        // returns false.
        String[] auditType = null;
        // Top-level siblings are looked up with audit types "01" and "02". Children of a parent
        // are looked up with no audit type filter.
        if (evaluationFactor.getParentId() == null) {
            auditType = new String[] { "01", "02" };
        }
        List<EvaluationFactor> evaluationFactorList = evaluationFactorService.findTenderAndParentId(
            tenderProject.getId(), evaluationFactor.getParentId(), auditType);
        BigDecimal totalScore = BigDecimal.ZERO;
        if (evaluationFactorList != null) {
            for (EvaluationFactor queryEvaluationFactor : evaluationFactorList) {
                // 如果是本身则跳过
                if (evaluationFactor.getId() != null && evaluationFactor.getId().equals(queryEvaluationFactor.getId())) {
                    continue;
                }
                if (queryEvaluationFactor.getFactorWeight() != null) {
                    totalScore = BigDecimalUtils.add(
                        totalScore,
                        BigDecimalUtils.div(
                            BigDecimalUtils.mul(queryEvaluationFactor.getFactorScore(),
                                queryEvaluationFactor.getFactorWeight()), new BigDecimal(100)));
                } else {
                    totalScore = BigDecimalUtils.add(totalScore, queryEvaluationFactor.getFactorScore());
                }
            }
        }
        // 判断数字是否超过父级
        BigDecimal topFullScore = new BigDecimal(100);
        if (evaluationFactor.getParentId() != null) {
            topFullScore = new BigDecimal(100);
            EvaluationFactor parentEvaluationFactor = evaluationFactorService.findById(evaluationFactor.getParentId());
            topFullScore = parentEvaluationFactor.getFactorScore();
            if (topFullScore == null) {
                topFullScore = BigDecimal.ZERO;
            }
        }
        // When the siblings alone reach the limit, no score is possible. Clearing the score field
        // also clears the minimum and maximum through the modify listener.
        if (totalScore.compareTo(topFullScore) >= 0) {
            ConfirmDialog confirmDialog = new ConfirmDialog(getShell(), Messages.Dialog_warmTips,
                    Messages.Tips_overParentLevalScore, null);
            confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
            confirmDialog.open();
            factor_score_text.setText("");
            return false;
        }

        // A score of 50 with weight 80 contributes 40. The excess over the limit then decides
        // which field has to change.
        if (evaluationFactor.getFactorWeight() != null) {
            totalScore = totalScore.add(BigDecimalUtils.div(
                BigDecimalUtils.mul(evaluationFactor.getFactorScore(), evaluationFactor.getFactorWeight()),
                new BigDecimal(100)));
        } else {
            totalScore = totalScore.add(evaluationFactor.getFactorScore());
        }

        BigDecimal dValue = totalScore.subtract(topFullScore);
        if (dValue.compareTo(BigDecimal.ZERO) > 0) {
            String score_value = "";
            if (evaluationFactor.getFactorWeight() != null) {
                ConfirmDialog confirmDialog = new ConfirmDialog(getShell(), Messages.Dialog_warmTips,
                        Messages.Tips_cantSetValidWeight, null);
                confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
                if (evaluationFactor.getParentId() == null) {
                    confirmDialog.setTips("提示：评标总分超过100分！");
                    confirmDialog.setTipsColor(SWTResourceManager.getColor(255, 0, 0));
                }
                confirmDialog.open();
                weight_text.setText("");
                weight_text.forceFocus();
                return false;
            } else {
                // For an unweighted factor the allowed score is the own score minus the excess.
                // With a limit of 100, siblings at 70 and an own score of 40, the excess is 10 and
                // 30 is offered. Setting that text also resets the minimum to 0 and the maximum to
                // 30 through the modify listener.
                score_value = NumberFormat.getInstance().format(evaluationFactor.getFactorScore().subtract(dValue));
                ConfirmDialog confirmDialog = new ConfirmDialog(getShell(), Messages.Dialog_warmTips,
                        MessageFormat.format(Messages.Tips_canOnlySetScore, score_value), null);
                confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
                if (evaluationFactor.getParentId() == null) {
                    confirmDialog.setTips("提示：评标总分超过100分！");
                    confirmDialog.setTipsColor(SWTResourceManager.getColor(255, 0, 0));
                }
                confirmDialog.open();
                factor_score_text.setText(score_value);
                factor_score_text.forceFocus();
                return false;
            }
        }
        // 修改时判断权重如果没有标准分加起来是否小于比子级加起来的总分
        if (evaluationFactor.getId() != null) {
            evaluationFactorList = evaluationFactorService.findTenderAndParentId(tenderProject.getId(),
                evaluationFactor.getId(), null);
            totalScore = BigDecimal.ZERO;
            if (evaluationFactorList != null) {
                for (EvaluationFactor queryEvaluationFactor : evaluationFactorList) {
                    if (queryEvaluationFactor.getFactorWeight() != null) {
                        totalScore = BigDecimalUtils.add(
                            totalScore,
                            BigDecimalUtils.div(
                                BigDecimalUtils.mul(queryEvaluationFactor.getFactorScore(),
                                    queryEvaluationFactor.getFactorWeight()), new BigDecimal(100)));
                    } else {
                        totalScore = BigDecimalUtils.add(totalScore, queryEvaluationFactor.getFactorScore());
                    }
                }
            }
            dValue = totalScore.subtract(curFactor.getFactorScore());
            if (dValue.compareTo(BigDecimal.ZERO) > 0) {
                String score_value = NumberFormat.getInstance().format(totalScore);
                ConfirmDialog confirmDialog = new ConfirmDialog(getShell(), Messages.Dialog_warmTips,
                        Messages.Tips_lessThanChildLevalScore, null);
                confirmDialog.addButton(Messages.Button_reInput, "01", SWTResourceManager.getColor(77, 163, 19));
                confirmDialog.open();
                factor_score_text.setText(score_value);
                factor_score_text.forceFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * 判断当前是否是进入评标状态
     * 
     * @return
     */
    private boolean isInEvaluationProgress() {
        // Asks the tender service whether stage "06" has begun, on every call and not from a
        // cached value. When it has, the user is told and the caller returns. The result is also
        // stored in the field of the same name.
        if (isFactorCategory) { // 属于项目分类定义指标时不适合评审方案
            return false;
        }
        isInEvaluationProgress = tenderProjectService.isInProgress(tenderProject.getId(), "06");// 是否进入评标
        if (isInEvaluationProgress) {
            MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredPriceEvaluation);
        }
        return isInEvaluationProgress;
    }

    /**
     * 判断当前指标是否是已经进入的评审准备节点
     * 
     * @return
     */
    private boolean isInEvaluationStepProgress(String factorId) {
        // Creates the step service when needed and loads the step for this factor. A step with
        // status "01" or "02" blocks the save with a message. No step, or any other status, lets
        // it continue.
        if (isFactorCategory) { // 属于项目分类定义指标时不适合评审方案
            return false;
        }
        if (evaluationStepService == null) {
            evaluationStepService = new EvaluationStepService();
        }
        EvaluationStep evaluatoinNode = evaluationStepService.getEvaluationStepByFactor(tenderProject.getId(), factorId);
        if (evaluatoinNode != null
                && (ObjectUtils.equals(evaluatoinNode.getStepStatus(), "01") || ObjectUtils.equals(
                    evaluatoinNode.getStepStatus(), "02"))) {
            MessageDialog.openInformation(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredPriceEvaluation);
            return true;
        }
        return false;
    }

    /**
     * Keeps SWT's subclass check as a no-op so this Composite subclass can be created.
     */
    @Override
    protected void checkSubclass() {

    }
}
