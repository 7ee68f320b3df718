/*
 * Builds a SET IQ with no sender or recipient that carries a sleep element when enabled and a wake
 * element otherwise.
 */
package com.callevex.wlm.facebook.xmpp;

import org.jivesoftware.smack.packet.IQ;

public final class PowerSaving extends IQ {
	public static final transient String EXTRA_POWER_SAVING = "power_saving";
	
	private final transient boolean mEnable;
	
	public PowerSaving(final boolean enable) {
		mEnable = enable;
		setTo(null);
		setFrom(null);
		setType(Type.SET);
		// Every instance shares this fixed ID.
		setPacketID("ID_NOT_AVAILABLE");
	}

	@Override
	public final String getChildElementXML() {
		if (mEnable) {
			return "<sleep xmlns=\"http://www.facebook.com/xmpp/suspend\"/>";
		}
		
		return "<wake xmlns=\"http://www.facebook.com/xmpp/suspend\"/>";
	}

}
