package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.expert.ExpertService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.widgets.Composite;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 专家页面“导入”：从系统专家中添加、移除本项目专家；从项目库（另一个项目）导入专家，覆盖本项目原有的专家
 */
public class ImportExpertFromTenderProjectDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	private final ExpertService expertService = new ExpertService();

	@RegisterExtension
	final ScreenDriver screen = new ScreenDriver();

	private List<String> expertNames(String tenderId) {
		List<String> names = new ArrayList<String>();
		for (Expert expert : expertService.getExpertList(tenderId, "03")) {
			names.add(expert.getUser().getUserName() + ("1".equals(expert.getIsLeader()) ? "（组长）" : ""));
		}
		return names;
	}

	@Test
	void importsTheCheckedExpertsOfAnotherProjectReplacingTheCurrentOnes() {
		String source = ExpertData.newProject("IM-01", null).getId();
		ExpertData.addExpert(source, "im01a", "莫志平", "mozhiping", 6, "1");
		ExpertData.addExpert(source, "im01b", "覃丽华", "qinlihua", 2, "0");
		ExpertData.addExpert(source, "im01c", "黄振宇", "huangzhenyu", 4, "0");
		String target = ExpertData.newProject("IM-02", null).getId();
		Expert existing = new Expert();
		existing.setTenderId(target);
		existing.setProjectId(target);
		existing.setUserId("im01b");
		existing.setIsLeader("0");
		expertService.insert(existing);
		ExpertData.addExpert(target, "im02a", "蓝晓琴", "lanxiaoqin", 8, "0");
		Composite page = screen.open("LoadExpertAction", target);

		List<String> listed = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("导入专家", dialog.getText());
			ScreenDriver.click(dialog, "从项目库导入");
			//项目树中只有另一个项目（已选中），右边是它的专家，本项目已有的不能选
			Grid experts = ScreenDriver.find(dialog, Grid.class).get(1);
			for (GridItem item : experts.getItems()) {
				listed.add(item.getText(0) + (item.getCheckVisible(0) ? "" : "（不可选）"));
			}
			experts.getItem(0).setChecked(0, true);
			experts.getItem(2).setChecked(0, true);
			ScreenDriver.click(dialog, "导入");
		});
		ScreenDriver.click(page, "导入");

		assertEquals(List.of("莫志平", "[已存在]覃丽华（不可选）", "黄振宇"), listed);
		//选中的两位（组长仍为组长）替换了本项目原有的专家
		assertEquals(List.of("莫志平（组长）", "黄振宇"), expertNames(target));
		assertEquals(List.of("1|莫志平|mozhiping|专家（组长）|未签到|||未登录", "2|黄振宇|huangzhenyu|专家|未签到|||未登录"),
				ExpertData.rows(ScreenDriver.grid(page)));
		assertEquals(6, expertService.getExpert(target, "im01a").getEvalBidType());
	}

	@Test
	void addsAndRemovesSystemExperts() {
		String other = ExpertData.newProject("IM-03", null).getId();
		ExpertData.addExpert(other, "im03a", "周文斌", "zhouwenbin", 6, "0");
		ExpertData.addExpert(other, "im03b", "韦丽娟", "weilijuan", 2, "0");
		String target = ExpertData.newProject("IM-04", null).getId();
		ExpertData.addExpert(target, "im04a", "梁伟", "liangwei", 4, "0");
		Composite page = screen.open("LoadExpertAction", target);

		ScreenDriver.onNextShell(dialog -> {
			//系统专家：选中周文斌添加到本项目；选中梁伟从本项目移除
			ScreenDriver.click(dialog, "周文斌");
			ScreenDriver.click(dialog, "添加>>");
			ScreenDriver.click(dialog, "周文斌");
			ScreenDriver.click(dialog, "梁伟");
			ScreenDriver.click(dialog, "<<删除");
			ScreenDriver.click(dialog, "关闭");
		});
		ScreenDriver.click(page, "导入");

		assertEquals(List.of("周文斌"), expertNames(target));
		assertEquals(List.of("1|周文斌|zhouwenbin|专家|未签到|||未登录"), ExpertData.rows(ScreenDriver.grid(page)));
		//其他项目的专家不受影响
		assertEquals(List.of("周文斌", "韦丽娟"), expertNames(other));
	}
}
