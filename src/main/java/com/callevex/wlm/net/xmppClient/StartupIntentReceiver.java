package com.callevex.wlm.net.xmppClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import com.callevex.wlm.R;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

public class StartupIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    //see if we can connect on boot
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // Both autologin and start-on-boot must be enabled. Each falls back to its resource
        // default when unset.
        boolean autologin = preferences.getBoolean(
        			res.getString(R.string.preference_connection_autologin_k), 
        			res.getBoolean(R.bool.preference_connection_autologin));
        //start service only if auto login and start on boot are enabled
        if(autologin && preferences.getBoolean(
        			res.getString(R.string.preference_connection_startonboot_k), 
        			res.getBoolean(R.bool.preference_connection_startonboot))) {
        	// A package-replaced broadcast connects only below SDK 12, and only when its data
        	// names this package. Every other action (boot, my package replaced) connects directly.
        	if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
        		//on package replacement, connect only below SDK 12
        		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 && intent.getDataString().equals("package:" + Utils.getManifestPackageName()))
            		connectXmpp(context);
        	} else {
        		connectXmpp(context);
        	}
	    }
	}
	
	/**
	 * Either preference value ends in starting XmppService through an explicit intent for this
	 * context.
	 */
	private static void connectXmpp(Context context)
	{
        // both settings start the XMPP service
        if (PreferencesManager.getBoolean(
        		R.string.preference_connection_usec2dm_k, R.bool.preference_connection_usec2dm)) {
            context.startService(new Intent(context, XmppService.class));
        } else 
        	//explicitly start XMPP service
        {
        	Intent intent = new Intent(context,  XmppService.class);
            context.startService(intent);
        }
	}
}
