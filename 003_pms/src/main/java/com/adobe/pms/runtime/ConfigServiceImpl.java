/*
 * Keeps the running service configuration. At start it loads a properties file into a PMTConfig
 * and, when HTTPS settings are complete, an SSLConfig. It writes a host IP and a generated
 * instance id back to that file, and builds client-certificate mapping settings from system
 * properties. Other methods read and write named settings documents in an Elasticsearch
 * "configuration" index, fall back to a "default" document when a name has none, and mask stored
 * passwords before returning them. setGeneralPMSConfig first probes the requested Elasticsearch
 * endpoint, then persists the new settings and rebuilds the in-memory config; getters return null
 * until startService has loaded it.
 */
package com.adobe.pms.runtime;

import com.adobe.pms.bean.ESHealthAlertConfig;
import com.adobe.pms.bean.SSLConfig;
import com.adobe.pms.bean.UpdateConfig;
import com.adobe.pms.bean.settings.GeneralConfiguration;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.security.ClientCertAuthenticationMappingConfig;
import com.adobe.pms.updatedetails.PasswordUtil;
import com.adobe.pms.security.SecurityUtils;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.AlertConfig;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.utils.CommonUtil;
import com.adobe.pms.utils.JSONReaderWriter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Service implementation for ConfigService
 *
 */
public class ConfigServiceImpl implements ConfigService {
	String pathToPropertiesFile;
	/**
	 * Replaced by a new object on every loadConfigProps call and set to null by stopService, so
	 * callers must not hold on to an old reference across a restart.
	 */
	PMTConfig pmsConfig;
	/**
	 * Instance id, read from the properties file at start or generated once and written back, so
	 * later starts reuse the same value.
	 */
	String pmtId = null;
	/**
	 * Assigned only when checkSSLProps accepts the loaded properties; otherwise it keeps whatever
	 * value it held before, including null.
	 */
	SSLConfig sslConfig;
	/**
	 * Changed only through setSSLEnabled; loading properties never updates it.
	 */
	boolean isSSLEnabled = false;
	final static Logger LOG = LogManager.getLogger(ConfigServiceImpl.class);
	/**
	 * Null when client-certificate auth is off or no subject header property is set.
	 */
	ClientCertAuthenticationMappingConfig ccaConfig;
	private static final String PERFMONTOOLSET_IP = "perfmontoolset.ip";

	/**
	 * Constant for pmtId
	 */
	public static final String PMT_ID = "perfmontoolset.pmt_id";

	/**
	 * Boolean.getBoolean is true only when the system property's value equals "true", ignoring
	 * case; it is read once when the class loads.
	 */
	private static final boolean clientCertAuthEnabled = Boolean
			.getBoolean("pms.security.admin.clientcert.auth");

	private static final String ADMIN_CLIENT_CERT_SUBJECT_HEADER = "pms.security.admin.clientcert.subject.header";
	private static final String ADMIN_CLIENT_CERT_SUBJECT_MATCH_CRITERIA = "pms.security.admin.clientcert.subject.matchcriteria";

	private static final String ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA = "exact";

	/**
	 * Falls back to the exact-match criterion when the system property is unset; read once at
	 * class load.
	 */
	private static final String subjectFormat = System
			.getProperty(ADMIN_CLIENT_CERT_SUBJECT_MATCH_CRITERIA,ADMIN_CLIENT_CERT_SUBJECT_EXACT_CRITERIA);

	private static final String DEFAULT_HOST = "localhost";
	private static final String DEFAULT_PORT = "9101";
	private static final String DEFAULT_ES_HOST = "localhost";
	private static final String DEFAULT_ES_PORT = "9200";
	private static final String DEFAULT_REFRESH_INTERVAL = "5";
	/**
	 * The three status strings become the response body of setGeneralPMSConfig, telling the caller
	 * which keystore check failed, if any.
	 */
	private static final String STATUS_FILE_DOES_NOT_EXIST = "0";
	private static final String STATUS_KEYSTORE_CANNOT_LOAD = "1";
	private static final String STATUS_VALID = "2";
	/**
	 * Placeholder sent to clients instead of a real password; setGeneralPMSConfig recognises it
	 * when echoed back.
	 */
	private static final String MASKED_PASSWORD = "********";

	@Override
	public PMTConfig getPMSConfig() {
		return pmsConfig;
	}

	@Override
	public SSLConfig getSSLConfig() {
		return sslConfig;
	}

	@Override
	public ClientCertAuthenticationMappingConfig getCCAConfig() {
		return ccaConfig;
	}

	@Override
	public boolean isSSLEnabled() {
		return isSSLEnabled;
	}

	@Override
	public void setSSLEnabled(boolean isSSLEnabled) {
		this.isSSLEnabled = isSSLEnabled;
	}

	@Override
	public GenericSettings getGenericConfigurationData(String name) {
		GenericSettings response = _getGenericConfigurationData(name);
		if (response != null) {
			removePassword(response);
		}
		return response;
	}

	@Override
	public GenericSettings _getGenericConfigurationData(String name) {
		Object response = JSONConverter.stringToObject(
				ElasticSearchClient.INSTANCE.getSource(
						"configuration",
						"generic_settings", name),
				GenericSettings.class);

		if (response == null)
			response = JSONConverter.stringToObject(ElasticSearchClient.INSTANCE
					.getSource("configuration",
							"generic_settings",
							"default"), GenericSettings.class);
		return (GenericSettings) response;
	}

	/**
	 * Non-empty passwords become the mask and empty or null ones become "", so the stored value is
	 * never returned for these two fields.
	 */
	private void removePassword(GenericSettings settings) {
		GenericSettings.Mailconfig mailconfig = settings.getMailconfig();

		if (mailconfig != null) {
			if (!CommonUtil.isStringEmpty(mailconfig.getPassword())) {
				mailconfig.setPassword("********");
			} else {
				mailconfig.setPassword("");
			}
		}

		UpdateConfig updateConfig = settings.getUpdateConfig();
		if (updateConfig != null) {
			if (!CommonUtil.isStringEmpty(updateConfig.getProxyPswd())) {
				updateConfig.setProxyPswd("********");
			} else {
				updateConfig.setProxyPswd("");
			}
		}
	}

	@Override
	public Response setGenericConfigurationData(String requestBody, String name) {

		org.elasticsearch.client.Response response = ElasticSearchClient.INSTANCE
				.updateDocument("configuration",
						"generic_settings", name,
						requestBody);

		int statusCode = 500;
		if (response != null) {
			statusCode = response.getStatusLine().getStatusCode();
		}
		if (statusCode == 200 || statusCode == 201)
			return Response.status(200).build();
		else
			return Response.status(500).build();
	}

	@Override
	public String getConfigurationData() {
		return ElasticSearchClient.INSTANCE.get(
				"configuration",
				"generic",
				"config_id");
	}

	@Override
	public void updateMulticastSetting(boolean multicastEnabled)
			throws PMTGenericException {
		FileOutputStream out = null;
		// Reading the whole file first keeps every other key when the file is rewritten.
		Properties props = readProperties();
		getPMSConfig().setMultiCastEnable(multicastEnabled);
		props.setProperty(Constants.PMS_MULTICAST_ENABLE,
				String.valueOf(multicastEnabled));
		try {
			out = new FileOutputStream(Constants.PROPERTIES_FILE_PATH);
			props.store(out, null);
		} catch (Exception e) {
			LOG.error(Messages.getString("ConfigServiceImpl.updateMulticast_error"),
					e);
			throw new PMTGenericException(Messages.getString("ConfigServiceImpl.updateMulticast_error"));
		} finally {
			if (out != null) {
				try {
					out.close();
					if (props != null) {
						props.clear();
					}
				} catch (IOException e) {
					LOG.error("Error closing the output stream.", e);
				}
			}

		}

	}

	@Override
	public String getGeneralPMSConfig()
			throws JsonProcessingException {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("pmsHost", pmsConfig.getUndertowHost());
		properties.put("pmsPort", String.valueOf(pmsConfig.getUndertowHttpPort()));
		properties.put("elasticSearchHost", pmsConfig.getElasticSearchHost());
		properties.put("elasticSearchPort", String.valueOf(pmsConfig.getElasticSearchPort()));
		properties.put("sessionTimeout", String.valueOf(pmsConfig.getSessionTimeout()));
		// A null refresh interval is reported as the default of "5".
		properties.put("refreshInterval",pmsConfig.getRefreshInterval() == null ? DEFAULT_REFRESH_INTERVAL : String.valueOf(pmsConfig.getRefreshInterval()));
		properties.put("httpsEnabled", String.valueOf(pmsConfig.isHttpsEnabled()));
		if (sslConfig != null && sslConfig.getKeystorePath() != null) {
			properties.put("keystorePath", sslConfig.getKeystorePath());
			properties.put("keystorePassword",
					CommonUtil.isStringEmpty(sslConfig.getKeystorePassword()) ? "" : MASKED_PASSWORD);
		}

		return JSONReaderWriter
				.serialize(properties);
	}

	private static String getFileExtension(String fileName) {
		if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
			return fileName.substring(fileName.lastIndexOf(".") + 1);
		}
		return "";
	}

	@Override
	public void configure(String pathToPropertiesFile) {
		this.pathToPropertiesFile = pathToPropertiesFile;
	}

	@Override
	public void startService() {
		readFromPropertiesFile();
		ccaConfig=initializeCCAConfig();
	}

	/**
	 * Returns null either when the auth flag is off or when the subject-header system property is
	 * missing; otherwise the header and match criterion are copied into a fresh mapping.
	 */
	private ClientCertAuthenticationMappingConfig initializeCCAConfig() {
		ClientCertAuthenticationMappingConfig mappingConfig = new ClientCertAuthenticationMappingConfig();

		if (!clientCertAuthEnabled) {
			return null;
		}

		String subjectHeader = System.getProperty(ADMIN_CLIENT_CERT_SUBJECT_HEADER);

		if (subjectHeader != null) {
			mappingConfig.setSubjectHeader(subjectHeader);
			mappingConfig.setMatchCriteria(subjectFormat);
		} else {
			return null;
		}

		return mappingConfig;
	}

	/**
	 * Loads the file, builds the config objects, records the host IP and makes sure an instance id
	 * exists, rewriting the file each time something is added.
	 */
	private void readFromPropertiesFile() {
		Properties props = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream(Constants.PROPERTIES_FILE_PATH);
			props.load(input);
			loadConfigProps(props);
			// Must follow loadConfigProps, because getIpAddress reads the host from the freshly
			// built pmsConfig.
			props.setProperty(PERFMONTOOLSET_IP, getIpAddress(pmsConfig));
			writeToPropertiesFile(props);

			pmtId = props.getProperty(ConfigServiceImpl.PMT_ID);

			// if pmt id is not present in properties we'll add a random generated uuid
			if (pmtId==null) {
				pmtId = UUID.randomUUID().toString();
				props.setProperty(ConfigServiceImpl.PMT_ID, pmtId);
				writeToPropertiesFile(props);
			}

			LOG.info(Messages.getString("ConfigServiceImpl.started"));
		} catch (FileNotFoundException e) {
			LOG.error(Messages.getString("ConfigServiceImpl.not_started"));
			LOG.error(e);
		} catch (IOException e) {
			LOG.error(Messages.getString("ConfigServiceImpl.not_started"));
			LOG.error(e);
		} catch (Exception e) {
			LOG.error(Messages.getString("ConfigServiceImpl.not_started"));
			LOG.error(e);
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				// Runs whether or not loading succeeded; the values already live in pmsConfig and
				// sslConfig.
				props.clear();
			} catch (IOException e) {
				LOG.error(e);
			}
		}
	}

	private String getIpAddress(PMTConfig pmsConfig) {
		if (pmsConfig.getUndertowHost().indexOf("127.0.0.1") != -1 || pmsConfig.getUndertowHost().indexOf("localhost") != -1) {
			return "127.0.0.1";
		} else {
			try {
				return InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				return "127.0.0.1";
			}
		}
	}

	/**
	 * Any read failure, a missing file included, is logged and rethrown as PMTGenericException, so
	 * callers never get a partly filled object.
	 */
	private Properties readProperties() throws PMTGenericException {
		Properties props = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream(Constants.PROPERTIES_FILE_PATH);
			props.load(input);
		} catch (Exception e) {
			LOG.error(Messages.getString("ConfigServiceImpl.not_started"));
			LOG.error(e);
			throw new PMTGenericException(Messages.getString("ConfigServiceImpl.not_started"));
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				LOG.error(e);
			}
		}
		return props;
	}

	@Override
	public Response setGeneralPMSConfig(String body)
			throws PMTGenericException {
		String statusMessage = STATUS_VALID;
		try {
			GeneralConfiguration generalConfigurationObject = JSONReaderWriter
					.deserialize(body, GeneralConfiguration.class);

			boolean keystoreFileExists = true;

			String keystorePassword = generalConfigurationObject.getKeystorePassword();
			// A client that echoes the mask from getGeneralPMSConfig keeps the stored password; if
			// no SSL config exists, the mask string itself is used as the password.
			if (MASKED_PASSWORD.equals(keystorePassword) && sslConfig != null) {
				keystorePassword = sslConfig.getKeystorePassword();
			}

			HttpURLConnection con = null;
			try {
				// Plain HTTP probe with a one-second connect timeout; the endpoint must answer
				// before any setting is written.
				URL url = new URL("http://"
						+ generalConfigurationObject.getElasticSearchHost()
						+ ":"
						+ generalConfigurationObject.getElasticSearchPort());
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(1000);
				// Sends the request; getInputStream then throws for error statuses, which ends up
				// in the catch below.
				con.getResponseCode();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						con.getInputStream()));
				String inputLine;
				StringBuffer content = new StringBuffer();
				while ((inputLine = reader.readLine()) != null) {
					content.append(inputLine);
				}
				JSONObject jsonObject = new JSONObject(content.toString());

				// A reply whose root JSON object has no "name" field counts as a failed
				// connection.
				if (!jsonObject.has("name")) {
					throw new Exception();
				}
				// Reloading the current file keeps keys this request does not touch, such as the
				// instance id and alert thresholds.
				Properties props = new Properties();
				InputStream in = new FileInputStream(
						Constants.PROPERTIES_FILE_PATH);

				try (in) {
					props.load(in);
				}

				props.setProperty(Constants.PMS_REFRESH_INTERVAL,
						generalConfigurationObject.getRefreshInterval());

				props.setProperty(Constants.PMS_HOST_NAME,
						generalConfigurationObject.getPmsHost());
				// parseInt rejects a non-numeric port; for example "abc" throws here, which the
				// catch below turns into the cannot-connect error even though Elasticsearch
				// answered.
				props.setProperty(Constants.PMS_HTTP_PORT, String
						.valueOf(Integer.parseInt(generalConfigurationObject
								.getPmsPort())));

				props.setProperty(Constants.ES_HOST_NAME,
						generalConfigurationObject.getElasticSearchHost());
				props.setProperty(Constants.ES_HOST_PORT, String
						.valueOf(Integer
								.parseInt(generalConfigurationObject
										.getElasticSearchPort())));

				props.setProperty(Constants.PMS_SESSION_TIMEOUT,
						generalConfigurationObject.getSessionTimeout());

				// When either keystore check fails, the stored HTTPS flag, path and password stay
				// as they were, but the other new settings are still saved and the response is
				// still 200.
				if (generalConfigurationObject.isHttpsEnabled()) {
						// Check if file exist.
						if (SecurityUtils.keystoreFileExists(generalConfigurationObject
										.getKeystorePath())) {
								// Check if keystore can load using
								// keystorePath and keystorePassword
								if (SecurityUtils.canLoadKeyStore(
										generalConfigurationObject
												.getKeystorePath(),
										keystorePassword)) {

									props.setProperty(
											Constants.PMS_HTTPS_ENABLED,
											String.valueOf(generalConfigurationObject
													.isHttpsEnabled()));
									props.setProperty(
											Constants.PMS_KEYSTORE_PATH,
											generalConfigurationObject
													.getKeystorePath() == null
													? ""
													: generalConfigurationObject
															.getKeystorePath());
									// Stored encrypted; loadConfigProps decrypts it when building
									// SSLConfig.
									props.setProperty(
											Constants.PMS_KEYSTORE_PASSWORD,
											(keystorePassword == null
															? ""
															: PasswordUtil
																	.encryptPassword(keystorePassword)));
									LOG.info(Messages.getString("ConfigServiceImpl.https_enabled"));

							// Report keystore cannot load.
						} else {
							statusMessage = STATUS_KEYSTORE_CANNOT_LOAD;
							LOG.error(Messages.getString("ConfigServiceImpl.corrupt_keystore"));
						}

						// Report keystore path file not exist.
							} else {
								statusMessage = STATUS_FILE_DOES_NOT_EXIST;
								LOG.error(Messages.getString("ConfigServiceImpl.keystore_does_not_exist"));
							}
						} else {
							// Only the flag is switched off; the keystore path and password stay
							// in the file for a later re-enable.
							props.setProperty(Constants.PMS_HTTPS_ENABLED, "false");
							LOG.info(Messages.getString("ConfigServiceImpl.fallback_http"));
						}


				// Writes before reloading, so the in-memory config reflects exactly what the file
				// holds; pmsConfig becomes a new object here.
				writeToPropertiesFile(props);
				loadConfigProps(props);

				reader.close();
			} catch (Exception e) {
				// Every failure in the probe or the file update, parsing and IO included, is
				// collapsed into SocketException.
				throw new SocketException();
			} finally {
				con.disconnect();
			}
			return Response.status(Response.Status.OK).entity(statusMessage)
					.build();
		} catch (Exception e) {
			LOG.error(e);
			// A SocketException becomes a PMTGenericException with the cannot-connect message; any
			// other failure, such as a body that does not deserialize, yields 500.
			if (e instanceof SocketException) {
				throw new PMTGenericException(
						Messages.getString("ConfigServiceImpl.CannotConnectES"));
			}
			return Response.status(500).build();
		}
	}

	// Stops the ElasticSearchClient instance when the configured host or port differs from the given configuration.
	private void updateESSetting(GeneralConfiguration generalConfiguration) {
		PMTConfig pmtConfig = ServiceFactory.getConfigService().getPMSConfig();
		int elasticSearchPort = pmtConfig.getElasticSearchPort();
		String elasticSearchHost = pmtConfig.getElasticSearchHost();

		if (!(elasticSearchHost.equalsIgnoreCase(generalConfiguration.getPmsHost()) && (elasticSearchPort + "").equalsIgnoreCase(generalConfiguration.getElasticSearchPort()))) {
			ElasticSearchClient.INSTANCE.stop();
		}

	}

	/**
	 * Missing keys take defaults: Elasticsearch at localhost:9200, the service at localhost:9101,
	 * HTTPS off, session timeout 1800 and refresh interval 5. A non-numeric port or timeout makes
	 * parseInt throw, and the exception reaches the caller.
	 */
	private void loadConfigProps(Properties props) {
		String elasticSearchHost = props.getProperty(Constants.ES_HOST_NAME,
				DEFAULT_ES_HOST);
		int elasticSearchPort = Integer.parseInt(props.getProperty(
				Constants.ES_HOST_PORT, DEFAULT_ES_PORT));
		String undertowHost = props.getProperty(Constants.PMS_HOST_NAME,
				DEFAULT_HOST);
		int undertowHttpPort = Integer.parseInt(props.getProperty(
				Constants.PMS_HTTP_PORT, DEFAULT_PORT));

		boolean httpsEnabled = Boolean.valueOf(props.getProperty(
				Constants.PMS_HTTPS_ENABLED, "false"));

		pmsConfig = new PMTConfig(elasticSearchHost, elasticSearchPort,
				undertowHost, undertowHttpPort, httpsEnabled);

		pmsConfig.setSessionTimeout(Integer.parseInt(props.getProperty(
				Constants.PMS_SESSION_TIMEOUT,
				"1800")));

		pmsConfig.setRefreshInterval(props.getProperty(Constants.PMS_REFRESH_INTERVAL,
				DEFAULT_REFRESH_INTERVAL));

		// The SSL config reuses the HTTP port value and gets the decrypted keystore password.
		if (checkSSLProps(props)) {
			sslConfig = new SSLConfig(undertowHttpPort,
					props.getProperty(Constants.PMS_KEYSTORE_PATH),
					PasswordUtil.decryptPassword(props
							.getProperty(Constants.PMS_KEYSTORE_PASSWORD)));
		}
		setMulticastSettings(props, pmsConfig);
		setESAlertSettings(props, pmsConfig);
	}

	/**
	 * Each multicast setting is applied only when its key is present and non-empty; otherwise the
	 * value already in the PMTConfig is kept.
	 */
	private void setMulticastSettings(Properties props, PMTConfig pmtConfig) {
		String pmsMulticastEnabled = props
				.getProperty(Constants.PMS_MULTICAST_ENABLE);
		if (pmsMulticastEnabled != null && !pmsMulticastEnabled.isEmpty()) {
			boolean isMulticastEnabled = Boolean
					.parseBoolean(pmsMulticastEnabled);
			pmtConfig.setMultiCastEnable(isMulticastEnabled);
		}
		String pmsMulticastHost = props
				.getProperty(Constants.PMS_MULTICAST_HOST);
		if (pmsMulticastHost != null && !pmsMulticastHost.isEmpty()) {
			pmtConfig.setMultiCastGroupIp(pmsMulticastHost);
		}
		String pmsMulticastPort = props
				.getProperty(Constants.PMS_MULTICAST_PORT);
		if (pmsMulticastPort != null && !pmsMulticastPort.isEmpty()) {
			int multicastPort = Integer.parseInt(pmsMulticastPort);
			pmtConfig.setMultiCastPort(multicastPort);
		}
	}

	/**
	 * Alert thresholds and notification flags are copied only when present and non-empty; numeric
	 * values must parse as integers or parseInt throws.
	 */
	private void setESAlertSettings(Properties props, PMTConfig pmtConfig) {
		String escpu = props.getProperty(Constants.ES_CPU_UTILIZATION_PERCENT);
		if (escpu != null && !escpu.isEmpty()) {
			int es_cpu = Integer.parseInt(escpu); // reading CPU utilization in percent
			pmtConfig.setEsCpuUtilizationPercent(es_cpu);
		}
		String esdisk = props.getProperty(Constants.ES_DISK_UTILIZATION_PERCENT);
		if (esdisk != null && !esdisk.isEmpty()) {
			int es_disk = Integer.parseInt(esdisk); // reading Disk utilization in percent
			pmtConfig.setEsDiskUtilizationPercent(es_disk);
		}
		String esheap = props.getProperty(Constants.ES_HEAP_UTILIZATION_PERCENT);
		if (esheap != null && !esheap.isEmpty()) {
			int es_heap = Integer.parseInt(esheap); // reading Heap utilization in percent
			pmtConfig.setEsHeapUtilizationPercent(es_heap);
		}
		String esmemory = props.getProperty(Constants.ES_MEMORY_UTILIZATION_PERCENT);
		if (esmemory != null && !esmemory.isEmpty()) {
			int es_memory = Integer.parseInt(esmemory); // reading Memory utilization in percent
			pmtConfig.setEsMemoryUtilizationPercent(es_memory);
		}
		String eshealthAlertMail = props.getProperty(Constants.ES_SEND_EMAIL);
		if (eshealthAlertMail != null && !eshealthAlertMail.isEmpty()) {
			boolean es_alert_mail = Boolean.parseBoolean(eshealthAlertMail);
			pmtConfig.setEsHealthAlertMail(es_alert_mail);
		}
		String eshealthAlertSlack = props.getProperty(Constants.ES_SEND_SLACK);
		if (eshealthAlertSlack != null && !eshealthAlertSlack.isEmpty()) {
			boolean es_alert_slack = Boolean.parseBoolean(eshealthAlertSlack);
			pmtConfig.setEsHealthAlertSlack(es_alert_slack);
		}
	}

	/**
	 * True only when the HTTPS flag parses as true, the keystore path is non-empty and a password
	 * key exists; an empty password value still passes.
	 */
	private boolean checkSSLProps(Properties props) {
		if (props.getProperty(Constants.PMS_HTTPS_ENABLED) != null
				&& props.getProperty(Constants.PMS_KEYSTORE_PATH) != null
				&& props.getProperty(Constants.PMS_KEYSTORE_PASSWORD) != null
				&& props.getProperty(Constants.PMS_KEYSTORE_PATH).length() > 0
				&& Boolean.parseBoolean(props
						.getProperty(Constants.PMS_HTTPS_ENABLED))) {
			return true;
		}
		return false;
	}

	@Override
	public void restartService() {
		stopService();
		startService();
	}

	@Override
	public void stopService() {
		ElasticSearchClient.INSTANCE.stop();
		pmsConfig = null;
	}

	@Override
	public Response setMonitoringConfigurationData(String body, String name) {
		int status = ElasticSearchClient.INSTANCE.index(body,
				"configuration",
				"monitor_settings", name);

		if (status == 201 || status == 200)
			return Response.status(200).build();
		else
			return Response.status(500).build();
	}

	@Override
	public Response getMonitoringSettings(String name) {
		String response = ElasticSearchClient.INSTANCE.getSource(
				"configuration",
				"monitor_settings", name);

		if (response == null)
			response = ElasticSearchClient.INSTANCE.getSource(
					"configuration",
					"monitor_settings",
					"default");
		return Response.status(200).entity(response).build();
	}

	@Override
	public String getMailConfigurationData(String name) {
		String response = ElasticSearchClient.INSTANCE.getSource(
				"configuration",
				"generic_settings", name);
		if (response == null)
			response = ElasticSearchClient.INSTANCE.getSource(
					"configuration",
					"generic_settings", "default");
		return removePassword(response);
	}

	/**
	 * Works on the JSON text and masks only mailconfig.password, giving the mask for a non-empty
	 * value and "" otherwise, then re-serialises the whole tree.
	 */
	private String removePassword(String settings) {
		if (settings == null)
			return null;
		JsonNode node = JSONConverter.INSTANCE.toJson(settings);
		if (node.has("mailconfig")) {
			JsonNode config = node.get("mailconfig");
			JsonNode pwdNode = config.get("password");
			if (pwdNode != null && !pwdNode.textValue().isEmpty()) {
				((ObjectNode) config).put("password",
						"********");
			} else {
				((ObjectNode) config).put("password", "");
			}
		}
		return node.toString();
	}

	@Override
	public Response setMailConfigurationData(String requestBody, String name) {
		int response = ElasticSearchClient.INSTANCE.index(requestBody,
				"configuration",
				"generic_settings", name);

		if (response == 200 || response == 201)
			return Response.status(200).build();
		else
			return Response.status(500).build();
	}

	@Override
	public Response getAlertConfigurationData(String name) {
		String response = ElasticSearchClient.INSTANCE.getSource(
				"configuration",
				"alert_settings", name);
		if (response == null)
			response = ElasticSearchClient.INSTANCE.getSource(
					"configuration",
					"alert_settings", "default");
		if (response != null) {
			List<AlertConfig> alertList = JSONConverter.toAlertSettings(response);
			Map outMap = new HashMap();
			outMap.put("alert_config", alertList);
			response = JSONConverter.INSTANCE.toJsonString(outMap);
		}

		return Response.status(200).entity(response).build();
	}

	@Override
	public Response setAlertConfigurationData(String name, String requestBody,
			String id) {
		// The document is indexed under name; only 200 or 201 maps to 200.
		int status = ElasticSearchClient.INSTANCE.index(requestBody,
				"configuration",
				"alert_settings", name);
		if (status == 201 || status == 200)
			return Response.status(200).build();
		else
			return Response.status(500).build();
	}

	/**
	 * Synchronized on this instance so two writers cannot interleave; each call truncates and
	 * rewrites the entire file from props.
	 */
	private synchronized void writeToPropertiesFile(Properties props)
			throws FileNotFoundException, IOException {
		try (FileOutputStream out = new FileOutputStream(Constants.PROPERTIES_FILE_PATH)) {
			props.store(out, null);
		}
	}

	@Override
	public String getPmtId() {
		return pmtId;
	}

	/**
	 * Changes only the in-memory id; the properties file keeps the value written at start.
	 */
	public void setPmtId(String pmtId) {
		this.pmtId = pmtId;
	}

	@Override
	public void updateESHealthAlertConfig(
			ESHealthAlertConfig esHealthAlertConfig) throws IOException {
		// Reloads the file so other keys survive, writes the six health-alert keys, then mirrors
		// them into the live config from ServiceFactory. If the write fails, the IOException is
		// logged and rethrown before the in-memory config is touched.
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(Constants.PROPERTIES_FILE_PATH);
			try (in) {
				props.load(in);
			}
			props.setProperty(Constants.ES_CPU_UTILIZATION_PERCENT, String.valueOf(esHealthAlertConfig.getEsCpuUtilizationPercent()));
			props.setProperty(Constants.ES_MEMORY_UTILIZATION_PERCENT, String.valueOf(esHealthAlertConfig.getEsMemoryUtilizationPercent()));
			props.setProperty(Constants.ES_HEAP_UTILIZATION_PERCENT, String.valueOf(esHealthAlertConfig.getEsHeapUtilizationPercent()));
			props.setProperty(Constants.ES_DISK_UTILIZATION_PERCENT, String.valueOf(esHealthAlertConfig.getEsDiskUtilizationPercent()));
			props.setProperty(Constants.ES_SEND_EMAIL, String.valueOf(esHealthAlertConfig.isSendMail()));
			props.setProperty(Constants.ES_SEND_SLACK, String.valueOf(esHealthAlertConfig.isSendSlack()));
			writeToPropertiesFile(props);
			PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
			pmsConfig.setEsCpuUtilizationPercent(esHealthAlertConfig.getEsCpuUtilizationPercent());
			pmsConfig.setEsMemoryUtilizationPercent(esHealthAlertConfig.getEsMemoryUtilizationPercent());
			pmsConfig.setEsDiskUtilizationPercent(esHealthAlertConfig.getEsDiskUtilizationPercent());
			pmsConfig.setEsHeapUtilizationPercent(esHealthAlertConfig.getEsHeapUtilizationPercent());
			pmsConfig.setEsHealthAlertMail(esHealthAlertConfig.isSendMail());
			pmsConfig.setEsHealthAlertSlack(esHealthAlertConfig.isSendSlack());
		} catch (IOException e) {
			LOG.error(e);
			throw e;
		}

	}

}
