/*
 * Gson payload for one order line, copied from a StoreItem; PurchaseOrderBody builds one of these
 * per item in the order.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

public class StoreItemBody {
    @SerializedName(value = "id")
    public int id;

    @SerializedName(value = "qty")
    public int qty;

    @SerializedName(value = "name")
    public String name;

    @SerializedName(value = "price")
    public String price;

    @SerializedName(value = "vendorId")
    public String vendorId;

    @SerializedName(value = "reorderable")
    public boolean reorderable;

    @SerializedName(value = "sku")
    public String sku;

    @SerializedName(value = "url")
    public String url;

    /**
     * Sent under the snake_case key short_description, the only key here not in camel case.
     */
    @SerializedName(value = "short_description")
    public String short_description;

    public StoreItemBody(StoreItem storeItem) {
        // A null item leaves id and qty at 0, reorderable false and the text fields null.
        if (storeItem != null) {
            this.id = storeItem.getId();
            this.qty = storeItem.getQty();
            this.name = storeItem.getName();
            this.price = storeItem.getPrice();
            this.vendorId = storeItem.getVendorId();
            this.reorderable = storeItem.isReorderable();
            this.sku = storeItem.getSku();
            this.url = storeItem.getUrl();
            this.short_description = storeItem.getShort_description();
        }
    }
}
