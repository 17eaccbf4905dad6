/*
 * Tests the store calls of PurchasingManager against a server whose addresses, cards and orders
 * the test seeds through server.shop(). Before each test an account is signed up, a manager is
 * built for the first Vendor value, and the catalogue is loaded, with the first item's vendor id
 * kept. Every seeded record carries that id. Each store call takes a Result as its callback, and
 * the tests read it with ok() for an answer or failed() for an error. Each test checks one flow:
 * wallet and pricing, the reorder-profile life cycle, and an unpaid order.
 */
package ralrovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrovo.exception.ContainerManagerException;
import ralrovo.purchasing.PurchasingManager;
import ralrovo.purchasing.models.Address;
import ralrovo.purchasing.models.PaymentProfile;
import ralrovo.purchasing.models.PurchaseOrder;
import ralrovo.purchasing.models.ReorderProfile;
import ralrovo.purchasing.models.ShippingOption;
import ralrovo.purchasing.models.StoreItem;

/** The store through PurchasingManager, against the billing stand-in of the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends CloudTestSupport {

    PurchasingManager shop;
    /**
     * Reloaded before each test, so the quantity that order() sets on its first item does not
     * carry over into the next test.
     */
    List<StoreItem> catalogue;
    String vendorId;

    @Before
    public void openTheStore() {
        signUp();
        // The SDK knows one vendor.
        shop = sdk.getCloud().getPurchasingManagerBuilder().withVendor(PurchasingManager.Vendor.values()[0]).build();
        Result<List<StoreItem>> items = new Result<>();
        shop.getStoreItemsForVendor(items);
        catalogue = items.ok();
        // The addresses, card and reorder profile seeded below all carry this id, taken from the
        // first catalogue item.
        vendorId = catalogue.get(0).getVendorId();
    }

    /**
     * Builds an order that holds only the first catalogue item. The quantity is set on that same
     * list element, so the catalogue entry changes too. A null address is passed on as it is.
     */
    PurchaseOrder order(int qty, Address shipping) {
        StoreItem packs = catalogue.get(0);
        packs.setQty(qty);
        PurchaseOrder order = new PurchaseOrder();
        order.setStoreItems(List.of(packs));
        order.setAddress(shipping);
        return order;
    }

    @Test
    public void catalogueWalletShippingAndTaxes() {
        assertEquals(3, catalogue.size());
        assertEquals("11.99", catalogue.get(0).getPrice());
        // The type field decides which list each address comes back in: the shipping query gives
        // Fresno and the billing query gives Albany.
        server.shop().addAddress(USER, "{vendorId:'" + vendorId + "', type:'shipping', givenName:'Ada', city:'Fresno', state:'CA'}");
        server.shop().addAddress(USER, "{vendorId:'" + vendorId + "', type:'billing', givenName:'Ada', city:'Albany', state:'NY'}");
        server.shop().addPaymentProfile(USER, "{vendorId:'" + vendorId + "', type:'VISA', cardNbr:'4111111111111111', cvv:'123', expirationMonth:4, expirationYear:2031}");

        Result<List<Address>> shipping = new Result<>();
        shop.getShippingAddressesForVendor(shipping);
        Address home = shipping.ok().get(0);
        assertEquals("Fresno", home.getCity());
        Result<List<Address>> billing = new Result<>();
        shop.getBillingAddressesForVendor(billing);
        assertEquals("Albany", billing.ok().get(0).getCity());
        Result<List<PaymentProfile>> cards = new Result<>();
        shop.getPaymentProfilesForVendor(cards);
        PaymentProfile card = cards.ok().get(0);
        // Only the last four digits come back, behind a mask, and the full card number is absent
        // from the answer.
        assertEquals("XXXX1111", card.getMaskedNbr());
        assertNull(card.getCardNbr());

        PurchaseOrder order = order(2, home);
        Result<List<ShippingOption>> options = new Result<>();
        shop.getShippingOptionsForVendor(order, options);
        ShippingOption ground = options.ok().get(0);
        assertEquals("5.99", ground.getPrice());
        // Taxes are asked for only after a shipping option is set on the order, and the total
        // below includes that option's price.
        order.setShippingOption(ground);
        Result<PurchaseOrder> taxes = new Result<>();
        shop.getTaxesForVendor(order, taxes);
        assertEquals("1.74", taxes.ok().getSalesTax());
        // Traced: 2 × 11.99 = 23.98, plus 5.99 ground shipping = 29.97, plus 1.74 tax = 31.71.
        assertEquals("31.71", taxes.ok().getTotal());
    }

    @Test
    public void reorderProfilesAreCreatedEditedListedAndDeleted() throws Exception {
        Container case1 = addContainer();
        ReorderProfile profile = new ReorderProfile();
        profile.setContainerId(case1.getIdentifier());
        profile.setVendorId(vendorId);
        profile.setItemId(catalogue.get(0).getId());
        profile.setQty(1);
        profile.setStatus("active");
        profile.setExpDate(new Date());

        Result<Void> create = new Result<>();
        shop.createReorderProfile(profile, create);
        // ok() is called only to check that the call succeeded; its Void value is not used. The
        // edit below runs on the profile that was just created.
        create.ok();
        profile.setQty(3);
        Result<Void> edit = new Result<>();
        shop.editReorderProfile(profile, edit);
        edit.ok();
        Result<List<ReorderProfile>> listed = new Result<>();
        shop.getReorderProfilesForVendor(case1, listed);
        assertEquals(3, listed.ok().get(0).getQty());
        // The profile that was sent had no username, yet the listed one carries the signed-in
        // account's name.
        assertEquals(USER, listed.ok().get(0).getUsername());

        Result<Void> delete = new Result<>();
        shop.deleteReorderProfile(profile, delete);
        delete.ok();
        Result<List<ReorderProfile>> none = new Result<>();
        shop.getReorderProfilesForVendor(case1, none);
        // After the delete, the same container lists no profiles.
        assertTrue(none.ok().isEmpty());
    }

    @Test
    public void anOrderIsAnsweredUnpaid() {
        Result<Void> placed = new Result<>();
        // One pack, with no address, no shipping option and no payment profile.
        shop.createPurchaseOrder(order(1, null), placed);

        Throwable error = placed.failed();
        assertTrue(error instanceof ContainerManagerException.Unknown);
        // The refusal reaches the test as ContainerManagerException.Unknown, with the server's
        // reason as the cause's message.
        assertEquals("Payment Required", error.getCause().getMessage());
        JsonObject recorded = server.shop().orders().get(0);
        assertEquals("unpaid", recorded.get("orderStatus").getAsString());
        // The refused order is still recorded as unpaid, at one pack's 11.99 with nothing added.
        assertEquals("11.99", recorded.get("total").getAsString());
    }
}
