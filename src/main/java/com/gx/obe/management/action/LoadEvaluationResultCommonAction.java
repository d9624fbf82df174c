/*
 * Chooses, prepares and runs the screen for one evaluation step's result, rather than drawing
 * anything itself. run reloads the step and tender project through their services and stores them,
 * with the rule, on the listener's parent composite. It then picks a delegate action from the
 * step's type code and, for many types, from whether the step is unfinished and carries role type
 * "02". The delegate gets the expert evaluation listener, project, rule, step, menu and this
 * action's listener before its own run is called. The caller must set "evaluationStep" data first;
 * "result" and "expertEvaluationListener" data are optional.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.action.utils.ActionUtil;
import com.gx.obe.business.enumeration.MenuEnum;
import com.gx.obe.components.core.Constants;
import com.gx.obe.evaluation.step.listener.ExpertEvaluationListener;
import com.gx.obe.evaluation.step.resutl.action.BusinessEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.BusinessVetoEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.ClearTenderEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.ComplianceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.CreditEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.EditPriceResultAction;
import com.gx.obe.evaluation.step.resutl.action.ExpertSignResutlAction;
import com.gx.obe.evaluation.step.resutl.action.FeatureCodeCheckResultAction;
import com.gx.obe.evaluation.step.resutl.action.LimitPriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.MultiWheelPriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.PreEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.PriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.RecommendRankEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.RecommonedEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.ScoreEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.TotalPriceEvaluationResultAction;
import com.gx.obe.evaluation.step.resutl.action.VetoBidEvaluationResultAction;
import com.gx.obe.evaluation.step.review.action.AbandonEvalutionAction;
import com.gx.obe.evaluation.step.review.action.BusinessEvaluationAction;
import com.gx.obe.evaluation.step.review.action.CreditEvaluationAction;
import com.gx.obe.evaluation.step.review.action.EditPriceAction;
import com.gx.obe.evaluation.step.review.action.LimitPriceEvaluationAction;
import com.gx.obe.evaluation.step.review.action.MultiWheelPriceEvaluationAction;
import com.gx.obe.evaluation.step.review.action.PriceEvaluationAction;
import com.gx.obe.evaluation.step.review.action.RecommonedEvaluationAction;
import com.gx.obe.evaluation.step.review.action.TianYanCheckResultAction;
import com.gx.obe.evaluation.step.review.action.TotalPriceEvaluationAction;
import com.gx.obe.evaluation.step.review.action.VetoBidEvaluationAction;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.MenuService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class LoadEvaluationResultCommonAction extends Action {
	/**
	 * Delegate chosen in run from the step type; it does the actual loading of the view.
	 */
	private Action action;
	private ActionListener listener;
	private EvaluationStep evaluationStep;
	private Menu menu;
	/**
	 * This service and the menu service are created on the first run and reused by later runs of
	 * the same instance.
	 */
	private TenderProjectService tenderProjectService;
	private MenuService menuService;
	/**
	 * Unlike the two services above, this is created with the instance. It both reloads the step
	 * and looks up recommended rank steps.
	 */
	private EvaluationStepService evaluationStepService=new EvaluationStepService();
	@Override
	public void run() {
		listener=this.getListener();
		if(menuService==null)menuService=new MenuService();
		// Looks up the evaluation result menu by code; when none is found, falls back to the menu
		// already set on this action.
		menu=menuService.getMenutByMenuCode(MenuEnum.EVALUATION_RESULT);
		if(menu==null)menu=this.getMenu();
	    // The step passed in is used only for its id. The copy read back below is the one every
	    // later decision uses, so a status or role changed since the caller built its data is seen
	    // here.
	    evaluationStep=(EvaluationStep)getData("evaluationStep");
	    //to reload the data
	    evaluationStep=evaluationStepService.getById(evaluationStep.getId());
		TenderProjectEntity tenderProjectEntity=getTenderProject();
		TenderProjectRuleEntity tenderProjectRuleEntity=getTenderProjectRule();
		// Any non-null result value makes the step count as complete below, which forces the
		// read-only result screens.
		String result=(String)getData("result");
		if(tenderProjectService==null)tenderProjectService=new TenderProjectService();
		// The project is also replaced by a fresh read by id, and this fresh copy is what both the
		// parent composite and the delegate receive.
		tenderProjectEntity=tenderProjectService.getById(tenderProjectEntity.getId());
		ExpertEvaluationListener expertEvaluationListener=(ExpertEvaluationListener)getData("expertEvaluationListener");
		// Published on the parent composite under these keys so that composites built by the
		// delegate can read them from their parent.
		Composite parentComposite=this.getListener().getParentComposite();
		parentComposite.setData("tenderProjectEntity", tenderProjectEntity);
		parentComposite.setData("tenderProjectRuleEntity", tenderProjectRuleEntity);
		parentComposite.setData("evaluationStep", evaluationStep);
		if(evaluationStep!=null){
			// Example: stepStatus "01" with result null gives false; stepStatus "01" with result
			// "x" gives true, and so does stepStatus "02".
			boolean isComplate="02".equals(evaluationStep.getStepStatus());
			if(result!=null){
				isComplate=true;
			}
			// Together with isComplate this picks between the live review action and its result
			// counterpart in the two-way branches below.
			boolean isOperatorRole="02".equals(evaluationStep.getRoleType());
			// Each branch maps one step type code to an action class; only some branches pass the
			// expert evaluation listener on.
			if(evaluationStep.getStepType().equals("01")){
				action=ActionUtil.getAction(ExpertSignResutlAction.class.getName());
   		    }else if(evaluationStep.getStepType().equals("02")){
   		    	action=ActionUtil.getAction(FeatureCodeCheckResultAction.class.getName());
    			action.setData("expertEvaluationListener", expertEvaluationListener);
   		    }else if(evaluationStep.getStepType().equals("22")){
   		    	action=ActionUtil.getAction(TianYanCheckResultAction.class.getName());
    			action.setData("expertEvaluationListener", expertEvaluationListener);
   		    }else if(evaluationStep.getStepType().equals("03")){
   		    	action=ActionUtil.getAction(ClearTenderEvaluationResultAction.class.getName());
    			action.setData("expertEvaluationListener", expertEvaluationListener);
   		    }else if(evaluationStep.getStepType().equals("04")){
   		    	action=ActionUtil.getAction(ComplianceEvaluationResultAction.class.getName());
    			action.setData("expertEvaluationListener", expertEvaluationListener);
   		    }else if("05".equals(evaluationStep.getStepType())
   		    		|| "21".equals(evaluationStep.getStepType())
   		    		){	
   		    	// Within types 05 and 21, a summary type of "04" shows the compliance result
   		    	// screen, as type 04 does. Any other or null summary type shows the score result
   		    	// screen.
   		    	if(evaluationStep.getSummaryType()!=null && evaluationStep.getSummaryType().equals("04"))
   		    		action=ActionUtil.getAction(ComplianceEvaluationResultAction.class.getName());
   		    	else
   		    		action=ActionUtil.getAction(ScoreEvaluationResultAction.class.getName());
    			action.setData("expertEvaluationListener", expertEvaluationListener);
   		    }else if(evaluationStep.getStepType().equals("13")){
   		    	// The live action is chosen only for role type "02" on an unfinished step with no
   		    	// result passed. Example: roleType "02", stepStatus "01" and result null pick
   		    	// MultiWheelPriceEvaluationAction, while stepStatus "02" picks the result action.
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(MultiWheelPriceEvaluationAction.class.getName());
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		// In these two-way branches the result actions get neither the expert
   		    		// evaluation listener nor the hideLeft flag.
   		    		action=ActionUtil.getAction(MultiWheelPriceEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("15")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(TotalPriceEvaluationAction.class.getName());
   		    		// Unlike type 13, the live actions from here on are also given hideLeft set to
   		    		// true.
   		    		action.setData("hideLeft", true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(TotalPriceEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("17")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(EditPriceAction.class.getName());
   		    		action.setData("hideLeft", true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(EditPriceResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("06")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(PriceEvaluationAction.class.getName());
   		    		action.setData("hideLeft", true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(PriceEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("08")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(LimitPriceEvaluationAction.class.getName());
   		    		action.setData("hideLeft", true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(LimitPriceEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("09")){
   		    	// Type 09 always shows the rank result, whatever the role or status.
   		    	action=ActionUtil.getAction(RecommendRankEvaluationResultAction.class.getName());
    			action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	
   		    }else if(evaluationStep.getStepType().equals("10")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(VetoBidEvaluationAction.class.getName());
   		    		action.setData("hideLeft", true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(VetoBidEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("12")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(CreditEvaluationAction.class.getName());
   		    		action.setData("hideLeft",true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(CreditEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("07")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(RecommonedEvaluationAction.class.getName());
   		    		action.setData("hideLeft",true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(RecommonedEvaluationResultAction.class.getName());
   		    		// For the read-only recommendation view, the project's type "09" steps are
   		    		// looked up and the first one found is passed under key "09"; with none found,
   		    		// that key is not set.
   		    		List<EvaluationStep> recommonedRankList=evaluationStepService.getEvaluationStepListByType(tenderProjectEntity.getId(), "09");
   		    	    if(recommonedRankList!=null&&recommonedRankList.size()>0)	
   		    	    	action.setData("09", recommonedRankList.get(0));
   		    	}
   		    }else if(evaluationStep.getStepType().equals("18")){
   		    	// Types 18 and 16 use fixed result actions and receive no expert evaluation
   		    	// listener.
   		    	action=ActionUtil.getAction(BusinessVetoEvaluationResultAction.class.getName());
   		    }else if(evaluationStep.getStepType().equals("11")){
   		    	if(isOperatorRole && !isComplate){//实时查询结果
   		    		action=ActionUtil.getAction(BusinessEvaluationAction.class.getName());
   		    		action.setData("hideLeft",true);
	   		    	action.setData("expertEvaluationListener", expertEvaluationListener);
   		    	}else{
   		    		action=ActionUtil.getAction(BusinessEvaluationResultAction.class.getName());
   		    	}
   		    }else if(evaluationStep.getStepType().equals("14")){
   		    	//废标流程
   		    	action=ActionUtil.getAction(AbandonEvalutionAction.class.getName());
   		    	// Type 14 always opens the abandon action, whatever the role or status, marked
   		    	// with hideLeft and a "result" value.
   		    	action.setData("hideLeft",true);
   		    	action.setData("result","result");
   		    }else if(evaluationStep.getStepType().equals("16")){
   		    	action=ActionUtil.getAction(PreEvaluationResultAction.class.getName());
   		    }
			
		}
		
		// Context is handed to the delegate only after selection, so every branch shares this one
		// setup path.
		if(action!=null){
		   // For role type "02", the logged-in user's id is passed on as the operator.
		   if(evaluationStep.getRoleType()!=null&&evaluationStep.getRoleType().equals("02"))action.setData("operatorUserId", Constants.USER.getId());
		   action.setData("evaluationStep", evaluationStep);
		   action.setMenu(menu);
		   action.setTenderProject(tenderProjectEntity);
		   action.setTenderProjectRule(tenderProjectRuleEntity);
		   action.setEvaluationStep(evaluationStep);
		   // The delegate reports to the same listener this action was given, so its view loads
		   // into the same parent composite.
		   action.addActionListener(listener);
		   action.setMenu(getMenu());
		   action.run();
		}
	}
}
