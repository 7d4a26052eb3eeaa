/*
 * Declares the configuration operations of the service layer on top of Service. There are typed
 * getters for the PMS, SSL and client-certificate mapping configs. Other methods read and write
 * general, monitoring, mail, alert and generic settings as JSON strings or JAX-RS Responses,
 * several of them keyed by an execution unit or a name. configure takes a configuration path.
 */
package com.adobe.pms.runtime;

import com.adobe.pms.bean.ESHealthAlertConfig;
import com.adobe.pms.bean.SSLConfig;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.security.ClientCertAuthenticationMappingConfig;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GenericSettings;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import javax.ws.rs.core.Response;

public interface ConfigService extends Service {

	public PMTConfig getPMSConfig();

	public SSLConfig getSSLConfig();

	public ClientCertAuthenticationMappingConfig getCCAConfig();

	public String getGeneralPMSConfig() throws JsonProcessingException;

	public Response setGeneralPMSConfig(String json) throws PMTGenericException;

	public Response getMonitoringSettings(String executionUnit);

	public String getConfigurationData();

	public Response setMonitoringConfigurationData(String body,String name);
	
	public void configure(String configPath);

	public String getMailConfigurationData(String executionUnit);

	public Response setMailConfigurationData(String requestBody,String name);

	public Response getAlertConfigurationData(String executionUnit);

	/**
	 * The name comes first here, but setMonitoringConfigurationData, setMailConfigurationData and
	 * setGenericConfigurationData take the name last.
	 */
	public Response setAlertConfigurationData(String name,String requestBody,String id);

	public void updateMulticastSetting(boolean enable) throws PMTGenericException;
	
	public void updateESHealthAlertConfig(ESHealthAlertConfig esConfig) throws IOException;
	
	public String getPmtId();
	
	boolean isSSLEnabled();
	
	void setSSLEnabled(boolean isSslConfigured);
	
	/**
	 * Takes a PMT id, like the underscore-prefixed variant below, and both return GenericSettings
	 * directly rather than a Response.
	 */
	public GenericSettings getGenericConfigurationData(String pmtId);
	
	public GenericSettings _getGenericConfigurationData(String pmtId);
	
	public Response setGenericConfigurationData(String requestBody,String name);
	
}
