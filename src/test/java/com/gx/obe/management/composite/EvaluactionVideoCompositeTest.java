/*
 * Inserts video_file rows through SQL for a parent project and an unrelated one, then opens the
 * video page for the child package. It reads the first three rows of the KTable as a flat list to
 * check the filtering, the order by recording time and the size formatting.
 */
package com.gx.obe.management.composite;

import static com.gx.obe.evaluation.step.StepTestDriver.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gx.obe.management.ExpertData;
import com.gx.obe.management.ScreenDriver;

import de.kupzog.ktable.KTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * 评标视频：录播系统为项目录下的视频，在项目的标段中按录制时间列出（下载先选文件夹，之后是 DownloadFileUtill 的事）
 */
public class EvaluactionVideoCompositeTest {

	@RegisterExtension
	final ScreenDriver driver = new ScreenDriver();

	@Test
	void listsTheProjectsRecordingsInAPackage() throws Exception {
		ExpertData.newProject("EV-P", null);
		ExpertData.newProject("EV-P1", "EV-P");
		String insert = "insert into video_file (id, tender_id, file_name, file_path, file_size, create_time) values (?, ?, ?, 'http://127.0.0.1/v.mp4', ?, ?)";
		sql(insert, "V2", "EV-P", "评标室二号机位.mp4", 1610612736L, "2026-05-12 14:00:00");
		sql(insert, "V1", "EV-P", "评标室一号机位.mp4", 307200, "2026-05-12 09:30:00");
		// This row belongs to another tender and must not appear.
		sql(insert, "V3", "OTHER", "别的项目.mp4", 1, "2026-05-12 09:00:00");
		KTable table = ScreenDriver.find(driver.open("EvaluationVideoAction", "EV-P1"), KTable.class).get(0);
		List<String> cells = new ArrayList<String>();
		for (int i = 0; i < 15; i++) {
			// i % 5 steps through the five columns and i / 5 through rows 0 to 2: the header and
			// two videos.
			cells.add(ScreenDriver.cell(table, i % 5, i / 5));
		}
		// 307200 bytes shows as "300.00KB" (307200 / 1024) and 1610612736 as "1.50GB" (1610612736
		// / 1024³); the earlier recording is listed first.
		assertEquals(List.of("序号", "视频名称", "视频大小", "时间", "下载", "1", "评标室一号机位.mp4", "300.00KB", "2026年05月12日", "下载",
				"2", "评标室二号机位.mp4", "1.50GB", "2026年05月12日", "下载"), cells);
	}
}
