/*
 * Maps a type string to the matching DAO singleton through a switch over fixed labels, calling
 * getInstance only on the selected class.
 */
package com.adobe.pms.dao;

public class DaoFactory {
	/**
	 * A switch on a String calls hashCode first, so a null type throws NullPointerException, and
	 * any unmatched type returns null.
	 */
	public static AbstractDao getDao(String type) {
		AbstractDao dao = null;
		switch (type) {
			case DaoConstants.DATABASE:
				dao = DatabaseDao.getInstance();
				break;
			case DaoConstants.ALERTS:
				dao = AlertsDao.getInstance();
				break;
			case DaoConstants.APPLICATION:
				dao = ApplicationDao.getInstance();
				break;
			case DaoConstants.INSTANCE:
				dao = InstanceDao.getInstance();
				break;
			case DaoConstants.SITE:
				dao = SiteDao.getInstance();
				break;
			case DaoConstants.CLUSTER:
				dao = ClusterDao.getInstance();
				break;
			case DaoConstants.CONNECTOR:
				dao = ConnectorDao.getInstance();
				break;
			case DaoConstants.TEMPLATE:
				dao = TemplateDao.getInstance();
				break;
			case DaoConstants.EXTERNAL_SERVICES:
				dao = ExternalServicesDao.getInstance();
				break;
			// These four labels are literals, not DaoConstants fields, so callers must pass
			// exactly this spelling.
			case "group":
				dao = GroupDao.getInstance();
				break;
			case "config":
				dao = ConfigDao.getInstance();
				break;
			case "elastic_settings":
				dao = ElasticSettingsDao.getInstance();
				break;
			case "code_profiler":
				dao = CodeProfilerDao.getInstance();
				break;
			case DaoConstants.SETTINGS:
				dao = SettingsDao.getInstance();
				break;
			default:
				break;
		}
		return dao;
	}
}
