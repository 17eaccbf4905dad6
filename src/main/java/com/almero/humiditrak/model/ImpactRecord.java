package com.almero.humiditrak.model;

/**
 * One row of the IMPACT table: an impact on a container's sensor. The callers name the same
 * values in several ways (the g-force is also the magnitude and the threshold shown, the date is
 * also the notice key), so each value has one field under every name.
 */
public class ImpactRecord implements Comparable<ImpactRecord> {

    private int id;
    private String identifier;
    /**
     * getGForce, getMagnitude and getThreshold all return this value. DetailPresenter shows it
     * with one decimal and a "g".
     */
    private float gForce;
    /** UTC, yyyy-MM-dd HH:mm:ss.SSS, so text order is time order. */
    private String date;
    /** 0: the impact still waits for its notice; 1: handled. */
    private int status;

    public void setId(int id) {
        this.id = id;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setContainerId(String containerId) {
        this.identifier = containerId;
    }

    public float getGForce() {
        return gForce;
    }

    public void setGForce(float gForce) {
        this.gForce = gForce;
    }

    public float getMagnitude() {
        return gForce;
    }

    public void setMagnitude(float magnitude) {
        this.gForce = magnitude;
    }

    /**
     * The impact's own g-force, not a configured alert limit.
     */
    public float getThreshold() {
        return gForce;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDateTime() {
        return date;
    }

    /**
     * The date itself, so two impacts stamped with the same millisecond share a key.
     */
    public String getNoticeKey() {
        return date;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setNotificationStatus(int status) {
        this.status = status;
    }

    /** Oldest first; a missing date sorts before any date. */
    @Override
    public int compareTo(ImpactRecord other) {
        if (date == null) {
            return other.date == null ? 0 : -1;
        }
        // Impacts with equal dates compare as 0, so a sorted set built on this order keeps only
        // one of them.
        return other.date == null ? 1 : date.compareTo(other.date);
    }
}
