/*
 * Stand-in for a CF node, the monitored application server that the PMS watches and calls; no such
 * host can be had here. A plain program, not the real thing:
 * - an HTTP server answering the /pms?module=... calls the PMS makes, with answers computed from this
 *   JVM (its threads, a real System.gc(), its memory figures, a real heap dump);
 * - it writes to the datastore what a node writes: its heartbeat (every 15 s while monitoring is set
 *   up), its system and memory facts, thread dumps, heap-dump records, profiling sessions; a request
 *   document for each page it serves (with profiling_id and code_flow when a session covers it); a
 *   non-request document every non_request_task_interval minutes of its monitor settings (its CPU,
 *   memory, GC, pools, sessions (CFID cookie) and live requests); the applications and datasources
 *   its pages name, and its cluster's document with itself among the instances;
 * - with a site, it also stands in for the web-server connector in front of it: the site document
 *   and a connector document for each page (the requests still running then, as busy connections
 *   out of a pool of 50);
 * - any other path is served as a page of the application named by its first path segment:
 *   ?sleep=<ms> holds the request; ?ext=<url> GETs that URL first (an external service call, cfhttp);
 *   ?sql=...&datasource=...[&query=<name>][&cache=<s>] runs the page as a query of that datasource
 *   (named after the page unless named; cached for s seconds when asked), so that active requests,
 *   kills, profiling and the pages have real requests to act on;
 * - it prints each /pms call it receives, and announces itself by multicast (byte 0 + heartbeat JSON)
 *   when asked.
 * Settings (system properties): host (127.0.0.1), port (8501; 0 takes a free port), name (cfusion),
 * datastore (host:port: monitoring already set up with it), cluster (id[:name]), group (id:name), site
 * (name[:type], type default Apache), jdk (default java.vendor; "ibm" refuses heap dumps), dumps
 * (heap-dump folder, default java.io.tmpdir), announce (group:port; only inside a network namespace
 * whose only interface is lo).
 * Run: java -Dport=8501 -Ddatastore=127.0.0.1:9200 -cp 'target/classes:target/lib/*' stub.cfnode.CfNode
 */
package stub.cfnode;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class CfNode {

	static final ObjectMapper M = new ObjectMapper();
	static final HttpClient WEB = HttpClient.newHttpClient();
	/** The product version the PMS supports (CFSupportedVersions). */
	static final String CF_VERSION = "2023";
	/** Connections the connector in front of it holds (and the backlog of its own server). */
	static final int POOL = 50;
	/** Idle time after which a session ends, in ms. */
	static final long SESSION = 20 * 60000;

	/** host:name:port, the id the PMS knows the node by. */
	public final String id;
	/** Each line printed: the /pms calls received, with what went wrong. */
	public final List<String> calls = new CopyOnWriteArrayList<>();
	final String host, name, uuid, jdk, clusterName, site, siteType;
	final int port;
	final Path dumps;
	final HttpServer server;
	final ThreadPoolExecutor web;
	final ScheduledExecutorService timer;
	final InetSocketAddress announce;
	volatile String clusterId, groupId, groupName;
	/** The datastore details of setup_monitoring; null while monitoring is not set up. */
	volatile JsonNode es;
	/** The running profiling session (its profiling_history document), or null. */
	volatile ObjectNode profiling;
	/** Page requests in flight, by the thread serving them. */
	final Map<Thread, ObjectNode> requests = new ConcurrentHashMap<>();
	/** URLs served, by application. */
	final Map<String, Set<String>> served = new ConcurrentHashMap<>();
	/** The misc_data documents written since monitoring was set up (type/id). */
	final Set<String> known = ConcurrentHashMap.newKeySet();
	/** Sessions by id, with their last request; the most connections each datasource held; when each cached query ran. */
	final Map<String, Long> sessions = new ConcurrentHashMap<>(), ran = new ConcurrentHashMap<>();
	final Map<String, Integer> connections = new ConcurrentHashMap<>();
	/** Pages killed since the last non-request document: its timed-out requests. */
	final AtomicInteger killed = new AtomicInteger();
	/** The non-request interval of its monitor settings and the time of its last sample, in ms. */
	volatile long interval = 60000, sampled;

	public static void main(String[] args) throws Exception {
		CfNode node = new CfNode(System.getProperties());
		System.out.println("CF node stand-in " + node.id + " on http://" + node.host + ":" + node.port + "/pms");
	}

	public CfNode(Properties p) throws IOException {
		host = p.getProperty("host", "127.0.0.1");
		name = p.getProperty("name", "cfusion");
		jdk = p.getProperty("jdk", System.getProperty("java.vendor"));
		dumps = Paths.get(p.getProperty("dumps", System.getProperty("java.io.tmpdir")));
		String cluster = p.getProperty("cluster"), s = p.getProperty("site");
		clusterId = cluster == null ? null : part(cluster, 0);
		clusterName = cluster == null || part(cluster, 1) == null ? clusterId : part(cluster, 1);
		site = s == null ? null : part(s, 0);
		siteType = s == null || part(s, 1) == null ? "Apache" : part(s, 1);
		String group = p.getProperty("group");
		if (group != null) {
			groupId = part(group, 0);
			groupName = part(group, 1);
		}
		server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(p.getProperty("port", "8501"))), POOL);
		port = server.getAddress().getPort();
		id = host + ":" + name + ":" + port;
		uuid = UUID.nameUUIDFromBytes(id.getBytes(UTF_8)).toString();
		AtomicInteger n = new AtomicInteger();
		web = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> new Thread(r, "web-" + port + "-" + n.incrementAndGet()));
		server.setExecutor(web);
		server.createContext("/", this::serve);
		server.start();
		// the first CPU load reading covers the time since this one
		((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
		String a = p.getProperty("announce");
		announce = a == null ? null : new InetSocketAddress(part(a, 0), Integer.parseInt(part(a, 1)));
		String ds = p.getProperty("datastore");
		if (ds != null) {
			try {
				setup(obj("elastic_search_host", part(ds, 0), "elsatic_search_port", Integer.parseInt(part(ds, 1)),
						"elastic_search_protocol", "http"));
			} catch (Exception e) {
				log("datastore " + ds + ": " + e.getMessage());
			}
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "heartbeat-" + port);
			t.setDaemon(true);
			return t;
		});
		timer.scheduleWithFixedDelay(this::beat, 0, 15, TimeUnit.SECONDS);
	}

	/** Stops serving, beating and announcing. */
	public void stop() {
		timer.shutdownNow();
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	void serve(HttpExchange x) throws IOException {
		int code = 200;
		String out;
		try {
			out = "/pms".equals(x.getRequestURI().getPath()) ? pms(x) : page(x);
		} catch (Answer e) {
			code = e.code;
			out = e.getMessage();
		} catch (Exception e) {
			code = 500;
			out = e.toString();
		}
		if (code != 200) {
			log("  -> " + code + " " + out);
		}
		byte[] b = out.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", out.startsWith("{") ? "application/json" : "text/plain");
		x.sendResponseHeaders(code, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	String pms(HttpExchange x) throws Exception {
		Map<String, String> q = query(x.getRequestURI().getRawQuery());
		String body = new String(x.getRequestBody().readAllBytes(), UTF_8), method = x.getRequestMethod();
		String module = String.valueOf(q.remove("module")), what = q.containsKey("event") ? q.get("event") : q.get("action");
		log(method + " module=" + module + " " + q.entrySet().stream().map(String::valueOf).collect(Collectors.joining(" "))
				+ (body.isEmpty() ? "" : " body=" + body.replaceAll("(\"password\":)\"[^\"]*\"", "$1\"***\"")));
		String u = x.getRequestHeaders().getFirst("uuid");
		if (u != null && !u.isEmpty() && !u.equals(uuid)) {
			throw new Answer(403, "uuid " + u + " is not the uuid of " + id);
		}
		if ("POST".equals(method) != ("setup_monitoring".equals(module) || "START".equals(what))) {
			throw new Answer(405, method + " is not taken for module " + module + " " + what);
		}
		switch (module) {
		case "setup_monitoring":
			return setup(M.readTree(body).path(0));
		case "disable_monitoring":
			return disable();
		case "ping":
			return ping(q);
		case "active_request_monitor":
			return active(q);
		case "memory_monitor":
			return memory(q.get("scope"));
		case "caching":
			return caching(q.get("type"), q.get("app_name"));
		case "code_profiler":
			return profiler(q, body);
		case "gc":
		case "thread_dump":
		case "heap_dump":
			if (!"take".equals(what)) {
				throw new Answer(400, "Unknown action " + what);
			}
			return module.equals("gc") ? gc() : module.equals("thread_dump") ? threadDump(q.get("username")) : heapDump(q.get("username"));
		default:
			throw new Answer(400, "Unknown module " + module);
		}
	}

	/** Takes the datastore details, checks it can reach the datastore, writes its facts and its heartbeat. */
	String setup(JsonNode d) throws Exception {
		if (!d.hasNonNull("elastic_search_host")) {
			throw new Answer(400, "No datastore details in the request");
		}
		JsonNode was = es;
		es = d;
		try {
			ds("GET", "", null);
		} catch (Exception e) {
			es = was;
			throw new Answer(500, "The datastore " + base(d) + " cannot be reached from " + id + ": " + e);
		}
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		ds("PUT", "misc_data/node_system/" + enc(id + "-system"), own("total_system_memory", String.valueOf(os.getTotalMemorySize()),
				"os_name", os.getName(), "os_version", os.getVersion(), "os_arch", os.getArch(), "available_processors",
				os.getAvailableProcessors(), "java_version", System.getProperty("java.version"), "cf_version", CF_VERSION));
		ds("POST", "misc_data/node_memory", own("heap_init", mem.getHeapMemoryUsage().getInit(), "heap_max",
				mem.getHeapMemoryUsage().getMax(), "non_heap_init", mem.getNonHeapMemoryUsage().getInit(), "non_heap_max",
				mem.getNonHeapMemoryUsage().getMax()));
		if (clusterId != null) {
			ObjectNode me = obj("instance_id", id, "host", host);
			ds("POST", "misc_data/cluster_config_data/" + enc(clusterId) + "/_update?retry_on_conflict=5&refresh=wait_for", obj("script", obj("inline",
					"if (ctx._source.instances.stream().anyMatch(i -> i.instance_id == params.me.instance_id)) { ctx.op = 'none' } "
							+ "else { ctx._source.instances.add(params.me) }", "params", obj("me", me)),
					"upsert", obj("cluster_id", clusterId, "name", clusterName, "instances", M.createArrayNode().add(me))));
		}
		known.clear();
		sampled = 0;
		reload("monitor_settings", scope());
		beat();
		return "Monitoring set up on " + id + ": it writes to the datastore at " + base(d) + " (dashboard "
				+ d.path("pmtdashboard_url").asText() + ")";
	}

	String disable() {
		boolean was = es != null;
		es = null;
		profiling = null;
		return was ? "Monitoring disabled on " + id + ": heartbeat stopped" : "Monitoring was not set up on " + id;
	}

	String ping(Map<String, String> q) {
		String event = String.valueOf(q.get("event")), g = q.get("group_id");
		switch (event) {
		case "add_to_group":
		case "update_group_name":
			groupId = part(g, 0);
			groupName = part(g, 1);
			beat();
			return id + " is in group " + groupId + " (" + groupName + ")";
		case "remove_from_group":
			groupId = groupName = null;
			beat();
			return id + " is in no group";
		case "remove_application":
			String app = String.valueOf(q.get("application_name"));
			known.remove("applications/" + app + "_" + scope());
			return "Application " + app + (served.remove(app) == null ? " was not served" : " forgotten") + " on " + id;
		case "remove_site":
			String s = String.valueOf(q.get("site_name"));
			return "Site " + s + (known.remove("sites/" + s + "_" + scope()) ? " forgotten" : " was not written") + " on " + id;
		case "remove_datasource":
			return event + " " + q + ": nothing of it kept on " + id;
		case "update_config":
			return reload(q.get("setting_type"), q.get("global_filter"));
		default:
			throw new Answer(400, "Unknown ping event " + event);
		}
	}

	/** Reads the settings it was told about again, as a node does, falling back to the default ones. */
	String reload(String type, String filter) {
		need();
		String t = type != null && type.startsWith("alert") ? "alert_settings" : type;
		for (String name : new String[] { filter, "default" }) {
			try {
				String body = ds("GET", "configuration/" + t + "/" + enc(name) + "/_source", null);
				if ("monitor_settings".equals(t)) {
					interval = M.readTree(body).path("non_request_task_interval").asLong(1) * 60000;
				}
				return "Reloaded " + t + " " + name + " (" + body.length() + " bytes) on " + id;
			} catch (Exception e) {
				// not stored: next
			}
		}
		return "No stored " + t + " for " + filter + " on " + id;
	}

	String active(Map<String, String> q) {
		String action = String.valueOf(q.get("action"));
		ArrayNode list = M.createArrayNode();
		switch (action) {
		case "fetch_active_requests":
		case "fetch_active_queries":
			boolean all = action.endsWith("requests");
			requests.forEach((t, r) -> {
				if (all || r.hasNonNull("sql")) {
					list.add(r.deepCopy().put("elapsed_time", now() - r.get("start_time").asLong()).put("state", t.getState().name()));
				}
			});
			return own(all ? "active_requests" : "active_queries", list).toString();
		case "fetch_active_cf_threads":
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!requests.containsKey(t)) {
					list.add(obj("cf_thread_name", t.getName(), "thread_id", t.getId(), "state", t.getState().name(), "priority",
							t.getPriority(), "daemon", t.isDaemon(), "cpu_time", mx.getThreadCpuTime(t.getId()) / 1000000));
				}
			}
			return own("cf_threads", list).toString();
		case "kill_request":
		case "stack_trace":
		case "kill_cf_thread":
			boolean request = !action.equals("kill_cf_thread");
			String key = request ? "request_thread_name" : "cf_thread_name", n = q.get(key);
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals(n) && request == requests.containsKey(t)) {
					if (action.equals("stack_trace")) {
						return obj(key, n, "stack_trace", trace(t.getStackTrace())).toString();
					}
					t.interrupt();
					return obj(key, n, "interrupted", true).toString();
				}
			}
			return obj("error", "No " + (request ? "active request" : "thread") + " on thread " + n + " in " + id).toString();
		default:
			throw new Answer(400, "Unknown action " + action);
		}
	}

	String memory(String scope) {
		MemoryMXBean m = ManagementFactory.getMemoryMXBean();
		ArrayNode pools = M.createArrayNode();
		for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
			pools.add(usage(p.getUsage()).put("name", p.getName()).put("type", p.getType().name()));
		}
		return own("scope", scope, "heap", usage(m.getHeapMemoryUsage()), "non_heap", usage(m.getNonHeapMemoryUsage()),
				"memory_pools", pools, "objects_pending_finalization", m.getObjectPendingFinalizationCount()).toString();
	}

	String caching(String type, String app) {
		ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean();
		long code = 0;
		for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
			code += p.getName().contains("Code") ? p.getUsage().getUsed() : 0;
		}
		ObjectNode apps = M.createObjectNode();
		served.forEach((a, urls) -> {
			if (app == null || app.equals(a)) {
				apps.set(a, obj("urls_served", urls.size(), "urls", urls));
			}
		});
		return own("type", type, "all_server_cache", obj("loaded_classes", cl.getLoadedClassCount(), "unloaded_classes",
				cl.getUnloadedClassCount(), "code_cache_used", code), "all_app_cache", apps).toString();
	}

	String gc() {
		long before = heapUsed(), t = System.nanoTime();
		System.gc();
		return String.format("Garbage collection done on %s in %d ms: heap used %d KB before, %d KB after", id,
				(System.nanoTime() - t) / 1000000, before >> 10, heapUsed() >> 10);
	}

	/** Its own threads, one thread_dumps/all_dumps document each. */
	String threadDump(String user) throws Exception {
		long time = now();
		String dumpId = id + "_" + time;
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		StringBuilder bulk = new StringBuilder();
		threads.forEach((t, st) -> bulk.append("{\"index\":{}}\n").append(own("thread_dump_id", dumpId, "username", user,
				"time_stamp", time, "thread_name", t.getName(), "thread_id", t.getId(), "priority", t.getPriority(), "state",
				t.getState().name(), "thread_group_name", t.getThreadGroup() == null ? "" : t.getThreadGroup().getName(), "daemon",
				t.isDaemon(), "thread_full_stack_trace", trace(st))).append('\n'));
		if (M.readTree(ds("POST", "thread_dumps/all_dumps/_bulk?refresh=wait_for", bulk.toString())).path("errors").asBoolean()) {
			throw new Answer(500, "The datastore refused the thread dump " + dumpId);
		}
		return own("thread_dump_id", dumpId, "thread_count", threads.size(), "time_stamp", time).toString();
	}

	/** A real heap dump of this JVM, and its misc_data/heap_dumps record; the answer is its id. */
	String heapDump(String user) throws Exception {
		need();
		if (jdk.toLowerCase().contains("ibm")) {
			throw new Answer(501, "Heap dumps are not supported on the " + jdk + " JDK of " + id);
		}
		long time = now();
		String dumpId = id + "_" + time;
		Path file = Files.createDirectories(dumps).resolve(dumpId.replace(':', '-') + ".hprof");
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file.toString(), true);
		ds("PUT", "misc_data/heap_dumps/" + enc(dumpId) + "?refresh=wait_for", own("heap_dump_id", dumpId, "username", user,
				"file_path", file.toString(), "status", "completed", "time_stamp", time));
		return dumpId;
	}

	/** START answers the profiling id; STOP answers 0 (stopped), 1 (another user's session) or 2 (none running). */
	String profiler(Map<String, String> q, String body) throws Exception {
		String event = String.valueOf(q.get("event")), user = q.get("username");
		ObjectNode p = profiling;
		if (event.equals("START")) {
			need();
			if (p != null) {
				throw new Answer(409, "Profiling " + p.get("profiling_id").asText() + " is already running on " + id);
			}
			JsonNode list = M.readTree(body.isEmpty() ? "null" : body);
			String type = q.get("profile_type");
			p = own("profiling_id", user + "_" + now(), "username", user, "profile_type", type, "profile_memory",
					Boolean.parseBoolean(q.get("profile_memory")), "threshold", Long.parseLong(q.getOrDefault("threshold", "0")),
					"status", "running", "application".equals(type) ? "app_list" : "url_list", list.isArray() ? list : M.createArrayNode());
			store(p);
			profiling = p;
			return p.get("profiling_id").asText();
		} else if (event.equals("STOP")) {
			if (p == null) {
				return "2";
			} else if (!p.get("username").asText().equals(user)) {
				return "1";
			}
			profiling = null;
			store(p.put("end_time", now()).put("status", "completed"));
			return "0";
		}
		throw new Answer(400, "Unknown code_profiler event " + event);
	}

	void store(ObjectNode session) throws Exception {
		ds("PUT", "misc_data/profiling_history/" + enc(session.get("profiling_id").asText()) + "?refresh=wait_for", session);
	}

	/**
	 * A page of an application. While monitoring is set up it becomes a request document (profiled while a
	 * session covers it), with a site also a connector document, and what it names misc_data documents.
	 */
	String page(HttpExchange x) throws Exception {
		URI u = x.getRequestURI();
		String path = u.getPath(), app = path.split("/").length > 1 ? path.split("/")[1] : "ROOT";
		String file = path.replaceAll(".*/|\\.[^.]*$", ""), c = x.getRequestHeaders().getFirst("Cookie");
		Map<String, String> q = query(u.getRawQuery());
		String sql = q.get("sql"), source = q.get("datasource");
		long start = now(), bytes = allocated(), dbTime = 0, extTime = 0;
		ObjectNode r = obj("request_thread_name", Thread.currentThread().getName(), "url", path, "query_params", u.getRawQuery(),
				"http_method", x.getRequestMethod(), "application_name", app, "start_time", start, "data_source_name", source, "sql", sql);
		requests.put(Thread.currentThread(), r);
		if (source != null) {
			connections.merge(source, (int) requests.values().stream().filter(o -> source.equals(o.path("data_source_name").asText())).count(),
					Math::max);
		}
		String session = c != null && c.contains("CFID=") ? c.replaceAll(".*CFID=([^;]*).*", "$1") : UUID.randomUUID().toString();
		if (sessions.put(session, start) == null) {
			x.getResponseHeaders().add("Set-Cookie", "CFID=" + session + "; Path=/");
		}
		served.computeIfAbsent(app, k -> ConcurrentHashMap.newKeySet()).add(path);
		int code = 200;
		ArrayNode calls = M.createArrayNode(), queries = M.createArrayNode();
		try {
			if (q.containsKey("ext")) {
				calls.add(call(q.get("ext")));
				extTime = calls.get(0).get("time_taken").asLong();
			}
			Long last = ran.get(source + "\n" + sql);
			boolean cached = sql != null && q.containsKey("cache") && last != null && now() - last < Long.parseLong(q.get("cache")) * 1000;
			long t = now();
			if (!cached) {
				Thread.sleep(Long.parseLong(q.getOrDefault("sleep", "0")));
			}
			if (sql != null) {
				ran.put(source + "\n" + sql, cached ? last : now());
				queries.add(obj("query_name", q.getOrDefault("query", file.isEmpty() ? app : file), "query_type",
						sql.trim().split("\\s+")[0].toUpperCase(), "is_cached", cached, "data_source_name", source, "sql", sql, "template_path", path,
						"time_taken", dbTime = now() - t));
			}
		} catch (InterruptedException e) {
			code = 500;
			killed.incrementAndGet();
		} finally {
			requests.remove(Thread.currentThread());
		}
		long time = now() - start;
		if (es != null) {
			String day = "request-data-" + LocalDate.now();
			ObjectNode d = own("group_name", groupName, "time_stamp", start, "request_start_time", start, "request_end_time", start + time,
					"response_time", time, "response_code", code, "is_error", code != 200, "is_time_out", code != 200, "request_type",
					path.endsWith(".cfc") ? "cfc" : "cfm", "site_name", site);
			d.setAll(r.deepCopy().retain("url", "query_params", "http_method", "application_name"));
			if (sql != null) {
				d.put("db_time", dbTime).set("queries", queries);
			}
			if (calls.size() > 0) {
				d.put("external_services_time", extTime).set("external_services", calls);
			}
			ObjectNode p = profiling;
			if (p != null && time >= p.path("threshold").asLong() && profiled(p, app, path)) {
				ObjectNode flow = obj("template", path, "time_taken", time);
				if (p.path("profile_memory").asBoolean()) {
					flow.put("memory_used", allocated() - bytes);
				}
				d.put("profiling_id", p.get("profiling_id").asText()).set("code_flow", M.createArrayNode().add(flow));
			}
			StringBuilder bulk = new StringBuilder();
			add(bulk, "index", day, "request", null, d);
			misc(bulk, "applications", "app_name", app);
			if (source != null) {
				misc(bulk, "databases", "data_source_name", source);
			}
			if (site != null) {
				int busy = requests.size();
				double load = (double) busy / POOL;
				add(bulk, "index", day, "connector", null, own("site_name", site, "site_type", siteType, "load_balanced", clusterId != null,
						"response_time", time, "pool_size", POOL, "pool_size_new", -1, "site_busy", busy, "connector_load", load, "site_health",
						100 * (1 - load), "site_instances", M.createArrayNode().add(obj("instance_id", id, "instance_state", busy < POOL ? 1 : 3,
								"instance_pool_size", POOL, "instance_pool_size_new", -1, "instance_busy", busy, "instance_load", load))));
				misc(bulk, "sites", "site_name", site, "site_type", siteType);
			}
			try {
				String res = ds("POST", "_bulk?refresh=wait_for", bulk.toString());
				if (M.readTree(res).path("errors").asBoolean()) {
					log("request " + path + ": the datastore refused " + res);
				}
			} catch (Exception e) {
				log("request " + path + ": " + e.getMessage());
			}
		}
		if (code != 200) {
			throw new Answer(code, "Request " + path + " killed after " + time + " ms");
		}
		return "Page " + path + " of application " + app + " on " + id + ", served in " + time + " ms";
	}

	/** A GET of the URL, as the external service call (cfhttp) of a page; no status code when it cannot be reached. */
	static ObjectNode call(String url) throws InterruptedException {
		long t = now();
		Integer status = null;
		try {
			status = WEB.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
		} catch (IOException | IllegalArgumentException e) {
			// not reached
		}
		return obj("name", "cfhttp", "url", url, "method", "GET", "status_code", status, "time_taken", now() - t);
	}

	/** The misc_data document (id name_scope) of something its pages named, unless written since monitoring was set up. */
	void misc(StringBuilder bulk, String type, Object... fields) {
		String docId = fields[1] + "_" + scope();
		if (known.add(type + "/" + docId)) {
			add(bulk, "update", "misc_data", type, docId, obj("doc", own(fields), "doc_as_upsert", true));
		}
	}

	static void add(StringBuilder bulk, String action, String index, String type, String docId, ObjectNode doc) {
		ObjectNode meta = obj("_index", index, "_type", type);
		if (docId != null) {
			meta.put("_id", docId);
		}
		bulk.append(obj(action, meta)).append('\n').append(doc).append('\n');
	}

	/** The non-request document: its JVM, system, pools, sessions and requests now. */
	void sample() throws Exception {
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		long gcs = 0, gcTime = 0, now = now();
		for (GarbageCollectorMXBean g : ManagementFactory.getGarbageCollectorMXBeans()) {
			gcs += g.getCollectionCount();
			gcTime += g.getCollectionTime();
		}
		ArrayNode pools = M.createArrayNode(), db = M.createArrayNode();
		for (MemoryPoolMXBean p : ManagementFactory.getMemoryPoolMXBeans()) {
			MemoryUsage m = p.getUsage();
			pools.add(obj("name", p.getName(), "used", m.getUsed(), "committed", m.getCommitted(), "max", m.getMax()));
		}
		connections.forEach((n, most) -> {
			long active = requests.values().stream().filter(o -> n.equals(o.path("data_source_name").asText())).count();
			db.add(obj("data_source_name", n, "active_connections", active, "idle_connections", most - active, "max_connections", most));
		});
		sessions.values().removeIf(t -> t < now - SESSION);
		ObjectNode p = profiling;
		ds("POST", "request-data-" + LocalDate.now() + "/non-request", own("heap_used", heapUsed(), "heap_committed",
				mem.getHeapMemoryUsage().getCommitted(), "non_heap_used", mem.getNonHeapMemoryUsage().getUsed(), "non_heap_committed",
				mem.getNonHeapMemoryUsage().getCommitted(), "system_data", obj("system_cpu_load", percent(os.getCpuLoad()), "process_cpu_load",
						percent(os.getProcessCpuLoad()), "free_physical_memory", os.getFreeMemorySize(), "total_physical_memory",
						os.getTotalMemorySize()), "gc", obj("count", gcs, "time", gcTime), "memory_pools", pools, "thread_pools",
				M.createArrayNode().add(obj("name", "web", "active_threads", web.getActiveCount(), "pool_size", web.getPoolSize(),
						"max_pool_size", web.getMaximumPoolSize())), "db_pool_stats", db, "cf_metrics", obj("active_sessions", sessions.size(),
						"running_requests", requests.size(), "queued_requests", web.getQueue().size(), "timed_out_requests", killed.getAndSet(0)),
				"profiling_id", p == null ? null : p.get("profiling_id")));
	}

	/** A load (0-1) as percent; none when the JVM cannot tell. */
	static Double percent(double load) {
		return load < 0 ? null : Math.round(load * 10000) / 100.0;
	}

	/** The id its misc_data documents are kept under: its cluster's, its group's or its own. */
	String scope() {
		return clusterId != null ? clusterId : groupId != null ? groupId : id;
	}

	boolean profiled(JsonNode p, String app, String path) {
		JsonNode list = p.path("application".equals(p.path("profile_type").asText()) ? "app_list" : "url_list");
		for (JsonNode e : list) {
			if (e.asText().equals(app) || e.asText().equals(path) || e.asText().endsWith(":" + port + path)) {
				return true;
			}
		}
		return list.size() == 0;
	}

	/** Writes the heartbeat while monitoring is set up, and its non-request document when one is due; announces it when asked. */
	void beat() {
		try {
			JsonNode d = es;
			ObjectNode hb = own("name", name, "display_name", name, "host", host, "port", port, "j2ee", false, "https_enabled", false,
					"uuid", uuid, "jdk", jdk, "cf_version", CF_VERSION, "es_host", d == null ? "" : d.path("elastic_search_host").asText(),
					"es_port", d == null ? "0" : d.path("elsatic_search_port").asText(), "manual", false, "traking_enabled", d != null,
					"group_name", groupName);
			if (d != null) {
				ds("POST", "misc_data/instance-heartbeat/" + enc(id) + "/_update", obj("doc", hb, "doc_as_upsert", true));
				if (now() - sampled >= interval) {
					sampled = now();
					sample();
				}
			}
			if (announce != null) {
				byte[] json = M.writeValueAsBytes(hb), b = new byte[json.length + 1];
				System.arraycopy(json, 0, b, 1, json.length);
				try (DatagramSocket s = new DatagramSocket()) {
					s.send(new DatagramPacket(b, b.length, announce));
				}
			}
		} catch (Exception e) {
			log("heartbeat: " + e.getMessage());
		}
	}

	/** A call to the datastore of setup_monitoring; fails on a status other than 2xx. */
	String ds(String method, String path, Object body) throws Exception {
		JsonNode d = need();
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base(d) + "/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : M.writeValueAsString(body)))
				.header("Content-Type", path.contains("_bulk") ? "application/x-ndjson" : "application/json");
		if (d.hasNonNull("username")) {
			String auth = d.get("username").asText() + ":" + d.path("password").asText();
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(UTF_8)));
		}
		HttpResponse<String> r = WEB.send(b.build(), HttpResponse.BodyHandlers.ofString());
		if (r.statusCode() / 100 != 2) {
			throw new IOException(method + " " + path + ": " + r.statusCode() + " " + r.body());
		}
		return r.body();
	}

	JsonNode need() {
		JsonNode d = es;
		if (d == null) {
			throw new Answer(503, "Monitoring is not set up on " + id);
		}
		return d;
	}

	static String base(JsonNode d) {
		return d.path("elastic_search_protocol").asText("http") + "://" + d.path("elastic_search_host").asText() + ":"
				+ d.path("elsatic_search_port").asText();
	}

	/** A document of this node: its ids and the time, then the given fields. */
	ObjectNode own(Object... kv) {
		return obj("instance_id", id, "cluster_id", clusterId, "group_id", groupId, "time_stamp", now()).setAll(obj(kv));
	}

	static ObjectNode obj(Object... kv) {
		ObjectNode o = M.createObjectNode();
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], M.valueToTree(kv[i + 1]));
		}
		return o;
	}

	static ObjectNode usage(MemoryUsage u) {
		return obj("init", u.getInit(), "used", u.getUsed(), "committed", u.getCommitted(), "max", u.getMax());
	}

	static String trace(StackTraceElement[] st) {
		return Arrays.stream(st).map(String::valueOf).collect(Collectors.joining("\n at  "));
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			if (!kv.isEmpty()) {
				String[] p = kv.split("=", 2);
				q.merge(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "", (a, b) -> a + "," + b);
			}
		}
		return q;
	}

	static String part(String s, int i) {
		String[] p = String.valueOf(s).split(":", 2);
		return i < p.length ? p[i] : null;
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static long heapUsed() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	}

	/** Bytes this thread has allocated so far. */
	static long allocated() {
		return ((com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean()).getThreadAllocatedBytes(Thread.currentThread().getId());
	}

	void log(String line) {
		line = Instant.now() + " " + id + " " + line;
		calls.add(line);
		System.out.println(line);
	}

	/** An answer other than 200, with its text. */
	static class Answer extends RuntimeException {
		final int code;

		Answer(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
