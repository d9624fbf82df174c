/*
 * Builds a TenderProjectTreeComposite over projects saved to the database and checks the Grid
 * inside it. env saves two top-level projects and two packages under the first, all with the id of
 * the user placed in Constants.USER. The composite is given a callback that records each selected
 * project and the id of the current package; the test then finds the grid by a depth-first search
 * of child composites and clicks rows and the expand toggle through GridTest's helpers. It checks
 * that the current package is left out, that projects start expanded with the first package
 * selected, and that the toggle collapses and expands without selecting.
 */
package org.eclipse.nebula.widgets.grid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.gx.obe.components.core.Constants;
import com.gx.obe.management.composite.TenderProjectTreeComposite;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;

/**
 * 项目树（TenderProjectTreeComposite）中的树形表格：项目下列出标段并展开，点展开按钮折叠、再展开，点行选中项目
 */
class TenderProjectTreeGridTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
		AuthUser user = new AuthUser();
		user.setId("tree-user");
		// Every project saved below gets this same user id.
		Constants.USER = user;
		TenderProjectService service = new TenderProjectService();
		// A null parent id makes a top-level project; the two packages point at tree-p1.
		service.saveOrUpdate(project("tree-p1", null, "P-001", "一号项目"));
		service.saveOrUpdate(project("tree-b1", "tree-p1", "P-001-1", "一号项目第一标段"));
		service.saveOrUpdate(project("tree-b2", "tree-p1", "P-001-2", "一号项目第二标段"));
		service.saveOrUpdate(project("tree-p2", null, "P-002", "二号项目"));
	}

	private static TenderProjectEntity project(String id, String parentId, String tenderNo, String tenderName) {
		TenderProjectEntity project = new TenderProjectEntity();
		project.setId(id);
		project.setParentId(parentId);
		project.setTenderNo(tenderNo);
		project.setTenderName(tenderName);
		project.setUserId("tree-user");
		return project;
	}

	@Test
	void toggleCollapsesAndExpandsPackagesAndClickSelectsProject() {
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(400, 300);
		List<String> selected = new ArrayList<String>();
		try {
			TenderProjectTreeComposite tree = new TenderProjectTreeComposite(shell, SWT.NONE,
					project -> selected.add(project.getId()), "tree-b1");
			// Laying out nested composites as well gives the grid real cell bounds before anything
			// is clicked.
			shell.layout(true, true);
			Grid grid = findGrid(tree);

			// 当前标段（第一标段）不列出；项目展开，先选中第一个标段
			assertEquals(List.of("tree-p1", "tree-b2", "tree-p2"), ids(grid.getItems()));
			GridItem p1 = grid.getItem(0);
			assertArrayEquals(new GridItem[] { grid.getItem(1) }, p1.getItems());
			assertTrue(p1.isExpanded());
			// Creating the composite already selected the first listed package and reported it
			// through the callback.
			assertEquals(List.of("tree-b2"), selected);

			// A left click on column 1 of the second project's row reports that project.
			GridTest.click(grid, grid.getItem(2), 1, 1);
			assertEquals(List.of("tree-b2", "tree-p2"), selected);

			// The toggle rectangle comes from the cell layout of the tree column, column 0.
			Rectangle toggle = grid.getCellLayout(p1, 0).toggle;
			GridTest.mouseDown(grid, toggle.x + toggle.width / 2, toggle.y + toggle.height / 2, 1);
			assertFalse(p1.isExpanded());
			// A collapsed child has no cell bounds, and the point just below p1's row now falls on
			// the next project.
			assertNull(grid.getCellBounds(grid.getItem(1), 0), "折叠后标段不显示");
			Rectangle p1Row = grid.getCellBounds(p1, 1);
			assertSame(grid.getItem(2), grid.hitTest(p1Row.x + 5, p1Row.y + p1Row.height + 2).item);
			assertEquals(List.of("tree-b2", "tree-p2"), selected, "点展开按钮不选中行");

			GridTest.mouseDown(grid, toggle.x + toggle.width / 2, toggle.y + toggle.height / 2, 1);
			assertTrue(p1.isExpanded());
			// p1 does not move, so the row rectangle taken before collapsing is still valid, and
			// after expanding the same point hits the package again.
			assertSame(grid.getItem(1), grid.hitTest(p1Row.x + 5, p1Row.y + p1Row.height + 2).item);
		} finally {
			shell.dispose();
		}
	}

	private static List<String> ids(GridItem[] items) {
		List<String> ids = new ArrayList<String>();
		for (GridItem item : items) {
			// Each row holds its entity under the key tenderProjectEntity.
			ids.add(((TenderProjectEntity) item.getData("tenderProjectEntity")).getId());
		}
		return ids;
	}

	private static Grid findGrid(Composite parent) {
		for (Control control : parent.getChildren()) {
			// Searches depth-first and returns the first Grid found, or null when the composite
			// holds none.
			if (control instanceof Grid grid) {
				return grid;
			}
			if (control instanceof Composite composite) {
				Grid grid = findGrid(composite);
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}
}
