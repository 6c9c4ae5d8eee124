/*
 * Parses a user profile JSON string into public fields. All five keys are required, and a missing
 * one makes parse print the trace and return null.
 */
package com.mv.cloudfeedlr.feedly.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserProfile
 *
 * Parsed from a JSON object with the keys "id", "email", "familyName",
 * "locale" and "wave".
 */

public class UserProfile {
    public String id;
    public String email;
    public String familyName;
    public String locale;
    public String wave;

    /**
     * Initialise model from a JSON response
     * @return UserProfile model, or null if the response is invalid
     */
    public static UserProfile parse(String json) {

        UserProfile up = new UserProfile();

        try {

            JSONObject jo = new JSONObject(json);

            // Keys are read in order and the first missing one ends the parse. For example, a
            // profile lacking "wave" fails entirely even though id through locale were already
            // read.
            up.id = jo.getString("id");
            up.email = jo.getString("email");
            up.familyName = jo.getString("familyName");
            up.locale = jo.getString("locale");
            up.wave = jo.getString("wave");
        }
        catch (JSONException e) {
            e.printStackTrace();
            up = null;
        }

        return up;
    }
}
