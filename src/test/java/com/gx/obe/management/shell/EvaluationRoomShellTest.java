/*
 * Exercises the evaluation-room shell on one project that env() builds once. The setup has two
 * experts, only the leader signed in, two evaluation steps, and a step record marking the leader's
 * detailed review as submitted. It also adds one supplier with a bid file and a video config
 * giving the live-stream prefix. Each test enters through enterRoom(), which opens the room
 * action, finds the live room shell among the display's shells and waits for the progress
 * composite. Each test then checks one feature. All tests share this database state, so the test
 * that changes the project status restores it in finally.
 */
package com.gx.obe.management.shell;

import static org.junit.jupiter.api.Assertions.*;

import com.gx.obe.UiEvents;
import com.gx.obe.UiTexts;
import com.gx.obe.business.entity.ExpertEvaluationStep;
import com.gx.obe.common.composite.BrowseBidFileComposite;
import com.gx.obe.common.composite.ExpertEvlauationProgressComposite;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.button.StepProgressButton;
import com.gx.obe.evaluation.step.StepTestDriver;
import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;
import com.gx.obe.message.Messages;
import com.gx.obe.web.entity.Supplier;
import com.gx.obe.web.entity.evaluation.EvaluationStep;
import com.gx.obe.web.entity.expert.Expert;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.service.SupplierService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.obe.web.service.expert.ExpertEvaluationStepService;
import com.gx.obe.web.service.expert.ExpertService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 会审室：进入会审室看本标进度与专家席，查阅投标文件，评标完成后不能再下载投标文件，双击专家看直播
 */
class EvaluationRoomShellTest {

	@RegisterExtension
	ScreenDriver driver = new ScreenDriver();

	@BeforeAll
	static void env() throws Exception {
		com.gx.obe.TestEnv.init();
		ExpertData.newProject("HALL1", null);
		// The final "1" makes this expert the leader, as the "(组长)" label checked later shows.
		// Only this user is signed in below, so only this expert gets a seat.
		Expert leader = ExpertData.addExpert("HALL1", "u-li", "李明", "liming", 6, "1");
		ExpertData.addExpert("HALL1", "u-wang", "王芳", "wangfang", 6, "0");
		new ExpertService().updateSignTypeByTenderIdOrUserId("01", "HALL1", "u-li");
		step("专家签到", "01", "02", 1);
		// Only the detailed-review step's id is kept, because the expert step record below must
		// point at it.
		String detailStepId = step("详细评审", "05", "01", 2);
		// 专家端写入的进度：组长已提交详细评审
		ExpertEvaluationStep done = new ExpertEvaluationStep();
		done.setTenderId("HALL1");
		done.setStepId(detailStepId);
		done.setUserId(leader.getUserId());
		// Status "02" on the leader's record is shown as 已完成 for that expert's detailed review in
		// the progress check.
		done.setStepStatus("02");
		new ExpertEvaluationStepService().saveOrUpdate(done);
		Supplier supplier = new Supplier();
		supplier.setId("sup1");
		supplier.setTenderId("HALL1");
		supplier.setSupplierName("广西建工集团");
		new SupplierService().saveOrUpdate(supplier);
		// The path comes from FileConstants so the browse view finds pszb.xml in the supplier's
		// folder. A bare root element is enough for it to be listed.
		File bidFile = new File(FileConstants.getBidFilePath("HALL1", "sup1") + "pszb.xml");
		bidFile.getParentFile().mkdirs();
		Files.writeString(bidFile.toPath(), "<packEvalFactors/>");
		// The live-video window appends the expert's login name to this prefix, as the
		// double-click test asserts.
		Files.writeString(new File(FileConstants.PRODUCT_ROOT + "videoConfig.properties").toPath(),
				"livingAddressHead=rtmp://127.0.0.1/live/");
	}

	/**
	 * Saves one step of project HALL1 and returns the id assigned by saveOrUpdateReturn, so
	 * callers can refer to the stored row.
	 */
	private static String step(String name, String type, String status, int sortNo) {
		EvaluationStep step = new EvaluationStep();
		step.setTenderId("HALL1");
		step.setStepName(name);
		step.setStepType(type);
		step.setStepStatus(status);
		step.setSortNo(sortNo);
		return new EvaluationStepService().saveOrUpdateReturn(step).getId();
	}

	/** 打开会审室，等本标进度显示出来 */
	private EvaluationRoomShell enterRoom() {
		driver.open("EvaluationRoomAction", "HALL1");
		EvaluationRoomShell room = null;
		// The room is a child of some top-level shell, so both levels are scanned. The last live
		// match wins, which skips rooms already disposed by earlier tests.
		for (Shell shell : Display.getDefault().getShells()) {
			for (Shell child : shell.getShells()) {
				if (child instanceof EvaluationRoomShell roomShell && !child.isDisposed()) {
					room = roomShell;
				}
			}
		}
		assertNotNull(room);
		EvaluationRoomShell shell = room;
		// The progress composite appears some time after opening. Waiting up to five seconds keeps
		// the tests from reading an empty room.
		UiEvents.pumpUntil(() -> !UiEvents.find(shell, ExpertEvlauationProgressComposite.class).isEmpty(), 5000);
		return room;
	}

	@Test
	void showsProgressAndSeatsTheSignedExpert() {
		EvaluationRoomShell room = enterRoom();
		ExpertEvlauationProgressComposite progress = UiEvents.find(room, ExpertEvlauationProgressComposite.class).get(0);
		assertTrue(UiTexts.labels(progress).contains("李明(组长)："));
		List<String> steps = new ArrayList<String>();
		// Buttons come in widget order: the overall progress first, then one pair per expert. That
		// gives the three pairs expected below.
		for (StepProgressButton button : UiEvents.find(progress, StepProgressButton.class)) {
			steps.add(button.getText() + button.getToolTipText());
		}
		// 总体、李明、王芳各两步：签到后签到步骤完成，组长已提交详细评审
		assertEquals(List.of("1、专家签到已完成", "2、详细评审进行中", "1、专家签到已完成", "2、详细评审已完成", "1、专家签到未开始",
				"2、详细评审未开始"), steps);
		// 专家席：签到了的专家入座
		UiEvents.pumpUntil(() -> seated(room).size() == 1, 5000);
		assertEquals(List.of("李明"), seated(room));
	}

	/**
	 * A Canvas counts as an occupied seat only when its "expert" data holds an Expert. The seated
	 * expert's user name is collected for each such seat.
	 */
	private static List<String> seated(EvaluationRoomShell room) {
		List<String> names = new ArrayList<String>();
		for (Canvas chair : UiEvents.find(room, Canvas.class)) {
			if (chair.getData("expert") instanceof Expert expert) {
				names.add(expert.getUser().getUserName());
			}
		}
		return names;
	}

	@Test
	void theBoardCountsDownToTheEvaluationStart() throws Exception {
		// 一小时后开始评标
		StepTestDriver.sql("insert into tender_project_rule (id, tender_id, bid_evaluation_start_time) values ('HALL1', 'HALL1', ?)",
				new Timestamp(System.currentTimeMillis() + 3600 * 1000));
		EvaluationRoomShell room = enterRoom();
		// countDownTimeStr is private, so reflection fetches the array the board writes into.
		// Every poll reads that same array object and so sees its later updates.
		Field board = EvaluationRoomShell.class.getDeclaredField("countDownTimeStr");
		board.setAccessible(true);
		String[] digits = (String[]) board.get(room);
		// One hour, minus the seconds spent opening the room, shows as 00:59:xx. If entering the
		// room took a minute or more, the prefix check would fail.
		UiEvents.pumpUntil(() -> String.join("", digits).startsWith("00:59:"), 10000);
		assertTrue(String.join("", digits).startsWith("00:59:"), String.join("", digits));
	}

	@Test
	void doubleClickOnExpertOpensHisLiveVideo() {
		EvaluationRoomShell room = enterRoom();
		UiEvents.pumpUntil(() -> seated(room).size() == 1, 5000);
		for (Canvas chair : UiEvents.find(room, Canvas.class)) {
			// Only the seated chair gets the double-click. The next-shell handler is registered
			// before the event fires, so the video window is captured.
			if (chair.getData("expert") != null) {
				List<String> seen = new ArrayList<String>();
				ScreenDriver.onNextShell(video -> {
					seen.add(video.getText() + "|" + UiTexts.labels(video));
					video.close();
				});
				chair.notifyListeners(org.eclipse.swt.SWT.MouseDoubleClick, new org.eclipse.swt.widgets.Event());
				// The window title is the expert's name. The labels show the prefix joined with
				// the login name, followed by a line saying the stream could not be connected.
				assertEquals(List.of("李明|rtmp://127.0.0.1/live/liming\n未能连接视频流\n"), seen);
			}
		}
	}

	@Test
	void browsesTheBidFilesOfEachSupplier() {
		EvaluationRoomShell room = enterRoom();
		UiEvents.click(room, Messages.Button_veiwBidFile);
		// A short pump lets the browse window open before the room's child shells are scanned for
		// it.
		UiEvents.pump(200);
		BrowseBidFileComposite browse = null;
		for (Shell shell : room.getShells()) {
			if (!shell.isDisposed() && !UiEvents.find(shell, BrowseBidFileComposite.class).isEmpty()) {
				browse = UiEvents.find(shell, BrowseBidFileComposite.class).get(0);
			}
		}
		assertNotNull(browse);
		List<Table> tables = UiEvents.find(browse, Table.class);
		// The first table lists suppliers and the second lists the files of the selected supplier.
		assertEquals("广西建工集团", tables.get(0).getItem(0).getText());
		assertEquals("pszb.xml", tables.get(1).getItem(0).getText(0));
	}

	@Test
	void refusesToDownloadBidFilesAfterTheEvaluationIsComplete() {
		TenderProjectEntity tender = new TenderProjectService().getById("HALL1");
		// Status "05" puts the project in the completed state under which the download button must
		// refuse.
		tender.setUseStatus("05");
		new TenderProjectService().updateAssignProperty(tender, new String[] { "useStatus" });
		try {
			EvaluationRoomShell room = enterRoom();
			List<String> messages = new ArrayList<String>();
			ScreenDriver.answer(messages, "确定");
			UiEvents.click(room, Messages.Button_downloadBidFile);
			assertEquals(1, messages.size());
			assertTrue(messages.get(0).contains(Messages.Tips_evaluationCompleted), messages.get(0));
		} finally {
			// Restores "01" so tests that run later on the shared project still see it as not
			// completed.
			tender.setUseStatus("01");
			new TenderProjectService().updateAssignProperty(tender, new String[] { "useStatus" });
		}
	}

	@Test
	void signsWithTheConfiguredSignatureWay() {
		EvaluationRoomShell room = enterRoom();
		List<String> titles = new ArrayList<String>();
		ScreenDriver.onNextShell(dialog -> {
			titles.add(dialog.getText() + UiTexts.labels(dialog));
			dialog.close();
		});
		UiEvents.click(room, Messages.Button_scanSignatrue);
		// Only checks that the dialog title or labels contain the button's own text.
		assertTrue(titles.get(0).contains(Messages.Button_scanSignatrue), titles.toString());
	}
}
