/*
 * Tests the camera configuration dialog on the evaluation video page, which edits a KTable of
 * cameras and saves them to videoInfo in config.properties. Each saved camera is six
 * colon-separated fields, and cameras are separated by commas. env makes KTable's private
 * getCellRect callable, so a mouse click can be aimed at a cell to open its channel editor.
 * configure() wraps each dialog session, and saved() reads the property back from the file on
 * disk.
 */
package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;

import de.kupzog.ktable.KTable;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 录播视频配置（评标视频页的“视频配置”）：机位（名称:IP:端口:账号:密码:通道）的增、改、删，保存为 config.properties 的 videoInfo
 */
public class EvaluationVideoConfigDialogTest {

	/**
	 * Looked up and made accessible once, then reused for every click.
	 */
	private static Method getCellRect;

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@BeforeAll
	static void env() throws Exception {
		getCellRect = KTable.class.getDeclaredMethod("getCellRect", int.class, int.class);
		getCellRect.setAccessible(true);
	}

	/** 在评标视频页点“视频配置”，窗口打开后在其模态循环中操作机位表；操作后窗口未关的关掉 */
	private static void configure(Composite page, Consumer<KTable> action) {
		ScreenDriver.onNextShell(shell -> {
			try {
				action.accept(ScreenDriver.find(shell, KTable.class).get(0));
			} finally {
				if (!shell.isDisposed()) {
					shell.close();
				}
			}
		});
		ScreenDriver.click(page, "视频配置");
	}

	/** 保存到产品根目录的 videoInfo */
	private static String saved() throws Exception {
		// Reads the file rather than in-memory state, so assertions see what was actually written.
		Properties properties = new Properties();
		properties.load(Files.newBufferedReader(Path.of(FileConstants.PRODUCT_ROOT + "config.properties")));
		return properties.getProperty("videoInfo");
	}

	@Test
	void addsEditsDeletesAndSavesTheCameras() throws Exception {
		// The seeded camera stores channel 1, which the table shows as 通道二; the stored value is
		// the combo index, so 0 is 通道一 and 2 is 通道三.
		PropertiesUtils.setPropertyValue("videoInfo", "一号机位:192.168.1.21:8000:admin:Gx123:1");
		ExpertData.newProject("VC", null);
		Composite page = driver.open("EvaluationVideoAction", "VC");
		List<String> seen = new ArrayList<String>();
		configure(page, table -> {
			Shell shell = table.getShell();
			// Row 1 is the first data row; column 1 holds the name and column 6 the channel.
			seen.add(ScreenDriver.cell(table, 1, 1) + "|" + ScreenDriver.cell(table, 6, 1));

			//新增一行（默认通道一），选通道三；最后改的名称不另点别处也随保存交给表格
			ScreenDriver.click(shell, "新增");
			seen.add(ScreenDriver.cell(table, 6, 2));
			ScreenDriver.editCell(table, 2, 2, "192.168.1.22");
			Rectangle rect;
			try {
				rect = (Rectangle) getCellRect.invoke(table, 6, 2);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			Event click = new Event();
			click.button = 1;
			// The point is 5 pixels inside the cell's rectangle, so the MouseDown and MouseUp land
			// on row 2, column 6 and open the combo editor there.
			click.x = rect.x + 5;
			click.y = rect.y + 5;
			for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
				table.notifyListeners(type, click);
			}
			CCombo combo = ScreenDriver.find(table, CCombo.class).get(0);
			// Index 2 is 通道三, which is saved as channel 2.
			combo.select(2);
			combo.notifyListeners(SWT.Selection, new Event());
			seen.add(ScreenDriver.cell(table, 6, 2));
			ScreenDriver.editCell(table, 1, 2, "二号机位");
			ScreenDriver.click(shell, "确定");
		});
		assertEquals(List.of("一号机位|通道二", "通道一", "通道三"), seen);
		// The new camera has no port, account or password, so four colons separate its IP from its
		// channel.
		assertEquals("一号机位:192.168.1.21:8000:admin:Gx123:1,二号机位:192.168.1.22::::2", saved());

		//确认后删除第一个机位
		List<String> messages = new ArrayList<String>();
		configure(page, table -> {
			ScreenDriver.editCell(table, 1, 1, "一号机位");
			// The delete confirmation is answered with 确定 before 删除 is clicked, and its text is
			// collected into messages.
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(table.getShell(), "删除");
			ScreenDriver.click(table.getShell(), "确定");
		});
		assertEquals(List.of("确认要删除该监控吗？"), messages);
		assertEquals("二号机位:192.168.1.22::::2", saved());
	}
}
