package com.callevex.wlm.net.xmppClient;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Provides user redirects based on the redirect packet extension
 */
public final class RedirectPacketExtensionProvider implements PacketExtensionProvider {
	static final transient String ELEMENT_NAME = "redirect";
    static final transient String NAMESPACE = "";

    public static final transient String REDIRECT_ADDRESS = "xmpp";

    // Expects <redirect></redirect>
    public final PacketExtension parseExtension(XmlPullParser parser) throws Exception {

    	// Returned even when parsing fails, so callers always get an extension. Its redirect value
    	// is set only when an address was found.
    	DefaultPacketExtension defExt = new DefaultPacketExtension(ELEMENT_NAME, NAMESPACE);
    	try {
    		//go to the text
            parser.next();
            String redirAddress = this.parseRedirectAddress(parser.getText());
            if(!TextUtils.isEmpty(redirAddress))
                defExt.setValue(REDIRECT_ADDRESS, redirAddress);
        }
        catch (Exception e)  {
 			//fall through with default extension, address will be empty
        }
        return defExt;
    }

    private final String parseRedirectAddress(String redirLine)
    {
    	// Empty or null input, or a line without any colon, yields this empty value, and no
    	// redirect value is set.
    	final String NOADDRESS = "";
    	//format xmpp:203.0.113.7:1863, the address kept is what follows the scheme: 203.0.113.7:1863
    	if(!TextUtils.isEmpty(redirLine)) {
        	int colonPos = redirLine.indexOf(':');
        	if(-1 != colonPos)
        		return redirLine.substring(colonPos + 1);
    	}

    	return NOADDRESS;
    }
}
