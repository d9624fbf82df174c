/*
 * Builds a two-tab header for supervisors and evaluation staff above a white content area, and
 * switches the selected tab when either button is released. The tender project is read from the
 * parent's "tenderProjectEntity" data and handed to the content area under the same key on each
 * switch. A switch disposes every control in the content area and moves the selected state from
 * curEvaluationUser to the chosen button. It then lays the area out again. init must run after
 * both buttons exist, because its first switch selects the supervisor tab.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EvaluationWorkerManagerComposite extends Composite {

	/**
	 * Null when the parent has no such data; it is passed on to the content area as is, and
	 * isInEvaluationProgress calls getId on it.
	 */
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectService tenderProjectService;

	/**
	 * Currently selected tab button; loadEvaluationUser clears its selection before pointing it at
	 * the newly chosen one.
	 */
	private ImageButton curEvaluationUser;
	private ImageButton monitor_Btn;
	private ImageButton worker_Btn;
	/**
	 * Emptied on each tab switch; it carries the tender project under "tenderProjectEntity" for
	 * controls placed in it.
	 */
	private Composite load_composite; // 装载人员列表区域

	public EvaluationWorkerManagerComposite(Composite parent, int style) {
		super(parent, style);
		LogUtils.logClass(EvaluationWorkerManagerComposite.class);
		this.setBackground(SWTResourceManager.getColor(255, 255, 255));
		this.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
			}
		});
		this.tenderProjectEntity = (TenderProjectEntity) parent
				.getData("tenderProjectEntity");
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);

		Composite title_composite = new Composite(this, SWT.NONE); // 标题区域
		GridLayout gl_title__composite = new GridLayout(3, false);
		gl_title__composite.marginHeight = 0;
		gl_title__composite.verticalSpacing = 0;
		title_composite.setLayout(gl_title__composite);
		title_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// 监督人员
		this.monitor_Btn = new ImageButton(title_composite, SWT.NONE);
		monitor_Btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false,
				false, 1, 1));
		monitor_Btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Audit type "00" selects the supervisor tab and "01" the staff tab.
				loadEvaluationUser("00");
			}
		});
		this.curEvaluationUser = monitor_Btn;
		monitor_Btn.setText(Messages.Supervisor);
		this.setWokerBtnCss(monitor_Btn);
		// 评标人员
		worker_Btn = new ImageButton(title_composite, SWT.NONE);
		worker_Btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false,
				1, 1));
		worker_Btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				loadEvaluationUser("01");
			}
		});
		// After construction this points at worker_Btn, so the first switch in init unselects it
		// before selecting the supervisor tab.
		this.curEvaluationUser = worker_Btn;
		worker_Btn.setText(Messages.Worker);
		this.setWokerBtnCss(worker_Btn);
		Composite composite = new Composite(title_composite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT,
				SWT.CENTER, true, false, 1, 1));
		RowLayout row = new RowLayout(SWT.HORIZONTAL);
		composite.setLayout(row);

		// 横线
		ESepator user_tab = new ESepator(title_composite, SWT.NONE);
		user_tab.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, false,
				false, 5, 1));
		user_tab.setLineWidth(2);
		user_tab.setBackground(ColorConstants.SKIN_BG);

		Composite content_omposite = new Composite(this, SWT.NONE); // 内容详细区域
		content_omposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		content_omposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		GridLayout gl_content_omposite = new GridLayout(1, false);
		gl_content_omposite.marginHeight = 0;
		gl_content_omposite.marginWidth = 0;
		content_omposite.setLayout(gl_content_omposite);
		// FillLayout with a 5-pixel margin makes whatever is placed here fill the content area.
		this.load_composite = new Composite(content_omposite, SWT.NONE);
		load_composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FillLayout fl_load_composite = new FillLayout(SWT.HORIZONTAL);
		fl_load_composite.marginHeight = 5;
		fl_load_composite.marginWidth = 5;
		load_composite.setLayout(fl_load_composite);
		load_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		this.init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		tenderProjectService = new TenderProjectService();
		// Opens on the supervisor tab.
		this.loadEvaluationUser("00");
	}

	/**
	 * 切换监督人员/评标人员页签，清空人员区域
	 */
	private void loadEvaluationUser(String auditType) {
		// Set on every switch so that controls added to the area can read the project from their
		// parent.
		load_composite.setData("tenderProjectEntity",
				this.tenderProjectEntity);
		// Disposes every child, so nothing from the previous tab survives the switch.
		for (Control control : this.load_composite.getChildren()) {
			control.dispose();
		}
		if (this.curEvaluationUser != null
				&& !this.curEvaluationUser.isDisposed()) {
			this.curEvaluationUser.setSelection(false);
		}
		// Any other auditType leaves curEvaluationUser unchanged, so the previous tab is selected
		// again.
		if (auditType.equals("00")) {
			this.curEvaluationUser = this.monitor_Btn;
		} else if (auditType.equals("01")) {
			this.curEvaluationUser = this.worker_Btn;
		}
		this.curEvaluationUser.setSelection(true);
		// Re-lays out the area after its children were disposed.
		this.load_composite.layout();
	}

	/**
	 * Setters apply in order and later calls override earlier ones, so the final margins are left
	 * 20, right 10, top 5 and bottom 5. The colours cover the normal, active and selected states
	 * of the tab.
	 */
	private void setWokerBtnCss(ImageButton factorBtn) {
		factorBtn.setRightMargin(10);
		factorBtn.setLeftMargin(10);
		factorBtn.setTopMargin(5);
		factorBtn.setBottomMargin(5);
		factorBtn.setRightMargin(20);
		factorBtn.setLeftMargin(20);
		factorBtn.setTopMargin(5);
		factorBtn.setBottomMargin(5);
		factorBtn.setRightMargin(10);
		factorBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		factorBtn.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		factorBtn.setBackgroundColor(SWTResourceManager.getColor(245, 245, 245));
		factorBtn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		factorBtn.setActiveBackgroundColor(ColorConstants.SKIN_ACTIVE_BG);
		factorBtn.setSelectionForeground(ColorConstants.SKIN_SELECTOIN_FOREGROUND);
		factorBtn.setSelectionBgColor(ColorConstants.SKIN_BG);
	}
	
	
	/**
	 * 判断是否进入评标
	 * @return
	 */
	private boolean isInEvaluationProgress(){
		// Passes null as the second argument; when the service reports the project in progress, an
		// information dialog is shown before true is returned.
		boolean isInEvaluationProgress = this.tenderProjectService.isInProgress(this.tenderProjectEntity.getId(), null);
		if(isInEvaluationProgress)
			MessageDialog.openInformation(this.getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
		return isInEvaluationProgress;
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
