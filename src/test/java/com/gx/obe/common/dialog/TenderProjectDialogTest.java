/*
 * Drives the project dialog for a new top-level project and for a new package under a saved
 * project. It checks the validation messages in field order, what is stored, and what the
 * my-projects query returns. newTenderProject builds entities the way the list page does, and save
 * clicks the save button and joins the short messages it produced. myProjectNos lists project
 * numbers from the current week's query. The package case checks that saving marks the parent as
 * packed and that only the parent appears in my projects.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.web.entity.Page;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.vo.TenderProjectVo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 新建本地项目、给项目新建标段（我的项目“更多操作”，标段列表的“新增”）
 */
public class TenderProjectDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * JUnit creates a new test instance per method, so each test gets its own service.
	 */
	private final TenderProjectService tenderProjectService = new TenderProjectService();

	/** 同 TenderProjectListComposite 的新建项目、新建标段：负责人为当前用户，标段带所属项目及其项目类型 */
	private static TenderProjectEntity newTenderProject(TenderProjectEntity parentProject) {
		TenderProjectEntity tenderProject = new TenderProjectEntity();
		tenderProject.setUserId("admin");
		tenderProject.setManagerName("管理员");
		// A null parent gives a top-level project; otherwise the package takes the parent's id and
		// type, which is why the package dialog offers no type choice.
		if (parentProject != null) {
			tenderProject.setParentId(parentProject.getId());
			tenderProject.setTenderType(parentProject.getTenderType());
		}
		return tenderProject;
	}

	private static String save(Shell shell) {
		DialogDriver.click(shell, Messages.Button_save);
		// Joining all messages into one string makes an empty result mean none were shown, and two
		// messages would show up together in the assertion.
		return String.join("", DialogDriver.takeShortMessages());
	}

	/** 我的项目列表（默认筛选本周开标）中的项目编号 */
	private List<String> myProjectNos() {
		// The week bounds match the list's default filter; only the first 20 rows are read, so a
		// busier week could push a project out of the result.
		Page<TenderProjectVo> page = tenderProjectService.getMyProjectPageList("admin", null, null,
				DateUtils.getBeginDayOfWeek(), DateUtils.getEndDayOfWeek(), 1, 20);
		List<String> tenderNos = new ArrayList<String>();
		for (TenderProjectVo vo : page.getRecords()) {
			tenderNos.add(vo.getTenderNo());
		}
		return tenderNos;
	}

	@Test
	void createsALocalProjectOnlyWithAllRequiredFields() {
		Shell parent = new Shell(Display.getDefault());
		try {
			final List<TenderProjectEntity> saved = new ArrayList<TenderProjectEntity>();
			TenderProjectDialog dialog = new TenderProjectDialog(parent, newTenderProject(null));
			dialog.addTenderProjectListener(tenderProject -> saved.add(tenderProject));
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			assertEquals("新建项目", shell.getText());
			List<Text> texts = DialogDriver.find(shell, Text.class);
			List<Combo> combos = DialogDriver.find(shell, Combo.class);

			// Each attempt fills one more required field, so the messages show the check order:
			// number, name, type, then method.
			assertEquals("项目编号不能为空！", save(shell));
			// The padding spaces check that the number is trimmed on save, as the stored value
			// below shows.
			texts.get(0).setText("  GX-LOCAL-01 ");
			assertEquals("项目名称不能为空！", save(shell));
			texts.get(1).setText("城区道路照明改造工程");
			assertEquals("请选择项目类型！", save(shell));
			// Index 0 of the type combo is stored as "01" below; index 1 of the method combo is
			// chosen later.
			combos.get(0).select(0);
			assertEquals("请选择招标方式！", save(shell));
			// Neither a listener call nor a list entry yet: a failed check saves nothing.
			assertTrue(saved.isEmpty());
			assertFalse(myProjectNos().contains("GX-LOCAL-01"));

			combos.get(1).select(1);
			// The listener receives the saved entity with its id, which is used below to read it
			// back.
			assertEquals(Messages.Tips_saveSuccess, save(shell));
			assertTrue(shell.isDisposed());
			assertEquals(1, saved.size());

			TenderProjectEntity project = tenderProjectService.getById(saved.get(0).getId());
			assertEquals("GX-LOCAL-01", project.getTenderNo());
			assertEquals("城区道路照明改造工程", project.getTenderName());
			assertNull(project.getParentId());
			assertEquals("01", project.getTenderType());
			// Remote, use and pack status are set by the dialog; the helper sets none of them.
			assertEquals("01", project.getRemoteStatus());
			assertEquals("01", project.getUseStatus());
			assertEquals("00", project.getIsPack());
			assertEquals("admin", project.getUserId());
			//有开标时间（默认今天），列表按默认的本周筛选能看到它
			TenderProjectRuleEntity rule = new ProjectRuleService().getProjectRule(project.getId());
			assertNotNull(rule.getBidOpeningStartTime());
			assertTrue(myProjectNos().contains("GX-LOCAL-01"));
		} finally {
			parent.dispose();
		}
	}

	@Test
	void createsAPackageThatMakesItsProjectAPackedProject() {
		TenderProjectEntity parentProject = newTenderProject(null);
		parentProject.setTenderNo("GXZC-2026-08");
		parentProject.setTenderName("区医院医疗设备采购项目");
		parentProject.setTenderType("02");
		// The parent starts unpacked ("00") so the later "01" shows that the package save changed
		// it.
		parentProject.setIsPack("00");
		parentProject.setRemoteStatus("01");
		parentProject.setUseStatus("01");
		// Saved through the service rather than the dialog, giving the package dialog a parent
		// with a real id.
		assertTrue(tenderProjectService.saveOrUpdate(parentProject));

		Shell parent = new Shell(Display.getDefault());
		try {
			final List<TenderProjectEntity> saved = new ArrayList<TenderProjectEntity>();
			TenderProjectDialog dialog = new TenderProjectDialog(parent, newTenderProject(parentProject));
			dialog.addTenderProjectListener(tenderProject -> saved.add(tenderProject));
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			//政府采购的标段称为“包”，项目类型随所属项目，不再选择
			assertEquals("新建包", shell.getText());
			List<Text> texts = DialogDriver.find(shell, Text.class);
			List<Combo> combos = DialogDriver.find(shell, Combo.class);
			assertEquals(1, combos.size());

			// The name is filled first so that only the number check fails, and its message uses
			// the package wording.
			texts.get(1).setText("CT 设备");
			assertEquals("包编号不能为空！", save(shell));
			texts.get(0).setText("GXZC-2026-08-1");
			// The single combo here is the method; index 0 is stored as "01" below.
			combos.get(0).select(0);
			assertEquals(Messages.Tips_saveSuccess, save(shell));
			assertEquals(1, saved.size());

			assertEquals("01", tenderProjectService.getById(parentProject.getId()).getIsPack());
			Page<TenderProjectVo> packs = tenderProjectService.getTenderPackPageList(parentProject.getId(), null, null, 1, 10);
			assertEquals(1, packs.getRecords().size());
			TenderProjectVo pack = packs.getRecords().get(0);
			assertEquals("GXZC-2026-08-1", pack.getTenderNo());
			assertEquals("CT 设备", pack.getTenderName());
			// Type "02" comes from the parent through newTenderProject.
			assertEquals("02", pack.getTenderType());
			assertEquals("01", pack.getTenderMethod());
			assertEquals("01", pack.getRemoteStatus());
			//项目在我的项目中是分标段的项目，标段不单列
			assertTrue(myProjectNos().contains("GXZC-2026-08"));
			assertFalse(myProjectNos().contains("GXZC-2026-08-1"));
		} finally {
			parent.dispose();
		}
	}
}
