/*
 * Builds an IQ query that asks the server to resolve the address given to the constructor into a
 * JID, then adds that user as a contact. addContact sets the type and sender, sends the query and
 * blocks until a reply with the same packet ID arrives or the reply timeout elapses. On a RESULT
 * that carries a usable JID, it sends a subscribe presence to that JID, with a nickname taken from
 * the user's own row in the contacts provider. Whatever the outcome, once the query is sent a
 * toast reporting success or failure is posted to the main thread.
 */
package com.callevex.wlm.net.xmppClient;

import android.database.Cursor;
import android.text.TextUtils;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Utils;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.Nick;

/**
 * Messenger Buddy IQ Packet extension
 *
 */
public final class MessengerBuddy extends IQ {
    static final String ELEMENT_NAME = "getjid";
    static final String NAMESPACE = "http://messenger.live.com/xmpp/jidlookup";

    public MessengerBuddy(String email)
    {
    	// The address is checked before it is stored as the IQ's recipient, so the query never
    	// goes out without a target.
    	if(email == null) throw new IllegalArgumentException("Parameter cannot be null");
        this.setTo(email);
    }

    @Override
	public final String getChildElementXML() {
    	StringBuffer buf = new StringBuffer();
        // The query is an empty getjid element in the lookup namespace; the address to resolve
        // travels only in the IQ's to attribute.
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"/>");
        return buf.toString();
     }

    /**
     * Looks up the JID of the addressed user and sends a subscription request to it.
     *
     * When executing this method it will block until a reply from the server is received or
     * <tt>SmackConfiguration.getPacketReplyTimeout</tt> elapses without an answer. A toast
     * reports whether the request was sent.
     *
     * @param connection	XMPP connection
     */
    public final void addContact(Connection connection) throws XMPPException
    {
	   	// This check runs before the try block, so a missing or disconnected connection throws
	   	// without showing any toast.
	   	if(connection == null || !connection.isConnected()) {
 	          throw new XMPPException("Disconnected from server");
	    }

	   	setType(Type.GET);
 		this.setFrom(connection.getUser());
 		// The message starts as the error text and is replaced only after the subscribe presence
 		// is sent, so a timeout, an error reply or an unusable JID all end with the error toast.
 		int resId = R.string.friends_request_error;
 		// Listen for a response packet from the server.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(getPacketID()));
	   	try {
            // Send the request.
            connection.sendPacket(this);
            // nextResult returns null when the timeout passes without a matching packet.
            Packet packet = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (packet == null) {
                throw new XMPPException("No response from server on status set.");
            }
           	if(packet.getError() != null)
                throw new XMPPException(packet.getError());
            if(!(packet instanceof JIDPacket))
                throw new XMPPException("Adding Messenger buddies response unreadable");

            JIDPacket response = (JIDPacket)packet;
            if(IQ.Type.RESULT.equals(response.getType())) {
           		// A RESULT with an invalid address or an empty JID throws nothing; the method
           		// returns normally and the error toast is shown.
           		if(!response.isInvalidAddress() && !TextUtils.isEmpty(response.getJID())){
	           		// The subscription goes to the resolved JID, not to the address the lookup was
	           		// sent to.
	           		Presence presence = new Presence(Presence.Type.subscribe);
	           		presence.setTo(response.getJID());
	           		presence.setFrom(connection.getUser());
	           		includeNickName(presence);
	           		connection.sendPacket(presence);
		        	resId = R.string.friends_request_sent;
           		}
	  	   	} else if(IQ.Type.ERROR.equals(response.getType())){
	    	    throw new XMPPException(response.getError());
	    	} else {
	            throw new XMPPException("Adding Messenger buddies response unreadable");
	    	}
        }
        finally {
            // Cancelling in finally stops the collector from queuing packets on every path,
            // including exceptions; the toast is posted through the main-thread handler because
            // this method blocks and may run on another thread.
            collector.cancel();      // Stop queuing results
        	Utils.getMainThreadHandler().post( new DisplayToast(WlmApplication.getStr(resId), null, WlmApplication.getInstance()));
        }
    }

    /**
     * Includes preferred nickname in the presence packet, if there is any
     * Otherwise, does nothing.
     *
     * @param presence the presence packet
     */
    private final void includeNickName(Presence presence)
    {
    	// Both ids are bind arguments of the query below, so the nickname is skipped unless both
    	// are present.
    	String[] myIds = OAuthSessionManager.getMyCurrentIds();
        if(presence == null ||   myIds[0] == null || myIds[1] == null) return;

    	Cursor cursor = WlmApplication.getInstance().getContentResolver().query(
    			ProviderConstants.CONTENT_URI_CONTACT,
 	        	new String[] {"first_name", "last_name",
    			"xmpp_name", "name"},
	            "user_id = ? AND owner = ?",
	            new String[] {myIds[0], myIds[1]}, null);

    	if(cursor != null)
    	{
	    	try {
		    	if (cursor.moveToFirst()) {
		    		// Falls back from first_name to last_name to xmpp_name to name, keeping the
		    		// first non-empty value; if all are empty, no Nick extension is added.
		    		String nickStr = cursor.getString(cursor.getColumnIndex(
		    				"first_name"));
					if(TextUtils.isEmpty(nickStr)) {
		    			nickStr = cursor.getString(cursor.getColumnIndex(
		    					"last_name"));
			    		if(TextUtils.isEmpty(nickStr)) {
			    			nickStr = cursor.getString(cursor.getColumnIndex(
			    					"xmpp_name"));
				    		if(TextUtils.isEmpty(nickStr)) {
				    			nickStr = cursor.getString(cursor.getColumnIndex(
				    					"name"));
				    		}
			    		}
			    	}
			    	if(!TextUtils.isEmpty(nickStr))
			    		presence.addExtension(new Nick(nickStr));
		    	}
	    	}
	        finally {
	        	// The cursor is closed even if a column lookup throws.
	        	cursor.close();
	        }
    	}
    }
  }
