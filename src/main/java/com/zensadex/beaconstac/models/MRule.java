/*
 * Holds a read-only copy of an MSRule's id, name, dwell time and event code, taken once at
 * construction.
 */
package com.zensadex.beaconstac.models;

public class MRule {

    /**
     * @exclude
     */
    private int id;

    private String
            name;

    private int dwellTime;

    private int event;

    public MRule(MSRule rule) {
        this.id = rule.getId();
        this.dwellTime = rule.getDwellTime();
        this.event = rule.getEvent();
        this.name = rule.getName();

    }

    /**
     * Returns the ID of the rule.
     *
     * @return ID of the rule
     */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    /**
     * Maps the stored event code to a label: 1 gives "Campon", and every other value, such as 0 or
     * 2, gives "Beacon Exit".
     */
    public String getEvent() {
        if (this.event == 1) {
            return "Campon";
        } else {
            return "Beacon Exit";
        }
    }
}
