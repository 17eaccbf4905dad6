// Stand-in for the store's billing back end, part of the cloud stand-in (CloudServer): the catalogue,
// shipping services and tax rates come from shop.json (test resources), addresses and payment
// profiles are those a test files for an account, reorder profiles are kept in memory, and prices,
// shipping and taxes are worked out from the catalogue. An order is recorded and answered unpaid
// (HTTP 402), always: nothing here takes a payment.
package standin.cloud;

import static standin.cloud.CloudServer.array;
import static standin.cloud.CloudServer.date;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Shop {

    private final CloudServer server;
    private final JsonObject data;
    private final Map<String, List<JsonObject>> addresses = new HashMap<>();
    private final Map<String, List<JsonObject>> paymentProfiles = new HashMap<>();
    private final Map<String, JsonObject> reorders = new LinkedHashMap<>();
    private final List<JsonObject> orders = new ArrayList<>();

    Shop(CloudServer server) {
        this.server = server;
        data = JsonParser.parseReader(new InputStreamReader(
                Shop.class.getResourceAsStream("shop.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    void reset() {
        addresses.clear();
        paymentProfiles.clear();
        reorders.clear();
        orders.clear();
    }

    /** Files an address (JSON as the SDK's Address reads it) for an account. */
    public void addAddress(String username, String address) {
        synchronized (server) {
            addresses.computeIfAbsent(username, k -> new ArrayList<>()).add(JsonParser.parseString(address).getAsJsonObject());
        }
    }

    /** Files a card for an account; like a billing back end, it keeps only the last four digits. */
    public void addPaymentProfile(String username, String paymentProfile) {
        JsonObject profile = JsonParser.parseString(paymentProfile).getAsJsonObject();
        String number = profile.remove("cardNbr").getAsString();
        profile.remove("cvv");
        profile.addProperty("maskedNbr", "XXXX" + number.substring(number.length() - 4));
        synchronized (server) {
            paymentProfiles.computeIfAbsent(username, k -> new ArrayList<>()).add(profile);
        }
    }

    /** The orders placed so far, each with its status. */
    public List<JsonObject> orders() {
        synchronized (server) {
            List<JsonObject> copies = new ArrayList<>();
            orders.forEach(order -> copies.add(order.deepCopy()));
            return copies;
        }
    }

    JsonElement route(CloudServer.Request r, String user) {
        if (r.is("GET", "shop", "items", "*")) {
            JsonArray items = new JsonArray();
            for (JsonElement item : data.getAsJsonArray("items")) {
                JsonObject copy = item.getAsJsonObject().deepCopy();
                copy.addProperty("vendorId", r.at(2));
                items.add(copy);
            }
            return items;
        }
        if (r.is("GET", "shop", "address", "*")) {
            return ofVendor(addresses.getOrDefault(user, new ArrayList<>()), r.at(2), r.query.get("type"));
        }
        if (r.is("GET", "shop", "payment", "*")) {
            return ofVendor(paymentProfiles.getOrDefault(user, new ArrayList<>()), r.at(2), null);
        }
        if (r.is("POST", "shop", "shipping", "options", "*")) {
            int count = priced(r.json(), r.at(3)).get("itemCount").getAsInt();
            JsonArray options = new JsonArray();
            for (JsonElement service : data.getAsJsonArray("shipping")) {
                options.add(shippingOption(service.getAsJsonObject(), count, r.at(3)));
            }
            return options;
        }
        if (r.is("POST", "shop", "taxes", "calculate", "*")) {
            JsonObject order = priced(r.json(), r.at(3));
            order.remove("itemCount");
            return order;
        }
        if (r.is("POST", "shop", "orders", "*")) {
            JsonObject order = priced(r.json(), r.at(2));
            order.remove("itemCount");
            order.addProperty("id", orders.size() + 1);
            order.addProperty("username", user);
            order.addProperty("orderStatus", "unpaid");
            orders.add(order);
            throw new CloudServer.Refusal(402, "payment required");
        }
        if (r.path.size() >= 4 && r.at(1).equals("reorders")) {
            return reorders(r, user);
        }
        throw new CloudServer.Refusal(404, "no such resource");
    }

    private JsonElement reorders(CloudServer.Request r, String user) {
        String containerId = r.at(2);
        String vendorId = r.at(3);
        if (!server.owns(user, containerId)) {
            throw new CloudServer.Refusal(404, "no such container");
        }
        if (r.is("GET", "shop", "reorders", "*", "*")) {
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject profile : reorders.values()) {
                if (profile.get("containerId").getAsString().equals(containerId) && profile.get("vendorId").getAsString().equals(vendorId)) {
                    found.add(profile);
                }
            }
            return array(found);
        }
        String key = containerId + "/" + vendorId + "/" + r.at(4);
        JsonObject profile = reorders.get(key);
        if (r.is("PUT", "shop", "reorders", "*", "*", "*")) {
            JsonObject item = item(Integer.parseInt(r.at(4)));
            if (profile != null) {
                throw new CloudServer.Refusal(409, "the profile exists");
            }
            if (item == null || !item.get("reorderable").getAsBoolean()) {
                throw new CloudServer.Refusal(400, "the item cannot be reordered");
            }
            profile = new JsonObject();
            profile.addProperty("itemId", Integer.parseInt(r.at(4)));
            profile.addProperty("vendorId", vendorId);
            profile.addProperty("containerId", containerId);
            profile.addProperty("username", user);
            reorders.put(key, profile);
        } else if (profile == null) {
            throw new CloudServer.Refusal(404, "no such profile");
        } else if (r.is("DELETE", "shop", "reorders", "*", "*", "*")) {
            return reorders.remove(key);
        } else if (!r.is("POST", "shop", "reorders", "*", "*", "*")) {
            throw new CloudServer.Refusal(404, "no such resource");
        }
        JsonObject body = r.json();
        for (String field : new String[]{"qty", "status", "expDate"}) {
            if (body.has(field)) {
                profile.add(field, body.get(field));
            }
        }
        if (profile.has("expDate")) {
            date(profile.get("expDate").getAsString());
        }
        return profile;
    }

    private static JsonArray ofVendor(List<JsonObject> list, String vendorId, String type) {
        JsonArray found = new JsonArray();
        for (JsonObject entry : list) {
            if (entry.get("vendorId").getAsString().equals(vendorId) && (type == null || entry.get("type").getAsString().equals(type))) {
                found.add(entry);
            }
        }
        return found;
    }

    private JsonObject item(int id) {
        for (JsonElement item : data.getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject shippingOption(JsonObject service, int count, String vendorId) {
        JsonObject option = service.deepCopy();
        BigDecimal price = new BigDecimal(option.remove("base").getAsString())
                .add(new BigDecimal(option.remove("perItem").getAsString()).multiply(BigDecimal.valueOf(count)));
        option.addProperty("price", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
        option.addProperty("vendorId", vendorId);
        return option;
    }

    /**
     * Prices an order from the catalogue (not from the prices it carries): its items, the chosen
     * shipping service, and the tax on the items at the rate of the state it ships to.
     */
    private JsonObject priced(JsonObject order, String vendorId) {
        BigDecimal items = BigDecimal.ZERO;
        int count = 0;
        for (JsonElement line : order.getAsJsonArray("items")) {
            JsonObject item = item(line.getAsJsonObject().get("id").getAsInt());
            int qty = line.getAsJsonObject().get("qty").getAsInt();
            if (item == null || qty <= 0) {
                throw new CloudServer.Refusal(400, "no such item or quantity");
            }
            items = items.add(new BigDecimal(item.get("price").getAsString()).multiply(BigDecimal.valueOf(qty)));
            count += qty;
        }
        if (count == 0) {
            throw new CloudServer.Refusal(400, "the order is empty");
        }
        BigDecimal shipping = BigDecimal.ZERO;
        JsonObject method = order.getAsJsonObject("shippingMethod");
        for (JsonElement service : data.getAsJsonArray("shipping")) {
            if (method != null && service.getAsJsonObject().get("serviceCode").equals(method.get("serviceCode"))) {
                shipping = new BigDecimal(shippingOption(service.getAsJsonObject(), count, vendorId).get("price").getAsString());
            }
        }
        JsonObject address = order.getAsJsonObject("shipping");
        JsonElement state = address == null ? null : address.get("state");
        JsonElement rate = state == null ? null : data.getAsJsonObject("taxRates").get(state.getAsString());
        BigDecimal tax = items.multiply(rate == null ? BigDecimal.ZERO : rate.getAsBigDecimal()).setScale(2, RoundingMode.HALF_UP);
        order.addProperty("vendorId", vendorId);
        order.addProperty("salesTax", tax.toPlainString());
        order.addProperty("total", items.add(shipping).add(tax).setScale(2, RoundingMode.HALF_UP).toPlainString());
        order.addProperty("itemCount", count);
        return order;
    }
}
