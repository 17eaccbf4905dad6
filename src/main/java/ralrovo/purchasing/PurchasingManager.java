package ralrovo.purchasing;

import ralrovo.Container;
import ralrovo.ServiceGenerator;
import ralrovo.exception.ContainerManagerException;
import ralrovo.exception.PurchaseException;
import ralrovo.purchasing.models.Address;
import ralrovo.purchasing.models.PaymentProfile;
import ralrovo.purchasing.models.PurchaseOrder;
import ralrovo.purchasing.models.PurchaseOrderBody;
import ralrovo.purchasing.models.ReorderProfile;
import ralrovo.purchasing.models.ReorderProfileBody;
import ralrovo.purchasing.models.ShippingOption;
import ralrovo.purchasing.models.StoreItem;
import ralrovo.purchasing.services.AddressService;
import ralrovo.purchasing.services.PaymentProfileService;
import ralrovo.purchasing.services.PurchaseOrderService;
import ralrovo.purchasing.services.ReorderProfileService;
import ralrovo.purchasing.services.ShippingOptionService;
import ralrovo.purchasing.services.StoreItemsService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Entry point for all purchasing needs.
 * This provides an interface for all functions in the purchasing library.
 */
public final class PurchasingManager {

    /**
     * Constants for Vendor ids
     */
    private static final String BOVEDA_VENDOR_ID = "boveda";

    /**
     * Constants for Address type
     */
    private static final String TYPE_SHIPPING = "shipping";
    /**
     * Sent as the address type for billing lookups.
     */
    private static final String TYPE_BULLING = "billing";
    /**
     * Not used by any call in this class.
     */
    private static final String TYPE_ALL = "all";


    /**
     * Services to handle the api calls
     */
    private ReorderProfileService reorderProfileService;
    /**
     * Each service stays null until build() with withAllServices(true) or the first call that
     * needs it creates it through its check method.
     */
    private PaymentProfileService paymentProfileService;
    private AddressService addressService;
    private PurchaseOrderService purchaseOrderService;
    private ShippingOptionService shippingOptionService;
    private StoreItemsService storeItemsService;

    /**
     * The Vendor to be used for calls
     */
    private String vendorId = null;

    /**
     * Whether to instantiate the services ahead of time.
     */
    private boolean withAllServices = false;

    /**
     * Vendors
     */
    public enum Vendor {
        BOVEDA,
    }

    /**
     * Creates a new {@link Builder} backed by a new {@link PurchasingManager}.
     *
     * <strong>The vendor must be set with {@link Builder#withVendor(Vendor)} for the
     * vendor-based calls to succeed.</strong>
     *
     * @return {@link Builder} for a new {@link PurchasingManager}.
     */
    public static Builder builder() {
        // Builder is an inner class, so it can only be made from a PurchasingManager instance; the
        // builder then sets that instance's fields directly.
        return (new PurchasingManager()).new Builder();
    }

    /**
     * Builder to build the initial services needed for the application.
     */
    public class Builder {
        /**
         * Instructs the builder on whether to create services on {@link #build()} or
         * create them when needed.
         * <p>
         * Note, the default mode is to create the services when needed.
         *
         * @param all - Whether to instantiate the services ahead of time.
         * @return Builder this
         */
        public Builder withAllServices(boolean all) {
            // Eager creation happens only in build(); setting this has no effect until then.
            withAllServices = all;
            return this;
        }

        /**
         * Sets the builder vendor to the passed in one.
         *
         * @param vendor - The vendor to used for all api calls.
         * @return Builder this
         */
        public Builder withVendor(Vendor vendor) {
            // Passing null throws NullPointerException when the switch reads the enum. Values with
            // no case here leave vendorId unchanged.
            switch (vendor) {
                case BOVEDA:
                    vendorId = BOVEDA_VENDOR_ID;
                    break;
                default:
                    break;
            }
            return this;
        }

        /**
         * Creates the {@link PurchasingManager} that can then be used to call its methods.
         *
         * @return the {@link PurchasingManager}
         */
        public PurchasingManager build() {
            // With lazy creation, each method creates its own service on first use, so leaving
            // this false changes when services are created, not whether calls work.
            if (withAllServices) {
                reorderProfileService = ServiceGenerator.createService(ReorderProfileService.class);
                paymentProfileService = ServiceGenerator.createService(PaymentProfileService.class);
                addressService = ServiceGenerator.createService(AddressService.class);
                purchaseOrderService = ServiceGenerator.createService(PurchaseOrderService.class);
                shippingOptionService = ServiceGenerator.createService(ShippingOptionService.class);
                storeItemsService = ServiceGenerator.createService(StoreItemsService.class);
            }
            // Returns the same instance the builder has been changing, so calling build() again
            // gives that same manager, not a new one.
            return PurchasingManager.this;
        }
    }

    /**
     * Returns the store items for the vendor.
     * Only returns if the vendor has been set in the builder.
     *
     * @param callback - callback to return object
     */
    public void getStoreItemsForVendor(final PurchasingCallback<List<StoreItem>> callback) {
        // The service is created even when the vendor check below then fails.
        checkStoreItemsService();
        if (vendorId == null) {
            // Failure is reported through the callback on the calling thread, with no network
            // request made.
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            Call<List<StoreItem>> call = storeItemsService.getItemsByVendorId(vendorId);
            call.enqueue(new Callback<List<StoreItem>>() {
                @Override
                public void onResponse(Call<List<StoreItem>> call,
                                       Response<List<StoreItem>> response) {
                    if (response.isSuccessful()) {
                        // A successful response can still have a null body, and that null is
                        // passed on unchanged.
                        callback.onSuccess(response.body());
                    } else {
                        // An HTTP error status is reported as a ContainerManagerException, not a
                        // PurchaseException, carrying the HTTP status message.
                        callback.onFailure(new ContainerManagerException
                                .Unknown(new Throwable(response.message())));
                    }
                }

                @Override
                public void onFailure(Call<List<StoreItem>> call, Throwable t) {
                    // Network or conversion errors pass through as the raw Throwable.
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Use this to get any reorder profile objects from a Container
     */
    public void getReorderProfilesForVendor(Container container,
                                            final PurchasingCallback<List<ReorderProfile>> callback) {
        checkReorderProfileService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            Call<List<ReorderProfile>> call =
                    reorderProfileService.get(container.getIdentifier(), vendorId);
            call.enqueue(new Callback<List<ReorderProfile>>() {
                @Override
                public void onResponse(Call<List<ReorderProfile>> call,
                                       Response<List<ReorderProfile>> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onFailure(new ContainerManagerException
                                .Unknown(new Throwable(response.message())));
                    }
                }

                @Override
                public void onFailure(Call<List<ReorderProfile>> call, Throwable t) {
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Edits a Reorder Profile from a Container
     *
     * @param profile - profile to edit
     */
    public void editReorderProfile(ReorderProfile profile, final ralrovo.Callback callback) {
        checkReorderProfileService();
        // Unlike the list calls, this uses the profile's own vendorId and makes no check that the
        // manager's vendor is set.
        Call<ReorderProfile> call = reorderProfileService.update(profile.getContainerId(),
                profile.getVendorId(), profile.getItemId(), profile);
        call.enqueue(enqueueReorderProfile(callback));
    }

    /**
     * Creates a Reorder Profile for a Container
     *
     * @param profile - profile to create
     */
    public void createReorderProfile(ReorderProfile profile, final ralrovo.Callback callback) {
        checkReorderProfileService();
        ReorderProfileBody body = new ReorderProfileBody(profile);
        // Creation is sent as a PUT wrapped in ReorderProfileBody, while update sends the profile
        // itself.
        Call<ReorderProfile> call = reorderProfileService.put(profile.getContainerId(),
                profile.getVendorId(), profile.getItemId(), body);
        call.enqueue(enqueueReorderProfile(callback));
    }

    /**
     * Deletes a Reorder Profile for a Container
     *
     * @param profile - profile to delete
     */
    public void deleteReorderProfile(ReorderProfile profile, final ralrovo.Callback callback) {
        checkReorderProfileService();
        // Container, vendor and item ids of the profile together identify the record to delete.
        Call<ReorderProfile> call = reorderProfileService.delete(profile.getContainerId(),
                profile.getVendorId(), profile.getItemId());
        call.enqueue(enqueueReorderProfile(callback));
    }

    /**
     * Generic {@link Callback} enqueue
     *
     * @param callback - callback for job completion
     */
    private Callback<ReorderProfile> enqueueReorderProfile(final ralrovo.Callback callback) {
        // The response body is dropped; callers of edit, create and delete learn only success or
        // failure.
        return new Callback<ReorderProfile>() {
            @Override
            public void onResponse(Call<ReorderProfile> call,
                                   Response<ReorderProfile> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(new ContainerManagerException
                            .Unknown(new Throwable(response.message())));
                }
            }

            @Override
            public void onFailure(Call<ReorderProfile> call, Throwable t) {
                callback.onFailure(t);
            }
        };
    }

    /**
     * Returns the shipping addresses for the vendor.
     * Only returns if the vendor has been set in the builder.
     *
     * @param callback - callback to return object
     */
    public void getShippingAddressesForVendor(
            final PurchasingCallback<List<Address>> callback) {
        checkAddressService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            // Shipping and billing lookups differ only in the address type string sent with the
            // vendor id.
            Call<List<Address>> addresses = addressService.getByVendorId(vendorId, TYPE_SHIPPING);
            addresses.enqueue(enqueueAddressesForVendor(callback));
        }
    }

    /**
     * Returns the billing addresses for the vendor.
     * Only returns if the vendor has been set in the builder.
     *
     * @param callback - callback to return object
     */
    public void getBillingAddressesForVendor(
            final PurchasingCallback<List<Address>> callback) {
        checkAddressService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            // Uses the billing type constant.
            Call<List<Address>> addresses = addressService.getByVendorId(vendorId, TYPE_BULLING);
            addresses.enqueue(enqueueAddressesForVendor(callback));
        }
    }

    /**
     * Generic {@link Callback} enqueue
     *
     * @param callback - callback for job completion
     */
    private Callback<List<Address>> enqueueAddressesForVendor(
            final PurchasingCallback<List<Address>> callback) {
        return new Callback<List<Address>>() {
            @Override
            public void onResponse(Call<List<Address>> call,
                                   Response<List<Address>> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onFailure(new ContainerManagerException
                            .Unknown(new Throwable(response.message())));
                }
            }

            @Override
            public void onFailure(Call<List<Address>> call, Throwable t) {
                callback.onFailure(t);
            }
        };
    }


    /**
     * Returns the stored payment profiles for a specific vendorId.
     *
     * @param callback - callback to return object
     */
    public void getPaymentProfilesForVendor(
            final PurchasingCallback<List<PaymentProfile>> callback) {
        checkPaymentProfileService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            // Only the vendor id is sent; the profiles are not scoped to any container.
            Call<List<PaymentProfile>> addresses = paymentProfileService.get(vendorId);
            addresses.enqueue(new Callback<List<PaymentProfile>>() {
                @Override
                public void onResponse(Call<List<PaymentProfile>> call,
                                       Response<List<PaymentProfile>> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onFailure(new ContainerManagerException
                                .Unknown(new Throwable(response.message())));
                    }
                }

                @Override
                public void onFailure(Call<List<PaymentProfile>> call, Throwable t) {
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Returns the shipping options for a specific vendorId.
     * The order contains information used in calculations.
     *
     * @param callback - callback to return object
     */
    public void getShippingOptionsForVendor(PurchaseOrder order,
                                            final PurchasingCallback<List<ShippingOption>> callback) {
        checkShippingOptionService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            // The order is wrapped so the server can work out options from its contents; the order
            // passed in is not changed.
            PurchaseOrderBody body = new PurchaseOrderBody(order);
            Call<List<ShippingOption>> optionLists = shippingOptionService.get(vendorId, body);
            optionLists.enqueue(new Callback<List<ShippingOption>>() {
                @Override
                public void onResponse(Call<List<ShippingOption>> call,
                                       Response<List<ShippingOption>> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onFailure(new ContainerManagerException
                                .Unknown(new Throwable(response.message())));
                    }
                }

                @Override
                public void onFailure(Call<List<ShippingOption>> call, Throwable t) {
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Returns the taxes for a specific vendorId.
     * The order contains information used in calculations.
     *
     * @param callback - callback to return object
     */
    public void getTaxesForVendor(PurchaseOrder order,
                                  final PurchasingCallback<PurchaseOrder> callback) {
        checkPurchaseOrderService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            PurchaseOrderBody body = new PurchaseOrderBody(order);
            // The calculated order comes back as a new object in the callback, not written into
            // the order passed in.
            Call<PurchaseOrder> orders = purchaseOrderService.taxesCalculate(vendorId, body);
            orders.enqueue(new Callback<PurchaseOrder>() {
                @Override
                public void onResponse(Call<PurchaseOrder> call,
                                       Response<PurchaseOrder> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onFailure(new ContainerManagerException
                                .Unknown(new Throwable(response.message())));
                    }
                }

                @Override
                public void onFailure(Call<PurchaseOrder> call, Throwable t) {
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Creates a Purchase order for the vendor.
     *
     * @param callback - callback for job completion
     */
    public void createPurchaseOrder(PurchaseOrder order, final ralrovo.Callback callback) {
        checkPurchaseOrderService();
        if (vendorId == null) {
            callback.onFailure(new PurchaseException.NullVendorException(new Throwable()));
        } else {
            PurchaseOrderBody body = new PurchaseOrderBody(order);
            // On success the created order from the server is dropped, and callers get only
            // onSuccess().
            Call<PurchaseOrder> orderCall = purchaseOrderService.create(vendorId, body);
            orderCall.enqueue(new Callback<PurchaseOrder>() {
                @Override
                public void onResponse(Call<PurchaseOrder> call,
                                       Response<PurchaseOrder> response) {
                    if (response.isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(new ContainerManagerException
                                .Unknown(new Throwable(response.message())));
                    }
                }

                @Override
                public void onFailure(Call<PurchaseOrder> call, Throwable t) {
                    callback.onFailure(t);
                }
            });
        }
    }

    /**
     * Checks the {@link ReorderProfileService}
     */
    private void checkReorderProfileService() {
        // Lazy creation on first use; calls from several threads at once may each create a
        // service, and the last one stored is kept.
        if (reorderProfileService == null) {
            reorderProfileService = ServiceGenerator.createService(ReorderProfileService.class);
        }
    }

    /**
     * Checks the {@link PaymentProfileService}
     */
    private void checkPaymentProfileService() {
        if (paymentProfileService == null) {
            paymentProfileService = ServiceGenerator.createService(PaymentProfileService.class);
        }
    }

    /**
     * Checks the {@link AddressService}
     */
    private void checkAddressService() {
        if (addressService == null) {
            addressService = ServiceGenerator.createService(AddressService.class);
        }
    }

    /**
     * Checks the {@link PurchaseOrderService}
     */
    private void checkPurchaseOrderService() {
        if (purchaseOrderService == null) {
            purchaseOrderService = ServiceGenerator.createService(PurchaseOrderService.class);
        }
    }

    /**
     * Checks the {@link ShippingOptionService}
     */
    private void checkShippingOptionService() {
        if (shippingOptionService == null) {
            shippingOptionService = ServiceGenerator.createService(ShippingOptionService.class);
        }
    }

    /**
     * Checks the {@link StoreItemsService}
     */
    private void checkStoreItemsService() {
        if (storeItemsService == null) {
            storeItemsService = ServiceGenerator.createService(StoreItemsService.class);
        }
    }
}
