/*
 * Drives client-side login and logout as a state machine over the inherited state field. It has
 * two entry points: handleCommand for app requests and socket events, and handlePacket for server
 * packets. Start login sends the current seed and version; the server hello replaces the seed, the
 * client key goes out RSA-encrypted, seed and key are installed as packetSender's read and write
 * keys, encryption is switched on and a login request follows. Login and logout results are passed
 * to callbackDispatcher. The other handlers in the shared handlers list are enabled by a login
 * result and disabled by bye.
 */
package com.ralverio.companionutil;

import android.annotation.SuppressLint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Runs the login handshake: client hello, server hello, encrypted client key, login request, login
 * result, and later logout. state moves 0 → 1 → 2 → 3, then 4 → 5 on logout; 0 is STATE_IDLE.
 */
public final class LoginProcessor extends CompanionUtilHandler {

	/**
	 * Left at the default 0.
	 */
	private static int STATE_IDLE;
	/**
	 * The states are plain static ints compared with == against the inherited state field.
	 * STATE_LOGGED_IN is entered even when the login result reports a failure.
	 */
	private static int STATE_HELLO_SENT = 0x00000001;
	private static int STATE_LOGIN_SENT = 0x00000002;
	private static int STATE_LOGGED_IN = 0x00000003;
	private static int STATE_LOGOUT_SENT = 0x00000004;
	private static int STATE_LOGOUT_DONE = 0x00000005;
	private static final int PROTOCOL_VERSION_MAJOR = 2;
	private static final int PROTOCOL_VERSION_MINOR = 0;

	/**
	 * X.509 DER-encoded RSA public key of the console (the stand-in in stubs/console holds its private half).
	 */
	private static final byte[] rsaPublicKey = {
			48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3,
			-126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -33, 76, 99, -79, 95, -43, -36,
			11, 42, 96, -79, -19, -44, -90, 40, -50, 90, -41, 23, -57, -64, 52, -103, -29, -61, -55, -23,
			-83, -30, 15, -84, 55, -87, -61, -13, -77, -115, -112, -37, -63, 104, -116, -92, -120, 25, -65, -107,
			-65, 109, -81, 21, -72, 13, -12, 111, 20, -56, 41, -109, -115, -94, -17, -66, 67, -63, -55, -15,
			12, -27, 69, -10, 108, 52, 52, -53, 95, 69, -33, 87, 124, 27, -124, 101, 112, 15, 107, 78,
			-89, 97, 119, -106, -37, 76, 96, 115, -98, -92, 5, -122, 94, 32, -12, -35, -2, -120, 83, -77,
			-2, -41, -19, 13, -32, 30, -117, 101, 112, -32, 115, -26, 8, -27, 60, 116, 118, 69, -77, -102,
			79, -19, 39, 51, -82, -124, -13, 32, -25, -49, -89, 53, 31, -60, 117, 19, 84, -89, -128, 96,
			-62, -127, -111, 111, 93, 101, -70, 43, 42, -121, 93, -106, 53, 101, -20, 88, 109, -50, 38, -62,
			-100, -119, -110, -90, -4, 82, 64, -98, 117, 72, -41, 103, 41, -56, 60, -128, -115, -3, -1, 75,
			-40, 44, -1, 19, -56, -36, 70, 115, -100, 69, -99, 97, 69, -23, 110, 22, 1, 117, -120, 1,
			-2, 42, 99, 74, -66, -3, 127, 66, -83, -80, -6, -66, 116, -5, 80, 127, -82, 56, -96, -89,
			68, 32, -41, 65, -126, 7, 110, -104, -63, 109, 5, 4, 11, -93, 110, -41, -95, 104, 65, 18,
			28, 117, -103, -111, 57, 32, 113, -38, -41, 2, 3, 1, 0, 1,
	};

	/**
	 * Protocol version put into the client hello. Command 302 replaces it in any state, and it is
	 * read only when command 300 builds the hello, so a change takes effect at the next login.
	 */
	private int version = 0x00020000;

	/**
	 * Filled with the server's 16 bytes when a server hello arrives, then echoed in the
	 * encrypted-key packet and given with clientRandomKey to both key setters. Nothing clears it,
	 * so a later client hello from this object carries the seed of the previous handshake.
	 */
	private final byte[] seed = new byte[16];

	/**
	 * Client half of the key material, filled once in the constructor; every handshake run by this
	 * object encrypts and installs this same value.
	 */
	private final byte[] clientRandomKey = new byte[16];

	/**
	 * コンストラクタ
	 */
	LoginProcessor() {
		// If CompanionUtilRandom.randomBytes throws, SecureRandom fills this preallocated 16-byte
		// array instead; on success the returned array replaces it.
		byte[] randombytes = new byte[16];
		try {
			randombytes = CompanionUtilRandom.randomBytes(16);
		} catch (Exception e) {
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(randombytes);

		}
		System.arraycopy(randombytes, 0, clientRandomKey, 0, randombytes.length);
	}

	/**
	 * RSA公開鍵暗号 RSA/ECB/OAEPPadding
	 */
	@SuppressLint({ "GetInstance", "TrulyRandom" })
	private static byte[] encryptWithRsa(byte[] input)
			throws InvalidKeySpecException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {

		// The public key is rebuilt from the DER bytes on each call, and any failure is thrown to
		// the caller, which turns it into a 2051 login result.
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(rsaPublicKey));
		Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
		cipher.init(Cipher.ENCRYPT_MODE, pub);

		return cipher.doFinal(input);
	}

	/**
	 * client乱数生成
	 */
	private void initClientRandomKey() {
		byte[] randombytes = new byte[16];
		try {
			randombytes = CompanionUtilRandom.randomBytes(16);
		} catch (Exception e) {
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(randombytes);
		}

		/**
		 * we have to check randombytes.length!!
		 */
		System.arraycopy(randombytes, 0, clientRandomKey, 0, randombytes.length);
	}

	/**
	 * Failures are reported as result code 2051 through callbackDispatcher, except when the send
	 * in resend login or logout returns 0 or less: those return quietly with state at
	 * STATE_LOGGED_IN.
	 */
	@Override
	final void handleCommand(int command, Object info) {
		CompanionUtilStoreAccount account;
		CompanionUtilStoreApplicationInfo appInfo;

		switch (command) {
		case 300: // start login

			// Start login is ignored in every state but idle, so a second start during a handshake
			// does nothing.
			if (state != STATE_IDLE) {
				break;
			}

			try {
				ByteBuffer buf = ByteBuffer.allocate(16);

				buf.put(seed);
				// clear() sets position 0 and limit 16, so the hello packet reads the seed bytes
				// just written from the start.
				buf.clear();

				CompanionUtilPacketCHello chello = new CompanionUtilPacketCHello(
						version, buf);

				int send = packetSender.send(chello.getByte());
				// Throughout these processors a send result of 0 or less is treated as a failed
				// send.
				if (send <= 0) {
					callbackDispatcher
							.loginResultCallback(new CompanionUtilPacketLoginResult(
									2051, 0));
					state = STATE_IDLE;
					break;
				}
				CipherDataInputStream.logInfo("packetCHello send");
				state = STATE_HELLO_SENT;

			} catch (CompanionUtilPacketCreateException e) {
				CipherDataInputStream
						.logError("ProcLogin COMMAND_START_LOGIN exception");
			}
			break;

		case 302: // set protocol version

			// The cast unboxes info, so it must be a non-null Integer; no state check is made.
			version = (Integer) info;

			CipherDataInputStream.logInfo("ProcLogin COMMAND_SET_VERSION:"
					+ version);

			break;

		case 303: // resend login request

			if (state != STATE_LOGGED_IN) {
				break;
			}

			appInfo = CompanionUtilStoreApplicationInfo.getInstance();
			account = CompanionUtilStoreAccount.getInstance();

			// Shift binds tighter than &, so this picks bit 4 of the info value: for getInfo() =
			// 0x12, 0x12 >>> 4 = 1 and 1 & 1 = 1, so getAccountId is used; for 0x0F the bit is 0
			// and getmAccountId is used.
			long accountIdBit = 1 & appInfo.getInfo() >>> 4;
			String accountId;

			if (accountIdBit > 0) {
				accountId = account.getAccountId();
			} else {
				accountId = account.getmAccountId();
			}

			try {
				CompanionUtilPacketLoginRequest loginRequest = new CompanionUtilPacketLoginRequest(
						appInfo.getInfo(), accountId, appInfo.getName(),
						appInfo.getOsVersion(), appInfo.getModelName(),
						account.getPassCode(), account.getPinCode());

				// Back to STATE_LOGIN_SENT before the send, so the next login result packet is
				// accepted even when it arrives before send returns. On send failure, state goes
				// back to STATE_LOGGED_IN and no callback is made.
				state = STATE_LOGIN_SENT;
				int sendLogin = packetSender.send(loginRequest.getByte());
				if (sendLogin <= 0) {
					state = STATE_LOGGED_IN;
					break;
				}
				CipherDataInputStream
						.logInfo("packetLoginRequest send (retry)");

			} catch (CompanionUtilPacketCreateException e) {

				CipherDataInputStream.logWarn(String.valueOf(e.getClass())
						+ ":" + e.getMessage());

				callbackDispatcher
						.loginResultCallback(new CompanionUtilPacketLoginResult(
								2051, 0));
				// Unlike a failed send, a packet build failure reports 2051 and drops back to
				// idle.
				state = STATE_IDLE;
			}
			break;

		case 304: // logout

			// Logout outside STATE_LOGGED_IN gets an immediate 2051 logout result and leaves state
			// unchanged.
			if (state != STATE_LOGGED_IN) {
				callbackDispatcher
						.logoutResultCallback(new CompanionUtilPacketLogoutResult(
								2051));
				break;
			}

			CompanionUtilPacketLogoutRequest logoutRequest = new CompanionUtilPacketLogoutRequest();

			int sendLogout = packetSender.send(logoutRequest.getByte());
			if (sendLogout <= 0) {
				break;
			}
			// handlePacket accepts a logout result only in STATE_LOGOUT_SENT, which is set here
			// only after the send reports success.
			state = STATE_LOGOUT_SENT;

			break;

		case -2: // socket closed

			// A closed socket fails only a pending hello, login or logout; STATE_LOGGED_IN and
			// STATE_LOGOUT_DONE are left as they are.
			if (state == STATE_HELLO_SENT || state == STATE_LOGIN_SENT) {

				callbackDispatcher
						.loginResultCallback(new CompanionUtilPacketLoginResult(
								2051, 0));
				state = STATE_IDLE;
			} else if (state == STATE_LOGOUT_SENT) {

				callbackDispatcher
						.logoutResultCallback(new CompanionUtilPacketLogoutResult(
								2051));
				state = STATE_IDLE;
			}

			break;

		case 301: // bye

			if (state == STATE_IDLE) {

				break;
			}

			CipherDataInputStream.logInfo("COMMAND_BYE:" + state);

			CompanionUtilPacketBye bye = new CompanionUtilPacketBye();

			// The result of this send is not checked; state is reset below either way.
			packetSender.send(bye.getByte());
			CipherDataInputStream.logInfo("packetBye send");

			// Command -1 goes to every other handler in the shared list; each processor here
			// responds by setting its state to -1.
			for (CompanionUtilHandler handler : handlers) {
				if (handler != this)
					handler.handleCommand(-1, null);
			}

			state = STATE_IDLE;
			break;
		}

		return;
	}

	/**
	 * Dispatches on packet ID; each case acts only in the one state that expects that packet and
	 * otherwise drops it without logging.
	 */
	@Override
	final void handlePacket(CompanionUtilPacket packet) {
		CompanionUtilPacketSHello shello;
		CompanionUtilPacketLoginResult loginResult;
		CompanionUtilPacketLogoutResult logoutResult;
		CompanionUtilStoreApplicationInfo info;
		CompanionUtilStoreAccount account;

		try {

			switch (packet.getID()) {

			case 1868784496: // server hello

				if (state != STATE_HELLO_SENT) {

					break;
				}

				shello = (CompanionUtilPacketSHello) packet;

				int result = shello.getResult();
				// A non-zero hello result is passed on as the login result itself, and the session
				// is closed through packetSender on the calling thread.
				if (result != 0) {

					CipherDataInputStream.logError("shello error: " + result);
					state = STATE_IDLE;
					callbackDispatcher
							.loginResultCallback(new CompanionUtilPacketLoginResult(
									result, 0));
					packetSender.closeSession(Thread.currentThread());
					break;
				}

				ByteBuffer buf = shello.getSeed();
				// Copies 16 bytes starting at the hello buffer's current position; ByteBuffer.get
				// throws BufferUnderflowException if fewer remain.
				buf.get(seed);

				byte[] encryptedKey = new byte[16];
				try {
					encryptedKey = encryptWithRsa(clientRandomKey);
				} catch (Exception e) {
					CipherDataInputStream
							.logError(String.valueOf(e.getClass()) + ":"
									+ e.getMessage());

					callbackDispatcher
							.loginResultCallback(new CompanionUtilPacketLoginResult(
									2051, 0));
					state = STATE_IDLE;

					break;
				}

				// Sized from encryptedKey.length because the RSA output length follows the key, not
				// the 16-byte input.
				ByteBuffer keyBuffer = ByteBuffer.allocate(encryptedKey.length);
				keyBuffer.put(encryptedKey);
				// clear() rewinds to position 0 so the packet reads the whole encrypted key;
				// seedBuffer below is prepared the same way.
				keyBuffer.clear();

				ByteBuffer seedBuffer = ByteBuffer.allocate(16);
				seedBuffer.put(seed);
				seedBuffer.clear();

				PacketLoginEncrypted packetLoginEncrypted = new PacketLoginEncrypted(
						keyBuffer, seedBuffer);

				int sendEncrypted = packetSender.send(packetLoginEncrypted
						.getByte());
				if (sendEncrypted <= 0) {
					callbackDispatcher
							.loginResultCallback(new CompanionUtilPacketLoginResult(
									2051, 0));
					state = STATE_IDLE;
					break;
				}

				// Keys and encrypt mode are set only after the encrypted-key packet has been sent
				// and before the login request is sent.
				packetSender.setWriteKeys(seed, clientRandomKey);
				packetSender.setReadKeys(seed, clientRandomKey);
				packetSender.setEncryptMode(true);

				// Only the first ServerStatusProcessor in the list is enabled at this point; the
				// other handlers are enabled when the login result arrives.
				for (CompanionUtilHandler handler : handlers) {
					if (handler instanceof ServerStatusProcessor) {
						handler.handleCommand(0, null);
						break;
					}
				}

				account = CompanionUtilStoreAccount.getInstance();
				info = CompanionUtilStoreApplicationInfo.getInstance();

				// Same bit-4 choice of account ID as in resend login.
				long accountIdBit = 0x00000001 & info.getInfo() >>> 0x00000004;
				String accountId;
				if (accountIdBit > 0x00000000) {

					accountId = account.getAccountId();
				} else {

					accountId = account.getmAccountId();
				}

				CompanionUtilPacketLoginRequest loginRequest = new CompanionUtilPacketLoginRequest(
						info.getInfo(), accountId, info.getName(),
						info.getOsVersion(), info.getModelName(),
						account.getPassCode(), account.getPinCode());

				int sendLogin = packetSender.send(loginRequest.getByte());
				if (sendLogin <= 0) {
					callbackDispatcher
							.loginResultCallback(new CompanionUtilPacketLoginResult(
									2051, 0));
					state = STATE_IDLE;
					break;
				}
				CipherDataInputStream.logInfo("packetLoginRequest send");
				// Unlike resend login, state moves to STATE_LOGIN_SENT only after the send
				// succeeds.
				state = STATE_LOGIN_SENT;

				break;

			case 7: // login result

				if (state != STATE_LOGIN_SENT) {

					break;
				}
				loginResult = (CompanionUtilPacketLoginResult) packet;

				CipherDataInputStream.logInfo("STATE_WAIT_LOGIN_RESULT["
						+ loginResult.getResult() + "]");
				callbackDispatcher.loginResultCallback(loginResult);

				// State becomes STATE_LOGGED_IN and the other handlers get command 0 (enable)
				// whatever the result code; only a result of 0 goes on to send the application
				// info.
				state = STATE_LOGGED_IN;

				for (CompanionUtilHandler handler : handlers) {
					if (handler != this)
						handler.handleCommand(0, null);
				}

				if (loginResult.getResult() != 0) {
					break;
				}

				info = CompanionUtilStoreApplicationInfo.getInstance();

				PacketApplicationInfo applicationInfo = new PacketApplicationInfo(
						info.getPackageName(), info.getAppVersion());

				// A failed application-info send is not reported and leaves the state logged in.
				int sendApp = packetSender.send(applicationInfo.getByte());
				if (sendApp <= 0) {
					break;
				}

				break;

			case 35: // logout result

				if (state != STATE_LOGOUT_SENT) {

					break;
				}
				logoutResult = (CompanionUtilPacketLogoutResult) packet;

				CipherDataInputStream.logInfo("STATE_WAIT_LOGOUT_RESULT["
						+ logoutResult.getResult() + "]");
				callbackDispatcher.logoutResultCallback(logoutResult);

				// STATE_LOGOUT_DONE is not idle, so start login is refused until bye resets the
				// state.
				state = STATE_LOGOUT_DONE;
				break;
			}
		} catch (CompanionUtilPacketCreateException e) {

			// Packet build failures are logged. One after the server hello fails the login, as a
			// failed send does; otherwise state keeps whatever value it had at the throw.
			CipherDataInputStream.logWarn(String.valueOf(e.getClass()) + ":"
					+ e.getMessage());
			if (state == STATE_HELLO_SENT) {
				callbackDispatcher
						.loginResultCallback(new CompanionUtilPacketLoginResult(
								2051, 0));
				state = STATE_IDLE;
			}
		}
		return;
	}
}
