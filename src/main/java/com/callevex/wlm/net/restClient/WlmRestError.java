package com.callevex.wlm.net.restClient;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.utilities.Logging;

import org.json.JSONException;
import org.json.JSONObject;

/** Represent that an error occurred when query the REST server */
class WlmRestError {
	
	private final String mCurrentMessage;
	private final String mCurrentCode;
	
	private boolean isErrorHasBeenSent;
	
	/** Create the error object from an unformatted response.
	 * Missing error content gives an empty code and message.
	 * @param response The JSONObject with meta data and content.
	 */
	public WlmRestError(JSONObject response) throws JSONException {
		// optString gives an empty string for a missing key, so code and message are never null.
		JSONObject content = response.optJSONObject(WlmApplication.getStr(R.string.json_error_object));
		if (content == null) {
			mCurrentMessage = "";
			mCurrentCode = "";
		}
		else {
			mCurrentCode = content.optString(WlmApplication.getStr(R.string.json_error_code));
			mCurrentMessage = content.optString(WlmApplication.getStr(R.string.json_error_message));
		}
	}
	
	/** Dispatch a relevant error action according to the rest error code.
	 * The returned boolean indicates if the code is handled. */
	public boolean dispatchErrorAction() {
		boolean dispatch = false;
		// Codes are compared with the string resources, so both must match exactly. An expired
		// token is broadcast straight to StickyStateHelper, which skips the transition checks in
		// OAuthSessionManager.updateState.
		if (mCurrentCode.equals(WlmApplication.getStr(R.string.json_error_code_token_expired))) {
			dispatch = true;
			Logging.w(mCurrentCode, ": token expired");
			StickyStateHelper.broadcastOAuthState(StickyStateHelper.OAuthSessionState.TOKEN_EXPIRED);
		}
		else if (mCurrentCode.equals(WlmApplication.getStr(R.string.json_error_code_token_unauthorized))) {
			// An unauthorized code is only logged but still reported as handled.
			dispatch = true;
			Logging.w("ignoring", mCurrentCode);
		}
		return dispatch;
	}
	
}
