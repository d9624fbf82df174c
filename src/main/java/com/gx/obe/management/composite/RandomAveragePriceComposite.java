/*
 * Builds an SWT panel that shows a fixed scoring-benchmark formula (benchmark = A × C) as text
 * rows and lets the user set the coefficient C, a whole percent, through a random-draw dialog
 * instead of typing it. refresh loads C from the inherited basePriceCalculation and enables the
 * draw link only while the field is empty. save checks that C is present and within 95–99 before
 * writing it back. getFormulaContent rebuilds the same formula text, ending with the current C.
 */
package com.gx.obe.management.composite;

import com.gx.obe.common.shell.RandomRateShell;
import com.gx.obe.common.widget.composite.UnderlineText;
import com.gx.obe.util.utils.ObjectUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 随机部分算术平均值价基数管理
 */
public class RandomAveragePriceComposite extends BasePriceManager {
    /**
     * Holds C as an integer percent; refresh and the draw callback write it, while save and
     * getFormulaContent read it.
     */
    private UnderlineText extractPercentageCText;
    /**
     * Opens the draw dialog; it is disabled once C has a value, so a drawn or stored C cannot be
     * drawn again through it.
     */
    private ELink extractRatioLink;

    /**
     * Create the composite.
     */
    public RandomAveragePriceComposite(Composite parent, int style) {
        super(parent, style);

        // 第一行
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayout(new RowLayout(SWT.HORIZONTAL));
        composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label label = new Label(composite, SWT.NONE);
        label.setText("评分基准价=A×C。");

        // 第二行
        Composite ademoComposite = new Composite(this, SWT.NONE);
        ademoComposite.setLayout(new GridLayout(1, false));
        ademoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label aDescLabel = new Label(ademoComposite, SWT.WRAP);
        aDescLabel.setText("A：部分有效投标总价的算术平均值（保留两位小数）。");
        aDescLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // 第三行
        Composite ctwoComposite = new Composite(this, SWT.NONE);
        ctwoComposite.setLayout(new GridLayout(1, false));
        ctwoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label validCountLabel = new Label(ctwoComposite, SWT.WRAP);
        validCountLabel.setText(
                "  有效投标家数＜20家时，全部参与算数平均值A的计算；");
        validCountLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // 第四行
        Composite cthreeComposite = new Composite(this, SWT.NONE);
        cthreeComposite.setLayout(new GridLayout(1, false));
        cthreeComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label trimLabel = new Label(cthreeComposite, SWT.WRAP);
        trimLabel.setText(
                "  有效投标家数≥20家时，去掉20%最高报价和20%最低报价（取整，不四舍五入），计算算术平均值A。");
        trimLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // 第五行
        Composite cComposite = new Composite(this, SWT.NONE);
        cComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // Two columns place the C input row and the draw link side by side, with zero margins so
        // the row sits flush in the panel.
        GridLayout validDayLayout = new GridLayout(2, false);
        validDayLayout.marginHeight = 0;
        validDayLayout.marginWidth = 0;
        cComposite.setLayout(validDayLayout);

        Composite innerComposite = new Composite(cComposite, SWT.NONE);
        innerComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

        RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
        innerComposite.setLayout(rowLayout);

        Label validDayLabel = new Label(innerComposite, SWT.NONE);
        validDayLabel.setText("C：");

        extractPercentageCText = new UnderlineText(innerComposite, SWT.CENTER);
        // Fixed 40-pixel width; -1 keeps the default height.
        extractPercentageCText.setLayoutData(new RowData(40, -1));
        extractPercentageCText.setFont(
                SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
        extractPercentageCText.setCheckIntValue(false);
        // Disabled so C cannot be typed; the draw callback and refresh are the only places shown
        // that fill it.
        extractPercentageCText.setEnabled(false);

        Label timeUnitLabel = new Label(innerComposite, SWT.NONE);
        timeUnitLabel.setText("%");

        // 链接文本
        extractRatioLink = new ELink(cComposite, SWT.NONE);
        // The action rechecks the link's enabled state itself, so a click after C is set does
        // nothing.
        extractRatioLink.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                extractRatioAction();
            }
        });
        extractRatioLink.setImage(
                ResourceManager.getPluginImage(
                        "com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
        extractRatioLink.setText("随机抽取系数");
    }

    /**
     * 随机抽取系数C
     */
    private void extractRatioAction() {
        // Stops a second draw once the link has been disabled by a draw or by refresh finding a
        // stored C.
        if (!extractRatioLink.isEnabled()) {
            return;
        }
        // The dialog gets 95 and 99, the same bounds save enforces, and reports the drawn value
        // through the callback.
        RandomRateShell randomRateShell = new RandomRateShell(
                getShell(), 95, 99, new CallBack() {
                    @Override
                    public void callBackObject(Object obj) {
                        // The fallback Integer.MAX_VALUE lies outside 95–99, so a result that
                        // falls back to it is rejected later by save's range check.
                        extractPercentageCText.setIntValue(
                                ObjectUtils.getIntValue(obj, Integer.MAX_VALUE));
                        // One draw per panel: the link stays disabled until a refresh finds the
                        // field empty.
                        extractRatioLink.setEnabled(false);
                    }
                });
        SwtUtils.setCenter(randomRateShell);
        randomRateShell.open();
    }

    @Override
    protected void refresh() {
        extractPercentageCText.setIntValue(basePriceCalculation.getExtractPercentageC());
        // An unset C leaves the text empty and enables drawing; a stored value such as 97 disables
        // the link.
        extractRatioLink.setEnabled(extractPercentageCText.getText().isEmpty());
    }

    @Override
    public boolean save() {
        // The checks run in order (presence, then range); a false return leaves
        // basePriceCalculation unchanged.
        if (!extractPercentageCText.checkIntIsNull("抽取系数C不能为空！")) {
            return false;
        }
        // For example, 97 passes, while 94 or 100 fail with the message shown.
        if (!extractPercentageCText.checkIntIsInRange(95, 99, "抽取系数C不得小于95%或大于99%！")) {
            return false;
        }
        basePriceCalculation.setExtractPercentageC(extractPercentageCText.getIntValue());
        return true;
    }

    @Override
    public String getFormulaContent() {
        StringBuilder formulaContentBuilder = new StringBuilder();
        // Repeats the label texts with CRLF line ends, using tabs where the labels indent with
        // spaces.
        formulaContentBuilder.append("评分基准价=A×C。").append("\r\n");
        formulaContentBuilder.append("A：部分有效投标总价的算术平均值（保留两位小数）。").append("\r\n");
        formulaContentBuilder.append("\t有效投标家数＜20家时，全部参与算数平均值A的计算；").append("\r\n");
        formulaContentBuilder.append("\t有效投标家数≥20家时，去掉20%最高报价和20%最低报价（取整，不四舍五入），计算算术平均值A。")
                .append("\r\n");
        // The last line has no trailing line break; with C = 97 it reads "C：97%".
        formulaContentBuilder.append("C：").append(extractPercentageCText.getIntValue()).append("%");
        return formulaContentBuilder.toString();
    }
}
