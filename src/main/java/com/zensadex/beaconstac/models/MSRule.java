/*
 * Setters fill every field and getters return them unchanged. No field is validated, so a rule's
 * meaning rests entirely on the values its producer stores.
 */
package com.zensadex.beaconstac.models;

import java.util.ArrayList;

/**
 * A rule as stored in RuleDB: when it triggers (event, dwell time, custom attributes) and what it
 * does (the ids of its notification and webhook, 0 for none).
 */
public class MSRule {

    private int id;
    private String name;
    private int organization;
    private String state;
    private int event;
    /**
     * In seconds. It is 0, Java's default, when setDwellTime is never called.
     */
    private int dwellTime;
    private String applyRuleBy;
    private String meta;
    private int notification;
    private int webhook;
    /**
     * Starts as an empty list, so a rule built without setCustomAttributes has no custom
     * attributes rather than a null list.
     */
    private ArrayList<MSCustomAttribute> customAttributes = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(int organization) {
        this.organization = organization;
    }

    /**
     * "A" for an active rule.
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    /**
     * @return the dwell time in seconds
     */
    public int getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }

    public void setApplyRuleBy(String applyRuleBy) {
        this.applyRuleBy = applyRuleBy;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public int getNotification() {
        return notification;
    }

    public void setNotification(int notification) {
        this.notification = notification;
    }

    public int getWebhook() {
        return webhook;
    }

    public void setWebhook(int webhook) {
        this.webhook = webhook;
    }

    /**
     * Returns the rule's own list, so adding to it or clearing it changes this rule.
     */
    public ArrayList<MSCustomAttribute> getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here, and passing null
     * makes the getter return null.
     */
    public void setCustomAttributes(ArrayList<MSCustomAttribute> customAttributes) {
        this.customAttributes = customAttributes;
    }
}
