/*
 * Boots the server and shuts it down. main redirects standard output, checks that the HTTP port is
 * free, then starts the configuration service and the shutdown hook. If the Elasticsearch client
 * reports started, it starts the deployment, scheduling, authentication and multicast services; if
 * not, the process exits. Services are kept in ServiceFactory, which stop later reads back, and
 * the Elasticsearch maintenance tasks share one lazily built scheduled pool. The static props
 * field is loaded while the class initializes, before main runs.
 */
package com.adobe.pms;

import com.adobe.pms.bean.InstanceHeartbeat;
import com.adobe.pms.config.Constants;
import com.adobe.pms.config.PMTConfig;
import com.adobe.pms.dao.DaoFactory;
import com.adobe.pms.dao.InstanceDao;
import com.adobe.pms.discovery.MultiCastService;
import com.adobe.pms.es.client.ElasticSearchClient;
import com.adobe.pms.es.eshealth.ESStatScheduler;
import com.adobe.pms.mail.MailTaskScheduler;
import com.adobe.pms.runtime.AuthenticationService;
import com.adobe.pms.runtime.AuthenticationServiceImpl;
import com.adobe.pms.runtime.ConfigService;
import com.adobe.pms.runtime.ConfigServiceImpl;
import com.adobe.pms.runtime.DeploymentService;
import com.adobe.pms.runtime.DeploymentServiceImpl;
import com.adobe.pms.runtime.Messages;
import com.adobe.pms.runtime.ServiceFactory;
import com.adobe.pms.runtime.StartupService;
import com.adobe.pms.scheduler.AutoIndexDeletionTask;
import com.adobe.pms.scheduler.CFHeartBeatAlertTask;
import com.adobe.pms.scheduler.ElasticSearchIndexMaintainerTask;
import com.adobe.pms.service.exception.PMTGenericException;
import com.adobe.pms.settings.GlobalConfig;
import com.adobe.pms.shutdown.ShutdownHook;
import com.adobe.pms.shutdown.ShutdownListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Performance Management server
 *
 */
public class PerformanceManagementServer {

	/**
	 * Created once and reused if addShutDownServices runs again, so stop can remove the exact
	 * instance that was registered.
	 */
	private static ShutdownHook shutdownHook = null;
	private static ShutdownListener shutdownListener = null;
	/**
	 * Set through setIsExecutedFromShutdownhook and read by stop to decide whether it may call
	 * System.exit.
	 */
	private static boolean isExecutedFromShutdownhook = false;
	/**
	 * The future of the daily maintainer task (scheduleElasticIndexTask); autoDeleteScheduler holds
	 * the one of the one-minute index deletion task (scheduleAutoDeleteTask).
	 */
	public static ScheduledFuture elasticScheduler, autoDeleteScheduler; 
	private static final String CF_NODES_UPDATE_TASK="update cf nodes task";
	
	// initialized before props, since loadProperties logs through it
	private static final Logger LOG = LogManager
			.getLogger(PerformanceManagementServer.class);
	
	/**
	 * Loaded during class initialization from PROPERTIES_FILE_PATH. It is an empty Properties
	 * object when the file is missing.
	 */
	public static Properties props = loadProperties(); 
	private static final String DEFAULT_PORT = "9101";
	
	
	/**
	 * Package-private and built on first use by initialiseThreadPoolForElasticScheduler. The daily
	 * maintainer task and the per-minute deletion task both run on this pool.
	 */
	static ScheduledExecutorService elasticIndexMaintainerService = null;


	/**
	 * Runs near the start of main so that later console output goes through the OutLogger and
	 * ErrorLogger wrappers.
	 */
	private static void setupLogger(){
		 System.setOut(new OutLogger(System.out));
		 System.setErr(new ErrorLogger(System.err));
		 
	}

	private static InstanceDao instanceDao =null;

	public static void main(String[] args) throws ServletException,
			IOException, ParserConfigurationException, SAXException,
			NoSuchAlgorithmException {

		StartupService.setStartTime();
		PerformanceManagementServer.setupLogger();
		//suppress xnio logs
		java.util.logging.Logger.getLogger("org.xnio").setLevel(Level.OFF);
		

		// Checked before any service starts, so a second instance stops here instead of failing
		// halfway through startup.
		checkPortAvailability();
		
		initializeConfigurationService();
			
		//Add shutdown hook to server start up before other threads
		PerformanceManagementServer.addShutDownServices();

		// Elasticsearch indices and query templates are set up before the status check. Every
		// later service depends on that connection.
		initializeES();
		//if connected to elastic than proceed
		if(ElasticSearchClient.INSTANCE.getStatus()==ElasticSearchClient.STATUS_STARTED){
			
			//initialize pmt configuration
			GlobalConfig.INSTANCE.readGlobalConfigurations();
			
			initializeServices();
			
			initializeAuthenticationService();
			
			initializeMulticastService();
			
			StartupService.setEndTime();
			
			StartupService.printStartupTime();
			
			StartupService.printDashboardUrl();

			//update es details to cf nodes
			updateESDetailsToCfNodes();
		

		}else{
			
			LOG.error(Messages.getString("PMSServer.cannot_connect_elasticsearch"));
			LOG.error(Messages.getString("PMSServer.elasticsearch_alert"));
			// Exits with status 0 even though startup failed. The shutdown hook was already
			// registered, so it still runs on this exit.
			Runtime.getRuntime().exit(0);
		}


	}

	/**
	 * Reads its own copy of the properties instead of the static props. It binds a ServerSocket to
	 * the configured port (default 9101) and closes it again in finally. The bind only probes
	 * whether the port is free.
	 */
	private static void checkPortAvailability(){
		Properties props = new Properties();
		InputStream input = null;
		ServerSocket serverSocket = null;
		try {
			input = new FileInputStream(Constants.PROPERTIES_FILE_PATH);
			props.load(input);

			int port = Integer.parseInt(props.getProperty(
					Constants.PMS_HTTP_PORT, DEFAULT_PORT));


		    // A port already in use makes this throw an IOException (a BindException), which
		    // reaches the catch below and exits with status 1.
		    serverSocket = new ServerSocket(port);

		} catch (FileNotFoundException e) {
			//log and ignore file not found exception
			LOG.error(e);
		} catch(IOException general){
			LOG.error(Messages.getString("AuthenticationServiceImpl.already_running"));
			//exit pms 
			System.exit(1);
		}catch (Exception e) {
			LOG.error(e);
			if(e instanceof RuntimeException)
				//kill pms instance and exit
				System.exit(0);

		} finally {
			try {
				if (serverSocket != null){ 
				    serverSocket.close();
				    }
				if (input != null) {
					input.close();
				}
				props.clear();
			} catch (IOException e) {
				LOG.error(e);
			}
		}
	}

	private static void addShutDownServices(){
		if(shutdownHook == null){
			shutdownHook = new ShutdownHook();
		}
		// Registering the same hook object twice throws IllegalArgumentException, so this must run
		// only once per process; main calls it a single time.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		shutdownListener = new ShutdownListener();
		shutdownListener.start();
	}
	

	private static void initializeES(){
		ElasticSearchClient.INSTANCE.setupElasticSearchIndices();
		ElasticSearchClient.INSTANCE.writeSearchQueryTemplatesToES();
	}

/**
 * Same read pattern as checkPortAvailability. A missing file yields empty properties, while a read
 * failure or runtime exception exits the process during class initialization.
 */
private static Properties loadProperties(){
		
		Properties props = new Properties();
		InputStream input = null;
		 
		try {
			
			input = new FileInputStream(Constants.PROPERTIES_FILE_PATH);
			props.load(input);
			
		} catch (FileNotFoundException e) {
			LOG.error(e);
			
		} catch(IOException general){
			LOG.error(Messages.getString("AuthenticationServiceImpl.already_running"));
			//exit pms 
			System.exit(0);
		}catch (Exception e) {
			LOG.error(e);
			if(e instanceof RuntimeException)
				//kill pms instance and exit
				System.exit(0);

		}finally {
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
	
    private static void initializeConfigurationService(){
    	
    	ConfigService configService = new ConfigServiceImpl();
    	configService.configure(Constants.PROPERTIES_FILE_PATH);
    	configService.startService();
    	ServiceFactory.setConfigService(configService);

    }
	
	/**
	 * Order matters: the deployment service is registered before any scheduler starts, and its
	 * startService call comes last, after all the background tasks are in place.
	 */
	private static void initializeServices()
			throws ParserConfigurationException, SAXException, IOException,
			NoSuchAlgorithmException, ServletException {
		
		DeploymentService deploymentService = new DeploymentServiceImpl();
		deploymentService.configure();
		deploymentService.setShutdownListener(shutdownListener);
		ServiceFactory.setDeploymentService(deploymentService);


		//Scheduler for checking CF Heart Beat every ten seconds
		ScheduledExecutorService schedulerService = Executors
				.newScheduledThreadPool(1, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, "cf heartbeat alerts task");
						thread.setDaemon(true);
						return thread;
					}
				});
		schedulerService.scheduleAtFixedRate(new CFHeartBeatAlertTask(), 10, 10,
				TimeUnit.SECONDS);

		//Initialize mail task scheduler
		MailTaskScheduler.INSTANCE.start();

		//schedule elastic maintainer task
		scheduleElasticIndexTask();
		
		//schedule elastic index delete task
		scheduleAutoDeleteTask();
		
		//initialize ES status collector and calculator
		ESStatScheduler esStatScheduler=new ESStatScheduler(10, 5, 1);
		esStatScheduler.intializeESStatCollector();
		esStatScheduler.intializeESStatCalculator();
		
		ServiceFactory.getDeploymentService().startService();
		
	}

	/**
	 * Public so the daily task can be scheduled again from elsewhere. The first run starts at
	 * once, then one runs every day. The future is kept in elasticScheduler so the task can be
	 * cancelled.
	 */
	public static void scheduleElasticIndexTask() {
		initialiseThreadPoolForElasticScheduler("Elasticsearch Indices Maintainer Task");
		elasticScheduler= elasticIndexMaintainerService
				.scheduleAtFixedRate(new ElasticSearchIndexMaintainerTask(), 0, 1, TimeUnit.DAYS);
		
	}

	/**
	 * The pool is built only on the first call, with two daemon threads. Its factory keeps the
	 * threadName of that first call, so when initializeServices runs the maintainer task first,
	 * the deletion task's threads carry the maintainer's name.
	 */
	private static void initialiseThreadPoolForElasticScheduler(String threadName){
		if (elasticIndexMaintainerService == null) {
			elasticIndexMaintainerService = Executors
					.newScheduledThreadPool(2, new ThreadFactory() {
						@Override
						public Thread newThread(Runnable runnable) {
							Thread thread = new Thread(runnable, threadName);
							thread.setDaemon(true);
							return thread;
						}
					});

		}
	
	}
	
	/**
	 * Shares the maintainer's pool and runs with no initial delay, then every minute. Its future
	 * is kept in autoDeleteScheduler.
	 */
	public static void scheduleAutoDeleteTask(){
		initialiseThreadPoolForElasticScheduler("index deletion task");
		autoDeleteScheduler=elasticIndexMaintainerService
				.scheduleAtFixedRate(new AutoIndexDeletionTask(false), 0, 1, TimeUnit.MINUTES);

	}
			


	private static void initializeMulticastService() {
		
		PMTConfig pmsConfig = ServiceFactory.getConfigService().getPMSConfig();
		
		MultiCastService multiCastService = new MultiCastService();
		// Registered even when multicast is disabled or fails to start, so stop can always reach
		// it through ServiceFactory.
		ServiceFactory.setMultiCastService(multiCastService);
		
		// ceate multicast service according to configs
		if (pmsConfig.isMultiCastEnable()) {
			try {
				boolean result = multiCastService.startMulticastService();
				
				if(result){
					LOG.info(Messages.getString("PMSServer.multicast_service_started"));
				} else {
					LOG.info(Messages.getString("PMSServer.multicast_service_not_started"));
				}
			
			} catch (PMTGenericException e) {
				LOG.error(e);
			}
		}
	}

	private static void initializeAuthenticationService() {
		
		AuthenticationService authService = new AuthenticationServiceImpl();

		try {
			authService.configure(Constants.USERS_FILE_PATH);
			authService.startService();
			LOG.info(Messages.getString("PMSServer.auth_service_started"));
		} catch (NoSuchAlgorithmException e) {
			LOG.error(Messages.getString("PMSServer.auth_service_not_started"));
			LOG.error(e);
		}
		
		// Registered even when configure or startService threw NoSuchAlgorithmException; that
		// failure is only logged.
		ServiceFactory.setAuthService(authService);
	}
	
	public static void setIsExecutedFromShutdownhook(boolean value){
		isExecutedFromShutdownhook = value;
	}
	
	
	/**
	 * Shuts the services down and, unless called from the shutdown hook, exits the process.
	 */
	public static void stop(){

		try {
			// removeShutdownHook throws IllegalStateException once the JVM is already shutting
			// down, for example when stop runs inside the hook itself; that exception is ignored.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch(RuntimeException e) {
			//ignore not added exception
		}
		try{
			// Services stop in this order: deployment, configuration, multicast. Any Throwable
			// ends the sequence, the remaining services are skipped, and the error is dropped.
			ServiceFactory.getDeploymentService().stopService();
			ServiceFactory.getConfigService().stopService();
			
			ServiceFactory.getMultiCastService().stopMulticastService();
			
		}catch(Throwable t){
			
		}finally{
			// Calling System.exit from inside a running shutdown hook blocks forever, so the exit
			// happens only on a direct call.
			if(!isExecutedFromShutdownhook){
				System.exit(0);
			}
		}
	
	}

	/**
	 * For each CF node with tracking enabled and its own Elasticsearch, it sends this server's
	 * Elasticsearch details on a single daemon thread. A failure for one node is logged and does
	 * not stop the others.
	 */
	private static void updateESDetailsToCfNodes(){
		
		if(instanceDao == null){
			instanceDao = (InstanceDao)DaoFactory.getDao("instance");
		}
		
		ExecutorService cfNodesUpdateExecutor = Executors
				.newScheduledThreadPool(1, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable, CF_NODES_UPDATE_TASK);
						thread.setDaemon(true);
						return thread;
					}
				});

				List<InstanceHeartbeat> allCFNodes = instanceDao.getAllCFNodes();
				allCFNodes.stream().forEach(node->{
					if(node.isTrakingEnabled() && node.isMyownEs()){
						cfNodesUpdateExecutor.submit(new Runnable(){
							@Override
							public void run() {
								try {
									instanceDao.sendESDetailsToCFNode(node.getInstanceId(), node.isManual(), node.getUuid(), node.isHttpsEnabled());
									
								} catch (Exception e) {
									LOG.error(e);
								}
								
							}
							});
					}
				});
				// shutdown lets the queued sends finish but accepts no new ones, and returns
				// immediately without waiting. Because the thread is a daemon, pending sends end
				// if the JVM exits first.
				cfNodesUpdateExecutor.shutdown();
	}
	
	
}
