/*
 * 替身（stand-in）：代替厂商 CA 引擎库中的 com.gx.tools.ca.CAEngineFactory（按 CA 厂商取引擎、安装厂商驱动）。
 * 真实的 CA 引擎、驱动与 USB Key 在此无法获得：替身引擎只读出当前插入的 USB Key 中的证书，此处没有 USB Key，
 * 所以证书列表为空，程序走自己的“未检测到证书”流程（只有测试自己的调用可以用 insertUsbKey 放入证书）；安装驱动只记录所选厂商没有可安装的驱动。
 */
package com.gx.tools.ca;

import com.gx.obe.config.utils.PropertiesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 按 CA 厂商（数据字典 CA_TYPE，配置项 caEngine）取 CA 引擎
 */
public class CAEngineFactory {

	private static final Logger LOG = Logger.getLogger(CAEngineFactory.class);

	/** 插入本机的 USB Key 中的证书：此处没有 USB Key，程序与配置都不放入证书，只有测试自己的调用可以放入 */
	private static final List<CACert> USB_KEY = new ArrayList<CACert>();

	/** 插入一张装有该证书的 USB Key（只供测试调用） */
	public static void insertUsbKey(CACert cert) {
		USB_KEY.add(cert);
	}

	/** 取 CA 引擎：caType 为 null 时用配置项 caEngine；没有选择厂商时为 null */
	public static ICAEngine getCaIngine(String caType) {
		if (caType == null) {
			caType = PropertiesUtils.getProperty("caEngine", "");
		}
		if (caType.length() == 0) {
			return null;
		}
		return new UsbKeyEngine(caType);
	}

	/** 安装所选 CA 厂商的驱动：此处没有驱动可装，只记录 */
	public static void installDriver() {
		String caType = PropertiesUtils.getProperty("caEngine", "");
		LOG.info("CA 厂商 " + caType + " 没有可安装的驱动（替身：本机无 CA 驱动与 USB Key）");
	}

	/**
	 * 替身引擎：证书只来自当前插入的 USB Key，此处没有 USB Key
	 */
	private static class UsbKeyEngine implements ICAEngine {

		private final String caType;

		/** 当前插入的 USB Key 中的证书 */
		private final List<CACert> keyCertList = new ArrayList<CACert>(USB_KEY);

		UsbKeyEngine(String caType) {
			this.caType = caType;
		}

		public List<CACert> readCaCertList() {
			return new ArrayList<CACert>(keyCertList);
		}

		public boolean loginCa(CACert cert) {
			boolean held = cert != null && keyCertList.contains(cert);
			if (!held) {
				LOG.warn(caType + " 引擎：USB Key 中没有该证书，不能登录");
			}
			return held;
		}

		public void releaseCa() {
			keyCertList.clear();
		}
	}
}
