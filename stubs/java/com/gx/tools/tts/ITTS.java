/*
 * 替身（stand-in）：代替厂商语音合成库中的 com.gx.tools.tts.ITTS（朗读文字的语音引擎接口）。
 * 真实的语音引擎（Windows 语音）在此无法获得，替身引擎见 TTSEnginUtil。
 */
package com.gx.tools.tts;

/**
 * 语音引擎：朗读文字、停止朗读
 */
public interface ITTS {

	/** 朗读文字（不等读完即返回） */
	void speak(String text);

	/** 停止朗读 */
	void stop();
}
