/*
 * Dialog for creating or editing an evaluation room within the evaluation area whose id the caller
 * passes. init substitutes an empty EvaluationRoom when none is given and copies the room's name
 * and address into the text fields. On save, the required fields are validated and the trimmed
 * name is checked for a clash with other rooms in the same area. The audit fields are then filled,
 * the room is persisted with saveOrUpdateReturn, the stored entity is handed to the optional
 * callback, and the dialog closes.
 */
package com.gx.obe.management.dialog;

import com.gx.obe.ColorConstants;
import com.gx.obe.components.core.Constants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.evaluation.EvaluationRoom;
import com.gx.obe.web.service.evaluation.EvaluationRoomService;
import com.gx.utils.NowTimeUtils;
import com.swtdesigner.ResourceManager;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.listener.VerifyRequiredListener;
import org.eclipse.swt.core.utils.ValidateUtils;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.EDialog;
import org.eclipse.swt.core.widgets.ESepator;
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
 * 评标室
 * @类: EvaluationRoomDialog
 */
public class EvaluationRoomDialog extends EDialog {

	/**
	 * Created in the constructor; used only by the save action.
	 */
	private EvaluationRoomService evaluationRoomService;	
	/** 评标室对象*/
	private EvaluationRoom evaluationRoom;
	/** 评标区ID*/
	private String evaluationAreaId;
	// 回调方法
	private CallBack callBack;
	private CLabel evalAreaNameText;
	private Text evalRoomNameText;
	private Text evalRoomAddressText;
	private EButton save_btn;

	/**
	 * Create the dialog.
	 * @param parentShell
	 * @param callBack
	 */
	public EvaluationRoomDialog(Shell parentShell, String evalAreaId, EvaluationRoom evaluationRoom, CallBack callBack) {
		// The room may be null, which means create mode. The callback may also be null.
		super(parentShell);
		LogUtils.logClass(EvaluationRoomDialog.class);
		
		this.callBack = callBack;
		
		this.evaluationRoom = evaluationRoom;
		
		this.evaluationAreaId = evalAreaId;
		
		evaluationRoomService = new EvaluationRoomService();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Layout: the form grid fills the top, followed by a separator and a two-button bar.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.verticalSpacing = 0;
		gl_container.horizontalSpacing = 0;
		gl_container.marginHeight = 0;
		gl_container.marginWidth = 0;
		container.setLayout(gl_container);
		
		Composite evaluationRoomFormComposite = new Composite(container, SWT.NONE);
		evaluationRoomFormComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_evaluationRoomFormComposite = new GridLayout(1, false);
		gl_evaluationRoomFormComposite.marginHeight = 0;
		gl_evaluationRoomFormComposite.marginWidth = 0;
		gl_evaluationRoomFormComposite.verticalSpacing = 0;
		evaluationRoomFormComposite.setLayout(gl_evaluationRoomFormComposite);

		Composite composite_3 = new Composite(evaluationRoomFormComposite, SWT.NONE);
		composite_3.setLayout(new GridLayout(2, false));
		GridData gd_composite_3 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		composite_3.setLayoutData(gd_composite_3);
		
		Label label = new Label(composite_3, SWT.NONE);
		label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		label.setText("所属评标区：");
		
		evalAreaNameText = new CLabel(composite_3, SWT.NONE);
		evalAreaNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label label_1 = new Label(composite_3, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		label_1.setText("评标室名称：");
		
		evalRoomNameText = new Text(composite_3, SWT.BORDER);
		evalRoomNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Marks the name as required with this message. The save action enforces it through
		// ValidateUtils.checkInput on this same composite.
		evalRoomNameText.addVerifyListener(new VerifyRequiredListener(evalRoomNameText, new String[]{"评标室名称不能为空！"}));
		// Names are limited to 50 characters and addresses to 200.
		evalRoomNameText.setTextLimit(50);
		
		Label label_2 = new Label(composite_3, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.END, SWT.FILL, false, true, 1, 1));
		label_2.setText("评标室地址：");
		
		evalRoomAddressText = new Text(composite_3, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_text_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_text_1.heightHint = 43;
		evalRoomAddressText.setLayoutData(gd_text_1);
		evalRoomAddressText.addVerifyListener(new VerifyRequiredListener(evalRoomAddressText, new String[]{"评标室地址不能为空！"}));
		evalRoomAddressText.setTextLimit(200);
		
		ESepator label_3 = new ESepator(container, SWT.HORIZONTAL | SWT.SEPARATOR);
		label_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		label_3.setBackground(ColorConstants.SEP_LIGHT_COLOR);
		
		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setBackgroundMode(SWT.INHERIT_FORCE);
		composite_1.setBackgroundImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/fill_bg.png"));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite_1.setLayout(new GridLayout(2, false));
		
		save_btn = new EButton(composite_1, SWT.NONE);
		save_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/save.png"));
		GridData gd_saveBtn = new GridData(SWT.END, SWT.CENTER, true, false, 1, 1);
		gd_saveBtn.widthHint = 90;
		save_btn.setLayoutData(gd_saveBtn);
		save_btn.setText(Messages.Button_save);
		save_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				saveEvalBidRoomAction();
			}
		});
		
		EButton close_btn = new EButton(composite_1, SWT.NONE);
		close_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/close.png"));
		GridData gd_button = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
		gd_button.widthHint = 90;
		close_btn.setLayoutData(gd_button);
		close_btn.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				// Closes without saving or calling the callback.
				getShell().close();
			}
		});
		close_btn.setText(Messages.Button_close);
		
		// 初始化相关信息
		init();
		
		// init has already filled the fields by the time the container is returned.
		return container;
	}

	/**
	 * 初始化相关信息
	 */
	private void init() {
		// The new empty entity has no id, which later sends the save down the create branch.
		if(evaluationRoom == null) {
			// 创建新的评标室对象
			evaluationRoom = new EvaluationRoom();
		}
		// 刷新评标室信息：查看显示、编辑显示
		refreshEvalBidRoomForm();
	}
	
	/**
	 * @Title: refreshEvalBidRoomForm 
	 * @Description: 刷新评标室信息
	 */
	private void refreshEvalBidRoomForm() {
		// Text.setText throws on null, so the fields pass through ObjectUtils.getObjString first.
		this.evalRoomAddressText.setText(ObjectUtils.getObjString(evaluationRoom.getEvalRoomAddress()));
		this.evalRoomNameText.setText(ObjectUtils.getObjString(evaluationRoom.getEvalRoomName()));
	}
	
	/**
	 * 保存事件
	 */
	private void saveEvalBidRoomAction() {
		// 按钮禁止点击时
		if(!save_btn.getEnabled()){
			// A disabled button ignores the click.
			return;
		}
		// 验证输入项
		if (!ValidateUtils.checkInput(evalRoomNameText.getParent())) {
			// On failed validation the dialog stays open and nothing is written.
			return;
		}
		// The trimmed name is used both for the duplicate check and as the stored value, so " Room
		// " and "Room" count as the same name.
		String evaluationRoomName = evalRoomNameText.getText().trim();
		// 修改时，验证除本评标室以外，系统中不存在同名的评标室
		String id = null;
		// For a new room, creation time, creator and use status "01" are set and id stays null, so
		// the lookup checks every room in the area. For an existing room, its id is passed so the
		// lookup can leave that room out.
		if(StringUtils.isEmpty(evaluationRoom.getId())) {
			evaluationRoom.setCreateTime(NowTimeUtils.getNowDate());
			evaluationRoom.setCreateUserId(Constants.USER.getId());
			evaluationRoom.setUseStatus("01");
		} else {
			id = evaluationRoom.getId();
		}
		// Any id returned means another room in this area already has the name: a warning is
		// shown, focus moves to the name field, and the dialog stays open.
		List<Object> objIds = evaluationRoomService.getEvaluationRoomIdList(id, evaluationRoomName, evaluationAreaId);
		if (objIds != null && objIds.size() > 0){
			MessageDialog.openWarning(getShell(), new StringBuilder().append(evaluationRoomName).append(Messages.Tips_AlreadyExistsPleaseRetype).toString());
			evalRoomNameText.setFocus();
			return;
		}
		
		// 设置评标室名称（名称去除2边的空格）
		evaluationRoom.setEvalRoomName(evaluationRoomName);
		// 设置评标室地址
		evaluationRoom.setEvalRoomAddress(evalRoomAddressText.getText().trim());
		// Set on every save, for created and edited rooms alike.
		evaluationRoom.setEvalRoomType("01"); // 评标室的类型
		// 设置评标区ID
		evaluationRoom.setEvaluationAreaId(evaluationAreaId);
		// Modification time and user are refreshed on every save, including the first.
		evaluationRoom.setModifyTime(NowTimeUtils.getNowDate());
		evaluationRoom.setModifyUserId(Constants.USER.getId());
		
		// The field is replaced by the returned entity. The callback runs only when that entity is
		// non-null, but the dialog closes either way.
		evaluationRoom = evaluationRoomService.saveOrUpdateReturn(evaluationRoom);
		if(callBack != null && evaluationRoom != null) {
			callBack.callBackObject(evaluationRoom);
		}
		
		// 返回
		getShell().close();
	}
	
	
	/**
	 * Fixed initial size in pixels, width then height.
	 */
	protected Point getInitialSize() {
		return new Point(398, 237);
	}
}
