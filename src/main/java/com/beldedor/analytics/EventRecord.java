package com.beldedor.analytics;

/**
 * One analytics event: a row of EventTable, or one built in memory (id 0) for the register and
 * referrer events.
 */
public class EventRecord {

    private long id;
    private int eventType;
    private long date;
    private int net;
    private String key;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Rough size in bytes of the event once encoded, used to cut uploads into batches: key, value
     * and room for the numbers and field names, grown by a third for the Base64 of the record.
     */
    public int getSize() {
        return ((key == null ? 0 : key.length()) + (value == null ? 0 : value.length()) + 64) * 4 / 3;
    }
}
