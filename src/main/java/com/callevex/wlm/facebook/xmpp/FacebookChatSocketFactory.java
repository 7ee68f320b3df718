package com.callevex.wlm.facebook.xmpp;

import com.callevex.wlm.net.xmppClient.LiveSocketFactory;

/**
 * Opens the plain TCP socket of the Facebook chat connection, the same way as for Live: Smack
 * negotiates TLS over it itself.
 */
public final class FacebookChatSocketFactory extends LiveSocketFactory {
}
