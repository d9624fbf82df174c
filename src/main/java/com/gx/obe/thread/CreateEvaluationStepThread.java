/*
 * Runs on its own worker thread and builds evaluation steps for one project. It collects the
 * project's evaluation factors by query type and passes them to EvaluationStepGenerator, together
 * with the project rule and a step template path. It then saves the generated steps and
 * step-factor lists through EvaluationStepService. While sorting score factors (query type 01), a
 * parent that has a child of score type 03 is stored back with score type -1. run() turns every
 * outcome into one callback call: a null message means success, and any other text is the failure
 * reason.
 */
package com.gx.obe.thread;

import com.gx.obe.business.vo.EvaluationStepGenerator;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.core.CallBack;

/**
 * 生成评标步骤的线程：按项目（标段）现有的评审因素生成评标步骤，替换项目原有的全部步骤。
 * 步骤按给出的步骤模板文件生成；没有给出或文件不存在时按默认模板（安装目录下的 evaluationStep/evaluationStep.xml），
 * 也没有默认模板时生成默认的步骤。完成后 callBack.callBack(是否成功, 失败时的原因)
 */
public class CreateEvaluationStepThread extends Thread {

	private static final Logger LOG = Logger.getLogger(CreateEvaluationStepThread.class);

	/*投标项目信息*/
	private TenderProjectEntity tenderProjectEntity;
	/*步骤模板文件*/
	private String templateFilePath;
	/*完成后的回调*/
	private CallBack callBack;

	/**
	 * One service instance serves every factor query and the score type update made during a run.
	 */
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();

	/**
	 * 构造函数
	 * 
	 * @param tenderProjectEntity	投标项目
	 * @param templateFilePath		步骤模板文件（evaluationStepModel），可为空
	 * @param callBack				完成后的回调
	 */
	public CreateEvaluationStepThread(TenderProjectEntity tenderProjectEntity, String templateFilePath, CallBack callBack) {
		super("生成评标步骤");
		this.tenderProjectEntity = tenderProjectEntity;
		this.templateFilePath = templateFilePath;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		String message;
		try {
			// Expected failures come back as a returned message; only unchecked exceptions reach
			// the catch below.
			message = createEvaluationStep();
		} catch (RuntimeException e) {
			LOG.error("生成评标步骤失败：" + this.tenderProjectEntity.getTenderName(), e);
			message = e.getMessage();
			// An exception such as NullPointerException can have a null message, so toString is
			// used instead. Without this fallback, message would stay null and the callback would
			// report success.
			if (message == null) {
				message = e.toString();
			}
		}
		// Called once per run, from this worker thread; success depends only on whether message is
		// null.
		this.callBack.callBack(message == null, message);
	}

	/**
	 * 生成并保存评标步骤
	 * @return	成功时为 null，否则为失败的原因
	 */
	private String createEvaluationStep() {
		String tenderId = this.tenderProjectEntity.getId();
		TenderProjectRuleEntity tenderProjectRuleEntity = new ProjectRuleService().getProjectRule(tenderId);
		// A project with no stored rule still gets steps, because the generator is given an empty
		// rule entity rather than null.
		if (tenderProjectRuleEntity == null) {
			tenderProjectRuleEntity = new TenderProjectRuleEntity();
		}

		String stepTemplatePath = this.templateFilePath;
		// A blank path, or one that is not an existing regular file, falls back to the default
		// template path, which may itself be null.
		if (StringUtils.isEmpty(stepTemplatePath) || !new File(stepTemplatePath).isFile()) {
			stepTemplatePath = getDefaultTemplatePath();
		}
		EvaluationStepGenerator evaluationStepGenerator = new EvaluationStepGenerator(this.tenderProjectEntity, tenderProjectRuleEntity, stepTemplatePath);

		//符合性评审因素
		evaluationStepGenerator.setComplianceEvaluationFactorList(this.evaluationFactorService.getAllEvaluationFactorList(tenderId, "00"));

		//评分因素、合格评审因素（评分类型 03）：子因素中有合格评审因素的，父因素只作分类，其子因素分别归入两类
		List<EvaluationFactor> scoreFactorList = new ArrayList<EvaluationFactor>();
		List<EvaluationFactor> scoreFactorByPassList = new ArrayList<EvaluationFactor>();
		for (EvaluationFactor evaluationFactor : this.evaluationFactorService.getAllEvaluationFactorList(tenderId, "01")) {
			// Factors with eval bid type 04 are skipped here because the type 04 query below puts
			// them in the credit list; this keeps them out of the score lists as well.
			if ("04".equals(evaluationFactor.getEvalBidType())) {
				//信用因素按审查类型 04 另取
				continue;
			}
			// The order of checks matters: a factor whose own score type is 03 goes into the pass
			// list whole, and its children are never examined.
			if ("03".equals(evaluationFactor.getScoreType())) {
				scoreFactorByPassList.add(evaluationFactor);
			} else if (hasScoreTypePassChild(evaluationFactor)) {
				// The score type is saved only when it differs, so a rerun makes no extra update.
				// The parent itself joins neither list: for children A (type 03) and B (any other
				// type), A goes to scoreFactorByPassList and B to scoreFactorList.
				if (!"-1".equals(evaluationFactor.getScoreType())) {
					evaluationFactor.setScoreType("-1");
					this.evaluationFactorService.updateAssignProperty(evaluationFactor, new String[] { "scoreType" });
				}
				// hasScoreTypePassChild returns true only for a non-null child list, so this loop
				// never sees null.
				for (EvaluationFactor childFactor : evaluationFactor.getChildFactorList()) {
					if ("03".equals(childFactor.getScoreType())) {
						scoreFactorByPassList.add(childFactor);
					} else {
						scoreFactorList.add(childFactor);
					}
				}
			} else {
				scoreFactorList.add(evaluationFactor);
			}
		}
		evaluationStepGenerator.setScoreFactorList(scoreFactorList);
		evaluationStepGenerator.setScoreFactorByPassList(scoreFactorByPassList);

		//信用因素
		evaluationStepGenerator.setCreditFactorList(this.evaluationFactorService.getAllEvaluationFactorList(tenderId, "04"));
		//价格因素：分期（阶段）项目没有
		if (!ObjectUtils.equals(this.tenderProjectEntity.getPhaseType(), "00")) {
			// When the phase type is 00, no price list is set at all, not even an empty one.
			evaluationStepGenerator.setPriceFactorList(this.evaluationFactorService.getAllEvaluationFactorList(tenderId, "02"));
		}
		//电子清单因素：仅有清单评审的项目（类型 04）
		if (StringUtils.equals(this.tenderProjectEntity.getTenderType(), "04")) {
			evaluationStepGenerator.setBillFactorList(this.evaluationFactorService.getAllEvaluationFactorList(tenderId, "03"));
		}

		// A non-null result from the generator is the failure reason, and the method returns it
		// before anything is saved.
		String message = evaluationStepGenerator.generateEvaluationStep();
		if (message != null) {
			return message;
		}
		// A false result is mapped to a fixed message; exceptions thrown by the service propagate
		// to run().
		if (!new EvaluationStepService().createEvaluationSteps(tenderId, evaluationStepGenerator.getEvaluationStepList(),
				evaluationStepGenerator.getEvaluationStepFactorList())) {
			return "保存评标步骤失败！";
		}
		return null;
	}

	/** 子因素中是否有合格评审因素 */
	private boolean hasScoreTypePassChild(EvaluationFactor evaluationFactor) {
		// Only direct children are checked. A null child list, or one with no type 03 child, gives
		// false.
		if (evaluationFactor.getChildFactorList() != null) {
			for (EvaluationFactor childFactor : evaluationFactor.getChildFactorList()) {
				if ("03".equals(childFactor.getScoreType())) {
					return true;
				}
			}
		}
		return false;
	}

	/** 默认的步骤模板（在评标步骤页面设为模板的步骤），没有时为 null */
	private String getDefaultTemplatePath() {
		// Outside a running Eclipse platform, or without an install location, there is no default
		// template.
		if (!Platform.isRunning() || Platform.getInstallLocation() == null) {
			return null;
		}
		// The path joins the install location URL's path, the default step folder and
		// evaluationStep.xml. Null is returned unless that path is an existing regular file.
		File templateStepFile = new File(Platform.getInstallLocation().getURL().getPath() + File.separator
				+ FileConstants.DEFAULT_EVALUATION_STEP_FOLDER + File.separator + "evaluationStep.xml");
		return templateStepFile.isFile() ? templateStepFile.getAbsolutePath() : null;
	}
}
