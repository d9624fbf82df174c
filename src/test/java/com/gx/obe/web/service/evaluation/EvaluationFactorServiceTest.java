/*
 * Tests EvaluationFactorService on factor trees: swapping sort numbers, deleting a factor with
 * everything hanging from it, importing with id remapping, final weights, and listing price
 * factors across packages. Each test creates its own tender with ExpertData.newProject, so tests
 * cannot see each other's factors. factor() saves a factor with a score of ten, and names()
 * flattens a tree into strings that show both shape and order. Both helpers are static,
 * non-private members that EvaluationStepServiceTest also uses.
 */
package com.gx.obe.web.service.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.business.entity.EvaluationStepFactor;
import com.gx.obe.management.ExpertData;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderPackPriceFactorVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标因素的数据规则：排序号交换、连同下级与步骤关联删除、导入时保持上级与关联、最终比重、其他标段的价格因素
 */
public class EvaluationFactorServiceTest {

	private static final EvaluationFactorService service = new EvaluationFactorService();

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Callers read getId() on the returned object, for example as a child's parentId, so the
	 * helper relies on insert filling in the id. Every factor is saved with a score of ten.
	 */
	static EvaluationFactor factor(String tenderId, EvaluationFactor parent, String name, String auditType, int sortNo) {
		EvaluationFactor factor = new EvaluationFactor();
		factor.setTenderId(tenderId);
		factor.setParentId(parent == null ? null : parent.getId());
		factor.setFactorName(name);
		factor.setAuditType(auditType);
		factor.setFactorScore(BigDecimal.TEN);
		factor.setSortNo(sortNo);
		service.insert(factor);
		return factor;
	}

	/**
	 * Builds an unsaved step-to-factor link; deletesFactorWithChildrenBoundFactorAndStepLinks
	 * saves it through batchSave.
	 */
	static EvaluationStepFactor link(String stepId, EvaluationFactor factor) {
		EvaluationStepFactor stepFactor = new EvaluationStepFactor();
		stepFactor.setStepId(stepId);
		stepFactor.setFactorId(factor.getId());
		return stepFactor;
	}

	static List<String> names(List<EvaluationFactor> factorList) {
		List<String> names = new ArrayList<String>();
		for (EvaluationFactor factor : factorList) {
			// Recursion appends the children's list in List.toString form. For example, a parent
			// 商务 with children 信誉 and 业绩 gives "商务[信誉, 业绩]", while a leaf adds no brackets.
			names.add(factor.getFactorName() + (factor.getChildFactorList().isEmpty() ? "" : names(factor.getChildFactorList())));
		}
		return names;
	}

	@Test
	void swapsSortNumbersOfTwoSiblings() {
		ExpertData.newProject("F1", null);
		EvaluationFactor a = factor("F1", null, "资质", "00", 1);
		EvaluationFactor b = factor("F1", null, "业绩", "00", 2);
		// The highest sort number among F1's top-level factors of audit type "00".
		assertEquals(2, service.getMaxEvaluationFactorSortNo("F1", "00", null));
		// After the swap, a has 2 and b has 1, so the list ordered by sort number shows 业绩 first.
		assertTrue(service.changeEvaluationFactorSortNo(a, b));
		assertEquals(List.of("业绩", "资质"), names(service.getAllEvaluationFactorList("F1", "00")));
	}

	@Test
	void deletesFactorWithChildrenBoundFactorAndStepLinks() {
		ExpertData.newProject("F2", null);
		EvaluationFactor parent = factor("F2", null, "技术方案", "01", 1);
		EvaluationFactor child = factor("F2", parent, "实施方案", "01", 1);
		factor("F2", child, "进度计划", "01", 1);
		EvaluationFactor bound = new EvaluationFactor();
		bound.setTenderId("F2");
		bound.setFactorType("02");
		bound.setContainId(parent.getId());
		service.insert(bound);
		EvaluationFactor other = factor("F2", null, "服务承诺", "01", 2);
		new EvaluationStepFactorService().batchSave(List.of(link("S", child), link("S", other)));

		// The count of 4 is the parent, its child, the grandchild 进度计划, and bound, whose containId
		// points at the parent. other and its step link remain, and child's link to step S is
		// removed.
		assertEquals(4, service.deleteEvaluationFactor(parent));
		assertEquals(List.of(other.getId()), service.getFactorIdList("F2", null));
		assertEquals(List.of(other.getId()), new EvaluationStepFactorService().getFactorIdLsitByStepId("S"));
	}

	@Test
	void importGivesNewIdsAndKeepsParentAndContainLinks() {
		ExpertData.newProject("F3", null);
		ExpertData.newProject("F4", null);
		EvaluationFactor parent = factor("F3", null, "商务", "01", 1);
		EvaluationFactor special = factor("F3", parent, "信誉", "01", 1);
		EvaluationFactor bound = factor("F3", parent, "信誉（专家）", "01", 2);
		// special and bound point at each other through containId. batchUpdateProperty writes only
		// that column.
		special.setContainId(bound.getId());
		bound.setContainId(special.getId());
		service.batchUpdateProperty(List.of(special, bound), new String[] { "containId" });

		// The copy's ids are new, and its containId links are remapped to the copied factors
		// rather than F3's. copySpecial's contained factor is the copied bound, and that factor
		// points back to copySpecial's new id. F3 still has its 3 factors, because importing
		// copies them rather than moving them.
		assertTrue(service.importEvaluationFactor("F4", null, service.getAllEvaluationFactorList("F3", "01"), null, null));
		List<EvaluationFactor> copy = service.getAllEvaluationFactorList("F4", "01");
		assertEquals(List.of("商务[信誉, 信誉（专家）]"), names(copy));
		EvaluationFactor copySpecial = copy.get(0).getChildFactorList().get(0);
		assertNotEquals(special.getId(), copySpecial.getId());
		assertEquals("信誉（专家）", copySpecial.getContainFactor().getFactorName());
		assertEquals(copySpecial.getId(), copySpecial.getContainFactor().getContainId());
		assertEquals(3, service.getFactorCountByTenderId("F3"));
	}

	@Test
	void finalWeightFollowsParentWeight() {
		ExpertData.newProject("F5", null);
		EvaluationFactor parent = factor("F5", null, "技术", "01", 1);
		parent.setFactorWeight(new BigDecimal(50));
		service.saveEvaluationFactor(parent, true);
		EvaluationFactor child = factor("F5", parent, "方案", "01", 1);
		child.setFactorWeight(new BigDecimal(40));
		// The child's final weight is its parent's weight times its own, divided by 100: 50 × 40 /
		// 100 = 20. compareTo ignores BigDecimal scale, whereas equals would not.
		assertEquals(0, new BigDecimal(20).compareTo(service.saveEvaluationFactor(child, true).getFactorFinalWeight()));

		parent.setFactorWeight(new BigDecimal(80));
		// Saving the parent with 80 also updates the child's stored final weight: 80 × 40 / 100 =
		// 32, read back from the database.
		service.saveEvaluationFactor(parent, true);
		assertEquals(0, new BigDecimal(32).compareTo(service.findById(child.getId()).getFactorFinalWeight()));
	}

	@Test
	void listsLeafPriceFactorsOfThePackages() {
		// Package P-1 has one leaf price factor. In P-2, the group 报价 is left out because it has a
		// child, its child 设备报价 is listed, and 技术 has audit type "01", so it is also left out.
		ExpertData.newProject("P", null);
		ExpertData.newProject("P-1", "P");
		ExpertData.newProject("P-2", "P");
		factor("P-1", null, "投标报价", "02", 1);
		EvaluationFactor group = factor("P-2", null, "报价", "02", 1);
		factor("P-2", group, "设备报价", "02", 1);
		factor("P-2", null, "技术", "01", 2);

		List<String> rows = new ArrayList<String>();
		for (TenderPackPriceFactorVo vo : new TenderProjectService().getTenderPackPriceFactorInfoList("P", "02")) {
			rows.add(vo.getTenderNo() + ":" + vo.getFactorName());
		}
		assertEquals(List.of("P-1:投标报价", "P-2:设备报价"), rows);
	}
}
