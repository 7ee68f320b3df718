/*
 * Implements a SASL mechanism that sends a single auth element naming X-MESSENGER-OAUTH2 with the
 * inherited password field as its content. If sending fails, the error is logged and dumped to a
 * file, a crash report is sent if needed, and the XMPP service is restarted. The failure is then
 * rethrown as an XMPPException.
 */
package com.callevex.wlm.net.xmppClient;

import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * Implementation of the X-MESSENGER-OAUTH2 SASL mechanism.
 *
 */
public class XMessengerOAuth2 extends SASLMechanism
{
    public static final String NAME = "X-MESSENGER-OAUTH2";

    public XMessengerOAuth2(SASLAuthentication saslAuthentication)
    {
        super(saslAuthentication);
    }

    protected String getName()
    {
        return NAME;
    }

    protected void authenticate() throws IOException, XMPPException
    {
        try
        {
            // send <auth mechanism="X-MESSENGER-OAUTH2"> ...
            getSASLAuthentication().send(new AuthMechanism(NAME, password));
        }
        catch (Exception e)
        {
            Logging.printException(e);
            Utils.dumpExceptionFile(Thread.currentThread(), e, NAME);
    		Utils.sendCrashReportIfNeeded();
    		// The restart is requested before the exception is rethrown, so the caller still sees
    		// the failure.
    		XmppService.restartService();
    		// Wrapping keeps the original cause while matching the XMPPException that authenticate
    		// declares.
    		throw new SASLException(e);
        }
    }

    static class SASLException extends XMPPException {
		private static final long serialVersionUID = -4092767406294192588L;

		public SASLException(Throwable wrappedThrowable) {
            super("SASL authentication failed", wrappedThrowable);
        }
    } 
}
