/*
 * JSON payload carried in an XMPP message body, which Gson reads and writes field by field. Its
 * field names are the JSON keys, and getMedia or setMedia work on the url key.
 */
package com.belravan.client.sdk.dataobjects.chat;

import java.util.Map;

public class ChatTextMessage {

    private String body;
    /**
     * Not set by any constructor here, so it stays null unless Gson fills it from incoming JSON.
     */
    private Map<Character, Map<String, String>> mentions;
    private String url;

    public ChatTextMessage(String body) {
        this.body = body;
    }

    public ChatTextMessage(String body, String url) {
        this.body = body;
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMedia() {
        return url;
    }

    public void setMedia(String url) {
        this.url = url;
    }
}
