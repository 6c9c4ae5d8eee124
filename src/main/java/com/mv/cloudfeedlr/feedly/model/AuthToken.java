/*
 * Turns a JSON token response into an AuthToken with org.json getters. A missing or wrongly typed
 * required key makes parse return null rather than a partly filled object.
 */
package com.mv.cloudfeedlr.feedly.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthToken
 *
 * Parsed from a JSON object with the keys "id", "access_token",
 * optional "refresh_token", "expires_in" and "token_type".
 */

public class AuthToken {
    public String id;
    public String accessToken;
    public String refreshToken;
    public long   expiresIn;
    public String tokenType;

    /**
     * Initialise model from a JSON response
     * @return AuthToken model, or null if the response is invalid
     */
    public static AuthToken parse(String json) {

        AuthToken token = new AuthToken();

        try {

            JSONObject jo = new JSONObject(json);

            token.id = jo.getString("id");
            token.accessToken = jo.getString("access_token");
            // refresh_token is optional: when it is absent or JSON null the field stays null and
            // the parse still succeeds.
            if (!jo.isNull("refresh_token")) {
                token.refreshToken = jo.getString("refresh_token");
            }
            token.expiresIn = jo.getLong("expires_in");
            token.tokenType = jo.getString("token_type");
        }
        catch (JSONException e) {
            // Any JSONException, including text that is not valid JSON, throws away the half-built
            // token.
            token = null;
        }

        return token;
    }
}
