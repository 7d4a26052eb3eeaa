/*
 * Declares group operations: list, fetch one by id, and add or update from a JSON body; only the
 * writes can throw PMTGenericException.
 */
package com.adobe.pms.service.group;

import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

public interface GroupService {

	public JsonNode getGroupList();

	public JsonNode getGroupDetails(String groupId);

	public JsonNode addGroup(String body) throws PMTGenericException;

	public JsonNode updateGroup(String groupId, String body) throws PMTGenericException;
}
