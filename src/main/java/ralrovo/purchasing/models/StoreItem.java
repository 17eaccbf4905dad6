package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An item of a vendor's store, and a line of an order once its quantity is set. Gson maps
 * short_description onto the renamed field; the other fields use their own names. Price is kept
 * as the string the server sends.
 */
public class StoreItem implements Serializable {
    private int id;
    /**
     * 0 as the catalogue sends an item, until setQty sets the order's quantity.
     */
    private int qty;
    private String name;
    /**
     * The string the server sends; parse it before any arithmetic.
     */
    private String price;
    private String vendorId;
    /**
     * False when the reply has no reorderable key.
     */
    private boolean reorderable;
    private String sku;
    private String url;

    @SerializedName(value = "short_description")
    private String shortDescription;

    /** ID */

    public int getId() {
        return id;
    }

    /** QUANTITY */

    public int getQty() {
        return qty;
    }

    /**
     * The number of this item to order; the catalogue sends the item without a chosen quantity.
     */
    public void setQty(int qty) {
        this.qty = qty;
    }

    /** NAME */

    public String getName() {
        return name;
    }

    /** PRICE */

    public String getPrice() {
        return price;
    }

    /** VENDOR ID */

    public String getVendorId() {
        return vendorId;
    }

    /** REORDERABLE */

    public boolean isReorderable() {
        return reorderable;
    }

    /** SKU */

    public String getSku() {
        return sku;
    }

    /** URL */

    public String getUrl() {
        return url;
    }

    /** SHORT DESCRIPTION */

    public String getShort_description() {
        // Named after the JSON key, not after the field.
        return shortDescription;
    }
}
