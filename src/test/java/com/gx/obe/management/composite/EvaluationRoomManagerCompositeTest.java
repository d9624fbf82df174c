/*
 * Tests EvaluationRoomManagerComposite built inside a parent Composite whose tenderProjectEntity
 * data holds a freshly created project. Setup runs once: it sets Constants.USER to admin, adds the
 * area A01 named 南宁评标区 to the dictionary, and adds three rooms, two in A01 and one in A02. Tests
 * drive the room dialog through onNextShell handlers registered before the click that opens it,
 * nested when the dialog opens a further form. Results are checked both in the grids and in the
 * rooms and primary flags stored through ProjectEvaluationRoomService.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.business.entity.ProjectEvaluationRoom;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;
import com.gx.obe.web.service.*;
import com.gx.obe.web.service.evaluation.EvaluationRoomService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** 项目的评标室：分配评标区中的评标室、新增评标室（同区不重名）、设主评标室、删除 */
public class EvaluationRoomManagerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		// Constants.USER is set to admin before any page is built.
		Constants.USER = new UserService().findById("admin");
		DictionaryValue area = new DictionaryValue();
		area.setDictCode("EVALUATION_AREA");
		area.setDictValueCode("A01");
		area.setDictValueName("南宁评标区");
		new DictionaryValueService().saveOrUpdate(area);
		for (String name : new String[] { "第一评标室", "第二评标室", "柳州评标室" }) {
			EvaluationRoom room = new EvaluationRoom();
			room.setEvalRoomName(name);
			// The 柳州 room goes to A02, so choosing 南宁评标区 lists only the other two.
			room.setEvaluationAreaId(name.startsWith("柳州") ? "A02" : "A01");
			room.setUseStatus("01");
			new EvaluationRoomService().saveOrUpdate(room);
		}
	}

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	private final ProjectEvaluationRoomService service = new ProjectEvaluationRoomService();

	/** 如评标室页面：父容器带项目 */
	private Composite open(String tenderId) {
		// The page sits in a parent filled by FillLayout inside a 900×500 shell, so it has a real
		// size when rows are clicked.
		Composite parent = new Composite(driver.shell(), SWT.NONE);
		parent.setData("tenderProjectEntity", ExpertData.newProject(tenderId, null));
		parent.setLayout(new FillLayout());
		driver.shell().setLayout(new FillLayout());
		driver.shell().setSize(900, 500);
		return new EvaluationRoomManagerComposite(parent, SWT.NONE);
	}

	private List<String> projectRooms(String tenderId) {
		// Each stored room as name:isPrimaryRoom, in the order the service returns them.
		return service.getProjectEvalRoomList(tenderId).stream()
				.map(room -> room.getEvalBidRoom().getEvalRoomName() + ":" + room.getIsPrimaryRoom()).toList();
	}

	private static void selectArea(Shell dialog) {
		Combo combo = ScreenDriver.find(dialog, Combo.class).get(0);
		// Selecting by index fires no event in SWT, so a Selection event is sent for the dialog to
		// load that area's rooms.
		combo.select(combo.indexOf("南宁评标区"));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void assignsRoomsOfTheChosenAreaAsNotPrimary() {
		Composite page = open("R1");
		List<String> seen = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			selectArea(dialog);
			// Grid 0 lists the area's free rooms; row 1, 第二评标室, is moved to grid 1 with 添加>.
			seen.addAll(ScreenDriver.rows(ScreenDriver.find(dialog, Grid.class).get(0), 0));
			ScreenDriver.find(dialog, Grid.class).get(0).setSelection(1);
			ScreenDriver.click(dialog, "添加>");
			seen.addAll(ScreenDriver.rows(ScreenDriver.find(dialog, Grid.class).get(1), 0));
			ScreenDriver.click(dialog, "关闭");
		});
		ScreenDriver.click(page, "管理评标室");
		assertEquals(List.of("第一评标室", "第二评标室", "第二评标室"), seen);
		// The assigned room is stored with primary flag "0".
		assertEquals(List.of("第二评标室:0"), projectRooms("R1"));
		// The page grid shows the name in column 1 and 本地 in column 2.
		assertEquals(List.of("第二评标室|本地"), ScreenDriver.rows(ScreenDriver.grid(page), 1, 2));
	}

	@Test
	void addsANewRoomToTheAreaRefusingADuplicateName() {
		Composite page = open("R2");
		List<String> messages = new ArrayList<String>();
		List<String> free = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			selectArea(dialog);
			// The new-room form is handled by a handler nested inside the dialog's handler, since
			// the dialog opens it; text 0 is the name, text 1 the address.
			ScreenDriver.onNextShell(form -> {
				List<Text> texts = ScreenDriver.find(form, Text.class);
				texts.get(0).setText("第一评标室");
				texts.get(1).setText("南宁市民族大道1号");
				ScreenDriver.answer(messages, "确定");
				// 第一评标室 already exists in the area, so this save is refused with one message
				// starting with that name.
				ScreenDriver.click(form, "保存");
				texts.get(0).setText("第三评标室");
				ScreenDriver.click(form, "保存");
			});
			ScreenDriver.click(dialog, "新增评标室");
			free.addAll(ScreenDriver.rows(ScreenDriver.find(dialog, Grid.class).get(0), 0));
			ScreenDriver.click(dialog, "关闭");
		});
		ScreenDriver.click(page, "管理评标室");
		// Exactly one refusal, and the free list then holds the two seeded rooms plus 第三评标室.
		assertEquals(true, messages.size() == 1 && messages.get(0).startsWith("第一评标室"), messages.toString());
		assertEquals(List.of("第一评标室", "第二评标室", "第三评标室"), free);
	}

	@Test
	void setsTheMainRoomAndDeletesARoom() {
		// Seeds R3 directly with the first two A01 rooms, 第一评标室 as primary "1".
		for (EvaluationRoom room : new EvaluationRoomService().getEvaluatoinRoomList("A01").subList(0, 2)) {
			ProjectEvaluationRoom projectRoom = new ProjectEvaluationRoom();
			projectRoom.setTenderId("R3");
			projectRoom.setEvaluationRoomId(room.getId());
			projectRoom.setIsPrimaryRoom(room.getEvalRoomName().equals("第一评标室") ? "1" : "0");
			service.saveOrUpdate(projectRoom);
		}
		Composite page = open("R3");
		Grid grid = ScreenDriver.grid(page);
		// Making row 1 primary swaps the flags, so 第二评标室 becomes "1" and 第一评标室 "0".
		ScreenDriver.clickRow(grid, 1, 1);
		ScreenDriver.click(page, "设置主评标室");
		assertEquals(List.of("第二评标室:1", "第一评标室:0"), projectRooms("R3"));
		ScreenDriver.clickRow(grid, 0, 1);
		// The delete confirmation is answered 确定; afterwards only 第二评标室 remains, still primary, in
		// both the database and the grid.
		ScreenDriver.answer(new ArrayList<String>(), "确定");
		ScreenDriver.click(page, "删除评标室");
		assertEquals(List.of("第二评标室:1"), projectRooms("R3"));
		assertEquals(List.of("第二评标室"), ScreenDriver.rows(grid, 1));
	}
}
