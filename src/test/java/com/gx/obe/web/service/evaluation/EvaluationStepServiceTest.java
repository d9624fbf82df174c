/*
 * Tests EvaluationStepService: saving a manual step together with its factors and chosen experts,
 * hiding factors that are already assigned, and keeping sort numbers contiguous after swaps and
 * deletes. Each test builds its own tender with ExpertData. Factors come from
 * EvaluationFactorServiceTest.factor and are compared with its names helper. step() saves a step
 * of type "05", and steps() lists each step as its sort number followed by its name.
 */
package com.gx.obe.web.service.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.management.ExpertData;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.expert.ExpertService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标步骤的数据规则：手工步骤连同因素、指定专家保存，已分配的因素不再可选，删除与移动时的排序号
 */
public class EvaluationStepServiceTest {

	private static final EvaluationStepService service = new EvaluationStepService();

	private static final EvaluationFactorService factorService = new EvaluationFactorService();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	static EvaluationStep step(String tenderId, String name, int sortNo) {
		// Saves a step of type "05" with no id.
		EvaluationStep step = EvaluationStep.initEvaluationStep(null, name, tenderId, "05", sortNo);
		service.saveOrUpdate(step);
		return step;
	}

	static List<String> steps(String tenderId) {
		List<String> names = new ArrayList<String>();
		for (EvaluationStep step : service.getEvaluationStepList(tenderId)) {
			names.add(step.getSortNo() + step.getStepName());
		}
		return names;
	}

	@Test
	void savesStepWithFactorsAndExpertsAndHidesItsFactorsFromOtherSteps() {
		ExpertData.newProject("T1", null);
		Expert expert = ExpertData.addExpert("T1", "u-t1", "韦立新", "weilx", 2, "0");
		ExpertData.addExpert("T1", "u-t2", "黄海燕", "huanghy", 4, "0");
		EvaluationFactor business = EvaluationFactorServiceTest.factor("T1", null, "商务", "01", 1);
		EvaluationFactorServiceTest.factor("T1", business, "信誉", "01", 1);
		EvaluationFactorServiceTest.factor("T1", business, "业绩", "01", 2);
		// Passing a null step id returns only the factors not yet assigned to any step, which at
		// this point is all of them.
		List<EvaluationFactor> tree = factorService.getFactorListOfEvaluationStep("T1", "01", null);
		assertEquals(List.of("商务[信誉, 业绩]"), EvaluationFactorServiceTest.names(tree));

		// 如手工设置步骤的对话框：选中“信誉”（有比重），其上级“商务”作为分类（-1）一起保存
		EvaluationStep step = EvaluationStep.initEvaluationStep(null, "商务评审", "T1", "21", 1);
		step.setRoleType("03");
		EvaluationFactor credit = tree.get(0).getChildFactorList().get(0);
		credit.setFactorWeight(new BigDecimal(50));
		tree.get(0).setScoreType("-1");
		// The arguments are the step, the factors to link (credit plus its parent marked as a
		// category), the ids of the weighted factors, and the chosen experts' user ids.
		step = service.saveEvaluationStepAndFactors(step, List.of(credit, tree.get(0)), List.of(credit.getId()),
				List.of(expert.getUserId()));

		// Score 10 matches credit's single score of ten rather than credit plus 商务. Weight 5 is 50
		// percent of that 10.
		assertEquals(0, BigDecimal.TEN.compareTo(step.getScore()));
		assertEquals(0, new BigDecimal(5).compareTo(step.getWeight()));
		// The category parent is linked to the step alongside credit.
		assertEquals(Set.of(credit.getId(), business.getId()),
				Set.copyOf(new EvaluationStepFactorService().getFactorIdLsitByStepId(step.getId())));
		// Only the expert named in the save is attached to the step, not the second expert on T1.
		assertEquals(List.of("weilx"), accounts(new ExpertService().getEvaluationStepExpertList("T1", step)));
		assertEquals(step.getId(), service.getEvaluationStepByFactor("T1", credit.getId()).getId());
		// With no step id, credit is hidden because it now belongs to the new step. Passing that
		// step's own id shows credit again, so an edited step can keep its own factors.
		assertEquals(List.of("商务[业绩]"), EvaluationFactorServiceTest.names(factorService.getFactorListOfEvaluationStep("T1", "01", null)));
		assertEquals(List.of("商务[信誉, 业绩]"), EvaluationFactorServiceTest.names(factorService.getFactorListOfEvaluationStep("T1", "01", step.getId())));
		// A step id passed as the second argument is excluded from the name check, so a step does
		// not clash with its own name.
		assertTrue(service.valEvaluationStepNameExist("T1", null, "商务评审"));
		assertFalse(service.valEvaluationStepNameExist("T1", step.getId(), "商务评审"));
	}

	/**
	 * Expert account names in the list's order.
	 */
	static List<String> accounts(List<Expert> expertList) {
		List<String> accounts = new ArrayList<String>();
		for (Expert expert : expertList) {
			accounts.add(expert.getUser().getUserAccount());
		}
		return accounts;
	}

	@Test
	void deletingAStepClosesTheGapInSortNumbers() {
		ExpertData.newProject("T2", null);
		step("T2", "签到", 1);
		EvaluationStep compliance = step("T2", "符合性审查", 2);
		EvaluationStep score = step("T2", "详细评审", 3);
		step("T2", "推荐", 4);
		// Swaps the sort numbers 2 and 3 of compliance and score.
		assertTrue(service.changeEvaluationStepSortNo(compliance, score));
		assertEquals(List.of("1签到", "2详细评审", "3符合性审查", "4推荐"), steps("T2"));

		// score now has sort number 2. Deleting it moves the later steps down by one: 符合性审查 goes
		// from 3 to 2 and 推荐 from 4 to 3, so the maximum becomes 3.
		assertTrue(service.deleteEvaluationStep(score));
		assertEquals(List.of("1签到", "2符合性审查", "3推荐"), steps("T2"));
		assertEquals(3, service.getMaxEvaluationStepSortNo("T2"));
	}
}
