/*
 * Holds the connection details for the data store (host, port, protocol, credentials and a
 * dashboard URL) and builds them from a PMTConfig together with the server's global properties.
 * getESDetails is the factory: host and port come from the config, the protocol from getProtocol,
 * and credentials only when authentication is switched on, with the stored password passed through
 * PasswordUtil before it is kept. The static helpers read "datastore.ssl" and
 * "datastore.authentication" afresh on every call, so a change to those properties shows up in the
 * next object built.
 */
package com.adobe.pms.bean.settings;

import com.adobe.pms.PerformanceManagementServer;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.updatedetails.PasswordUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ESDetails {
    
    private String elasticSearchHost;
    private int elsaticSearchPort;
    private String PMTDashboardUrl;
    private String elasticSearchProtocol;
    private String username;
    private String password;

    private static final Logger LOG = LogManager.getLogger(ESDetails.class);
    
    public String getPMTDashboardUrl() {
        return PMTDashboardUrl;
    }

    public void setPMTDashboardUrl(String pMTDashboardUrl) {
        PMTDashboardUrl = pMTDashboardUrl;
    }
    
    public String getElasticSearchHost() {
        return elasticSearchHost;
    }

    public void setElasticSearchHost(String elasticSearchHost) {
        this.elasticSearchHost = elasticSearchHost;
    }

    public int getElsaticSearchPort() {
        return elsaticSearchPort;
    }

    public void setElsaticSearchPort(int elsaticSearchPort) {
        this.elsaticSearchPort = elsaticSearchPort;
    }
    
    /**
     * HTTPS needs both flags: ssl=true with authentication=false still yields false.
     * Boolean.valueOf treats a missing value the same as false.
     */
    private static boolean isSSL() {
        if (Boolean.valueOf((String) PerformanceManagementServer.props.get("datastore.ssl")) && isAuthentication()) {
            return true;
        } else {
            LOG.debug("isSsl:falsessl flag:(String) PerformanceManagementServer.props.get(\"datastore.ssl\")Auth flag:"
                    + isAuthentication());
            return false;
        }
    }
    
    /**
     * Only the isSSL result picks the scheme; for example ssl=true with authentication unset gives
     * "http".
     */
    public static String getProtocol() {
        if(isSSL()){
            LOG.debug("datastore protocol:https");
            return "https";
        }else{
            LOG.debug("datastore protocol:http");
            return "http";
        }
    }

    /**
     * True only for a value equal to "true" ignoring case; an absent property or any other text
     * gives false.
     */
    public static boolean isAuthentication() {
        return Boolean.valueOf((String) PerformanceManagementServer.props.get("datastore.authentication"));
    }
    
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getElasticSearchProtocol() {
        return elasticSearchProtocol;
    }

    public void setElasticSearchProtocol(String elasticSearchProtocol) {
        this.elasticSearchProtocol = elasticSearchProtocol;
    }

    public static ESDetails getESDetails(PMTConfig pmtConfig) {
        ESDetails esdetail = new ESDetails();
        esdetail.setElasticSearchHost(pmtConfig.getElasticSearchHost());
        esdetail.setElsaticSearchPort(pmtConfig.getElasticSearchPort());
        esdetail.setElasticSearchProtocol(ESDetails.getProtocol());
        // When authentication is off, username and password stay null on the returned object.
        if (isAuthentication()) {
            try {
                esdetail.setUsername(PerformanceManagementServer.props.getProperty("datastore.username"));
                esdetail.setPassword(PasswordUtil.decryptPassword(
                        PerformanceManagementServer.props.getProperty("datastore.password")));
            } catch (Exception e) {
                // A failure while reading or decrypting is logged, not thrown, and the object is
                // still returned, possibly with the username set but no password.
                LOG.error("error in fetching es details "+e.getMessage(),e);
            }
        }
        return esdetail;
    }
}
