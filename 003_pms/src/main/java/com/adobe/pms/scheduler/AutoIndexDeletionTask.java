package com.adobe.pms.scheduler;

import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.ElasticSettingsDao;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.settings.IndexDeleteSettings;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes old request-data indices by the index delete settings: when deletion is enabled and
 * interval days have passed since the last run (or at once when runNow), every request-data index
 * except the newest days_to_retain_data + 1 is deleted and last_run is stored.
 */
public class AutoIndexDeletionTask implements Runnable {

	static final Logger LOG = LogManager.getLogger(AutoIndexDeletionTask.class);

	ElasticSettingsDao elasticSettingsDao = (ElasticSettingsDao) DaoFactory.getDao("elastic_settings");

	private boolean runNow;

	public AutoIndexDeletionTask(boolean runNow) {
		this.runNow = runNow;
	}

	@Override
	public void run() {
		// Nothing may escape: an exception would end the periodic schedule.
		try {
			IndexDeleteSettings settings = GlobalConfig.INSTANCE.getIndexDeleteSettings();
			long now = System.currentTimeMillis();
			if (settings == null || !Boolean.TRUE.equals(settings.isEnabled())
					|| (!runNow && now - settings.getLastRun() < TimeUnit.DAYS.toMillis(settings.getInterval()))) {
				return;
			}
			String indices = elasticSettingsDao.getIndicesToProcess(settings.getDaysToRetainData());
			if (!indices.isEmpty()) {
				for (String index : indices.split(",")) {
					LOG.info("deleting index " + index + " : " + elasticSettingsDao.deleteIndex(index));
				}
			}
			elasticSettingsDao.setIndexDeleteSettings(new IndexDeleteSettings(settings.isEnabled(), now,
					settings.getDaysToRetainData(), settings.getInterval()));
		} catch (Throwable ex) {
			LOG.error("Error in automatic index deletion", ex);
		}
	}
}
