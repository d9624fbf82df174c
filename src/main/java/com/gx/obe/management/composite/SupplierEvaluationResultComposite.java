/*
 * Builds an SWT form for a tender project's winning-bidder details and saves what the user enters.
 * The constructor lays out a scrolled grid of two columns and a save button that sits outside the
 * scrolled area, then calls init. init reloads the project through the service, fills the combo,
 * and creates the remaining fields. Each field is registered in textMap under an evaluation-param
 * key, and init then fills every registered field from the project's stored params. submitAction
 * reads the same map back, turns the combo index into a code, and saves only the id and params of
 * the project. The create methods must run before the fill loop in init, because textMap is the
 * only link between widgets and keys.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.message.Messages;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.TenderProjectService;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.calendar.CalendarUtil;
import org.eclipse.swt.core.widgets.EButton;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SupplierEvaluationResultComposite extends Composite {
	/**
	 * Taken first from the parent's data, then replaced in init by a copy fetched by id. Its
	 * evaluation params are both the source of the form's values and the target of saves.
	 */
	private TenderProjectEntity tenderProjectEntity;
	/**
	 * Inner grid of two columns inside the scrolled composite. The three-argument
	 * createTextComposite adds to it, and its computed size sets the scroll minimum.
	 */
	private Composite composite;
	/**
	 * Maps evaluation-param keys to their widgets: init reads params into them and submitAction
	 * writes every entry back. Putting the same key twice replaces the earlier widget.
	 */
	private Map<String, Text> textMap = new HashMap<String,Text>();	
	/**
	 * The selection index is turned into a winBidType code both in init and in submitAction.
	 */
	private Combo combo;
	
	/**
	 * Used only by init to fetch the project; saving goes through tenderProjectServices instead.
	 */
	private TenderProjectService  tenderProjectService;
	private ScrolledComposite scrolledComposite;
	/**
	 * Grid of two columns holding the short detail fields; each field takes one column unless
	 * isFill asks for both.
	 */
	private Composite winnerDetailComposite;
	/**
	 * Saved under the key childrenFirm; at most 50 characters.
	 */
	private Text childrenFirmText;

	private TenderProjectService tenderProjectServices;
	public SupplierEvaluationResultComposite(Composite parent, int style) {
		super(parent, style);
		setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		setBackgroundMode(SWT.INHERIT_FORCE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		tenderProjectServices=new TenderProjectService();
		// Precondition: the parent must already carry this data key, because init calls getId on
		// the result.
		tenderProjectEntity=(TenderProjectEntity) parent.getData("tenderProjectEntity");
		Composite borderComposite = new Composite(this, SWT.NONE);
		borderComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_borderComposite = new GridLayout(1, false);
		gl_borderComposite.marginHeight = 1;
		gl_borderComposite.marginWidth = 1;
		borderComposite.setLayout(gl_borderComposite);
		borderComposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		scrolledComposite = new ScrolledComposite(borderComposite, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.verticalSpacing = 1;
		gl_composite.horizontalSpacing = 1;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		scrolledComposite.setContent(composite);
		// Computed before any field exists; init recomputes it once all fields are added.
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		Composite composite_1 = new Composite(composite, SWT.NONE);
		composite_1.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gl_composite_1 = new GridLayout(2, false);
		composite_1.setLayout(gl_composite_1);
		Label label = new Label(composite_1, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		label.setForeground(ColorConstants.FONT_BLACK_COLOR);
		label.setText("中标候选人基本情况 第一中标候选人：");
		// Read-only, so only the items that init adds can be chosen.
		combo = new Combo(composite_1, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1));
		Composite childrenFirmComposite = new Composite(composite, SWT.NONE);
		childrenFirmComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		childrenFirmComposite.setLayout(new GridLayout(2, false));
		childrenFirmComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label childrenFirmLabel = new Label(childrenFirmComposite, SWT.NONE);
		childrenFirmLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		childrenFirmLabel.setText("分子公司：");
		childrenFirmLabel.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		childrenFirmLabel.setForeground(ColorConstants.FONT_BLACK_COLOR);
		childrenFirmText = new Text(childrenFirmComposite, SWT.NONE);
		childrenFirmText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		childrenFirmText.setTextLimit(50);
		// Spans both columns of composite so the detail fields can lay out two per row inside it.
		winnerDetailComposite = new Composite(composite, SWT.NONE);
		winnerDetailComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridLayout gl_winnerDetailComposite = new GridLayout(2, false);
		gl_winnerDetailComposite.verticalSpacing = 0;
		gl_winnerDetailComposite.horizontalSpacing = 0;
		gl_winnerDetailComposite.marginHeight = 0;
		gl_winnerDetailComposite.marginWidth = 0;
		winnerDetailComposite.setLayout(gl_winnerDetailComposite);
		winnerDetailComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Composite winnerDetailTitleComposite = new Composite(winnerDetailComposite,
				SWT.NONE);
		winnerDetailTitleComposite
				.setLayout(new GridLayout(1, false));
		winnerDetailTitleComposite.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 2, 1));
		// Dotted separator under the detail title, spanning both columns.
		ESepator req_sep = new ESepator(winnerDetailComposite, SWT.NONE);
		req_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		req_sep.setBackground(ColorConstants.BORDER_LINE_COLOR);
		req_sep.setLineStyle(SWT.LINE_DOT);
		req_sep.setLineWidth(2);
		Label label_1 = new Label(winnerDetailTitleComposite, SWT.NONE);
		label_1.setText("中标候选人简介");
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		label_1.setForeground(ColorConstants.FONT_BLACK_COLOR);
		// A child of this panel rather than of the scrolled content, so the save button stays
		// visible while the fields scroll.
		Composite composite_2 = new Composite(this, SWT.NONE);
		composite_2.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		composite_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		GridLayout gl_composite_2 = new GridLayout(2, false);
		composite_2.setLayout(gl_composite_2);
		EButton submitBtn = new EButton(composite_2, SWT.CHECK);
		submitBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		GridData gd_signBtn = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_signBtn.heightHint = 35;
		gd_signBtn.widthHint=200;
		submitBtn.setLayoutData(gd_signBtn);
		// Saving runs on mouse release over the button, not on a selection event.
		submitBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				submitAction();
			}
		});
		submitBtn.setText("保存上传材料");
		// Must come last: it needs combo, childrenFirmText, composite and winnerDetailComposite to
		// exist already.
		init();
	}

	private void init() {
		tenderProjectService = new TenderProjectService();
		// The form shows stored values from the service rather than those of the entity passed in
		// through the parent.
		tenderProjectEntity = tenderProjectService.getById(tenderProjectEntity.getId());
		
		// Index 0 is the placeholder; indices 1 to 5 match codes 00 to 04 here and in
		// submitAction, so reordering items means changing both.
		combo.add("----请选择----", 0);
		combo.add("最低价中标", 1);
		combo.add("次低价中标", 2);
		combo.add("最高价中标", 3);
		combo.add("次高价中标", 4);
		combo.add("中间价中标", 5);
		combo.select(0);
		// The only field created in the constructor, so it is registered here by hand.
		textMap.put("childrenFirm", childrenFirmText);
		createTextComposite("名称：", "winnerName", 50, false,false,null);
		createTextComposite("企业性质：", "winnerProperty", 50, false,false,null);
		createDateTextComposite("成立时间：", "winnerFoundTime");
		// On focus loss the field is emptied when ObjectUtils.getObjBigDecimal returns null for
		// the trimmed text.
		createTextComposite("注册资本金（万元）：", "winnerRegisterCapital", 20, false,false, new TextValueListener() {
			public boolean isCorrect(String textValue) {
				BigDecimal capital=ObjectUtils.getObjBigDecimal(textValue);
				if(capital!=null){
					return true;
				}
				return false;
			}
		});
		// Spans both columns and wraps, with a height hint of 36 and up to 2000 characters.
		createTextComposite("主要业绩：", "winnerAchievement", 2000, true,true,null);
		// These six areas go into composite with a span of 1, so they sit two per row, each 100
		// pixels high.
		createTextComposite("评标委员会评审意见（推荐理由）", "recommendReason",1);
		createTextComposite("否决投标情况", "vetoBidDetail",1);
		createTextComposite("中标候选人复审情况", "winnerReviewDetail",1);
		createTextComposite("价格调整说明", "bidPriceModifyMemo",1);
		createTextComposite("投标人代理品牌", "supplierProxyContent",1);
		createTextComposite("其他", "other",1);
		// Example: a stored 02 selects index 3; a missing or unknown code leaves the placeholder
		// at index 0.
		String winBidType = (String)tenderProjectEntity.getEvaluationParamByKey("winBidType");
		if("00".equals(winBidType)){
			combo.select(1);
		}else if("01".equals(winBidType)){
			combo.select(2);
		}else if("02".equals(winBidType)){
			combo.select(3);
		}else if("03".equals(winBidType)){
			combo.select(4);
		}else if("04".equals(winBidType)){
			combo.select(5);
		}
		// Only non-empty stored values are written, so fields with no stored value stay blank. The
		// read-only date field is filled the same way.
		for (String param : textMap.keySet()) {
			String textValue = (String)tenderProjectEntity.getEvaluationParamByKey(param);
			if(StringUtils.isNotEmpty(textValue)){
				textMap.get(param).setText(textValue);
			}
		}
		// Grows the scroll area to fit every field now created.
		scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	private void submitAction() {
		String winBidType = null;
		// Example: index 3 gives 02; the placeholder, or index -1 when nothing is selected, gives
		// an empty string.
		switch (combo.getSelectionIndex()) {
		case 1:
			winBidType="00";
			break;
		case 2:
			winBidType="01";
			break;
		case 3:
			winBidType="02";
			break;
		case 4:
			winBidType="03";
			break;
		case 5:
			winBidType="04";
			break;
		default:
			winBidType="";
			break;
		}
		// An empty selection is stored as an empty string rather than being removed.
		tenderProjectEntity.setEvaluationParam("winBidType", winBidType);
		// Every registered field is written trimmed, blank ones included, so clearing a field
		// overwrites its stored value.
		for (String param : textMap.keySet()) {
			tenderProjectEntity.setEvaluationParam(param, textMap.get(param).getText().trim());
		}
		// Only the id and params columns are updated; a true result shows a short success notice,
		// otherwise an error dialog.
		if(tenderProjectServices.updateAssignProperty(tenderProjectEntity, new String[] { "id", "params" })){
			MessageDialog.openShortMessage(Messages.Tips_saveSuccess);
		}else{
			MessageDialog.openError(getShell(),Messages.Dialog_warmTips,Messages.Tips_saveFail);
		}
	}

	/**
	 * 
	 * @param titleText 标题
	 * @param param 参数key
	 * @param horizontalSpan 水平占用的格子数：（1，2）1：占一半  2：占整行
	 * @return
	 */
	public Composite createTextComposite(String titleText,String param, int horizontalSpan) {
		// Added to composite, whose two columns let horizontalSpan 1 take half a row and 2 take
		// the full row.
		Composite textComposite = new Composite(composite, SWT.NONE);
		textComposite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridData gd_textComposite = new GridData(SWT.FILL, SWT.FILL, true, true, horizontalSpan, 1);
		// Width 500 and height 100 are hints; with grab set in both directions, the area can still
		// grow with the window.
		gd_textComposite.widthHint=500;
		gd_textComposite.minimumHeight=100;
		gd_textComposite.heightHint=100;
		textComposite.setLayoutData(gd_textComposite);
		GridLayout gl_textComposite = new GridLayout(1, false);
		gl_textComposite.verticalSpacing = 0;
		gl_textComposite.horizontalSpacing = 0;
		gl_textComposite.marginHeight = 0;
		gl_textComposite.marginWidth = 0;
		textComposite.setLayout(gl_textComposite);
		Composite composite_1 = new Composite(textComposite, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));
		composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Spans two cells, although its parent's layout has only one column.
		ESepator req_sep = new ESepator(textComposite, SWT.NONE);
		req_sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		req_sep.setBackground(ColorConstants.BORDER_LINE_COLOR);
		req_sep.setLineStyle(SWT.LINE_DOT);
		req_sep.setLineWidth(2);
		Label label = new Label(composite_1, SWT.NONE);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 11, SWT.BOLD));
		label.setForeground(ColorConstants.FONT_BLACK_COLOR);
		label.setText(titleText);
		// Wrapping multi-line area capped at 500 characters whatever its key.
		Text text = new Text(textComposite, SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		text.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		text.setTextLimit(500);
		// Registering the area is what makes init fill it and submitAction save it.
		textMap.put(param, text);
		return textComposite;
	}

	/**
	 * 
	 * @param titleText 标题
	 * @param param 参数KEY
	 * @param textLimit 输入长度限制
	 * @param isMultLine 是否多行
	 * @param isFill 是否占满两列
	 * @param listener 失去焦点时的校验回调，校验不通过则清空
	 * @return
	 */
	private Composite createTextComposite(String titleText, String param, int textLimit, 
			boolean isMultLine,boolean isFill, final TextValueListener listener) {
		// This local composite hides the field of the same name; it is placed in
		// winnerDetailComposite.
		Composite composite = new Composite(winnerDetailComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginLeft = 20;
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);
		// isFill true spans both detail columns; false takes one, giving two fields per row.
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, false, isFill?2:1, 1);
		gd_composite.widthHint = 200;
		composite.setLayoutData(gd_composite);
		Label label_1 = new Label(composite, SWT.NONE);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		label_1.setAlignment(SWT.RIGHT);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, true, 1, 1));
		label_1.setText(titleText);
		// Multi-line fields wrap and scroll; others are a plain single line with no border,
		// relying on the underline drawn below.
		final Text text = new Text(composite, isMultLine? SWT.WRAP | SWT.MULTI | SWT.V_SCROLL:SWT.NONE);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
		if (isMultLine) {
			gd_text.heightHint = 36;
		}
		text.setLayoutData(gd_text);
		text.setTextLimit(textLimit);
		// Checked only when focus leaves, so invalid text can remain while the user is typing.
		if(listener != null){
			text.addFocusListener(new FocusAdapter(){
				public void focusLost(FocusEvent e) {
					// The trimmed value is tested, but a valid entry is left untrimmed until
					// submitAction trims it on save.
					if(!listener.isCorrect(text.getText().trim())){
						text.setText("");
					}
				}
			});
		}
		// Draws a one-pixel line in the border color along the bottom row (height minus 1), across
		// the full width, as the field's underline.
		text.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setForeground(ColorConstants.BORDER_LINE_COLOR);
				e.gc.drawLine(0, text.getBounds().height - 1,
						text.getBounds().width,
						text.getBounds().height - 1);
			}
		});
		textMap.put(param, text);
		return composite;
	}
	
	/**
	 * 
	 * @param titleText 标题
	 * @param param 参数KEY
	 * @return
	 */
	private Composite createDateTextComposite(String titleText, String param) {
		Composite composite = new Composite(winnerDetailComposite, SWT.NONE);
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginLeft = 20;
		composite.setLayout(gl_composite);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1);
		gd_composite.widthHint = 200;
		composite.setLayoutData(gd_composite);
		Label label_1 = new Label(composite, SWT.NONE);
		label_1.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NONE));
		label_1.setAlignment(SWT.RIGHT);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, true, 1, 1));
		label_1.setText(titleText);
		// Not editable, so its value comes from init or from the calendar icon.
		final Text text = new Text(composite, SWT.NONE);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_text.widthHint = 200;
		text.setLayoutData(gd_text);
		text.setEditable(false);
		text.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setForeground(ColorConstants.BORDER_LINE_COLOR);
				e.gc.drawLine(0, text.getBounds().height - 1,
						text.getBounds().width,
						text.getBounds().height - 1);
			}
		});
		// Icon label that acts as the trigger for picking a date.
		CLabel timeLabel = new CLabel(composite, SWT.NONE);
		timeLabel.setImage(ResourceManager.getPluginImage(
				"com.gx.obe.common.icons", "icons/data.png"));
		timeLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Passes the text and the pattern yyyy-MM-dd 00:00:00 to CalendarUtil.getDates;
				// whatever ends up in the text is what gets saved.
				CalendarUtil.getDates(text, "yyyy-MM-dd 00:00:00");
			}
		});
		// Registered so the stored date is shown by init and written back by submitAction.
		textMap.put(param, text);
		return composite;
	}
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Validation callback for fields built by the six-argument createTextComposite; returning
	 * false empties the field when it loses focus.
	 */
	interface TextValueListener{
		public boolean isCorrect(String textValue);
	}
}
