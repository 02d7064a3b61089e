package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the UDP push/forward server, which we don't have: a UDP server on 127.0.0.1:18087,
 * where R.string.forward_server_ip / R.integer.forward_port point (UdpClient). It keeps the registered
 * users' addresses and forwards between them. Run it alone with its main.
 *
 * Packets are JSON objects, replies JSON arrays [status, data, type] ending "$_" (status "false" = error),
 * both in UdpClient.encodetype (GBK):
 *   {type:register, cid, deviceid, custome} -> keeps cid -> (address, deviceid); ["true", custome, "register"];
 *       a cid registered before from another deviceid: its older device gets ["true", message, "kick"]
 *   {type:ping, from, deviceid, custome} -> ["true", custome, "ping"]; refreshes the address of from when
 *       it is registered with that deviceid
 *   {type:forward, from, to, data, custome} -> the target gets ["true", data, "forward"], the sender
 *       ["true", custome, "forwardback"]; a target not registered: the sender gets ["false", message, "forwardback"]
 */
public class ForwardServer {
	public static final int PORT = 18087;
	public static final String ENCODING = "GBK";

	/** registered users: cid -> address, cid -> deviceid */
	public final Map<String, SocketAddress> users = new ConcurrentHashMap<String, SocketAddress>();
	public final Map<String, String> devices = new ConcurrentHashMap<String, String>();
	/** every packet seen, as "type from-or-cid" */
	public final List<String> packets = new CopyOnWriteArrayList<String>();

	private final DatagramSocket socket;
	private final Gson gson = new Gson();

	public ForwardServer() throws IOException {
		this(PORT);
	}

	public ForwardServer(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
	}

	public ForwardServer start() {
		Thread thread = new Thread(this::serve, "ForwardServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() {
		socket.close();
	}

	private void serve() {
		byte[] buf = new byte[65535];
		while (!socket.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.receive(in);
				handle(gson.fromJson(new String(in.getData(), 0, in.getLength(), ENCODING), JsonObject.class), in.getSocketAddress());
			} catch (Exception e) {
				if (!socket.isClosed()) e.printStackTrace();
			}
		}
	}

	private void handle(JsonObject p, SocketAddress from) throws IOException {
		String type = text(p, "type");
		String cid = text(p, "register".equals(type) ? "cid" : "from");
		String deviceid = text(p, "deviceid");
		packets.add(type + " " + cid);
		switch (type) {
			case "register":
				SocketAddress older = users.get(cid);
				if (older != null && !deviceid.equals(devices.get(cid))) {
					send(older, "true", "您的账号在其他设备登陆", "kick");
				}
				users.put(cid, from);
				devices.put(cid, deviceid);
				send(from, "true", text(p, "custome"), "register");
				break;
			case "ping":
				if (deviceid.equals(devices.get(cid))) users.put(cid, from);
				send(from, "true", text(p, "custome"), "ping");
				break;
			case "forward":
				SocketAddress target = users.get(text(p, "to"));
				if (target == null) {
					send(from, "false", "用户" + text(p, "to") + "不在线", "forwardback");
				} else {
					send(target, "true", text(p, "data"), "forward");
					send(from, "true", text(p, "custome"), "forwardback");
				}
				break;
			default:
				send(from, "false", "未知报文" + type, type);
		}
	}

	private static String text(JsonObject p, String name) {
		return p.has(name) && !p.get(name).isJsonNull() ? p.get(name).getAsString() : "";
	}

	private void send(SocketAddress to, String status, String data, String type) throws IOException {
		byte[] out = (gson.toJson(new String[] { status, data, type }) + "$_").getBytes(Charset.forName(ENCODING));
		socket.send(new DatagramPacket(out, out.length, to));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		new ForwardServer(port).start();
		System.out.println("forward server stub on udp 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
