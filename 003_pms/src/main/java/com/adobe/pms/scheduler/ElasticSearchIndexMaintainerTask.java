package com.adobe.pms.scheduler;

import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.ElasticSettingsDao;
import com.adobe.pms.settings.ArchiveSettings;
import com.adobe.pms.settings.GlobalConfig;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Daily maintenance of the request-data indices. Yesterday's index, which gets no more writes, is
 * force-merged to one segment. When archiving is enabled and interval calendar days have passed since
 * the last run, every request-data index except the newest days_to_retain_data + 1 is snapshotted into
 * the archive repository (the indices are deleted once the snapshot has succeeded) and last_run is
 * stored.
 */
public class ElasticSearchIndexMaintainerTask implements Runnable {

	static final Logger LOG = LogManager.getLogger(ElasticSearchIndexMaintainerTask.class);

	ElasticSettingsDao elasticSettingsDao = (ElasticSettingsDao) DaoFactory.getDao("elastic_settings");

	@Override
	public void run() {
		// Nothing may escape: an exception would end the periodic schedule.
		try {
			elasticSettingsDao.forceMergeIndex("request-data-" + LocalDate.now().minusDays(1));
			ArchiveSettings settings = GlobalConfig.INSTANCE.getElasticArchiveSettings();
			long now = System.currentTimeMillis();
			// Counted in calendar days: the daily runs come a few milliseconds earlier or later.
			if (settings == null || !Boolean.TRUE.equals(settings.isEnabled()) || LocalDate.now().isBefore(Instant
					.ofEpochMilli(settings.getLastRun()).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(settings.getInterval()))) {
				return;
			}
			String indices = elasticSettingsDao.getIndicesToProcess(settings.getDaysToRetainData());
			if (!indices.isEmpty()) {
				elasticSettingsDao.takeSnapShot(settings.getRepoName(), "archive-" + now, indices);
			}
			elasticSettingsDao.setArchiveSettings(new ArchiveSettings(settings.isEnabled(), now,
					settings.getDaysToRetainData(), settings.getInterval(), settings.getRepoName()));
		} catch (Throwable ex) {
			LOG.error("Error in index maintenance", ex);
		}
	}
}
