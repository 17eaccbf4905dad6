/*
 * Holds the values of one summarized row with no logic of its own; DetailPresenter reads it
 * through the getters, sorts rows into chart columns by their dates and averages humidity and
 * temperature. Each alias setter writes the same field as its plain setter, so when both are
 * called the later value stays.
 */
package com.almero.humiditrak.model;

/**
 * One row of the HOURLY table: a container's readings summed up over an hour (or, when read back
 * summarized, over a longer span). The lowest and highest values are also called min and max, and
 * the container id also the identifier; each value has one field under every name.
 */
public class EnvironmentRecord {

    private int id;
    private String identifier;
    /**
     * The row's UTC hour as text; DetailPresenter parses it with the hour pattern only when the
     * high humidity date is missing or unreadable, and a row it still cannot place in a column is
     * left out of the chart.
     */
    private String date;
    private int count;
    /**
     * Humidity in percent and temperature in degrees Celsius; DetailPresenter averages these
     * across rows and converts temperature to Fahrenheit only for display.
     */
    private float humidity;
    private float temperature;
    /**
     * The extremes DetailPresenter compares across rows to pick the highest and lowest reading of
     * a span; they are stored unconverted, like the averages.
     */
    private float lowHumidity;
    private String lowHumidityDate;
    private float highHumidity;
    /**
     * UTC date and time of the highest humidity; DetailPresenter dates each row by it and picks
     * the newest row by comparing these texts, so their format must sort in time order.
     */
    private String highHumidityDate;
    /**
     * Each temperature extreme's date is shown beside it, converted from UTC to local time, when
     * temperature is the kind on screen.
     */
    private float lowTemperature;
    private String lowTemperatureDate;
    private float highTemperature;
    private String highTemperatureDate;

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSampleCount(int count) {
        this.count = count;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getLowHumidity() {
        return lowHumidity;
    }

    public void setLowHumidity(float lowHumidity) {
        this.lowHumidity = lowHumidity;
    }

    public void setMinHumidity(float minHumidity) {
        this.lowHumidity = minHumidity;
    }

    public String getLowHumidityDate() {
        return lowHumidityDate;
    }

    public void setLowHumidityDate(String lowHumidityDate) {
        this.lowHumidityDate = lowHumidityDate;
    }

    public void setMinHumidityDate(String minHumidityDate) {
        this.lowHumidityDate = minHumidityDate;
    }

    public float getHighHumidity() {
        return highHumidity;
    }

    public void setHighHumidity(float highHumidity) {
        this.highHumidity = highHumidity;
    }

    public void setMaxHumidity(float maxHumidity) {
        this.highHumidity = maxHumidity;
    }

    public String getHighHumidityDate() {
        return highHumidityDate;
    }

    public void setHighHumidityDate(String highHumidityDate) {
        this.highHumidityDate = highHumidityDate;
    }

    public void setMaxHumidityDate(String maxHumidityDate) {
        this.highHumidityDate = maxHumidityDate;
    }

    public float getLowTemperature() {
        return lowTemperature;
    }

    public void setLowTemperature(float lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public void setMinTemperature(float minTemperature) {
        this.lowTemperature = minTemperature;
    }

    public String getLowTemperatureDate() {
        return lowTemperatureDate;
    }

    public void setLowTemperatureDate(String lowTemperatureDate) {
        this.lowTemperatureDate = lowTemperatureDate;
    }

    public void setMinTemperatureDate(String minTemperatureDate) {
        this.lowTemperatureDate = minTemperatureDate;
    }

    public float getHighTemperature() {
        return highTemperature;
    }

    public void setHighTemperature(float highTemperature) {
        this.highTemperature = highTemperature;
    }

    public void setMaxTemperature(float maxTemperature) {
        this.highTemperature = maxTemperature;
    }

    public String getHighTemperatureDate() {
        return highTemperatureDate;
    }

    public void setHighTemperatureDate(String highTemperatureDate) {
        this.highTemperatureDate = highTemperatureDate;
    }

    public void setMaxTemperatureDate(String maxTemperatureDate) {
        this.highTemperatureDate = maxTemperatureDate;
    }
}
