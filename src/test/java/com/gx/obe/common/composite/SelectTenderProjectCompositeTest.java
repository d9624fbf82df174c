/*
 * Tests the project picker. Three projects of one user are saved, and one of them is set as the
 * current project on the picker's parent. The picker's grid must list only the other two. A
 * callback records the id of each project handed over: both the one chosen as the grid is built
 * and the one clicked afterwards. The shell is disposed in a finally block, so a failed assertion
 * leaves no window open.
 */
package com.gx.obe.common.composite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.UiEvents;
import com.gx.obe.components.core.Constants;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 从项目库选项目：列出用户的项目（不含当前项目），选中的项目交给 CallBack
 */
class SelectTenderProjectCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Saves a project owned by the test's user id, with the name derived from the number; for
	 * example, S-002 gives S-002项目.
	 */
	private static TenderProjectEntity saveProject(String id, String tenderNo) {
		TenderProjectEntity project = new TenderProjectEntity();
		project.setId(id);
		project.setTenderNo(tenderNo);
		project.setTenderName(tenderNo + "项目");
		project.setUserId("select-user");
		new TenderProjectService().saveOrUpdate(project);
		return project;
	}

	@Test
	void listsTheOtherProjectsAndReportsTheClickedOne() {
		AuthUser user = new AuthUser();
		user.setId("select-user");
		// The global user is set before the picker is built, and all three saved projects carry
		// this same user id.
		Constants.USER = user;
		TenderProjectEntity current = saveProject("sel-cur", "S-001");
		saveProject("sel-p2", "S-002");
		saveProject("sel-p3", "S-003");

		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		try {
			//导入对话框把当前项目放在父容器上
			Composite parent = new Composite(shell, SWT.NONE);
			parent.setLayout(new FillLayout());
			parent.setData("tenderProjectEntity", current);
			SelectTenderProjectComposite picker = new SelectTenderProjectComposite(parent, SWT.NONE);
			List<String> selected = new ArrayList<String>();
			picker.setCallBack(new CallBack() {
				@Override
				public void callBackObject(Object object) {
					selected.add(((TenderProjectEntity) object).getId());
				}
			});
			Grid grid = UiEvents.find(picker, Grid.class).get(0);
			List<String> listed = new ArrayList<String>();
			for (GridItem item : grid.getItems()) {
				listed.add(((TenderProjectEntity) item.getData("tenderProjectEntity")).getId());
			}
			assertEquals(List.of("sel-p2", "sel-p3"), listed);
			//项目树一建好就选中了第一个项目
			assertEquals(List.of("sel-p2"), selected);

			//点第二个项目：表格选中该行并发出 Selection 事件
			Event click = new Event();
			click.item = grid.getItem(1);
			click.button = 1;
			// The grid selection is set first, and then a left-button Selection event naming the
			// same item is sent, imitating a real click without a mouse.
			grid.setSelection(new GridItem[] { grid.getItem(1) });
			grid.notifyListeners(SWT.Selection, click);
			// The clicked project's id is appended after the first, so the list holds both in the
			// order they were reported.
			assertEquals(List.of("sel-p2", "sel-p3"), selected);
		} finally {
			shell.dispose();
		}
	}
}
