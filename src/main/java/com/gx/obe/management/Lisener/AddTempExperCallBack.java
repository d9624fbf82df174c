/*
 * Abstract callback with one method; subclasses implement addTempExper to receive an int count and
 * its String type.
 */
package com.gx.obe.management.Lisener;

public abstract class AddTempExperCallBack {
	public abstract void addTempExper(int number,String numberType);
}
