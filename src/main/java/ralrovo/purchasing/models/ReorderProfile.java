package ralrovo.purchasing.models;

import java.io.Serializable;
import java.util.Date;

/**
 * An automatic reorder of one store item for one container. It is also sent whole as the body of
 * an update, so every field uses its own name as its key: itemId, vendorId, qty, username,
 * containerId, status and expDate.
 */
public class ReorderProfile implements Serializable {
    private int itemId;
    private String vendorId;
    /**
     * The number of items each reorder places.
     */
    private int qty;
    /**
     * No setter: the value Gson read goes back unchanged in an update.
     */
    private String username;
    private String containerId;
    private String status;
    /**
     * A Date, so its form in the body follows the Gson instance's date format.
     */
    private Date expDate;

    /** ITEM ID */

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    /** VENDOR ID */

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    /** QUANTITY */

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    /** USERNAME */

    public String getUsername() {
        return username;
    }

    /** CONTAINER ID */

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    /** STATUS */

    public String getStatus() {
        return status;
    }

    /**
     * Sent as is; the values the server accepts are not checked here.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /** EXPIRATION DATE */

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }
}
