/*
 * Keeps one UDP socket connected to the forward server and runs three background loops over it.
 * One loop registers the logged-in user and sends pings, one receives datagrams and passes them to
 * a Handler, and one fetches the user's key over HTTP while it is missing. getInstance must run
 * before start, and setUdpHandler must be called before the first datagram arrives, because recv
 * posts to udpRecvHandler. Each loop checks the shared flag and exits at its next check after
 * close clears it. send forwards a JSON message to another user id through the same socket.
 */
package com.telvinex.network;

import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.telvinex.Util.BaseUser;
import com.telvinex.Util.Constant;
import com.telvinex.Util.HttpProcessor;
import com.telvinex.Util.appWxPayUtil;
import com.telvinex.smartgas.app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONTokener;

public class UdpClient {
	public static boolean isdebugprint = false;
	public static String encodetype = "GBK";
	private static DatagramSocket udpsocket;
	private static InetAddress serverAddr;
	private static UdpClient instance;
	/**
	 * volatile so that the loop threads see the false written by close.
	 */
	private volatile boolean flag = true;
	/**
	 * While false, the heartbeat loop skips its long sleep and registers on the next pass.
	 */
	private boolean hasRegist = false;
	private BaseUser registUser;
	private boolean hasKey = false;
	/**
	 * Milliseconds. Used as the key polling interval and as the wait when no user is logged in.
	 */
	private int getKeyTime = 3000;
	private byte[] receiveInfo;
	private Handler udpRecvHandler;
	/**
	 * Milliseconds between pings once registered: 150000 ms is 150 s.
	 */
	private int beatHeartTime = 150000;
	private Thread heartbeatSendThread;
	private Thread recvThread;
	private Thread keyThread;
	/**
	 * Last local IP seen by heartbeatSend. It starts null, so the first comparison marks the IP as
	 * changed.
	 */
	private String Udpip = null;
	private boolean ipHasChanged = false;
	public void setHasKey(boolean hasKey) {
		this.hasKey = hasKey;
	}
	
	/**
	 * Lazily builds the single instance and connects the socket to the forward server, so only
	 * datagrams from that address and port are delivered. If creation or lookup fails, the
	 * exception is printed and the instance is still returned, with udpsocket or serverAddr
	 * possibly unset.
	 */
	public static UdpClient getInstance() {
		if(instance==null){
			instance = new UdpClient();
			try {
				udpsocket = new DatagramSocket();
				serverAddr = InetAddress.getByName(Constant.ForwardServerIp);
				udpsocket.connect(serverAddr, Constant.ForwardPort);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	public Handler getUdpHandler() {
		return udpRecvHandler;
	}

	public void setUdpHandler(Handler udpHandler) {
		udpRecvHandler = udpHandler;
	}

	public byte[] getReceiveInfo() {
		return receiveInfo;
	}
	
	public Thread getHeartbeatSendThread() {
		return heartbeatSendThread;
	}

	public Thread getRecvThread() {
		return recvThread;
	}

	/**
	 * Creates fresh threads on each call and resets hasRegist so the next heartbeat registers at
	 * once. flag is set true before the threads start so their loops run.
	 */
	public void start() {
		heartbeatSendThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (flag) {
					heartbeatSend();
				}
			}
		});

		recvThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The receive loop also exits if the socket never connected.
				while (flag && udpsocket.isConnected()) {
					recv();
				}
			}
		});
		keyThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 登录用户还没有支付密钥时取一次，每隔getKeyTime查看
				while (flag) {
					getTopkey();
					try {
						Thread.sleep(getKeyTime);
					} catch (InterruptedException e) {
					}
				}
			}
		});
		hasRegist = false;
		try {
			flag = true;
			recvThread.start();
			heartbeatSendThread.start();
			keyThread.start();
		} catch (Exception e) {
		}

	}

	/**
	 * One heartbeat pass. It compares the current IP with the last one, sleeps 150 s if already
	 * registered, then sends a register packet when needed and always a ping.
	 */
	private void heartbeatSend() {
		try {
			
			//如果IP发生变化，或者未曾注册
			if(!appWxPayUtil.getAppIP().equals(Udpip))
			{
				ipHasChanged = true;
			}else{
				ipHasChanged = false;
			}
			Udpip = appWxPayUtil.getAppIP();
			// The IP check runs before this sleep. An IP change during the wait is seen on the
			// next pass and is only acted on after that pass's own sleep.
			if(hasRegist)
			Thread.sleep(beatHeartTime); // 已注册时，每隔150秒发送心跳包
			BaseUser user = app.getInstance().getLoginuser();
			if (user != null) {
				Map mapregist = new HashMap();
				mapregist.put("type", "register");
				mapregist.put("cid", user.getCuserid());
				mapregist.put("deviceid", app.getInstance().getIMEI());
				mapregist.put("custome", "regist-" + user.getCuserid() + "_" + app.getInstance().getIMEI());
				String registString = new Gson().toJson(mapregist);
				byte[] buf_regist = registString.getBytes(encodetype);
				Map mapPing = new HashMap();
				mapPing.put("type", "ping");
				mapPing.put("from", user.getCuserid());
				mapPing.put("deviceid", app.getInstance().getIMEI());
				mapPing.put("custome", "ping-" + user.getCuserid() + "_" + app.getInstance().getIMEI());
				String pingString = new Gson().toJson(mapPing);
				byte[] buf_ping = pingString.getBytes(encodetype);
				
				// The multicast lock is held only around the sends and released in finally, so a
				// failed send does not leave it held.
				app.getInstance().getMulticastlock().acquire();
				try {
					// Re-registers when never registered, when the IP changed, or when the
					// logged-in user is a different object (a reference comparison, not a user id
					// comparison).
					if (!hasRegist || ipHasChanged || user != registUser) {
						DatagramPacket outPacket = new DatagramPacket(buf_regist, buf_regist.length, serverAddr,
								Constant.ForwardPort);
						udpsocket.send(outPacket);
						hasRegist = true;
						registUser = user;
					}
					DatagramPacket outPacket = new DatagramPacket(buf_ping, buf_ping.length, serverAddr, Constant.ForwardPort);
					udpsocket.send(outPacket);
				} finally {
					app.getInstance().getMulticastlock().release();
				}
				if(isdebugprint){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String now = sdf.format(new Date());
					Log.i("UdpSendThread", now);
				}
			} else {
				// With no logged-in user, waits getKeyTime before checking again so the loop does
				// not spin.
				Thread.sleep(getKeyTime);
			}
			
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Blocks on receive into a 1024-byte buffer; DatagramSocket truncates longer datagrams to that
	 * size. The multicast lock is held only while waiting.
	 */
	private void recv() {
		try {
			if (udpsocket.isConnected()) {
				WifiManager.MulticastLock lock = app.getInstance().getMulticastlock();
				lock.acquire();
				byte[] inBuf = new byte[1024];
				DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);
				try {
					udpsocket.receive(inPacket);
				} finally {
					lock.release();
				}

				// 判断是从哪台电脑中接收到数据包
				if (inPacket.getAddress().equals(serverAddr)) {
					// Copies just the received length, so a 40-byte datagram gives a 40-byte array
					// rather than the whole 1024-byte buffer.
					receiveInfo = Arrays.copyOf(inPacket.getData(), inPacket.getLength());
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putByteArray("data", receiveInfo);
					msg.setData(bundle);
					// Sends the bytes under the key data, which UdpClientReceivehandler reads.
					// setUdpHandler must have been called first.
					udpRecvHandler.sendMessage(msg);
				} else {
					throw new IOException("未知名的报文");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when a user is logged in and has no key. It posts the Member/getMyKey parameters
	 * to the base URL and expects a JSON array whose first element is the string true and whose
	 * second element is the key.
	 */
	private void getTopkey() {
		//获取最新的登录用户
		BaseUser user = app.getInstance().getLoginuser();
		if(user!=null){
			if(user.getKey()==null||user.getKey().length()==0){
				try {
					BasicNameValuePair httpNvp1 = new BasicNameValuePair("xyjJspname", "Member");
					BasicNameValuePair httpNvp2 = new BasicNameValuePair("xyjid", "getMyKey");
					BasicNameValuePair httpNvp3 = new BasicNameValuePair("userid", user.getCuserid());
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(httpNvp1);
					params.add(httpNvp2);
					params.add(httpNvp3);
					String response= HttpProcessor.doHttpRequest(app.getInstance().getBASEURL(), params);
					JSONTokener jsonParser = new JSONTokener(response);
					JSONArray jsonResult;
					jsonResult = (JSONArray) jsonParser.nextValue();
					if (jsonResult.getString(0).equals("true")) {
						 user.setKey(jsonResult.getString(1));
						 hasKey = true;
					}else{
						// On any other reply this sleeps getKeyTime and the caller sleeps again,
						// so the retry comes about 6000 ms later.
						Thread.sleep(this.getKeyTime);
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/***
	 * 
	 * @param target
	 *            将要向那个用户id发送的id
	 * @param data
	 *            数据
	 * @param backid
	 *            回调id
	 * @return 是否已发送
	 */
	public boolean send(String target, String data, String backid) {
		// Returns true only when a user is logged in and the packet was sent. With no user, or on
		// any exception such as an encoding or send failure, it returns false.
		try {
			BaseUser user = app.getInstance().getLoginuser();
			if (user != null) {
				app.getInstance().getMulticastlock().acquire();
				try {
					// The message is a Gson-serialized map with type, from, to, data and custome
					// (carrying backid). It is encoded in GBK like the heartbeat packets.
					Map mapdata = new HashMap();
					mapdata.put("type", "forward");
					mapdata.put("from", user.getCuserid());
					mapdata.put("to", target);
					mapdata.put("data", data);
					mapdata.put("custome", backid);
					String dataString = new Gson().toJson(mapdata);
					byte[] buf_data = dataString.getBytes(encodetype);
					DatagramPacket outPacket = new DatagramPacket(buf_data, buf_data.length, serverAddr,
							Constant.ForwardPort);
					udpsocket.send(outPacket);
					if(isdebugprint){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String now = sdf.format(new Date());
						Log.i("sendData", now+"---"+"forward-" + user.getCuserid() + "-" + target +"_"+app.getInstance().getIMEI()+"_"+data);
					}
				} finally {
					app.getInstance().getMulticastlock().release();
				}
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Only clears flag. The heartbeat thread may still sleep up to 150 s, the receive thread stays
	 * in receive until a datagram arrives, and the socket remains open.
	 */
	public void close() {
		flag = false;
	}
}
