package ralrovo.purchasing.models;

import java.io.Serializable;
import java.util.List;

/**
 * A named group of a vendor's store items, as the shop/items/groups calls return it. Nothing reads
 * a group yet, so it has no accessors; every field uses its own name as its key.
 */
public class StoreItemGroup implements Serializable {
    private int id;
    private String name;
    private String vendorId;
    /**
     * Null when the reply has no items key.
     */
    private List<StoreItem> items;
}
