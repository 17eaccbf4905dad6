/*
 * Holds one postal address tied to a vendor, with Gson key overrides for the line and country
 * fields, and supplies the comparison logic for it. setType keeps the string type and the
 * ASAddressType enum in step. complete() reads that enum together with the required text fields to
 * decide whether the address is usable. hashForSort and isEqual both normalise text through
 * fixSpaces, so text fields that differ only by surrounding whitespace or non-breaking spaces hash
 * and compare alike. hashCode and equals delegate to them with type and primary included.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Address implements Serializable {
    /**
     * Type strings recognised by setType; any other value, including TYPE_UNKNOWN, maps to
     * ASAddressTypeUnknown.
     */
    public static final String TYPE_UNKNOWN = "unknown";
    public static final String BILLING_TYPE = "billing";
    public static final String SHIPPING_TYPE = "shipping";

    private String vendorId;
    /**
     * Enum form of type, assigned only by setType; complete() checks this rather than the raw
     * string.
     */
    private ASAddressType asAddresstype;
    private String type;

    private String city;
    private String givenName;
    private String surname;

    /**
     * Gson reads and writes this field under the JSON key address1 instead of its Java name;
     * address2 and countrycode below work the same way.
     */
    @SerializedName(value = "address1")
    private String firstAddress;

    @SerializedName(value = "address2")
    private String secondAddress;
    private String state;
    private String zipCode;

    @SerializedName(value = "countrycode")
    private String countryCode;
    private String company;

    private boolean primary;

    /** PRIMARY */

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /** VENDOR ID */

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) { this.vendorId = vendorId; }

    /** TYPE */

    public String getType() {
        return type;
    }

    /**
     * Matching is exact and case-sensitive, so "billing" gives ASAddressTypeBilling while
     * "Billing" or "unknown" falls to ASAddressTypeUnknown. A null type is stored first and then
     * throws NullPointerException at the switch, so the enum is left unchanged.
     */
    public void setType(String type) {
        this.type = type;
        switch (type) {
            case BILLING_TYPE:
                this.asAddresstype = ASAddressType.ASAddressTypeBilling;
                break;
            case SHIPPING_TYPE:
                this.asAddresstype = ASAddressType.ASAddressTypeShipping;
                break;
            default:
                this.asAddresstype = ASAddressType.ASAddressTypeUnknown;
                break;
        }
    }

    /** CITY */

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /** GIVEN NAME */

    public String getGivenName() { return givenName; }

    public void setGivenName(String first_name) { this.givenName = first_name; }

    /** SURNAME */

    public String getSurname() {
        return surname;
    }

    public void setSurname(String last_name) {
        this.surname = last_name;
    }

    /** STATE */

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** ZIP CODE */

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /** COUNTRY CODE*/

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountrycode(String countryCode) {
        this.countryCode = countryCode;
    }

    /** COMPANY */

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /** LINE 1 */

    public String getFirstAddress() {
        return firstAddress;
    }

    public void setFirstAddress(String address) {
        this.firstAddress = address;
    }

    /** 2 */

    public String getSecondAddress() {
        return secondAddress;
    }

    public void setSecondAddress(String secondAddress) {
        this.secondAddress = secondAddress;
    }

    /** SORTING AND HASHING */

    public int hashForSort(boolean includeSecondary) {
        String toHash = "";
        if (includeSecondary) {
            toHash += BILLING_TYPE.equals(type) ? "t:B" : SHIPPING_TYPE.equals(type) ? "t:S" : "t:U";
            toHash += primary ? " p:y" : " p:n";
        }
        // Appending an empty string turns a null field into the text null, so fixSpaces never
        // receives null here.
        toHash += " fn:" + fixSpaces(this.givenName + "");
        toHash += " ln:" + fixSpaces(this.surname + "");
        toHash += " co:" + fixSpaces(this.company + "");
        toHash += " a1:" + fixSpaces(this.firstAddress + "");
        toHash += " a2:" + fixSpaces(this.secondAddress + "");
        toHash += " ci:" + fixSpaces(this.city + "");
        toHash += " st:" + fixSpaces(this.state + "");
        toHash += " zc:" + fixSpaces(this.zipCode + "");
        toHash += " cc:" + fixSpaces(this.countryCode + "");
        return toHash.hashCode();
    }

    private String fixSpaces(String inputString) {
        return inputString == null ? null : inputString.replace("\u00a0", " ").trim();
    }

    /**
     * Hashes with type and primary included, which is the same includeSecondary value that equals
     * passes to isEqual.
     */
    public int hashCode() {
        return hashForSort(true);
    }

    /**
     * Requires a recognised billing or shipping type plus a non-empty vendor id, given name,
     * surname, first line, city, state, zip code and country code; secondAddress, company and
     * primary are not checked. Lengths are tested untrimmed, so a single space counts as filled.
     */
    public boolean complete() {
        return (this.asAddresstype != ASAddressType.ASAddressTypeUnknown && this.vendorId != null &&
                this.vendorId.length() != 0 && this.givenName != null && this.givenName.length() != 0 &&
                this.surname != null && this.surname.length() != 0 && this.firstAddress != null
                && this.firstAddress.length() != 0 && this.city != null && this.city.length() != 0 &&
                this.state != null && this.state.length() != 0 && this.zipCode != null && this.zipCode.length() != 0
                && this.countryCode != null && this.countryCode.length() != 0);
    }

    public enum ASAddressType {
        ASAddressTypeUnknown,
        ASAddressTypeBilling,
        ASAddressTypeShipping
    }

    /**
     * Two nulls match, a null on only one side does not, and non-null values match when their
     * fixSpaces forms are equal. Type and primary count only when includeSecondary is true. The
     * argument is cast without a check, so callers other than equals must pass an Address.
     */
    public boolean isEqual(Object obj, boolean includeSecondary) {
        if (this == obj) return true;
        boolean isTheSame;
        Address address = (Address) obj;
        boolean vendorIdBool = (this.vendorId == null && address.getVendorId() == null) || (this.vendorId != null && fixSpaces(this.vendorId).equals(fixSpaces(address.getVendorId())));
        boolean type =  (this.type == null && address.getType() == null) || (this.type != null && fixSpaces(this.type).equals(fixSpaces(address.getType())));
        boolean primaryAddress = (this.primary == address.isPrimary());
        boolean firstName = (this.givenName == null && address.getGivenName() == null) || (this.givenName != null && fixSpaces(this.givenName).equals(fixSpaces(address.getGivenName())));
        boolean lastName = (this.surname == null && address.getSurname() == null) || (this.surname != null && fixSpaces(this.surname).equals(fixSpaces(address.getSurname())));
        boolean address1 = (this.firstAddress == null && address.getFirstAddress() == null) || (this.firstAddress != null && fixSpaces(this.firstAddress).equals(fixSpaces(address.getFirstAddress())));
        boolean address2 = (this.secondAddress == null && address.getSecondAddress() == null) || (this.secondAddress != null && fixSpaces(this.secondAddress).equals(fixSpaces(address.getSecondAddress())));
        boolean city = (this.city == null && address.getCity() == null) || (this.city != null && fixSpaces(this.city).equals(fixSpaces(address.getCity())));
        boolean state = (this.state == null && address.getState() == null) || (this.state != null && fixSpaces(this.state).equals(fixSpaces(address.getState())));
        boolean zipCode = (this.zipCode == null && address.getZipCode() == null) || (this.zipCode != null && fixSpaces(this.zipCode).equals(fixSpaces(address.getZipCode())));
        boolean countryCode = (this.countryCode == null && address.getCountryCode() == null) || (this.countryCode != null && fixSpaces(this.countryCode).equals(fixSpaces(address.getCountryCode())));
        boolean company = (this.company == null && address.getCompany() == null) || (this.company != null && fixSpaces(this.company).equals(fixSpaces(address.getCompany())));
        isTheSame = vendorIdBool && firstName && lastName && address1 && address2 && city && state && zipCode && countryCode && company;
        if (includeSecondary) {
            isTheSame = isTheSame && type && primaryAddress;
        }
        return isTheSame;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test rejects null and non-Address objects before isEqual performs its
        // unchecked cast.
        return obj instanceof Address && isEqual(obj, true);
    }
}
