package com.adobe.pms.service.group;

import static com.adobe.pms.service.ServiceConstants.*;

import com.adobe.pms.bean.Group;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.GroupDao;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Node groups (misc_data/group_config_data). Add and update take the group document itself, in the
 * datastore's field names: {"group_id":..,"name":..,"instances":[{"instance_id":..,"host":..}]}.
 */
@Path(ENDPOINT_GROUPS)
@Api(value = "groups", description = "list, read, add and update node groups")
public class GroupServiceImpl implements GroupService {

	GroupDao groupDao = (GroupDao) DaoFactory.getDao("group");

	@Override
	@Path(GROUPLIST)
	@GET
	@ApiOperation(value = "grouplist", notes = "all groups")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getGroupList() {
		return JSONConverter.INSTANCE.toJson(JSONConverter.INSTANCE.toJsonString(groupDao.getGroupList()));
	}

	/**
	 * The stored document as the datastore gives it; an unknown id answers with no content.
	 */
	@Override
	@Path(ENDPOINT_GET)
	@GET
	@ApiOperation(value = "get", notes = "one group")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode getGroupDetails(@QueryParam(GROUP_ID) String groupId) {
		return groupDao.getGroupDetails(groupId);
	}

	/**
	 * The group id is the body's group_id; each member is told add_to_group.
	 */
	@Override
	@Path(ENDPOINT_ADD)
	@POST
	@RolesAllowed(ADMIN_ROLE)
	@ApiOperation(value = "add", notes = "add a group")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode addGroup(String body) throws PMTGenericException {
		groupDao.addGroup(toGroup(body));
		return JSONConverter.INSTANCE.getNode("message", Messages.getString("GroupServiceImpl.added"));
	}

	/**
	 * The body replaces the stored document; removed members are told remove_from_group, added ones
	 * add_to_group and, on a rename, the others update_group_name.
	 */
	@Override
	@Path(ENDPOINT_UPDATE)
	@POST
	@RolesAllowed(ADMIN_ROLE)
	@ApiOperation(value = "update", notes = "update a group")
	@Produces(MediaType.APPLICATION_JSON)
	public JsonNode updateGroup(@QueryParam(GROUP_ID) String groupId, String body) throws PMTGenericException {
		groupDao.updateGroup(groupId, toGroup(body), body);
		return JSONConverter.INSTANCE.getNode("message", Messages.getString("GroupServiceImpl.updated"));
	}

	private Group toGroup(String body) {
		return JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.toJson(body), Group.class);
	}
}
