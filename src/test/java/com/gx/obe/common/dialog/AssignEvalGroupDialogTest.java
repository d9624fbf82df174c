/*
 * Tests the assign-evaluation-group dialog opened from the expert page. Three experts of different
 * evaluation types are added, one with a group already set, and each combo must offer only its
 * type's groups. The dialog handler records the combo items and current choices, picks new groups
 * and saves. Both the stored group codes and the expert grid are then checked.
 */
package com.gx.obe.common.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.expert.ExpertService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 专家页面“分配评审小组”：每位专家只能选其评标类别的小组，保存后专家列表显示小组
 */
public class AssignEvalGroupDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void assignsEachExpertAGroupOfHisEvaluationType() {
		String tenderId = ExpertData.newProject("EG-01", null).getId();
		Expert business = ExpertData.addExpert(tenderId, "eg01a", "覃丽华", "qinlihua", 2, "0");
		business.setEvalGroup("0101");
		// Only the evalGroup property is written, giving the first expert a preset group that its
		// combo must show as selected.
		new ExpertService().updateAssignProperty(business, new String[] { "evalGroup" });
		ExpertData.addExpert(tenderId, "eg01b", "黄振宇", "huangzhenyu", 6, "0");
		ExpertData.addExpert(tenderId, "eg01c", "蓝晓琴", "lanxiaoqin", 8, "0");
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite page = ScreenDriver.openPage(new Composite(shell, 0), "LoadExpertAction", tenderId);
			List<List<String>> items = new ArrayList<List<String>>();
			List<String> selected = new ArrayList<String>();
			List<String> messages = new ArrayList<String>();
			ScreenDriver.onNextShell(dialog -> {
				assertEquals("分配评审小组", dialog.getText());
				List<Combo> combos = ScreenDriver.find(dialog, Combo.class);
				for (Combo combo : combos) {
					items.add(Arrays.asList(combo.getItems()));
					selected.add(combo.getText());
				}
				// Indexes count the leading empty item: 2 is the second business group, 3 the
				// first technical group, and 1 the first default group.
				combos.get(0).select(2);
				combos.get(1).select(3);
				combos.get(2).select(1);
				ScreenDriver.click(dialog, "保存");
			});
			ScreenDriver.click(page, "分配评审小组");
			messages.addAll(ScreenDriver.takeShortMessages());

			//两位商务专家、一位技术专家、一位（只评价格的）默认组专家
			assertEquals(List.of(List.of("", "商务第1组", "商务第2组"), List.of("", "商务第1组", "商务第2组", "技术第1组"),
					List.of("", "默认第1组")), items);
			assertEquals(List.of("商务第1组", "", ""), selected);
			assertEquals(List.of("保存成功！"), messages);
			ExpertService expertService = new ExpertService();
			// Each choice is stored as a code. The second business group gives 0102, the first
			// technical group 0201, and the first default group 0001.
			assertEquals("0102", expertService.getExpert(tenderId, "eg01a").getEvalGroup());
			assertEquals("0201", expertService.getExpert(tenderId, "eg01b").getEvalGroup());
			assertEquals("0001", expertService.getExpert(tenderId, "eg01c").getEvalGroup());
			Grid grid = ScreenDriver.find(page, Grid.class).get(0);
			assertEquals(List.of("1|覃丽华|qinlihua|专家|未签到|商务第2组||未登录", "2|黄振宇|huangzhenyu|专家|未签到|技术第1组||未登录",
					"3|蓝晓琴|lanxiaoqin|专家|未签到|默认第1组||未登录"), ExpertData.rows(grid));
		} finally {
			shell.dispose();
		}
	}
}
