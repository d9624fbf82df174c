/*
 * Holds task enums. STATE pairs each state with its stored code, for example NOT_STARTED with
 * "00".
 */
package com.gx.obe.business.enumeration;

/**
 * 任务的枚举
 */
public class TaskEnum {

	/** 任务状态 */
	public enum STATE {
		/** 未开始 */
		NOT_STARTED("00");

		private final String key;

		STATE(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
