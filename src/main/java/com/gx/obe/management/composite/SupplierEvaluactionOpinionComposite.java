/*
 * Builds the project manager's panel for entering an evaluation or bid-cancellation opinion for
 * each supplier in a tender. The left grid lists suppliers whose bid opening succeeded, and the
 * right side edits the selected supplier's tender-document requirement and opinion. Selecting a
 * row releases the edit lock the current user held on the previously shown supplier, applies for a
 * lock on the new one, and loads its stored texts; editing and saving stay enabled only while that
 * lock is held. The tender project is read from the parent's data before anything else, and
 * disposing the panel releases the lock on the supplier still shown.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.dialog.WasteBidStepResultDialog;
import com.gx.obe.components.core.Constants;
import com.gx.obe.components.core.I18N;
import com.gx.obe.evaluation.step.dialog.SelectBidRegulationsDialog;
import com.gx.obe.evaluation.step.form.WasteBidStepDialog;
import com.gx.obe.evaluation.step.listener.BidRegulationsListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.SupplierEvaluationResult;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierEvaluationResultService;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationResultService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.BigButton;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 供应商评审（废标）意见
 *
 */
public class SupplierEvaluactionOpinionComposite extends Composite {
	/**
	 * Loads the suppliers listed in the grid; created eagerly, unlike the result services, which
	 * init creates.
	 */
	private SupplierService supplierService =new SupplierService();

	/**
	 * Read from the parent's "tenderProjectEntity" data in the constructor; every service call and
	 * the supplier-name lookup use its id or tender type, so it must be set on the parent first.
	 */
	private TenderProjectEntity tenderProjectEntity;

	private Composite supplierBorderComposite;
	private Composite supplierListComposite;
	private Grid supplierGrid;
	private Text supplierEvaluactionOpinion;
	
	private ExpertEvaluationResultService expertEvaluationResultService;

	private SupplierEvaluationResultService supplierEvaluationResultService;

	/**
	 * Stored result of the supplier being edited, loaded on each selection; its applyUserId
	 * decides whether the lock is released on the next selection, and its veto type is passed on
	 * save.
	 */
	private SupplierEvaluationResult supplierEvaluationResult;
	
	private Composite evaluateGroup;
	
	private Text supplierEvalOpinionText;
	private Text requirementText;
	private Label requirementLength;	
	private Label opinionLength;	
	private ELink wasteBidItemLink;
	private ELink refreshLink;
	private StyledText editorLabel;
	/**
	 * True only while the last lock request for the selected supplier succeeded; it gates clause
	 * selection and saving, whatever state the widgets are in.
	 */
	private boolean applyFlag;
	/**
	 * True when the selected supplier's stored assessment is "02", the code this class shows as
	 * cancelled, which switches labels and messages to the cancellation wording.
	 */
	boolean isUnqualified=false;	
	private GridColumn gridColumn_num;
	private Composite composite;
	private BigButton submitBtn;
	/**
	 * Supplier whose opinion is in the editor, or null when nothing is selected; the lock releases
	 * in supplierSelectionAction and disposiseAction use its id.
	 */
	private Supplier supplier;
	
	
	private ImageButton selectWasteSupplierBtn;
	private ImageButton selectAllSupplierBtn;
	private Label openionTitleLabel;
	private ELink abandonStep;
	private EvaluationStepService evaluationStepService=new EvaluationStepService();

	
	public SupplierEvaluactionOpinionComposite(Composite parent, int style) {
		super(parent, style);
		// Releases the edit lock when the panel is destroyed, so another user can edit the
		// supplier it was showing.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				disposiseAction();
			}
		});
		tenderProjectEntity = (TenderProjectEntity) parent.getData("tenderProjectEntity");
		// Two columns: the top bar spans both, then the supplier list sits on the left and the
		// opinion editor on the right.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		this.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		topComposite = new Composite(this, SWT.NONE);
		topComposite.setLayout(new GridLayout(3, false));
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		// The two image buttons behave as a radio pair: refreshSupplierAction swaps their checked
		// and unchecked icons, so the icons set here are replaced by the init call that shows all
		// suppliers.
		selectWasteSupplierBtn = new ImageButton(topComposite, SWT.NONE);
		selectWasteSupplierBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/checked.png"));
		selectWasteSupplierBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				refreshSupplierAction(true);
			}
			
		});
		selectWasteSupplierBtn.setText(Messages.Button_ShowCanceled);
		
		selectAllSupplierBtn = new ImageButton(topComposite, SWT.NONE);
		selectAllSupplierBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/unchecked.png"));
		selectAllSupplierBtn.setText(Messages.Button_ShowAll);
		selectAllSupplierBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				refreshSupplierAction(false);
			}
		});
		// Opens the dialog for the bid-cancellation step; see addAbandonStepModelAction.
		abandonStep = new ELink(topComposite, 0);
		abandonStep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		abandonStep.setText(Messages.Button_canceledBid);
		abandonStep.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/exit.png"));
		abandonStep.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				addAbandonStepModelAction();
			}

		});		
		// The border colour shows only through the one-pixel margins around the white list
		// composite, which draws a thin frame around the grid.
		supplierBorderComposite = new Composite(this, SWT.NONE);
		GridLayout gl_s_bord =new GridLayout(1, false);
		gl_s_bord.verticalSpacing = 0;
		gl_s_bord.marginHeight =1;		
		gl_s_bord.horizontalSpacing = 0;
		gl_s_bord.marginWidth =1;		
		supplierBorderComposite.setLayout(gl_s_bord);		
		GridData gd_composite_a2 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_composite_a2.widthHint = 350;
		supplierBorderComposite.setLayoutData(gd_composite_a2);
		supplierBorderComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		supplierListComposite = new Composite(supplierBorderComposite, SWT.NONE);
		supplierListComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_composite_4 = new GridLayout(1, false);
		gl_composite_4.verticalSpacing = 0;
		gl_composite_4.horizontalSpacing = 0;
		gl_composite_4.marginHeight = 0;
		gl_composite_4.marginWidth = 0;
		supplierListComposite.setLayout(gl_composite_4);
		supplierListComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		supplierGrid = new Grid(supplierListComposite, SWT.V_SCROLL);
		supplierGrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// Column 0 holds the supplier name and column 1 the status; refreshSupplierAction writes
		// to those indexes, so reordering columns means changing it too.
		supplierGrid.setItemHeaderWidth(30);
		supplierGrid.setHeaderVisible(true);
		supplierGrid.setAutoWidth(true);
		gridColumn_num = new GridColumn(supplierGrid, SWT.LEFT);
		gridColumn_num.setText(Messages.Supplier);
		gridColumn_num.setWidth(200);
		GridColumn statusColumn_num = new GridColumn(supplierGrid, SWT.CENTER);
		statusColumn_num.setText(Messages.Status);
		statusColumn_num.setWidth(50);
		statusColumn_num.setMaxmumWidth(60);
		final Composite container = new Composite(this, SWT.NONE);
		container.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		final GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		GridData gd_container = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		container.setLayoutData(gd_container);
		evaluateGroup = new Composite(container, SWT.NONE);
		evaluateGroup.setBackground(ColorConstants.BORDER_LINE_COLOR);
		evaluateGroup.setFont(SWTResourceManager.getFont("宋体", 9, SWT.BOLD));
		final GridLayout gl_evaluateGroup = new GridLayout(1, false);
		gl_evaluateGroup.verticalSpacing = 1;
		gl_evaluateGroup.horizontalSpacing = 1;
		gl_evaluateGroup.marginHeight = 1;
		gl_evaluateGroup.marginWidth = 1;
		evaluateGroup.setLayout(gl_evaluateGroup);
		evaluateGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,true, 1, 1));
		
		final Composite composite_5 = new Composite(evaluateGroup, SWT.NONE);
		composite_5.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_5.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,1));
		composite_5.setLayout(new GridLayout(3, false));

		// Read-only banner (made non-editable in init) that supplierSelectionAction rewrites with
		// the editor's name, the supplier and the kind of opinion.
		editorLabel = new StyledText(composite_5, SWT.WRAP);
		editorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		editorLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		editorLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		editorLabel.setText("您正在对录入评（废）标意见");

		// Shown and enabled only when the lock request fails; clicking it runs the selection logic
		// again, which asks for the lock once more.
		refreshLink = new ELink(composite_5, SWT.NONE);
		refreshLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));
		refreshLink.setText(Messages.Button_ApplyInput);

		new Label(composite_5, SWT.NONE);
		refreshLink.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				refreshAction();
			}
		});
		
		final Composite composite_3 = new Composite(evaluateGroup, SWT.NONE);
		final GridData gd_composite_3 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_3.heightHint = 50;
		composite_3.setLayoutData(gd_composite_3);
		final GridLayout gl_composite_3 = new GridLayout(1, false);
		gl_composite_3.verticalSpacing = 0;
		gl_composite_3.horizontalSpacing = 1;
		gl_composite_3.marginHeight = 1;
		gl_composite_3.marginWidth = 1;
		composite_3.setLayout(gl_composite_3);
		composite_3.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		final Composite composite_1 = new Composite(composite_3, SWT.NONE);
		composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,1));
		composite_1.setLayout(new GridLayout(3, false));

		final Label label_2 = new Label(composite_1, SWT.NONE);
		label_2.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		label_2.setForeground(ColorConstants.FONT_BLACK_COLOR);
		label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_2.setText(Messages.Title_biddingFileRequir+"("+Messages.NoRequired+")");

		requirementLength = new Label(composite_1, SWT.NONE);
		requirementLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		requirementLength.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		requirementLength.setText("");

		// Opens the clause picker; it does nothing unless the lock is held.
		wasteBidItemLink = new ELink(composite_1, SWT.NONE);
		wasteBidItemLink.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				selectionWasteOpinion();
			}
		});
		wasteBidItemLink.setText(MessageFormat.format(Messages.Button_selectFormat, Messages.Button_votoClause));
		wasteBidItemLink.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/query.png"));
		final ESepator req_sep = new ESepator(composite_3, SWT.NONE);
		req_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,1));
		req_sep.setBackground(ColorConstants.BORDER_LINE_COLOR);
		req_sep.setLineStyle(SWT.LINE_DOT);
		req_sep.setLineWidth(2);

		requirementText = new Text(composite_3, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		requirementText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		requirementText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The 500 limit matches the "/500" counter, though the counter counts trimmed text, so "
		// abc " shows (3/500).
		requirementText.setTextLimit(500);

		final Composite composite_2 = new Composite(evaluateGroup, SWT.NONE);
		final GridData gd_composite_2 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_composite_2.heightHint = 50;
		composite_2.setLayoutData(gd_composite_2);
		final GridLayout gl_composite_2 = new GridLayout(1, false);
		gl_composite_2.verticalSpacing = 0;
		gl_composite_2.horizontalSpacing = 1;
		gl_composite_2.marginHeight = 1;
		gl_composite_2.marginWidth = 1;
		composite_2.setLayout(gl_composite_2);
		composite_2.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		
		final Composite composite_4 = new Composite(composite_2, SWT.NONE);
		composite_4.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,1));
		composite_4.setLayout(new GridLayout(2, false));

		openionTitleLabel = new Label(composite_4, SWT.NONE);
		openionTitleLabel.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		openionTitleLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		// supplierSelectionAction replaces this text with the required evaluation or cancellation
		// title once a supplier is selected.
		openionTitleLabel.setText("评（废）标意见（必填）");
		
		opinionLength = new Label(composite_4, SWT.NONE);
		opinionLength.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		opinionLength.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		opinionLength.setText("");
		final ESepator opi_sep = new ESepator(composite_2, SWT.NONE);
		opi_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1,1));
		opi_sep.setBackground(ColorConstants.BORDER_LINE_COLOR);
		opi_sep.setLineStyle(SWT.LINE_DOT);
		opi_sep.setLineWidth(2);

		supplierEvalOpinionText = new Text(composite_2,
				SWT.MULTI | SWT.WRAP |SWT.V_SCROLL);
		supplierEvalOpinionText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		supplierEvalOpinionText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		supplierEvalOpinionText.setTextLimit(500);

		composite = new Composite(evaluateGroup, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,1));
		composite.setLayout(new GridLayout(1, false));

		submitBtn = new BigButton(composite, SWT.NONE);
		submitBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		submitBtn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		// Saving only goes ahead when applyFlag is set and the opinion is not blank.
		submitBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				saveSupplierEvaluationOpinion();
			}
		});
		submitBtn.setText("保存评（废）标意见");

		// Runs last because it uses widgets built above and fills the grid at once.
		init();
	}

	/**
	 * Creates the result services, sets the supplier column title from the tender type, wires
	 * selection and length counters, then loads all suppliers, which also selects and locks the
	 * first one.
	 */
	private void init() {
		expertEvaluationResultService=new ExpertEvaluationResultService();
		if (supplierEvaluationResultService == null) {
			supplierEvaluationResultService =new SupplierEvaluationResultService();
		}
		
		String supplierName =I18N.getString("supplierName", tenderProjectEntity.getTenderType());
		supplierGrid.setItemHeight(Constants.ROW_HIGHT);
		supplierGrid.setAutoHeight(true);
		supplierGrid.setWordWrapHeader(true);
		gridColumn_num.setText(supplierName);
		supplierGrid.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				supplierSelectionAction();
			}
		});

		editorLabel.setEditable(false);
		requirementText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				requirementLength.setText("   ("+requirementText.getText().trim().length()+"/500)");
			}
		});
		// Set after the listener is attached, so any modify event it raises goes through the
		// counter update.
		requirementText.setText("");
		supplierEvalOpinionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				opinionLength.setText("   ("+supplierEvalOpinionText.getText().trim().length()+"/500)");
			}
		});

		refreshSupplierAction(false);
	}
	
	/**
	 * Rebuilds the grid from the server: when isWaste is true only suppliers whose matched result
	 * has assessment "02" are kept, otherwise every supplier is shown.
	 */
	private void refreshSupplierAction(boolean isWaste) {
		if (isWaste) {
			selectWasteSupplierBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/checked.png"));
			selectAllSupplierBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/unchecked.png"));
		}
		else {
			selectWasteSupplierBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/unchecked.png"));
			selectAllSupplierBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/checked.png"));
		}
		
		// Clears the grid before loading, so an empty or null list leaves it empty and the
		// selection handler below then disables editing.
		supplierGrid.removeAll();
		List<Supplier> supplierList = supplierService.getOpenBidSuccessSupplier(tenderProjectEntity.getId());
		if (supplierList != null && supplierList.size() > 0) {
			final List<Supplier> newSupplierList = new ArrayList<Supplier>();
			// All results for the tender are fetched once and matched in memory rather than
			// queried per supplier.
			List<SupplierEvaluationResult> supplierEvaluationResultList =supplierEvaluationResultService.getSupplierEvaluationResultListByTenderId(tenderProjectEntity.getId());
			for (Supplier supplier : supplierList) {
				SupplierEvaluationResult supplierEvaluationResult = null;
				if (supplierEvaluationResultList != null && supplierEvaluationResultList.size() > 0) {
					for (SupplierEvaluationResult evalResult : supplierEvaluationResultList) {
						// The first result with the same supplier id wins; a supplier with no
						// result gets null attached, and the status column then stays blank.
						if (ObjectUtils.equals(evalResult.getSupplierId(), supplier.getId())) {
							supplierEvaluationResult = evalResult;
							break;
						}
					}
				}
				supplier.setSupplierEvaluationResult(supplierEvaluationResult);
				if (isWaste) {
					// Example: with isWaste true, a supplier whose result has assessment "01" or
					// no result at all is dropped, and one with "02" is listed.
					if (supplierEvaluationResult != null && supplierEvaluationResult.getAccessment() != null && supplierEvaluationResult.getAccessment().equals("02")) {
						newSupplierList.add(supplier);
					}
				}
				else {
					newSupplierList.add(supplier);
				}
			}
			for (Supplier supplier : newSupplierList) {
				GridItem item = new GridItem(supplierGrid, SWT.NONE);
				item.setText(0, supplier.getSupplierName());
				String status = "";
				if (supplier.getSupplierEvaluationResult() != null) {
					// "02" shows the revoked-yes status in red; any other non-null result shows
					// revoked-no; no result leaves the status empty.
					if (supplier.getSupplierEvaluationResult().getAccessment() != null && supplier.getSupplierEvaluationResult().getAccessment().equals("02")) {
						status =Messages.RevokeStatus_yes;
						item.setForeground(1, SWTResourceManager.getColor(SWT.COLOR_RED));
					}
					else {
						status =Messages.RevokeStatus_no;
					}
				}

				item.setText(0, supplier.getSupplierName());
				item.setText(1, status);
				// The supplier object is stored on the row and read back by
				// supplierSelectionAction to find what to edit.
				item.setData("supplier", supplier);
			}
			// The first row is always selected after a non-empty load, and the handler is called
			// directly below so the editor and lock follow the new row.
			supplierGrid.setSelection(0);
		}

		// Also runs when the list is empty, which releases the old lock and disables the editor.
		supplierSelectionAction();
	}

	/**
	 * If a cancellation step already exists, shows its result dialog; otherwise opens the
	 * step-entry dialog, which closes itself once its callback gets a non-null object.
	 */
	private void addAbandonStepModelAction() {
		// Mouse listeners on this link are checked against its enabled state here, so disabling
		// the link also blocks the action.
		if (abandonStep.getEnabled()) {
			EvaluationStep wasteEvaluationStep=getWasteEvaluationStep();
			if (wasteEvaluationStep != null) {
				final WasteBidStepResultDialog dialog =new WasteBidStepResultDialog(getShell(), tenderProjectEntity, wasteEvaluationStep);
				dialog.setOperator(1024);
				dialog.open();
			}
			else {
				final WasteBidStepDialog dialog =new WasteBidStepDialog(getShell(), tenderProjectEntity, null);
				dialog.setCallBack(new CallBack() {
					public void callBackObject(Object obj) {
						if (obj != null) {
							dialog.close();
						}
					}
				});
				dialog.open();
			}
		}
	}

	/**
	 * Returns the last step of type "14" for this tender, or null when the service returns null or
	 * an empty list.
	 */
	private EvaluationStep getWasteEvaluationStep() {
		List<EvaluationStep>evaluationStepList =evaluationStepService.getEvaluationStepListByType(tenderProjectEntity.getId(), "14");
		if (evaluationStepList != null && evaluationStepList.size() > 0) {
			return evaluationStepList.get(evaluationStepList.size()-1);
		}
		return null;
	}

	/**
	 * The refresh link only works while it is enabled, which applyEditSupplierEvaluationResult
	 * allows only after a failed lock request.
	 */
	private void refreshAction() {
		if (refreshLink.getEnabled()) {
			supplierSelectionAction();
		}
	}

	/**
	 * Asks the server for the edit lock on this supplier under the current user and the project
	 * manager role. The result drives the editor: success enables the clause link, both text areas
	 * and the save button and hides the refresh link; failure shows a message and does the
	 * reverse.
	 */
	private void applyEditSupplierEvaluationResult(Supplier supplier) {
		applyFlag =supplierEvaluationResultService.applyEditSupplierEvaluationResult(tenderProjectEntity.getId(),
				supplier.getId(), Constants.USER.getId(),Messages.ProjectManager);
		if (!applyFlag) {
			MessageDialog.openShortMessage(Messages.Tips_operateFail);
		}
		refreshLink.setEnabled(!applyFlag);
		refreshLink.setVisible(!applyFlag);
		wasteBidItemLink.setEnabled(applyFlag);
		requirementText.setEditable(applyFlag);
		supplierEvalOpinionText.setEditable(applyFlag);
		submitBtn.setEnabled(applyFlag);
	}

	/**
	 * Selection is handled in three steps: release the previous supplier's lock if the current
	 * user holds it, clear the editor, then lock and load the new selection. The release comes
	 * first so that switching rows never leaves the user holding two locks.
	 */
	private void supplierSelectionAction() {
		if (supplierEvaluationResult != null && supplier != null) {
			// Release only when the stored result names the current user as applicant; after a
			// successful save that id is cleared, so no release call is made for a saved supplier.
			if (supplierEvaluationResult.getApplyUserId() != null
					&& supplierEvaluationResult.getApplyUserId().equals(
                    Constants.USER.getId())) {
				supplierEvaluationResultService
						.releaseEditSupplierEvaluationResult(
								tenderProjectEntity.getId(), supplier.getId(),
                        Constants.USER.getId());
			}
		}
		supplier = null;
		supplierEvaluationResult = null;
		// The texts are cleared before loading so that a supplier with no stored result, or empty
		// stored texts, never shows the previous supplier's input.
		requirementText.setText("");
		supplierEvalOpinionText.setText("");
		if (supplierGrid.getSelectionCount() > 0) {
			supplier = (Supplier) supplierGrid.getSelection()[0].getData("supplier");
		}
		String editor=null;
		if (supplier != null) {
			// The lock is requested before the stored result is read, so editability is set even
			// when the supplier has no result yet.
			applyEditSupplierEvaluationResult(supplier);
			supplierEvaluationResult = supplierEvaluationResultService.getSupplierEvaluationResultByTenderIdAndSupplierId(tenderProjectEntity.getId(), supplier.getId());
			if (supplierEvaluationResult != null) {
				if (supplierEvaluationResult.getEvaluationOpinion() != null && supplierEvaluationResult.getEvaluationOpinion().length() > 0) {
					supplierEvalOpinionText.setText(supplierEvaluationResult.getEvaluationOpinion());
				}
				if (supplierEvaluationResult.getBiddingRequest() != null && supplierEvaluationResult.getBiddingRequest().length() > 0) {
					requirementText.setText(supplierEvaluationResult.getBiddingRequest());
				}
				// The editor name stays null when no result exists and is passed as is to the
				// banner format.
				editor=supplierEvaluationResult.getOpinionEditor();
			}
			isUnqualified=false;
			if (supplierEvaluationResult != null && supplierEvaluationResult.getAccessment() != null
					&& supplierEvaluationResult.getAccessment().equals("02")) {
				isUnqualified=true;
			}
			// The banner is filled with three arguments: the editor name, the supplier name and
			// the opinion kind chosen from isUnqualified.
			editorLabel.setText(MessageFormat.format(Messages.Title_supplierEvaluationOpinion, editor,supplier.getSupplierName(),isUnqualified?Messages.Title_bidCancelledOpinion:Messages.Title_evaluationOpinion));
			if (isUnqualified) {
				openionTitleLabel.setText(Messages.Title_bidCancelledOpinion+"("+Messages.Required+")");
				submitBtn.setText(MessageFormat.format(Messages.Button_saveFormat, Messages.Title_bidCancelledOpinion));
			}
			else {
				openionTitleLabel.setText(Messages.Title_evaluationOpinion+"("+Messages.Required+")");
				submitBtn.setText(MessageFormat.format(Messages.Button_saveFormat, Messages.Title_evaluationOpinion));
			}
		} else {
			// Without a selection the banner gets only the localized supplier label, and every
			// editing control is disabled.
			editorLabel.setText(MessageFormat.format(Messages.Title_supplierEvaluationOpinion, I18N.getString("supplierName", tenderProjectEntity.getTenderType())));
			refreshLink.setEnabled(false);
			wasteBidItemLink.setEnabled(false);
			requirementText.setEditable(false);
			supplierEvalOpinionText.setEditable(false);
			submitBtn.setEnabled(false);
		}

		// Re-layout is needed because the title label's text length changes between the evaluation
		// and cancellation wording.
		openionTitleLabel.getParent().layout();
	}

	/**
	 * Adds the chosen regulation text to the requirement field after a CRLF, only while the lock
	 * is held. Example: an empty field given "Clause 3" ends up as "\r\nClause 3", so the text
	 * starts with a line break.
	 */
	private void selectionWasteOpinion() {
		if (applyFlag) {
			final SelectBidRegulationsDialog dialog = new SelectBidRegulationsDialog(
					getShell(), tenderProjectEntity,new BidRegulationsListener() {
				public void selectBidRegulations(String contents) {
					requirementText.setText(requirementText.getText()+"\r\n"+contents);
				}
			});
			dialog.open();
		}
	}

	/**
	 * Checks the lock and that the opinion is not blank, then saves both texts with the stored
	 * veto type, or null when the supplier has no result. The blank check uses trimmed text, so an
	 * opinion of spaces only is rejected with the required-field message for the current opinion
	 * kind.
	 */
	private void saveSupplierEvaluationOpinion() {
		if (applyFlag) {
			if (supplierEvalOpinionText.getText().trim().length() == 0) {
				if (isUnqualified) {
					MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, Messages.Title_bidCancelledOpinion));
				}
				else {
					MessageDialog.openShortMessage(MessageFormat.format(Messages.Tips_required, Messages.Title_evaluationOpinion));
				}
				return;
			}
			if (supplierEvaluationResultService
					.saveSupplierEvaluationOpinion(true, tenderProjectEntity.getId(), supplier.getId(), requirementText.getText(), supplierEvalOpinionText.getText(),supplierEvaluationResult != null ? supplierEvaluationResult.getVetoType() : null) ) {
				if (supplierEvaluationResult != null) {
					// Clearing the applicant on the cached result stops the next selection change
					// from releasing a lock for this supplier; the widgets stay editable until the
					// selection changes.
					supplierEvaluationResult.setApplyUserId(null);
				}
				MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
			}
			else {
				MessageDialog.openError(getShell(), Messages.Tips_saveFail);
			}
		}
	}

	/**
	 * Releases the lock on the supplier still shown without checking who holds it; nothing happens
	 * when no supplier is selected.
	 */
	private void disposiseAction() {
		if (supplier != null) {
			supplierEvaluationResultService
					.releaseEditSupplierEvaluationResult(tenderProjectEntity.getId(), supplier.getId(), Constants.USER.getId());
		}
	}
	/**
	 * Top bar holding the filter buttons and the cancellation-step link; created first in the
	 * constructor.
	 */
	private Composite topComposite;
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
