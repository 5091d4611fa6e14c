/*
 * Stand-in for the app's backend, which can't be had: a small working server on this machine's
 * loopback. It serves the web service {address}/Service/MobileDeviceWebSvr.asmx/<Method>,
 * {address}/version.xml and the picture service {pictrueAddress}/RemoteSvrWebsite/Service/RemoteUpload.Remote,
 * from the seed files in stubs/server/seed and the state it keeps while it runs.
 * Start: mvn -q test-compile exec:exec@stub-server [-Dstub.port=8090]; tests start it on a free port.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class StubServer {
	public static final String SERVICE = "/Service/MobileDeviceWebSvr.asmx/";

	/** One call of the service or one raw path. */
	public interface Method {
		Reply handle(Request r) throws Exception;
	}

	public final Store store;
	public final File seedDir;
	private final Map<String, Method> methods = new HashMap<String, Method>();
	private final Map<String, Method> paths = new HashMap<String, Method>();
	private HttpServer http;

	public StubServer(File seedDir) throws Exception {
		this.seedDir = seedDir;
		store = new Store(seed("seed.xml"));
		Accounts.register(this);
		Samples.register(this);
		Witness.register(this);
		Tasks.register(this);
		Delivery.register(this);
		Devices.register(this);
		Receipt.register(this);
	}

	/** A seed file of stubs/server/seed, parsed. */
	public Document seed(String name) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(seedDir, name));
	}

	/** Registers {address}/Service/MobileDeviceWebSvr.asmx/name. */
	public void method(String name, Method m) {
		methods.put(name, m);
	}

	/** Registers a path outside the service, e.g. /version.xml. */
	public void path(String path, Method m) {
		paths.put(path, m);
	}

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static StubServer start(int port) throws Exception {
		StubServer s = new StubServer(new File(System.getProperty("stub.seed", "stubs/server/seed")));
		s.listen(port);
		return s;
	}

	public void listen(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port, the address the app's settings take. */
	public String address() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
	}

	private void serve(HttpExchange ex) {
		Reply reply;
		try {
			String path = ex.getRequestURI().getPath();
			Method m = path.startsWith(SERVICE) ? methods.get(path.substring(SERVICE.length())) : paths.get(path);
			if (m == null) {
				reply = new Reply(404, "text/plain", ("no such call: " + path).getBytes("UTF-8"));
			} else {
				Request r = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawQuery(),
						ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
				synchronized (store) {
					reply = m.handle(r);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, String.valueOf(e));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", reply.contentType);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("stub server listening on " + s.address());
	}
}
