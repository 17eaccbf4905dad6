package ralrovo.purchasing.models;

import java.io.Serializable;

/**
 * A shipping method the server offers for an order. Price and day counts are kept as the strings
 * the server sends, and every field uses its own name as its key.
 */
public class ShippingOption implements Serializable {
    /**
     * No setters: options come only from the server through Gson.
     */
    private String name;
    /**
     * A string as sent, so parse it before any arithmetic; the same holds for the day counts.
     */
    private String price;
    private String serviceCode;
    private String transitDays;
    private String carrier;
    private String vendorId;
    private String daysToShip;

    /** NAME */

    public String getName() {
        return name;
    }

    /** PRICE */

    public String getPrice() {
        return price;
    }

    /** SERVICE CODE */

    public String getServiceCode() {
        return serviceCode;
    }

    /** TRANSIT DAYS */

    public String getTransitDays() {
        return transitDays;
    }

    /** CARRIER */

    public String getCarrier() {
        return carrier;
    }

    /** VENDOR ID */

    public String getVendorId() {
        return vendorId;
    }

    /** DAYS TO SHIP */

    public String getDaysToShip() {
        return daysToShip;
    }
}
