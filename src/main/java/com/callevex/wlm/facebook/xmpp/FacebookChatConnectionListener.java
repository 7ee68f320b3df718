package com.callevex.wlm.facebook.xmpp;

/**
 * This is a listener than can be set to monitor the Facebook Chat connection.
 */
public interface FacebookChatConnectionListener {

  /**
   * Callled when the connection starts
   */
  void onConnectionStarted();

  /**
   * Called after the connection is established and login is successful.
   */
  void onConnectionEstablished();

  /**
   * Called when the connection is closed
   */
  void onConnectionStopped();

}
