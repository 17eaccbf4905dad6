/*
 * Gson payload for a shipping option copied from a ShippingOption. Price, transit days and days to
 * ship stay strings, exactly as the getters return them.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

public class ShippingOptionBody {
    @SerializedName(value = "name")
    public String name;

    @SerializedName(value = "price")
    public String price;

    @SerializedName(value = "serviceCode")
    public String serviceCode;

    @SerializedName(value = "transitDays")
    public String transitDays;

    @SerializedName(value = "carrier")
    public String carrier;

    @SerializedName(value = "vendorId")
    public String vendorId;

    @SerializedName(value = "daysToShip")
    public String daysToShip;

    public ShippingOptionBody(ShippingOption shippingOption) {
        // A null option leaves every field null, so an order without a shipping option still
        // serializes a shippingMethod object.
        if (shippingOption != null) {
            this.name = shippingOption.getName();
            this.price = shippingOption.getPrice();
            this.serviceCode = shippingOption.getServiceCode();
            this.transitDays = shippingOption.getTransitDays();
            this.carrier = shippingOption.getCarrier();
            this.vendorId = shippingOption.getVendorId();
            this.daysToShip = shippingOption.getDaysToShip();
        }
    }
}
