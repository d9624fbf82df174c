/*
 * Checks CountTimeThread, which is given a start time, an end time and a callback that receives
 * the remaining days, hours, minutes and seconds. The tests run in real time: they sleep and then
 * read the ticks that the callback collected on the counting thread.
 */
package com.gx.obe.util.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 会审室倒计时：从服务器时间数到结束时间，每秒给出剩余的天、时、分、秒，到 0 结束；停止后不再回调
 */
class CountTimeThreadTest {

	@BeforeAll
	static void env() {
		com.gx.obe.TestEnv.init();
	}

	@Test
	void countsDownFromTheServerTimeToZero() throws Exception {
		// 服务器时间比本机早一天：剩余 1 天 2 秒
		Date now = new Date(System.currentTimeMillis() - 86400000L);
		// CopyOnWriteArrayList because the callback appends on the counting thread while the test
		// thread reads.
		List<String> ticks = new CopyOnWriteArrayList<String>();
		CountTimeThread thread = new CountTimeThread(now, new Date(now.getTime() + 86400000L + 2000),
				(day, hour, minute, second) -> ticks.add(day + ":" + hour + ":" + minute + ":" + second));
		thread.start();
		Thread.sleep(3500);
		assertEquals(List.of("1:0:0:2", "1:0:0:1", "1:0:0:0"), ticks.subList(0, 3));
		thread.stop();
	}

	@Test
	void stopsAtZeroAndAfterStop() throws Exception {
		List<String> ticks = new CopyOnWriteArrayList<String>();
		Date now = new Date();
		// The end lies 5 s before the start, so the count should report a single tick at 0 and
		// then end.
		CountTimeThread ended = new CountTimeThread(now, new Date(now.getTime() - 5000),
				(day, hour, minute, second) -> ticks.add("ended " + second));
		ended.start();
		// One hour ahead gives hour 1, minute 0. The count is stopped after 300 ms, and the
		// following 1500 ms wait would let another tick through if stop had no effect.
		CountTimeThread stopped = new CountTimeThread(now, new Date(now.getTime() + 3600000L),
				(day, hour, minute, second) -> ticks.add("running " + hour + ":" + minute));
		stopped.start();
		Thread.sleep(300);
		stopped.stop();
		Thread.sleep(1500);
		// Sorting removes the ordering between the two threads; "ended 0" sorts before "running
		// 1:0".
		assertEquals(List.of("ended 0", "running 1:0"), ticks.stream().sorted().toList());
	}
}
