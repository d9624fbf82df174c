/*
 * Tests the expert-library selection dialog against rows inserted directly into the expert_library
 * table. The combo must list only libraries with use_status "01", ordered by sort_no, with the
 * library passed to the constructor preselected. Confirming must expose the chosen library's id
 * and address, and closing without confirming must leave the result null. Each dialog opens
 * non-blocking under a parent shell that the finally block disposes.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.gx.obe.management.ScreenDriver;
import com.gx.obe.web.service.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 选择专家库：列出有效的专家库（按排序号），选中传入的专家库，确定后给出所选的专家库
 */
public class SelectExpertLibraryDialogTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Inserts one row over its own connection. The address is built from the id, so the test can
	 * check that the returned entity carries the address of the row that was picked.
	 */
	private static void addLibrary(String id, String name, String useStatus, int sortNo) throws SQLException {
		try (Connection conn = DBHelper.getConnection();
				PreparedStatement ps = conn.prepareStatement("insert into expert_library (id, expert_lib_name,"
						+ " expert_lib_address, use_status, sort_no) values (?, ?, ?, ?, ?)")) {
			ps.setString(1, id);
			ps.setString(2, name);
			ps.setString(3, "http://127.0.0.1:1990/" + id);
			ps.setString(4, useStatus);
			ps.setInt(5, sortNo);
			ps.executeUpdate();
		}
	}

	@Test
	void choosesOneOfTheValidLibraries() throws SQLException {
		addLibrary("LIB_GX", "广西综合评标专家库", "01", 2);
		addLibrary("LIB_NN", "南宁市评标专家库", "01", 1);
		// This row has the lowest sort_no but status "00". Its absence from the combo therefore
		// shows filtering by status, not just ordering.
		addLibrary("LIB_OLD", "原专家库（停用）", "00", 0);
		Shell parent = new Shell(Display.getDefault());
		try {
			SelectExpertLibraryDialog dialog = new SelectExpertLibraryDialog(parent, "LIB_GX");
			// Without this, open() would run its own event loop and block, and the assertions
			// below would never run.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Combo combo = ScreenDriver.find(dialog.getShell(), Combo.class).get(0);
			assertEquals(List.of("南宁市评标专家库", "广西综合评标专家库"), Arrays.asList(combo.getItems()));
			assertEquals("广西综合评标专家库", combo.getText());

			// Index 0 is the sort_no 1 library. Confirming it must replace the preselected library
			// in the result.
			combo.select(0);
			ScreenDriver.click(dialog.getShell(), "确定");
			assertEquals("LIB_NN", dialog.getExpertLibrary().getId());
			assertEquals("http://127.0.0.1:1990/LIB_NN", dialog.getExpertLibrary().getExpertLibAddress());

			//关闭：没有选择
			dialog = new SelectExpertLibraryDialog(parent, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			// Closing instead of confirming must leave getExpertLibrary null, even though valid
			// libraries were listed.
			ScreenDriver.click(dialog.getShell(), "关闭");
			assertNull(dialog.getExpertLibrary());
		} finally {
			parent.dispose();
		}
	}
}
