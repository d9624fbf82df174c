/*
 * A dialog for replacing the current expert on a tender project. On opening, init builds a map of
 * the project's other experts, keyed by user account, and starts a background download thread.
 * That thread reports back through a CallBack: each expert it returns becomes a grid row, and its
 * text messages are appended to a log. When the user clicks the button, updateExpetAction takes
 * the selected row's Expert and asks UserService to apply it in place of curExpert. If that
 * succeeds, the caller's callback runs and the dialog closes.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.business.entity.ExpertLibrary;
import com.gx.obe.components.core.Constants;
import com.gx.obe.management.thread.DownloadExpertRemoveHasButSelectThread;
import com.gx.obe.web.entity.auth.AuthUser;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.UserService;
import com.gx.obe.web.service.expert.ExpertService;
import com.swtdesigner.SWTResourceManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.nebula.widgets.grid.Grid;
import org.eclipse.nebula.widgets.grid.GridColumn;
import org.eclipse.nebula.widgets.grid.GridItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.RoundBorderLineListener;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 专家更新
 */
public class UpdateExpertDialog extends EDialog {
	
	/**
	 * The expert being replaced. It is left out of the map passed to the thread and is the second
	 * argument to updateExpertInfo.
	 */
	private Expert curExpert;
	/**
	 * Caller's callback. Only after() is invoked on it, and only once an update succeeds, just
	 * before the dialog closes.
	 */
	private CallBack callBack;
	private UserService userService = new UserService();
	private ExpertService expertService = new ExpertService();
	private Grid expertGrid;
	private TenderProjectEntity tenderProject;
	private ExpertLibrary expertLibrary;
	
	/**
	 * Indeterminate bar that runs while the download thread works and is hidden from the thread's
	 * after() callback.
	 */
	private ProgressBar progressBar;
	/**
	 * Read-only log that showMessage appends to, one line per message.
	 */
	private Text messageText;

	public UpdateExpertDialog(Shell parentShell,TenderProjectEntity tenderProject,
			ExpertLibrary expertLibrary,Expert expert,CallBack callBack) {
		super(parentShell);
		this.curExpert = expert;
		this.tenderProject = tenderProject;
		this.expertLibrary = expertLibrary;
		this.callBack = callBack;
		setTitle("选择更新专家");
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		
		Composite composite = new Composite(container,SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		composite.addPaintListener(new RoundBorderLineListener(ColorConstants.BORDER_LINE_COLOR));
		
		// Starts empty. Rows are added from the thread callback, and each row keeps its Expert
		// under the key "expert", which getSelectionExpert reads back.
		expertGrid = new Grid(composite, SWT.H_SCROLL | SWT.V_SCROLL);
		expertGrid.setHeaderVisible(true);
		expertGrid.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		GridColumn gridColumn = new GridColumn(expertGrid, SWT.CENTER);
		gridColumn.setText("姓名");
		gridColumn.setWidth(80);
		
		GridColumn accountColumn = new GridColumn(expertGrid, SWT.CENTER);
		accountColumn.setText("账号");
		accountColumn.setWidth(80);
		
		Composite messageComposite = new Composite(container,SWT.NONE);
		messageComposite.setLayout(new GridLayout(1, false));
		GridData gd_messageComposite = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		gd_messageComposite.heightHint = 80;
		messageComposite.setLayoutData(gd_messageComposite);
		
		messageText = new Text(messageComposite,SWT.READ_ONLY | SWT.V_SCROLL);
		messageText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		messageText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		
		progressBar = new ProgressBar(messageComposite, SWT.SMOOTH | SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1);
		gd_progressBar.heightHint = 2;
		progressBar.setLayoutData(gd_progressBar);
		
		Composite composite_1 = new Composite(container,SWT.NONE);
		composite_1.setLayout(new GridLayout(2, false));
		composite_1.setLayoutData(new GridData(GridData.CENTER, GridData.FILL, true, false, 1, 1));
				
		ImageButton confirmBtn = new ImageButton(composite_1, SWT.NONE);
		GridData gr_confirBtm = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		confirmBtn.setLayoutData(gr_confirBtm);
		confirmBtn.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		confirmBtn.setFont(SWTResourceManager.getFont("微软雅黑", 12, SWT.BOLD));
		confirmBtn.setBackground(ColorConstants.SKIN_BG);
		confirmBtn.setActiveBgColor(ColorConstants.SKIN_ACTIVE_BG);
		gr_confirBtm.heightHint = 40;
		gr_confirBtm.widthHint = 279;
		confirmBtn.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		// With no row selected, getSelectionExpert returns null and the click does nothing.
		confirmBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				updateExpetAction();
			}
		});
		confirmBtn.setText("更新");
		
		// Runs last because the thread callbacks write to the grid, the log and the progress bar,
		// which must already exist.
		init();
		return container;
	}
	
	private void init(){
		expertGrid.setItemHeight(Constants.ROW_HIGHT);
		List<Expert> expertList = expertService.getExpertList(tenderProject.getId(), "03");
		Map<String,Expert> expertMap = new HashMap<String,Expert>();
		if(expertList!=null && expertList.size()>0){
			for(Expert expert : expertList){
				// Skips the expert being replaced. A later expert with the same account overwrites
				// an earlier one in the map.
				if(!expert.getId().equals(curExpert.getId())){
					expertMap.put(expert.getUser().getUserAccount(), expert);
				}
			}
		}
		// Callbacks can come from the worker thread, so every widget access below goes through
		// Display.syncExec.
		new DownloadExpertRemoveHasButSelectThread(tenderProject, 
				expertLibrary.getExpertLibAddress(), expertMap, new CallBack() {
			@Override
			public void callBack(boolean isUpdate, Object passObj) {
				if(isUpdate){
					// When isUpdate is true, passObj carries an Expert, which becomes a row
					// showing name in column 0 and account in column 1.
					final Expert expert = (Expert) passObj;
					showMessage("专家"+expert.getUser().getUserName()+"更新完成");
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if(expert != null)
							{
								GridItem gridItem = new GridItem(expertGrid, SWT.NONE);
								AuthUser user =expert.getUser();
								gridItem.setText(0, user.getUserName());
								gridItem.setText(1, user.getUserAccount());
								gridItem.setData("expert", expert);
							}
						}
					});
				}else{
					// When isUpdate is false, passObj is a message string for the log.
					showMessage((String) passObj);
				}
			}
			@Override
			public void callBackString(String paramString) {
				showMessage(paramString);
			}

			@Override
			public void after() {
				showMessage("更新完成");
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisible(false);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Returns the Expert stored on the first selected row, or null when nothing is selected.
	 */
	private Expert getSelectionExpert(){
		Expert selectExpert = null;
		if(expertGrid.getSelectionCount()>0)
		{
			selectExpert = (Expert) expertGrid.getSelection()[0].getData("expert");
		}
		return selectExpert;
	}
	
	private void showMessage(final String msg){
		// syncExec blocks the calling thread until the UI thread has appended the text. The
		// dispose check skips messages that arrive after the dialog has closed.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				if (messageText != null && !messageText.isDisposed()) {
					// Example: log "a" plus msg "b" becomes "a\r\nb". Setting the selection to the
					// text length moves the caret to the end, so the newest line stays in view.
					messageText.setText(messageText.getText() + "\r\n" + msg);
					messageText.update();
					messageText.setSelection(messageText.getText().length());
				}
			}
		});
	}
	
	/**
	 * 更新专家
	 */
	private void updateExpetAction(){
		Expert selectExpert = getSelectionExpert();
		if(selectExpert != null)
		{
			// Uses the parent id as project id when there is one. A sub-tender with parentId P and
			// id T gets projectId P and tenderId T, while a tender without a parent gets T for
			// both.
			selectExpert.setProjectId(tenderProject.getParentId()!=null?tenderProject.getParentId():tenderProject.getId());
			selectExpert.setTenderId(tenderProject.getId());
			String  account = selectExpert.getUser().getUserAccount();
			// Reloads the user by account, passing null as the second lookup argument, so
			// updateExpertInfo receives that user together with both experts.
			AuthUser updateUser = userService.getUserByIdOrAccont(account, null);
			// On success, the caller is notified before close(). On failure, the dialog stays open
			// so another row can be chosen.
			if(userService.updateExpertInfo(selectExpert,curExpert,updateUser)){
				callBack.after();
				close();
			}else{
				MessageDialog.openInformation(getShell(), "更新专家失败！");
			}
		}
	}

	@Override
	protected Point getInitialSize() {
		// Fixed opening size of 608 by 368 pixels.
		return new Point(608, 373);
	}
}
