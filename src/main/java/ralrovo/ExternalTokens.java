package ralrovo;

import com.google.a.a.c_2;

import java.io.Serializable;

public class ExternalTokens implements Serializable {
    /**
     * Changing this breaks reading previously serialized tokens.
     */
    private static final long serialVersionUID = 1L;

    @c_2(a="boveda")
    String boveda;

    public String getBovedaKey() {
        return boveda;
    }
}
