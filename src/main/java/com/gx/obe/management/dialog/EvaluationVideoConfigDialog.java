/*
 * Edits the recorded-video connection list kept in the "videoInfo" property: entries are separated
 * by commas, and each entry has six colon-separated fields (name, IP, port, account, password,
 * channel index). init loads the property into videoList, and the KTable both renders from that
 * list and writes cell edits back into it. Table row r maps to list index r minus the fixed row
 * count. The add and delete buttons change videoList first and then tell the model a row was
 * inserted or removed. The OK button joins the list back into one string, saves it and closes the
 * dialog.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.NumericChineseUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.KTableCellMouseRightListener;
import de.kupzog.ktable.KTableCellSelectionListener;
import de.kupzog.ktable.editors.KTableCellEditorGCombo;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedCellRenderer;
import de.kupzog.ktable.renderers.TextCellRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 录播视频配置
 */
public class EvaluationVideoConfigDialog extends EDialog {
	
	private KTable resultKTable;
	private CommonKtableCModel commKTableModel;// 视频Ktable数据模型
	private Composite composite;
	/**
	 * Backing store for the table, one colon-joined entry per data row. It starts as an empty list
	 * so drawKtable can still build a table with zero data rows when the property is absent.
	 */
	private List<String> videoList = new ArrayList<String>();
	
	private EButton btnAdd;
	private EButton btnDel;// 删除按钮

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public EvaluationVideoConfigDialog(Shell parentShell) {
		super(parentShell);
		LogUtils.logClass(EvaluationVideoConfigDialog.class);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		{
			Composite titleComposite = new Composite(container, SWT.NONE);
			GridLayout gl_titleComposite = new GridLayout(3, false);
			titleComposite.setLayout(gl_titleComposite);
			titleComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			titleComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/bg_searchBar.png"));
			titleComposite.setBackgroundMode(SWT.INHERIT_FORCE);
			{
				CLabel label_3 = new CLabel(titleComposite, SWT.NONE);
				label_3.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/administrator.png"));
				label_3.setFont(SWTResourceManager.getFont("宋体", 10, SWT.BOLD));
				label_3.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
				label_3.setText("视频配置管理");
			}
			btnAdd = new EButton(titleComposite, SWT.NONE);
			btnAdd.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/add.png"));
			btnAdd.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					addNewAction();
				}
			});
			GridData gd_btnAdd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
			gd_btnAdd.widthHint = 60;
			btnAdd.setLayoutData(gd_btnAdd);
			btnAdd.setText(Messages.Button_add);
			{
				btnDel = new EButton(titleComposite, SWT.NONE);
				btnDel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
				btnDel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseUp(MouseEvent e) {
						deleteAction();
					}
				});
				GridData gd_btnDel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
				gd_btnDel.widthHint = 60;
				btnDel.setLayoutData(gd_btnDel);
				btnDel.setText(Messages.Button_delete);
			}
		}
		
		composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 1;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		{
			Label label_1 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
			label_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		}
		
		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_composite_1 = new GridLayout(2, false);
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		{
			EButton save_btn = new EButton(composite_1, SWT.NONE);
			save_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/yes.png"));
			
			GridData gd_button = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
			gd_button.widthHint = 90;
			save_btn.setLayoutData(gd_button);
			save_btn.setText(Messages.Button_ok);
			save_btn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					saveVideoConfigAction();
				}
			});
		}
		{
			EButton close_btn = new EButton(composite_1, SWT.NONE);
			close_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
			GridData gd_button_1 = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
			gd_button_1.widthHint = 90;
			close_btn.setLayoutData(gd_button_1);
			close_btn.setText(Messages.Button_close);
			close_btn.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseUp(MouseEvent e) {
					getShell().close();
				}
			});
		}
		// Runs last because drawKtable places the KTable inside composite, which must already
		// exist.
		init();
		return container;
	}

	private void init() {
		// The "" default means a missing property leaves videoList empty rather than producing one
		// blank entry.
		String videoInfo = PropertiesUtils.getProperty("videoInfo", "");
		if (!"".equals(videoInfo)) {
			String[] videos = videoInfo.split(",");
			videoList = new ArrayList<String>(Arrays.asList(videos));
		}
		// 绘制ktable
		drawKtable();
	}

	/**
	 * 绘制Ktable
	 */
	private void drawKtable() {
		resultKTable = new KTable(composite, 1073809152);// 创建表格对象
		resultKTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		commKTableModel = new CommonKtableCModel(resultKTable, 1, 1, videoList.size(), 6);// 表格数据模型
		// One title per table column: the row-number column, then the six fields in the same order
		// they are stored in each entry.
		final String[] title = { Messages.Num, Messages.Name, "IP", "端口", Messages.Account, Messages.Password, "通道" };
		
		// 单元格内容渲染，每条视频配置以":"分隔各字段
		CellContentRender contentRender = new CellContentRender() {
			public Object receiveContent(int row, int col) {
				if (resultKTable.isFixedCell(col, row)) {
					if (row == 0) {
						return title[col];
					}
					return row + "";
				}
				if (col == 0) {
					return (row - commKTableModel.getFixedRowCount() + 1) + "";
				} else {
					// Cell (row, col) reads field col minus fixedColumnCount of entry row minus
					// fixedRowCount. With one fixed row and one fixed column, row 2 col 3 reads
					// field 2 (the port) of videoList.get(1).
					String[] info = videoList.get(row - commKTableModel.getFixedRowCount()).split(":");
					// Entries that do not split into exactly six parts render every data cell as
					// an empty string.
					if (info.length == 6) {
						// The last column stores a zero-based channel index. Its label is built
						// from index + 1, the same way the combo items are labelled, so stored 0
						// shows the same text as the first combo item.
						if (col == commKTableModel.getColumnCount() - 1 && StringUtils.isNotEmpty(info[col - commKTableModel.getFixedColumnCount()])) {
							return "通道" + NumericChineseUtils.getChinese(Integer.parseInt(info[col - commKTableModel.getFixedColumnCount()]) + 1);
						}
						return ObjectUtils.getObjString(info[col - commKTableModel.getFixedColumnCount()]);
					}
				}
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		
		// 编辑后的内容回写到视频配置列表
		CellEditContentRender editContentRender = new CellEditContentRender() {
			public void receiveContent(int row, int col, Object content) {
				// A null edit result leaves the entry unchanged.
				if (content != null) {
					String[] info = videoList.get(row - commKTableModel.getFixedRowCount()).split(":");
					if (info.length == 6) {
						// Colons and commas are removed because they are the field and entry
						// separators. For example, typed "a:b," is stored as "ab", which keeps six
						// fields per entry and the same number of entries when the list is joined
						// and split again.
						info[col - commKTableModel.getFixedColumnCount()] = content.toString().replace(":", "").replace(",", "");
					}
					// Rejoins the fields with ":". An entry that did not split into six parts is
					// written back with its parts unchanged.
					StringBuilder infoSb = new StringBuilder();
					int index = 0;
					for (String value : info) {
						if (index++ > 0) {
							infoSb.append(":");
						}
						infoSb.append(value);
					}
					videoList.set(row - commKTableModel.getFixedRowCount(), infoSb.toString());
				}
			}
		};
		commKTableModel.setCellEditContentRender(editContentRender);
		// 设置单元格可编辑
		KTableCellEditorText textEdit = new KTableCellEditorText();
		textEdit.setTextLimit(20);
		textEdit.setSingleClickEdit(true);
		KTableCellEditorGCombo combo = new KTableCellEditorGCombo();
		combo.setSingleClickEdit(true);
		// Ten channel choices whose values are 0 to 9, labelled from i + 1, matching the + 1 used
		// when the channel column is displayed.
		for (int i = 0; i < 10; i++) {
			combo.addItem("通道" + NumericChineseUtils.getChinese(i + 1), i);
		}
		CellEditorRender cellEditorRender = new CellEditorRender() {
			// Fixed cells get no editor, so the title row and number column cannot be edited. The
			// last column uses the channel combo and every other data column uses the 20-character
			// text editor.
			public Object receiveCellEditor(int row, int col) {
				if (resultKTable.isFixedCell(col, row)) {
					return null;
				} else {
					if (col == commKTableModel.getColumnCount() - 1) {
						return combo;
					}
					return textEdit;
				}
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);
		
		// 绘制单元格
		CellRender cellRender = new CellRender() {
			public Object receiveCellRender(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedCellRenderer();
				}
				return new TextCellRenderer();
			}
		};
		commKTableModel.setCellRender(cellRender);
		
		// 单元格对齐方式
		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
			public int receiveCellAlignment(int row, int col) {
				if (resultKTable.isFixedCell(col, row)) {
					return 55;
				} else {
					return 49;
				}
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		// 指定表格的数据模型
		resultKTable.setModel(commKTableModel); 
		
		// 添加新的监听器
		resultKTable.addCellSelectionListener(new KTableCellSelectionListener() {
			// Delete is enabled only while a data cell, not a header or number cell, is selected.
			public void cellSelected(int col, int row, int statemask) {
				btnDel.setEnabled(true);
			}

			public void fixedCellSelected(int col, int row, int statemask) {
				btnDel.setEnabled(false);
			}
		});
		resultKTable.addCellMouseRightListener(new KTableCellMouseRightListener() {
			public void cellMouseRightClick(int col, int row, Rectangle rectangle) {
			}

			public void mouseRightClick(Rectangle rectangle) {
			}
		});
	}
	
	/**
	 * 新增按钮事件
	 */
	private void addNewAction() {
		if (btnAdd.getEnabled()) {
			// Ends any open cell edit before list indices shift under it.
			resultKTable.closeCellEditor();
			// List index just after the selected row. With one fixed row, selecting table row 2
			// (list index 1) gives 2, so the new entry is inserted below the selected one.
			int addNewRow = resultKTable.getCurRow() - commKTableModel.getFixedRowCount() + 1;
			// Five empty fields plus channel 0. The non-empty last field matters because
			// String.split drops trailing empty strings, and the renderers need exactly six parts.
			String videoParams = ":::::" + 0;
			// When the current row is the title row, the new entry is appended at the end instead.
			if (resultKTable.getCurRow() >= commKTableModel.getFixedRowCount()) {
				videoList.add(addNewRow, videoParams);
			} else {
				videoList.add(videoList.size(), videoParams);
			}
			// videoList is updated before the model grows, so when the new row is rendered its
			// entry is already there.
			commKTableModel.addNewRow();
			resultKTable.setSelection(1, addNewRow + 1, true);
			resultKTable.autoComputerColumnWidth();
			btnDel.setEnabled(true);
		}
	}

	/**
	 * 删除按钮事件
	 */
	private void deleteAction() {
		// Acts only when the current row is a data row, never the title row.
		if (btnDel.getEnabled() && resultKTable.getCurRow() > 0 && resultKTable.getCurRow() >= commKTableModel.getFixedRowCount()) {
			resultKTable.closeCellEditor();
			if (!MessageDialog.openConfirm(getShell(), "确认要删除该监控吗？")) {
				return;
			}
			// Removes the entry before the model drops its row, keeping row-to-index mapping
			// aligned with the list.
			videoList.remove(resultKTable.getCurRow() - commKTableModel.getFixedRowCount());
			if (videoList.size() == 0) {
				// With no entries left there is no data row to delete, so the button is disabled.
				btnDel.setEnabled(false);
			}
			commKTableModel.delRow();
			// Reselects the same row position, which now shows the entry that followed the deleted
			// one.
			resultKTable.setSelection(1, resultKTable.getCurRow(), true);
		}
	}

	/**
	 * 保存视频配置参数
	 */
	private void saveVideoConfigAction() {
		// Ends any open cell edit before the list is joined for saving.
		resultKTable.closeCellEditor();
		// Loads config.properties so the updated value can be written back with saveProperties.
		Properties configProperties = PropertiesUtils.getProperties("config.properties");
		if (videoList.size() > 0) {
			int index = 0;
			StringBuilder videoInfoSb = new StringBuilder();
			for (String videoInfo : videoList) {
				// Entries are joined with "," with no leading or trailing separator, the format
				// init splits on.
				if (index++ > 0) {
					videoInfoSb.append(",");
				}
				videoInfoSb.append(videoInfo);
			}
			configProperties.setProperty("videoInfo", videoInfoSb.toString());
			// The value is set both on the loaded Properties object and through setPropertyValue,
			// so saveProperties and later getProperty calls both receive the new list.
			PropertiesUtils.setPropertyValue("videoInfo", videoInfoSb.toString());
		} else {
			// An empty list is stored as "", which init reads back as no entries.
			PropertiesUtils.setPropertyValue("videoInfo", "");
			configProperties.setProperty("videoInfo", "");
		}
		PropertiesUtils.saveProperties(configProperties);
		getShell().close();
	}
	
	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(670, 414);
	}

}
