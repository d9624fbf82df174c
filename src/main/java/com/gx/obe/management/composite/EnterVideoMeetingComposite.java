/*
 * Shows two large buttons for joining a tender project's opening meeting and its evaluation
 * meeting. Both buttons start disabled. A background thread reloads the project by id and then, on
 * the UI thread, enables each button whose meeting field is non-empty or gives it the
 * Messages.Start_no sub-text. Clicking an enabled button asks for confirmation, disables it, runs
 * VideoMeetingUtils.enterMeeting on a worker thread and shows a progress dialog whose finish
 * callback re-enables it. The tenderProject field is shared: the loader thread replaces it and
 * both click handlers pass it to enterMeeting.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.common.widget.shell.ProgressMessageDialog;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.Constants;
import com.gx.obe.meeting.utils.VideoMeetingUtils;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.LoadingAdatper;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 进入视频会议界面
 * 
 */
public class EnterVideoMeetingComposite extends Composite {

	/**
	 * Replaced by the reloaded entity in init, so clicks after loading pass the refreshed project
	 * to enterMeeting.
	 */
	private TenderProjectEntity tenderProject;

	private ImageButton evalLabel;
 
	private ImageButton openLabel;

	private Composite composite;
	
	private Action projectAction;

	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();
	

	public EnterVideoMeetingComposite(Composite parent,final Action projectAction, int style) {
		super(parent, style);
		setLayout(new GridLayout(1, false));
		this.projectAction = projectAction;
		this.tenderProject = projectAction.getTenderProject();
		composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.horizontalSpacing = 30;
		composite.setLayout(gl_composite);

		openLabel = createVideoButton(Messages.OpeningMeeting);
		openLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
		openLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				startOpenMeeting();
			}
		});
		// Both buttons are registered before init runs, where initFunctionAuthority is called with
		// the action's menu.
		menuFunctionUtils.addFunction(openLabel, "OPENING_MEETING");

		evalLabel = createVideoButton(Messages.EvaluationMeeting);
		evalLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		evalLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				startEvalMeeting();
			}
		});
		menuFunctionUtils.addFunction(evalLabel, "EVALUATION_MEETING");

		init();
	}

	private void init() {
		// Both buttons stay disabled until the loader has checked the meeting fields, so an early
		// click returns at the start of the start methods.
		openLabel.setEnabled(false);
		evalLabel.setEnabled(false);
		menuFunctionUtils.initFunctionAuthority(projectAction.getMenu());
		// The project is reloaded off the UI thread and widget updates go through syncExec; the
		// isDisposed checks cover the panel being closed before the load finishes.
		new SyncThread(new SyncThread.Runnable() {

			@Override
			public void run() {
				TenderProjectService tenderProjectService = new TenderProjectService();
				tenderProject = tenderProjectService.getById(tenderProject.getId());
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						if(!openLabel.isDisposed()) {
							// A non-empty bid meeting value enables the opening button; otherwise
							// the button stays disabled and shows the sub-text. The evaluation
							// button is handled the same way with the evaluation meeting value.
							if (StringUtils.isNotEmpty(tenderProject.getBidMeeting())) {
								openLabel.setEnabled(true);
							} else {
								openLabel.setSubText(Messages.Start_no);
							}
						}
						if(!evalLabel.isDisposed()) {
							if (StringUtils.isNotEmpty(tenderProject.getEvaluationMeeting())) {
								evalLabel.setEnabled(true);
							} else {
								evalLabel.setSubText(Messages.Start_no);
							}
						}
					}
				});
			}

		}).start();
	}

	/**
	 * Builds one styled button in the inner two-column composite, using the same caption as both
	 * text and image text and the same grey camera icon for both buttons.
	 */
	private ImageButton createVideoButton(String text) {
		ImageButton imageButton = new ImageButton(composite, 1024);
		imageButton.setText(text);
		imageButton.setFont(SWTResourceManager.getFont("微软雅黑", 15, SWT.BOLD));
		imageButton.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/camera_grey.png"));
		imageButton.setArcWidth(10);
		imageButton.setSurroundColor(SWTResourceManager.getColor(60, 138, 226));
		imageButton.setActiveSurroundColor(SWTResourceManager.getColor(77, 163, 19));
		imageButton.setSurroundAlpha(100);
		imageButton.setSurroundMargin(20);
		imageButton.setActiveForeground(SWTResourceManager.getColor(100, 100, 100));
		imageButton.setAlpha(120);
		imageButton.setImageText(text);
		imageButton.setLeftMargin(10);
		imageButton.setRightMargin(10);
		imageButton.setSubTextSurroundAlpha(180);
		imageButton.setSubTextVerAlign(SWT.TOP);
		imageButton.setSubTextHorAlign(SWT.RIGHT);
		imageButton.setSubTextTopMargin(2);
		imageButton.setSubTextRightMargin(2);
		imageButton.setSubTextFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		imageButton.setForeground(ColorConstants.FONT_BLACK_COLOR);
		imageButton.setActiveForeground(SWTResourceManager.getColor(77, 163, 19));

		return imageButton;
	}

	private void startOpenMeeting() {
		// The mouse listener calls this unconditionally, so the disabled state (before loading,
		// with no meeting, or while a join is running) is checked here.
		if(!openLabel.getEnabled()) {
			return;
		}
		if (!MessageDialog.openConfirm(getShell(), Messages.Tips_enterOpeningMeeting)) {
			return;
		}
		// Disabling the button before the worker starts blocks a second join until the dialog's
		// finish callback re-enables it.
		openLabel.setEnabled(false);

		final ProgressMessageDialog messageProgress = new ProgressMessageDialog(getShell(), true, -1, new LoadingAdatper() {
			// Re-enabling goes through syncExec so it works from a non-UI thread, and it is
			// skipped if the button has already been disposed.
			public void finish(boolean flag) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if(!openLabel.isDisposed()) {
							openLabel.setEnabled(true);
						}
					}
				});
			};
		});
		// The worker starts before open() and gets the dialog as its progress target; this call
		// passes true, and the otherwise identical call in startEvalMeeting passes false.
		new Thread(new Runnable() {
			public void run() {
				VideoMeetingUtils.enterMeeting(tenderProject, Constants.USER, "manager", true, messageProgress);
			};
		}).start();
		messageProgress.setTitle(Messages.Tips_starting);
		messageProgress.setOperateVisible(false);
		messageProgress.open();
	}

	/**
	 * Mirror of startOpenMeeting for the evaluation button; only the confirm text, the button and
	 * the false flag passed to enterMeeting differ.
	 */
	private void startEvalMeeting() {
		if(!evalLabel.getEnabled()) {
			return;
		}
		if (!MessageDialog.openConfirm(getShell(), Messages.Tips_enterEvaluationMeeting)) {
			return;
		}
		evalLabel.setEnabled(false);

		final ProgressMessageDialog messageProgress = new ProgressMessageDialog(getShell(), true, -1, new LoadingAdatper() {
			public void finish(boolean flag) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if(!evalLabel.isDisposed()) {
							evalLabel.setEnabled(true);
						}
					}
				});
			};
		});
		new Thread(new Runnable() {
			public void run() {
				VideoMeetingUtils.enterMeeting(tenderProject, Constants.USER, "manager", false, messageProgress);
			};
		}).start();
		messageProgress.setTitle(Messages.Tips_starting);
		messageProgress.setOperateVisible(false);
		messageProgress.open();
	}

	@Override
	protected void checkSubclass() {
	}
}
