package com.adobe.pms.service.updatepmt;

import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.UpdateInfo;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource for product updates (hotfixes): check the update feed, download, install and
 * uninstall an update, and the update settings. The implementation marks every method
 * RolesAllowed ADMIN.
 */
public interface UpdateService {

	/** Body: the update, of which only the id is used. */
	@POST
	@Path("/download")
	@Consumes("application/json")
	public Response download(UpdateInfo updateInfo);

	/** Body: the update, of which only the fileName is used. */
	@POST
	@Path("/install")
	@Consumes("application/json")
	@Produces("application/json")
	public Response install(UpdateInfo updateInfo);

	@GET
	@Path("/check")
	@Produces("application/json")
	public List<UpdateInfo> checkUpdates();

	@GET
	@Path("/level")
	@Produces("application/json")
	public UpdateInfo getUpdateLevel();

	@POST
	@Path("/uninstall")
	@Produces("application/json")
	public Response uninstall(@QueryParam("id") String id);

	@POST
	@Path("/settings")
	@Consumes("application/json")
	public Response updateSettings(UpdateConfig updateConfig);

	@GET
	@Path("/settings")
	@Produces("application/json")
	public UpdateConfig getUpdateSettings();

	@GET
	@Path("/download-path")
	@Produces("text/plain")
	public String getDownloadPath();

	@GET
	@Path("/installed")
	@Produces("application/json")
	public List<UpdateInfo> getInstalledUpdates();

	@GET
	@Path("/progress")
	@Produces("application/json")
	public int getCompletionPercentage();

	@GET
	@Path("/file-exists")
	@Produces("application/json")
	public boolean fileExists(@QueryParam("path") String path);

	@GET
	@Path("/ping")
	@Produces("text/plain")
	public String ping();
}
