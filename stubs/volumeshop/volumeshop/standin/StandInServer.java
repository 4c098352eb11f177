/*
 * Stand-in for the VolumeShop rendering server, the outside renderer that the renderer tail drives
 * over HTTP. It is not a rebuild of that server: it renders no volume. It answers the endpoints
 * the tail calls, keeps what each stream was sent, decodes uploads as far as their name and brick
 * count, and answers each control request with a frame on the open view streams: a JPEG of the
 * size last set by "reshape", filled with the last "Background Color".
 *
 * A small HTTP/1.1 server on plain loopback sockets (JDK only). The JDK's com.sun.net.httpserver
 * cannot be used: it writes the cookie header as "Set-cookie", while the tail looks it up as
 * "set-cookie" only.
 *
 * Start: java -cp target/classes volumeshop.standin.StandInServer 8123
 * The renderer finds it through renderer.volshop.url = http://127.0.0.1:8123
 */
package volumeshop.standin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The stand-in server. Endpoints:
 * <ul>
 * <li>POST /createstream: answers {"streamId":N} and sets the cookie "VSSESSION=..."</li>
 * <li>POST /controlstream?streamId=N: a JSON-RPC request or an array of them; records them, the
 * properties set ("X.SetProperty" [name, value]), the objects created ("createObject" [type, name])
 * and the sizes ("X.reshape" [w, h]), then sends a frame to the open view streams of the sources
 * that the request names (all of the stream's sources if it names none)</li>
 * <li>GET /viewstream?streamId=N&amp;sourceName=S: stays open; each frame is
 * "content-length: L\r\n", a timing line "set-cookie:S=" + Base64 JSON, "\r\n", L bytes of JPEG;
 * with &amp;format=image one JPEG with a Content-Length header</li>
 * <li>POST /uploadresource?streamId=N: a JSON header; for a bricked resource (header has
 * "xBrickSize") then the run-length brick index list (little-endian int run count, then per run
 * first index and length) and the bricks; a header with "type" but no brick size is a plain image;
 * a header with only a name is a load from the cache. An upload whose header has "cache": true
 * makes the server keep that name.</li>
 * <li>GET /downloadresource?mode=query&amp;name=K: 200 when K is kept, else 404</li>
 * <li>POST /destroystream?streamId=N: ends the stream and its view streams</li>
 * </ul>
 */
public class StandInServer
{
	/** Edge of the frames of a source that got no reshape yet. */
	public static final int DEFAULT_SIZE = 256;

	protected final ServerSocket socket;
	protected final Thread acceptor;
	protected final Map<Integer, Stream> streams = new LinkedHashMap<Integer, Stream>();
	protected final Set<String> cached = new HashSet<String>();
	protected int nextStreamId = 1;
	protected volatile boolean stopped;

	/**
	 * Runs the stand-in on the port given as the first argument until the process ends.
	 */
	public static void main(String[] args) throws Exception {
		StandInServer server = start(Integer.parseInt(args[0]));
		System.out.println("VolumeShop stand-in listening on " + server.getUrl());
		server.acceptor.join();
	}

	/**
	 * Starts the stand-in on the loopback interface.
	 * @param port  port to listen on, 0 for a free one
	 */
	public static StandInServer start(int port) throws IOException {
		StandInServer server = new StandInServer(port);
		server.acceptor.start();
		return server;
	}

	protected StandInServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		acceptor = new Thread(this::accept, "StandIn.accept");
		acceptor.setDaemon(true);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** @return the address to put into renderer.volshop.url */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/**
	 * Stops listening and closes all open view streams.
	 */
	public void stop() {
		stopped = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
		for (Stream stream : getStreams()) stream.closeViews();
	}

	/** @return the streams created so far, in order */
	public synchronized List<Stream> getStreams() {
		return new ArrayList<Stream>(streams.values());
	}

	/** @return the stream of that id, or null */
	public synchronized Stream getStream(int id) {
		return streams.get(id);
	}

	/** @return true if an upload of that name said the server may keep it */
	public synchronized boolean isCached(String name) {
		return cached.contains(name);
	}

	protected void accept() {
		while (!stopped) {
			try {
				Socket s = socket.accept();
				Thread t = new Thread(() -> serve(s), "StandIn.conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!stopped) e.printStackTrace();
			}
		}
	}

	/**
	 * Serves one request on the connection, then closes it.
	 */
	protected void serve(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String target = readLine(in).split(" ")[1];
			Map<String, String> headers = new HashMap<String, String>();
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) out.write(ascii("HTTP/1.1 100 Continue\r\n\r\n"));
			byte[] body = readBody(in, headers);

			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> query = new HashMap<String, String>();
			if (q >= 0) for (String pair : target.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			Stream stream = null;
			synchronized (this) {
				if (query.containsKey("streamId")) stream = streams.get(Integer.valueOf(query.get("streamId")));
			}
			if (stream != null && stream.destroyed) stream = null;
			if (stream != null) synchronized (stream) {
				stream.cookies.add(String.valueOf(headers.get("cookie")));
			}

			if (path.equals("/createstream")) {
				synchronized (this) {
					stream = new Stream(nextStreamId++);
					streams.put(stream.id, stream);
				}
				respond(out, 200, "set-cookie: " + stream.cookie + "; Path=/\r\n", ascii("{\"streamId\":" + stream.id + "}\n"));
			} else if (path.equals("/downloadresource")) {
				respond(out, isCached(query.get("name")) ? 200 : 404, "", new byte[0]);
			} else if (stream == null) {
				respond(out, 404, "", new byte[0]);
			} else if (path.equals("/controlstream")) {
				Object json = Json.parse(new String(body, StandardCharsets.UTF_8));
				stream.control(json instanceof List ? (List<?>) json : Arrays.asList(json));
				respond(out, 200, "", new byte[0]);
			} else if (path.equals("/viewstream")) {
				String source = query.get("sourceName");
				if ("image".equals(query.get("format"))) {
					respond(out, 200, "Content-Type: image/jpeg\r\n", stream.image(source));
				} else {
					View view = stream.open(source, s);
					try {
						while (in.read() >= 0) {
						}
					} finally {
						stream.close(view);
					}
				}
			} else if (path.equals("/uploadresource")) {
				respond(out, upload(stream, body) ? 200 : 404, "", new byte[0]);
			} else if (path.equals("/destroystream")) {
				stream.destroyed = true;
				stream.closeViews();
				respond(out, 200, "", new byte[0]);
			} else {
				respond(out, 404, "", new byte[0]);
			}
		} catch (Exception e) {
			if (!stopped && !(e instanceof IOException)) e.printStackTrace();
		}
	}

	/**
	 * Records an upload.
	 * @return false for a load from the cache of a name that is not kept
	 */
	protected boolean upload(Stream stream, byte[] body) {
		// A load from the cache comes framed by hand as one chunk ("1a\r\n{...}\r\n0\r\n\r\n"), so
		// the header starts at the first brace. The header has no length: find its closing brace.
		int start = 0;
		while (body[start] != '{') start++;
		int end = start, depth = 0;
		for (boolean string = false; end == start || depth > 0; end++) {
			byte b = body[end];
			if (string) {
				if (b == '\\') end++;
				else if (b == '"') string = false;
			} else if (b == '"') string = true;
			else if (b == '{') depth++;
			else if (b == '}') depth--;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> header = (Map<String, Object>) Json.parse(new String(body, start, end - start, StandardCharsets.UTF_8));
		String name = (String) header.get("name");
		if (!header.containsKey("type")) {
			if (!isCached(name)) return false;
			synchronized (stream) {
				stream.cachedLoads.add(name);
			}
			return true;
		}
		int bricks = 0;
		if (header.containsKey("xBrickSize")) {
			ByteBuffer list = ByteBuffer.wrap(body, end, body.length - end).order(ByteOrder.LITTLE_ENDIAN);
			for (int runs = list.getInt(); runs > 0; runs--) {
				list.getInt();
				bricks += list.getInt();
			}
		}
		header.put("bricks", bricks);
		synchronized (stream) {
			stream.uploads.add(header);
		}
		if (Boolean.TRUE.equals(header.get("cache"))) {
			synchronized (this) {
				cached.add(name);
			}
		}
		return true;
	}

	/**
	 * What one stream (session) was sent. All getters return copies.
	 */
	public static class Stream
	{
		protected final int id;
		protected final String cookie;
		protected volatile boolean destroyed;
		protected final List<Map<String, Object>> requests = new ArrayList<Map<String, Object>>();
		protected final Map<String, Map<String, Object>> properties = new HashMap<String, Map<String, Object>>();
		protected final Map<String, String> objects = new LinkedHashMap<String, String>();
		protected final Map<String, int[]> sizes = new HashMap<String, int[]>();
		protected final Map<String, Integer> frames = new HashMap<String, Integer>();
		protected final Set<String> sources = new HashSet<String>();
		protected final List<View> views = new ArrayList<View>();
		protected final List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();
		protected final List<String> cachedLoads = new ArrayList<String>();
		protected final Set<String> cookies = new HashSet<String>();

		protected Stream(int id) {
			this.id = id;
			this.cookie = "VSSESSION=" + id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
		}

		public int getId() {
			return id;
		}

		/** @return the cookie the stream was created with, "name=value" as the tail keeps it */
		public String getCookie() {
			return cookie;
		}

		public boolean isDestroyed() {
			return destroyed;
		}

		/** @return every JSON-RPC request received, in order */
		public synchronized List<Map<String, Object>> getRequests() {
			return new ArrayList<Map<String, Object>>(requests);
		}

		/**
		 * @return the value last set by "object.SetProperty" [name, value], e.g. ("PrimaryVolRen",
		 *         "Cropping Box") or ("Primary", "Background Color"); null if never set
		 */
		public synchronized Object getProperty(String object, String name) {
			Map<String, Object> props = properties.get(object);
			return props == null ? null : props.get(name);
		}

		/** @return the objects created, name to type (e.g. "volume-ushort1") */
		public synchronized Map<String, String> getObjects() {
			return new LinkedHashMap<String, String>(objects);
		}

		/** @return {width, height} last set by "source.reshape", or null */
		public synchronized int[] getSize(String source) {
			return sizes.get(source);
		}

		/** @return the number of frames sent for the source (view stream and single images) */
		public synchronized int getFrames(String source) {
			return frames.getOrDefault(source, 0);
		}

		/** @return the number of view streams open now */
		public synchronized int getOpenViews() {
			return views.size();
		}

		/**
		 * @return the headers of the uploads, in order, each with "bricks" added: the number of
		 *         bricks in its index list (0 for an unbricked resource)
		 */
		public synchronized List<Map<String, Object>> getUploads() {
			return new ArrayList<Map<String, Object>>(uploads);
		}

		/** @return the bricks uploaded under that name in this stream */
		public synchronized int getBricks(String name) {
			int bricks = 0;
			for (Map<String, Object> upload : uploads)
				if (name.equals(upload.get("name"))) bricks += (Integer) upload.get("bricks");
			return bricks;
		}

		/** @return the names loaded from the server's cache, in order */
		public synchronized List<String> getCachedLoads() {
			return new ArrayList<String>(cachedLoads);
		}

		/** @return the cookie headers the requests on this stream came with ("null" for none) */
		public synchronized Set<String> getCookiesSent() {
			return new HashSet<String>(cookies);
		}

		/**
		 * Records the requests and sends a frame to the open view streams of the sources named.
		 */
		@SuppressWarnings("unchecked")
		protected synchronized void control(List<?> batch) {
			Set<String> named = new HashSet<String>();
			int lastId = -1;
			for (Object r : batch) {
				Map<String, Object> request = (Map<String, Object>) r;
				requests.add(request);
				String method = (String) request.get("method");
				List<Object> params = (List<Object>) request.get("params");
				String object = method.substring(0, Math.max(0, method.lastIndexOf('.')));
				String action = method.substring(method.lastIndexOf('.') + 1);
				if (action.equals("SetProperty")) {
					properties.computeIfAbsent(object, k -> new HashMap<String, Object>()).put((String) params.get(0), params.get(1));
				} else if (action.equals("reshape")) {
					sizes.put(object, new int[] {Integer.parseInt(params.get(0).toString()), Integer.parseInt(params.get(1).toString())});
					sources.add(object);
				} else if (action.equals("createObject")) {
					objects.put((String) params.get(1), (String) params.get(0));
				}
				if (request.get("id") instanceof Integer) lastId = (Integer) request.get("id");
				for (String source : sources)
					if (object.startsWith(source)) named.add(source);
			}
			for (View view : new ArrayList<View>(views)) {
				if (!named.isEmpty() && !named.contains(view.source)) continue;
				try {
					long time = System.currentTimeMillis();
					byte[] jpeg = image(view.source);
					time = System.currentTimeMillis() - time;
					String timing = "{\"_internal\":{\"ClientRequestRangeEnd\":" + lastId + ",\"RenderTime\":0,\"ReadTime\":0,\"CompressTime\":"
							+ time + ",\"TotalTime\":" + time + "}}";
					view.out.write(ascii("content-length: " + jpeg.length + "\r\nset-cookie:" + view.source + "="
							+ Base64.getEncoder().encodeToString(ascii(timing)) + "\r\n\r\n"));
					view.out.write(jpeg);
					view.out.flush();
				} catch (IOException e) {
					close(view);
				}
			}
		}

		/**
		 * @return a JPEG of the source's size filled with its background colour; counts a frame
		 */
		protected synchronized byte[] image(String source) throws IOException {
			int[] size = sizes.getOrDefault(source, new int[] {DEFAULT_SIZE, DEFAULT_SIZE});
			Object color = getProperty(source, "Background Color");
			int rgb = 0;
			if (color != null) for (int i = 0; i < 3; i++) rgb = (rgb << 8) | ((Number) ((List<?>) color).get(i)).intValue() & 0xFF;
			// The frame is a plain fill of the background colour at the last reshaped size,
			// whereas VolumeShop renders the volume into it.
			BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
			Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", jpeg);
			frames.merge(source, 1, Integer::sum);
			return jpeg.toByteArray();
		}

		/**
		 * Registers a view stream and writes its response head, under the lock so that no frame
		 * goes out before it.
		 */
		protected synchronized View open(String source, Socket s) throws IOException {
			View view = new View(source, s);
			view.out.write(ascii("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n"));
			view.out.flush();
			views.add(view);
			sources.add(source);
			return view;
		}

		protected synchronized void close(View view) {
			views.remove(view);
			try {
				view.socket.close();
			} catch (IOException e) {
			}
		}

		/** Closes the open view streams, as a dropped connection would. */
		public synchronized void closeViews() {
			for (View view : new ArrayList<View>(views)) close(view);
		}
	}

	/** An open view stream. */
	protected static class View
	{
		protected final String source;
		protected final Socket socket;
		protected final OutputStream out;

		protected View(String source, Socket socket) throws IOException {
			this.source = source;
			this.socket = socket;
			this.out = socket.getOutputStream();
		}
	}

	protected static void respond(OutputStream out, int code, String headers, byte[] body) throws IOException {
		out.write(ascii("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n" + headers + "\r\n"));
		out.write(body);
		out.flush();
	}

	/** Reads the body, chunked or of the given Content-Length. */
	protected static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
				body.write(in.readNBytes(size));
			while (!readLine(in).isEmpty()) {
			}
			return body.toByteArray();
		}
		String length = headers.get("content-length");
		return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
	}

	/** Reads a line ended by "\n", without "\r\n". */
	protected static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) throw new EOFException();
			if (b != '\r') line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	protected static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}
}
