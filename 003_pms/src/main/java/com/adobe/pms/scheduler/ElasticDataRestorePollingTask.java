/*
 * Polls the restore status of an Elasticsearch snapshot once per run. When the DAO returns an
 * empty status, it raises a success alert, deletes the snapshot and stops polling, and a run
 * counter caps how many polls happen before polling is stopped without a check.
 */
package com.adobe.pms.scheduler;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.ElasticSettingsDao;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ElasticDataRestorePollingTask implements Runnable {
  int runs = 0;
  int MAX_RUN_LIMIT = 360;
  private String snapshotName;
  private String repoName;
  private String SNAPSHOT_RESTORE_SUCCESSFUL = "Snapshot restore successful";
  private String SNAPSHOT_RESTORE_TIMED_OUT = "Snapshot restore timed out";
  static final Logger LOG = LogManager.getLogger(ElasticDataRestorePollingTask.class);
  ElasticSettingsDao elasticSettingsDao = (ElasticSettingsDao) DaoFactory.getDao("elastic_settings");
  AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

  public ElasticDataRestorePollingTask() {

  }

  public ElasticDataRestorePollingTask(String repoName, String snapshotName) {
    this.snapshotName = snapshotName;
    this.repoName = repoName;
  }
  @Override
  public void run() {

    // runs is only ever incremented and the check uses <=, so with the limit at 360 the task polls
    // 361 times and the next run calls stopPolling instead.
    if (runs <= MAX_RUN_LIMIT) {
      pollForRecoveryStatus();
      runs++;
    } else
      elasticSettingsDao.stopPolling();
  }

  private void pollForRecoveryStatus() {
    try {
      String recoveryStatus = elasticSettingsDao.pollESForRecoveryStatus();
      // An empty status string counts as restore complete; a null status throws, and like any
      // other Throwable it is only logged, so polling goes on.
      if (recoveryStatus.length() == 0) {
        alertsDao.raiseAlert(createElasticDataRestoreCompletedAlert());
        // stopPolling sits in finally, so polling stops even when the snapshot delete fails; that
        // failure is then logged by the outer catch.
        try {
          elasticSettingsDao.deleteSnapshot(repoName,snapshotName);
        } finally {
          elasticSettingsDao.stopPolling();
        }
      }
    } catch (Throwable ex) {
      LOG.error("exception in polling for recovery status",ex);
    }
  }

  private Notification createElasticDataRestoreCompletedAlert() {
    Notification notification = new Notification();
    notification.setAlertId(UUID.randomUUID());
    notification.setCriterion(SNAPSHOT_RESTORE_SUCCESSFUL);
    notification.setMessage(Messages.getString("ElasticDataRestorePollingTask.snapshot_restore_successful",snapshotName));
    notification.setName(SNAPSHOT_RESTORE_SUCCESSFUL);
    notification.setRead(false);
    notification.setTimeStamp(System.currentTimeMillis());
    notification.setAlertState("Active");
    notification.setType("recovery");
    notification.setRecoveryAlert(true);
    return notification;
  }
}
