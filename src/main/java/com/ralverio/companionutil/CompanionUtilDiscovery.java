/*
 * Finds hosts on the local network by broadcasting a fixed UDP datagram to port 987 once per
 * second and parsing the text replies line by line. startDiscovery resolves a broadcast address,
 * opens one socket and starts a send thread and a receive thread. They share the socket, the
 * volatile stopped flag and two concurrent maps keyed by the encrypted, Base64-encoded host-id:
 * remaining lifetime in send rounds, and server data. The receive thread adds servers or refreshes
 * them and reports changes through the callback; the send thread counts lifetimes down and deletes
 * expired servers. The callback must be set before startDiscovery, because broadcast lookup and
 * both threads call it.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOSTサーバ検索＆待ち受け
 * 
 */
public class CompanionUtilDiscovery {
	/**
	 * Lifetimes count send rounds of about one second each, so a host in wakeup mode stays listed
	 * about 180 seconds without replies, and about 10 seconds otherwise.
	 */
	private static final int WAKEUP_TTL = 180;
	private static final int SEARCH_TTL = 10;
	
	/**
	 * パケット待ち受けポート
	 */
	private static final int SEARCH_PORT = 987;

	private static final int MILLIS_PER_SECOND = 1000;
	/**
	 * Used for any search mode value that getTtl does not recognise.
	 */
	private static final int DEFAULT_TTL = 10;

	/**
	 * UDP Receive bufferサイズ
	 */
	private static final int BUFFER_SIZE = 1024;

	private int searchMode = MODE_DISCOVERY;
	private ICompanionUtilDiscoveryCallback callback;
	// use volatile both SendThread and ReceiveThread.
	private volatile boolean stopped = false;
	private DatagramSocket socket = null;
	private ReceiveThread receiveThread = null;
	private SendThread sendThread = null;
	/**
	 * When set together with a non-empty broadcastAddressText, that text replaces the detected
	 * broadcast address.
	 */
	private boolean emulator = false;
	/**
	 * A substring that a reply's host name must contain, or null to accept every host.
	 */
	private String filter = null;
	private InetAddress broadcastAddress = null;

	/**
	 * Accepts title ids; a reply's running title is matched against these by findSearchTarget.
	 */
	private List<String> searchTargets = null;
	
    /**
     * Broadcasts the request, waits one second, then ages every lifetime by one and removes hosts
     * whose lifetime reached zero.
     */
    final class SendThread extends Thread {
        private CompanionUtilDiscovery discovery = CompanionUtilDiscovery.this;
		@Override
		public final void run() {
			try {
				// A fixed request payload, sent unchanged every round.
				final byte[] sendMessage = { (byte) 0x53, (byte) 0x52, (byte) 0x43, (byte) 0x48, (byte) 0x20,
						(byte) 0x2a, (byte) 0x20, (byte) 0x48, (byte) 0x54, (byte) 0x54, (byte) 0x50, (byte) 0x2f,
						(byte) 0x31, (byte) 0x2e, (byte) 0x31, (byte) 0x0a, (byte) 0x64, (byte) 0x65, (byte) 0x76,
						(byte) 0x69, (byte) 0x63, (byte) 0x65, (byte) 0x2d, (byte) 0x64, (byte) 0x69, (byte) 0x73,
						(byte) 0x63, (byte) 0x6f, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x79, (byte) 0x2d,
						(byte) 0x70, (byte) 0x72, (byte) 0x6f, (byte) 0x74, (byte) 0x6f, (byte) 0x63, (byte) 0x6f,
						(byte) 0x6c, (byte) 0x2d, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x73, (byte) 0x69,
						(byte) 0x6f, (byte) 0x6e, (byte) 0x3a, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x32,
						(byte) 0x30, (byte) 0x30, (byte) 0x32, (byte) 0x30, (byte) 0x0a };

				// broadcastAddress is non-null here because startDiscovery only starts the threads
				// after updateBroadcastAddress succeeds.
				CipherDataInputStream.logDebug("UDP Broadcast = " + discovery.broadcastAddress.getHostAddress());
				final DatagramPacket discoveryPacket = new DatagramPacket(sendMessage, sendMessage.length,
						discovery.broadcastAddress, SEARCH_PORT);

				while (!discovery.stopped) {
					// broadcast search packet; a failed send, e.g. while Wi-Fi is briefly down, is
					// tried again next round, and the countdown below goes on
					try {
						discovery.socket.send(discoveryPacket);
						CipherDataInputStream.logDebug("Send Search");
					} catch (IOException e) {
						CipherDataInputStream.logDebug("Send Search Exception[" + String.valueOf(e.getClass()) + "]");
					}
					// delete expired servers
					final List<String> deleteList = new ArrayList<String>();
					// The interrupt from stopDiscovery makes this sleep throw, and the outer catch
					// ends the thread.
					this.sleep(MILLIS_PER_SECOND);
					for (Map.Entry<String, Integer> entry : discovery.ttlByServerId.entrySet()) {
						// カウントダウン
						int ttl = entry.getValue() - 1;
						// Example: a new host gets 10; after nine rounds it holds 1, and on the
						// tenth round 1 - 1 = 0 puts it on the delete list, unless a reply reset
						// the value first.
						if (ttl <= 0) {
							deleteList.add(entry.getKey());
						} else {
							// only if no reply has reset it meanwhile
							discovery.ttlByServerId.replace(entry.getKey(), entry.getValue(), ttl);
						}
					}
					// The callback receives the server data before both map entries are removed.
					for (final String id : deleteList) {
						discovery.callback.deleteServer(discovery.mServerDataMap.get(id));
						discovery.ttlByServerId.remove(id);
						discovery.mServerDataMap.remove(id);
						CipherDataInputStream.logVerbose("UdpSendThread del[" + id + "]");
					}
				}
			} catch (Exception e) {
				// Any exception, including a failing callback or the interrupt, ends the loop and
				// the thread.
				CipherDataInputStream.logDebug("UdpSendThread Exception[" + String.valueOf(e.getClass()) + "]");
			}
		}
	}

	private final ConcurrentHashMap<String, Integer> ttlByServerId = new ConcurrentHashMap<String, Integer>();
	private final ConcurrentHashMap<String, CompanionUtilServerData> mServerDataMap = new ConcurrentHashMap<String, CompanionUtilServerData>();
	private long searchStartTime = 0;
	
    final class ReceiveThread extends Thread {
    	private CompanionUtilDiscovery discovery = CompanionUtilDiscovery.this;
		@Override
		public final void run() {
			// Datagrams longer than 1024 bytes are cut to the buffer size.
			final byte[] buffer = new byte[BUFFER_SIZE];
			final DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
			while (!discovery.stopped) {
				try {
					// setData also resets the packet length to the whole buffer, so a short
					// earlier reply does not cap the next one.
					receivePacket.setData(buffer);
					// Blocks for up to the 2000 ms socket timeout. The timeout, or closing the
					// socket in stopDiscovery, throws into the outer catch, and then the loop
					// checks stopped again.
					discovery.socket.receive(receivePacket);
					if(CompanionUtilDebugManager.getInstance().isLoggable(Log.VERBOSE)){
						byte[] data=receivePacket.getData();
						int len=receivePacket.getLength();
						CipherDataInputStream.logVerbose("packetLength:"+len);
						for(int i=0;i<len;i++){
							System.out.print(String.format(Locale.ENGLISH, "%02x ", data[i]));
							if(i%8==7){
								CipherDataInputStream.logVerbose("");
							}
						}
						CipherDataInputStream.logVerbose("");
						CipherDataInputStream.logVerbose("----------------------------");
					}
					long currentTime = System.currentTimeMillis();
					final String ipAddress = receivePacket.getAddress().getHostAddress();
					// Only the received length is decoded, not the stale bytes after it.
					String recvMsg = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
					CipherDataInputStream.logVerbose(recvMsg);
					String hostName = discovery.searchItem(recvMsg, "host-name:");
					String hostId = discovery.searchItem(recvMsg, "host-id:");
					try{
						// Turns the host-id into a stable map key: a fixed key and IV make the
						// same id always give the same ciphertext. If encryption fails, the plain
						// id is kept.
						byte[] encrypt= encrypt(hostId.getBytes("UTF-8"));
						hostId=Base64.encodeToString(encrypt,Base64.NO_WRAP);
					}catch(Exception e){
						CipherDataInputStream.logError("encrypt error "+e.getClass().getSimpleName()+":"+e.getMessage());
					}
					// A missing or non-numeric port field makes parseInt throw, so the outer catch
					// drops the whole reply.
					int requestPort = Integer.parseInt(discovery.searchItem(recvMsg,"host-request-port:"));
					String runningAppName = discovery.searchItem(recvMsg, "running-app-name:");
					String runningAppTitleId = discovery.searchItem(recvMsg, "running-app-titleid:");
					String connNpTitleId = discovery.findSearchTarget(runningAppTitleId);
					int status = discovery.getStatus(recvMsg);
					String systemVer = discovery.searchItem(recvMsg, "system-version:");
					// Only drops replies that have a host name lacking the filter text; replies
					// without a host name pass.
					if ((discovery.filter != null) && (hostName != null) && (!hostName.contains(discovery.filter))) {
						CipherDataInputStream.logDebug("ignore:"+hostName);
						continue;
					}
					// For a new host, addServer is called before its lifetime and data are stored.
					if (!discovery.mServerDataMap.containsKey(hostId)) {
						// server not registered yet. add
						CompanionUtilServerData serverData = new CompanionUtilServerData(hostId, hostName, ipAddress, requestPort,
								status);
						serverData.setRunningAppName(runningAppName);
						serverData.setConnectableGameNpTitleId(connNpTitleId);
 						serverData.setSystemVersion(systemVer);
 						discovery.callback.addServer(serverData);
						// ttlとサーバ情報を登録
						discovery.putTtl(hostId, discovery.getTtl());
 						discovery.putServerData(hostId, serverData);
					} else {
						// ttlをリセット
						discovery.ttlByServerId.put(hostId, discovery.getTtl());
						
 						// Status/実行タイトルに更新があれば、更新通知
 						CompanionUtilServerData serverData = discovery.mServerDataMap.get(hostId);
 						// The old values are read before the setters below overwrite them.
 						boolean isUpdated = false;
 						String oldRunningAppName = serverData.getRunningAppName();
 						String oldConnNpTitleId = serverData.getConnectableGameNpTitleId();
 						// システムバージョンの更新
 						serverData.setRunningAppName(runningAppName);
 						serverData.setConnectableGameNpTitleId(connNpTitleId);
 						serverData.setSystemVersion(systemVer);
 						// A status change counts as an update. Otherwise an update is a changed
 						// running app name or connectable title, including null versus non-null.
 						// In wakeup mode, a standby host also counts as changed on every reply
 						// once 30 seconds have passed since the wakeup start: set at 0 ms, a reply
 						// at 31000 ms triggers changeServer. A system version change alone
 						// triggers nothing.
 						if (serverData.getStatus() != status) {
 							serverData.setStatus(status);
 							// ステータスが更新された場合、更新あり
 							isUpdated = true;
 						} else if (((oldRunningAppName != null && runningAppName != null) && !oldRunningAppName.equals(runningAppName))
 								|| ((oldRunningAppName != null && runningAppName == null) || (oldRunningAppName == null && runningAppName != null))
 								|| ((oldConnNpTitleId != null && connNpTitleId != null) && !oldConnNpTitleId.equals(connNpTitleId))
 								|| ((oldConnNpTitleId != null && connNpTitleId == null) || (oldConnNpTitleId == null && connNpTitleId != null))
 								// 待機中かつWakeupモードで、検索開始から30秒以上経過していれば更新有りとする
 								|| (serverData.getStatus() == STATUS_STANDBY && discovery.searchMode == MODE_WAKEUP
 										&& (currentTime - discovery.searchStartTime) >= (30 * MILLIS_PER_SECOND))) {
 							// 実行タイトル/接続可能タイトルが更新された場合、更新あり
 							isUpdated = true;
 						}
 						if (isUpdated) {
 							discovery.callback.changeServer(serverData);
 						}
					}
				} catch (final Exception e) {
					CipherDataInputStream.logDebug("UdpReceiveThread Exception[" + String.valueOf(e.getClass()) + "]");
				}
			}
		}
	}

	/**
	 * Must be called before startDiscovery; the callback is used without a null check.
	 */
	void setCallback(final ICompanionUtilDiscoveryCallback listener) {
		callback = listener;
	}

	private String broadcastAddressText;
	
	CompanionUtilDiscovery(final boolean isEmulator, final String broadcastAddress) {
		emulator = isEmulator;
        broadcastAddressText = broadcastAddress;
		CipherDataInputStream.logVerbose("######### isEmulator " + emulator);
		CipherDataInputStream.logVerbose("######### broadcastAddress " + broadcastAddress);
	}

	/**
	 * The callback's Wi-Fi value may be "ip,broadcast": the part after the comma is the first
	 * candidate, and the part before it selects an interface. Each interface with a broadcast
	 * address (the last non-null one in its list) replaces the candidate when it has a
	 * non-loopback IPv4 address equal to the Wi-Fi ip, or any such address when no ip is known.
	 * The last match wins, and the emulator override comes after all of these. Returns false when
	 * nothing is found or a name lookup fails.
	 */
	private boolean updateBroadcastAddress() {
		CipherDataInputStream.logVerbose("---getBroadCastAddress start----------------------");
		try {
			final String wifiAddress = callback.getWifiIpAddress();
			String wifiBroadCastAddress = null;
			String addr = wifiAddress;
			
			if (wifiAddress != null && wifiAddress.contains(",")) {
				final String[] wifiAddresses = wifiAddress.split(",");
				addr = wifiAddresses[0];
				wifiBroadCastAddress = wifiAddresses[1];
			}
			CipherDataInputStream.logDebug("wifiIpAddress = " + addr + ", wifiBroadcast=" + wifiBroadCastAddress);

			broadcastAddress = null;
			if (wifiBroadCastAddress != null) {
				broadcastAddress = InetAddress.getByName(wifiBroadCastAddress);
			}
			Enumeration<NetworkInterface> interfaces = null;
			try {
				// If enumeration fails, only the broadcast from the Wi-Fi value can be used.
				interfaces = NetworkInterface.getNetworkInterfaces();
			}
			catch (SocketException e) {
				if(wifiBroadCastAddress != null){
					CipherDataInputStream.logInfo("Android Issue 34022, use wifiBroadCastAddress");
				}
				else {
					CipherDataInputStream.logError("Android Issue 34022, No wifiBroadCastAddress");					
				}
			}
			
			if (interfaces != null) {
			while (interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				final Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

				List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
				InetAddress broadcast = null;
				for(int i = 0; i < list.size(); i++) {
					if (list.get(i).getBroadcast() != null) {
						broadcast = list.get(i).getBroadcast();
					}
				}
				
				if(broadcast == null)
				{
					CipherDataInputStream.logDebug(networkInterface.getDisplayName() + " Broadcast:null");
					continue;
				}
				
				while (inetAddresses.hasMoreElements()) {
					final InetAddress address = inetAddresses.nextElement();
					if (address instanceof Inet4Address) {
						final String addressStr = address.getHostAddress();
						CipherDataInputStream.logVerbose(networkInterface.getDisplayName() + " Broadcast:"+broadcast.getHostAddress() + " addr:" + addressStr);
						if (("127.0.0.1".equals(addressStr))) {
							continue;
						}
						if (null == addr || addr.equals(addressStr)) {
							broadcastAddress = broadcast;
						}
					}
				}
			}
			}

			if (emulator && broadcastAddressText != null && !broadcastAddressText.equals("")) {
				broadcastAddress = InetAddress.getByName(broadcastAddressText);
			}

			if (broadcastAddress == null) {
				CipherDataInputStream.logError("Can not find BroadCastAddress");
				return false;
			}
		} catch (UnknownHostException e) {
			CipherDataInputStream.logError("UnknownHostException : BroadCastAddress getByName");
			return false;
		}
		CipherDataInputStream.logVerbose("---getBroadCastAddress end------------------------");
		return true;
	}

	/**
	 * AES in CBC mode with PKCS5 padding, using a key and IV built from the UTF-8 bytes of
	 * constant strings. Padding always adds 1 to 16 bytes, so a 20-byte id becomes 32 bytes, which
	 * is 44 Base64 characters.
	 */
	@SuppressLint({ "GetInstance", "TrulyRandom" })
	private static byte[] encrypt(byte[] src) throws Exception {
		// Cipher暗号化鍵と初期化ベクトル
		final String cipherKey = "YOUR_AES_KEY_16B";
		final String cipherInitialVector = "YOUR_AES_IV_16BY";
		// 暗号化鍵、初期化ベクトル生成
		final SecretKeySpec key   = new SecretKeySpec(cipherKey.getBytes("UTF-8"), "AES");
		final IvParameterSpec iv = new IvParameterSpec(cipherInitialVector.getBytes("UTF-8"));
		// 暗号化
		final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		return cipher.doFinal(src);
	}
	
	/**
	 * Returns the lifetime for the current mode, given to new hosts, to hosts that reply again and
	 * to every host on a mode change.
	 */
	private int getTtl() {
		switch (searchMode) {
		case MODE_WAKEUP:
			return WAKEUP_TTL;
		case MODE_DISCOVERY:
		case MODE_LAUNCH:
			return SEARCH_TTL;
		default:
			break;
		}
		return DEFAULT_TTL;
	}

	/**
	 * Compares the first 9 characters of the title id as a prefix of each target and returns the
	 * first match. For example, "ABCD12345_00" matches a target "ABCD12345_01". Ids shorter than 9
	 * characters, or a null list, give null.
	 */
	private String findSearchTarget(String titleId) {
		if (searchTargets != null && titleId != null && titleId.length() >= 9) {
			for (int i=0;i<searchTargets.size();i++) {
				String searchTarget = searchTargets.get(i);
				if (searchTarget.startsWith(titleId.substring(0, 9))) {
					return searchTarget;
				}
			}
		}
		// 見つからない
		return null;
	}
	/**
	 * Reads the rest of the line after "HTTP/1.1" and checks "200", then "620", then "OK". A reply
	 * with that line ending in " 620 Server Standby" maps to standby. A missing line makes trim
	 * throw, and the receive thread drops the reply.
	 */
	int getStatus(final String recvMessage) {
		int status = STATUS_UNKNOWN;
		final String searchItem = searchItem(recvMessage, "HTTP/1.1").trim();
		if (searchItem.contains("200")) {
			status = STATUS_RUNNING;
		} else if (searchItem.contains("620")) {
			status = STATUS_STANDBY;
		} else if (searchItem.contains("OK")) {
			status = STATUS_RUNNING;
		}
		return status;
	}

	/**
	 * 
	 * @return true:検索中 false:停止中
	 */
	synchronized boolean isDiscovery() {
		// The socket is non-null from a successful start until stopDiscovery finishes.
		return !(socket == null);
	}
	
	/**
	 * Returns the text after the first occurrence of the pattern, up to the line end. For example,
	 * "host-name:Foo\n" gives "Foo". If a carriage return occurs anywhere after the pattern, the
	 * cut is at the first one instead of the newline. The result is null when the pattern is
	 * absent or no line end follows it.
	 */
	String searchItem(final String message, final String pattern) {
		String ret = null;
		if (message.contains(pattern)) {
			final String cutFront = message.substring(message.indexOf(pattern) + pattern.length());
			if (cutFront.indexOf('\n') >= 0) {
				ret = cutFront.substring(0, cutFront.indexOf('\n'));
			}
			if (cutFront.indexOf('\r') >= 0) {
				ret = cutFront.substring(0, cutFront.indexOf('\r'));
			}
		}
		return ret;
	}
	/**
	 * 
	 * @param value
	 *            フィルタ値
	 */
	void setFilter(final String value) {
		// An empty string turns filtering off, just as null does.
		if ((value == null) || (value.isEmpty())) {
			filter = null;
		} else {
			filter = value;
		}
	}

	/**
	 * 
	 * @param value
	 *            Search mode
	 */
	void setSearchMode(final int value) {

		// Gives every known host the new mode's full lifetime; entering wakeup also restarts the
		// 30-second clock used by the receive thread.
		searchMode = value;

		for (Map.Entry<String, Integer> entry : ttlByServerId.entrySet()) {
			ttlByServerId.put(entry.getKey(), getTtl());
		}

		if (searchMode == MODE_WAKEUP) {
			searchStartTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * 検索開始
	 */
	synchronized boolean startDiscovery() {
		return startDiscovery(null);
	}
		
	/**
	 * 検索開始
	 * @param family_title_ids 接続可能なタイトルIDのリスト
	 */
	synchronized boolean startDiscovery(List<String> family_title_ids) {
		CipherDataInputStream.logDebug("startDiscovery called");

		// 既に検索中の場合は、処理しない。
		if (socket != null) {
            CipherDataInputStream.logError("startDiscovery called twice");
			return false;
		}

		// Fails without opening a socket or touching the maps if no broadcast address can be
		// found.
		if (!updateBroadcastAddress()) {
			CipherDataInputStream.logWarn("Can not get BroadCastAddress");
			return false;
		}

		// 検索スレッド起動時系を取得
		searchStartTime = System.currentTimeMillis();

		// 検索モードを初期化
		ttlByServerId.clear();
		// Both maps and the mode are reset so each search starts empty; hosts dropped here get no
		// deleteServer call.
		mServerDataMap.clear();
		searchMode = MODE_DISCOVERY;

		try {
			socket = new DatagramSocket();
			// The timeout lets a blocked receive wake up regularly to see the stopped flag.
			socket.setSoTimeout(2000);
			socket.setBroadcast(true);
		} catch (final SocketException e) {
            CipherDataInputStream.logError("startDiscovery Exception[" + String.valueOf(e.getClass()) + "]");
			socket = null;
			return false;
		}
		
		if (family_title_ids == null){
			searchTargets = null;
		} else {
			// Copied, so later changes to the caller's list do not affect matching.
			searchTargets = new ArrayList<String>(family_title_ids);
		}

		sendThread = new SendThread();
		receiveThread = new ReceiveThread();
		// Cleared before the threads start; otherwise their loops would exit at once after an
		// earlier stop.
		stopped = false;

		sendThread.start();
		receiveThread.start();

		return true;
	}
    
    synchronized void stopDiscovery() {
        CipherDataInputStream.logDebug("stopDiscovery called");

        if (stopped) {
            CipherDataInputStream.logDebug("stopDiscovery called twice (but no problem)");
            return;
        }
        // The flag is set first. The interrupt then breaks the sender's sleep, and closing the
        // socket unblocks the receiver.
        stopped = true;
        if (sendThread != null) {
            sendThread.interrupt();
        }
		if (receiveThread != null) {
            receiveThread.interrupt();
        }
        if (socket != null) {
            socket.close();
        }
		
		// Waits until both threads have exited, so neither uses the socket or callback after this
		// returns.
		try {
			if (sendThread != null) {
				sendThread.join();
			}
			if (receiveThread != null) {
				receiveThread.join();
			}
		} catch (final InterruptedException e) {
			// Nop.
		}
		// Clearing the socket makes isDiscovery report stopped and lets startDiscovery run again.
		socket = null;
	}

    private void putServerData(String serverId, final CompanionUtilServerData serverData) {
		mServerDataMap.put(serverId, serverData);
	}

	private void putTtl(String serverId, final Integer ttl) {
		ttlByServerId.put(serverId, ttl);
	}

	/**
	 * Search modes; each chooses a host lifetime through getTtl.
	 */
	static final int MODE_DISCOVERY = 0;
	static final int MODE_WAKEUP = 1;
	static final int MODE_LAUNCH = 2;

	/**
	 * Host states derived from the reply's status line by getStatus.
	 */
	static final int STATUS_UNKNOWN = 0;
	static final int STATUS_RUNNING = 1;
	static final int STATUS_STANDBY = 2;

}
