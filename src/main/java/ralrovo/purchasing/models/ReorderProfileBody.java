/*
 * Gson payload copied field by field from a ReorderProfile, keeping item id, vendor, quantity,
 * user, container, status and expiry date under matching JSON keys.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ReorderProfileBody {
    @SerializedName(value = "itemId")
    public int itemId;

    @SerializedName(value = "vendorId")
    public String vendorId;

    @SerializedName(value = "qty")
    public int qty;

    @SerializedName(value = "username")
    public String username;

    @SerializedName(value = "containerId")
    public String containerId;

    @SerializedName(value = "status")
    public String status;

    @SerializedName(value = "expDate")
    public Date expDate;

    public ReorderProfileBody(ReorderProfile reorderProfile) {
        // A null profile leaves itemId and qty at 0 and the remaining fields null, so the body
        // still serializes as an object.
        if (reorderProfile != null) {
            this.itemId = reorderProfile.getItemId();
            this.vendorId = reorderProfile.getVendorId();
            this.qty = reorderProfile.getQty();
            this.username = reorderProfile.getUsername();
            this.containerId = reorderProfile.getContainerId();
            this.status = reorderProfile.getStatus();
            this.expDate = reorderProfile.getExpDate();
        }
    }
}
