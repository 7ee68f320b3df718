package com.callevex.wlm.net.xmppClient;

public class XmppUtils {
	
	public static final String makeXmppJid(String name)
	{
		if(!isJid(name))
	    	return new StringBuilder(String.valueOf(name)).append("@").append("messenger.live.com").toString();
		return name;
	}

	public static final String makeXmppFbJid(String name)
	{
		if(!isFbJid(name))
	    	return new StringBuilder(String.valueOf(name)).append("@").append("chat.facebook.com").toString();
		return name;
	}

	public static String parseName(String jid)
	{
		if(isJid(jid) || isFbJid(jid)) {
			final int lastPoint = jid.lastIndexOf("@");
			jid = jid.substring(0, lastPoint);
		}
		return jid;
	}

	static final boolean isJid(String jid) 
	{
		// The index must be above 0, so a string that starts with the domain does not count as a
		// JID.
		return jid != null && jid.indexOf("@messenger.live.com") > 0;
    }

	static final boolean isFbJid(String jid) 
	{
		return jid != null && jid.indexOf("@chat.facebook.com") > 0;
    }
}
