/*
 * Holds a user's presence in two linked forms, the app's VALUES state and a Smack Presence packet,
 * and either form may be set first. getSmackPresence and getLivePresence each build the missing
 * form from the other on demand, using the static parsePresence pair. Setting one form clears or
 * updates the other. The background constructor reads presence from preferences and stays
 * registered, so later changes to the three background keys rebuild it.
 */
package com.callevex.wlm.net.xmppClient;

import android.content.SharedPreferences;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class LivePresence implements SharedPreferences.OnSharedPreferenceChangeListener {

	public enum VALUES {
		AVAILABLE, BUSY, AWAY, OFFLINE, INVISIBLE, ERROR;
		
		/**
		 * Maps an ordinal back to a state, with OFFLINE for anything out of range: 2 gives AWAY,
		 * while 9 or -1 give OFFLINE.
		 */
		public static VALUES valueOf(int ordinal) {
			VALUES [] values = VALUES.values();
			return ordinal >= 0 && ordinal < values.length ? values[ordinal] : OFFLINE;
		}
		
		public String getLabel() {
			String label;
			
			switch(this) {
			case AVAILABLE:
				label = WlmApplication.getStr(R.string.presence_online);
				break;
			case BUSY:
				label = WlmApplication.getStr(R.string.presence_busy);
				break;
			case AWAY:
				label = WlmApplication.getStr(R.string.presence_away);
				break;
			// INVISIBLE, OFFLINE and ERROR all share the offline label.
			default:
				label = WlmApplication.getStr(R.string.presence_offline);
				break;
			}
			return label;
		}
		
	}
	private Presence mSmackPresence;

	private VALUES mLivePresence;
	

	
	public LivePresence(Presence.Type type) {
		mSmackPresence = new Presence(type);
	}
	
	public LivePresence(VALUES livePresence) {
		mLivePresence = livePresence;
	}
	
	public LivePresence(Presence pres) {
		mSmackPresence = pres;
	}
	
	/**
	 * The mood is set on the Smack presence, which updateMoodToXMPP first builds from the given
	 * state.
	 */
	public LivePresence(final int wlmPresence, final String mood) {
		this(VALUES.valueOf(wlmPresence));
		updateMoodToXMPP(mood);
	}
	
	// Foreground uses the initial presence preference; background follows the background presence preferences.
	public LivePresence(boolean isForeground) {
		if (isForeground) {
			final String lastPresence = PreferencesManager.getString(R.string.preference_connection_initialpresence_k, R.string.preference_connection_initialpresence);
			// Uses the enum's implicit valueOf(String), which throws IllegalArgumentException when
			// the stored name matches no constant.
			mLivePresence = VALUES.valueOf(lastPresence);
		} else {
			retrieveBgPresencePrefs(PreferencesManager.getPreferences());
			// Stays registered so that later background preference changes call
			// retrieveBgPresencePrefs again.
			PreferencesManager.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	private void retrieveBgPresencePrefs(SharedPreferences sharedPreferences) {
		final boolean stayOnlineOnExit = sharedPreferences.getBoolean(
				WlmApplication.getStr(R.string.preference_connection_stayonlineonexit_k),
				WlmApplication.getBoolean(R.bool.preference_connection_stayonlineonexit));
		
		// Without stay-online-on-exit, the background presence is OFFLINE with no status, whatever
		// the other preferences say. The Smack presence is built again from the new value.
		mSmackPresence = null;
		if (stayOnlineOnExit) {
		final String pref = sharedPreferences.getString(WlmApplication.getStr(R.string.preference_connection_bgpresence_k),
				WlmApplication.getStr(R.string.preference_connection_bgpresence));
		mLivePresence = VALUES.valueOf(pref);
		updateMoodToXMPP(PreferencesManager.getString(R.string.preference_connection_bgstatus_k, -1));
		} else {
			mLivePresence = VALUES.OFFLINE;
			updateMoodToXMPP(null);
		}
	}
	
	
	// ---------------------------------------------------------------
	/**
	 * 
	 * @param presence
	 */
	public void replaceWith(Presence presence) {
		Logging.w("replace", this, "with", presence);
		// Clearing the live value makes getLivePresence derive it again from the new packet.
		mLivePresence = null;
		mSmackPresence = presence;
	}
	
	public void updatePresence(int wlmPresence) {
		mLivePresence = VALUES.valueOf(wlmPresence);
		
		// Only mode and type are copied, so an existing packet keeps its status. When there is no
		// packet, it is built lazily later.
		if (mSmackPresence != null) {		
			Presence newXmpp = parsePresence(mLivePresence);
			mSmackPresence.setMode(newXmpp.getMode());
			mSmackPresence.setType(newXmpp.getType());
		}
	}

	public void updateMoodToXMPP(String mood) {
		// Goes through getSmackPresence so that a packet is built from the live value if none
		// exists yet.
		LivePresence.this.getSmackPresence().setStatus(mood);
	}
	
   /**
    * Return an instance of Presence suited for the Xmpp system
    */
   public Presence getSmackPresence() {
	   if (mSmackPresence == null && mLivePresence != null) {
		   mSmackPresence = parsePresence(mLivePresence);
	   }
	   
	   return mSmackPresence;
   }
   
   //_________________________________________________________________________________________________________
   public VALUES getLivePresence() {
	   if (mLivePresence == null && mSmackPresence != null) {
		   mLivePresence = parsePresence(mSmackPresence);				
	   }
	   
	   return mLivePresence;
   }
   
	
	static public final Presence parsePresence(final VALUES pLivePres) {
		// BUSY gives an available presence with mode dnd. OFFLINE gives type unavailable but still
		// mode available, because it falls to the default branch.
		Presence presence = new Presence(parseTypeFromLivePresence(pLivePres));
		switch (pLivePres) {
		case INVISIBLE:
			// INVISIBLE yields an unavailable presence with no mode set and the ID_NOT_AVAILABLE
			// packet ID.
			presence.setPacketID(Packet.ID_NOT_AVAILABLE);
			break;
		default:
			presence.setMode(parseModeFromLivePresence(pLivePres));
			break;
		}
		
		// Every presence built here carries priority 1.
		presence.setPriority(1);
		return presence;
	};
	
	static public final VALUES  parsePresence(final Presence pPres) {
		VALUES lPresence = VALUES.OFFLINE;
		// A null or unavailable presence gives OFFLINE; an available one without a show is
		// AVAILABLE. INVISIBLE and ERROR are never produced.
		if (pPres!= null && pPres.isAvailable()) { 
			// The three checks cover separate modes, so at most one of them applies; mode xa, for
			// example, gives AWAY.
			final Presence.Mode presenceMode = pPres.getMode();
		    if (presenceMode == Presence.Mode.dnd)
		    	lPresence = VALUES.BUSY;
		    if (presenceMode == Presence.Mode.away
		    || presenceMode == Presence.Mode.xa)
		    	lPresence = VALUES.AWAY;
		    if (presenceMode == null || presenceMode == Presence.Mode.available
		    || presenceMode == Presence.Mode.chat)
		    	lPresence = VALUES.AVAILABLE;
		}
		return lPresence;
	};
	
	@Override
	public String toString() {
		// Renders the Smack packet as XML, building it first when only the live value is set.
		return LivePresence.this.getSmackPresence().toXML();
	};
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the stay-online, background presence and background status keys trigger a reload.
		if (key.equals(WlmApplication.getStr(R.string.preference_connection_stayonlineonexit_k))
		|| key.equals(WlmApplication.getStr(R.string.preference_connection_bgpresence_k))
		|| key.equals(WlmApplication.getStr(R.string.preference_connection_bgstatus_k))) {
			Logging.i("background presence updated", this, key, sharedPreferences.getAll().get(key));
			retrieveBgPresencePrefs(sharedPreferences);
		}
	}

    private static Presence.Mode parseModeFromLivePresence(final VALUES pPres) {
    	Presence.Mode mode;
		switch (pPres) {
		case BUSY:
			mode = Presence.Mode.dnd;
			break;

		case AWAY:
			mode = Presence.Mode.away;
			break;

		default:
			mode = Presence.Mode.available;
			break;
		}
    	return mode;
    }
    
    /**
     * INVISIBLE and OFFLINE map to unavailable, and every other state, including ERROR, maps to
     * available.
     */
    private static Presence.Type parseTypeFromLivePresence(final VALUES pPres) {
    	Presence.Type type;
		switch (pPres) {
		case INVISIBLE:
		case OFFLINE:
			type = Presence.Type.unavailable;
			break;
		default:
			type = Presence.Type.available;
			break;
		}
    	return type;
    }

}
