/*
 * Builds and runs an embedded Undertow server with two Jersey servlet deployments: the REST API
 * under /pms and an HTML application at the root, plus static files served from the web root's
 * assets folder. configure() must run before startContainer(), because startContainer wraps the
 * routing handler that configure stores in `path` with gzip encoding and a catch-all exception
 * handler. startContainer picks an HTTPS or HTTP listener from the loaded configuration.
 * stopContainer needs a shutdown listener to have been set and the server to have been started.
 * The server is kept in a static field, so all instances share the last one built.
 */
package com.adobe.pms;

import com.adobe.pms.bean.SSLConfig;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.SecurityUtils;
import com.adobe.pms.shutdown.ShutdownListener;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.predicate.Predicates;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.encoding.ContentEncodingRepository;
import io.undertow.server.handlers.encoding.EncodingHandler;
import io.undertow.server.handlers.encoding.GzipEncodingProvider;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentInfo;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.FilterInfo;
import io.undertow.servlet.api.ServletInfo;
import io.undertow.servlet.api.ServletSessionConfig;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;

import java.net.BindException;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.servlet.ServletContainer;

public class UndertowServer {

    /**
     * Used both as the REST deployment's context path and as its routing prefix in configure, so
     * the two always stay in step.
     */
    static final String PMS_CONTEXT_PATH = "/pms";
    static final String JERSEY_SERVLET = "jerseyServlet";
    static final String JERSEY_APP_CLASS = "javax.ws.rs.Application";
    static final String CORS_FILTER = "CorsFilter";
    static final String GZIP_FILTER = "GzipFilter";
    static final String SECURITY_FILTER = "SecurityFilter";
    static final String DEPLOYMENT_NAME = "pms.war";
    static final String DEFAULT_FILE_SERVED = "index.html";
    static final String PMS_SESSION_COOKIE_NAME = "PMS_SESSION_COOKIE";
    /**
     * Static, so stopContainer on any instance stops the server most recently built by
     * startContainer.
     */
    private static Undertow server;
    DeploymentInfo restServletBuilder;
    DeploymentInfo indexHtmlBuilder;
    PathHandler path;
    ServletInfo restServletInfo;
    ServletInfo indexHtmlServletInfo;
    /**
     * Stays null until setShutdownListener is called; stopContainer calls it without a check, so
     * it must be set before stopping.
     */
    ShutdownListener listener = null;
    Logger LOG = LogManager.getLogger(UndertowServer.class);

    /**
     * Both deployment builders start empty; configure fills them in, and addFilters and
     * addFilterUrlMappings add to the REST one.
     */
    public UndertowServer() {
        restServletBuilder = Servlets.deployment();
        indexHtmlBuilder = Servlets.deployment();
    }

    public void setShutdownListener(ShutdownListener listener) {
        this.listener = listener;
    }

    /**
     * Deploy servlets for rendering html as well as rest API
     * @throws ServletException
     */
    public void configure() throws ServletException {
        //CONFIGUATION FOR REST WAR
        setClassLoader(UndertowServer.class, restServletBuilder);         // set class loader
        setContextPath(PMS_CONTEXT_PATH, restServletBuilder);             // set context path
        setDeploymentName(DEPLOYMENT_NAME, restServletBuilder);           // set name for deployed application
        restServletInfo = constructServletInfo(JERSEY_SERVLET, "/*", 1);  // set config for servlet that handles http request.

        //CONFIGUATION FOR INDEXHTML WAR
        setClassLoader(UndertowServer.class, indexHtmlBuilder);      // set class loader
        setContextPath("/", indexHtmlBuilder);                       // set context path        
        setDeploymentName("indexhtml.war", indexHtmlBuilder);        // set name for deployed html application
        // Built inline rather than through constructServletInfo because it scans a different
        // package and also registers ClickjackFilter as a provider class.
        indexHtmlServletInfo = new ServletInfo("indexHtmlServlet", ServletContainer.class);
        indexHtmlServletInfo.addInitParam("jersey.config.server.provider.packages", "com.adobe.pms.indexHtml");
        indexHtmlServletInfo.addInitParam("jersey.config.server.provider.classnames",
                "com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider, com.adobe.pms.filter.ClickjackFilter");
        indexHtmlServletInfo.addMapping("/*");
        indexHtmlServletInfo.setLoadOnStartup(1);

        //ADDING SERVLETS
        addServlets(indexHtmlServletInfo, indexHtmlBuilder);
        // Only the REST deployment gets the session cookie settings below; the HTML deployment
        // keeps Undertow's defaults.
        addServlets(restServletInfo, restServletBuilder);

        //ADDING COOKIE CONFIG
        setSessionCookieConfig(createServletSessionConfig(), restServletBuilder);

        // Each deployment is deployed and then started; start() returns the HttpHandler that the
        // router below dispatches to.
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(restServletBuilder);
        manager.deploy();

        DeploymentManager indexHtmlManager = Servlets.defaultContainer().addDeployment(indexHtmlBuilder);
        indexHtmlManager.deploy();

        // PathHandler matches the longest prefix, so /pms and /assets take precedence over the
        // catch-all "/". Assets come straight from the file system under Constants.WEBROOT; the
        // false argument makes resource lookups case-insensitive.
        path = Handlers.path()
                .addPrefixPath(PMS_CONTEXT_PATH, manager.start())
                .addPrefixPath("/assets", Handlers
                        .resource(new PathResourceManager(Paths.get(Constants.WEBROOT, "assets"), 1000000000L, false)))
                .addPrefixPath("/", indexHtmlManager.start());
    }

    /**
     * Preconditions: setShutdownListener and startContainer must both have run, otherwise the
     * listener or server is null here.
     */
    public void stopContainer() {
        listener.stopShutdownListener();
        server.stop();
        LOG.info(Messages.getString("UndertowServer.server_stopped"));
    }

    /**
     * Requires configure to have run first, since the handler chain ends in the `path` router it
     * builds.
     */
    public void startContainer() {

        PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
        SSLConfig sslConfig = ServiceFactory.getConfigService().getSSLConfig();
        Undertow.Builder serverBuilder = null;
        // Enable compression
        EncodingHandler encodingHandler = new EncodingHandler(new ContentEncodingRepository()
                .addEncodingHandler("gzip", new GzipEncodingProvider(), 50,
                        Predicates.parse("exists(%%{0,Transfer-encoding}) or max-content-size(5000000)")))
                        .setNext(path);

        // The resulting chain is exception handler, then gzip encoding (priority 50, used only
        // when the parsed predicate on Transfer-encoding or content size holds), then the path
        // router. Any Throwable raised below it becomes a 500 response whose body is the localized
        // error message.
        HttpHandler exceptionHandler = Handlers.exceptionHandler(encodingHandler).addExceptionHandler(Throwable.class,
                new HttpHandler() {
                    public void handleRequest(final HttpServerExchange exchange) throws Exception {
                        exchange.setStatusCode(500);
                        exchange.getOutputStream().write(Messages.getString("UndertowServer.aps_internal_exception").getBytes());
                    }
                });

        serverBuilder = Undertow.builder();
        // HTTPS is used only when SSL config exists, HTTPS is enabled and an SSLContext is
        // created; every other path, including any exception while loading the keystore, listens
        // over plain HTTP on the same host and port.
        if (sslConfig != null) {
            try {
                // create SSLContext
                SSLContext sslContext = SecurityUtils.createSSLContext(SecurityUtils.loadKeyStore(sslConfig), sslConfig);
                if (pmsConfig.isHttpsEnabled()) {
                    if (sslContext != null) {
                        serverBuilder.addHttpsListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost(),
                                SecurityUtils.createSSLContext(SecurityUtils.loadKeyStore(sslConfig), sslConfig))
                        .setHandler(exceptionHandler);
                        LOG.info(Messages.getString("UndertowServer.using_https"));// NOSONAR $NON-NLS-1$
                        // The SSL-enabled flag in the config service is set only on this branch,
                        // so it stays unset whenever the server falls back to HTTP.
                        ServiceFactory.getConfigService().setSSLEnabled(true);
                    } else {
                        // If unable to fetch keystore, start app in http mode always.
                        serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost()).setHandler(exceptionHandler);
                    }
                } else {
                    // HTTPS disabled, start app in http mode.
                    serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost()).setHandler(exceptionHandler);
                }
            } catch (Exception ex) {
                // If unable to create SSlcontext, fail safe is to start app in http mode always.
                LOG.error(Messages.getString("UndertowServer.sslcontext_exception"), ex);// NOSONAR
                // Reached when keystore loading or SSLContext creation throws; the error is logged
                // and startup continues over HTTP.
                serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost()).setHandler(exceptionHandler);
            }
        } else {
            serverBuilder.addHttpListener(pmsConfig.getUndertowHttpPort(), pmsConfig.getUndertowHost()).setHandler(exceptionHandler);
        }
        server = serverBuilder.build();
        try {
            // A failed start never propagates: a BindException (for example, the port is already
            // in use) logs a dedicated message, then any failure is logged and the JVM exits with
            // status 1.
            server.start();
        } catch (Exception e) {
            if (e instanceof BindException) {
                LOG.error(Messages.getString("UndertowServer.bind_exception"));
            }
            LOG.error(e);
            System.exit(1);
        }
        LOG.debug(Messages.getString("UndertowServer.server_startup"));
    }

    /**
     * Applies only to the REST deployment; filtername should match a FilterInfo registered through
     * addFilters.
     */
    public void addFilterUrlMappings(final String filtername, final String mapping, final DispatcherType type) {
        restServletBuilder.addFilterUrlMapping(filtername, mapping, type);
    }

    public void addServlets(final ServletInfo servlet, final DeploymentInfo info) {
        info.addServlet(servlet);
    }

    public void setSessionCookieConfig(final ServletSessionConfig config, final DeploymentInfo info) {
        info.setServletSessionConfig(config);
    }

    /**
     * The cookie is HttpOnly and uses path "/", so browsers send it for every path on the host,
     * not only under /pms.
     */
    public ServletSessionConfig createServletSessionConfig() {
        final ServletSessionConfig config = new ServletSessionConfig();
        config.setName(PMS_SESSION_COOKIE_NAME);
        config.setHttpOnly(true).setPath("/");
        return config;
    }

    public void addFilters(final FilterInfo filterInfo) {
        restServletBuilder.addFilter(filterInfo);
    }

    public void setDeploymentName(final String deploymentName, final DeploymentInfo info) {
        info.setDeploymentName(deploymentName);
    }

    public void setClassLoader(final Class<?> c, final DeploymentInfo info) {
        info.setClassLoader(c.getClassLoader());
    }

    public void setContextPath(final String path, final DeploymentInfo info) {
        info.setContextPath(path);
    }

    /**
     * Builds a Jersey container that scans the service and filter packages and serializes JSON
     * through Jackson; startupOrder sets its load-on-startup position.
     */
    public ServletInfo constructServletInfo(final String servletName, final String mapping, final int startupOrder) {
        ServletInfo servlet = new ServletInfo(servletName, ServletContainer.class);
        servlet.addInitParam("jersey.config.server.provider.packages", "com.adobe.pms.service, com.adobe.pms.filter");
        servlet.addInitParam("jersey.config.server.provider.classnames", "com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider");
        servlet.addMapping(mapping);
        servlet.setLoadOnStartup(startupOrder);
        return servlet;
    }

}
