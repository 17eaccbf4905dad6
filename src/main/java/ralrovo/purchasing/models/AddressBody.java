/*
 * Flat Gson payload built from an Address through its getters, with each field bound to an
 * explicit JSON key such as address1 or countrycode.
 */
package ralrovo.purchasing.models;

import com.google.gson.annotations.SerializedName;

public class AddressBody {
    @SerializedName(value = "type")
    public String type;

    @SerializedName(value = "primary")
    public boolean primary;

    @SerializedName(value = "vendorId")
    public String vendorId;

    @SerializedName(value = "givenName")
    public String givenName;

    @SerializedName(value = "surname")
    public String surname;

    @SerializedName(value = "address1")
    public String firstAddress;

    @SerializedName(value = "address2")
    public String secondAddress;

    @SerializedName(value = "city")
    public String city;

    @SerializedName(value = "state")
    public String state;

    @SerializedName(value = "zipCode")
    public String zipCode;

    @SerializedName(value = "countrycode")
    public String countryCode;

    @SerializedName(value = "company")
    public String company;

    /**
     * A null address leaves every string null and primary false, so the body still serializes as
     * an object rather than null. Only getters are read, so the enum form of the type is not
     * carried over.
     */
    public AddressBody(Address address) {
        if (address != null) {
            this.type = address.getType();
            this.primary = address.isPrimary();
            this.vendorId = address.getVendorId();
            this.givenName = address.getGivenName();
            this.surname = address.getSurname();
            this.firstAddress = address.getFirstAddress();
            this.secondAddress = address.getSecondAddress();
            this.city = address.getCity();
            this.state = address.getState();
            this.zipCode = address.getZipCode();
            this.countryCode = address.getCountryCode();
            this.company = address.getCompany();
        }
    }
}
