package com.adobe.pms.mail;

import com.adobe.pms.bean.Notification;
import com.adobe.pms.dao.AlertsDao;
import com.adobe.pms.service.exception.Messages;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.settings.GlobalConfig;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used for sending mails.
 * Mails will be sent only if sender email , receiver email and smtp properties are configured.
 */
public class MailTask implements Callable {

	Logger logger = LogManager.getLogger(MailTask.class);
	MailImpl impl = null;
	Notification notf = null;

	public MailTask() {

	}

	public MailTask(MailImpl impl, Notification notf) {
		this.impl = impl;
		this.notf = notf;
	}

	@Override
	public Object call() throws Exception {
		boolean success = false;
		try {
			if (validateConfig()) {
				MailSender.sendMessage(impl);
				success = true;
			}
		} catch (Throwable th) {
			logger.error("Failed to send email notification -for Alert ID " + impl.getAlertId(), th);
			updateNotificationWithMailFailure(th.getMessage());
		}

		if (success) {
			// updating notification mail status when it is successful - sendMail is put as false
			notf.setSendMail(false);
			updateNotificationInDataSource(notf);
		}
		return null;

	}

	private void updateNotificationWithMailFailure(String message) {
		if (notf.getActions() == null) {
			return;
		}
		for (Map<String, String> action : notf.getActions()) {
			String name = action.get("name");
			if (name != null && name.equals("sendmail")) {
				action.put("success", "false");
				action.put("message",
						Messages.getString("MAIL_SENT_FAILED.message") + ":" + message + " " + Messages.getString("CHECK_LOGS.message"));

			}
		}
		notf.setSendMail(false);
		updateNotificationInDataSource(notf);
	}

	/**
	 * Check if the SMTP related config, sender and receiver emails are configured or not.
	 * 
	 * @return true- if all details are configured.
	 */
	private boolean validateConfig() {
		GenericSettings settings = GlobalConfig.INSTANCE.getGenericSettings().get(impl.getConfigId());
		if (null == settings) {
			// no settings for this configuration id -- fall back to the default settings.
			settings = GlobalConfig.INSTANCE.getGenericSettings().get("default");
		}
		if (null == settings) {
			updateNotificationWithMailFailure(Messages.getString("NOTIFICATION_SETTING_EMPTY.message"));
			return false;
		}
		GenericSettings.Mailconfig mailCfg = settings.getMailconfig();
		if (null != mailCfg) {
			if (null == mailCfg.getHost() || mailCfg.getHost().isEmpty()) {
				updateNotificationWithMailFailure(Messages.getString("MAIL_HOST_NOT_CONFIGURED.message"));
				return false;
			} else {
				if (null == mailCfg.getReceiverEmail() || null == mailCfg.getSenderEmail()) {
					updateNotificationWithMailFailure(Messages.getString("SENDER_RECEIVER_NULL.message"));
					return false;
				} else {
					return true;
				}
			}
		} else {
			updateNotificationWithMailFailure(Messages.getString("NOTIFICATION_SETTING_EMPTY.message"));
			return false;
		}
	}
	
	/**
	 * Update alerts collection with notification details
	 * @param notification
	 */
	private void updateNotificationInDataSource(Notification notification) {
		Response resp = AlertsDao.getInstance().updateAlert(notification);
		logger.debug("status of alert updated after sending mail " + resp.getStatus());
	}

}
