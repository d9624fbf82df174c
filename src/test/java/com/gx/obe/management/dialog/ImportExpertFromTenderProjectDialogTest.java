/*
 * UI tests for the expert page's "导入" dialog. They add experts from another project, add and
 * remove system experts found by name, and read experts from a local Excel file. Each test creates
 * its own projects with ExpertData, opens the page and drives the nested dialogs through
 * onNextShell handlers registered before the opening click. It then checks the project's expert
 * list in the database and in the grid.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.report.poi.Excel;
import com.gx.obe.report.poi.ExcelRow;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.service.expert.ExpertService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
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

	/**
	 * Lists the names of the project's experts in the order getExpertList returns them, adding the
	 * leader mark when isLeader is "1".
	 */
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
		// Inserted directly to put an expert of the source project into the target project, so the
		// import dialog shows that expert as already present.
		Expert existing = new Expert();
		existing.setTenderId(target);
		existing.setProjectId(target);
		existing.setUserId("im01b");
		existing.setIsLeader("0");
		expertService.insert(existing);
		ExpertData.addExpert(target, "im02a", "蓝晓琴", "lanxiaoqin", 8, "1");//本项目原有的组长
		Composite page = screen.open("LoadExpertAction", target);

		List<String> listed = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			assertEquals("导入专家", dialog.getText());
			ScreenDriver.click(dialog, "从项目库导入");
			//项目树中只有另一个项目（已选中），右边是它的专家，本项目已有的不能选
			Grid experts = ScreenDriver.find(dialog, Grid.class).get(1);
			for (GridItem item : experts.getItems()) {
				// Items without a visible check box are marked, which shows that experts already
				// in the project cannot be selected.
				listed.add(item.getText(0) + (item.getCheckVisible(0) ? "" : "（不可选）"));
			}
			// Items 0 and 2 are checked; item 1 is the one already present and cannot be checked.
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
		// The expert's eval bid type of 6 is copied from the source project.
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

		List<String> found = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			//按姓名查找系统专家：输入姓名后点查找按钮（输入框右边第二个图标），只列出姓名相符的
			Text name = ScreenDriver.find(dialog, Text.class).get(0);
			name.setText("周文");
			// The third child of the name field's parent is the search icon; MouseUp runs the
			// search.
			name.getParent().getChildren()[2].notifyListeners(SWT.MouseUp, new Event());
			for (ImageButton expert : ScreenDriver.find(ScreenDriver.find(dialog, ScrolledComposite.class).get(0), ImageButton.class)) {
				found.add(expert.getText());
			}
			//系统专家：选中周文斌添加到本项目；选中梁伟从本项目移除
			ScreenDriver.click(dialog, "周文斌");
			ScreenDriver.click(dialog, "添加>>");
			ScreenDriver.click(dialog, "周文斌");
			ScreenDriver.click(dialog, "梁伟");
			ScreenDriver.click(dialog, "<<删除");
			ScreenDriver.click(dialog, "关闭");
		});
		ScreenDriver.click(page, "导入");

		assertEquals(List.of("周文斌"), found);
		assertEquals(List.of("周文斌"), expertNames(target));
		assertEquals(List.of("1|周文斌|zhouwenbin|专家|未签到|||未登录"), ExpertData.rows(ScreenDriver.grid(page)));
		//其他项目的专家不受影响
		assertEquals(List.of("周文斌", "韦丽娟"), expertNames(other));
	}

	@Test
	void importsTheGenderOfExpertsFromALocalExcelFile() throws Exception {
		String target = ExpertData.newProject("IM-05", null).getId();
		Composite page = screen.open("LoadExpertAction", target);
		//用户按导入模板填写的 Excel：一位女专家
		File file = Files.createTempFile("专家", ".xls").toFile();
		Excel excel = new Excel();
		excel.addRow().addCell().setValue("专家");
		ExcelRow head = excel.addRow();
		head.addCell().setValue("姓名(必填)");
		head.addCell().setValue("性别");
		ExcelRow row = excel.addRow();
		row.addCell().setValue("陆美玲");
		row.addCell().setValue("女");
		excel.write(file);

		ScreenDriver.onNextShell(dialog -> {
			ScreenDriver.click(dialog, "本地导入");
			ScreenDriver.onNextShell(excelDialog -> {
				//输入文件路径回车预览，导入；等导入结束后关闭消息窗口
				Text path = ScreenDriver.find(excelDialog, Text.class).get(0);
				path.setText(file.getPath());
				Event enter = new Event();
				enter.keyCode = SWT.CR;
				// An Enter key press in the path field loads the preview before "导入" is clicked.
				path.notifyListeners(SWT.KeyDown, enter);
				ScreenDriver.onNextShell(messageDialog -> {
					UiEvents.pumpUntil(() -> ScreenDriver.labels(messageDialog).contains("处理结束"), 10000);
					messageDialog.close();
				});
				ScreenDriver.click(excelDialog, "导入");
			});
			ScreenDriver.click(dialog, "Excel导入");
		});
		ScreenDriver.click(page, "导入");

		List<Expert> experts = expertService.getExpertList(target, "03");
		assertEquals(1, experts.size());
		// The gender "女" from the sheet is stored as 0.
		assertEquals("陆美玲 0", experts.get(0).getUser().getUserName() + " " + experts.get(0).getUser().getGender());
	}
}
