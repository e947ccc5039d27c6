/*
 * Wraps one received 32-byte SC_UPDATE_USER_INFO packet read in little-endian order. The
 * constructor checks the size and ID, then copies the 16-byte name at offset 8 into a String once.
 * The shape int at offset 24 and the color int at offset 28 are read from the kept buffer on each
 * getter call, and the color getter turns the wire's RGBA word into ARGB before returning it.
 */
package com.lanlanix.sample.companionutil.simple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
* ゲームの更新情報SC_UPDATE_USER_INFOパケットクラス
* 
*/
public class PacketSCUpdateUserInfo extends Packet {

	private static final String TAG = "PacketSCUpdateUserInfo";

	/** パケットサイズ */
	public static final int SIZE_PACKET = 32;

	/** Byte配列上のuserName項目の開始位置 */
	public static final int POSITION_USER_NAME = 8;
	/** Byte配列上のuserName項目の要素数 */
	public static final int SIZE_USER_NAME = 16;
	/** Byte配列上のobjectShape項目の開始位置 */
	public static final int POSITION_OBJECT_SHAPE = POSITION_USER_NAME + SIZE_USER_NAME;
	/** Byte配列上のobjectColor項目の開始位置 */
	public static final int POSITION_OBJECT_COLOR = POSITION_OBJECT_SHAPE + Integer.SIZE / Byte.SIZE;

	/** 無効値 */
	public static final int INVALID_VALUE = -android.R.attr.dial;

	/** 接続名 */
	private String mUserName = "";

	/**
	 * コンストラクタ
	 * 
	 * @param bb
	 * @throws PacketException
	 */
	public PacketSCUpdateUserInfo(final ByteBuffer bb) throws PacketException {

		// 受信パケットのバイトオーダー
		bb.order(ByteOrder.LITTLE_ENDIAN);

		// The byte order is set before the inherited checks and getID run, so every later absolute
		// getInt reads little-endian.
		this.mByteBufer = bb;

		// 共通チェック
		super.checkPacket();

		// パケットサイズチェック
		if (bb.limit() != SIZE_PACKET) {
			// The fields end exactly at 32 (name 8..23, shape 24..27, color 28..31), so any other
			// limit is rejected.
			throw new PacketException("illegal packet size[" + bb.limit() + "]");
		}

		// パケットIDチェック
		if (getID() != ID_SC_UPDATE_USER_INFO) {
			throw new PacketException("ID is wrong");
		}

		// 接続名の取得
		this.mUserName = getStringFromByteBuffer(POSITION_USER_NAME, SIZE_USER_NAME);
	}

	/**
	 * userName取得処理
	 * 
	 * @return userName
	 */
	public String getUserName() {
		return this.mUserName;
	}

	/**
	 * objectShape取得処理
	 * 
	 * @return objectShape
	 */
	public int getObjectShape() {
		return this.mByteBufer.getInt(POSITION_OBJECT_SHAPE);
	}

	/**
	 * objectColor取得処理
	 * 
	 * @return objectColor
	 */
	public int getObjectColor() {
		// RGBAからARGBに変換
		int objectColor = this.mByteBufer.getInt(POSITION_OBJECT_COLOR);
		objectColor = convertRgbatoArgb(objectColor);

		return objectColor;
	}

	/**
	 * RGBA→ARGBを変換
	 * 
	 * @return objectColor
	 */
	private int convertRgbatoArgb(int rgba) {
		// Moves the low byte to the top: 0x11223344 gives 0x44000000 | 0x00112233 = 0x44112233,
		// and >>> keeps sign bits out of the shifted part.
		int argb = (rgba << 24) | (rgba >>> 8);
		LogUtil.i(TAG, "convertRgbatoArgb :" + Integer.toHexString(rgba) + " -> " + Integer.toHexString(argb));
		return argb;
	}

	/**
	 * インスタンスの内容を表す文字列を返却。主にデバッグ用途。
	 * 
	 * @return 各フィールドを表す文字列
	 */
	@Override
	public String toString() {

		// This goes through getObjectColor, so each call also writes the conversion log line.
		return new StringBuffer().append("userName[" + this.getUserName() + "],")
				.append("objectShape[" + this.getObjectShape() + "],")
				.append("objectColor[" + this.getObjectColor() + "]").toString();
	}
}
