/*
 * Tests the dialogs that create and edit evaluation steps of each type. The parameterized test
 * builds a project with one existing step, two experts, two bidders and, when an audit type is
 * given, factors A, B and child B1. It opens the create dialog without blocking, fills in the
 * name, memo and role, saves, and reads the step back from the database. It then reopens the step
 * in the edit dialog, checks that the stored values are shown, unticks factor B, renames the step
 * and saves again. A second test checks the empty-name, duplicate-name and missing-expert
 * messages.
 */
package com.gx.obe.evaluation.step.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.evaluation.step.StepTestDriver;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.FactorData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.evaluation.EvaluationGroup;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.evaluation.EvaluationGroupService;
import com.gx.obe.web.service.evaluation.EvaluationStepFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * 评标步骤页面新建、编辑各类步骤的对话框：保存步骤、参评专家、评审因素（预评审为评审分组），编辑时带出保存的值；名称的校验
 */
public class StepDialogsTest {

	/**
	 * Runs once before any test in the class, so the environment is ready before the first project
	 * is built.
	 */
	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * JUnit creates a new instance for each test method by default, so every test gets its own
	 * service object.
	 */
	private final EvaluationStepService stepService = new EvaluationStepService();

	/** 项目（标段）：已有一个步骤“已有步骤”，两位专家、两个投标人，审查类型 auditType 的因素 A（10 分）和带子因素的 B（20 分） */
	private TenderProjectEntity project(String id, String auditType) {
		TenderProjectEntity tender = ExpertData.newProject(id, null);
		// This step takes sort number 1, which is why the new step is expected to get sort number
		// 2.
		stepService.saveOrUpdate(EvaluationStep.initEvaluationStep(id + "-S0", "已有步骤", id, "07", 1));
		ExpertData.addExpert(id, id + "u1", "覃丽华", id + "a", 2, "1");
		ExpertData.addExpert(id, id + "u2", "黄振宇", id + "b", 4, "0");
		for (int i = 1; i <= 2; i++) {
			// The bidder ids come out as id-B1 and id-B2; the pre-evaluation group check later
			// expects id-B1.
			StepTestDriver.addSupplier(id, id + "-B" + i, "投标单位" + i);
		}
		// A null audit type adds no factors, so the later factor and score checks are skipped for
		// that row.
		if (auditType != null) {
			FactorData.add(id, id + "-A", null, "因素A", auditType, 1, "10", null);
			FactorData.add(id, id + "-B", null, "因素B", auditType, 2, "20", null);
			// B1 is a child of B. The expected step score of 30 is A's 10 plus B's 20, so B1's 20
			// is not added on top.
			FactorData.add(id, id + "-B1", id + "-B", "因素B1", auditType, 1, "20", null);
		}
		return tender;
	}

	/** 打开对话框（不阻塞），返回其窗口；保存后回调收到的步骤放入 saved（PriceStepDialogsTest 共用） */
	static Shell open(AbstractEvaluationStepDialog dialog, List<EvaluationStep> saved) {
		// The save callback appends whatever object the dialog passes. The cast assumes it is an
		// EvaluationStep.
		dialog.setCallBack(new CallBack() {
			@Override
			public void callBackObject(Object object) {
				saved.add((EvaluationStep) object);
			}
		});
		// Without blocking, open() returns at once, so the test can drive the dialog's widgets on
		// the same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog.getShell();
	}

	/**
	 * Sets the selection of every radio button in the shell and fires Selection only on the one
	 * whose text matches, so the dialog can react to the choice. If no text matches, every radio
	 * ends up cleared and no event is sent.
	 */
	private static void selectRadio(Shell shell, String text) {
		for (Button button : ScreenDriver.find(shell, Button.class)) {
			if ((button.getStyle() & SWT.RADIO) != 0) {
				button.setSelection(text.equals(button.getText()));
				if (button.getSelection()) {
					button.notifyListeners(SWT.Selection, new Event());
				}
			}
		}
	}

	/**
	 * Returns the text of the first selected radio in find order, or null when none is selected.
	 * Rows without a role expect null here.
	 */
	private static String selectedRadio(Shell shell) {
		for (Button button : ScreenDriver.find(shell, Button.class)) {
			if ((button.getStyle() & SWT.RADIO) != 0 && button.getSelection()) {
				return button.getText();
			}
		}
		return null;
	}

	/** 评标步骤页面打开对话框的方式：new XxxDialog(shell, tender, step 或 null)（PriceStepDialogsTest 共用） */
	interface Factory {
		/**
		 * Matches the (Shell, TenderProjectEntity, EvaluationStep) constructors, so each dialog
		 * class can be passed as a constructor reference.
		 */
		AbstractEvaluationStepDialog open(Shell shell, TenderProjectEntity tender, EvaluationStep step);
	}

	/** 步骤类型、新建用的对话框、编辑用的对话框（为 null 时同新建）、选的参评专家、保存的 roleType、因素的审查类型 */
	static Stream<Arguments> dialogs() {
		// Both type "11" rows create the step with their own dialog and edit it with the business
		// dialog.
		Factory business = BusinessEvaluationStepDialog::new;
		// Each row gives the step type, the create factory, the edit factory, the role radio text,
		// the expected roleType and the factor audit type.
		return Stream.of(Arguments.of("01", (Factory) AddExpertSignDialog::new, null, null, "00", null),
				Arguments.of("02", (Factory) FeatureEvaluationStepDialog::new, null, "专家组长", "01", null),
				Arguments.of("22", (Factory) TianYanEvaluationStepDialog::new, null, "专家组长", "01", null),
				Arguments.of("03", (Factory) CleanTenderEvaluationStepDialog::new, null, "全部专家", "00", null),
				Arguments.of("18", (Factory) BusinessVetoEvaluationStepDialog::new, null, "专家组长", "01", null),
				Arguments.of("16", (Factory) PreEvaluationStepDialog::new, null, null, "05", null),
				Arguments.of("04", (Factory) ComplianceEvaluationStepDialog::new, null, "商务专家", "04", "00"),
				Arguments.of("12", (Factory) CreditEvaluationStepDialog::new, null, "操作员", "02", "04"),
				Arguments.of("11", (Factory) BillEvaluationStepDialog::new, business, "操作员", "02", "03"),
				Arguments.of("11", (Factory) EngineeringStepDialog::new, business, "全部专家", "00", "03"));
	}

	@ParameterizedTest
	@MethodSource("dialogs")
	void createsTheStepAndEditsItWithTheStoredValues(String stepType, Factory create, Factory edit, String roleText, String roleType, String auditType) {
		// The role type is part of the id, so the two "11" rows get separate projects, "SD-11-02"
		// and "SD-11-00".
		String id = "SD-" + stepType + "-" + roleType;
		TenderProjectEntity tender = project(id, auditType);
		Shell parent = new Shell(Display.getDefault());
		try {
			List<EvaluationStep> saved = new ArrayList<EvaluationStep>();
			Shell shell = open(create.open(parent, tender, null), saved);
			// The first Text in find order is taken as the step name and the last as the memo.
			List<Text> texts = ScreenDriver.find(shell, Text.class);
			texts.get(0).setText("新步骤");
			texts.get(texts.size() - 1).setText("备注" + stepType);
			if (roleText != null) {
				selectRadio(shell, roleText);
			}
			if ("16".equals(stepType)) {
				ScreenDriver.find(shell, Combo.class).get(1).select(2);// 投标单位1的技术部分：黄振宇
			}
			ScreenDriver.click(shell, "保存");
			// A successful save closes the dialog.
			assertTrue(shell.isDisposed());
			// Reloads the step by the id handed to the callback, so the checks see stored values
			// rather than the dialog's object.
			EvaluationStep step = stepService.getById(saved.get(0).getId());
			assertEquals(List.of(stepType, "新步骤", 2, roleType, "备注" + stepType), List.of(step.getStepType(),
					step.getStepName(), step.getSortNo(), step.getRoleType(), step.getStepMemo()));
			EvaluationStepFactorService stepFactorService = new EvaluationStepFactorService();
			if (auditType != null) {
				// The child factor B1 is linked along with its parent, in this order.
				assertEquals(List.of(id + "-A", id + "-B", id + "-B1"), stepFactorService.getFactorIdLsitByStepId(step.getId()));
				assertEquals(30, step.getScore().intValue());
			}
			if ("16".equals(stepType)) {
				List<EvaluationGroup> groups = new EvaluationGroupService().getEvaluationGroupListByStepId(step.getId());
				// Exactly one group row is expected: bidder id-B1, group type 02, expert u2, as
				// chosen in the combo.
				assertEquals(List.of(id + "-B1|02|" + id + "u2"), groups.stream()
						.map(g -> g.getSupplierId() + "|" + g.getGroupType() + "|" + g.getUserId()).toList());
			}

			// 编辑：带出保存的值，改名称（和因素）后保存
			shell = open((edit != null ? edit : create).open(parent, tender, step), saved);
			texts = ScreenDriver.find(shell, Text.class);
			assertEquals(List.of("新步骤", "备注" + stepType), List.of(texts.get(0).getText(), texts.get(texts.size() - 1).getText()));
			assertEquals(roleText, selectedRadio(shell));
			if ("16".equals(stepType)) {
				assertEquals("黄振宇", ScreenDriver.find(shell, Combo.class).get(1).getText());
			}
			if (auditType != null) {
				// Factor B is the second child of the grid's first item. Calling setChecked alone
				// notifies no listener, so a Selection event with the item and CHECK detail stands
				// in for the user's click.
				Grid grid = ScreenDriver.find(shell, Grid.class).get(0);
				GridItem factorB = grid.getItem(0).getItems()[1];
				assertTrue(factorB.getChecked(0));
				factorB.setChecked(0, false);
				Event event = new Event();
				event.item = factorB;
				event.detail = SWT.CHECK;
				grid.notifyListeners(SWT.Selection, event);
			}
			texts.get(0).setText("改名步骤");
			ScreenDriver.click(shell, "保存");
			// Index 1 is the step passed to the callback by the second save.
			assertEquals("改名步骤", saved.get(1).getStepName());
			assertEquals("改名步骤", stepService.getById(step.getId()).getStepName());
			// Two steps in total, the existing one and this one, so editing updated the row
			// instead of adding another.
			assertEquals(2, stepService.getEvaluationStepList(id).size());
			if (auditType != null) {
				// Unticking B also drops its child B1, leaving only A linked.
				assertEquals(List.of(id + "-A"), stepFactorService.getFactorIdLsitByStepId(step.getId()));
			}
		} finally {
			// Runs even when an assertion fails. The dialogs were opened with this shell as
			// parent.
			parent.dispose();
		}
	}

	@Test
	void refusesAnEmptyOrUsedNameAndASpecifiedStepWithoutExperts() {
		TenderProjectEntity tender = project("SD-VAL", null);
		Shell parent = new Shell(Display.getDefault());
		try {
			List<EvaluationStep> saved = new ArrayList<EvaluationStep>();
			Shell shell = open(new FeatureEvaluationStepDialog(parent, tender, null), saved);
			Text name = ScreenDriver.find(shell, Text.class).get(0);
			// A name of only a space counts as empty.
			name.setText(" ");
			ScreenDriver.click(shell, "保存");
			assertEquals(List.of("步骤名称不能为空！"), ScreenDriver.takeShortMessages());

			List<String> messages = new ArrayList<String>();
			name.setText("已有步骤");
			// Registers the answer button before the click, so the message box that appears is
			// confirmed and its text collected.
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "保存");
			// After the duplicate-name message is confirmed, the name field is cleared.
			assertEquals("", name.getText());

			name.setText("比对");
			// Choosing specified experts without picking any leads to the "please choose experts"
			// message on save.
			selectRadio(shell, "指定专家");
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(shell, "保存");
			assertTrue(messages.get(0).contains("评审步骤[已有步骤]已存在，请重新输入！"), messages.get(0));
			assertTrue(messages.get(1).contains("请选择专家！"), messages.get(1));
			// None of the three attempts saved anything: the callback got nothing and the project
			// still has one step.
			assertEquals(List.of(), saved);
			assertEquals(1, stepService.getEvaluationStepList("SD-VAL").size());
		} finally {
			parent.dispose();
		}
	}
}
