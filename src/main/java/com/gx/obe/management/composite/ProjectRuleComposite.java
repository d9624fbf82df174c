/*
 * Shows and edits one tender project's evaluation rule: the evaluation currency and price unit,
 * the evaluation start time, the number of score decimal digits, and whether bidders may view bid
 * prices and price scores. The constructor builds the widgets and then calls init. init loads the
 * project and its rule from the Action, loads menu authorities, fills the currency combo and
 * copies the rule into the form. Picking a currency refills the unit combo from that currency's
 * unit list. Saving validates the form, copies widget values back into the same rule entity
 * through getProjectRule, and writes a fixed list of properties through ProjectRuleService.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.enumeration.CommonEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.price.Currency;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.BaseDictionaryValueService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.utils.ActionLogUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.ImageResolver;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.calendar.CalendarUtil;
import org.eclipse.swt.core.listener.PaintImageListener;
import org.eclipse.swt.core.listener.VerifyMaxEqListener;
import org.eclipse.swt.core.listener.VerifyMinEqListener;
import org.eclipse.swt.core.listener.VerifyNumberListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 评标规则
 */
public class ProjectRuleComposite extends Composite {
    /**
     * Supplies the full currency list; initCurrencyCombo filters it by menu authority.
     */
    private BaseDictionaryValueService dictionaryValueService = new BaseDictionaryValueService();
    /**
     * Created in init rather than here, and used only when saving.
     */
    private ProjectRuleService projectRuleService;
    private TenderProjectEntity tenderProjectEntity;
    /**
     * The rule that refreshProjectRuleForm reads into the form and getProjectRule writes back to;
     * it is set in init, before any listener can fire.
     */
    private TenderProjectRuleEntity tenderProjectRuleEntity;
    /**
     * Owns the calendar icon loaded for the time field; the dispose listener releases it together
     * with this composite.
     */
    private ImageResolver imageResolver = new ImageResolver();
    /**
     * Holds the two radio buttons whose data is "01" (allow) or "00" (not allow); WidgetUtils sets
     * and reads the checked value through this parent.
     */
    private Composite view_bid_price;
    private Composite view_bid_price_score;
    /**
     * Scrolled content and the root passed to ValidateUtils.checkInput, so every field with verify
     * listeners must live under it.
     */
    private Composite composite_1;
    /**
     * Read-only field filled by the calendar picker; the chosen Date is read back from its "date"
     * data key.
     */
    private Text bid_evaluation_start_time;
    private Label view_bid_price_help;
    private Label view_bid_price_score_help;
    private BigButton save_btn;
    private Text scoreRound;
    private Action projectAction;
    /**
     * Each item at index i carries data key "i" with the currency code and key "icurrency" with
     * the Currency object, so lookups depend on items being added at consecutive indexes.
     */
    private Combo currencyCombo;
    /**
     * Each item at index i carries data key "i" with the unit string.
     */
    private Combo unitCombo;

    /**
     * Source of the function authorities that decide which currencies are listed.
     */
    private Menu menu;
    private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();

    /**
     * Create the composite
     * 
     * @param parent
     * @param projectAction
     * @param style
     */
    public ProjectRuleComposite(Composite parent, Action projectAction, int style) {
        super(parent, style);
        LogUtils.logClass(ProjectRuleComposite.class);
        this.projectAction = projectAction;

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.verticalSpacing = 1;
        gridLayout.horizontalSpacing = 1;
        gridLayout.marginHeight = 1;
        gridLayout.marginWidth = 1;
        setLayout(gridLayout);

        // Releases images loaded through imageResolver when this panel is disposed.
        addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                imageResolver.disposite();
            }
        });
        Composite parentComposite = new Composite(this, SWT.NONE);

        GridLayout gl_parentComposite = new GridLayout(1, false);
        gl_parentComposite.verticalSpacing = 0;
        gl_parentComposite.horizontalSpacing = 0;
        gl_parentComposite.marginHeight = 0;
        gl_parentComposite.marginWidth = 0;
        parentComposite.setLayout(gl_parentComposite);
        parentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        parentComposite.setBackground(SWTResourceManager.getColor(211, 211, 211));

        Composite childComposite = new Composite(parentComposite, SWT.NONE);

        GridLayout gl_childComposite = new GridLayout(1, false);
        gl_childComposite.marginWidth = 0;
        gl_childComposite.verticalSpacing = 0;
        gl_childComposite.horizontalSpacing = 0;
        gl_childComposite.marginHeight = 0;
        gl_parentComposite.marginWidth = 0;
        childComposite.setLayout(gl_childComposite);
        childComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        childComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

        // Scrolls composite_1 both ways; the minimum size is computed only after every row is
        // built.
        ScrolledComposite scrolledComposite = new ScrolledComposite(childComposite, SWT.V_SCROLL | SWT.H_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);

        composite_1 = new Composite(scrolledComposite, SWT.NONE);
        GridLayout gl_composite_1 = new GridLayout(1, false);
        gl_composite_1.verticalSpacing = 0;
        gl_composite_1.marginHeight = 0;
        gl_composite_1.marginWidth = 0;
        composite_1.setLayout(gl_composite_1);

        Composite composite_5 = new Composite(composite_1, SWT.NONE);
        GridLayout gl_composite_5 = new GridLayout(1, false);
        gl_composite_5.verticalSpacing = 0;
        composite_5.setLayout(gl_composite_5);
        composite_5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        composite_5.setBackground(ResourceManager.getColor(SWT.COLOR_WHITE));

        ImageButton openingRuleTitle = new ImageButton(composite_5, SWT.NONE);
        openingRuleTitle.setBottomMargin(5);
        openingRuleTitle.setTopMargin(5);
        openingRuleTitle.setLeftMargin(10);
        openingRuleTitle.setRightMargin(10);
        openingRuleTitle.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        openingRuleTitle.setBackground(ColorConstants.SKIN_BG);
        openingRuleTitle.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        openingRuleTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        openingRuleTitle.setText(Messages.Title_basicRules);

        ESepator openingRuleSep = new ESepator(composite_5, SWT.NONE);
        openingRuleSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        openingRuleSep.setBackground(ColorConstants.SKIN_BG);
        openingRuleSep.setLineWidth(2);

        // Two columns, so each label is followed by its combo on the same row.
        Group baseRoleComposite = new Group(composite_1, SWT.NONE);
        baseRoleComposite.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));

        GridLayout gl_group = new GridLayout(2, false);
        gl_group.marginLeft = 30;
        gl_group.marginWidth = 0;
        gl_group.marginHeight = 20;
        baseRoleComposite.setLayout(gl_group);
        baseRoleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        baseRoleComposite.setText(Messages.EvaluationPrice);

        CLabel currencyLabel = new CLabel(baseRoleComposite, SWT.NONE);
        currencyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        currencyLabel.setText(new StringBuilder(String.valueOf(Messages.Currency)).append("：").toString());

        currencyCombo = new Combo(baseRoleComposite, SWT.READ_ONLY);
        // Changing the currency refills the unit list, because units belong to the selected
        // currency.
        currencyCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                currencySelectAction();
            }
        });
        GridData gd_currencyCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_currencyCombo.widthHint = 100;
        currencyCombo.setLayoutData(gd_currencyCombo);
        // Attaches the "please select" message for the currency field; the unit combo below gets
        // its own message the same way.
        currencyCombo.addVerifyListener(new VerifyRequiredListener(currencyCombo, new String[] { MessageFormat.format(Messages.Tips_pleaseSelect, Messages.Currency) }));

        CLabel unitLabel = new CLabel(baseRoleComposite, SWT.NONE);
        unitLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        unitLabel.setText(new StringBuilder(String.valueOf(Messages.Unit)).append("：").toString());

        unitCombo = new Combo(baseRoleComposite, SWT.READ_ONLY);
        GridData gd_combo_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_combo_1.widthHint = 100;
        unitCombo.setLayoutData(gd_combo_1);
        unitCombo.addVerifyListener(new VerifyRequiredListener(unitCombo, new String[] { MessageFormat.format(Messages.Tips_pleaseSelect, Messages.Unit) }));

        Composite compositeeval = new Composite(composite_1, SWT.NONE);
        GridLayout gl_compositeeval = new GridLayout(1, false);
        gl_compositeeval.verticalSpacing = 0;
        compositeeval.setLayout(gl_compositeeval);
        compositeeval.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        compositeeval.setBackgroundMode(SWT.INHERIT_DEFAULT);

        ImageButton evaluationRuleTitle = new ImageButton(compositeeval, SWT.NONE);
        evaluationRuleTitle.setBottomMargin(5);
        evaluationRuleTitle.setTopMargin(5);
        evaluationRuleTitle.setLeftMargin(10);
        evaluationRuleTitle.setRightMargin(10);
        evaluationRuleTitle.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        evaluationRuleTitle.setBackground(ColorConstants.SKIN_BG);
        evaluationRuleTitle.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        evaluationRuleTitle.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        evaluationRuleTitle.setText(Messages.Title_bidEvaluationRules);

        ESepator evaluationRuleSep = new ESepator(compositeeval, SWT.NONE);
        evaluationRuleSep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        evaluationRuleSep.setBackground(ColorConstants.SKIN_BG);
        evaluationRuleSep.setLineWidth(2);

        Composite evalRoleComposite = new Composite(composite_1, SWT.NONE);

        evalRoleComposite.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
        // Four columns: a label, a field and two filler labels per row, while the two radio rows
        // span the last three columns.
        GridLayout gl_group_1 = new GridLayout(4, false);
        gl_group_1.verticalSpacing = 20;
        gl_group_1.marginLeft = 20;
        gl_group_1.marginHeight = 8;
        gl_group_1.marginWidth = 0;
        evalRoleComposite.setLayout(gl_group_1);
        evalRoleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        CLabel label_5 = new CLabel(evalRoleComposite, SWT.NONE);
        label_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_5.setText(new StringBuilder(String.valueOf(Messages.EvaluationTime)).append("：").toString());

        bid_evaluation_start_time = new Text(evalRoleComposite, SWT.BORDER | SWT.READ_ONLY);

        GridData gd_bidEvaluationStartTimeText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_bidEvaluationStartTimeText.widthHint = 175;
        bid_evaluation_start_time.setLayoutData(gd_bidEvaluationStartTimeText);

        // Draws the calendar icon on the read-only text so it reads as a date picker.
        bid_evaluation_start_time.addPaintListener(new PaintImageListener(imageResolver.loadImage("com.gx.obe.common.icons", "icons/data.png")));
        bid_evaluation_start_time.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                // Opens the picker seeded with the date already chosen, or with null if none was
                // chosen, and also passes the rule's bid opening start time; the pattern fixes
                // seconds at 00.
                CalendarUtil.getDates(bid_evaluation_start_time, bid_evaluation_start_time.getData("date") != null ? (Date) bid_evaluation_start_time.getData("date") : null,
                        tenderProjectRuleEntity.getBidOpeningStartTime(), null, "yyyy-MM-dd HH:mm:00");
            }
        });
        // Empty labels fill the two remaining columns so the next row starts at column one.
        new Label(evalRoleComposite, SWT.NONE);
        new Label(evalRoleComposite, SWT.NONE);
        Label label = new Label(evalRoleComposite, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText(new StringBuilder(String.valueOf(Messages.ScoreDecimalDigits)).append("：").toString());
        Composite composite = new Composite(evalRoleComposite, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

        composite.setLayout(new GridLayout(3, false));
        Label label_round = new Label(composite, SWT.NONE);
        label_round.setText(Messages.AppendTips_scoreDecimalDigits_1);
        // Accepts digits only, and the next two listeners carry the limits 5 and 0, so the
        // intended range is 0 to 5 digits.
        scoreRound = new Text(composite, SWT.BORDER | SWT.CENTER);
        GridData gd_scoreRound = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_scoreRound.widthHint = 30;
        scoreRound.setLayoutData(gd_scoreRound);
        scoreRound.addVerifyListener(new VerifyNumberListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.ScoreDecimalDigits)));
        scoreRound.addVerifyListener(new VerifyMaxEqListener(5, MessageFormat.format(Messages.Tips_scoreDecimalDigitsMax, 5)));
        scoreRound.addVerifyListener(new VerifyMinEqListener(0, MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.ScoreDecimalDigits)));

        Label label_2 = new Label(composite, SWT.NONE);
        label_2.setText(Messages.AppendTips_scoreDecimalDigits_2);

        new Label(evalRoleComposite, SWT.NONE);
        new Label(evalRoleComposite, SWT.NONE);

        CLabel label_13 = new CLabel(evalRoleComposite, SWT.NONE);
        label_13.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_13.setText(new StringBuilder(String.valueOf(Messages.BidPrice)).append("：").toString());

        view_bid_price = new Composite(evalRoleComposite, SWT.NONE);
        GridLayout gl_viewBidPriceComposite = new GridLayout(3, false);
        gl_viewBidPriceComposite.marginHeight = 0;
        gl_viewBidPriceComposite.marginWidth = 0;
        view_bid_price.setLayout(gl_viewBidPriceComposite);
        view_bid_price.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        // The preselected radio here is only a build-time default; refreshProjectRuleForm checks
        // the value stored in the rule or the configured fallback.
        Button button_14 = new Button(view_bid_price, SWT.RADIO);
        button_14.setSelection(true);
        button_14.setText(Messages.Button_allowView);
        button_14.setData("01");

        Button button_15 = new Button(view_bid_price, SWT.RADIO);
        button_15.setText(Messages.Button_notAllowView);
        button_15.setData("00");

        view_bid_price_help = new Label(view_bid_price, SWT.WRAP);
        view_bid_price_help.setForeground(ColorConstants.NOTE_TIPS_COLOR);
        view_bid_price_help.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        view_bid_price_help.setText(Messages.Tips_allowViewBidPrice);

        CLabel label_14 = new CLabel(evalRoleComposite, SWT.NONE);
        label_14.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_14.setText(new StringBuilder(String.valueOf(Messages.BidPriceScore)).append("：").toString());

        view_bid_price_score = new Composite(evalRoleComposite, SWT.NONE);
        view_bid_price_score.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        GridLayout gl_viewPriceScoreComposite = new GridLayout(3, false);
        gl_viewPriceScoreComposite.marginHeight = 0;
        gl_viewPriceScoreComposite.marginWidth = 0;
        view_bid_price_score.setLayout(gl_viewPriceScoreComposite);

        Button button6 = new Button(view_bid_price_score, SWT.RADIO);
        button6.setText(Messages.Button_allowView);
        button6.setData("01");

        // The build-time default here is "not allow", the opposite of the bid price row, but
        // refreshProjectRuleForm overrides both.
        Button price_view_no = new Button(view_bid_price_score, SWT.RADIO);
        price_view_no.setSelection(true);
        price_view_no.setText(Messages.Button_notAllowView);
        price_view_no.setData("00");

        view_bid_price_score_help = new Label(view_bid_price_score, SWT.WRAP);
        view_bid_price_score_help.setForeground(ColorConstants.NOTE_TIPS_COLOR);
        view_bid_price_score_help.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        view_bid_price_score_help.setText(Messages.Tips_allowViewBidPriceScore);

        // Placed in childComposite, outside the scrolled area, so the save button stays visible
        // while the form scrolls.
        Composite composite_2 = new Composite(childComposite, SWT.NONE);
        GridLayout gl_composite_2 = new GridLayout(1, false);
        gl_composite_2.marginHeight = 4;
        composite_2.setLayout(gl_composite_2);
        composite_2.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false, 1, 1));

        save_btn = new BigButton(composite_2, SWT.NONE);

        // Saving is triggered on mouse up; saveProjectRuleAction checks the enabled state itself.
        save_btn.addMouseListener(new MouseAdapter() {

            public void mouseUp(MouseEvent e) {
                saveProjectRuleAction();
            }
        });
        save_btn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        save_btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        save_btn.setText(Messages.Button_save);
        scrolledComposite.setContent(composite_1);
        // Must follow every row above; adding rows later without recomputing would leave them
        // unreachable by scrolling.
        scrolledComposite.setMinSize(composite_1.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        // Runs last because it fills widgets that must already exist.
        init();
    }

    private void init() {
        projectRuleService = new ProjectRuleService();
        // refreshTenderProjectRule supplies the rule entity the whole panel edits.
        tenderProjectEntity = projectAction.getTenderProject();
        tenderProjectRuleEntity = projectAction.refreshTenderProjectRule();
        // An empty review order defaults to "02" in memory only; orderReview is not among the
        // properties saved by this panel.
        if (StringUtils.isEmpty(tenderProjectRuleEntity.getOrderReview())) {
            tenderProjectRuleEntity.setOrderReview("02");
        }
        tenderProjectEntity.setProjectRule(tenderProjectRuleEntity);
        menu = projectAction.getMenu();
        // Authorities must be loaded before initCurrencyCombo, which filters currencies by them.
        menuFunctionUtils.initFunctionAuthority(menu);

        // Currency must come first so the unit combo is filled from the selected currency.
        initCurrencyCombo();
        refreshProjectRuleForm();
    }

    /**
     * 初始化货币下拉框
     */
    private void initCurrencyCombo() {
        @SuppressWarnings("unchecked")
        List<Currency> currencyList = dictionaryValueService.getCurrencyDictionaryList();

        // Counts only the currencies actually added, so data keys match combo indexes even when
        // some are skipped. Example: A allowed, B denied, C allowed gives A index 0 and C index 1
        // with keys "1" and "1currency".
        int index = 0;
        for (Currency currency : currencyList) {
            // Only currencies whose authority value for their code is exactly "01" are listed.
            if (!"01".equals(menuFunctionUtils.getAuthority(currency.getCurrencyCode()))) {
                continue;
            }
            currencyCombo.setData(new StringBuilder().append(index).toString(), currency.getCurrencyCode());
            currencyCombo.add(currency.getCurrencyName(), index);
            currencyCombo.setData(new StringBuilder().append(index).append("currency").toString(), currency);

            // Matches the saved rule by code or by name; if several entries match, the last one
            // checked stays selected.
            if (currency.getCurrencyCode().equals(tenderProjectRuleEntity.getEvalCurrencyCode()) || currency.getCurrencyName().equals(tenderProjectRuleEntity.getEvalCurrencyName())) {
                currencyCombo.select(index);
            }

            index++;
        }

        // If no listed currency matches the saved rule, tries to select CNY instead.
        if (currencyCombo.getSelectionIndex() < 0) {
            WidgetUtils.setComboSelection(currencyCombo, "CNY");
        }

        // With nothing listed (empty dictionary or no authority), a built-in CNY entry with units
        // from CommonEnum codes "00" and "01" is added; index is still 0 here, so its keys are "0"
        // and "0currency".
        if (currencyCombo.getItemCount() == 0) {
            Currency currency = new Currency();
            currency.setCurrencyCode("CNY");
            currency.setCurrencyName("人民币");
            currency.addPriceUnit(CommonEnum.getPriceUintCN("00"));
            currency.addPriceUnit(CommonEnum.getPriceUintCN("01"));
            currencyCombo.setData(new StringBuilder().append(index).toString(), currency.getCurrencyCode());
            currencyCombo.add(currency.getCurrencyName(), index);
            currencyCombo.setData(new StringBuilder().append(index).append("currency").toString(), currency);
            currencyCombo.select(0);
        }

        // Fills the units for whatever currency ended up selected, since select does not fire the
        // selection listener.
        currencySelectAction();
    }

    /**
     * 货币下拉事件
     */
    protected void currencySelectAction() {
        // Cleared first so units of a previously selected currency never remain.
        unitCombo.removeAll();
        // With no selection the index is -1 and key "-1currency" is never set, so currency is null
        // and the unit combo stays empty.
        Currency currency = (Currency) currencyCombo.getData(new StringBuilder().append(currencyCombo.getSelectionIndex()).append("currency").toString());
        if (currency == null)
            return;
        List<String> unitList = currency.getPriceUnitList();
        for (int i = 0; i < unitList.size(); i++) {
            String unit = unitList.get(i);
            unitCombo.add(unit, i);
            unitCombo.setData(new StringBuilder().append(i).toString(), unit);
        }
        // Reselects the saved unit when the new currency offers it, otherwise the first unit;
        // select(0) is ignored by SWT when the list is empty.
        WidgetUtils.setComboSelection(unitCombo, tenderProjectRuleEntity.getEvalPriceUnit());
        if (unitCombo.getSelectionIndex() < 0) {
            unitCombo.select(0);
        }
    }

    /**
     * 刷新评标规则
     * 
     */
    private void refreshProjectRuleForm() {

        // Shows the stored evaluation start time in the read-only field.
        CalendarUtil.setDate(bid_evaluation_start_time, tenderProjectRuleEntity.getBidEvaluationStartTime(), null);
        // An empty stored value falls back to the viewBidPrice property, and to "01" when that
        // property is absent; the next statement does the same for viewPriceScore.
        WidgetUtils.setRadioChecked(view_bid_price, StringUtils.isEmpty(tenderProjectRuleEntity.getViewBidPrice()) ? PropertiesUtils.getProperty("viewBidPrice", "01") : tenderProjectRuleEntity
                .getViewBidPrice());
        WidgetUtils.setRadioChecked(view_bid_price_score, StringUtils.isEmpty(tenderProjectRuleEntity.getViewPriceScore()) ? PropertiesUtils.getProperty("viewPriceScore", "01")
                : tenderProjectRuleEntity.getViewPriceScore());

        // Zero or negative values show the default "2"; for example a stored 3 shows "3", a stored
        // 0 shows "2".
        int scoreRoundCount = tenderProjectRuleEntity.getScoreRoundIntVal();
        if (scoreRoundCount > 0) {
            scoreRound.setText(new StringBuilder().append(scoreRoundCount).toString());
        } else {
            scoreRound.setText("2");
        }

        // Paints the digits red when the rule has no stored value (null or 0), marking the shown
        // number as the default rather than a saved setting.
        if (tenderProjectRuleEntity.getScoreRound() == null || tenderProjectRuleEntity.getScoreRound() == 0) {
            scoreRound.setForeground(ColorConstants.FONT_RED_COLOR);
        }
    }

    /**
     * 保存评标规则
     */
    private void saveProjectRuleAction() {
        // Ignores clicks while a save is already in progress and the button is disabled.
        if (!save_btn.getEnabled()) {
            return;
        }
        // Stops on the first invalid field under composite_1, leaving the rule entity untouched.
        if (!ValidateUtils.checkInput(composite_1)) {
            return;
        }
        // Copies the form into the rule entity before the button is disabled and the update is
        // sent.
        getProjectRule();

        save_btn.setEnabled(false);

        // Only these seven properties are written; any other change made to the entity, such as
        // orderReview, is not saved here.
        String[] properties = new String[] { "scoreRound", "viewPriceScore", "viewBidPrice", "evalPriceUnit", "evalCurrencyCode", "evalCurrencyName", "bidEvaluationStartTime" };
        boolean isUpdate = projectRuleService.updateAssignProperty(tenderProjectRuleEntity, properties);

        // The server log entry is written whether or not the update succeeded.
        ActionLogUtils.addServerLog(tenderProjectRuleEntity.getTenderId(), "更新项目评标规则", "", "");

        // On failure the button is re-enabled so the user can retry; on success it is re-enabled
        // after the short message.
        if (!isUpdate) {
            MessageDialog.openError(getShell(), Messages.Dialog_warmTips, Messages.Tips_saveFail);
            save_btn.setEnabled(true);
            return;
        }
        MessageDialog.openShortMessage(Messages.Tips_saveSuccess);

        save_btn.setEnabled(true);
    }

    /**
     * 获得评标规则对象
     * 
     */
    private void getProjectRule() {
        // Null when no date has been picked, which clears the stored start time.
        tenderProjectRuleEntity.setBidEvaluationStartTime((Date) bid_evaluation_start_time.getData("date"));
        // Uses the same "<index>currency" key as the combo setup; with no selection the currency
        // is null and the stored code and name stay as they were.
        Currency currency = (Currency) currencyCombo.getData(new StringBuilder().append(currencyCombo.getSelectionIndex()).append("currency").toString());
        if (currency != null) {
            tenderProjectRuleEntity.setEvalCurrencyCode(currency.getCurrencyCode());
            tenderProjectRuleEntity.setEvalCurrencyName(currency.getCurrencyName());
        }
        tenderProjectRuleEntity.setEvalPriceUnit((String) WidgetUtils.getComboSelection(unitCombo));
        // An empty radio value falls back to the same property default used when the form was
        // loaded, so the saved value always has a code; the price score row is handled the same
        // way.
        tenderProjectRuleEntity.setViewBidPrice(ObjectUtils.getObjString(WidgetUtils.getRadioVal(view_bid_price)));
        if (StringUtils.isEmpty(tenderProjectRuleEntity.getViewBidPrice())) {
            tenderProjectRuleEntity.setViewBidPrice(PropertiesUtils.getProperty("viewBidPrice", "01"));
        }
        tenderProjectRuleEntity.setViewPriceScore(ObjectUtils.getObjString(WidgetUtils.getRadioVal(view_bid_price_score)));
        if (StringUtils.isEmpty(tenderProjectRuleEntity.getViewPriceScore())) {
            tenderProjectRuleEntity.setViewPriceScore(PropertiesUtils.getProperty("viewPriceScore", "01"));
        }

        // Unparsable or empty text yields 2; for example " 3 " is trimmed and gives 3, while ""
        // gives 2.
        int scoreRoundValue = ObjectUtils.getIntValue(scoreRound.getText().trim(), 2);

        tenderProjectRuleEntity.setScoreRound(scoreRoundValue);
    }

    /**
     * Overridden as an empty method so this class can extend Composite.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
