/*
 * Opens the SWT open-file, save-file and folder dialogs, parented on the active shell. When no
 * shell is active, getShell creates a temporary shell marked with this class's name, and
 * disposeTemp disposes only that marked shell after the dialog closes. Open results are joined
 * into full paths with semicolons. Save results gain the chosen filter's extension when it is
 * missing. Cancel gives "" for open and null for save and folder.
 */
package org.eclipse.swt.core.utils;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 选择文件、保存文件、选择文件夹的对话框（在界面线程中调用）。
 * 选多个文件时，返回的各文件完整路径以分号（;）分隔。
 */
public class FileDialogUtils {

	/** 多个文件路径之间的分隔符 */
	private static final String SEPARATOR = ";";

	/**
	 * 选择要打开的文件
	 * @param style SWT.SINGLE 选一个文件，SWT.MULTI 可选多个
	 * @param text 对话框标题
	 * @param filterExtensions 文件类型，如 "*.xml"
	 * @param filterNames 各文件类型的说明，每项取其中的文字（可为空数组）
	 * @return 所选文件的完整路径（多个时以分号分隔）；取消时为空串
	 */
	public static String getFileNames(int style, String text, String[] filterExtensions, String[][] filterNames) {
		Shell shell = getShell();
		// Only the SINGLE and MULTI bits of style are passed on, and SWT.OPEN is always set.
		FileDialog dialog = new FileDialog(shell, SWT.OPEN | (style & (SWT.SINGLE | SWT.MULTI)));
		dialog.setText(text == null ? "" : text);
		setFilters(dialog, filterExtensions, filterNames);
		String selected = dialog.open();
		// The temporary parent is disposed only after open returns, because the dialog needs it
		// while showing.
		disposeTemp(shell);
		if (selected == null) {
			return "";
		}
		// getFileNames returns names relative to getFilterPath, so both are joined here.
		return getTransfFilePath(dialog.getFilterPath(), dialog.getFileNames());
	}

	/**
	 * 文件夹与其中的文件名拼成完整路径
	 * @param filterPath 文件夹
	 * @param fileNames 文件名
	 * @return 各文件的完整路径，以分号分隔；没有文件时为空串
	 */
	public static String getTransfFilePath(String filterPath, String[] fileNames) {
		StringBuilder paths = new StringBuilder();
		if (fileNames == null) {
			return "";
		}
		for (String fileName : fileNames) {
			// Empty names are skipped, and the separator goes only between written paths, so there
			// is no leading or trailing semicolon.
			if (fileName == null || fileName.length() == 0) {
				continue;
			}
			if (paths.length() > 0) {
				paths.append(SEPARATOR);
			}
			// On Windows, folder "C:\data" with names "a.xml" and "b.xml" gives
			// "C:\data\a.xml;C:\data\b.xml". With no folder, the bare names are used.
			paths.append(filterPath == null || filterPath.length() == 0 ? fileName : new File(filterPath, fileName).getPath());
		}
		return paths.toString();
	}

	/**
	 * 选择保存的位置；文件名没有所选类型的扩展名时自动加上
	 * @param fileName 默认文件名
	 * @param text 对话框标题
	 * @param filterExtensions 文件类型，如 "*.xml"
	 * @param filterNames 各文件类型的说明
	 * @return 保存文件的完整路径；取消时为 null
	 */
	public static String getFileSavePath(String fileName, String text, String[] filterExtensions, String[][] filterNames) {
		Shell shell = getShell();
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText(text == null ? "" : text);
		// With overwrite on, the dialog asks for confirmation when the chosen file already exists.
		dialog.setOverwrite(true);
		setFilters(dialog, filterExtensions, filterNames);
		if (fileName != null) {
			dialog.setFileName(fileName);
		}
		String path = dialog.open();
		disposeTemp(shell);
		if (path == null) {
			return null;
		}
		// A filter index of -1 (none reported) is treated as the first filter.
		int index = Math.max(dialog.getFilterIndex(), 0);
		if (filterExtensions != null && index < filterExtensions.length) {
			String extension = filterExtensions[index];
			// 只处理 "*.xml" 这样的单一扩展名
			if (extension != null && extension.startsWith("*.") && extension.indexOf(';') < 0 && !extension.equals("*.*")) {
				// "*.xml" gives ".xml". The compare ignores case, so "Report.XML" is left
				// unchanged while "report" becomes "report.xml".
				String suffix = extension.substring(1);
				if (!path.toLowerCase().endsWith(suffix.toLowerCase())) {
					path = path + suffix;
				}
			}
		}
		return path;
	}

	/**
	 * 选择文件夹
	 * @param text 对话框的提示文字
	 * @return 文件夹路径；取消时为 null
	 */
	public static String getDirectorySavePath(String text) {
		Shell shell = getShell();
		DirectoryDialog dialog = new DirectoryDialog(shell, SWT.NONE);
		dialog.setText(text == null ? "" : text);
		// The same text is used for the title and the message inside the dialog.
		dialog.setMessage(text == null ? "" : text);
		String path = dialog.open();
		disposeTemp(shell);
		return path;
	}

	private static void setFilters(FileDialog dialog, String[] filterExtensions, String[][] filterNames) {
		// With no extensions, no filters are set and filterNames is ignored.
		if (filterExtensions == null || filterExtensions.length == 0) {
			return;
		}
		dialog.setFilterExtensions(filterExtensions);
		if (filterNames == null || filterNames.length == 0) {
			return;
		}
		// 说明少于类型时，其余的用类型本身作说明
		String[] names = new String[filterExtensions.length];
		for (int i = 0; i < names.length; i++) {
			if (i < filterNames.length && filterNames[i] != null && filterNames[i].length > 0) {
				// The parts of a description are joined with spaces, so {"XML", "files"} becomes
				// "XML files". Missing or empty entries use the extension itself.
				names[i] = String.join(" ", filterNames[i]);
			} else {
				names[i] = filterExtensions[i];
			}
		}
		dialog.setFilterNames(names);
	}

	/** 对话框的父窗口：当前活动窗口，没有时临时建一个 */
	private static Shell getShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null) {
			shell = new Shell(display);
			// The marker lets disposeTemp tell this temporary shell from a real application
			// window.
			shell.setData(FileDialogUtils.class.getName(), Boolean.TRUE);
		}
		return shell;
	}

	private static void disposeTemp(Shell shell) {
		// Only the shell marked by getShell is disposed; an active shell that was borrowed is left
		// open.
		if (shell.getData(FileDialogUtils.class.getName()) != null) {
			shell.dispose();
		}
	}
}
