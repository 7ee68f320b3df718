package com.callevex.wlm.net.xmppClient;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Message;

final public class ChatStateNotification extends Message {
	
	public static enum Type {
		active(),
		composing(),
		paused(),
		inactive(),
		gone(),
		;
		
		/**
		 * Parses a chat state name, falling back to {@link #active} when it is empty or unknown.
		 * 
		 * @param name
		 * @return the matching chat state
		 */
		public static final Type fromString(String name) {
			Type type = active;
			try {
				// valueOf throws for names that are not constants, including a different letter
				// case. The catch below maps those to active as well.
				type = TextUtils.isEmpty(name) ? active : valueOf(name);
			} catch (Exception e) {
				type = active;
			}
			;
			return type;
		}
	}
	
	public transient static final String EXTRA_CHAT_TO = "chat_to";
	public transient static final String EXTRA_CHAT_STATE = "chat_state";
	
	private transient final Type mChatState;
	
	/**
	 * 
	 * @param state ordinal of the chat state
	 */
	public ChatStateNotification(int state) {
		super();
		// state is an ordinal into Type: 0 is active and 4 is gone. Any value outside that range
		// throws ArrayIndexOutOfBoundsException.
		mChatState = Type.values()[state];
		setType(Message.Type.chat);
		setPacketID("ID_NOT_AVAILABLE");
	}
	
	@Override
	protected final synchronized String getExtensionsXML() {
		return "<" + mChatState.toString() + " " + "xmlns=\"http://jabber.org/protocol/chatstates\"" + "/>";
	}


}
