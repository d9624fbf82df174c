/*
 * Imports rows from an Excel file laid out like the caller's template. The constructor keeps the
 * property-row cells that have a property name in columnCells. That list sets the preview columns,
 * which value of each read row goes into each column, and the dialog's initial width.
 * readExcelFile runs excel.read under a busy cursor, stores the rows in excelDataList and fills
 * the preview. importAction closes the window and passes that list to the listener. excelDataList
 * is set back to null at the start of every read, so a failed read blocks import until a later
 * read succeeds.
 */
package com.gx.obe.common.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.DialogLayoutUtils;
import com.gx.obe.report.poi.Excel;
import com.gx.obe.report.poi.ExcelCell;
import com.gx.obe.report.poi.ExcelRow;
import com.gx.obe.util.utils.ObjectUtils;
import com.swtdesigner.ResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.KeyEnterListener;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 从 Excel 导入：下载按调用方的 Excel 生成的导入模板，选择填好的 Excel 文件，按模板的列头读出数据并预览，
 * 点击“导入”后关闭本窗口，把数据（每行一项：属性名 → 文字）交给 ImportListener。
 */
public class ImportFromExcelDialog extends EDialog {

	/** 模板列未设宽度时预览的列宽 */
	private static final int DEFAULT_COLUMN_WIDTH = 120;

	/** 导入模板（列头定义各列对应的属性名） */
	private final Excel excel;

	/**
	 * May be null, in which case importAction only closes the window.
	 */
	private final ImportListener importListener;

	/** 模板中要导入的列（列头中带属性名的单元格） */
	private final List<ExcelCell> columnCells = new ArrayList<ExcelCell>();

	/** 读出的数据；未读到有效文件时为 null */
	private List<Map<String, Object>> excelDataList;

	private Text filePathText;

	private Table previewTable;

	private Label statusLabel;

	/**
	 * @param excel 导入模板：标题等行、带属性名的列头、示例内容
	 * @param importListener 点击“导入”后接收读出的数据
	 */
	public ImportFromExcelDialog(Shell parentShell, Excel excel, ImportListener importListener) {
		super(parentShell);
		this.excel = excel;
		this.importListener = importListener;
		// Without a property row, columnCells stays empty and the preview shows only the 序号
		// column.
		ExcelRow propertyRow = excel.getPropertyRow();
		if (propertyRow != null) {
			for (ExcelCell cell : propertyRow.getCells()) {
				// Property-row cells without a property name get no preview column.
				if (cell.getProperty() != null) {
					columnCells.add(cell);
				}
			}
		}
		setTitle("从Excel导入");
		setOperator(SWT.MAX | SWT.CLOSE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		DialogLayoutUtils.layoutContent(container);

		// 操作提示
		CLabel tipsLabel = new CLabel(container, SWT.NONE);
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setBackground(DialogParts.getTipsBackground());
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setMargins(10, 8, 10, 8);
		tipsLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/tips.png"));
		tipsLabel.setText("先下载导入模板，按模板的格式填写（不要改动列头）；再选择填好的Excel文件，核对预览的数据后点击“导入”。");

		// 选择文件
		Composite fileComposite = new Composite(container, SWT.NONE);
		fileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gl_fileComposite = new GridLayout(4, false);
		gl_fileComposite.marginWidth = 10;
		gl_fileComposite.marginHeight = 8;
		fileComposite.setLayout(gl_fileComposite);

		Label fileLabel = new Label(fileComposite, SWT.NONE);
		fileLabel.setText("Excel文件：");
		filePathText = new Text(fileComposite, SWT.BORDER);
		filePathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		filePathText.setMessage("选择文件，或输入文件路径后按回车");
		// Pressing Enter reads the typed path, the same as choosing a file.
		new KeyEnterListener(filePathText, new CallBack() {
			@Override
			public void callBack() {
				readExcelFile();
			}
		});

		EButton select_btn = new EButton(fileComposite, SWT.NONE);
		select_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/query.png"));
		select_btn.setText("选择文件");
		select_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				selectExcelFileAction();
			}
		});

		EButton template_btn = new EButton(fileComposite, SWT.NONE);
		template_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/download.png"));
		template_btn.setText("下载模板");
		template_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				downloadTemplateAction();
			}
		});

		// 预览：序号 + 模板的各列
		previewTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		previewTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		previewTable.setHeaderVisible(true);
		previewTable.setLinesVisible(true);
		TableColumn indexColumn = new TableColumn(previewTable, SWT.CENTER);
		indexColumn.setText("序号");
		indexColumn.setWidth(50);
		// Preview columns follow columnCells, shifted one place right by the index column.
		for (ExcelCell cell : columnCells) {
			TableColumn column = new TableColumn(previewTable, SWT.NONE);
			column.setText(ObjectUtils.getObjString(cell.getValue()));
			// A template width of 0 or less falls back to 120.
			column.setWidth(cell.getWidth() > 0 ? cell.getWidth() : DEFAULT_COLUMN_WIDTH);
		}

		Composite operateComposite = DialogParts.createButtonBar(container, 3);

		// The status label takes the spare width, pushing the two buttons to the right.
		statusLabel = new Label(operateComposite, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		statusLabel.setText("未选择Excel文件。");

		EButton import_btn = new EButton(operateComposite, SWT.NONE);
		import_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		import_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		import_btn.setText("导入");
		import_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importAction();
			}
		});

		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		cancel_btn.setText("取消");
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});
		return container;
	}

	/** 选择 Excel 文件并读取 */
	private void selectExcelFileAction() {
		String path = FileDialogUtils.getFileNames(SWT.SINGLE, "选择Excel文件", new String[] { "*.xls;*.xlsx" },
				new String[][] { { "Excel文件" } });
		// An empty path means nothing was chosen, and the previous path and data stay as they
		// were.
		if (path.length() == 0) {
			return;
		}
		filePathText.setText(path);
		readExcelFile();
	}

	/** 把导入模板保存到用户选择的位置 */
	private void downloadTemplateAction() {
		// The default file name is the window title plus 模板.xls.
		String path = FileDialogUtils.getFileSavePath(getShell().getText() + "模板.xls", "保存导入模板",
				new String[] { "*.xls", "*.xlsx" }, new String[][] { { "Excel 97-2003 工作簿" }, { "Excel 工作簿" } });
		// null when the save dialog is cancelled.
		if (path == null) {
			return;
		}
		try {
			excel.write(new File(path));
			// false marks this as normal status text, not an error.
			showStatus(false, "导入模板已保存到：" + path);
		} catch (IOException e) {
			showStatus(true, "保存导入模板失败：" + e.getMessage());
		}
	}

	/** 按模板读取输入框中的 Excel 文件，预览读出的数据 */
	private void readExcelFile() {
		// Cleared before any check, so after a bad path the data from an earlier file cannot be
		// imported.
		excelDataList = null;
		previewTable.removeAll();
		String path = filePathText.getText().trim();
		if (path.length() == 0) {
			showStatus(true, "请选择要导入的Excel文件！");
			return;
		}
		final File file = new File(path);
		if (!file.isFile()) {
			showStatus(true, "文件不存在：" + path);
			return;
		}
		// These holders let the lambda pass the result or the exception back; showWhile runs it
		// synchronously before the next line.
		final IOException[] error = new IOException[1];
		final List<List<Map<String, Object>>> result = new ArrayList<List<Map<String, Object>>>();
		BusyIndicator.showWhile(getShell().getDisplay(), () -> {
			try {
				result.add(excel.read(file));
			} catch (IOException e) {
				error[0] = e;
			}
		});
		if (error[0] != null) {
			showStatus(true, error[0].getMessage());
			return;
		}
		// Holds exactly one element here, because no exception was recorded.
		excelDataList = result.get(0);
		for (int i = 0; i < excelDataList.size(); i++) {
			Map<String, Object> data = excelDataList.get(i);
			String[] texts = new String[columnCells.size() + 1];
			// Row numbers start at 1.
			texts[0] = String.valueOf(i + 1);
			for (int c = 0; c < columnCells.size(); c++) {
				// Each cell is looked up by the property name of the matching template column.
				texts[c + 1] = ObjectUtils.getObjString(data.get(columnCells.get(c).getProperty()));
			}
			new TableItem(previewTable, SWT.NONE).setText(texts);
		}
		showStatus(false, "从“" + file.getName() + "”读取到 " + excelDataList.size() + " 条数据。");
	}

	/** 关闭本窗口，把读出的数据交给调用方 */
	private void importAction() {
		if (excelDataList == null) {
			MessageDialog.openShortMessage("请先选择有效的Excel文件！");
			return;
		}
		if (excelDataList.isEmpty()) {
			MessageDialog.openShortMessage("Excel文件中没有可导入的数据！");
			return;
		}
		// The list is taken before the window closes, and the listener runs after it has closed.
		List<Map<String, Object>> dataList = excelDataList;
		getShell().close();
		if (importListener != null) {
			importListener.onImport(dataList);
		}
	}

	/** 底部的状态文字，出错时为红色 */
	private void showStatus(boolean error, String message) {
		statusLabel.setForeground(error ? ColorConstants.FONT_RED_COLOR : ColorConstants.FONT_BLACK_COLOR);
		statusLabel.setText(message);
		statusLabel.setToolTipText(message);
		// The parent is laid out again so the label fits its new text.
		statusLabel.getParent().layout();
	}

	@Override
	protected Point getInitialSize() {
		// Starts with 50 for the index column. Four columns of 120 give 530, plus 60 is 590, which
		// is raised to the 760 minimum; ten columns give 1310, which is capped at 1100.
		int width = 50;
		for (ExcelCell cell : columnCells) {
			width += cell.getWidth() > 0 ? cell.getWidth() : DEFAULT_COLUMN_WIDTH;
		}
		return new Point(Math.max(760, Math.min(width + 60, 1100)), 520);
	}

	/** 接收从 Excel 读出的数据 */
	public interface ImportListener {
		/**
		 * @param excelDataList 每个非空行一项：模板列的属性名 → 单元格的文字
		 */
		void onImport(List<Map<String, Object>> excelDataList);
	}
}
