package com.gx.tools.ole.bjca;

import com.gx.tools.ole.signature.CircleSignatureComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * 替身：北京 CA（BJCA）扫码签名厂商界面的替身（扫码签名板是设备，本机没有），签章由 SignaturePdfUtils 替身完成。
 * 北京 CA（BJCA）扫码签名：手机扫码对评标报告签章
 */
public class BJCASaomaCircleSignatureComposite extends CircleSignatureComposite {

	public BJCASaomaCircleSignatureComposite(Composite parent, int style) {
		super(parent, style, "SAOMA", "BJCASaoma");
	}
}
