/*
 * Checks that the LoadEvaluationFactorAction page cannot be opened without a licence.
 */
package com.gx.obe.management.composite;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.security.SecurityRuntimeException;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 评标步骤页（菜单 LoadEvaluationFactorAction）没有授权证书时不能打开；它打开的窗口在 dialog、shell 的测试中 */
public class EvaluationStepManagerCompositeTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void refusesToOpenWithoutLicence() {
		Composite parent = new Composite(new org.eclipse.swt.widgets.Shell(Display.getDefault()), 0);
		// The failure happens while a class is being initialised, so the test sees
		// ExceptionInInitializerError and the SecurityRuntimeException only as its cause.
		Error error = assertThrows(ExceptionInInitializerError.class, () -> ScreenDriver.openPage(parent,
				"LoadEvaluationFactorAction", ExpertData.newProject("ES-01", null).getId()));
		assertInstanceOf(SecurityRuntimeException.class, error.getCause());
		parent.getShell().dispose();
	}
}
