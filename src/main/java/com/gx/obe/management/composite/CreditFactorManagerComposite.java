/*
 * Builds the settings panel for one tender project's comprehensive credit evaluation factor, and
 * saves those settings. refresh must be called with a project before the save button is used,
 * because saving reads tenderProject, creditFactor and creditParam, which only refresh sets.
 * refresh loads the project's first "04" factor, or builds an unsaved default one. It then parses
 * the factor's computerParams string into a CreditParam and copies the weight, base-score flag,
 * base score and bidder count into the inputs. Saving reads the inputs back, validates them,
 * reserializes the params onto the same factor, and then either inserts it or updates three of its
 * columns.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.boq.CreditParam;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 综合信用评估设置页面
 *
 */
public class CreditFactorManagerComposite extends Composite {

    //服务类
    private final TenderProjectService tenderProjectService = new TenderProjectService();
    /**
     * Both services are created once per panel; refresh and save share them with the three state
     * fields below.
     */
    private final EvaluationFactorService evaluationFactorService = new EvaluationFactorService();

    private ScrolledComposite scrolledComposite;//定义滚动面板
    private Composite factorComposite;
    /**
     * Input for the factor weight percentage; save copies it into both factorWeight and
     * factorFinalWeight.
     */
    private UnderlineText weightText;
    /**
     * When checked, the base score and bidder count are validated before saving, and
     * isSelBaseScore becomes "01".
     */
    private Button isEffectiveButton;
    private UnderlineText baseScoreText;
    private UnderlineText bidderCountText;

    //项目对象
    private TenderProjectEntity tenderProject;

    //综合信用指标
    private EvaluationFactor creditFactor;

    //综合信用指标计算公式
    private CreditParam creditParam;

    /**
     * Create the composite.
     *
     * @param parent
     * @param style
     */
    public CreditFactorManagerComposite(Composite parent, int style) {
        super(parent, style);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        setLayout(gridLayout);
        setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        // INHERIT_FORCE passes this white background down to the children that do not set their
        // own.
        setBackgroundMode(SWT.INHERIT_FORCE);
        //——————————————————————————
        //定义滚动面板
        //——————————————————————————
        scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
        scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        scrolledComposite.setExpandHorizontal(true);
        // Expanding in both directions together with the minimum size set below means the vertical
        // scrollbar appears only when the viewport is shorter than the panel's preferred height.
        scrolledComposite.setExpandVertical(true);
        //——————————————————————————
        //指标设置界面
        //——————————————————————————
        factorComposite = new Composite(scrolledComposite, SWT.NONE);
        GridLayout factorGridLayout = new GridLayout(1, false);
        factorGridLayout.marginHeight = 1;
        factorGridLayout.marginWidth = 1;
        factorGridLayout.horizontalSpacing = 1;
        factorGridLayout.verticalSpacing = 1;
        factorComposite.setLayout(factorGridLayout);
        factorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        // This grey background shows through the 1-pixel margins and spacing between the white
        // child rows, so it draws the lines between them.
        factorComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
        //——————————————————————————
        //顶部标题布局
        //——————————————————————————
        Composite titleComposite = new Composite(factorComposite, SWT.NONE);
        titleComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
        titleComposite.setLayout(new GridLayout(1, false));
        Label titleLabel = new Label(titleComposite, SWT.NONE);
        titleLabel.setText("得分计算设置");
        //——————————————————————————
        //标题功能布局
        //——————————————————————————
        Composite settingsComposite = new Composite(factorComposite, SWT.NONE);
        settingsComposite.setLayout(new GridLayout(1, false));
        settingsComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        GridData settingsGridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        settingsGridData.widthHint = 200;
        settingsComposite.setLayoutData(settingsGridData);

        //建筑工程施工总承包项目信用评价分值权重规则
        Composite weightRuleComposite = new Composite(settingsComposite, SWT.NONE);
        weightRuleComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
        weightRuleComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        Label weightRuleLabel = new Label(weightRuleComposite, SWT.NONE);
        weightRuleLabel.setText("建筑工程施工总承包项目信用评价分值权重：");
        Label weightRuleLabel2 = new Label(weightRuleComposite, SWT.NONE);
        weightRuleLabel2.setText("1000万元以下项目为1%-3%；");
        Label weightRuleLabel3 = new Label(weightRuleComposite, SWT.NONE);
        weightRuleLabel3.setText("1000万元以上至5000万元以下项目为4%-6%；");
        Label weightRuleLabel4 = new Label(weightRuleComposite, SWT.NONE);
        weightRuleLabel4.setText("5000万元以上项目为7%-10%；");

        //市政公用、园林绿化项目信用评价分值权重规则
        Composite publicWorkComposite = new Composite(settingsComposite, SWT.NONE);
        publicWorkComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
        publicWorkComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        Label publicWorkLabel = new Label(publicWorkComposite, SWT.NONE);
        publicWorkLabel.setText("市政公用工程施工总承包、专业承包、园林绿化项目信用评价分值权重为1%-3%。");

        //综合信用评价权重
        Composite weightRowComposite = new Composite(settingsComposite, SWT.NONE);
        weightRowComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
        weightRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
        Label weightLabel = new Label(weightRowComposite, SWT.NONE);
        weightLabel.setText("信用评价分值占总得分的权重为");
        weightText = new UnderlineText(weightRowComposite, SWT.CENTER);
        weightText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        weightText.setLayoutData(new RowData(50, -1));
        weightText.setCheckBigDecimal(false);
        Label weightSuffixLabel = new Label(weightRowComposite, SWT.NONE);
        weightSuffixLabel.setText("%。");

        //信用评价基准分值
        Composite effectiveRowComposite = new Composite(settingsComposite, SWT.NONE);
        effectiveRowComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
        effectiveRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        isEffectiveButton = new Button(effectiveRowComposite, SWT.CHECK);
        Label effectiveLabel = new Label(effectiveRowComposite, SWT.NONE);
        effectiveLabel.setText("企业信用评价分值不低于");
        baseScoreText = new UnderlineText(effectiveRowComposite, SWT.CENTER);
        baseScoreText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        baseScoreText.setLayoutData(new RowData(50, -1));
        baseScoreText.setCheckBigDecimal(false);
        Label effectiveSuffixLabel = new Label(effectiveRowComposite, SWT.NONE);
        effectiveSuffixLabel.setText("分（80~90分）的投标人参与评审。");

        //信用评价有效投标人数量设置
        Composite bidderRowComposite = new Composite(settingsComposite, SWT.NONE);
        bidderRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        bidderRowComposite.setLayout(new RowLayout(SWT.HORIZONTAL));
        Label bidderLabel = new Label(bidderRowComposite, SWT.NONE);
        bidderLabel.setText("如果投标企业多于");
        bidderCountText = new UnderlineText(bidderRowComposite, SWT.CENTER);
        bidderCountText.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        bidderCountText.setCheckIntValue(false);
        Label bidderSuffixLabel = new Label(bidderRowComposite, SWT.NONE);
        bidderSuffixLabel.setText("家（含）时，则低于该分值的投标人不再参与评审。否则，本项设置无效，所有有效投标人均参与评审。");

        //设置滚动面板内容
        scrolledComposite.setContent(factorComposite);
        // The minimum size is computed once here, from the panel's preferred size after all rows
        // were added.
        scrolledComposite.setMinSize(factorComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        //——————————————————————————
        //保存按钮
        //——————————————————————————
        {
            Composite buttonComposite = new Composite(this, SWT.NONE);
            GridData buttonCompositeGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
            buttonCompositeGridData.widthHint = 400;
            buttonComposite.setLayoutData(buttonCompositeGridData);
            buttonComposite.setLayout(new GridLayout(1, false));
            final EButton saveButton = new EButton(buttonComposite, SWT.NONE);
            // A mouse release on the button runs the whole save path: stage check, validation,
            // then insert or update.
            saveButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseUp(MouseEvent e) {
                    saveEvaluationFactorAction();
                }
            });
            // This layout data is replaced by the one set further down, so the button ends up 200
            // wide and 35 high.
            GridData saveButtonHeightData = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
            saveButtonHeightData.heightHint = 35;
            saveButtonHeightData.widthHint = 100;
            saveButton.setLayoutData(saveButtonHeightData);
            saveButton.setBackground(ColorConstants.SKIN_BG);
            saveButton.setForeground(ColorConstants.SKIN_FOREGROUND);
            saveButton.setActiveBorderColor(ColorConstants.SKIN_ACTIVE_BG);
            saveButton.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
            saveButton.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
            saveButton.setArcWidth(6);
            saveButton.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));

            GridData saveButtonWidthData = new GridData(SWT.CENTER, SWT.FILL, true, true, 1, 1);
            saveButtonWidthData.heightHint = 35;
            saveButtonWidthData.widthHint = 200;
            saveButton.setLayoutData(saveButtonWidthData);
            saveButton.setText("保 存");
        }
    }

    /**
     * 刷新项目综合指标
     *
     * @param tenderProject
     */
    public void refresh(TenderProjectEntity tenderProject) {
        //1.设置项目对象
        this.tenderProject = tenderProject;
        //2.加载项目综合信用指标
        this.creditFactor = getCreditFactor();
        //3.解析综合信用计算参数
        this.creditParam = CreditParam.setSerialize(this.creditFactor.getComputerParams());
        // If the stored params string yields no CreditParam, an empty one is used, so
        // refreshCreditFactor and save have a non-null object to read and fill.
        if (this.creditParam == null) {
            this.creditParam = new CreditParam();
        }
        //4.刷新信用指标内容
        refreshCreditFactor();
    }

    //加载评标指标列表
    private EvaluationFactor getCreditFactor() {
        EvaluationFactor creditFactor = null;
        // Asks for the project's factors of type "04", the same code the default factor below gets
        // as its audit and evaluation type. Only the first factor in the list is used.
        List<EvaluationFactor> creditFactorList = evaluationFactorService.getAllEvaluationFactorList(tenderProject.getId(), "04");
        if (CollectionUtils.isNotNull(creditFactorList)) {
            creditFactor = creditFactorList.get(0);
        }
        // No stored factor: a default is built with score 100 and range 0 to 100. It has no id, so
        // the first save inserts it.
        if (creditFactor == null) {
            creditFactor = new EvaluationFactor();
            creditFactor.setTenderId(tenderProject.getId());
            creditFactor.setFactorName("综合信用指标");
            creditFactor.setFactorCode("creditFactor");
            creditFactor.setFactorScore(BigDecimal.valueOf(100));
            creditFactor.setFactorMinScore(BigDecimal.ZERO);
            creditFactor.setFactorMaxScore(BigDecimal.valueOf(100));
            creditFactor.setAuditType("04");//04综合信用指标评估
            creditFactor.setEvalBidType("04");//04综合信用指标评估
        }
        return creditFactor;
    }

    private void refreshCreditFactor() {
        // The weight comes from the factor itself, while the other three inputs come from the
        // parsed creditParam.
        weightText.setBigDecimalValue(creditFactor.getFactorWeight());
        // Only "01" checks the box; "00", null or any other value leaves it unchecked.
        isEffectiveButton.setSelection("01".equals(creditParam.getIsSelBaseScore()));
        baseScoreText.setBigDecimalValue(creditParam.getBaseScore());
        bidderCountText.setIntValue(creditParam.getBidderCount());
    }

    //保存综合指标
    private void saveEvaluationFactorAction() {
        // Saving is refused while the project's stage "12" is in progress; the message names it as
        // the credit score review stage.
        if (tenderProjectService.isInProgress(tenderProject.getId(), "12")) {
            MessageDialog.openInformation(getShell(), "已进入综合信用得分评审环节，不能进行此操作！");
            return;
        }
        // Each check method takes the prompt text and returns false when the input fails its
        // check; save then stops without changing the factor.
        if (!weightText.checkBigDecimalIsNull("信用评价分值占总得分的权重不能为空！")) {
            return;
        }
        creditFactor.setFactorWeight(weightText.getBigDecimalValue());
        // The final weight is set to the same value as the weight.
        creditFactor.setFactorFinalWeight(weightText.getBigDecimalValue());

        // "00" marks the base-score rule as disabled unless the checkbox is set below.
        String isSelBaseScore = "00";
        if (isEffectiveButton.getSelection()) {
            //启用基准分值限制
            isSelBaseScore = "01";
            if (!baseScoreText.checkBigDecimalIsNull("企业信用评价基准分值不能为空！")) {
                return;
            }
            // The prompt bounds the score to 80 through 90; for example, 85 passes and 95 is
            // rejected.
            if (!baseScoreText.checkBigDecimalIsInRange(BigDecimal.valueOf(80), BigDecimal.valueOf(90), "企业信用评价基准分值不得低于80分或高于90分！")) {
                return;
            }
            // The bidder count is required only when the base-score rule is enabled.
            if (!bidderCountText.checkIntIsNull("投标企业数量不能为空！")) {
                return;
            }
        }
        creditParam.setIsSelBaseScore(isSelBaseScore);
        // The base score and bidder count are stored whatever the checkbox state, so an unchecked
        // rule still keeps whatever values the inputs hold.
        creditParam.setBaseScore(baseScoreText.getBigDecimalValue());
        creditParam.setBidderCount(bidderCountText.getIntValue());

        // The params go back into the factor as the string form that refresh parses on the next
        // load.
        creditFactor.setComputerParams(creditParam.getSerialize());
        //保存
        boolean success;
        // A null id marks the unsaved default factor. A UUID is assigned before the insert, and
        // the factor object keeps it, so later saves from this panel take the update branch.
        if (creditFactor.getId() == null) {
            creditFactor.setId(UuidUtils.getUUID());
            success = evaluationFactorService.insert(creditFactor);
        } else {
            // Only these three properties are written, so the factor's other stored columns are
            // left as they are.
            success = evaluationFactorService.updateAssignProperty(creditFactor, new String[]{"factorWeight", "factorFinalWeight", "computerParams"});
        }
        if (success) {
            MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
        } else {
            MessageDialog.openError(getShell(), Messages.Tips_saveFail);
        }
    }

    /**
     * An empty override lets this class extend the SWT Composite.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
