/*
 * Single-method contract whose saveEvaluactionPrice hands a boolean result back to the caller.
 */
package com.gx.obe.management.Lisener;

public interface EvaluationPriceModifyListener {
	boolean saveEvaluactionPrice();
}
