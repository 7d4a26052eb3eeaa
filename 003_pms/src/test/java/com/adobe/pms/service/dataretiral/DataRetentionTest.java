/*
 * Writes one-document request-data indices for chosen days back from today, then drives the
 * archive, restore, index listing and deletion endpoints and the two retention tasks, checking by
 * name which indices remain. Index names end in the ISO date, so sorting them by name also sorts
 * them by day, and days lists the expected names in the order given. The retention settings live
 * in GlobalConfig, which some tests set directly before running a task by hand; await polls for
 * work the server finishes in the background, such as snapshots and restores. Each test starts
 * with no request-data indices, and both retention tasks are disabled after the last test.
 */
package com.adobe.pms.service.dataretiral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.pms.PerformanceManagementServer;
import com.adobe.pms.TestServer;
import com.adobe.pms.dao.ElasticSettingsDao;
import com.adobe.pms.scheduler.AutoIndexDeletionTask;
import com.adobe.pms.scheduler.ElasticSearchIndexMaintainerTask;
import com.adobe.pms.settings.ArchiveSettings;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.settings.IndexDeleteSettings;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Archive, restore, index list and deletion, and the two retention tasks, on request-data-YYYY-MM-DD indices. */
class DataRetentionTest {

	/**
	 * For example day(0) names today's index and day(1) yesterday's; LocalDate prints as
	 * yyyy-MM-dd.
	 */
	static String day(int back) {
		return "request-data-" + LocalDate.now().minusDays(back);
	}

	/**
	 * Epoch milliseconds of noon in the local zone on that day, so each document falls inside its
	 * index's day.
	 */
	static long noon(int back) {
		return LocalDate.now().minusDays(back).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** One request document in each given day's index; each write makes a segment of its own. */
	static void index(int... back) throws Exception {
		for (int b : back) {
			// refresh=true makes the document searchable before the next call.
			TestServer.datastore("POST", day(b) + "/request?refresh=true", "{\"time_stamp\":" + noon(b) + "}");
		}
	}

	/** The request-data indices, newest first. */
	static List<String> indices() throws Exception {
		String text = TestServer.datastore("GET", "_cat/indices/request-data-*?h=index", null)[1].trim();
		// The names carry ISO dates, so a descending sort by name puts the newest day first.
		return Arrays.stream(text.split("\\s+")).filter(s -> !s.isEmpty()).sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList());
	}

	static List<String> days(int... back) {
		return Arrays.stream(back).mapToObj(DataRetentionTest::day).collect(Collectors.toList());
	}

	static String[] get(String path) throws Exception {
		return TestServer.admin().call("GET", "/pms" + path, null);
	}

	static void await(Callable<Boolean> check) throws Exception {
		// Polls every 100 ms up to 300 times, about 30 seconds, then checks once more so a timeout
		// fails with a message.
		for (int i = 0; i < 300 && !check.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(check.call(), "timed out");
	}

	static boolean alerted(String text) throws Exception {
		// Searches up to 1000 alert notifications for the text.
		return TestServer.datastore("GET", "alerts/notification/_search?size=1000", null)[1].contains(text);
	}

	@BeforeEach
	void clean() throws Exception {
		TestServer.start();
		// Deletes every request-data index so each test sees only the ones it writes.
		TestServer.datastore("DELETE", "request-data-*", null);
	}

	/**
	 * Turns both retention tasks off so they archive or delete no indices after this class.
	 */
	@AfterAll
	static void disableRetention() throws Exception {
		get("/data/archive-settings?enabled=false&interval=1&days_to_retain_data=30&repo_name=");
		get("/deletion/set-settings?enabled=false&interval=1&daysToRetainData=30");
	}

	@Test
	void archiveListRestoreAndDeleteSnapshotsAndRepositories() throws Exception {
		index(5, 6, 7);
		assertEquals("200", get("/data/create-repo?repo_path=t1&repo_name=t1")[0]);
		// A repository outside the datastore's path.repo locations is refused, and the datastore's
		// reason is passed through.
		String[] outside = get("/data/create-repo?repo_path=/elsewhere&repo_name=t2");
		assertEquals("500", outside[0]);
		assertTrue(outside[1].contains("doesn't match any of the locations specified by path.repo"), outside[1]);
		assertTrue(get("/data/repos")[1].contains("\"t1\":{\"type\":\"fs\""));
		// The range runs from noon seven days back to noon six days back, so it covers day(7) and
		// day(6).
		String range = "&repo_name=t1&min_time=" + noon(7) + "&max_time=" + noon(6);
		assertEquals("{\"message\":\"Invalid snapshot name: it must be given in lower case.\"}", get("/data/archive?snapshot_name=S1" + range)[1]);

		assertEquals("200", get("/data/archive?snapshot_name=s1" + range)[0]);
		// Taking s1 deletes the archived indices, leaving only day(5), and raises an alert.
		await(() -> indices().equals(days(5)) && alerted("s1 was taken and its indices were deleted."));
		// substring(13) drops the 13-character "request-data-" prefix, leaving the date.
		assertTrue(get("/data/snapshots")[1].contains("\"archive_start_date\":\"" + day(7).substring(13) + "\",\"archive_end_date\":\""
				+ day(6).substring(13) + "\""));
		get("/data/archive?snapshot_name=s2&repo_name=t1&min_time=" + noon(5) + "&max_time=" + noon(5));
		await(() -> indices().isEmpty());

		assertEquals("200", get("/data/restore?snapshot_name=s1&repo_name=t1")[0]);
		assertEquals("500", get("/data/restore?snapshot_name=s1&repo_name=none")[0]);
		// Restoring s1 brings back days 6 and 7; a missing repository answers 500.
		await(() -> indices().equals(days(6, 7)) && alerted("Snapshot s1 restored."));
		// After the restore, s1 is no longer listed among the snapshots.
		await(() -> !get("/data/snapshots")[1].contains("\"s1\""));
		assertEquals("200", get("/data/delete-snapshot?snapshot_name=s2&repo_name=t1")[0]);
		// Deleting s2 a second time answers 500 because it is already gone.
		assertEquals("500", get("/data/delete-snapshot?snapshot_name=s2&repo_name=t1")[0]);
		assertEquals("200", get("/data/delete-repo?repo_name=t1")[0]);
		assertFalse(get("/data/repos")[1].contains("\"t1\""));
	}

	@Test
	void onlyAnAdminChangesRepositoriesSnapshotsAndRetention() throws Exception {
		TestServer.admin().call("POST", "/pms/user/add", "{\"username\":\"viewer\",\"password\":\"pw\",\"rolesAllowed\":[\"VIEWER\"],\"enabled\":true}");
		TestServer.Session viewer = TestServer.login("viewer", "pw");
		for (String path : List.of("create-repo?repo_path=v1&repo_name=v1", "delete-repo?repo_name=v1", "delete-snapshot?snapshot_name=s&repo_name=v1",
				"restore?snapshot_name=s&repo_name=v1", "archive?snapshot_name=s&repo_name=v1", "archive-settings?enabled=true&interval=1&days_to_retain_data=1&repo_name=v1")) {
			// Every changing data endpoint answers 403 to a VIEWER, even through GET.
			assertEquals("403", viewer.call("GET", "/pms/data/" + path, null)[0], path);
		}
		assertEquals("403", viewer.call("GET", "/pms/deletion/run-index-deletion-task", null)[0]);
		// The refused create-repo left no repository behind.
		assertFalse(get("/data/repos")[1].contains("\"v1\""));
		TestServer.admin().call("DELETE", "/pms/user/delete?username=viewer", null);
	}

	@Test
	void listsAndDeletesRequestDataIndices() throws Exception {
		index(1, 2, 3);
		String page = get("/data/indices?page_number=0&page_size=2&sort_field=date")[1];
		// The first page of two, sorted by date, starts with yesterday's index and reports its
		// size in kb and its document count of 1.
		assertTrue(page.matches("\\[\\{\"index\":\"" + day(1) + "\",\"ss\":\"[0-9.]+kb\",\"dc\":1},\\{\"index\":\"" + day(2) + "\".*}]"), page);
		assertTrue(get("/data/indices?page_number=1&page_size=2&sort_field=date")[1].matches("\\[\\{\"index\":\"" + day(3) + "\"[^]]*]"));
		// A page number without page size or sort field answers 500.
		assertEquals("500", get("/data/indices?page_number=0")[0]);

		assertEquals("200", TestServer.admin().call("DELETE", "/pms/data/indices?index_name=" + day(2), null)[0]);
		assertEquals(days(1, 3), indices());
		// Only request-data indices can be deleted through this endpoint.
		String[] refused = TestServer.admin().call("DELETE", "/pms/data/indices?index_name=misc_data", null);
		assertEquals("{\"message\":\"Only request-data indices can be deleted.\"}", refused[1]);
	}

	@Test
	void archiveSettingsDriveTheDailyMaintainer() throws Exception {
		// Archiving is disabled while the indices are written.
		GlobalConfig.INSTANCE.setElasticArchiveSettings(new ArchiveSettings(false, 0, 30, 1, ""));
		// Day 1 gets three documents, each written apart, so its index holds three segments.
		index(0, 1, 1, 1, 2, 3);
		assertEquals("3", TestServer.datastore("GET", "_cat/segments/" + day(1) + "?h=segment", null)[1].lines().count() + "");
		get("/data/create-repo?repo_path=t3&repo_name=t3");

		// Keeping one day back archives and deletes days 2 and 3 and leaves days 0 and 1.
		assertEquals("200", get("/data/archive-settings?enabled=true&interval=1&days_to_retain_data=1&repo_name=t3")[0]);
		await(() -> indices().equals(days(0, 1)));
		assertTrue(get("/data/get-archive-settings")[1].matches(".*\"enabled\":true,\"repo_name\":\"t3\",\"interval\":1,\"last_run\":[1-9].*"));
		await(() -> get("/data/snapshots")[1].matches(".*\"indices\":\\[\"request-data-[^]]+\"],.*\"archive_start_date\":\""
				+ day(3).substring(13) + "\",\"archive_end_date\":\"" + day(2).substring(13) + "\".*"));
		// The maintainer also merges the kept index of day 1 down to one segment.
		await(() -> TestServer.datastore("GET", "_cat/segments/" + day(1) + "?h=segment", null)[1].lines().count() == 1);
	}

	@Test
	void deletionSettingsDeleteOldIndicesAndRunNow() throws Exception {
		index(0, 1, 2, 3);
		// An interval of 0 is refused with 500.
		assertEquals("500", get("/deletion/set-settings?enabled=true&interval=0&daysToRetainData=1")[0]);
		// Saving enabled settings runs the deletion at once: the old indices are gone when the
		// answer comes, without polling.
		assertEquals("200", get("/deletion/set-settings?enabled=true&interval=1&daysToRetainData=1")[0]);
		assertEquals(days(0, 1), indices());
		assertTrue(get("/deletion/get-settings")[1].contains("\"_source\":{\"enabled\":true,\"interval\":1,\"last_run\":"));

		index(4);
		// Running the task by hand answers true, deletes the new day(4) index and leaves the
		// scheduled task in place.
		assertEquals("true", get("/deletion/run-index-deletion-task")[1]);
		assertEquals(days(0, 1), indices());
		assertFalse(PerformanceManagementServer.autoDeleteScheduler.isCancelled());
	}

	@Test
	void retentionKeepsTheNewestDaysPlusOne() throws Exception {
		// getIndicesToProcess(n) keeps the n + 1 newest indices and answers the rest, oldest
		// first, joined by commas: with 0 it keeps day 0 and answers 9, 4, 2, 1; with 2 it keeps
		// days 0 to 2 and answers 9 and 4; with 4 all five are kept and it answers nothing.
		index(0, 1, 2, 4, 9);
		ElasticSettingsDao dao = ElasticSettingsDao.getInstance();
		assertEquals(day(9) + "," + day(4) + "," + day(2) + "," + day(1), dao.getIndicesToProcess(0));
		assertEquals(day(9) + "," + day(4), dao.getIndicesToProcess(2));
		assertEquals("", dao.getIndicesToProcess(4));
	}

	@Test
	void tasksRunOnlyOnceTheirIntervalHasPassed() throws Exception {
		long now = System.currentTimeMillis(), hour = 3600000;
		index(0, 1, 2, 3);
		// A last run two hours ago is under a day, so a run of the task with false deletes
		// nothing.
		GlobalConfig.INSTANCE.setIndexDeleteSettings(new IndexDeleteSettings(true, now - 2 * hour, 1, 1));
		new AutoIndexDeletionTask(false).run();
		assertEquals(days(0, 1, 2, 3), indices());
		// Twenty-five hours is more than a day, so the same run deletes days 2 and 3.
		GlobalConfig.INSTANCE.setIndexDeleteSettings(new IndexDeleteSettings(true, now - 25 * hour, 1, 1));
		new AutoIndexDeletionTask(false).run();
		assertEquals(days(0, 1), indices());
		index(2);
		// With true the task deletes the re-created day 2 index right after the previous run.
		new AutoIndexDeletionTask(true).run();
		assertEquals(days(0, 1), indices());
		// With the task disabled, even a run with true deletes nothing.
		GlobalConfig.INSTANCE.setIndexDeleteSettings(new IndexDeleteSettings(false, 0, 1, 1));
		index(2);
		new AutoIndexDeletionTask(true).run();
		assertEquals(days(0, 1, 2), indices());

		// the daily maintainer counts calendar days: a run late yesterday is a day ago
		get("/data/create-repo?repo_path=t4&repo_name=t4");
		// A last run of now is not a day ago, so the maintainer leaves the last run as it is.
		GlobalConfig.INSTANCE.setElasticArchiveSettings(new ArchiveSettings(true, now, 1, 1, "t4"));
		new ElasticSearchIndexMaintainerTask().run();
		assertEquals(now, GlobalConfig.INSTANCE.getElasticArchiveSettings().getLastRun());
		// One second before local midnight, that is late yesterday.
		long lateYesterday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1000;
		GlobalConfig.INSTANCE.setElasticArchiveSettings(new ArchiveSettings(true, lateYesterday, 1, 1, "t4"));
		// This run counts as due: it sets a new last run and archives day 2.
		new ElasticSearchIndexMaintainerTask().run();
		assertTrue(GlobalConfig.INSTANCE.getElasticArchiveSettings().getLastRun() >= now);
		await(() -> indices().equals(days(0, 1)));
		GlobalConfig.INSTANCE.setElasticArchiveSettings(new ArchiveSettings(false, 0, 1, 1, "t4"));
	}
}
