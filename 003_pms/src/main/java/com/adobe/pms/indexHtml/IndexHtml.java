package com.adobe.pms.indexHtml;

import com.adobe.pms.config.Constants;

import java.io.File;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Serves WEBROOT/index.html at / and at the page routes under it (such as /dashboard), which the
 * page itself resolves.
 */
@Path("/")
public class IndexHtml {

	static final String DEFAULT_FILE_SERVED = "index.html";

	@GET
	@Path("{route: .*}")
	@Produces(MediaType.TEXT_HTML)
	public File getIndexHtml() {
		return new File(Constants.WEBROOT, DEFAULT_FILE_SERVED);
	}
}
