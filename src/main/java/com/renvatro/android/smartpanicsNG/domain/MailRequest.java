/*
 * Turns an e-mail's recipient, subject and body into the JSON object the mail endpoint expects,
 * building a new object on every call to getJson.
 */
package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/** Body of POST /Rest/SmartMailProgram/: one e-mail for the server to send. */
public class MailRequest {
    private final String to, body, subject;

    public MailRequest(String to, String body, String subject) {
        this.to = to;
        this.body = body;
        this.subject = subject;
    }

    public JSONObject getJson() throws JSONException {
        // Keys are fixed Spanish names and Name is always sent empty; with Android's org.json, a
        // null value passed to put removes that key instead of sending null.
        return new JSONObject().put("Name", "").put("destino", to).put("asunto", subject).put("cuerpo", body);
    }
}
