package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own backend ("ServletIn"), which we don't have: a small HTTP server on
 * loopback, where R.string.defulturl points. It answers from the values it holds (public fields,
 * set by a test or left at their defaults). Run it alone with its main.
 *
 * POST /ServletIn, form fields xyjJspname and xyjid plus the request's own; replies ["true", data]
 * or ["false", message]:
 *   MobileSetting/getStartupSetting -> ["true", startup] (the start-up settings, WelcomeViewPager)
 *   Member/getMyKey userid -> ["true", key] (the user's Base32 pay key, made at the first request and kept; UdpClient)
 *   PayByPosScan/getDbtimestamp -> ["true", time step] (System.currentTimeMillis()/30000, the pay code's counter)
 *   PayByPosScan/appInitPosScan userid -> drops the user's unconfirmed POS orders (stale ones), ["true", "OK"]
 *   PayByPosScan/appCheckPosScanPayOrder userid -> ["true", order] (the user's latest POS order, any state)
 *   PayByPosScan/appConfirmPosScanPayOrder id, userid, paypwd -> ["true", order] confirmed (POSCONFIRMSTATE "1") if the user's, unconfirmed, paypwd = payPasswords'
 *   Alipay/queryPayResult userid, type, out_trade_no -> ["true", out_trade_no] when alipayOrders holds that
 *     order as paid by that user for that type, else ["false", "订单未支付"] (appAliPayUtil.doQueryPayRLoop)
 *   a multipart POST with a "file" part -> stored under files, ["true", "/files/<name>"] (UploadUtil)
 * GET /files/<name> -> a file it holds (the start-up image, pictures, apks)
 * GET /appVersion/getAppVersion/1 -> {"downloadpath", "version"} (UpdateAppManager: the apk and its versionCode)
 */
public class BackendServer {
	public static final int PORT = 18086;

	public final Map<String, String> startup = new LinkedHashMap<String, String>();
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/** pay keys (Base32) by user id, made at the first Member/getMyKey */
	public final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	/** pay passwords by user id */
	public final Map<String, String> payPasswords = new ConcurrentHashMap<String, String>();
	/** POS scan orders by ID, in the order placed (placePosOrder) */
	public final Map<String, Map<String, String>> posOrders = new LinkedHashMap<String, Map<String, String>>();
	private int posOrderSeq = 0;
	/** every request seen, as "xyjJspname/xyjid" or the path */
	public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Alipay orders paid, by out_trade_no: "userid/type" of the payment (set by alipayPaid) */
	public final Map<String, String> alipayOrders = new ConcurrentHashMap<String, String>();

	/** Alipay's asynchronous notice that an order was paid, as it reaches the real backend */
	public void alipayPaid(String userid, String type, String outTradeNo) {
		alipayOrders.put(outTradeNo, userid + "/" + type);
	}
	/** the version service: the newest apk and its versionCode (the app's own, 633, by default) */
	public String downloadpath;
	public int version = 633;

	private final HttpServer server;
	private final Gson gson = new Gson();

	public BackendServer() throws IOException {
		this(PORT);
	}

	public BackendServer(int port) throws IOException {
		String base = "http://127.0.0.1:" + port;
		startup.put("MOBILESTARTUPIMGPATH", base + "/files/startup.png");
		startup.put("MOBILESTARTUPIMGVERSION", "1");
		startup.put("MOBILEHOMEPATH", "file:///android_asset/hxsh/dist/index.html");
		startup.put("MOBILEFIRSTBOOTPSTH", "file:///android_asset/hxsh/dist/index.html");
		startup.put("MOBILEPATHANDROID1", base + "/files/smartgas.apk");
		startup.put("MOBILEPATHANDROIDVERSION1", "633");
		startup.put("MOBILEPATHIPHONE", "");
		startup.put("MOBILEPATHIPHONEVERSION", "");
		files.put("startup.png", solidPng(72, 128, 0xFB8C00));
		downloadpath = base + "/files/smartgas.apk";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public BackendServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (path.startsWith("/files/")) {
				requests.add(path);
				byte[] file = files.get(path.substring("/files/".length()));
				send(ex, file == null ? 404 : 200, file == null ? new byte[0] : file);
			} else if (path.equals("/appVersion/getAppVersion/1")) {
				requests.add(path);
				Map<String, Object> latest = new LinkedHashMap<String, Object>();
				latest.put("downloadpath", downloadpath);
				latest.put("version", version);
				send(ex, 200, gson.toJson(latest).getBytes(StandardCharsets.UTF_8));
			} else if (type != null && type.startsWith("multipart/form-data")) {
				requests.add("upload");
				send(ex, 200, upload(body, type).getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/ServletIn")) {
				Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
				String name = form.get("xyjJspname") + "/" + form.get("xyjid");
				requests.add(name);
				send(ex, 200, gson.toJson(answer(name, form)).getBytes(StandardCharsets.UTF_8));
			} else {
				requests.add(path);
				send(ex, 404, new byte[0]);
			}
		} catch (RuntimeException e) {
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** the reply to one ServletIn request */
	protected Object answer(String name, Map<String, String> form) {
		switch (name) {
			case "MobileSetting/getStartupSetting":
				return reply("true", startup);
			case "Member/getMyKey":
				if (form.get("userid") == null || form.get("userid").length() == 0) return reply("false", "未登录");
				return reply("true", keys.computeIfAbsent(form.get("userid"), u -> newKey()));
			case "PayByPosScan/getDbtimestamp":
				return reply("true", String.valueOf(System.currentTimeMillis() / 30000));
			case "PayByPosScan/appInitPosScan":
			case "PayByPosScan/appCheckPosScanPayOrder":
			case "PayByPosScan/appConfirmPosScanPayOrder":
				return posScan(name, form);
			case "Alipay/queryPayResult":
				return (form.get("userid") + "/" + form.get("type")).equals(alipayOrders.get(form.get("out_trade_no")))
						? reply("true", form.get("out_trade_no")) : reply("false", "订单未支付");
			default:
				return reply("false", "未知请求" + name);
		}
	}

	/** a POS scan order of money for the user, as a till places it after scanning the user's code; its ID */
	public synchronized String placePosOrder(String userid, String money) {
		String id = String.valueOf(++posOrderSeq);
		Map<String, String> order = new LinkedHashMap<String, String>();
		order.put("ID", id);
		order.put("CODE", "POS" + (100000 + posOrderSeq));
		order.put("CODETYPE", "POS扫码支付");
		order.put("MONEY", money);
		order.put("STATE", "0");
		order.put("POSPAYUSERID", userid);
		order.put("POSCONFIRMSTATE", "0");
		posOrders.put(id, order);
		return id;
	}

	private synchronized Object posScan(String name, Map<String, String> form) {
		String userid = form.get("userid");
		if (name.endsWith("appInitPosScan")) {
			posOrders.values().removeIf(o -> o.get("POSPAYUSERID").equals(userid) && o.get("POSCONFIRMSTATE").equals("0"));
			return reply("true", "OK");
		}
		if (name.endsWith("appCheckPosScanPayOrder")) {
			Map<String, String> latest = null;
			for (Map<String, String> o : posOrders.values()) {
				if (o.get("POSPAYUSERID").equals(userid)) latest = o;
			}
			return latest == null ? reply("false", "无订单") : reply("true", new LinkedHashMap<String, String>(latest));
		}
		Map<String, String> order = posOrders.get(form.get("id"));
		if (order == null || !order.get("POSPAYUSERID").equals(userid)) return reply("false", "订单不存在");
		if (!order.get("POSCONFIRMSTATE").equals("0")) return reply("false", "订单已支付");
		if (payPasswords.get(userid) == null || !payPasswords.get(userid).equals(form.get("paypwd"))) return reply("false", "支付密码错误");
		order.put("POSCONFIRMSTATE", "1");
		return reply("true", new LinkedHashMap<String, String>(order));
	}

	/** a new pay key: 16 Base32 characters (80 random bits) */
	private static String newKey() {
		java.security.SecureRandom random = new java.security.SecureRandom();
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 16; i++) key.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".charAt(random.nextInt(32)));
		return key.toString();
	}

	private Object[] reply(String ok, Object data) {
		return new Object[] { ok, data };
	}

	private String upload(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0 || !part.contains("name=\"file\"")) continue;
			String head = part.substring(0, headEnd);
			int fn = head.indexOf("filename=\"");
			String fileName = fn < 0 ? "upload" : head.substring(fn + 10, head.indexOf('"', fn + 10));
			fileName = System.currentTimeMillis() + "_" + fileName.replaceAll(".*[/\\\\]", "");
			String content = part.substring(headEnd + 4, part.length() - 2);
			files.put(fileName, content.getBytes(StandardCharsets.ISO_8859_1));
			return gson.toJson(reply("true", "/files/" + fileName));
		}
		return gson.toJson(reply("false", "未收到文件"));
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	/** a PNG image of one colour (the start-up image it serves) */
	public static byte[] solidPng(int w, int h, int rgb) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream dos = new java.util.zip.DeflaterOutputStream(idat)) {
			dos.write(raw.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(data);
		out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new BackendServer(port).start();
		System.out.println("backend stub on http://127.0.0.1:" + port + "/ServletIn");
	}
}
