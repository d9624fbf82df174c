package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.common.widget.thread.MyRunnable;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.listener.WebBoolearListener;
import com.gx.obe.web.service.BaseDictionaryValueService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.security.SecurityRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 评标因素页（菜单“评标因素”）：没有授权证书时不能打开；页面保存评标办法、评审方式所用的后台任务与规则的属性
 */
public class EvaluationFactorsManagerCompositeTest {

	/**
	 * Runs once per class, before any page is built in this JVM.
	 */
	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void refusesToOpenWithoutLicence() {
		String tenderId = ExpertData.newProject("EF-01", null).getId();
		Shell shell = new Shell(Display.getDefault());
		try {
			// The licence check fails while the page class initializes, so
			// SecurityRuntimeException arrives wrapped in ExceptionInInitializerError. Java throws
			// that only on the first initialization attempt; any later attempt in the same JVM
			// gets NoClassDefFoundError instead.
			Error error = assertThrows(ExceptionInInitializerError.class,
					() -> ScreenDriver.openPage(new Composite(shell, 0), "LoadEvaluationStepAction", tenderId));
			assertInstanceOf(SecurityRuntimeException.class, error.getCause());
		} finally {
			// Dispose in finally, so a failed assertion does not leave the shell open on the
			// shared Display.
			shell.dispose();
		}
	}

	@Test
	void savesTheEvaluationMethodAndWay() {
		String tenderId = ExpertData.newProject("EF-02", null).getId();
		ProjectRuleService projectRuleService = new ProjectRuleService();
		TenderProjectRuleEntity rule = new TenderProjectRuleEntity();
		rule.setTenderId(tenderId);
		rule.setEvalMethodType("02");
		rule.setViewBidPrice("01");
		projectRuleService.saveOrUpdate(rule);
		// Reload so the entity carries the id assigned on save. Each update below lists "id" among
		// its properties.
		rule = projectRuleService.getProjectRule(tenderId);

		//评标办法下拉框的选项：最低价法（01）只显示符合性、评分、价格指标，04 评审时不看报价
		List<String> methodCodes = new ArrayList<String>();
		for (DictionaryValue method : new BaseDictionaryValueService().getDictionaryValueList("EVAL_METHOD")) {
			methodCodes.add(method.getDictValueCode());
		}
		// containsAll only requires these codes; extra codes and their order do not matter.
		assertTrue(methodCodes.containsAll(List.of("01", "02", "04")), methodCodes.toString());

		//同页面：选“04”时同时关闭报价、价格分的显示；选评审方式时只保存评审方式
		rule.setEvalMethodName("不看报价的评审");
		rule.setEvalMethodType("04");
		rule.setViewBidPrice("00");
		rule.setViewPriceScore("00");
		rule.setShowBidPrice("00");
		assertTrue(update(rule, "id", "evalMethodName", "evalMethodType", "viewBidPrice", "viewPriceScore", "showBidPrice"));
		rule.setEvalWay("01");
		// Changed in memory but not listed in the update, so the stored value stays "04", as the
		// final assert shows.
		rule.setEvalMethodType("02");
		assertTrue(update(rule, "id", "evalWay"));

		TenderProjectRuleEntity saved = projectRuleService.getProjectRule(tenderId);
		// Order: method type, method name, viewBidPrice, viewPriceScore, evalWay.
		assertEquals(List.of("04", "不看报价的评审", "00", "00", "01"), List.of(saved.getEvalMethodType(),
				saved.getEvalMethodName(), saved.getViewBidPrice(), saved.getViewPriceScore(), saved.getEvalWay()));
	}

	/** 像页面的 UpdateAssignPropertyThread 那样在后台保存规则的属性，等它做完，返回监听器收到的结果 */
	private static boolean update(final TenderProjectRuleEntity rule, final String... properties) {
		// Filled from the worker thread through the listener.
		final List<Boolean> results = new ArrayList<Boolean>();
		final WebBoolearListener listener = results::add;
		MyRunnable thread = new MyRunnable() {
			@Override
			public void run() {
				listener.run(new ProjectRuleService().updateAssignProperty(rule, properties));
			}
		};
		thread.start();
		// Wait for the worker before reading the results.
		thread.join();
		// True only for exactly one callback carrying true. No callback, or false, gives false.
		return results.equals(List.of(true));
	}
}
