/*
 * Runs periodically over per-node queues of Elasticsearch node samples and turns them into health
 * alerts. For each node, run takes a window of samples, reduces CPU, memory, heap and disk usage
 * to their 20th percentile, and passes each value to a raise method. That method compares the
 * value with a threshold read from the current PMS config. A static map from node-and-metric key
 * to alert id, shared by every instance, records which alerts are open. The first reading at or
 * above the threshold raises an alert and records its id, and the first later reading below it
 * closes that alert and sends a recovery notice linked to it.
 */
package com.adobe.pms.es.eshealth;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.runtime.ServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *         for internal use, evaluates node health values such as CPU, memory, heap and disk and raises or recovers alerts.
 */
public class ESStatCalculator implements Runnable
{
    /**
     * DAO used both to store new notifications and to mark an earlier alert Inactive. It is looked
     * up once per instance, when the object is created.
     */
    AlertsDao alertsDao = (AlertsDao) DaoFactory.getDao("alerts");

    /**
     * Per-node sample queues, filled elsewhere and shared with this class. Each run removes only
     * the slide window from the front of each queue and only reads the rest.
     */
    private Map<String, LinkedBlockingQueue<ESNodeStat>> esNodeLists;
    /**
     * Open alerts keyed by node name, alert name and criterion. It is static and concurrent, so
     * every calculator instance sees the same open alerts, and a metric that is already alerting
     * is not raised again.
     */
    private static Map<String, UUID> raisedESHealthAlerts = new ConcurrentHashMap<>();

    /**
     * bucketsize is the number of samples over which to calculate the stats
     * 
     */
    private int                                          bucketSize      = 30;

    /**
     * slidewindowsize is the number of samples removed from the queue on each run
     * 
     */
    private int                                          slideWindowSize = 6;

    static final Logger                                  LOG             = LogManager.getLogger(ESStatCalculator.class);

    /**
     * The default bucket and slide sizes are always replaced by the arguments given here.
     */
    ESStatCalculator(Map<String, LinkedBlockingQueue<ESNodeStat>> esNodeLists, int bucketSize, int slideWindowSize)
    {
        this.esNodeLists = esNodeLists;
        this.bucketSize = bucketSize;
        this.slideWindowSize = slideWindowSize;
    }

    @Override
    public void run()
    {
        Set<String> nodeSet = esNodeLists.keySet();

        for (String nodeName : nodeSet)
        {
            List<ESNodeStat> list = new LinkedList<ESNodeStat>();
            LinkedBlockingQueue<ESNodeStat> linkedBlockingQueue = esNodeLists.get(nodeName);

            /**
             * Drain slide window size elements from the queue into a new list, then fill the bucket with the remaining ones
             */
            if (linkedBlockingQueue != null && !linkedBlockingQueue.isEmpty())
            {
                // drainTo removes up to slideWindowSize samples from the front, so those samples
                // are used in this run and then dropped.
                linkedBlockingQueue.drainTo(list, slideWindowSize);

                // Iterating the queue reads without removing, so these samples stay for later
                // runs. For example, with 40 queued, a slide of 6 and a bucket of 30, 6 samples
                // are drained and 24 are peeked, making 30, and the next run starts 6 samples
                // later. The size check comes after each add, so at least one remaining sample is
                // added when any are left.
                for (ESNodeStat stat : linkedBlockingQueue)
                {
                    list.add(stat);
                    if (list.size() >= bucketSize)
                    {
                        break;
                    }
                }

                /**
                 * list may not always be filled beyond the slideWindowSize, therefore check if size greater than 0
                 */
                if (list.size() > 0)
                {
                    // Each metric is pulled from the same list of samples, so all four percentiles
                    // describe the same time window.
                    double[] cpupercent = list.stream().map(x -> x.getSystemCPU().getCpuPercentage()).mapToDouble(x -> x).toArray();
                    calculateCPUPercentile(nodeName, cpupercent);
                    double[] memorypercent = list.stream().map(x -> x.getSysMemory().getUsedPercentage()).mapToDouble(x -> x).toArray();
                    calculateMemoryPercentile(nodeName, memorypercent);
                    double[] heappercent = list.stream().map(x -> x.getJvmStats().getHeapUsedPercentage()).mapToDouble(x -> x).toArray();
                    calculateHeapPercentile(nodeName, heappercent);
                    double[] diskUsagePercent = list.stream().map(x -> x.getSystemDisk().getDiskUsagePercent()).mapToDouble(x -> x).toArray();
                    calculateDiskPercentile(nodeName, diskUsagePercent);
                }
            }
        }
    }

    /**
     * The 20th percentile is used instead of the mean, so a few short spikes do not reach the
     * threshold. Only when even the lower fifth of the samples is high does the value reach it.
     */
    private void calculateCPUPercentile(String nodeName, double[] cpupercent)
    {
        // Commons Math places the 20th percentile at 0.2×(n+1) in sorted order and interpolates.
        // For [10,90,90,90,90] the position is 1.2, giving 10+0.2×80=26, so four high samples out
        // of five still stay below a threshold of 80.
        double value = StatUtils.percentile(cpupercent, 20);
        raiseCPUAlert(nodeName, value);
    }

    private void calculateMemoryPercentile(String nodeName, double[] memorypercent)
    {
        // Same percentile rule as for CPU, applied to memory used percent.
        double value = StatUtils.percentile(memorypercent, 20);
        raiseMemoryAlert(nodeName, value);
    }

    private void calculateHeapPercentile(String nodeName, double[] heappercent)
    {
        // Same percentile rule as for CPU, applied to heap used percent.
        double value = StatUtils.percentile(heappercent, 20);
        raiseHeapAlert(nodeName, value);
    }
    
    private void calculateDiskPercentile(String nodeName, double[] diskpercent)
    {
        // Same percentile rule as for CPU, applied to disk usage percent.
        double value = StatUtils.percentile(diskpercent, 20);
        raiseDiskAlert(nodeName, value);
    }

    /**
     * Acts only on a change of state. It raises when no alert is open and the value is at or above
     * the threshold, and recovers when an alert is open and the value is below it. A value still
     * high with an alert open, or still low with none open, does nothing.
     */
    private void raiseCPUAlert(String nodeName, double cpuPercent)
    {
        // The key joins node, alert name and criterion, so each metric on each node is tracked on
        // its own.
        String key = createKey(nodeName, Messages.getString(Messages.getString("ES.unhealthy")), Messages.getString("ES.CPU.alert"));
        PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
        // The threshold is read from config on every call, so a changed limit applies from the
        // next run.
        int esCpuUtilizationPercent = pmsConfig.getEsCpuUtilizationPercent();

        if (!alertExist(key) && cpuPercent >= esCpuUtilizationPercent)
        {
            /** Raise alert */
            LOG.info(Messages.getString("ES.CPU.utilization", nodeName, cpuPercent));
            Notification cpuHighAlert = createNotification();

            cpuHighAlert.setDisplayName(Messages.getString("ES.unhealthy"));
            cpuHighAlert.setName(Messages.getString("ES.unhealthy"));
            cpuHighAlert.setCriterion(Messages.getString("ES.CPU.alert"));
            cpuHighAlert.setMessage(Messages.getString("ES.CPU.utilization", nodeName, cpuPercent));
            cpuHighAlert.setMailSubject(Messages.getString("ES.unhealthy"));
            cpuHighAlert.setMailBody(cpuHighAlert.getMessage());

            alertsDao.raiseAlert(cpuHighAlert);
            // The new alert's id is stored after the alert is saved, so that the recovery branch
            // can find it and link to it.
            raisedESHealthAlerts.put(key, cpuHighAlert.getAlertId());
        }
        else if (alertExist(key) && cpuPercent < esCpuUtilizationPercent)
        {
            /** Recover alert */
            LOG.info(Messages.getString("ES.CPU.recovered", nodeName));

            UUID previousAlertRaised = raisedESHealthAlerts.get(key);
            // The key is removed before the recovery is sent, so the next high reading can raise a
            // fresh alert.
            raisedESHealthAlerts.remove(key);
            // The original alert is marked Inactive before the recovery notice is stored.
            alertsDao.updateAlert(previousAlertRaised.toString(), null, "Inactive");

            Notification cpuHighRecovered = createNotification();

            cpuHighRecovered.setDisplayName(Messages.getString("ES.healthy"));
            cpuHighRecovered.setName(Messages.getString("ES.healthy"));
            cpuHighRecovered.setCriterion(Messages.getString("ES.CPU.healthy"));
            cpuHighRecovered.setMessage(Messages.getString("ES.CPU.recovered", nodeName));
            cpuHighRecovered.setMailSubject(Messages.getString("ES.CPU.healthy"));
            cpuHighRecovered.setMailBody(Messages.getString("ES.CPU.recovered", nodeName));
            // The recovery notice points back to the alert it closes.
            cpuHighRecovered.setRelatedAlertId(previousAlertRaised);
            // This overrides the default type that createNotification sets.
            cpuHighRecovered.setType("recovery");

            alertsDao.raiseAlert(cpuHighRecovered);
        }
    }

    /**
     * Same raise and recover rule as the CPU check, using the memory threshold and the memory key.
     */
    private void raiseMemoryAlert(String nodeName, double memoryPercent)
    {
        String key = createKey(nodeName, Messages.getString(Messages.getString("ES.unhealthy")), Messages.getString("ES.Memory.alert"));
        PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
        int esMemoryUtilizationPercent = pmsConfig.getEsMemoryUtilizationPercent();

        if (!alertExist(key) && memoryPercent >= esMemoryUtilizationPercent)
        {
            /** Raise alert */
            LOG.info(Messages.getString("ES.Memory.utilization", nodeName, memoryPercent));

            Notification memoryHigh = createNotification();

            memoryHigh.setDisplayName(Messages.getString("ES.unhealthy"));
            memoryHigh.setName(Messages.getString("ES.unhealthy"));
            memoryHigh.setCriterion(Messages.getString("ES.Memory.alert"));
            memoryHigh.setMessage(Messages.getString("ES.Memory.utilization", nodeName, memoryPercent));
            memoryHigh.setMailSubject(Messages.getString("ES.unhealthy"));
            memoryHigh.setMailBody(memoryHigh.getMessage());

            alertsDao.raiseAlert(memoryHigh);
            raisedESHealthAlerts.put(key, memoryHigh.getAlertId());
        }
        else if (alertExist(key) && memoryPercent < esMemoryUtilizationPercent)
        {
            /** Recover alert */
            LOG.info(Messages.getString("ES.Memory.recovered", nodeName));

            // Look up, remove, mark Inactive, then send a linked recovery, in the same order as
            // the CPU branch.
            UUID previousAlertRaised = raisedESHealthAlerts.get(key);
            raisedESHealthAlerts.remove(key);
            alertsDao.updateAlert(previousAlertRaised.toString(), null, "Inactive");

            Notification memoryHighRecovered = createNotification();

            memoryHighRecovered.setDisplayName(Messages.getString("ES.healthy"));
            memoryHighRecovered.setName(Messages.getString("ES.healthy"));
            memoryHighRecovered.setCriterion(Messages.getString("ES.Memory.healthy"));
            memoryHighRecovered.setMessage(Messages.getString("ES.Memory.recovered", nodeName));
            memoryHighRecovered.setMailSubject(Messages.getString("ES.Memory.healthy"));
            memoryHighRecovered.setMailBody(Messages.getString("ES.Memory.recovered", nodeName));
            memoryHighRecovered.setRelatedAlertId(previousAlertRaised);
            memoryHighRecovered.setType("recovery");

            alertsDao.raiseAlert(memoryHighRecovered);

        }
    }

    /**
     * Same raise and recover rule as the CPU check, using the heap threshold and the heap key.
     */
    private void raiseHeapAlert(String nodeName, double heapPercent)
    {
        String key = createKey(nodeName, Messages.getString(Messages.getString("ES.unhealthy")), Messages.getString("ES.Heap.alert"));
        PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
        int esHeapUtilizationPercent = pmsConfig.getEsHeapUtilizationPercent();

        if (!alertExist(key) && heapPercent >= esHeapUtilizationPercent)
        {
            /** Raise alert */
            LOG.info(Messages.getString("ES.Heap.utilization", nodeName, heapPercent));

            Notification heapHigh = createNotification();

            heapHigh.setDisplayName(Messages.getString("ES.unhealthy"));
            heapHigh.setName(Messages.getString("ES.unhealthy"));
            heapHigh.setCriterion(Messages.getString("ES.Heap.alert"));
            heapHigh.setMessage(Messages.getString("ES.Heap.utilization", nodeName, heapPercent));
            heapHigh.setMailSubject(Messages.getString("ES.unhealthy"));
            heapHigh.setMailBody(heapHigh.getMessage());

            alertsDao.raiseAlert(heapHigh);
            raisedESHealthAlerts.put(key, heapHigh.getAlertId());
        }
        else if (alertExist(key) && heapPercent < esHeapUtilizationPercent)
        {
            /** Recover alert */
            LOG.info(Messages.getString("ES.Heap.recovered", nodeName));

            // Look up, remove, mark Inactive, then send a linked recovery, in the same order as
            // the CPU branch.
            UUID previousAlertRaised = raisedESHealthAlerts.get(key);
            raisedESHealthAlerts.remove(key);
            alertsDao.updateAlert(previousAlertRaised.toString(), null, "Inactive");

            Notification heapHighRecovered = createNotification();

            heapHighRecovered.setDisplayName(Messages.getString("ES.healthy"));
            heapHighRecovered.setName(Messages.getString("ES.healthy"));
            heapHighRecovered.setCriterion(Messages.getString("ES.Heap.healthy"));
            heapHighRecovered.setMessage(Messages.getString("ES.Heap.recovered", nodeName));
            heapHighRecovered.setMailSubject(Messages.getString("ES.Heap.healthy"));
            heapHighRecovered.setMailBody(Messages.getString("ES.Heap.recovered", nodeName));
            heapHighRecovered.setRelatedAlertId(previousAlertRaised);
            heapHighRecovered.setType("recovery");

            alertsDao.raiseAlert(heapHighRecovered);
        }
    }
    
    /**
     * Same raise and recover rule as the CPU check, using the disk threshold and the disk key.
     */
    private void raiseDiskAlert(String nodeName, double diskPercent)
    {
        String key = createKey(nodeName, Messages.getString(Messages.getString("ES.unhealthy")), Messages.getString("ES.Disk.alert"));
        PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
        int esDiskUtilizationPercent = pmsConfig.getEsDiskUtilizationPercent();

        if (!alertExist(key) && diskPercent >= esDiskUtilizationPercent)
        {
            /** Raise alert */
            LOG.info(Messages.getString("ES.Disk.utilization", nodeName, diskPercent));

            Notification diskHigh = createNotification();

            diskHigh.setDisplayName(Messages.getString("ES.unhealthy"));
            diskHigh.setName(Messages.getString("ES.unhealthy"));
            diskHigh.setCriterion(Messages.getString("ES.Disk.alert"));
            diskHigh.setMessage(Messages.getString("ES.Disk.utilization", nodeName, diskPercent));
            diskHigh.setMailSubject(Messages.getString("ES.unhealthy"));
            diskHigh.setMailBody(diskHigh.getMessage());

            alertsDao.raiseAlert(diskHigh);
            raisedESHealthAlerts.put(key, diskHigh.getAlertId());
        }
        else if (alertExist(key) && diskPercent < esDiskUtilizationPercent)
        {
            /** Recover alert */
            LOG.info(Messages.getString("ES.Disk.recovered", nodeName));

            // Look up, remove, mark Inactive, then send a linked recovery, in the same order as
            // the CPU branch.
            UUID previousAlertRaised = raisedESHealthAlerts.get(key);
            raisedESHealthAlerts.remove(key);
            alertsDao.updateAlert(previousAlertRaised.toString(), null, "Inactive");

            Notification diskHighRecovered = createNotification();

            diskHighRecovered.setDisplayName(Messages.getString("ES.healthy"));
            diskHighRecovered.setName(Messages.getString("ES.healthy"));
            diskHighRecovered.setCriterion(Messages.getString("ES.Disk.healthy"));
            diskHighRecovered.setMessage(Messages.getString("ES.Disk.recovered", nodeName));
            diskHighRecovered.setMailSubject(Messages.getString("ES.Disk.healthy"));
            diskHighRecovered.setMailBody(Messages.getString("ES.Disk.recovered", nodeName));
            diskHighRecovered.setRelatedAlertId(previousAlertRaised);
            diskHighRecovered.setType("recovery");

            alertsDao.raiseAlert(diskHighRecovered);
        }
    }

    /**
     * Builds the common base for both raise and recovery notices. It gets a fresh random id, is
     * unread, carries the current time and starts in the Active state. Callers fill in the name,
     * message and mail fields.
     */
    private Notification createNotification()
    {
        PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();

        Notification notification = new Notification();
        notification.setAlertId(UUID.randomUUID());
        notification.setRead(false);
        notification.setTimeStamp(System.currentTimeMillis());
        notification.setAlertState("Active");
        notification.setType(Messages.getString("ES.unhealthy"));
        // The mail flag and the sendmail action both come from the same config setting. When mail
        // is off, the action list is empty rather than null.
        notification.setSendMail(pmsConfig.isEsHealthAlertMail());

        List<Map<String, String>> actionList = new ArrayList<Map<String, String>>();

        if (pmsConfig.isEsHealthAlertMail())
        {
            Map<String, String> mailAction = new HashMap<String, String>();
            mailAction.put("name", "sendmail");
            mailAction.put("success", "true");
            mailAction.put("message", Messages.getString("ES.mail.success"));
            actionList.add(mailAction);
        }

        notification.setActions(actionList);

        return notification;
    }

    private boolean alertExist(String key)
    {
        // Checks the shared static map, so an alert raised by any instance counts.
        return raisedESHealthAlerts.containsKey(key);
    }

    private String createKey(String nodeName, String alertName, String criterion)
    {
        // The three parts are joined without a separator.
        String key = nodeName + alertName + criterion;
        return key;
    }
}
