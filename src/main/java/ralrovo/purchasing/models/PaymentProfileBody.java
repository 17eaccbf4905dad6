/*
 * Gson payload mirroring every field of a PaymentProfile, using each Java name as its JSON key,
 * filled in the constructor from the profile's getters.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PaymentProfileBody {
    @SerializedName(value = "ppid")
    public String ppid;

    @SerializedName(value = "type")
    public String type;

    @SerializedName(value = "maskedNbr")
    public String maskedNbr;

    @SerializedName(value = "cardNbr")
    public String cardNbr;

    @SerializedName(value = "cvv")
    public String cvv;

    @SerializedName(value = "expirationMonth")
    public int expirationMonth;

    @SerializedName(value = "expirationYear")
    public int expirationYear;

    @SerializedName(value = "vendorId")
    public String vendorId;

    @SerializedName(value = "lastUpdate")
    public Date lastUpdate;

    public PaymentProfileBody(PaymentProfile paymentProfile) {
        // With a null profile, all strings and lastUpdate stay null and both expiry ints stay 0.
        // Otherwise the full card number and CVV are copied alongside the masked number.
        if (paymentProfile != null) {
            this.ppid = paymentProfile.getPpid();
            this.type = paymentProfile.getType();
            this.maskedNbr = paymentProfile.getMaskedNbr();
            this.cardNbr = paymentProfile.getCardNbr();
            this.cvv = paymentProfile.getCvv();
            this.expirationMonth = paymentProfile.getExpirationMonth();
            this.expirationYear = paymentProfile.getExpirationYear();
            this.vendorId = paymentProfile.getVendorId();
            this.lastUpdate = paymentProfile.getLastUpdate();
        }
    }
}
