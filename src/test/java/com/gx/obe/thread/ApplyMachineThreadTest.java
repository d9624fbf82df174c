/*
 * Runs the machine-registration thread for one MAC and IP address, then checks both the prompt it
 * shows and the machine row it writes. The UI side and the test thread share the `shown` list. A
 * timer on the display fills that list with label texts from open shells. A dispatch loop on the
 * test thread pumps events until the list is non-empty. The database is then read through
 * MachineService and raw JDBC. This checks that the room is found only after the row is updated to
 * the authorised status.
 */
package com.gx.obe.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.MachineService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 本机未登记到评标室时申请登记：申请中的机器不能登录，管理员授权到评标室后才找得到
 */
class ApplyMachineThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	/**
	 * Walks the widget tree depth-first and appends every Label's text to the list it is given. It
	 * recurses into each Composite's children. It returns that same list so callers can gather
	 * text across several shells.
	 */
	private static List<String> texts(Control control, List<String> texts) {
		if (control instanceof Label label) {
			texts.add(label.getText());
		}
		if (control instanceof org.eclipse.swt.widgets.Composite composite) {
			for (Control child : composite.getChildren()) {
				texts(child, texts);
			}
		}
		return texts;
	}

	@Test
	void applicationIsPendingUntilAuthorised() throws Exception {
		final Display display = Display.getDefault();
		final List<String> shown = new ArrayList<String>();
		Thread thread = new ApplyMachineThread("AA-BB-CC-DD-EE-FF", "192.168.1.20");
		thread.start();
		thread.join();
		// 提示在 UI 线程上弹出：读出文字后关闭
		display.timerExec(300, new Runnable() {
			public void run() {
				// Each shell is closed after its text is read, so the prompt does not stay open
				// across tests.
				for (Shell shell : display.getShells()) {
					texts(shell, shown);
					shell.close();
				}
				// Reschedules itself every 300 ms until at least one label text has been
				// collected.
				if (shown.isEmpty()) {
					display.timerExec(300, this);
				}
			}
		});
		// Waits at most 5 seconds. The loop ends on the first collected text or on timeout, and
		// the assertion below then prints whatever was gathered.
		long end = System.currentTimeMillis() + 5000;
		while (shown.isEmpty() && System.currentTimeMillis() < end) {
			// When no event is pending, the thread sleeps until the next one. The timer above
			// wakes it.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(shown.stream().anyMatch(text -> text.contains("申请已发送")), shown.toString());

		MachineService machineService = new MachineService();
		// While the application is pending, no room is returned for use status "01".
		assertTrue(machineService.getEvalRoomIdByMachineMacAndUseStatus("AA-BB-CC-DD-EE-FF", "01").isEmpty());
		// Expected row: status "00", the applying IP, and no room. A SQL NULL read by getString
		// concatenates as "null".
		assertEquals("00|192.168.1.20|null", machineRow("AA-BB-CC-DD-EE-FF"));

		// 管理员把本机授权到评标室 ROOM_1
		execute("update machine set use_status = '01', eval_room_id = 'ROOM_1' where machine_mac = 'AA-BB-CC-DD-EE-FF'");
		assertEquals(List.of("ROOM_1"), machineService.getEvalRoomIdByMachineMacAndUseStatus("AA-BB-CC-DD-EE-FF", "01"));
		// A different MAC still finds no room, so the lookup is keyed by MAC.
		assertTrue(machineService.getEvalRoomIdByMachineMacAndUseStatus("11-22-33-44-55-66", "01").isEmpty());
	}

	/**
	 * Asserts that exactly one row matches the MAC and that its apply_time is set. Returns
	 * use_status, machine_ip and eval_room_id joined by "|".
	 */
	private static String machineRow(String mac) throws SQLException {
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery("select use_status, machine_ip, eval_room_id, apply_time from machine where machine_mac = '" + mac + "'")) {
			assertTrue(rs.next());
			assertTrue(rs.getTimestamp(4) != null);
			String row = rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3);
			assertTrue(!rs.next());
			return row;
		}
	}

	/**
	 * Runs one update on its own connection. Both the connection and the statement are closed by
	 * try-with-resources.
	 */
	private static void execute(String sql) throws SQLException {
		try (Connection conn = DBHelper.getConnection(); Statement st = conn.createStatement()) {
			st.executeUpdate(sql);
		}
	}
}
