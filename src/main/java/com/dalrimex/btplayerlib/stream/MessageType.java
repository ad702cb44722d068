/*
 * Lists numbered message kinds, coded 1 to 13, and maps a code back to its kind through a table
 * built once at class load.
 */
package com.dalrimex.btplayerlib.stream;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Message types sent from the handler
 */
public enum MessageType {
	 STATE_CHANGE(1),
	 READ(2),
	 WRITE(3),
	 DEVICE_NAME(4),
	 TOAST(5),
	 IMREADY(6),
	 CURRENTPOSITION (7),
	 READFILESIZE (8),
	 READCURRENTPOSITION (9),
	 READSONGNAME (10),
	 AFTERSLAVERESETED (11),
	 SENDINGTOTAL (12),
	 RECEIVEDTOTAL (13);
	 
	protected int value;
	
	protected static final Map<Integer, MessageType> lookup
	= new HashMap<Integer, MessageType>();
	
	static {
		for (MessageType s: EnumSet.allOf(MessageType.class)) {
			lookup.put(s.getValue(), s);
		}
	}
	
	private MessageType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}

	/**
	 * Returns null for a code outside 1 to 13.
	 */
	public static MessageType get(int value) {
		return lookup.get(value);
	}
}
