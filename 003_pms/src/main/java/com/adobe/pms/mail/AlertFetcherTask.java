/*
 * Periodically finds recently raised alerts and queues one e-mail for each alert not yet mailed.
 * run pulls up to 100 hits from AlertsDao and converts them to Notifications. It skips alerts that
 * MailTaskScheduler records as sent, builds a MailImpl from the mail settings for the alert's
 * cluster, group or instance, and submits a MailTask. lastRunTime and fullFetchEnd are plain
 * instance fields that carry the query window from one run to the next, so the same object must be
 * reused for the window to advance.
 */
package com.adobe.pms.mail;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.updatedetails.PasswordUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertFetcherTask implements Runnable {
	
	Logger logger = LogManager.getLogger(AlertFetcherTask.class);
	
	/**
	 * Used as an absolute epoch-millisecond lower bound, so the first run queries from 86,400,000
	 * ms, one day after the epoch, up to now.
	 */
	long lastRunTime = MailConstants.DEFAULT_LAST_RUNTIME;

	/**
	 * The time stamp of the last alert when a query returned its full 100 hits, else 0.
	 */
	private long fullFetchEnd = 0;

	@Override
	public void run() {
		logger.debug("Start: AlertFetcherTask: to send mail for raised alerts");
		
		List<Notification> notifications = getAlerts(lastRunTime);
		// A null response leaves lastRunTime and fullFetchEnd untouched, so the next run retries
		// the same window.
		if (notifications == null) {
			return;
		}
		
		for(Notification notification : notifications){
			// Windows overlap by 15 minutes, and a full fetch restarts at its own last alert, so
			// alerts are fetched more than once; this check keeps each alert to one mail.
			if(MailTaskScheduler.INSTANCE.isMailSentForAlert(notification.getAlertId().toString())){
				continue;
			}
			
			MailTask tsk = createMailTask(notification);
			MailSchedulerService.INSTANCE.submit(tsk);
			// The alert is recorded as soon as its task is submitted, before the task has run.
			MailTaskScheduler.INSTANCE.updateMailSentAlert(notification.getAlertId().toString());
		}
		
		// The next window starts 15 minutes before now. For example, a run ending at T starts its
		// next query at T - 900,000 ms. A full fetch may have left later alerts out, so the next
		// window then starts at the last alert fetched (the query returns the oldest first).
		lastRunTime = fullFetchEnd == 0 ? System.currentTimeMillis() - MailConstants.LAST_RUNTIME_OFFSET : fullFetchEnd;
		
		logger.debug("End: AlertFetcherTask: to send mail for raised alerts");
	}
	
	public MailTask createMailTask(Notification notification){
		logger.debug("creating mail task for "+notification.getAlertId());
		
		MailImpl impl = new MailImpl();
		populateMailDetails(impl, notification);
		MailTask tsk = new MailTask(impl,notification);
		
		logger.debug(" mail task creation done for "+notification.getAlertId());
		return tsk;
	}
	
	private List<Notification> getAlerts(long minTime){
	
		JsonNode node = AlertsDao.getInstance().getAlertsForMail(String.valueOf(minTime),
				String.valueOf(System.currentTimeMillis()), 100);
		
		ArrayList<Notification> notfs=null;
		
		if (node != null) {
			notfs = new ArrayList<Notification>();
			// Expects the search response shape hits.hits; a response lacking it throws here.
			ArrayNode jsNodeList = (ArrayNode) node.get("hits").get("hits");
			if (jsNodeList.size() > 0) {
				for (int i = 0; i < jsNodeList.size(); i++) {
					Notification notf = JSONConverter.INSTANCE
							.toNotification(jsNodeList.get(i));
					// Hits the converter rejects are dropped, so the returned list can be shorter
					// than the hit count used below.
					if (notf != null) {
						notfs.add(notf);
					}
				}
			}
			// Exactly 100 hits means more may exist, so the last hit's _source.time_stamp becomes
			// the next start; a missing time_stamp reads as 0, which run treats as no full fetch.
			fullFetchEnd = jsNodeList.size() < 100 ? 0
					: jsNodeList.get(jsNodeList.size() - 1).path("_source").path("time_stamp").asLong();
			
			logger.debug("Total alerts for which mail has to be sent "+notfs.size());
		}
		
	    return notfs;
	}

	public void populateMailDetails(MailImpl mailImpl,Notification notf){
		try {
			logger.debug("populated mail details ");

			// initializeSettings catches its own exceptions, so only an Error thrown there skips
			// the alert id, subject and body; createMailTask still wraps the partly filled
			// MailImpl.
			initializeSettings(mailImpl,notf);

			mailImpl.getAlertId().add(notf.getAlertId().toString());
			
			String subject = notf.getMailSubject();
			mailImpl.setSubject(subject);
			mailImpl.addPart(notf.getMailBody(), null, null, -1);
			
			
		} catch (Throwable th) {
			// ignore if error occurs while mail settings
			logger.error("exception in mail settings ", th);
		}
	}

	private void initializeSettings(MailImpl mailImpl,Notification notf) {
		try {
			// Settings are looked up before the id defaults, so an id absent from the settings
			// gets the default mail config while the MailImpl keeps the notification's own id.
			String configId = getConfigId(notf);
			GenericSettings.Mailconfig mailCfg = getMailConfig(configId);
			
			if (configId == null) {
				configId = "default";
			}
			String charset = "UTF-8";

			mailImpl.setConfigId(configId);
			mailImpl.setContentType("text/plain", charset);
			mailImpl.setHeader("X-Mailer", "PMT Alert Mails");
			if (mailCfg.getSenderEmail() != null
					&& mailCfg.getSenderEmail().length() != 0) {

				InternetAddress[] fromAddress = MailImpl
						.parseInternetAddresses(mailCfg.getSenderEmail());

				// Only the first parsed address becomes the sender.
				mailImpl.setSender(fromAddress[0]);

			} else {
				InternetAddress[] fromAddress = MailImpl
						.parseInternetAddresses(MailConstants.DEFAULT_SENDER);
				mailImpl.setSender(fromAddress[0]);
			}

			InternetAddress[] recipient = MailImpl
					.parseInternetAddresses(mailCfg.getReceiverEmail());
			mailImpl.setPort(mailCfg.getPort());

			// The port is already set; this exception is caught below, leaving servers, recipient
			// and credentials unset.
			if (recipient == null) {
				throw new Exception("Invalid notification email id");
			}

			String tempPassword = null;

			if (mailCfg.getPassword() != null
					&& !mailCfg.getPassword().isEmpty()) {
				tempPassword = PasswordUtil.decryptPassword(mailCfg.getPassword());

				// Strips one double quote at each end, for example "abc" becomes abc.
				tempPassword = tempPassword.replaceAll("^\"|\"$", "");

			}

			mailImpl.setUseSSL(mailCfg.isUseSSL());
			mailImpl.setUseTLS(mailCfg.isUseTLS());
			// The mailserver.security property can force SSL or TLS on in addition to the config
			// flags, but never turns either off.
			if (MailConstants.SSL.equals(System
					.getProperty(MailConstants.MAIL_SERVER_SECURITY))) {
				mailImpl.setUseSSL(true);
			} else if (MailConstants.TLS.equals(System
					.getProperty(MailConstants.MAIL_SERVER_SECURITY))) {
				mailImpl.setUseTLS(true);
			}
			// Built after the flags are final, so the server entries carry any SSL or TLS
			// override.
			MailServer[] hosts = MailServer.parseServer(mailCfg.getHost(),
					mailCfg.getPort(), mailCfg.getUserId(), tempPassword,
					60, mailImpl.getUseTLS(), mailImpl.getUseSSL());
			mailImpl.setServers(hosts);
			mailImpl.setRecipient(recipient);
			mailImpl.setUsername(mailCfg.getUserId());
			mailImpl.setPassword(tempPassword, false);
		} catch (Exception ex) {
			logger.error("exception while fetching mail settings ", ex);
		}
	}
	
	private GenericSettings.Mailconfig getMailConfig(String configId) {
		GenericSettings.Mailconfig mailConfig = null;
				 
		// Null or unknown ids fall back to the default entry; if that entry is missing, get
		// returns null and this call throws.
		if (configId != null
				&& GlobalConfig.INSTANCE.getGenericSettings().containsKey(configId)) {
			mailConfig = GlobalConfig.INSTANCE.getGenericSettings().get(configId).getMailconfig();
		} else {
			mailConfig = GlobalConfig.INSTANCE.getGenericSettings().get("default").getMailconfig();
		}
		return mailConfig;
	}
	
	private String getConfigId(Notification notf) {
		
		// Precedence is cluster id, then group id, then instance id, which may itself be null.
		if(notf.getClusterId() != null)
			return notf.getClusterId();
	
		if(notf.getGroupId() != null)
			return notf.getGroupId();
		
		return notf.getInstanceId();
	}
	
	private static String constructBody(){
		return "BODY OF MAIL";
	}
	
	private static String constructSubject(){
		return "SUBJECT OF MAIL";
	}
}
