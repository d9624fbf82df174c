/*
 * Dialog for entering suppliers' evaluation prices in a two-column table of supplier name and
 * price, then saving every supplier's opening result as opened. The constructor stores the
 * project; createDialogArea builds the layout and buttons, then calls init, which loads the
 * project rule and supplier list, decides whether prices may be edited, and builds the table
 * through drawKTable. Table edits write straight into the SupplierOpeningResult objects held in
 * supplierList and enable the save button. saveAction persists those same objects, moves the
 * project to status "02" and closes the dialog, but only when every supplier's write succeeded.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.util.MoneyUtils;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierOpeningResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;

import de.kupzog.ktable.KTable;
import de.kupzog.ktable.editors.KTableCellEditorText;
import de.kupzog.ktable.model.CommonKtableCModel;
import de.kupzog.ktable.renderers.CellAlignmentRender;
import de.kupzog.ktable.renderers.CellContentRender;
import de.kupzog.ktable.renderers.CellEditContentRender;
import de.kupzog.ktable.renderers.CellEditorRender;
import de.kupzog.ktable.renderers.CellRender;
import de.kupzog.ktable.renderers.FixedWrapCellRenderer;
import de.kupzog.ktable.renderers.TextWrapCellRenderer;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 评标价修正开标
 * @类: EvaluationPriceRepairDialog
 */
public class EvaluationPriceRepairDialog extends EDialog {

	/**
	 * Created in createDialogArea just before init, so it is null until the dialog area is built.
	 */
	private ProjectRuleService projectRuleService;

	private SupplierService supplierService = new SupplierService();
	private SupplierOpeningResultService supplierOpeningResultService;
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	/** 投标供应商列表*/
	private List<Supplier> supplierList = new ArrayList<>();

	/**
	 * Supplies the evaluation-price unit, used both to format stored prices for display and to
	 * parse edited text back into amounts.
	 */
	private TenderProjectRuleEntity tenderProjectRuleEntity;
	
	private TenderProjectEntity tenderProjectEntity;
	
	/**
	 * Created by drawKTable; saveAction calls closeCellEditor on it before reading prices.
	 */
	private KTable resultKTable;
	private CommonKtableCModel commKTableModel;
	private Composite contentComposite;
	/**
	 * Stays disabled from init until a committed cell edit enables it.
	 */
	private EButton saveBtn;
	
	//是否能修改（调整）终评价
	private boolean canModifyFinalBidPrice = true;

	/**
	 * Used only after a fully successful save, to set the project's bidOpeningStatus.
	 */
	private TenderProjectService tenderProjectServices;
	/**
	 * Create the dialog.
	 * @param parentShell
	 * @param tenderProjectEntity
	 */
	public EvaluationPriceRepairDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		LogUtils.logClass(EvaluationPriceRepairDialog.class);

		this.tenderProjectEntity = tenderProjectEntity;

		this.tenderProjectServices = new TenderProjectService();
		this.supplierOpeningResultService = new SupplierOpeningResultService();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// One-column grid with no margins or spacing: the table area takes all spare space, then a
		// separator, then the button bar.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		
		contentComposite = new Composite(container, SWT.NONE);
		FillLayout fl_contentComposite = new FillLayout(SWT.HORIZONTAL);
		fl_contentComposite.marginHeight = 1;
		fl_contentComposite.marginWidth = 1;
		contentComposite.setLayout(fl_contentComposite);
		contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		ESepator label = new ESepator(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite operateComposite = new Composite(container, SWT.NONE);
		operateComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		operateComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		GridLayout gl_operateComposite = new GridLayout(2, false);
		operateComposite.setLayout(gl_operateComposite);
		operateComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		saveBtn = new EButton(operateComposite, SWT.NONE);
		saveBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				saveAction();
			}
		});
		GridData gd_saveBtn = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
		gd_saveBtn.widthHint = 90;
		saveBtn.setLayoutData(gd_saveBtn);
		saveBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		saveBtn.setText(Messages.Button_save);
		
		EButton cancel_btn = new EButton(operateComposite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 90;
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setText(Messages.Button_close);
		
		// Must exist before init, which fetches the project rule through it.
		projectRuleService = new ProjectRuleService();

		// init must run after saveBtn exists, because it disables the button, and after
		// contentComposite exists, because drawKTable places the table in it.
		init();
		
		return container;
	}
	
	/**
	 * 初始化
	 */
	private void init() {
		// Opening and closing the dialog without editing therefore writes nothing.
		saveBtn.setEnabled(false);
		
		supplierList.clear();
		
		// 获取整个项目规则
		tenderProjectRuleEntity = projectRuleService.getProjectRule(tenderProjectEntity.getId());
		// 获取供应商开标结果
		supplierList = supplierService.getSupplierOpenbidAndEvaluateResultList(tenderProjectEntity.getId());

		// 当前'计算评标价'和'推荐中标（成交）候选人'
		if (evaluationStepService.isCompletePriceAndRecommonedStep(tenderProjectEntity.getId())) {
			// 则设置为不能修改（调整）
			this.canModifyFinalBidPrice = false;
		}
		
		// 初始化表格
		drawKTable();
	}
	
	/**
	 * 保存事件
	 */
	private void saveAction() {
		// Ends any edit still open in a price cell before the enabled check and before the loop
		// reads the prices.
		resultKTable.closeCellEditor();
		// 按钮禁止点击时
		if(!saveBtn.getEnabled()){
			return;
		}
		// With no suppliers there is nothing to save and the dialog stays open.
		if (supplierList == null || supplierList.size() <= 0) {
			return;
		}
		// Counts successful writes. With 3 suppliers and 2 successes, resultNum is 2, not 3, so no
		// message is shown, the project status is left unchanged and the dialog stays open.
		int resultNum = 0;
		for (Supplier supplier : supplierList) {
			// The same object the table's edit render wrote to. Every supplier is written, edited
			// or not.
			SupplierOpeningResult supplierOpeningResult = supplier.getSupplierOpeningResult();
			supplierOpeningResult.setBidOpeningStatus("01"); // 已开标
			supplierOpeningResult.setRevokeStatus("00"); // 未作废
			supplierOpeningResult.setBidOpeningTime(NowTimeUtils.getNowDate());// 开标时间
			// A stored row is updated only in the four listed fields. Otherwise a new UUID is
			// assigned and the whole object is inserted. Because the id is set before the insert,
			// a later save after a failed insert takes the update branch.
			if (StringUtils.isNotEmpty(supplierOpeningResult.getId())) {
				boolean result = supplierOpeningResultService.updateAssignProperty(supplierOpeningResult, new String[] {"bidOpeningStatus","bidOpeningTime","revokeStatus","evaluationPrice"});
				if (result) resultNum++;
			} else {
				supplierOpeningResult.setId(UuidUtils.getUUID());
				boolean result = supplierOpeningResultService.insert(supplierOpeningResult);
				if (result) resultNum++;
			}
		}
		if (resultNum == supplierList.size()) {
			MessageDialog.openInformation(getShell(), Messages.Tips_saveSuccess);
			// The project status write is skipped when it is already "02", and its result does not
			// affect closing.
			if (!ObjectUtils.equals(this.tenderProjectEntity.getBidOpeningStatus(), "02")) { // 不是评标中
				tenderProjectEntity.setBidOpeningStatus("02"); // 评标中
				tenderProjectServices.updateAssignProperty(tenderProjectEntity, new String[] {"id","bidOpeningStatus"});
			}
			cancelAction(); // 保存后，关闭窗口
		}
	}
	
	/**
	 * 取消事件
	 */
	private void cancelAction() {
		// 关闭窗口
		getShell().close();
	}

	protected Point getInitialSize() {
		return new Point(500, 350);
	}
	
//*******************************************供应商列表***********************************************
	
	/**渲染供应商列表*/
	private void drawKTable() {
		// 创建一个表格容器
		resultKTable = new KTable(contentComposite, 1073940224);
		// 创建表数据模式，设置行列
		commKTableModel = new CommonKtableCModel(resultKTable,1,1,supplierList.size(),1);
		// 设置每行的高度
		commKTableModel.setContentRowHeight(30);

		/** 内容渲染*/
		CellContentRender contentRender = new CellContentRender() {
			@Override
			public Object receiveContent(int row, int col) {
				// Maps a table row to a list index by subtracting the fixed rows. With one fixed
				// header row, table row 1 reads supplier 0.
				int currRow = row - commKTableModel.getFixedRowCount();
				if(row == 0){
					if(col == 0) {
						return MessageFormat.format(Messages.NameFormat, 
								I18N.getString("supplierName", tenderProjectEntity.getTenderType()));
					} else if(col == 1) {
						// 评标价单位
						String[] priceEvalContent = PropertiesUtils.getProperty("priceEvalContent", "").split(":");
						if(priceEvalContent!=null && priceEvalContent.length==2){ 
							return new StringBuilder().append(priceEvalContent[0]).append("（").append(priceEvalContent[1]).append("）").toString();
						}else{
							return new StringBuilder().append(Messages.EvaluationPrice).append("（").append(tenderProjectRuleEntity.getEvalPriceUnit())
											.append("）").toString();
						}
					}
				} else {
					Supplier supplier = supplierList.get(currRow);
					if(col == 0) {
						return supplier != null && supplier.getSupplierName() != null ? supplier.getSupplierName() : "";
					} else if(col == 1) {
						SupplierOpeningResult openBidResult = supplier.getSupplierOpeningResult();
						// 供应商开标结果已生成了
						if(openBidResult != null) {
							return openBidResult.getFormatEvaluatoinPriceByUnit(tenderProjectRuleEntity.getEvalPriceUnit());
						}
					}
				}
				return "";
			}
		};
		commKTableModel.setCellContentRender(contentRender);
		
		/** 单元渲染*/
		CellRender cellRender = new CellRender() {
			@Override
			public Object receiveCellRender(int row, int col) {
				if (commKTableModel.isFixedCell(col, row)) {
					return new FixedWrapCellRenderer();
				}
				return new TextWrapCellRenderer();
			}
		};
		commKTableModel.setCellRender(cellRender);
		
		/** 单元格编辑模式*/
		KTableCellEditorText text = new KTableCellEditorText(); 
		// One click opens the editor, and the same editor instance is returned for every cell.
		text.setSingleClickEdit(true); // 单击修改
		CellEditorRender cellEditorRender = new CellEditorRender() {
			@Override
			public Object receiveCellEditor(int row, int col) {
				// Editing is allowed or refused for the whole table at once, based on the flag
				// init set from the evaluation-step check.
				if(canModifyFinalBidPrice)
					return text;
				else
					return null;
			}
		};
		commKTableModel.setCellEditorRender(cellEditorRender);
		
		/** 修改内容的显示处理*/
		CellEditContentRender editContentRender = new CellEditContentRender() {
			@Override
			public void receiveContent(int row, int col, Object content) {
				// Null content leaves the row unchanged.
				if (content == null) return;
				int currRow = row - commKTableModel.getFixedRowCount();
				// 不是固定单元格
				if(!commKTableModel.isFixedCell(col, row)) {
					Supplier supplier = supplierList.get(currRow);
					SupplierOpeningResult openBidResult = supplier != null && supplier.getSupplierOpeningResult() != null ? supplier.getSupplierOpeningResult() : null;
					if(openBidResult != null) {
						// Non-empty text is parsed in the rule's unit. If parsing returns null,
						// the previous price is kept. Empty text clears the price to null.
						if(StringUtils.isNotEmpty(content.toString())) {
							BigDecimal result = MoneyUtils.getMoneyFromText(content.toString(), tenderProjectRuleEntity.getEvalPriceUnit());
							if (result!=null)
								openBidResult.setEvaluationPrice(result);
						} else {
							openBidResult.setEvaluationPrice(null);
						}
						// Enabled for any row with an opening result, even when parsing failed and
						// the price is unchanged.
						saveBtn.setEnabled(true);
					}
				}
			}
		};
		commKTableModel.setCellEditContentRender(editContentRender);
		
		/** 表格单元对齐方式*/
		CellAlignmentRender cellAlignmentRender = new CellAlignmentRender() {
			@Override
			public int receiveCellAlignment(int row, int col) {
				// Three cases get their own alignment: body cells in the fixed column, header-row
				// cells, and all other cells.
				if(col < commKTableModel.getFixedColumnCount()
						&& row >= commKTableModel.getFixedRowCount()) {
					return 49;
				} else if(row < commKTableModel.getFixedRowCount()) {
					return 55;
				} else {
					return 52;
				}
			}
		};
		commKTableModel.setCellAlignmentRender(cellAlignmentRender);
		
		// The model is attached last, after every render has been set on it.
		resultKTable.setModel(commKTableModel);
	}
}
