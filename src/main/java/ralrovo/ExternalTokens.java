/*
 * Holds a token deserialized from the JSON key boveda, read through getBovedaKey.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExternalTokens implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("boveda")
    String boveda;

    public String getBovedaKey() {
        return boveda;
    }
}
