/*
 * Abstract callback with two hooks; AddTemplate takes a boxed Boolean, so an implementation can
 * receive null besides true or false.
 */
package com.gx.obe.management.Lisener;

public abstract class AddTemplateCallBackAdapter {
	public abstract void AddTemplate(Boolean succ);
	public abstract void updateTemplat();
}
