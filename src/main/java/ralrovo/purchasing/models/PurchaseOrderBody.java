/*
 * Builds the JSON payload for a purchase order by converting each nested model into its Body
 * counterpart. Gson then emits the addresses, payment, items and shipping method as plain objects.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseOrderBody {
    @SerializedName(value = "id")
    public int id;

    @SerializedName(value = "vendorId")
    public String vendorId;

    @SerializedName(value = "shipping")
    public AddressBody address;

    @SerializedName(value = "billing")
    public AddressBody billing;

    @SerializedName(value = "payment")
    public PaymentProfileBody paymentProfile;

    @SerializedName(value = "items")
    public List<StoreItemBody> storeItems;

    @SerializedName(value = "containerId")
    public String containerId;

    @SerializedName(value = "shippingMethod")
    public ShippingOptionBody shippingOption;

    @SerializedName(value = "salesTax")
    public String salesTax;

    @SerializedName(value = "total")
    public String total;

    /**
     * Private unlike the other fields, yet Gson serializes fields by reflection regardless of
     * access, so it is still written as creationDate.
     */
    @SerializedName(value = "creationDate")
    private Date creationDate;

    @SerializedName(value = "lastUpdated")
    public Date lastUpdated;

    @SerializedName(value = "orderStatus")
    public String orderStatus;

    public PurchaseOrderBody(PurchaseOrder order) {
        if (order != null) {
            this.id = order.getId();
            this.vendorId = order.getVendorId();
            // Each nested body is created even when the getter returns null. Those constructors
            // then leave their fields empty, so the JSON carries an object with null fields rather
            // than a null value.
            this.address = new AddressBody(order.getAddress());
            this.billing = new AddressBody(order.getBilling());
            this.paymentProfile = new PaymentProfileBody(order.getPaymentProfile());
            // Items are converted one by one into a fresh list, in the order the order's list
            // yields them; an empty list stays an empty array.
            List<StoreItemBody> itemBodyArray = new ArrayList<>();
            for (StoreItem item : order.getStoreItems()) {
                itemBodyArray.add(new StoreItemBody(item));
            }
            this.storeItems = itemBodyArray;
            this.containerId = order.getContainerId();
            // Sent under the key shippingMethod, just as the address field above goes out as
            // shipping.
            this.shippingOption = new ShippingOptionBody(order.getShippingOption());
            this.salesTax = order.getSalesTax();
            this.total = order.getTotal();
            this.creationDate = order.getCreationDate();
            this.lastUpdated = order.getLastUpdated();
            this.orderStatus = order.getOrderStatus();
        }
    }
}
