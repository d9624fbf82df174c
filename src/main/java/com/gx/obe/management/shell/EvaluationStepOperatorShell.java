/*
 * A borderless, rounded popup holds four buttons (move earlier, edit or view, delete, move later)
 * that act on one EvaluationStep. The caller sets each button's enabled state with the
 * setXxxBtnEnable methods and registers the single EvaluationStepListener through
 * addEvaluationStepListener. Every button click disposes the popup, calling the listener only if
 * that button is enabled. The action methods call the listener without a null check, so one must
 * be registered before the user can click. Losing activation closes the popup.
 */
package com.gx.obe.management.shell;

import com.gx.obe.ColorConstants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.utils.SwtUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 浮动的流程操作对话框
 */
public class EvaluationStepOperatorShell extends Shell {
	
	/**
	 * 前一个流程
	 */
	private EButton preNodeLabel;
	/**
	 * 编辑流程
	 */
	private EButton editNodeLabel;
	/**
	 * 删除流程
	 */
	private EButton delNodeLabel;
	/**
	 * 后一个流程
	 */
	private EButton nextNodeLabel;

	/**
	 * Only one listener is held; each call to addEvaluationStepListener replaces the previous one.
	 */
	private EvaluationStepListener evaluationStepListener;
	
	private EvaluationStep  evaluationStep;
	
	/**
	 * Kept in a field so the dispose listener can unregister the same instance that init
	 * registered.
	 */
	private Listener deactivateListener;
	
	public interface EvaluationStepListener{
		/**
		 * 移动到上一段流程
		 * @param evaluationStep
		 */
		public void movePre(EvaluationStep  evaluationStep);
		/**
		 * 移动到下一段流程
		 * @param evaluationStep
		 */
		public void moveNext(EvaluationStep  evaluationStep); 
		/**
		 * 编辑流程
		 * @param evaluationStep
		 */
		public void edit(EvaluationStep  evaluationStep);
		/**
		 * 删除流程
		 * @param evaluationStep
		 */
		public void delete(EvaluationStep  evaluationStep);
	}

	/**
	 * Create the shell.
	 * 
	 * @param parent
	 * @param evaluationStep
	 */
	public EvaluationStepOperatorShell(Shell parent,EvaluationStep evaluationStep) {
		super(parent, SWT.NO_TRIM);
		LogUtils.logClass(EvaluationStepOperatorShell.class);
		// Registered before init assigns deactivateListener; the field is read only when the shell
		// is disposed, by which time it is set.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				removeListener(SWT.Deactivate, deactivateListener);
			}
		});
		this.evaluationStep=evaluationStep;
		setBackground(ColorConstants.SKIN_BG);
		// The shell's 1-pixel layout margin around the equally rounded composite leaves a thin
		// SKIN_BG border visible.
		SwtUtils.setCircleRegion(this, 12);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 1;
		layout.marginWidth = 1;
		setLayout(layout);

		Composite composite = new Composite(this, SWT.NONE);
		SwtUtils.setCircleRegion(composite, 12);
		composite.setBackgroundMode(SWT.INHERIT_FORCE);
		RowLayout rl_composite = new RowLayout(SWT.HORIZONTAL);
		rl_composite.spacing = 1;
		rl_composite.marginBottom = 0;
		rl_composite.marginTop = 0;
		rl_composite.marginRight = 0;
		rl_composite.marginLeft = 0;
		composite.setLayout(rl_composite);
		
		preNodeLabel=new EButton(composite, SWT.NONE);
		preNodeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				movePreAction();
			}
		});
		preNodeLabel.setText(Messages.MoveForward);
		preNodeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/pre.png"));
		
		editNodeLabel=new EButton(composite, SWT.NONE);
		editNodeLabel.setText(Messages.Button_modify);
		editNodeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/edit.png"));
		editNodeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				editStepAction();
			}
		});
		
		delNodeLabel=new EButton(composite, SWT.NONE);
		delNodeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		delNodeLabel.setText(Messages.Button_delete);
		delNodeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				delStepAction();
			}
		});
		nextNodeLabel=new EButton(composite,SWT.NONE);
		nextNodeLabel.setText(Messages.MoveBackwards);
		nextNodeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/next.png"));
		nextNodeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				moveNextAction();
			}
		});
		createContents();
		
		init();
	}
	
	/**
	 * 流程初始化
	 */
	private void init(){
		// For step status "01" or "02" the edit button shows the view label and icon, but a click
		// still calls the listener's edit method.
		if(ObjectUtils.equals(evaluationStep.getStepStatus(), "01") || ObjectUtils.equals(evaluationStep.getStepStatus(), "02")){
			editNodeLabel.setText(Messages.Button_view);
			editNodeLabel.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/view.png"));
		}
		setButtonCss(preNodeLabel);
		setButtonCss(editNodeLabel);
		setButtonCss(delNodeLabel);
		setButtonCss(nextNodeLabel);
		deactivateListener = new Listener() {
			public void handleEvent(final Event event) {
				close();
			}
		};
		addListener(SWT.Deactivate, deactivateListener);
	}
	
	private void setButtonCss(EButton ebutton){
		ebutton.setBorderColor(null);
		ebutton.setBackgroundColor(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		ebutton.setActiveForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		ebutton.setActiveBackgroundColor(SWTResourceManager.getColor(255, 153, 0));
		ebutton.setFont(SWTResourceManager.getFont("微软雅黑", 9, SWT.NORMAL));
		ebutton.setForeground(ColorConstants.NOTE_TIPS_COLOR);
	}

	//移动到上一个流程
	private void movePreAction(){
		// Notification depends on the enabled state, but the popup is disposed either way, so a
		// click on a disabled button just dismisses it.
		if(preNodeLabel.getEnabled()){
			this.evaluationStepListener.movePre(evaluationStep);
		}
		if(!isDisposed()){
			dispose();
		}
	}
	//编辑流程
	private void editStepAction(){
		// The enabled state is read before dispose(), since SWT throws when a disposed widget is
		// queried. This action disposes before notifying, while the other three notify first.
		boolean enabled=editNodeLabel.getEnabled();
		if(!isDisposed()){
			dispose();
		}
		if(enabled){
			this.evaluationStepListener.edit(evaluationStep);
		}
	}
	//删除流程
	private void delStepAction(){
		if(delNodeLabel.getEnabled()){
			this.evaluationStepListener.delete(evaluationStep);
		}
		if(!isDisposed()){
			dispose();
		}
	}
	//移动到下一个流程
	private void moveNextAction(){
		if(nextNodeLabel.getEnabled()){
			this.evaluationStepListener.moveNext(evaluationStep);
		}
		if(!isDisposed()){
			dispose();
		}
	}
	/**
	 * The parameter name notwithstanding, these setters change only the enabled state; the button
	 * stays visible.
	 */
	public void setPreBtnEnable(boolean visible){
		preNodeLabel.setEnabled(visible);
	}
	
	public void setNextBtnEnable(boolean visible){
		nextNodeLabel.setEnabled(visible);
	}
	
	public void setEditBtnEnable(boolean visible){
		editNodeLabel.setEnabled(visible);
	}
	
	public void setDelBtnEnable(boolean visible){
		delNodeLabel.setEnabled(visible);
	}
	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("");
		// Fixed 221x42 size for the single row of four buttons.
		setSize(221, 42);
	}

	/**
	 * Left empty because SWT's default checkSubclass throws when Shell is subclassed outside its
	 * own package.
	 */
	@Override
	protected void checkSubclass() {
	}
	public void addEvaluationStepListener(EvaluationStepListener evaluationStepListener){
		this.evaluationStepListener=evaluationStepListener;
	}
}
