/*
 * Shows a panel with one clickable label that opens a single-file dialog for an XML file. The
 * chosen file is parsed into evaluation factors for the project passed to setTenderProject, and
 * the top-level ones are handed to the callback set with setCallBack. Each outcome is appended as
 * a line to a read-only, scrolling text box under the label. Both setters take effect at click
 * time. With no callback set, a parsed list is dropped and no success line is written.
 */
package com.gx.obe.management.composite;

import com.gx.obe.common.file.utils.ParsingXmlUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.util.utils.XmlUtils;
import com.gx.obe.web.entity.evaluation.EvaluationFactor;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.widgets.ELabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * 选择指标文件界面
 */
public class SelectLocalFactorFileComposite extends Composite {
	
	private Text messageLabel;
	private TenderProjectEntity tenderProjectEntity;
	private CallBack callBack;
	private Logger LOG = Logger.getLogger(SelectLocalFactorFileComposite.class);
	public void setTenderProject(TenderProjectEntity tenderProjectEntity){
		this.tenderProjectEntity = tenderProjectEntity;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public SelectLocalFactorFileComposite(Composite parent, int style) {
		super(parent, style);
		
		//LOG 记录
		LogUtils.logClass(SelectLocalFactorFileComposite.class);
		setLayout(new GridLayout(1, false));
		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		composite.setLayout(gl_composite);
		
		// The label acts as the button: releasing the mouse over it starts file selection.
		ELabel selectEvalFactorBtn = new ELabel(composite, 1026);
		selectEvalFactorBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				selectEvalFactorAction();
			}
		});
		selectEvalFactorBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons",
				"icons/book-open_green.png"));
		selectEvalFactorBtn.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1));
		selectEvalFactorBtn.setFont(SWTResourceManager.getFont("宋体", 14, SWT.BOLD));
		selectEvalFactorBtn.setText("选择指标");
		
		messageLabel = new Text(composite, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_label.heightHint = 60;
		messageLabel.setLayoutData(gd_label);
		messageLabel.setText("         ");
		// init empties the placeholder text set just above, so the panel starts with no message.
		init();

	}
	
	private void init(){
		messageLabel.setText("");
		
	}
	
	private void selectEvalFactorAction(){
		// Clearing first makes each click start a fresh message log, since callBackMsg appends to
		// the current text.
		messageLabel.setText("");
		String fileName = FileDialogUtils.getFileNames(
				SWT.SINGLE, "请选择指标文件",
				new String[] { "*.xml" }, new String[][] { { "所有投标文件(*.xml)" } });
		// An empty name, as when the dialog yields nothing, leaves the panel unchanged.
		if (StringUtils.isNotEmpty(fileName)) {
			Document factorDoc = XmlUtils.getXmlDocument(fileName);
			List<EvaluationFactor> evalFactorList = null;
			try {
				evalFactorList = ParsingXmlUtils
						.parsingEvaluationFactorXML(factorDoc, tenderProjectEntity);
			}catch(Exception e){
				 // On a parse failure the list stays null, so the checks below are skipped and
				 // only this failure line is shown.
				 LOG.error("解析指标文件失败", e);
				 callBackMsg(false,"解析指标文件失败！");
			}
			
			
			if (evalFactorList != null) {
				if(evalFactorList.size() > 0){
					// Only factors without a parent id are passed on, but the success count uses
					// the full parsed list: 3 top-level factors with 7 children report 10.
					List<EvaluationFactor> finalFactorList = initEvaluationFactorList(evalFactorList);
					if(callBack != null){
						callBack.callBackObject(finalFactorList);
						callBackMsg(true, "共读取"+evalFactorList.size()+"个评审指标，读取结束！");
					}
				}else{
					callBackMsg(false, "未检测到评审指标项！");
				}
			}
					
		}
	}
	
	/**
	 * Keeps entries whose parent id is empty, in input order; null or empty input yields a new
	 * empty list, never null.
	 */
	private List<EvaluationFactor> initEvaluationFactorList(List<EvaluationFactor> factorList){
		List<EvaluationFactor> tempEvalFactorList = new ArrayList<EvaluationFactor>();
		if(factorList != null && factorList.size() > 0){
			for(EvaluationFactor parentFactor:factorList){
				if(StringUtils.isEmpty(parentFactor.getParentId())){
					tempEvalFactorList.add(parentFactor);
				}
			}
			return tempEvalFactorList;
		}
		return tempEvalFactorList;
	}
	
	/**
	 * Adds a line marked with a check on success or a cross on failure, then moves the caret to
	 * the end so the newest line is shown; does nothing once the box is disposed.
	 */
	private void callBackMsg(boolean bool,String msg){
		if(messageLabel == null || messageLabel.isDisposed()){
			return;
		}
		messageLabel.setText(messageLabel.getText()+"\r\n "+(bool?"√":"×")+msg);
		messageLabel.setSelection(messageLabel.getText().length());
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
