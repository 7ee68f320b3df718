/*
 * Carries the JID parsed by JIDProvider, stored through setJID. isInvalidAddress reports whether
 * the stored JID equals the fixed INVALID_ADDRESS constant; a null JID gives false.
 */
package com.callevex.wlm.net.xmppClient;

import org.jivesoftware.smack.packet.IQ;

public final class JIDPacket extends IQ {
	
	transient static private final String INVALID_ADDRESS = "0000000000000000@messenger.live.com";
	
	transient private String mJabberId = null;
	
	public JIDPacket() {
		super();
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public final String getChildElementXML() {
		return null;
	}

	public final void setJID(String jid) {
		mJabberId = jid;
	}
	
	public final String getJID() {
		return mJabberId;
	}
	
	public final boolean isInvalidAddress() {
		return INVALID_ADDRESS.equals(mJabberId);
		
	}
}
