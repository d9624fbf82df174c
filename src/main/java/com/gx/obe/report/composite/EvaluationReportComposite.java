package com.gx.obe.report.composite;

import com.gx.obe.action.bean.Action;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.composite.TitleComposite;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.evaluation.step.composite.StepCompositeUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.message.menu.MenuMessages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.NumberFormatUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierEvaluationResult;
import com.gx.obe.web.entity.SupplierOpeningResult;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.business.entity.SupplierEvaluationStep;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.SupplierEvaluationResultService;
import com.gx.obe.web.service.SupplierEvaluationStepService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;
import com.gx.tools.ole.DocumentFactory;
import com.gx.tools.ole.DocumentLoader;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 评标报告：由项目（标段）的评标结果生成评标报告（Word），列出评标报告目录（FileConstants.getReportFilePath）中的报告，
 * 选中的报告在右边打开；可删除报告
 */
public class EvaluationReportComposite extends Composite {

	private static final Logger LOG = Logger.getLogger(EvaluationReportComposite.class);

	protected TenderProjectEntity tenderProjectEntity;
	protected TenderProjectRuleEntity tenderProjectRuleEntity;
	/** 投标人的称谓（投标人、供应商...） */
	protected String supplierName;
	private Menu menu;
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	private TitleComposite titleComposite;
	private Grid reportGrid;
	private Composite documentComposite;

	public EvaluationReportComposite(Composite parent, Action projectAction, int style) {
		super(parent, style);
		menu = projectAction.getMenu();
		titleComposite = StepCompositeUtils.createTitleComposite(this);
		StepCompositeUtils.addTitleLink(titleComposite, "CREATE_REPORT", "生成" + getReportName(), "icons/btn/blue/add.png", this::createReportAction);
		StepCompositeUtils.addTitleLink(titleComposite, "DELETE_REPORT", Messages.Button_delete, "icons/btn/blue/delete.png", this::deleteReportAction);
		StepCompositeUtils.addRefreshLink(titleComposite, null, () -> loadReportList(null));

		Composite bodyComposite = new Composite(this, SWT.NONE);
		bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		bodyComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		bodyComposite.setLayout(new GridLayout(2, false));

		Composite listComposite = StepCompositeUtils.createBorderComposite(bodyComposite);
		((GridData) listComposite.getLayoutData()).grabExcessHorizontalSpace = false;
		((GridData) listComposite.getLayoutData()).widthHint = 360;
		reportGrid = new Grid(listComposite, SWT.V_SCROLL | SWT.H_SCROLL);
		reportGrid.setHeaderVisible(true);
		reportGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridColumn numColumn = new GridColumn(reportGrid, SWT.CENTER);
		numColumn.setText(Messages.Num);
		numColumn.setWidth(50);
		numColumn.setMaxmumWidth(50);
		GridColumn nameColumn = new GridColumn(reportGrid, SWT.NONE);
		nameColumn.setText("报告文件");
		nameColumn.setWidth(160);
		GridColumn timeColumn = new GridColumn(reportGrid, SWT.CENTER);
		timeColumn.setText("生成时间");
		timeColumn.setWidth(150);
		reportGrid.setItemHeight(Constants.ROW_HIGHT);
		reportGrid.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				openReportAction();
			}
		});

		Composite documentBorder = StepCompositeUtils.createBorderComposite(bodyComposite);
		documentComposite = new Composite(documentBorder, SWT.NONE);
		documentComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		documentComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		documentComposite.setLayout(new FillLayout());
	}

	/**
	 * 加载项目（标段）的报告列表
	 * @param selectFileName 选中并打开的报告文件名，为 null 时选中第一个
	 */
	public void setInitData(TenderProjectEntity tenderProjectEntity, String selectFileName) {
		this.tenderProjectEntity = tenderProjectEntity;
		supplierName = I18N.getString("supplierName", tenderProjectEntity.getTenderType());
		titleComposite.setTitle(ObjectUtils.getObjString(MenuMessages.getValue(menu.getLanguageCode(), menu.getMenuShortName())));
		menuFunctionUtils.initFunctionAuthority(menu, titleComposite.getFunctionComposite());
		loadReportList(selectFileName);
	}

	/** 报告的名称，也是生成的报告文件名的后半 */
	protected String getReportName() {
		return "评标报告";
	}

	/** 评标报告目录中的报告（Word、PDF 文件，不含 Word 的临时文件），按文件名 */
	private List<File> getReportFileList() {
		List<File> reportFileList = new ArrayList<File>();
		// listFiles returns null when the report folder does not exist yet (nothing generated so
		// far), so the list is simply empty.
		File[] files = new File(FileConstants.getReportFilePath(tenderProjectEntity.getId())).listFiles();
		if (files != null) {
			for (File file : files) {
				// The name is lowercased before the checks, so extensions match in any case. Names
				// starting with "~$" are the owner files Word keeps beside an open document; they
				// are not reports.
				String name = file.getName().toLowerCase();
				if (file.isFile() && !name.startsWith("~$")
						&& (name.endsWith(FileConstants.DOC) || name.endsWith(FileConstants.DOCX) || name.endsWith(FileConstants.PDF))) {
					reportFileList.add(file);
				}
			}
		}
		// Sorting by name keeps the row numbers and the selected index stable between refreshes.
		reportFileList.sort(Comparator.comparing(File::getName));
		return reportFileList;
	}

	/**
	 * 刷新报告列表，选中并打开一个报告
	 * @param selectFileName 选中的报告文件名，为 null 或没有时选中第一个
	 */
	private void loadReportList(String selectFileName) {
		reportGrid.removeAll();
		int num = 1;
		// Stays 0 when selectFileName is null or not found, so the first row is selected.
		int selectIndex = 0;
		for (File file : getReportFileList()) {
			GridItem gridItem = new GridItem(reportGrid, SWT.NONE);
			gridItem.setText(0, String.valueOf(num));
			gridItem.setText(1, file.getName());
			gridItem.setText(2, DateUtils.getTimestampFormat(new java.util.Date(file.lastModified())));
			gridItem.setData("file", file);
			if (file.getName().equals(selectFileName)) {
				// Row numbers start at 1 but grid indexes at 0.
				selectIndex = num - 1;
			}
			num++;
		}
		// setSelection is only called when there are rows, since an empty grid has no index 0.
		if (reportGrid.getItemCount() > 0) {
			reportGrid.setSelection(selectIndex);
		}
		// Called even with no rows, so a previously opened document is cleared from the right
		// side.
		openReportAction();
	}

	/** 在右边打开选中的报告，没有选中时清空 */
	private void openReportAction() {
		// The old viewer is disposed first; otherwise each selection would stack another document
		// control inside documentComposite.
		for (Control control : documentComposite.getChildren()) {
			control.dispose();
		}
		if (reportGrid.getSelectionCount() > 0) {
			File file = (File) reportGrid.getSelection()[0].getData("file");
			DocumentLoader documentLoader = DocumentFactory.getDocumentLoader(file.getAbsolutePath(),
					PropertiesUtils.getProperty("pdfActiveType", "ADOBE_PDF"));
			documentLoader.setShowMenu(false);
			documentLoader.openDocument(documentComposite, new boolean[] { true, false, false, false, false });
			documentLoader.activate();
		}
		// Needed after adding or removing children, or the new viewer is not sized to fill the
		// area.
		documentComposite.layout();
	}

	/** 生成报告（已有同名报告时确认后覆盖），生成后选中并打开它 */
	private void createReportAction() {
		// The name depends only on the tender number, so regenerating overwrites the same file.
		// For example, tender number A01 gives "[A01]评标报告" plus the DOCX extension.
		String fileName = "[" + tenderProjectEntity.getTenderNo() + "]" + getReportName() + FileConstants.DOCX;
		File reportFile = new File(FileConstants.getReportFilePath(tenderProjectEntity.getId()) + fileName);
		if (reportFile.exists() && !MessageDialog.openConfirm(getShell(), getReportName() + "已存在，确定重新生成吗？")) {
			return;
		}
		// The project and its rule are reloaded so the report uses current data. A missing rule
		// becomes an empty entity, because writeProjectInfo and getPriceUnit read its fields
		// without null checks.
		tenderProjectEntity = new TenderProjectService().getById(tenderProjectEntity.getId());
		tenderProjectRuleEntity = new ProjectRuleService().getProjectRule(tenderProjectEntity.getId());
		if (tenderProjectRuleEntity == null) {
			tenderProjectRuleEntity = new TenderProjectRuleEntity();
		}
		ReportDocument document = new ReportDocument();
		// The whole document is built in memory first; if writeReport refuses, the existing file
		// and the open viewer are left untouched.
		String error = writeReport(document);
		if (error != null) {
			MessageDialog.openWarning(getShell(), error);
			return;
		}
		// 先关闭打开的报告
		reportGrid.setSelection(new GridItem[0]);
		// With nothing selected this only disposes the viewer, so the file is no longer held open
		// while it is written over.
		openReportAction();
		try {
			document.write(reportFile);
		} catch (IOException e) {
			LOG.error("生成报告失败：" + reportFile, e);
			MessageDialog.openError(getShell(), getReportName() + "生成失败：" + e.getMessage());
			// The list is still reloaded on failure, so it shows what is actually on disk and the
			// viewer is reopened.
			loadReportList(fileName);
			return;
		}
		loadReportList(fileName);
		MessageDialog.openShortMessage(getReportName() + "已生成");
	}

	/** 删除选中的报告（确认后） */
	private void deleteReportAction() {
		if (reportGrid.getSelectionCount() == 0) {
			MessageDialog.openWarning(getShell(), "请选择要删除的报告！");
			return;
		}
		File file = (File) reportGrid.getSelection()[0].getData("file");
		if (!MessageDialog.openConfirm(getShell(), "确定删除【" + file.getName() + "】吗？")) {
			return;
		}
		// 先关闭打开的报告
		reportGrid.setSelection(new GridItem[0]);
		openReportAction();
		// A failed delete only reports the error; the list is reloaded either way, and the file
		// still shows if it remains.
		if (!file.delete()) {
			MessageDialog.openError(getShell(), Messages.Tips_operateFail);
		}
		loadReportList(null);
	}

	/**
	 * 写报告的内容：项目概况、评标委员会、开标情况、各评审步骤的结果、评标结果与推荐的中标候选人、签字栏
	 * @return 不能生成时的提示，能生成时为 null
	 */
	protected String writeReport(ReportDocument document) {
		String tenderId = tenderProjectEntity.getId();
		List<SupplierEvaluationResult> resultList = new SupplierEvaluationResultService().getSupplierEvaluationResultListByTenderId(tenderId);
		// Without any evaluation result no document is written; the returned text is shown as a
		// warning by createReportAction.
		if (resultList.isEmpty()) {
			return "还没有评标结果，不能生成" + getReportName() + "！";
		}
		Map<String, Supplier> supplierMap = getSupplierMap();
		List<Expert> expertList = new ExpertService().getExpertByTenderId(tenderId);
		document.addTitle(getReportName());
		writeProjectInfo(document);
		document.addHeading("二、评标委员会");
		writeExpertTable(document, expertList);
		document.addHeading("三、" + supplierName + "开标情况");
		writeOpeningTable(document);

		document.addHeading("四、评审情况");
		SupplierEvaluationStepService supplierEvaluationStepService = new SupplierEvaluationStepService();
		int stepNum = 1;
		// Steps with no supplier results are skipped, and stepNum counts only the steps written,
		// so the numbering has no gaps.
		for (EvaluationStep evaluationStep : new EvaluationStepService().getEvaluationStepList(tenderId)) {
			List<SupplierEvaluationStep> stepResultList = supplierEvaluationStepService.getSupplierEvaluationStepByTenderIdAndStepId(tenderId,
					evaluationStep.getId());
			if (stepResultList.isEmpty()) {
				continue;
			}
			document.addParagraph("（" + stepNum++ + "）" + evaluationStep.getStepName());
			List<String[]> rows = new ArrayList<String[]>();
			for (SupplierEvaluationStep stepResult : stepResultList) {
				// The final score is used when set, else the evaluation score. The row number is
				// taken from the list size, so it starts at 1 for each step.
				rows.add(new String[] { String.valueOf(rows.size() + 1), getSupplierName(supplierMap, stepResult.getSupplierId()),
						NumberFormatUtils.trim(stepResult.getEvaluationFinalScore() != null ? stepResult.getEvaluationFinalScore()
								: stepResult.getEvaluationScore()),
						getAccessmentName(stepResult.getAccessment()), ObjectUtils.getObjString(stepResult.getSortNo()) });
			}
			document.addTable(new String[] { Messages.Num, supplierName, "得分", "结论", "名次" }, rows);
		}

		document.addHeading("五、评标结果");
		List<String[]> rows = new ArrayList<String[]>();
		List<String> candidateList = new ArrayList<String>();
		for (SupplierEvaluationResult result : getRankedResultList(resultList)) {
			String name = getSupplierName(supplierMap, result.getSupplierId());
			// "02" is the unqualified conclusion (see getAccessmentName). Unqualified suppliers
			// get a blank rank and are never listed as candidates.
			boolean qualified = !"02".equals(result.getAccessment());
			if (qualified) {
				candidateList.add("第" + result.getSortNo() + "名：" + name);
			}
			rows.add(new String[] { qualified ? String.valueOf(result.getSortNo()) : "", name,
					NumberFormatUtils.trim(result.getEvaluationScore()), NumberFormatUtils.trim(result.getEvaluationFinalScore()),
					getAccessmentName(result.getAccessment()), ObjectUtils.getObjString(result.getEvaluationOpinion()) });
		}
		document.addTable(new String[] { "排名", supplierName, "评审得分", "最终得分", "结论", "评（废）标意见" }, rows);
		document.addParagraph("推荐的中标候选人：" + (candidateList.isEmpty() ? "无" : String.join("；", candidateList)));
		writeSignature(document, "六、评标委员会签字", expertList);
		return null;
	}

	/** 评标结果按排名：合格的按排名在前，不合格的在后 */
	private List<SupplierEvaluationResult> getRankedResultList(List<SupplierEvaluationResult> resultList) {
		List<SupplierEvaluationResult> rankedList = new ArrayList<SupplierEvaluationResult>(resultList);
		// false sorts before true, so qualified results come first, then by sortNo within each
		// group.
		rankedList.sort(Comparator.comparing((SupplierEvaluationResult result) -> "02".equals(result.getAccessment()))
				.thenComparing(SupplierEvaluationResult::getSortNo));
		return rankedList;
	}

	/** 一、项目概况 */
	protected void writeProjectInfo(ReportDocument document) {
		document.addHeading("一、项目概况");
		// A non-empty parentId means this is a package (标段). The parent's number and name are
		// written only if the parent is still found; the package lines are written either way.
		if (StringUtils.isNotEmpty(tenderProjectEntity.getParentId())) {
			TenderProjectEntity parent = new TenderProjectService().getById(tenderProjectEntity.getParentId());
			if (parent != null) {
				document.addParagraph("项目编号：" + parent.getTenderNo());
				document.addParagraph("项目名称：" + parent.getTenderName());
			}
			document.addParagraph("标段编号：" + tenderProjectEntity.getTenderNo());
			document.addParagraph("标段名称：" + tenderProjectEntity.getTenderName());
		} else {
			document.addParagraph("项目编号：" + tenderProjectEntity.getTenderNo());
			document.addParagraph("项目名称：" + tenderProjectEntity.getTenderName());
		}
		document.addParagraph("采购人：" + ObjectUtils.getObjString(tenderProjectEntity.getPurchaserName()));
		document.addParagraph("代理机构：" + ObjectUtils.getObjString(tenderProjectEntity.getAgentName()));
		document.addParagraph("项目负责人：" + ObjectUtils.getObjString(tenderProjectEntity.getManagerName()));
		document.addParagraph("开标时间：" + ObjectUtils.getObjString(DateUtils.getTimestampFormat(tenderProjectRuleEntity.getBidOpeningStartTime())));
		document.addParagraph("评标时间：" + ObjectUtils.getObjString(DateUtils.getTimestampFormat(tenderProjectRuleEntity.getBidEvaluationStartTime())));
		document.addParagraph("评标办法：" + ObjectUtils.getObjString(tenderProjectRuleEntity.getEvalMethodName()));
	}

	/** 评标委员会（专家、招标人代表）表 */
	protected void writeExpertTable(ReportDocument document, List<Expert> expertList) {
		List<String[]> rows = new ArrayList<String[]>();
		for (Expert expert : expertList) {
			rows.add(new String[] { String.valueOf(rows.size() + 1), getExpertName(expert),
					expert.getExpertTypeAndRole(), expert.getSignTypeCN() });
		}
		document.addTable(new String[] { Messages.Num, "姓名", "身份", "签到状态" }, rows);
	}

	/** 开标成功的投标人及其报价表 */
	protected void writeOpeningTable(ReportDocument document) {
		String priceUnit = getPriceUnit();
		List<String[]> rows = new ArrayList<String[]>();
		for (Supplier supplier : new SupplierService().getOpenBidSuccessSupplier(tenderProjectEntity.getId())) {
			SupplierOpeningResult openingResult = supplier.getSupplierOpeningResult();
			rows.add(new String[] { String.valueOf(rows.size() + 1), supplier.getSupplierName(),
					openingResult.getBidPriceWithUnit(priceUnit), openingResult.getFinalBidPriceWithUnit(priceUnit) });
		}
		document.addTable(new String[] { Messages.Num, supplierName, "投标报价", "最终报价" }, rows);
	}

	/** 签字栏：每位成员一行，最后是日期 */
	protected void writeSignature(ReportDocument document, String heading, List<Expert> expertList) {
		document.addHeading(heading);
		List<String[]> rows = new ArrayList<String[]>();
		for (Expert expert : expertList) {
			rows.add(new String[] { getExpertName(expert), expert.getExpertTypeAndRole(), "" });
		}
		document.addTable(new String[] { "姓名", "身份", "签字" }, rows);
		// The date is the current time from NowTimeUtils, not a date stored with the project.
		document.addParagraph("日期：" + DateUtils.getFormat(NowTimeUtils.getNowDate(), "yyyy年MM月dd日"));
	}

	/** 评标价的单位：评标规则的评标价单位，未设置时为元 */
	protected String getPriceUnit() {
		return StringUtils.isNotEmpty(tenderProjectRuleEntity.getEvalPriceUnit()) ? tenderProjectRuleEntity.getEvalPriceUnit() : Messages.Money_yuan;
	}

	/** 项目（标段）的全部投标人，按主键 */
	protected Map<String, Supplier> getSupplierMap() {
		Map<String, Supplier> supplierMap = new HashMap<String, Supplier>();
		for (Supplier supplier : new SupplierService().getSupplierList(tenderProjectEntity.getId())) {
			supplierMap.put(supplier.getId(), supplier);
		}
		return supplierMap;
	}

	protected String getSupplierName(Map<String, Supplier> supplierMap, String supplierId) {
		Supplier supplier = supplierMap.get(supplierId);
		// A supplier id missing from the map gives an empty name instead of failing the report.
		return supplier != null ? supplier.getSupplierName() : "";
	}

	/** 专家姓名（用户的姓名） */
	protected String getExpertName(Expert expert) {
		// The linked user's name is preferred; the expert's own userName is used only when there
		// is no user.
		return expert.getUser() != null ? ObjectUtils.getObjString(expert.getUser().getUserName()) : ObjectUtils.getObjString(expert.getUserName());
	}

	/** 评审结论：01 合格，02 不合格，其他为空 */
	protected String getAccessmentName(String accessment) {
		return "01".equals(accessment) ? "合格" : "02".equals(accessment) ? "不合格" : "";
	}

	@Override
	protected void checkSubclass() {
	}
}
