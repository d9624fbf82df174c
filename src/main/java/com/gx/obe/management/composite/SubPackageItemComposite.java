/*
 * Builds and fills one row of a sub-package list. The row has a header line, a one-pixel separator
 * and an info line. The header shows a zero-padded index badge, the tender number, a clickable
 * name, an enter link and a delete link. The info line shows the supplier count, tender type,
 * method, opening time, opening status and evaluation status. The constructor lays out the
 * widgets, registers many of them with MenuFunctionUtils under string keys, and ends by calling
 * init, which attaches the hover and click listeners. refresh copies a TenderProjectVo into a new
 * TenderProjectEntity kept in tenderProject and writes the display text from it. A click on the
 * name or the enter link hands that entity to the PackageOpListener set through
 * addPackageOpListener, so both the listener and a refresh are needed before a click.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.TenderProjectEnum;
import com.gx.obe.listener.ProjectItemMouseEnterListener;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.DateUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.vo.TenderProjectVo;
import com.gx.security.NowTimeUtils;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.listener.ChangeTextListener;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class SubPackageItemComposite extends Composite {
	private Label indexLabel;
	private Label tenderNoLabel;
	private ELink tenderNameLabel;
	private CLabel phaseTypeLabel;
	private Label countTitle_label;
	private Label countValue_label;
	private Label tenderTypeValueLabel;
	private Label tenderMethodValueLabel;
	private Label bidOpeningTimeValueLabel;
	private ELink deleteBtn;

	/**
	 * Minute-precision date pattern; refresh formats the opening time with an identical literal
	 * rather than this constant, so changing one leaves the other as it is.
	 */
	public static final String FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Receives enter requests. It stays null until addPackageOpListener is called, and
	 * EnterListener uses it without a null check.
	 */
	private SubPackageListComposite.PackageOpListener listener;
	private ELink goto_btn;
	/**
	 * Rebuilt by each refresh call and passed to the listener on enter; it is null before the
	 * first refresh.
	 */
	private TenderProjectEntity tenderProject;
	private CLabel label_7;
	private Label openingStatusLabel;
	private ImageButton openingUploadStatusLabel;
	private Composite evalResultComposite;
	private Label evalStatusLabel;
	private ImageButton evalUploadStatusLabel;
	/**
	 * Controls are registered with this helper by key in the constructor, and init asks it to
	 * refresh authority once every registration is done.
	 */
	private MenuFunctionUtils menuFunctions;
	private Composite openingStatusComposite;

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param menuFunctions
	 * @param style
	 */
	public SubPackageItemComposite(Composite parent,
			MenuFunctionUtils menuFunctions, int style) {
		super(parent, style);
		this.menuFunctions = menuFunctions;
		// INHERIT_FORCE makes all children draw with this composite's background, so the white set
		// below shows through the labels and nested composites.
		setBackgroundMode(SWT.INHERIT_FORCE);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// A single column stacks the three rows: the header composite, the separator label and the
		// info composite.
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Five columns, filled left to right: index badge, tender number, tender name, enter link,
		// delete link.
		composite.setLayout(new GridLayout(5, false));
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		// Preferred width of 700 pixels; FILL with horizontal grab still lets the header stretch
		// wider.
		gd_composite.widthHint = 700;
		composite.setLayoutData(gd_composite);

		// Coloured badge holding the index label; INHERIT_FORCE passes the badge background down
		// to the label.
		Composite composite_2 = new Composite(composite, SWT.NONE);
		composite_2.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_2.setBackground(SWTResourceManager.getColor(255, 153, 51));
		composite_2.setLayout(new GridLayout(1, false));
		indexLabel = new Label(composite_2, SWT.NONE);
		indexLabel.setAlignment(SWT.CENTER);
		indexLabel.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		indexLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Placeholder until refresh writes the padded index.
		indexLabel.setText("01");

		tenderNoLabel = new Label(composite, SWT.NONE);
		tenderNoLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		tenderNoLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		tenderNoLabel.setText("");

		tenderNameLabel = new ELink(composite, SWT.NONE);
		tenderNameLabel.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_BLACK));
		tenderNameLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.NORMAL));
		// Only the name column grabs extra horizontal space, so the enter and delete links stay at
		// the right edge.
		tenderNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		goto_btn = new ELink(composite, SWT.NONE);
		goto_btn.setActiveColor(SWTResourceManager.getColor(255, 153, 0));
		goto_btn.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/goto.png"));
		goto_btn.setText(Messages.Enter);

		deleteBtn = new ELink(composite, SWT.NONE);
		// Releases are routed to deleteProjectAction, which checks that the button is both visible
		// and enabled.
		deleteBtn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				SubPackageItemComposite.this.deleteProjectAction();
			}
		});
		deleteBtn.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		deleteBtn.setText(Messages.Button_delete);
		// Registered under the DELETE_PACKAGE key before init refreshes function authority.
		menuFunctions.addFunction(deleteBtn,
				"DELETE_PACKAGE");

		Label label = new Label(this, SWT.NONE);
		label.setBackground(SWTResourceManager.getColor(240, 240, 240));
		GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1);
		// A height hint of 1 with a light grey background draws a thin rule between the header and
		// info rows.
		gd_label.heightHint = 1;
		label.setLayoutData(gd_label);

		Composite composite_1 = new Composite(this, SWT.NONE);
		composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// Three columns: the phase icon, the count icon, and the info composite, which takes the
		// remaining width.
		GridLayout gl_composite_1 = new GridLayout(3, false);
		gl_composite_1.horizontalSpacing = 0;
		gl_composite_1.marginWidth = 0;
		gl_composite_1.marginHeight = 0;
		composite_1.setLayout(gl_composite_1);
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		menuFunctions.addFunction(composite_1, "PHASE_TYPE");

		phaseTypeLabel = new CLabel(composite_1, SWT.NONE);
		phaseTypeLabel.setAlignment(SWT.CENTER);
		GridData gd_phaseTypeLabel = new GridData(SWT.CENTER, SWT.CENTER,
				false, false, 1, 1);
		// Fixed 32-pixel column, so the row keeps its alignment when refresh removes the phase
		// image.
		gd_phaseTypeLabel.widthHint = 32;
		phaseTypeLabel.setLayoutData(gd_phaseTypeLabel);
		phaseTypeLabel.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/phase_type.png"));

		CLabel label_4 = new CLabel(composite_1, SWT.NONE);
		label_4.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/gv.png"));
		menuFunctions.addFunction(label_4, "COUNT");

		Composite infoComposite = new Composite(composite_1, SWT.NONE);
		// Eleven columns hold six label/value groups with a separator icon between each pair:
		// supplier count, tender type, tender method, opening time, opening status and evaluation
		// status (6 groups plus 5 icons is 11).
		GridLayout gl_infoComposite = new GridLayout(11, false);
		gl_infoComposite.marginWidth = 0;
		gl_infoComposite.marginHeight = 0;
		infoComposite.setLayout(gl_infoComposite);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		Composite subPackCountComposite = new Composite(infoComposite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		GridLayout gl_subPackCountComposite = new GridLayout(2, false);
		gl_subPackCountComposite.horizontalSpacing = 0;
		gl_subPackCountComposite.marginWidth = 0;
		gl_subPackCountComposite.marginHeight = 0;
		subPackCountComposite.setLayout(gl_subPackCountComposite);
		menuFunctions.addFunction(subPackCountComposite,
				"COUNT");

		// Generic title; refresh replaces it with a title that depends on the tender type.
		countTitle_label = new Label(subPackCountComposite, SWT.NONE);
		countTitle_label.setText(Messages.Supplier + "：");
		countTitle_label.setForeground(ColorConstants.FONT_BLACK_COLOR);

		countValue_label = new Label(subPackCountComposite, SWT.NONE);
		countValue_label
				.setForeground(SWTResourceManager.getColor(72, 152, 21));

		CLabel lab_5 = new CLabel(infoComposite, SWT.NONE);
		lab_5.setAlignment(SWT.CENTER);
		GridData gd_lab_5 = new GridData(SWT.CENTER, SWT.CENTER, false, false,
				1, 1);
		// Narrow 20-pixel centred icon column used as a divider; the same pattern repeats before
		// each later group.
		gd_lab_5.widthHint = 20;
		lab_5.setLayoutData(gd_lab_5);
		lab_5.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/v_gray.png"));
		menuFunctions.addFunction(lab_5, "TENDER_TYPE");

		Composite tenderTypeComposite = new Composite(infoComposite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		GridLayout gl_tenderTypeComposite = new GridLayout(2, false);
		gl_tenderTypeComposite.horizontalSpacing = 0;
		gl_tenderTypeComposite.marginWidth = 0;
		gl_tenderTypeComposite.marginHeight = 0;
		tenderTypeComposite.setLayout(gl_tenderTypeComposite);
		menuFunctions.addFunction(tenderTypeComposite,
				"TENDER_TYPE");

		Label tenderTypeLabel = new Label(tenderTypeComposite, SWT.NONE);
		tenderTypeLabel.setText(Messages.TenderType + "：");
		tenderTypeLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		tenderTypeValueLabel = new Label(tenderTypeComposite, SWT.NONE);
		tenderTypeValueLabel.setForeground(SWTResourceManager.getColor(72, 152,
				21));

		CLabel label_5 = new CLabel(infoComposite, SWT.NONE);
		label_5.setAlignment(SWT.CENTER);
		GridData gd_label_5 = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1);
		gd_label_5.widthHint = 20;
		label_5.setLayoutData(gd_label_5);
		label_5.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/v_gray.png"));
		menuFunctions
				.addFunction(label_5, "TENDER_METHOD");

		Composite tenderMethodComposite = new Composite(infoComposite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		GridLayout gl_tenderMethodComposite = new GridLayout(2, false);
		gl_tenderMethodComposite.horizontalSpacing = 0;
		gl_tenderMethodComposite.marginWidth = 0;
		gl_tenderMethodComposite.marginHeight = 0;
		tenderMethodComposite.setLayout(gl_tenderMethodComposite);
		menuFunctions.addFunction(tenderMethodComposite,
				"TENDER_METHOD");

		Label tenderMethodLabel = new Label(tenderMethodComposite, SWT.NONE);
		tenderMethodLabel.setText(Messages.TenderMethod + "：");
		tenderMethodLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		tenderMethodValueLabel = new Label(tenderMethodComposite, SWT.NONE);
		tenderMethodValueLabel.setForeground(SWTResourceManager.getColor(72,
				152, 21));

		CLabel label_6 = new CLabel(infoComposite, SWT.NONE);
		label_6.setAlignment(SWT.CENTER);
		GridData gd_label_6 = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1);
		gd_label_6.widthHint = 20;
		label_6.setLayoutData(gd_label_6);
		label_6.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/v_gray.png"));
		menuFunctions.addFunction(label_6, "OPENING_TIME");

		Composite bidOpeningTimeComposite = new Composite(infoComposite,
				SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		GridLayout gl_bidOpeningTimeComposite = new GridLayout(2, false);
		gl_bidOpeningTimeComposite.horizontalSpacing = 0;
		gl_bidOpeningTimeComposite.marginWidth = 0;
		gl_bidOpeningTimeComposite.marginHeight = 0;
		bidOpeningTimeComposite.setLayout(gl_bidOpeningTimeComposite);
		menuFunctions.addFunction(bidOpeningTimeComposite,
				"OPENING_TIME");

		Label bidOpeningTimeLabel = new Label(bidOpeningTimeComposite, SWT.NONE);
		bidOpeningTimeLabel.setText(Messages.BidOpeningTime + "：");
		bidOpeningTimeLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		bidOpeningTimeValueLabel = new Label(bidOpeningTimeComposite, SWT.NONE);
		bidOpeningTimeValueLabel.setForeground(SWTResourceManager.getColor(72,
				152, 21));

		label_7 = new CLabel(infoComposite, SWT.NONE);
		label_7.setAlignment(SWT.CENTER);
		GridData gd_label_7 = new GridData(SWT.CENTER, SWT.CENTER, false,
				false, 1, 1);
		gd_label_7.widthHint = 20;
		label_7.setLayoutData(gd_label_7);
		label_7.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/v_gray.png"));
		menuFunctions
				.addFunction(label_7, "OPENING_STATUS");

		openingStatusComposite = new Composite(infoComposite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		// Three columns: a title, the status text, and an upload indicator button.
		GridLayout gl_openingStatusComposite = new GridLayout(3, false);
		gl_openingStatusComposite.horizontalSpacing = 0;
		gl_openingStatusComposite.marginWidth = 0;
		gl_openingStatusComposite.marginHeight = 0;
		openingStatusComposite.setLayout(gl_openingStatusComposite);
		menuFunctions.addFunction(openingStatusComposite,
				"OPENING_STATUS");

		Label bidOpeningStatusTitle = new Label(openingStatusComposite,
				SWT.NONE);
		bidOpeningStatusTitle.setText(Messages.BidOpeningStatus + ": ");
		bidOpeningStatusTitle.setForeground(ColorConstants.FONT_BLACK_COLOR);

		openingStatusLabel = new Label(openingStatusComposite, SWT.NONE);
		openingStatusLabel
				.setForeground(SWTResourceManager.getColor(100, 100, 100));

		// Enabled or disabled by refresh from the upload status; this class attaches no listener
		// to it.
		openingUploadStatusLabel = new ImageButton(openingStatusComposite,
				SWT.NONE);
		openingUploadStatusLabel.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/update.png"));

		CLabel lab_6 = new CLabel(infoComposite, SWT.NONE);
		lab_6.setAlignment(SWT.CENTER);
		GridData gd_lab_6 = new GridData(SWT.CENTER, SWT.CENTER, false, false,
				1, 1);
		gd_lab_6.widthHint = 20;
		lab_6.setLayoutData(gd_lab_6);
		lab_6.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/v_gray.png"));

		evalResultComposite = new Composite(infoComposite, SWT.NONE);
		subPackCountComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				false, false, 1, 1));
		// Same three-column title, status and indicator layout as the opening status group.
		GridLayout gl_evalResultComposite = new GridLayout(3, false);
		gl_evalResultComposite.horizontalSpacing = 0;
		gl_evalResultComposite.marginWidth = 0;
		gl_evalResultComposite.marginHeight = 0;
		evalResultComposite.setLayout(gl_evalResultComposite);
		menuFunctions.addFunction(evalResultComposite,
				"EVAL_TIME");

		Label evalResultLabel = new Label(evalResultComposite, SWT.NONE);
		evalResultLabel.setText(Messages.EvaluationStatus + "：");
		evalResultLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);

		evalStatusLabel = new Label(evalResultComposite, SWT.NONE);
		evalStatusLabel.setForeground(SWTResourceManager.getColor(100, 100, 100));

		evalUploadStatusLabel = new ImageButton(evalResultComposite, SWT.NONE);
		evalUploadStatusLabel.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/btn/blue/update.png"));
		// Runs last, so every control already exists and is registered before listeners are
		// attached and authority is refreshed.
		init();
	}

	public void init() {
		// A single listener instance is shared by this row and every descendant control.
		ProjectItemMouseEnterListener myMouseTrackListener = new ProjectItemMouseEnterListener(
				this);

		setBackgroundColor(this, myMouseTrackListener);

		// One EnterListener serves both the name link and the enter link, so either click opens
		// the same package.
		EnterListener enterListener = new EnterListener();
		tenderNameLabel.addMouseListener(enterListener);
		tenderNoLabel.addMouseListener(new ChangeTextListener());
		goto_btn.addMouseListener(enterListener);
		// Called only after all of the constructor's addFunction registrations.
		menuFunctions.refreshFunctionAuthority();
	}

	/**
	 * Walks the widget tree depth first. Each composite gets the listener on entry to the
	 * recursive call, and each non-composite child gets it directly, so hovering anywhere in the
	 * row reaches it. No colour is set here; only the listener is attached.
	 */
	private void setBackgroundColor(Composite targetComposite,
			ProjectItemMouseEnterListener myMouseTrackListener) {
		targetComposite.addMouseTrackListener(myMouseTrackListener);
		for (Control contrl : targetComposite.getChildren()) {
			if (contrl instanceof Composite) {
				setBackgroundColor((Composite) contrl, myMouseTrackListener);
			} else {
				contrl.addMouseTrackListener(myMouseTrackListener);
			}
		}
	}

	/**
	 * Passes the current tenderProject to the listener. If addPackageOpListener was never called,
	 * listener is null and the click throws a NullPointerException; before any refresh, a null
	 * entity is passed.
	 */
	class EnterListener extends MouseAdapter {
		public void mouseUp(MouseEvent e) {
			listener.enterPackage(tenderProject);
			super.mouseUp(e);
		}
	}

	// Allows subclassing of this SWT widget.
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Holds one listener only; a second call replaces the first.
	 */
	public void addPackageOpListener(SubPackageListComposite.PackageOpListener listener) {
		this.listener = listener;
	}

	/**
	 * Fills the row from one sub-package value object. Both parentProject and tenderPcakVo are
	 * dereferenced without checks, so neither may be null.
	 */
	public void refresh(int index, TenderProjectEntity parentProject,
			TenderProjectVo tenderPcakVo) {
		// A fresh entity on every call, so an entity the listener received on an earlier click is
		// not altered by later refreshes.
		tenderProject = new TenderProjectEntity();
		tenderProject.setId(tenderPcakVo.getTenderId());
		tenderProject.setParentProjectEntity(parentProject);
		tenderProject.setTenderNo(tenderPcakVo.getTenderNo());
		tenderProject.setTenderName(tenderPcakVo.getTenderName());
		tenderProject.setTenderType(tenderPcakVo.getTenderType());
		tenderProject.setParentId(parentProject.getId());
		tenderProject.setParentProjectEntity(parentProject);
		tenderProject.setPhaseType(tenderPcakVo.getPhaseType());
		tenderProject.setTenderMethod(tenderPcakVo.getTenderMethod());

		// Pads single digits: index 7 gives "07", while index 12 gives "12".
		if (index < 10) {
			indexLabel.setText(new StringBuilder("0").append(index).toString());
		} else {
			indexLabel.setText(new StringBuilder().append(index).toString());
		}

		// The title text is looked up by the supplierName key for this tender type.
		countTitle_label.setText(I18N.getString("supplierName",
				tenderPcakVo.getTenderType()) + "：");

		int supplierCount = tenderPcakVo.getSupplierCount();
		// A positive count is shown as a number unless the opening start time lies after the
		// current time, in which case the number is masked. With 5 suppliers and a future start
		// time the text is "*" plus the unit; with a past or missing start time it is "5" plus the
		// unit. Zero or less shows Messages.None.
		if (supplierCount > 0) {
			if (tenderPcakVo.getBidOpeningStartTime() != null
					&& tenderPcakVo.getBidOpeningStartTime().after(
							NowTimeUtils.getNowDate())) {
				countValue_label.setText(new StringBuilder("*").append(
						Messages.SupplierCouns).toString());
			} else {
				countValue_label.setText(new StringBuilder().append(
						supplierCount).append(Messages.SupplierCouns)
						.toString());
			}
		} else {
			countValue_label.setText(Messages.None);
		}

		// The entity keeps the real count even when the label masks it.
		tenderProject.setSupplierCount(supplierCount);

		// Phase type "00" shows the icon; any other value, null included, clears it.
		if ("00".equals(tenderPcakVo.getPhaseType())) {
			phaseTypeLabel.setImage(ResourceManager.getPluginImage(
					"com.gx.obe.common.icons", "icons/phase_type.png"));
		} else {
			phaseTypeLabel.setImage(null);
		}

		if ("01".equals(tenderPcakVo.getRemoteStatus())) {
			WidgetUtils.setControlVisible(deleteBtn, true);
		}

		if ("02".equals(tenderPcakVo.getBidOpeningStatus())) {
			WidgetUtils.setControlVisible(deleteBtn, false);
		}
		// The tender number is wrapped in square brackets, so T1 is shown as [T1].
		tenderNoLabel.setText(new StringBuilder("[").append(
				tenderPcakVo.getTenderNo()).append("]").toString());
		tenderNameLabel.setText(tenderPcakVo.getTenderName());

		// TenderProjectEnum maps the type and method codes to display text.
		tenderTypeValueLabel.setText(TenderProjectEnum
				.getProjectTypeCN(tenderPcakVo.getTenderType()));
		tenderMethodValueLabel.setText(TenderProjectEnum
				.getTenderMethodCN(tenderPcakVo.getTenderMethod()));
		bidOpeningTimeValueLabel.setText(ObjectUtils.getObjString(DateUtils
				.getFormat(tenderPcakVo.getBidOpeningStartTime(),
						"yyyy-MM-dd HH:mm")));
		// Opening status "02" shows the opened text in green, "01" shows the opening text, and any
		// other value, null included, shows the none text.
		if ("02".equals(tenderPcakVo.getBidOpeningStatus())) {
			openingStatusLabel
					.setForeground(SWTResourceManager.getColor(72, 152, 21));
			openingStatusLabel.setText(Messages.OpeningStatus_opend);
		} else if ("01".equals(tenderPcakVo.getBidOpeningStatus())) {
			openingStatusLabel.setText(Messages.OpeningStatus_opening);
		} else {
			openingStatusLabel.setText(Messages.OpeningStatus_none);
		}

		// The opening upload indicator is enabled only for status "02"; it is set one way or the
		// other on every call.
		if ("02".equals(tenderPcakVo.getUploadOpeningResultStatus())) {
			openingUploadStatusLabel.setEnabled(true);
		} else {
			openingUploadStatusLabel.setEnabled(false);
		}

		// Completion status "02" shows the complete text in green, "00" shows the not-started
		// text, and any other value shows the not-complete text.
		if ("02".equals(tenderPcakVo.getComplateStatus())) {
			evalStatusLabel.setText(Messages.Progress_complate);
			evalStatusLabel
					.setForeground(SWTResourceManager.getColor(72, 152, 21));
		} else if ("00".equals(tenderPcakVo.getComplateStatus())) {
			evalStatusLabel.setText(Messages.Progress_noStart);
		} else {
			evalStatusLabel.setText(Messages.Progress_noComplate);
		}

		// Effective type "02" replaces the evaluation text set above but leaves its colour as it
		// was.
		if ("02".equals(tenderPcakVo.getEffectiveType())) {
			evalStatusLabel.setText(Messages.RevokeStatus_yes);
		}

		// Disabled unless the evaluation upload status is "02".
		if (!"02".equals(tenderPcakVo.getUploadEvaluationResultStatus())) {
			evalUploadStatusLabel.setEnabled(false);
		}

		WidgetUtils.setControlVisible(deleteBtn, false);
		deleteBtn.setEnabled(false);
	}

	/**
	 * Acts only when the delete button is both visible and enabled.
	 */
	private void deleteProjectAction() {
		if (deleteBtn.getVisible() && deleteBtn.getEnabled()) {
		}
	}
}
