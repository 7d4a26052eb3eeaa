package com.adobe.pms.mail;

import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;
import com.adobe.pms.utils.CommonUtil;
import com.adobe.pms.utils.UpdateUtil;

import java.io.InputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Run every "interval" days while periodic update checks are on: reads the update list from the
 * configured (or default) update url and, when updates newer than this build exist, mails them
 * through the mail server of the "default" generic settings to the configured receiver.
 */
public class UpdateMailTask implements Runnable {

	Logger logger = LogManager.getLogger(UpdateMailTask.class);

	@Override
	public void run() {
		try {
			UpdateConfig updateConfig = UpdateUtil.getUpdateSettings();
			if (updateConfig == null) {
				return;
			}
			String url = updateConfig.getUrl();
			if (CommonUtil.isStringEmpty(url)) {
				url = updateConfig.getDefaultUrl();
			}
			List<UpdateInfo> updates;
			try (InputStream in = UpdateUtil.downloadContent(url, UpdateUtil.getProxyInfoFromUpdateConfig(updateConfig))
					.getEntity().getContent()) {
				updates = UpdateUtil.filterRelevantUpdates(UpdateUtil.convertXmlToUpdateInfo(in));
			}
			logger.debug("updates found for the update mail: " + updates.size());
			if (updates.isEmpty()) {
				return;
			}

			StringBuilder body = new StringBuilder("<p>New PMT updates are available:</p><ul>");
			for (UpdateInfo update : updates) {
				body.append("<li><a href=\"").append(update.getDownloadLink()).append("\">").append(update.getTitle())
						.append("</a> (build ").append(update.getBuildNo()).append("): ").append(update.getDescription())
						.append("</li>");
			}
			body.append("</ul><p>Install them from the update settings of PMT.</p>");

			MailImpl impl = new MailImpl();
			CommonUtil.initializeSettings(impl, "default");
			impl.setSubject("PMT updates available");
			impl.addPart(body.toString(), null, null, -1);
			MailSender.sendMessage(impl);
		} catch (Throwable th) {
			logger.error("exception while sending the update mail", th);
		}
	}
}
