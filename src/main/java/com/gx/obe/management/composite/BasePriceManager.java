/*
 * Provides a base SWT panel for configuring a base-price calculation, laid out as a single column.
 * refresh with three arguments stores the tender project, rule and calculation settings, then
 * calls the no-argument refresh hook. Here the hook does nothing, save reports success and
 * getFormulaContent returns null, so subclasses supply the real behaviour by overriding them.
 */
package com.gx.obe.management.composite;

import com.gx.obe.evaluation.step.entity.BusinessParam;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class BasePriceManager extends Composite {
    protected TenderProjectEntity tenderProject;
    protected TenderProjectRuleEntity projectRule;
    protected BusinessParam.BasePriceCalculation basePriceCalculation;

    public BasePriceManager(Composite parent, int style) {
        super(parent, style);
    	
		setLayout(new GridLayout(1,false));
    }

    /**
     * Assigns all three fields before calling refresh(), so an overriding refresh() can read the
     * new project, rule and calculation settings; null arguments are stored as given.
     */
    public void refresh(TenderProjectEntity tenderProject, TenderProjectRuleEntity projectRule, BusinessParam.BasePriceCalculation basePriceCalculation){
        // 初始化基本信息
        this.tenderProject = tenderProject;
        this.projectRule = projectRule;
        this.basePriceCalculation = basePriceCalculation;
        // 刷新
        refresh();
    }

    protected void refresh(){
        // 新增表头的表单
        // 更新表头的表单
    }

    /**
     * The base version saves nothing and always reports success.
     */
    public boolean save(){
        // 返回是否保存成功
        // 公式编辑可以拼接公式返回供保存使用
        // 公式编辑需要牵扯到相应的项目名称，供应商名称
        // 要求保存到表单中，供进一步计算使用
        return true;
    }

    public String getFormulaContent(){
        // 返回当前配置的计算规则
        return null;
    }

    /**
     * An empty override switches off SWT's subclass check, so this Composite can be extended.
     */
    protected void checkSubclass() {
    }
}
