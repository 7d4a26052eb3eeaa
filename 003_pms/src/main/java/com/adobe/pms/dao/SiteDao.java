package com.adobe.pms.dao;

import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.es.client.QueryBuilder;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Site (web server connector) documents in misc_data/sites, keyed as siteName + "_" + scope id,
 * the same way applications are keyed.
 */
public class SiteDao extends AbstractDao {

	private static SiteDao instance = null;

	private SiteDao() {
	}

	public static SiteDao getInstance() {
		if (instance == null) {
			instance = new SiteDao();
		}
		return instance;
	}

	/**
	 * Read-modify-write of the stored source: only health_config and art_baseline are replaced. A
	 * missing document starts from an empty object. Failures come back as a message.
	 */
	public JsonNode updateSite(String clusterId, String siteId, long baseline, String healthConfig) {
		try {
			JsonNode object = JSONConverter.INSTANCE.toJson(ElasticSearchClient.INSTANCE.get("misc_data", "sites", siteId + "_" + clusterId));
			JsonNode source = null;
			if (object != null) {
				source = object.get("_source");
			} else {
				source = JSONConverter.INSTANCE.toJson("{}");
			}
			((ObjectNode) source).replace("health_config", JSONConverter.INSTANCE.toJson(healthConfig));
			((ObjectNode) source).put("art_baseline", baseline);
			ElasticSearchClient.INSTANCE.index(JSONConverter.INSTANCE.toJsonString(source), "misc_data", "sites", siteId + "_" + clusterId);
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("SiteDao.update_success"));
		} catch (Exception ex) {
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("SiteDao.update_failed"));
		}
	}

	/**
	 * Deletes the site document, then (only if that worked) the site's request and connector data,
	 * and tells the nodes of the scope that the site is gone.
	 */
	public JsonNode removeSite(String siteName, String globalFilter) throws PMTGenericException {
		Boolean isSiteRemoved = deleteDocument("misc_data", "sites", siteName + '_' + globalFilter);
		if (isSiteRemoved != null && isSiteRemoved) {
			String query = QueryBuilder.getHardDeleteQuery(null, null, null, null, siteName, null);
			deleteByQuery("request-data-*", "request,connector", query);
			informNodesAboutRemoval(globalFilter, DaoConstants.INVOKE_PING_MODULE + DaoConstants.EVENT_REMOVE_SITE + "&site_name=" + URLEncoder.encode(siteName, StandardCharsets.UTF_8));
			return JSONConverter.INSTANCE.getNode("message", Messages.getString("SiteDao.removal_success"));
		} else {
			throw new PMTGenericException(Messages.getString("SiteDao.removal_failed"));
		}
	}
}
