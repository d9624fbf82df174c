/*
 * Copies the current tender pack's evaluation factor tree, and its evaluation steps, into other
 * packs of the same parent project that the user checks. createDialogArea builds the check links,
 * the grid and the buttons, then calls init, which adds one row per pack and records each row in
 * tenderPackItemMap under its tender id. The confirm button runs applyToAction, which copies on a
 * background thread while a progress dialog is shown. Per-pack results return to the UI thread
 * through setComplate, which finds the row through that map. Packs that already have evaluations
 * start unchecked with their checkbox hidden.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.dialog.ProgressDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.CreateEvaluationStepThread;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.utils.XmlBeanUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.GridUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * 应用于其他标包
 */
public class ApplyToOtherTenderPackEvaluationFactorDialog extends EDialog {

	/**
	 * Column 0 holds both the checkbox and, as item data under "TENDER_ID", the id of the pack
	 * each row stands for.
	 */
	private Grid grid;
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectService tenderProjectService;
	private EvaluationFactorService evaluationFactorService = new EvaluationFactorService();
	private EvaluationStepService evaluationStepService = new EvaluationStepService();
	private EButton applyToBtn;
	private Label tipsLabel;
	/**
	 * The default is replaced in init by the localized pack label for the project's tender type,
	 * and is then used in the tip and the messages.
	 */
	private String tenderPackName = "包件";
	private ThreadPoolExecutor threadPoolExecutor;
	/**
	 * Lets the worker thread reach a pack's row by its tender id; if an id appeared twice, only
	 * the last row would be updated.
	 */
	private Map<String, GridItem> tenderPackItemMap = new HashMap<String, GridItem>();

	/**
	 * The entity is the copy source: its id is the pack whose factors are copied, and its parent
	 * id picks the packs that are listed.
	 */
	public ApplyToOtherTenderPackEvaluationFactorDialog(Shell parentShell, TenderProjectEntity tenderProjectEntity) {
		super(parentShell);
		this.tenderProjectEntity = tenderProjectEntity;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Outer margins and spacing are zeroed so the separator and the bottom bar span the full
		// width.
		Composite container = ((Composite) super.createDialogArea(parent));
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);

		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Three links in one row check all, invert or clear the checkboxes in column 0 through
		// GridUtils.
		Composite opComposite = new Composite(composite, SWT.NONE);
		opComposite.setLayout(new GridLayout(3, false));
		opComposite.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));

		ELink checkAllLink = new ELink(opComposite, SWT.NONE);
		checkAllLink.setText(Messages.Button_selectAll);
		checkAllLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/select_all.png"));
		checkAllLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				GridUtils.checkAll(grid, 0, true);
			}
		});

		ELink checkBackLink = new ELink(opComposite, SWT.NONE);
		checkBackLink.setText(Messages.Button_selectInvert);
		checkBackLink.setImage(ResourceManager
				.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/switch.png"));
		checkBackLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				GridUtils.checkAllBack(grid, 0);
			}
		});

		ELink cancelLink = new ELink(opComposite, SWT.NONE);
		cancelLink.setText(Messages.Button_cancel);
		cancelLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/disselect_all.png"));
		cancelLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				GridUtils.checkAll(grid, 0, false);
			}
		});

		grid = new Grid(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		grid.setHeaderVisible(true);
		grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The check style on the first column gives every row its selection box beside the pack
		// number.
		GridColumn gridColumn_1 = new GridColumn(grid, SWT.CHECK | SWT.NONE);
		gridColumn_1.setText("编号");
		gridColumn_1.setWidth(100);
		gridColumn_1.setWordWrap(true);

		GridColumn gridColumn_2 = new GridColumn(grid, SWT.NONE);
		gridColumn_2.setText(Messages.Name);
		gridColumn_2.setWidth(150);
		gridColumn_2.setWordWrap(true);

		// The count shown here is overwritten by setComplate with the number of factors saved for
		// that pack.
		GridColumn gridColumn_3 = new GridColumn(grid, SWT.CENTER);
		gridColumn_3.setText("评标指标个数");
		gridColumn_3.setWidth(110);
		gridColumn_3.setMaxmumWidth(110);

		GridColumn gridColumn = new GridColumn(grid, SWT.CENTER);
		gridColumn.setText("是否已评审");
		gridColumn.setWidth(90);
		gridColumn.setMaxmumWidth(90);

		ESepator label = new ESepator(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setBackground(ColorConstants.SEP_LIGHT_COLOR);

		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite_1.setLayout(new GridLayout(3, false));
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/fill_bg.png"));

		tipsLabel = new Label(composite_1, SWT.NONE);
		tipsLabel.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		tipsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		tipsLabel.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		tipsLabel.setText("");

		// The enabled state of this button also serves as the guard against starting a second copy
		// run.
		applyToBtn = new EButton(composite_1, SWT.NONE);
		applyToBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				applyToAction();
			}
		});
		GridData gd_button = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_button.widthHint = 90;
		applyToBtn.setLayoutData(gd_button);
		applyToBtn.setText(Messages.Button_confirm);
		applyToBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/save.png"));

		EButton button = new EButton(composite_1, SWT.NONE);
		GridData gd_close_button = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_close_button.widthHint = 90;
		button.setLayoutData(gd_close_button);
		button.setText(Messages.Button_close);
		button.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/btn/blue/close.png"));
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				getShell().close();
			}
		});

		// Must run after tipsLabel, grid and applyToBtn exist, because init writes to all three
		// and may disable the button.
		init();

		return container;
	}

	private void init() {
		tenderProjectService = new TenderProjectService();
		// Picks the label for a pack from the tender type, so the tip and messages use the
		// matching wording.
		tenderPackName = I18N.getString("subPackage", tenderProjectEntity.getTenderType());
		setTitle("批量复制评审指标");
		tipsLabel.setText(new StringBuilder("将当前").append(tenderPackName).append("的评标指标复制到选中的")
				.append(tenderPackName).append("。").toString());
		grid.setAutoHeight(true);
		grid.setAutoWidth(true);
		grid.setItemHeight(Constants.ROW_HIGHT);
		getTenderPackList();
	}

	private void getTenderPackList() {
		// Both the parent id and the current pack id are passed. Each map supplies TENDER_ID,
		// TENDER_NO, TENDER_NAME, FACTOR_COUNT and EVALUATION_COUNT.
		List<Map<String, Object>> tenderPackList = tenderProjectService
				.getTenderPackEvaluationInfoList(tenderProjectEntity.getParentId(),
						tenderProjectEntity.getId());
		if (tenderPackList != null && tenderPackList.size() > 0) {
			for (Map<String, Object> tenderPackMap : tenderPackList) {
				GridItem gridItem = new GridItem(grid, SWT.NONE);
				String tenderId = ObjectUtils.getObjString(tenderPackMap.get("TENDER_ID"));
				gridItem.setData("TENDER_ID", tenderId);
				gridItem.setText(0, ObjectUtils.getObjString(tenderPackMap.get("TENDER_NO")));
				gridItem.setText(1, ObjectUtils.getObjString(tenderPackMap.get("TENDER_NAME")));

				// Missing counts default to 0, so such a pack shows "0" and counts as not yet
				// evaluated.
				int factorCount = ObjectUtils.getIntValue(tenderPackMap.get("FACTOR_COUNT"), 0);
				int evaluationCount = ObjectUtils
						.getIntValue(tenderPackMap.get("EVALUATION_COUNT"), 0);

				// For example, FACTOR_COUNT 12 with EVALUATION_COUNT 3 shows "12" and "已评审", and
				// the row's checkbox is then hidden and cleared.
				gridItem.setText(2, new StringBuilder(String.valueOf(factorCount)).toString());
				gridItem.setText(3, evaluationCount > 0 ? "已评审" : "未评审");

				// Rows start checked and are unchecked below only when evaluations exist.
				gridItem.setChecked(0, true);
				
				if (evaluationCount > 0) {
					gridItem.setCheckVisible(0, false);
					gridItem.setChecked(0, false);
				}

				tenderPackItemMap.put(tenderId, gridItem);
			}
		} else {
			// With a null or empty list there is nothing to copy to, so the confirm button is
			// disabled for the life of the dialog.
			applyToBtn.setEnabled(false);
		}
	}

	/**
	 * 应用于其他标包
	 */
	private void applyToAction() {
		// The button is disabled for the whole run and enabled again only when the selection is
		// empty or in the worker's finally block.
		if (applyToBtn.getEnabled()) {
			applyToBtn.setEnabled(false);
			// Collects the TENDER_ID data of the rows checked in column 0.
			final List<String> tenderIdList = GridUtils.getCheckedValues(grid, 0, "TENDER_ID", true);
			if (tenderIdList.size() <= 0) {
				MessageDialog.openShortMessage(new StringBuilder("请至少选择一个").append(tenderPackName)
						.append("！").toString());
				applyToBtn.setEnabled(true);
				return;
			}
			// Created before the thread starts so the worker can close it from its finally block;
			// it is opened only after the thread starts.
			final ProgressDialog progressDialog = new ProgressDialog(getShell(),
					new StringBuilder("正在复制到其他").append(tenderPackName).append("...").toString());

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
					// The source tree is loaded once and its objects are reused for every target
					// pack.
					List<EvaluationFactor> evalFactorList = evaluationFactorService
							.getAllEvaluationFactorList(tenderProjectEntity.getId(), null);
					// When the source pack has no factors, no row is updated and only the finally
					// block runs.
					if (evalFactorList != null && evalFactorList.size() > 0) {
						// 评审步骤
						List<EvaluationStep> evaluationStepList = evaluationStepService
								.getEvaluationStepList(tenderProjectEntity.getId());
						// The temp file name is built from the source id. The file is written only
						// when steps exist, but its path is passed to the step thread either way.
						File xmlFile = new File(FileConstants.TEMP_FOLDER.concat(
								tenderProjectEntity.getId()).concat("_evaluationStep.xml"));
						if (evaluationStepList != null && evaluationStepList.size() > 0) {
							Document document = DocumentHelper.createDocument();
							Element rootElement = document.addElement("evaluationStepModel");
							for (EvaluationStep evaluationStep : evaluationStepList) {
								rootElement.add(XmlBeanUtils.objectToElement(evaluationStep));
							}
							XmlUtils.createXmlFile(document, xmlFile.getAbsolutePath(),
									new String[] { "UTF-8" });
						}

						for (final String tenderId : tenderIdList) {
							// Existing factors of the target are deleted first, so the copy
							// replaces them rather than adding to them.
							evaluationFactorService.delAllEvaluationFactor(tenderId);
							List<EvaluationFactor> evaluationFactorList = new ArrayList<EvaluationFactor>();
							// The same objects are given new UUIDs and the target's tender id on
							// each pass. This works only because each target's list is saved
							// before the next pass changes the objects again.
							for (EvaluationFactor topEvaluationFactor : evalFactorList) {
								topEvaluationFactor.setId(UuidUtils.getUUID());
								topEvaluationFactor.setParentId(null);
								topEvaluationFactor.setTenderId(tenderId);
								evaluationFactorList.addAll(cycleInsertEvaluationFactor(tenderId,
										topEvaluationFactor));
							}
							// An empty result marks the row as failed with a count of 0.
							if (evaluationFactorList.size() > 0) {
								int _factorCount = 0;
								// When the batch save fails, the row is marked failed and step
								// generation is skipped for that pack.
								if (evaluationFactorService.batchSave(evaluationFactorList)) {
									_factorCount = evaluationFactorList.size();
								} else {
									setComplate(tenderId, 0, -1);
									continue;
								}
								final int factorCount = _factorCount;
								// 生成评审步骤
								TenderProjectEntity tenderPack = tenderProjectService
										.getById(tenderId);
								// The callback maps the step result to the row state: true gives
								// success (1) and false gives failure (-1), each with the saved
								// factor count.
								CreateEvaluationStepThread createEvaluationStepThread = new CreateEvaluationStepThread(
										tenderPack, xmlFile.getAbsolutePath(), new CallBack() {
											@Override
											public void callBack(boolean result, Object object) {
												setComplate(tenderId, factorCount, result ? 1 : -1);
											}
										});
								createEvaluationStepThread.start();
								try {
									// Joining runs the targets one at a time and keeps the temp
									// XML file in place until every step thread has read it.
									createEvaluationStepThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} else {
								setComplate(tenderId, 0, -1);
							}
						}
						// Removed only after all targets are done, since each step thread reads
						// it.
						if (xmlFile.exists()) {
							xmlFile.delete();
						}
					}
					} finally {
					// Runs even after an exception, so the progress dialog always closes. The
					// disposed check covers a dialog closed during the run.
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null) {
								progressDialog.close();
							}
							if (!applyToBtn.isDisposed()) {
								applyToBtn.setEnabled(true);
							}
						}
					});
					}
				}
			}).start();

			progressDialog.open();
		}
	}

	/**
	 * 循环新增评审指标
	 * 
	 * @param factor
	 */
	public List<EvaluationFactor> cycleInsertEvaluationFactor(String tenderId,
			EvaluationFactor factor) {
		// Flattens the tree depth-first. A linked factor comes first, then each child's subtree,
		// then the factor itself; for example, A with children B and C yields [B, C, A]. The
		// caller must already have given factor its new id, because children and the linked factor
		// copy it.
		List<EvaluationFactor> list = new ArrayList<EvaluationFactor>();
		// 特殊指标有关联父指标，则先添加父指标
		if (factor.getContainFactor() != null
				&& factor.getFactorType().equals("01")) {
			// A type "01" factor and its linked factor are made to point at each other by their
			// new ids, and the linked one sorts right after it.
			EvaluationFactor containFactor = factor.getContainFactor();
			containFactor.setContainId(factor.getId());
			containFactor.setId(UuidUtils.getUUID());
			containFactor.setParentId(factor.getParentId());
			containFactor.setTenderId(tenderId);
			containFactor.setSortNo(factor.getSortNo() + 1);
			factor.setContainId(containFactor.getId());
			list.add(containFactor);
		}

		if (factor.getChildFactorList() != null && factor.getChildFactorList().size() > 0) {
			for (EvaluationFactor childFactor : factor.getChildFactorList()) {
				// 绑定指标的父指标重新生成
				if ("02".equals(childFactor.getFactorType())) {
					continue;
				}
				childFactor.setId(UuidUtils.getUUID());
				childFactor.setParentId(factor.getId());
				childFactor.setTenderId(tenderId);
				list.addAll(cycleInsertEvaluationFactor(tenderId, childFactor));
			}
		}
		// A null or empty score type becomes "01" in the copy.
		if (factor.getScoreType() == null || factor.getScoreType().length() == 0) {
			factor.setScoreType("01");
		}
		// The bid price code is cleared on each factor taken from the tree, but not on a linked
		// factor added above.
		factor.setBidPriceCode(null);
		list.add(factor);
		return list;
	}

	/**
	 * 设置完成状态
	 */
	private void setComplate(final String tenderId, final int factorCount, final int flag) {
		// syncExec makes the worker wait until the row is updated. A row that is missing or
		// disposed is ignored.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				GridItem gridItem = tenderPackItemMap.get(tenderId);
				if (gridItem != null && !gridItem.isDisposed()) {
					gridItem.setText(2, new StringBuilder(String.valueOf(factorCount)).toString());
					switch (flag) {
					// A failure keeps the checkbox as it was, so the pack can be selected again
					// for another run.
					case -1:
						gridItem.setImage(0, ResourceManager.getPluginImage(
								"com.gx.obe.common.icons", "icons/btn/blue/fail.png"));
						break;
					// Warning and success both hide and clear the checkbox, so the pack drops out
					// of later selections.
					case 0:
						gridItem.setImage(0, ResourceManager.getPluginImage(
								"com.gx.obe.common.icons", "icons/btn/blue/warning.png"));
						gridItem.setCheckVisible(0, false);
						gridItem.setChecked(0, false);
						break;
					case 1:
						gridItem.setImage(0, ResourceManager.getPluginImage(
								"com.gx.obe.common.icons", "icons/btn/blue/success.png"));
						gridItem.setCheckVisible(0, false);
						gridItem.setChecked(0, false);
						break;
					}
				}
			}
		});
	}

	/**
	 * Shuts down the executor, when one is set, before the normal close.
	 */
	@Override
	public boolean close() {
		if (threadPoolExecutor != null) {
			threadPoolExecutor.shutdownNow();
		}
		return super.close();
	}

	/**
	 * The dialog opens at a fixed 664 by 458 pixels.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(664, 458);
	}
}
