/*
 * Lazily created singleton whose one operation swaps the pmt document in misc_data for one holding
 * the id from the config service.
 */
package com.adobe.pms.dao;

import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SettingsDao extends AbstractDao {

	static final Logger LOG = LogManager.getLogger(SettingsDao.class);

	private SettingsDao() {
	}

	private static SettingsDao instance = null;

	public static SettingsDao getInstance() {
		if (instance == null) {
			instance = new SettingsDao();
		}
		return instance;
	}

	/*
	 * Replaces the stored pmtId in elastic search with the configured one.
	 */
	public void forceSetPMTIDInElasticSearch() throws PMTGenericException {
		// The old id documents are deleted synchronously first. Only on success is the configured
		// id posted and the own-store-connected flag set; otherwise the error is logged and
		// thrown.
		boolean isDeleted = deleteByQuerySynch("misc_data", "pmt", QueryBuilder.getPMTIdDeleteQuery());
		if (isDeleted) {
			String pmtId = ServiceFactory.getConfigService().getPmtId();
			String requestBody = JSONConverter.INSTANCE
					.toJsonString(JSONConverter.INSTANCE.getNode("pmt_id", pmtId));
			call(Arrays.asList("misc_data", "pmt"), requestBody, "POST");
			GlobalConfig.INSTANCE.setOwnElasticSearchConnected(true);
		} else {
			String message = Messages.getString("SettingsDao.error_resetting_pmt");
			LOG.error(message);
			throw new PMTGenericException(message);
		}
	}

}
