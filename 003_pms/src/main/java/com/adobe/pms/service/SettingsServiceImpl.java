/*
 * Serves the administrator REST endpoints under /settings for reading and changing monitoring,
 * generic, mail and alert settings, and for discovering CF nodes and enrolling them in monitoring.
 * Each settings setter follows the same path: the config service stores the data, and only when
 * the store answers 200 are the active CF nodes pinged through ColdFusionConfiguration and the
 * matching map in GlobalConfig.INSTANCE refreshed. Node enrolment pushes ES details through the
 * instance DAO, either at once or as tasks on a thread pool. The static submittedNodes map holds
 * those tasks until the status endpoint is polled. The static temporaryNodes map keeps manually
 * added nodes that have not been enrolled, so node listings can show them.
 */
package com.adobe.pms.service;

import com.adobe.pms.Version;
import com.adobe.pms.bean.ESHealthAlertConfig;
import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.dao.SettingsDao;
import com.adobe.pms.discovery.ColdFusionNode;
import com.adobe.pms.discovery.MultiCastService;
import com.adobe.pms.es.client.JSONConverter;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.security.ClientCertAuthenticationMappingConfig;
import com.adobe.pms.security.RolesAllowed;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.AlertConfig;
import com.adobe.pms.settings.AlertSettings;
import com.adobe.pms.settings.GenericSettings;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.settings.MonitorSettings;
import com.adobe.pms.utils.CommonUtil;
import com.adobe.pms.utils.JSONReaderWriter;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This APIs manage the PMT related configuration. 
 */
@Path("/settings")
public class SettingsServiceImpl implements SettingsService {

  static final Logger LOG = LogManager.getLogger(SettingsServiceImpl.class);
  private InstanceDao instanceDao = (InstanceDao) DaoFactory.getDao("instance");
  private SettingsDao settingsDao = (SettingsDao) DaoFactory.getDao("settings");
  /**
   * Four worker threads run the SendEsDetails tasks of a batch enrolment, so at most four nodes
   * are contacted at the same time and the rest wait in the pool's queue.
   */
  private ExecutorService executor = Executors.newFixedThreadPool(4);
  /**
   * Holds the pending or finished enrolment task of the latest batch, keyed by node id. It is
   * static, so every instance of this class reads and clears the same map, and a new batch
   * replaces the old one.
   */
  private static Map<String, Future<String>> submittedNodes = new ConcurrentHashMap<>();
  /**
   * Holds manually added nodes, keyed by instance id, from addNodeManual or addSingle until their
   * enrolment completes; getCFNode merges them into its listings. It is static and synchronized
   * because request threads and the status poller both change it.
   */
  private static Map<String, ColdFusionNode> temporaryNodes = Collections.synchronizedMap(new HashMap<>());
  
  
  @Override
  @RolesAllowed("ADMIN")
  public String getGeneralSettingsPageInformation() throws JsonProcessingException {
    return ServiceFactory.getConfigService().getGeneralPMSConfig();
  }

  @Override
  @RolesAllowed("ADMIN")
  public Response setGeneralSettingsPageInformation(String generalSettings) throws JsonParseException, JsonMappingException, IOException, PMTGenericException {
    return ServiceFactory.getConfigService().setGeneralPMSConfig(generalSettings);
  }
  
  @Override
  @GET
  @Path("about")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed("ADMIN")
  public Response getVersionInfo() throws PMTGenericException {
    // The entity is a JSON object whose single "version" field holds the version string.
    return Response
        .status(Status.OK)
        .entity(JSONConverter.INSTANCE.getNode("version", Version.getVersionString()))
        .build();
  }
  
  
  /**
   * Returns the monitoring configuration for the given name
   * 
   * @throws PMTGenericException 
   */
  @Override
  @GET
  @Path("/monitor_settings")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed("ADMIN")
  public Response getMonitoringConfiguration(
      @DefaultValue("global") @QueryParam("name") String name) throws PMTGenericException {
    // The query parameter falls back to "global" when it is absent, so a bare GET returns the
    // global monitoring settings.
    return ServiceFactory.getConfigService().getMonitoringSettings(name);
  }

  /**
   * Sets the monitoring configuration, when this operation succeeds, it notifies the active CF nodes
   * and updates the cached monitor settings
   * 
   * @throws PMTGenericException 
   */
  @Override
  @POST
  @Path("/monitor_settings")
  @RolesAllowed("ADMIN")
  public Response setMonitoringConfiguration(@QueryParam("name") String name,
      @QueryParam("global_filter")String filter,
      String body) throws PMTGenericException {
    // The body is passed unchanged to the store, and the same text is parsed again below for the
    // cache.
    Response response = ServiceFactory.getConfigService().setMonitoringConfigurationData(body, name);
    // Any status other than 200 ends in a bare 500, so the caller never sees the store's own error
    // status or entity.
    if(response.getStatus() == Response.Status.OK.getStatusCode()) {
      ColdFusionConfiguration.pingActiveCFNodes(filter, name,"monitor_settings");
      Map<String,MonitorSettings> allMonitorSettings = GlobalConfig.INSTANCE.getMonitorSettings();
      // The cached entry for this name is replaced by the request body parsed as MonitorSettings,
      // not by the stored document read back, so the cache holds exactly what the client sent.
      allMonitorSettings.put(name, JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.getJsonNode(body, Arrays.asList()), MonitorSettings.class));
      GlobalConfig.INSTANCE.setMonitorSettings(allMonitorSettings);
    }else {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
    return response;

  }
  @Override
  @GET
  @Path("/discovery/nodes")
  @RolesAllowed("ADMIN")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getCFNode(@QueryParam("trackingenabled")boolean trackingenabled) throws PMTGenericException {
    try {
      // The DAO list is split by its tracking flag: trackingenabled=true returns only tracked
      // nodes and false returns only untracked ones; a missing parameter binds as false.
      List<InstanceHeartbeat> allCFNodes = instanceDao.getAllCFNodes();
      if(trackingenabled) {
        allCFNodes = allCFNodes.stream().filter(x -> x.isTrakingEnabled()).collect(Collectors.toList());
      }else {
        allCFNodes = allCFNodes.stream().filter(x -> !x.isTrakingEnabled()).collect(Collectors.toList());
      }
      // The temporary manual nodes are appended after filtering, so they appear in both the
      // tracked and the untracked listing.
      allCFNodes.addAll(getTemporaryNodes());
      String jsonString = JSONConverter.INSTANCE.toJsonString(allCFNodes);
      Response response = Response.status(Status.OK).entity(jsonString).build();
      return response;
    } catch (Exception e) {
      LOG.error(e);
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  /**
   * Builds one heartbeat per temporary node, copying host, port, j2ee flag, uuid, instance id and
   * https flag. An empty map gives an empty list.
   */
  private List<InstanceHeartbeat> getTemporaryNodes() {
    List<InstanceHeartbeat> allCFNodes = new ArrayList<>();
    if(temporaryNodes.keySet() != null && !temporaryNodes.isEmpty()) {
      temporaryNodes.forEach((k,v)->{
        InstanceHeartbeat instanceHeartbeat = new InstanceHeartbeat();
        instanceHeartbeat.setHost(v.getHostName());
        // Marking the entry as manual tells these unsaved nodes apart from DAO heartbeats in the
        // merged listing.
        instanceHeartbeat.setManual(true);
        instanceHeartbeat.setPort(v.getPort());
        instanceHeartbeat.setJ2ee(v.isJ2ee());
        instanceHeartbeat.setUuid(v.getUuid());
        instanceHeartbeat.setInstanceId(v.getInstanceId());
        instanceHeartbeat.setHttpsEnabled(v.isHttpsEnabled());
        allCFNodes.add(instanceHeartbeat);
      });
    }
    return allCFNodes;
  }

  @POST
  @Path("/discovery/monitor")
  @RolesAllowed("ADMIN")
  @Override
  public Response setUpMonitoring(@QueryParam("host") String host,@QueryParam("port") String port,
      @QueryParam("j2eecontext") String j2eecontext) throws PMTGenericException {
    Response response;
    try {
      String node = "";
      // The set returned here is changed below with add, so the node just registered counts as
      // scanned on the next request.
      Set<String> scannedCFNodes = ServiceFactory.getMultiCastService().getScannedCFNodes();
      // A node counts as J2EE only when the context is non-null and non-empty, the same test
      // isJ2ee applies.
      if(isJ2ee(j2eecontext)) {
        // Duplicate checks use the key form host:context:port; for example host h, context cf and
        // port 8500 give "h:cf:8500".
        node = host + ":"+ j2eecontext + ":" + port;
        if (scannedCFNodes.contains(node)){
          response = Response.status(Status.CONFLICT).entity(Messages.getString("SettingsServiceImpl.0")).build();
          return response;
        }
        // The DAO is reached through the URL form host:port/context instead, so the same example
        // becomes "h:8500/cf".
        node = host + ":"+ port + "/" + j2eecontext;
      }else {
        node = host + ":"+ port;
        if (scannedCFNodes.contains(node)) {
          response = Response.status(Status.CONFLICT).entity(Messages.getString("SettingsServiceImpl.0")).build();
          return response;
        }
      }
      // The call is synchronous, with manual=true and an empty uuid; if it throws, the node is
      // never added to the scanned set.
      instanceDao.sendESDetailsToCFNode(node,true,"",false);
      response = Response.status(Status.OK).entity(Messages.getString("SettingsServiceImpl.1") + node).build();
      // The key is rebuilt in host:context:port form so the scanned set stores the same form the
      // duplicate check looks for.
      if(isJ2ee(j2eecontext)) {
        node = host + ":"+ j2eecontext + ":" + port;
      }
      scannedCFNodes.add(node);
      return response;
    } catch (Exception e) {
      
      String data = e.getMessage();
      LOG.error(e);
      // When a PMTGenericException is wrapped as the cause, its message goes back to the client
      // instead of the outer exception's message.
      if(e.getCause()!= null && (e.getCause() instanceof PMTGenericException)) {
        data = e.getCause().getMessage();
      }
      throw new PMTGenericException(data);
    }
  }

  private boolean isJ2ee(String j2eecontext) {
    return j2eecontext != null && !j2eecontext.isEmpty();
  }
  

  @POST
  @Path("/discovery/multimonitor")
  @RolesAllowed("ADMIN")
  @Override
  public Response setUpMonitoringForMultipleNodes(List<ColdFusionNode> instances) throws PMTGenericException{
    try {
      // Clearing first makes the status endpoint report only this batch, including tasks of an
      // earlier batch that may still be running.
      submittedNodes.clear();
      for (ColdFusionNode instance : instances) {
        String url="";
        // Manual nodes are reached by host and port (plus context for J2EE) and keyed as
        // setUpMonitoring keys them; discovered nodes are reached and keyed by their instance id.
        if(instance.isManual()) {
          if(instance.isJ2ee()) {
           url=instance.getHostName()+":"+instance.getPort()+"/"+instance.getJ2eeContext();
           // The status key uses host:context:port while the task itself is given the
           // host:port/context URL.
           String uniqueId = instance.getHostName() + ":"+ instance.getJ2eeContext() + ":" + instance.getPort();
           SendEsDetails sendEsDetails=new SendEsDetails(url,instance.isManual(),instance.getUuid(),instance.isHttpsEnabled());
           Future<String> task= executor.submit(sendEsDetails);
           submittedNodes.put(uniqueId, task);
          }else {
            url=instance.getHostName()+":"+instance.getPort();
            String uniqueId = instance.getHostName() + ":"+ instance.getPort();
            SendEsDetails sendEsDetails=new SendEsDetails(url,instance.isManual(),instance.getUuid(),instance.isHttpsEnabled());
            Future<String> task= executor.submit(sendEsDetails);
            submittedNodes.put(uniqueId, task);
          }
        }else {
          // For discovered nodes the instance id stands as the node address passed to the DAO.
          SendEsDetails sendEsDetails=new SendEsDetails(instance.getInstanceId(),instance.isManual(),instance.getUuid(),instance.isHttpsEnabled());
          Future<String> task= executor.submit(sendEsDetails);
          submittedNodes.put(instance.getInstanceId(), task);
        }
      }

      // The success message only confirms that the tasks were queued; their outcome comes from
      // polling /discovery/multimonitor/status.
      Response response = Response.status(Status.OK).entity(Messages.getString("SettingsServiceImpl.2")).build();
      return response;
    } catch (Exception e) {
      LOG.error(e);
      throw new PMTGenericException(e.getMessage());
    }
  }

  @POST
  @Path("/discovery/singlemonitor")
  @RolesAllowed("ADMIN")
  @Override
  public Response addSingle(ColdFusionNode instance) throws PMTGenericException{
    String url="";
    String responseMessage="";
    if(instance.isManual()) {
      // Removing the old id before storing the new one keeps an edited manual node from being
      // listed twice under both ids.
      temporaryNodes.remove(instance.getOldInstanceId());
      temporaryNodes.put(instance.getInstanceId(), instance);
      if(instance.isJ2ee()) {
         url=instance.getHostName()+":"+instance.getPort()+"/"+instance.getJ2eeContext();
         responseMessage = instanceDao.sendESDetailsToCFNode(url,instance.isManual(),instance.getUuid(),instance.isHttpsEnabled());
      }else {
        url=instance.getHostName()+":"+instance.getPort();
        responseMessage = instanceDao.sendESDetailsToCFNode(url,instance.isManual(),instance.getUuid(),instance.isHttpsEnabled());
      }
    }else {
      responseMessage = instanceDao.sendESDetailsToCFNode(instance.getInstanceId(),instance.isManual(),instance.getUuid(),instance.isHttpsEnabled());
    }
    // The node leaves the temporary map once the synchronous send returns, since it no longer
    // needs to be shown as pending.
    temporaryNodes.remove(instance.getInstanceId());
    // The DAO reply is put on the node itself, and the whole node goes back as JSON.
    instance.setMessage(responseMessage);

    String jsonString = JSONConverter.INSTANCE.toJsonString(instance);
    Response response = Response.status(Status.OK).entity(jsonString).build();
    return response;
  }
  
  @POST
  @Path("/discovery/addnode")
  @RolesAllowed("ADMIN")
  @Override
  public Response addNodeManual(ColdFusionNode instance) throws PMTGenericException{
    // Nodes not flagged manual are accepted with 200 but nothing is stored.
    if(instance.isManual()) {
      temporaryNodes.put(instance.getInstanceId(), instance);
    }
    Response response = Response.status(Status.OK).build();
    return response;
  }

  /**
   * Task wrapper that captures one node's address, manual flag, uuid and https flag so the send
   * can run on the executor. As an inner class it reads the enclosing instance's instanceDao.
   */
  class SendEsDetails implements Callable<String>{
    String node;
    boolean isManual;
    String uuid;
    boolean isHttpsEnabled;
    SendEsDetails(String node,boolean isManual,String uuid,boolean isHttpsEnabled) {
      this.node=node;
      this.isManual=isManual;
      this.uuid=uuid;
      this.isHttpsEnabled=isHttpsEnabled;
    }

    @Override
    public String call() throws Exception {
      return instanceDao.sendESDetailsToCFNode(node,isManual,uuid,isHttpsEnabled);
    }    
  }

  @GET
  @Path("/discovery/multimonitor/status")
  @RolesAllowed("ADMIN")
  @Override
  @Produces(MediaType.APPLICATION_JSON)
  public Response getCFMonitoringCompletedTask() throws PMTGenericException{
    Map<String,ColdFusionNode> cfnodeList = new HashMap<>();
    // The loop walks the live key set of the shared map, so it reports whatever tasks the latest
    // batch registered.
    Set<String> nodes = submittedNodes.keySet();
    int totalsize = nodes.size();
    int counter = 0;
    for(String node :  nodes) {

      Future<String> task = submittedNodes.get(node);
      ColdFusionNode coldFusionNode = new ColdFusionNode();
      coldFusionNode.setInstanceId(node);
      // Each node's status is one of three values: "inprogress" while its task runs, "completed"
      // when get returns, or "error" when get throws.
      if(task.isDone()) {
        String data = "";
        counter++;
        try {
          data = task.get();
          coldFusionNode.setMessage(data);
          coldFusionNode.setStatus("completed");
          // On success the node stops being temporary and is marked as tracking-enabled in memory,
          // so it then shows up in the tracked listing of getCFNode.
          temporaryNodes.remove(coldFusionNode.getInstanceId());
          instanceDao.setTrakingEnabledInMemory(coldFusionNode.getInstanceId());
        } catch (InterruptedException | ExecutionException e) {
          data = e.getMessage();
          // As in setUpMonitoring, the message of a PMTGenericException wrapped as the cause is
          // preferred to the ExecutionException's own text.
          if(e.getCause()!= null && (e.getCause() instanceof PMTGenericException)) {
            data = e.getCause().getMessage();
          }
          coldFusionNode.setMessage(data);
          coldFusionNode.setStatus("error");
        }
      }else {
        coldFusionNode.setStatus("inprogress");
      }
      cfnodeList.put(node, coldFusionNode); 
    }

    // The response maps each node id to its node object, for example {"h:8500": {status:
    // "inprogress"}}.
    String cfstatus = JSONConverter.INSTANCE.toJsonString(cfnodeList);
    Response response = Response.status(Status.OK).entity(cfstatus).build();
    return response;
  }
  

  @PUT
  @Path("/discovery")
  @RolesAllowed("ADMIN")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response autoDiscovery(@QueryParam("enable") boolean enable) throws PMTGenericException {
    MultiCastService multiCastService = ServiceFactory.getMultiCastService();
    // The old flag is read before the update so the service is started or stopped only when the
    // value actually changes.
    boolean multiCastEnable = ServiceFactory.getConfigService().getPMSConfig().isMultiCastEnable();
    ServiceFactory.getConfigService().updateMulticastSetting(enable);
    // Sending the current value again stores it but neither starts nor stops the multicast
    // service.
    if (enable && !multiCastEnable) {
      multiCastService.startMulticastService();
    } else if (!enable && multiCastEnable) {
      multiCastService.stopMulticastService();
    }
    Response response = Response.status(Status.OK).build();
    return response;
  }

  @GET
  @Path("/discovery")
  @RolesAllowed("ADMIN")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response discoverySatus() {
    // The answer is the stored multicast flag wrapped as {"value": true|false}.
    boolean multiCastEnable = ServiceFactory.getConfigService().getPMSConfig().isMultiCastEnable();
    ObjectMapper mapper = JSONConverter.INSTANCE.getMapper();
    ObjectNode obj = mapper.createObjectNode();
    obj.put("value", multiCastEnable);
    Response response = Response.status(Status.OK).entity(obj).build();
    return response;
  }
  
  
  /**
   * This method return specified generic settings
   */

  @Override
  @RolesAllowed("ADMIN")
  public Response getGenericConfiguration(String name) throws PMTGenericException {
    // The settings object is serialized here, so a 200 is returned with whatever the config
    // service hands back.
    String res = JSONConverter.INSTANCE.toJsonString(ServiceFactory.getConfigService().getGenericConfigurationData(name));
    return Response.status(200).entity(res).build();
  }

  /**
   * This method set generic settings.
   */

  @Override
  @RolesAllowed("ADMIN")
  public Response setGenericConifguration(String name,String filter,GenericSettings genericSettings) throws PMTGenericException {    
    // Clearing updateConfig keeps it out of the stored document.
    genericSettings.setUpdateConfig(null);
    // Passwords are encrypted in place before serialization, so only the encrypted form reaches
    // the store.
    CommonUtil.encryptGenericSettingsPassword(genericSettings, name);
    Map<String, Object> doc = new HashMap<>();
    // The payload has the update-with-upsert shape: "doc" holds the fields and "doc_as_upsert"
    // lets the store create the document when it is missing.
    doc.put("doc", genericSettings);
    doc.put("doc_as_upsert", true);
    String body= JSONConverter.INSTANCE.toJsonString(doc);
    Response response = ServiceFactory.getConfigService().setGenericConfigurationData(body, name);
    if(response.getStatus() == Response.Status.OK.getStatusCode()) {
      ColdFusionConfiguration.pingActiveCFNodes(filter, name,"generic_settings");
      Map<String,GenericSettings> allGenericSettings = GlobalConfig.INSTANCE.getGenericSettings();
      // The cache is filled from the store through _getGenericConfigurationData rather than from
      // the request object, so it reflects the encrypted, stored form.
      allGenericSettings.put(name, ServiceFactory.getConfigService()._getGenericConfigurationData(name));
      GlobalConfig.INSTANCE.setGenericSettings(allGenericSettings);
    }else {
      // A non-200 store reply becomes a bare 500, and then neither the nodes nor the cache are
      // touched.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
    return response;
  }

  /*
   * This method reset generic settings.
   */
  @RolesAllowed("ADMIN")
  public Response resetGenericConfiguration(String name, String filter, String configName)
      throws PMTGenericException {
    // A null or empty configName skips all work and throws PMTGenericException.
    if (configName != null && !configName.equals("")) {
      Response response = null;
      GenericSettings genericSettings = ServiceFactory.getConfigService().getGenericConfigurationData(name);
      // "mailconfig" swaps in a fresh Mailconfig and "slackconfig" blanks the webhook URL; any
      // other name leaves the loaded settings as they are but still writes them back and pings the
      // nodes.
      switch (configName) {
        case "mailconfig":
          genericSettings.setMailconfig(new GenericSettings.Mailconfig());
          break;
        case "slackconfig":
          genericSettings.setSlackWebHookUrl("");
          break;
        case "updateconfig":
          break;
      }
      Map<String, Object> doc = new HashMap<>();
      doc.put("doc", genericSettings);
      doc.put("doc_as_upsert", true);
      String body = JSONConverter.INSTANCE.toJsonString(doc);
      response = ServiceFactory.getConfigService().setGenericConfigurationData(body, name);
      if (response.getStatus() == Response.Status.OK.getStatusCode()) {
        ColdFusionConfiguration.pingActiveCFNodes(filter, name, "generic_settings");
        Map<String, GenericSettings> allGenericSettings = GlobalConfig.INSTANCE.getGenericSettings();
        // Here the cache is refreshed through getGenericConfigurationData, unlike the setters,
        // which use _getGenericConfigurationData.
        allGenericSettings.put(name, ServiceFactory.getConfigService().getGenericConfigurationData(name));
        GlobalConfig.INSTANCE.setGenericSettings(allGenericSettings);
      } else {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
      }
      return response;
    } else {
      throw new PMTGenericException("configName cannot be null");
    }
  }

  @Override
  @RolesAllowed("ADMIN")
  public String getMailConifguration(String name) throws PMTGenericException {
    return ServiceFactory.getConfigService().getMailConfigurationData(name);
  }

  @Override
  @RolesAllowed("ADMIN")
  public Response setMailConifguration(String name, String filter, String body) throws PMTGenericException {
    // The body is the whole settings document; its passwords are stored encrypted, as by the generic setter.
    GenericSettings genericSettings = JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.getJsonNode(body, Arrays.asList()), GenericSettings.class);
    // Encryption changes the parsed object, which is then serialized again for the store.
    CommonUtil.encryptGenericSettingsPassword(genericSettings, name);
    Response response = ServiceFactory.getConfigService().setMailConfigurationData(JSONConverter.INSTANCE.toJsonString(genericSettings), name);
    // Unlike the other setters, a non-200 reply is returned as is instead of being turned into a
    // 500.
    if (response.getStatus() == Response.Status.OK.getStatusCode()) {
      ColdFusionConfiguration.pingActiveCFNodes(filter, name, "generic_settings");
      // The shared generic-settings map is changed in place, with no setGenericSettings call after
      // it.
      GlobalConfig.INSTANCE.getGenericSettings().put(name, ServiceFactory.getConfigService()._getGenericConfigurationData(name));
    }
    return response;
  }

  /**
   * This method return specified alert settings
   */

  @Override
  @RolesAllowed("ADMIN")
  public Response getAlertConifguration(String name) throws PMTGenericException {
    // A missing name falls back to the "default" alert settings.
    if(name==null) {
      name="default";
    }
    return ServiceFactory.getConfigService().getAlertConfigurationData(name);

  }


  /**
   * This method set alert setting.
   */

  @Override
  @RolesAllowed("ADMIN")
  public Response setAlertConifguration(String name, String filter, String body, String alertId)
      throws PMTGenericException {
    // A missing global_filter ends the call with 500 before the body is parsed or anything is
    // stored.
    if (filter == null) {
      LOG.error("global_filter is null, Valid values for global_filter are cluster,group,node");
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
    // A name with no settings of its own borrows the "default" list below, which is the live
    // object inside GlobalConfig.
    AlertSettings settings = GlobalConfig.INSTANCE.getAlertSettings().get(name);
    AlertConfig configNew = null;
    AlertConfig defaultConfig = null;
    boolean defaultUsed = false;
    int indexChanged = 0;
    try {
      // A body that fails to parse is refused; nothing is stored.
      configNew = JSONConverter.INSTANCE.getMapper().readValue(body, AlertConfig.class);
    } catch (Exception ex) {
      LOG.error(ex);
      return Response.status(Response.Status.BAD_REQUEST).build();
    }
    // defaultUsed records that the list being edited belongs to "default", so the entry replaced
    // in it must be put back afterwards.
    if (settings == null) {
      settings = GlobalConfig.INSTANCE.getAlertSettings().get("default");
      defaultUsed = true;
    }
    // Only the first entry whose name equals alertId is replaced; if none matches, the list is
    // serialized unchanged and configNew is dropped.
    List<AlertConfig> alertList = settings.getAlertSettings();
    for (int i = 0; i < alertList.size(); i++) {
      // In the default case the replaced entry and its index are kept, for example index 2, so
      // that exact slot can be restored.
      if (alertList.get(i).getName().equals(alertId)) {
        if (defaultUsed) {
          defaultConfig = alertList.get(i);
          indexChanged = i;
        }
        alertList.set(i, configNew);
        break;
      }
    }

    // The list is serialized while the new entry is in place; after that the body text is the only
    // carrier of the change.
    body = getJsonFromAlertList(alertList);
    // restore the shared default list only if an entry in it was replaced
    if (defaultUsed && defaultConfig != null) {
      alertList.set(indexChanged, defaultConfig);
    }
    // The full serialized list is stored under this name, so a name that borrowed the default now
    // gets its own complete copy.
    Response response = ServiceFactory.getConfigService().setAlertConfigurationData(name, body, alertId);
    if (response.getStatus() == Response.Status.OK.getStatusCode()) {
      Map<String, AlertSettings> allAlertSettings = GlobalConfig.INSTANCE.getAlertSettings();
      // The cache gets the stored text parsed back as AlertSettings, so it is a separate object
      // from the default list that was restored above.
      allAlertSettings.put(name,
          JSONConverter.INSTANCE.getOneNode(JSONConverter.INSTANCE.getJsonNode(body, Arrays.asList()), AlertSettings.class));
      GlobalConfig.INSTANCE.setAlertSettings(allAlertSettings);
      // Unlike the other setters, the nodes are pinged after the cache update, with the scope
      // "alert:" plus the alert id.
      ColdFusionConfiguration.pingActiveCFNodes(filter, name, "alert:" + alertId);

    } else {
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    return response;
  }
  
  @POST
  @Path("/reset-pmt")
  @Produces(MediaType.APPLICATION_JSON)
  @RolesAllowed("ADMIN")
  public Response resetPMT(@QueryParam("force") final Boolean force) throws PMTGenericException {
    Response response;
    // Only force=true resets the PMT id in the store; a missing or false value changes nothing and
    // answers 412 with the failure message.
    if(force != null && force) {
      settingsDao.forceSetPMTIDInElasticSearch();
      final String successMessage = Messages.getString("SettingsServiceImpl.old_pmt_reset_success");
      LOG.info(successMessage);
      response = Response.status(Response.Status.OK).entity(successMessage).build();
    } else {
      final String errorMessage = Messages.getString("SettingsServiceImpl.old_pmt_reset_failed");
      LOG.error(errorMessage);
      response = Response.status(Response.Status.PRECONDITION_FAILED).entity(errorMessage).build();
    }
    return response;
  }
  private String getJsonFromAlertList(List<AlertConfig> alertList) {
    // Wraps the list under "alert_config", the shape setAlertConifguration both stores and parses
    // back as AlertSettings.
    Map outMap=new HashMap<>();
    outMap.put("alert_config", alertList);
    String body = JSONConverter.INSTANCE.toJsonString(outMap);
    return body;
  }

  @Override
  public Response getLoginType() {
    // The client-certificate mapping config is serialized with JSONReaderWriter rather than
    // JSONConverter.
    ClientCertAuthenticationMappingConfig mappingConfig = 
        ServiceFactory.getConfigService().getCCAConfig();
    return Response
        .status(Status.OK)
        .entity(JSONReaderWriter.serialize(mappingConfig))
        .build();
  }

  @Override
  @PUT
  @Path("/alerts/eshealth")
  @RolesAllowed("ADMIN")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  public Response updateESHealthAlertConfig(ESHealthAlertConfig esHealthAlertConfig) {
    try {
      // An IOException from the update becomes a bare 500; other exceptions are not caught here.
      ServiceFactory.getConfigService().updateESHealthAlertConfig(esHealthAlertConfig);
    } catch (IOException e) {
      return Response.status(Status.INTERNAL_SERVER_ERROR).build();
    }
    return Response.ok().build();
  }

  @Override
  @GET
  @Path("/alerts/eshealth")
  @RolesAllowed("ADMIN")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getESHealthAlertConfig() {
    PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
    // The response object is built field by field from the current PMS config, giving the four ES
    // utilization thresholds and the mail and Slack flags.
    ESHealthAlertConfig esHealthAlertConfig = new ESHealthAlertConfig();
    esHealthAlertConfig.setEsCpuUtilizationPercent(pmsConfig.getEsCpuUtilizationPercent());
    esHealthAlertConfig.setEsDiskUtilizationPercent(pmsConfig.getEsDiskUtilizationPercent());
    esHealthAlertConfig.setEsHeapUtilizationPercent(pmsConfig.getEsHeapUtilizationPercent());
    esHealthAlertConfig.setEsMemoryUtilizationPercent(pmsConfig.getEsMemoryUtilizationPercent());
    esHealthAlertConfig.setSendMail(pmsConfig.isEsHealthAlertMail());
    esHealthAlertConfig.setSendSlack(pmsConfig.isEsHealthAlertSlack());
    return Response.ok().entity(JSONReaderWriter.serialize(esHealthAlertConfig)).build();

  }

}
