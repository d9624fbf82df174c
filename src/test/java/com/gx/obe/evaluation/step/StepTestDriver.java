/*
 * Static helpers shared by the evaluation step tests. sql runs statements directly against the
 * test database, and addSupplier stores a bidder. loadInto attaches a listener so an Action's page
 * lands in a given Composite, and onComplete wraps a Runnable as the listener called when a step
 * finishes.
 */
package com.gx.obe.evaluation.step;

import com.gx.obe.action.bean.Action;
import com.gx.obe.action.listener.ActionListener;
import com.gx.obe.evaluation.step.listener.ExpertEvaluationListener;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.service.DBHelper;
import com.gx.obe.web.service.SupplierService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 评审步骤的测试共用：直接执行 SQL（专家端写入的数据），投标人，像结果页签那样把步骤的动作装入页面
 */
public class StepTestDriver {

	private StepTestDriver() {
	}

	/** 执行 SQL；查询时为第一行第一列 */
	public static String sql(String sql, Object... params) throws Exception {
		try (Connection conn = DBHelper.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			// Parameters bind by position, so params must follow the order of the ? marks.
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			// execute returns false for inserts and updates, which yield null.
			if (!ps.execute()) {
				return null;
			}
			ResultSet rs = ps.getResultSet();
			// Only the first column of the first row is read. No rows gives null, while a SQL NULL
			// in that cell becomes the text "null" through String.valueOf.
			return rs.next() ? String.valueOf(rs.getObject(1)) : null;
		}
	}

	/** 项目（标段）的投标人 */
	public static Supplier addSupplier(String tenderId, String id, String name) {
		Supplier supplier = new Supplier();
		supplier.setId(id);
		supplier.setTenderId(tenderId);
		supplier.setSupplierName(name);
		new SupplierService().saveOrUpdate(supplier);
		return supplier;
	}

	/** 动作装载到 parent 中：装载前清空 parent，装入后重新布局 */
	public static void loadInto(Action action, final Composite parent) {
		// Must be registered before action.run(). onLoad disposes what parent holds, so one parent
		// can show several pages in turn, and loadComposite lays the new page out.
		action.addActionListener(new ActionListener() {
			public void onLoad(Action a) {
				for (Control control : parent.getChildren()) {
					control.dispose();
				}
			}

			public void loadComposite(Action a, Composite composite) {
				parent.layout(true, true);
			}

			public Composite getParentComposite() {
				return parent;
			}
		});
	}

	/** 步骤完成时执行 onComplete 的评审监听（动作的数据 expertEvaluationListener） */
	public static ExpertEvaluationListener onComplete(final Runnable onComplete) {
		return new ExpertEvaluationListener() {
			public void complete() {
				onComplete.run();
			}

			// Left empty: only completion is observed.
			public void refresh() {
			}
		};
	}
}
