package com.solsarel.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.body.MultipartBody;

/**
 * Access tokens of OAuth 2 token endpoints for the REST calls of processes (HttpRestManager): the password
 * grant with the user and password of the call, the client id and secret, and the additional fields (a JSON
 * object). A token is kept until it expires or the endpoint refuses it.
 */
public class oAuthHelper {

	private static Log logger = LogFactory.getLog(oAuthHelper.class);

	/** token endpoint, client and user to [access token, expiry in ms] */
	private static final Map<String, Object[]> TOKENS = new ConcurrentHashMap<String, Object[]>();

	/**
	 * @return a valid access token, from the endpoint if none is kept
	 */
	public static String getOAuthAccessToken(String strTokenUrlGot, String strClientIdGot, String strClientSecretGot, String strUserGot,
			String strPassGot, String strAdditionalFieldsGot) throws UnirestException {
		// The key leaves out the secret, the password and the additional fields, so a kept token
		// is reused for any call with the same URL, client and user.
		Object[] token = TOKENS.get(key(strTokenUrlGot, strClientIdGot, strUserGot));
		if (token != null && (Long) token[1] > System.currentTimeMillis()) {
			return (String) token[0];
		}
		// Two callers that both find no valid token may both request one, and the last one stored
		// wins.
		return refreshOAuthAccessToken(strTokenUrlGot, strClientIdGot, strClientSecretGot, strUserGot, strPassGot, strAdditionalFieldsGot);
	}

	/**
	 * Requests a new access token from the endpoint and keeps it.
	 */
	public static String refreshOAuthAccessToken(String strTokenUrlGot, String strClientIdGot, String strClientSecretGot, String strUserGot,
			String strPassGot, String strAdditionalFieldsGot) throws UnirestException {
		MultipartBody request = Unirest.post(strTokenUrlGot).header("accept", "application/json").field("grant_type", "password")
				.field("username", strUserGot).field("password", strPassGot);
		if (StringUtils.isNotBlank(strClientIdGot)) {
			request = request.field("client_id", strClientIdGot);
		}
		if (StringUtils.isNotBlank(strClientSecretGot)) {
			request = request.field("client_secret", strClientSecretGot);
		}
		if (StringUtils.isNotBlank(strAdditionalFieldsGot)) {
			// The additional fields must form a JSON object, and each value is sent as its string
			// form.
			JSONObject fields = new JSONObject(strAdditionalFieldsGot);
			Iterator<String> names = fields.keys();
			while (names.hasNext()) {
				String strName = names.next();
				request = request.field(strName, fields.get(strName).toString());
			}
		}
		HttpResponse<JsonNode> response = request.asJson();
		if (response.getStatus() < 200 || response.getStatus() > 299 || response.getBody() == null
				|| !response.getBody().getObject().has("access_token")) {
			// A refused request drops the kept token, so the next call asks the endpoint again.
			TOKENS.remove(key(strTokenUrlGot, strClientIdGot, strUserGot));
			throw new UnirestException("OAuth token request to " + strTokenUrlGot + " failed: " + response.getStatus());
		}
		JSONObject body = response.getBody().getObject();
		String strAccessToken = body.getString("access_token");
		// Without expires_in the token counts for 300 seconds. Example: expires_in 3600 is kept
		// for 3590 s, while expires_in 5 gives 0 s, so the next call fetches a new token.
		long lExpiresIn = body.optLong("expires_in", 300);
		// renewed a little before the endpoint's expiry
		TOKENS.put(key(strTokenUrlGot, strClientIdGot, strUserGot),
				new Object[] { strAccessToken, System.currentTimeMillis() + Math.max(0, lExpiresIn - 10) * 1000 });
		logger.debug("OAuth access token received from " + strTokenUrlGot);
		return strAccessToken;
	}

	/**
	 * A null part becomes the text "null" in the key.
	 */
	private static String key(String strTokenUrlGot, String strClientIdGot, String strUserGot) {
		return strTokenUrlGot + "|" + strClientIdGot + "|" + strUserGot;
	}
}
