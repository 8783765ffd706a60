package com.tallabex.arcangel.apputil;

/**
 * An event carrying one message string, matched only by exact equality.
 */
public class MessageEvent {
	public String mMessage = "";
	public MessageEvent() {}
	public MessageEvent(String message) {
		mMessage = message;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}

	/**
	 * This string comparison returns true if each letter of the passed in string is the same.
	 * This does NOT return true if the passed in string contains something contained by the event, only if equal.
	 * 
	 * If you want to test events by containing, look at the event
	 */
	public boolean is(String in) {
		if (in == null) {return (false);}
		// Checks identity first, then equals. A null argument never matches.
		return (in == mMessage ? true : mMessage.equals(in));
	}
}
