/*
 * Builds the key-exchange frame: the header, then every remaining byte of the encrypted key, then
 * exactly 16 seed bytes. A 256-byte key, for example, gives a frame of HEADER_SIZE + 272 bytes.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * 鍵交換パケット（平文で送る）。ヘッダーの後に RSA で暗号化したクライアント鍵（鍵長のバイト数）、
 * 続けて本体の seed 16 バイト。
 */
final class PacketLoginEncrypted extends CompanionUtilPacket {
    static final int ID = 32;
    private static final int SEED_SIZE = 16;

    PacketLoginEncrypted(ByteBuffer encryptedKey, ByteBuffer seed) {
        int keySize = encryptedKey.remaining();
        byteBuffer = newFrame(HEADER_SIZE + keySize + SEED_SIZE, ID);
        byteBuffer.put(encryptedKey);
        byte[] seedBytes = new byte[SEED_SIZE];
        // Consumes 16 bytes from seed; fewer remaining throws BufferUnderflowException.
        seed.get(seedBytes);
        byteBuffer.put(seedBytes);
    }
}
