package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order for one vendor. The caller fills in the shipping address, items and shipping method;
 * the server fills in the id, tax, total, dates and status. Gson maps
 * shipping, payment, items and shippingMethod onto the renamed fields; the other fields use their
 * own names.
 */
public class PurchaseOrder implements Serializable {
    /**
     * Set by the server: 0 until an order comes back from it.
     */
    private int id;
    private String vendorId;

    @SerializedName(value = "shipping")
    private Address address;
    /**
     * No setter: only Gson fills it from the reply.
     */
    private Address billing;

    @SerializedName(value = "payment")
    private PaymentProfile paymentProfile;

    /**
     * Starts empty: PurchaseOrderBody copies every item, so the list must never be null.
     */
    @SerializedName(value = "items")
    private List<StoreItem> storeItems = new ArrayList<>();
    /**
     * No setter: the server fills it.
     */
    private String containerId;

    @SerializedName(value = "shippingMethod")
    private ShippingOption shippingOption;
    /**
     * Tax and total stay the server's strings; parse them before any arithmetic.
     */
    private String salesTax;
    private String total;
    private Date creationDate;
    private Date lastUpdated;
    /**
     * No setter: the server reports the status.
     */
    private String orderStatus;

    /** ID */

    public int getId() {
        return id;
    }

    /** VENDOR ID */

    public String getVendorId() {
        return vendorId;
    }

    /** SHIPPING ADDRESS */

    public Address getAddress() {
        return address;
    }

    /**
     * Sent under the key "shipping".
     */
    public void setAddress(Address address) {
        this.address = address;
    }

    /** BILLING ADDRESS */

    public Address getBilling() {
        return billing;
    }

    /** PAYMENT PROFILE */

    public PaymentProfile getPaymentProfile() {
        return paymentProfile;
    }

    /** STORE ITEMS */

    public List<StoreItem> getStoreItems() {
        return storeItems;
    }

    /**
     * Keep this non-null, e.g. an empty list: PurchaseOrderBody copies every item.
     */
    public void setStoreItems(List<StoreItem> storeItems) {
        this.storeItems = storeItems;
    }

    /** CONTAINER ID */

    public String getContainerId() {
        return containerId;
    }

    /** SHIPPING OPTION */

    public ShippingOption getShippingOption() {
        return shippingOption;
    }

    /**
     * Sent under the key "shippingMethod".
     */
    public void setShippingOption(ShippingOption shippingOption) {
        this.shippingOption = shippingOption;
    }

    /** SALES TAX */

    public String getSalesTax() {
        return salesTax;
    }

    /** TOTAL */

    public String getTotal() {
        return total;
    }

    /** CREATION DATE */

    public Date getCreationDate() {
        return creationDate;
    }

    /** LAST UPDATED */

    public Date getLastUpdated() {
        return lastUpdated;
    }

    /** ORDER STATUS */

    public String getOrderStatus() {
        return orderStatus;
    }
}
