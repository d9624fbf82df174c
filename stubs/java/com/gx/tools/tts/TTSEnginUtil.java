/*
 * 替身（stand-in）：代替厂商语音合成库中的 com.gx.tools.tts.TTSEnginUtil（取本机的语音引擎）。
 * 真实的语音引擎在此无法获得：替身引擎不发声，只在日志中记下开始朗读的文字（前 50 字）与停止朗读，
 * 并记住正在朗读的文字，停止后清空。
 */
package com.gx.tools.tts;

import org.apache.log4j.Logger;

/**
 * 取语音引擎
 */
public class TTSEnginUtil {

	private static final Logger LOG = Logger.getLogger(TTSEnginUtil.class);

	private static ITTS engin;

	/** 本机的语音引擎（全程一个） */
	public static synchronized ITTS getTTSEngin() {
		if (engin == null) {
			engin = new LogTTS();
		}
		return engin;
	}

	/** 不发声的引擎：朗读与停止记入日志 */
	private static class LogTTS implements ITTS {

		/** 正在朗读的文字，没有时为 null */
		private String speaking;

		@Override
		public synchronized void speak(String text) {
			speaking = text;
			LOG.info("朗读：" + (text.length() > 50 ? text.substring(0, 50) + "…" : text));
		}

		@Override
		public synchronized void stop() {
			if (speaking != null) {
				LOG.info("停止朗读");
			}
			speaking = null;
		}
	}
}
