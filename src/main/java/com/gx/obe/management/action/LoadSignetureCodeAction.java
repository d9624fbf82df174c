/*
 * Shows a circle-signature composite for the action's tender project and the logged-in user,
 * picking its implementation from a configuration property. It clears the parent itself rather
 * than going through onLoad and loadComposite.
 */
package com.gx.obe.management.action;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.components.core.Constants;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.tools.ole.bjca.BJCASaomaCircleSignatureComposite;
import com.gx.tools.ole.cfca.CFCASaomaCircleSignatureComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LoadSignetureCodeAction extends Action {

	@Override
	public void run() {
		ActionListener listener = this.getListener();
		TenderProjectEntity tenderProjectEntity=this.getTenderProject();
		if(tenderProjectEntity!=null){
			// Only the exact value "CFCASaoma" selects the CFCA composite. Any other value,
			// including the default used when the property is unset, selects the BJCA one.
			String signaturePdfvalue=PropertiesUtils.getProperty("saomaSignaturePdf", "");
			Composite composite = listener.getParentComposite();
			for (Control control : composite.getChildren()) {
				control.dispose();
			}
			if("CFCASaoma".equals(signaturePdfvalue)){
				CFCASaomaCircleSignatureComposite circleSignatureComposite = new CFCASaomaCircleSignatureComposite(composite,SWT.NONE);
				circleSignatureComposite.refreshSignatureFiles(tenderProjectEntity,Constants.USER); 
			}else {
				BJCASaomaCircleSignatureComposite circleSignatureComposite = new BJCASaomaCircleSignatureComposite(composite,SWT.NONE);
				circleSignatureComposite.refreshSignatureFiles(tenderProjectEntity,Constants.USER); 
			}
			// Layout is redone so the new child is sized and shown in place of the disposed ones.
			composite.layout();
		}
	}
}
