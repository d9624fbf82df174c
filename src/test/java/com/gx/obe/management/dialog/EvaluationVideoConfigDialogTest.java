package com.gx.obe.management.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.ScreenDriver;

import de.kupzog.ktable.KTable;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 录播视频配置：机位（名称:IP:端口:账号:密码:通道）的增、改、删，保存为 config.properties 的 videoInfo
 */
public class EvaluationVideoConfigDialogTest {

	private static Method getCellRect;

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		getCellRect = KTable.class.getDeclaredMethod("getCellRect", int.class, int.class);
		getCellRect.setAccessible(true);
	}

	private static KTable open(Shell parent) {
		EvaluationVideoConfigDialog dialog = new EvaluationVideoConfigDialog(parent);
		dialog.setBlockOnOpen(false);
		dialog.open();
		ScreenDriver.flush();
		return ScreenDriver.find(dialog.getShell(), KTable.class).get(0);
	}

	/** 保存到产品根目录的 videoInfo */
	private static String saved() throws Exception {
		Properties properties = new Properties();
		properties.load(Files.newBufferedReader(Path.of(FileConstants.PRODUCT_ROOT + "config.properties")));
		return properties.getProperty("videoInfo");
	}

	@Test
	void addsEditsDeletesAndSavesTheCameras() throws Exception {
		PropertiesUtils.setPropertyValue("videoInfo", "一号机位:192.168.1.21:8000:admin:Gx123:1");
		Shell parent = new Shell(Display.getDefault());
		try {
			KTable table = open(parent);
			Shell shell = table.getShell();
			assertEquals("一号机位|通道二", ScreenDriver.cell(table, 1, 1) + "|" + ScreenDriver.cell(table, 6, 1));

			//新增一行（默认通道一），选通道三；最后改的名称不另点别处也随保存交给表格
			ScreenDriver.click(shell, "新增");
			assertEquals("通道一", ScreenDriver.cell(table, 6, 2));
			ScreenDriver.editCell(table, 2, 2, "192.168.1.22");
			Rectangle rect = (Rectangle) getCellRect.invoke(table, 6, 2);
			Event click = new Event();
			click.button = 1;
			click.x = rect.x + 5;
			click.y = rect.y + 5;
			for (int type : new int[] { SWT.MouseDown, SWT.MouseUp }) {
				table.notifyListeners(type, click);
			}
			CCombo combo = ScreenDriver.find(table, CCombo.class).get(0);
			combo.select(2);
			combo.notifyListeners(SWT.Selection, new Event());
			assertEquals("通道三", ScreenDriver.cell(table, 6, 2));
			ScreenDriver.editCell(table, 1, 2, "二号机位");
			ScreenDriver.click(shell, "确定");
			assertEquals("一号机位:192.168.1.21:8000:admin:Gx123:1,二号机位:192.168.1.22::::2", saved());

			//确认后删除第一个机位
			table = open(parent);
			ScreenDriver.editCell(table, 1, 1, "一号机位");
			List<String> messages = new ArrayList<String>();
			ScreenDriver.answer(messages, "确定");
			ScreenDriver.click(table.getShell(), "删除");
			assertEquals(List.of("确认要删除该监控吗？"), messages);
			ScreenDriver.click(table.getShell(), "确定");
			assertEquals("二号机位:192.168.1.22::::2", saved());
		} finally {
			parent.dispose();
		}
	}
}
