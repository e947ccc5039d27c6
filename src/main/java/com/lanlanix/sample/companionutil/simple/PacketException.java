/*
 * A checked exception that packet parsing and string decoding throw with a message.
 */
package com.lanlanix.sample.companionutil.simple;

public class PacketException extends Exception {
    public PacketException(String message) {
        super(message);
    }
    private static final long serialVersionUID = -8428991981200772523L;
}
