/*
 * Mutable holder for one notification's text and links. Setters fill it field by field and getters
 * return exactly what was set, with Java's defaults (null strings, 0 ints) for anything never set.
 */
package com.zensadex.beaconstac.models;

/**
 * A rule's notification as stored in NotificationsDB.
 */
public class MSNotification {

    private int id;
    private String title;
    private String body;
    /**
     * Holds the URL string as set, with no parsing or check. A null here means no URL was stored.
     */
    private String ok_action;
    private int card;
    private String cardUrl;
    private String media_urls;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The URL that a tap on the notification opens.
     */
    public String getOk_action() {
        return ok_action;
    }

    public void setOk_action(String ok_action) {
        this.ok_action = ok_action;
    }

    public void setCard(int card) {
        this.card = card;
    }

    public String getCardUrl() {
        return cardUrl;
    }

    public void setCardUrl(String cardUrl) {
        this.cardUrl = cardUrl;
    }

    /**
     * The picture's URL, empty when the notification has none.
     */
    public String getMedia_urls() {
        return media_urls;
    }

    /**
     * Keeps whatever string is passed, so the rule that the value is empty when there is no
     * picture depends on the code that fills it.
     */
    public void setMedia_urls(String media_urls) {
        this.media_urls = media_urls;
    }
}
