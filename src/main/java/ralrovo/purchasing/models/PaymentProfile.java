/*
 * Holds one stored payment card for a vendor and decides whether its data is complete enough to
 * use. setType maps the network code (VISA, MC, DISCOVER, AMEX) to the ASPaymentType enum.
 * complete() then checks that enum together with the card number, CVV, expiry and vendor id. Two
 * static helpers translate between the enum, a display name and the network code.
 */
package ralrovo.purchasing.models;

import java.io.Serializable;
import java.util.Date;

public class PaymentProfile implements Serializable {
    public static final String ASPaymentProfileVisaTypeValue = "VISA";
    public static final String ASPaymentProfileMastercardTypeValue = "MC";
    public static final String ASPaymentProfileDiscoverTypeValue = "DISCOVER";
    public static final String ASPaymentProfileAmericanExpressTypeValue = "AMEX";
    /**
     * Length bounds used by complete(): 15 to 16 characters for the card number and 3 to 4 for the
     * CVV, inclusive.
     */
    public static final int ASCreditCardNumberMinLength = 15;
    public static final int ASCreditCardNumberMaxLength = 16;
    public static final int ASCVVMinLength = 3;
    public static final int ASCVVMaxLength = 4;

    private String ppid;
    private String type;
    private String maskedNbr;
    private String cardNbr;
    private String cvv;
    private int expirationMonth;
    private int expirationYear;
    private String vendorId;
    private Date lastUpdate;
    /**
     * Enum form of type, assigned only by setType and read by complete().
     */
    private PaymentProfile.ASPaymentType asPaymentType;


    /** PPI */

    public String getPpid() {
        return ppid;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }


    /** PAYMENT TYPE */

    public String getType() {
        return type;
    }

    /**
     * Matching is exact and case-sensitive, so "MC" gives ASPaymentTypeMastercard while "mc" or
     * "Mastercard" gives ASPaymentTypeUnknown. A null type is stored and then throws
     * NullPointerException at the switch.
     */
    public void setType(String type) {
        this.type = type;
        switch (type) {
            case ASPaymentProfileVisaTypeValue:
                this.asPaymentType = PaymentProfile.ASPaymentType.ASPaymentTypeVisa;
                break;
            case ASPaymentProfileMastercardTypeValue:
                this.asPaymentType = PaymentProfile.ASPaymentType.ASPaymentTypeMastercard;
                break;
            case ASPaymentProfileDiscoverTypeValue:
                this.asPaymentType = PaymentProfile.ASPaymentType.ASPaymentTypeDiscover;
                break;
            case ASPaymentProfileAmericanExpressTypeValue:
                this.asPaymentType = PaymentProfile.ASPaymentType.ASPaymentTypeAmericanExpress;
                break;
            default:
                this.asPaymentType = PaymentProfile.ASPaymentType.ASPaymentTypeUnknown;
                break;
        }
    }

    public String getMaskedNbr() {
        return maskedNbr;
    }

    public void setMaskedNbr(String maskedNbr) {
        this.maskedNbr = maskedNbr;
    }

    public String getCardNbr() {
        return cardNbr;
    }

    public void setCardNbr(String cardNbr) {
        this.cardNbr = cardNbr;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public int getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(int expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public int getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(int expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date mLastUpdate) {
        this.lastUpdate = mLastUpdate;
    }


    /** COMPLETE */

    public boolean complete() {
        // For example, a 16-character card number, a 3-character CVV, month 12, a nonzero year and
        // a non-empty vendor id pass, while a 14-character number fails the minimum. Lengths count
        // characters, not digits. Month and year are only checked for being nonzero, not for range
        // or expiry.
        return  (this.asPaymentType != PaymentProfile.ASPaymentType.ASPaymentTypeUnknown && this.cardNbr != null && this.cardNbr.length() >= PaymentProfile.ASCreditCardNumberMinLength &&
                this.cardNbr.length() <= PaymentProfile.ASCreditCardNumberMaxLength && this.cvv != null && this.cvv.length() >= PaymentProfile.ASCVVMinLength &&
                this.cvv.length() <= PaymentProfile.ASCVVMaxLength && this.expirationMonth != 0 &&  this.expirationYear != 0 && this.vendorId != null && this.vendorId.length() != 0);
    }

    /** HELPER METHODS */

    public static String getCardTextForType(PaymentProfile.ASPaymentType type) {
        // Returns the display name for a network. ASPaymentTypeUnknown has no case and yields the
        // empty string, and a null type throws at the switch.
        String returnText = "";
        switch (type) {
            case ASPaymentTypeVisa:
                returnText = "Visa";
                break;
            case ASPaymentTypeMastercard:
                returnText = "MasterCard";
                break;
            case ASPaymentTypeDiscover:
                returnText = "Discover";
                break;
            case ASPaymentTypeAmericanExpress:
                returnText = "American Express";
                break;
        }
        return returnText;
    }

    public static String getCardTypeStringForText(String text) {
        String returnText = "";
        // Inverse of getCardTextForType, producing the code that setType understands. "Visa"
        // becomes "VISA", which maps back to ASPaymentTypeVisa. Unrecognised text gives "", which
        // setType maps to ASPaymentTypeUnknown.
        switch (text) {
            case "Visa":
                returnText = "VISA";
                break;
            case "MasterCard":
                returnText = "MC";
                break;
            case "Discover":
                returnText = "DISCOVER";
                break;
            case "American Express":
                returnText = "AMEX";
                break;
        }
        return returnText;
    }

    public enum ASPaymentType {
        ASPaymentTypeUnknown,
        ASPaymentTypeVisa,
        ASPaymentTypeMastercard,
        ASPaymentTypeAmericanExpress,
        ASPaymentTypeDiscover
    }
}
