/*
 * Setters fill it and getters return the same objects. The key/value map is shared with whoever
 * holds it, not copied.
 */
package com.zensadex.beaconstac.models;

import java.util.HashMap;

/**
 * A rule's webhook as stored in WebhookDB: the URL it is posted to and the key/values it carries.
 */
public class Webhook {

    private int id;
    private String name;
    private String url;
    /**
     * Starts empty, so getKeyValues never yields null unless setKeyValues(null) is called.
     */
    private HashMap<String, String> keyValues = new HashMap<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Callers that add to the returned map change this webhook's values.
     */
    public HashMap<String, String> getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(HashMap<String, String> keyValues) {
        this.keyValues = keyValues;
    }
}
