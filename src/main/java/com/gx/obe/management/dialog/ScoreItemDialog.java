/*
 * Edits one score item, a numeric score with a description of up to 200 characters. It checks the
 * score against the factor's base score and against the other items' scores, and returns the
 * result only through the callback. createDialogArea builds the fields and calls init() to load
 * the given item or a new empty one. completeAction validates the inputs, checks the maximum, and
 * then checks for a duplicate score among itemList, skipping the item being edited by id. When all
 * checks pass it fills the item, passes it to callBack and closes.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.business.entity.ScoreItem;
import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.UuidUtils;
import com.swtdesigner.ResourceManager;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyFloatListener;
import org.eclipse.swt.core.listener.VerifyMinListener;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 打分项细目对话框
 */
public class ScoreItemDialog extends EDialog{
	private Text scoreText;

	private Text scoreDescText;
	/**
	 * 评审因素基准分值
	 */
	private String factorScore;
	private ScoreItem scoreItem;
	/**
	 * Sibling items used only for the duplicate-score check; the constructor replaces this empty
	 * list with the caller's list.
	 */
	private List<ScoreItem> itemList = new ArrayList<ScoreItem>();
	
	/**
	 * Receives the finished item; when null, a valid OK updates the item but leaves the dialog
	 * open.
	 */
	private CallBack callBack;
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public ScoreItemDialog(Shell parentShell,String factorScore,ScoreItem scoreItem,List<ScoreItem> itemList,CallBack callBack) {
		super(parentShell);
		LogUtils.logClass(ScoreItemDialog.class);
		this.factorScore = factorScore;
		this.scoreItem = scoreItem;
		this.itemList = itemList;
		this.callBack = callBack;
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1,false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		CLabel scoreLabel = new CLabel(composite, SWT.NONE);
		scoreLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		scoreLabel.setText(Messages.Score + "：");
		scoreText = new Text(composite, SWT.BORDER);
		scoreText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Three verify listeners are stacked on the score field: required, float format and a
		// minimum bound. completeAction relies on ValidateUtils.checkInput over this composite
		// before it parses anything.
		scoreText.addVerifyListener(new VerifyRequiredListener(scoreText,new String[]{MessageFormat.format(Messages.Tips_required, Messages.Score)}));
		scoreText.addVerifyListener(new VerifyFloatListener(MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.Score)));
		scoreText.addVerifyListener(new VerifyMinListener(-1,MessageFormat.format(Messages.Tips_pleaseEnterTheCorrect, Messages.Score)));
		
		CLabel descLabel = new CLabel(composite, SWT.NONE);
		descLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		descLabel.setText(Messages.Description + "：");
		
		scoreDescText = new Text(composite, SWT.V_SCROLL | SWT.MULTI | SWT.WRAP | SWT.BORDER);
		GridData gd_scoreDescText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_scoreDescText.heightHint = 50;
		scoreDescText.setLayoutData(gd_scoreDescText);
		// The description is capped at 200 characters.
		scoreDescText.setTextLimit(200);
		Label separator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		Composite buttonComposite = new Composite(container, SWT.NONE);
	
		buttonComposite.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		buttonComposite.setLayout(new GridLayout(2, false));
		buttonComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	
		EButton save_btn = new EButton(buttonComposite, SWT.NONE);
		save_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		GridData gd_completeBtn = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_completeBtn.widthHint = 90;
		save_btn.setLayoutData(gd_completeBtn);
		save_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				completeAction();
			}
		});
		save_btn.setText(Messages.Button_ok);
	
		EButton cancel_btn = new EButton(buttonComposite, SWT.NONE);
		cancel_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		cancel_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				cancelAction();
			}
		});
		GridData gd_cancelBtn = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_cancelBtn.widthHint = 90;
		cancel_btn.setLayoutData(gd_cancelBtn);
		cancel_btn.setText(Messages.Button_cancel);
	
		init();
		return container;
	}

	/**
	 * 初始化数据
	 */
	private void init(){
		// A null item means add mode; the new item has no id, so the duplicate check compares
		// against every sibling.
		if(scoreItem == null){
			scoreItem = new ScoreItem();
		}
		scoreText.setText(ObjectUtils.getObjString(scoreItem.getScore()));
		scoreDescText.setText(ObjectUtils.getObjString(scoreItem.getName()));
	}
	
	/**
	 * 完成设置 
	 */
	private void completeAction(){
		// Checks the inputs in the form composite and returns early, leaving the dialog open, if
		// any of them fails.
		if(!ValidateUtils.checkInput(scoreText.getParent())){
			return;
		}
		BigDecimal score = ObjectUtils.getObjBigDecimal(scoreText.getText().trim(), Constants.SCORE_SCALE);
		
		BigDecimal maxScore = ObjectUtils.getObjBigDecimal(factorScore, Constants.SCORE_SCALE);
		
		// Only a score strictly greater than the maximum is rejected. With a maximum of 10, a
		// score of 10 passes and 10.5 is refused.
		if(score.compareTo(maxScore) > 0) {
			MessageDialog.openInformation(getShell(), "客观范围打分分值范围：0-"+maxScore+"！");
			
        	scoreText.setFocus();
        	return;
        } 
		
		boolean isExist = false;
		// compareTo ignores scale, so 5 and 5.00 count as the same score. When editing, the item
		// with the same non-empty id is skipped, so re-saving an unchanged score is allowed.
		for(ScoreItem item : itemList ){
			//排除本身，比较与其他子项是否存在相同分数值
			if(StringUtils.isNotEmpty(scoreItem.getId()) && StringUtils.equals(item.getId(), scoreItem.getId())){
				continue;
			}
			if(score.compareTo(item.getScore()) == 0){
				isExist = true;
				break;
			}
		}
		
		if(!isExist){
			// A fresh UUID is assigned on every successful OK, including edits, so an edited
			// item's id changes.
			scoreItem.setId(UuidUtils.getUUID());
			scoreItem.setScore(score);
			scoreItem.setName(scoreDescText.getText().trim());
			if(callBack != null) {
				callBack.callBackObject(scoreItem);
				cancelAction();
			}
        }else{
        	// On a duplicate the dialog stays open and nothing is sent to the callback.
        	MessageDialog.openWarning(getShell(), "分值【"+score+"】"+Messages.Tips_AlreadyExistsPleaseRetype);
        	scoreDescText.setFocus();
        	return;
        }
	}
	
	/**
	 * 取消
	 */
	private void cancelAction(){
		// Closes without calling the callback, so the caller receives nothing.
		getShell().close();
	}
	
	@Override
	protected Point getInitialSize() {
		// The dialog opens at a fixed size of 300 by 200.
		return new Point(300, 200);
	}

}
