/*
 * Abstract hook with one argument-less method, clearEvalNodeActionListener, that subclasses
 * implement.
 */
package com.gx.obe.management.Lisener;

public abstract class MoreOperationListener { 
	public abstract void clearEvalNodeActionListener();
}
