package com.gx.tools.ole.cfca;

import com.gx.tools.ole.signature.CircleSignatureComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * 替身：中国金融认证中心（CFCA）扫码签名厂商界面的替身（扫码签名板是设备，本机没有），签章由 SignaturePdfUtils 替身完成。
 * 中国金融认证中心（CFCA）扫码签名：手机扫码对评标报告签章
 */
public class CFCASaomaCircleSignatureComposite extends CircleSignatureComposite {

	public CFCASaomaCircleSignatureComposite(Composite parent, int style) {
		super(parent, style, "SAOMA", "CFCASaoma");
	}
}
