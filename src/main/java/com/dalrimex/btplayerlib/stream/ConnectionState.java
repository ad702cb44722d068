/*
 * Lists the four connection states, each with an integer code from 0 to 3 and a lowercase display
 * name. A lookup map built at class load turns a code back into its state.
 */
package com.dalrimex.btplayerlib.stream;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConnectionState {
	/** Doing nothing */
	NONE(0),
	/** Listening for incoming connections */
	LISTEN(1),
	/** Initiating an outgoing connection */
	CONNECTING(2),
	/** Connected to a remote device */
	CONNECTED(3);
	
	protected int value;
	/**
	 * Filled once in the static block below, keyed by each constant's value.
	 */
	protected static final Map<Integer, ConnectionState> lookup
	= new HashMap<Integer, ConnectionState>();
	
	static {
		for (ConnectionState s: EnumSet.allOf(ConnectionState.class)) {
			lookup.put(s.getValue(), s);
		}
	}
	
	
	private ConnectionState(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}

	/**
	 * Returns null for a code that no state has.
	 */
	public static ConnectionState get(int value) {
		return lookup.get(value);
	}
	
	@Override
	public String toString() {
		String toReturn = null;
		switch (this) {
		case NONE:
			toReturn = "none";
			break;
		case LISTEN:
			toReturn = "listen";
			break;
		case CONNECTING:
			toReturn = "connecting";
			break;
		case CONNECTED:
			toReturn = "connected";
			break;
		default:
			super.toString();
			break;
		}
		return toReturn;
	}
	
}
