package ralrovo;

import ralrovo.exception.ContainerException;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Methods in this class link/unlink a device to/from a container.
 */
public final class LinkingController {

	
	Container container = null;
	
	LinkingController(Container container)
	{
		this.container = container;
	}
	
	/**
	 * Not implemented; reports a failure to the callback.
	 * @param device device to link
	 * @param callback receives the failure
	 */
	public void linkDevice(final Device device, final Callback callback)
	{
		if (callback != null)
			callback.onFailure(new Throwable("Not yet implemented"));
	}
	
	/**
	 * Executes an asynchronous HTTP Request/Response call where the device is unlinked from the shared container.
	 * @param callback receives the result
	 */
	public void unlinkDevice(final Callback callback)
	{
		// Null when no device is attached; the unlink request is then sent with a null serial
		// number.
		String deviceIdentifier = null;
		if (container.getDevice() != null)
			deviceIdentifier = container.getDevice().getSerialNumber();
		
		final ContainerService service = ServiceGenerator.createService(ContainerService.class);
		Call<Container> call = service.unlink(container.getIdentifier(), deviceIdentifier);
		
		call.enqueue(new retrofit2.Callback<Container>(){

			@Override
			public void onResponse(Call<Container> call, Response<Container> response) {
				if (response.isSuccessful()) {
					// Local link is cleared only after the server confirms the unlink; a failed
					// call leaves it unchanged.
					container.unsafeSetLink(null);
					if (callback != null)
						callback.onSuccess();
				} else {
					if (callback != null)
						callback.onFailure(new ContainerException.NetworkFailed(new Throwable(response.message())));
				}
			}

			@Override
			public void onFailure(Call<Container> call, Throwable t) {
				if (callback != null)
					callback.onFailure(new ContainerException.NetworkFailed(t));
			}
		});	
	}
	

	
	/**
	 * Executes an asynchronous HTTP Request/Response call where the device is linked to the shared container.
	 * @param device device to link
	 * @param callback receives the result
	 */
	public void linkDeviceNetworkOnly(final Device device, final Callback callback)
	{
		// the device must not already be linked to a container
		if (device.getContainer() != null)
		{
			if (callback != null)
				callback.onFailure(new ContainerException.DeviceAlreadyLinked(null));
			return;
		}
				
		// ping server to make sure device exists
		DeviceService service = ServiceGenerator.createService(DeviceService.class);
		// A failed lookup or a network error both fall through to creating the device, then
		// linking it.
		Call<Device> call = service.get(device.getSerialNumber());
		call.enqueue(new retrofit2.Callback<Device>(){

			@Override
			public void onResponse(Call<Device> call, Response<Device> response) {
				if (response.isSuccessful())
					unsafeDeviceLinkPut(device, callback);
				else
					handleMissingDevice(device, callback);
			}

			@Override
			public void onFailure(Call<Device> call, Throwable t) {
				handleMissingDevice(device, callback);
			}
		});
	}

	// stores the device at the server, then links it
	private void handleMissingDevice(final Device device, final Callback callback)
	{
		DeviceService deviceService = ServiceGenerator.createService(DeviceService.class);
		DeviceBody body = new DeviceBody(device);
		Call<DeviceBody> call = deviceService.put(device.getSerialNumber(), body);
		call.enqueue(new retrofit2.Callback<DeviceBody>(){

			@Override
			public void onResponse(Call<DeviceBody> call, Response<DeviceBody> response) {
				if (response.isSuccessful())
				{
					unsafeDeviceLinkPut(device, callback);
				}
				else if (callback != null)
					callback.onFailure(new ContainerException.NetworkFailed(new Throwable(response.message())));
			}

			@Override
			public void onFailure(Call<DeviceBody> call, Throwable t) {
				if (callback != null)
					callback.onFailure(new ContainerException.NetworkFailed(t));
			}
		});
	}
	
	/**
	 * Makes no checks of its own; callers must already have confirmed that the device exists at
	 * the server.
	 */
	private void unsafeDeviceLinkPut(final Device device, final Callback callback)
	{
		ContainerService service = ServiceGenerator.createService(ContainerService.class);
		Call<Container> call = service.link(container.getIdentifier(), device.getSerialNumber(), null);
		call.enqueue(new retrofit2.Callback<Container>(){

			@Override
			public void onResponse(Call<Container> call, Response<Container> response) {
				if (response.isSuccessful())
				{
					// Local state changes only on a successful server response.
					container.unsafeSetLink(device);
					if (callback != null)
						callback.onSuccess();
				}
				else if (callback != null)
					callback.onFailure(new ContainerException.NetworkFailed(new Throwable(response.message())));
			}

			@Override
			public void onFailure(Call<Container> call, Throwable t)
			{
				if (callback != null)
					callback.onFailure(new ContainerException.NetworkFailed(t));
			}
		});	
	}
	
	/**
	 * Link a device to the shared container.  Data at the middleware is not updated.
	 * @param device device to link
	 * @param callback receives the result
	 */
	public void linkDeviceLocalOnly(final Device device, final Callback callback)
	{
		// Saves all containers to disk right away, so the local link survives a restart even
		// though the server is not told.
		container.unsafeSetLink(device);
		SystemManager.shared().getContainerManager().saveContainers();
		if (callback != null)
			callback.onSuccess();
	}
	
	/**
	 * Unlink a device from the shared container.  Data at the middleware is not updated.
	 * @param callback receives the result
	 */
	public void unlinkDeviceLocalOnly(final Callback callback)
	{
		container.unsafeSetLink(null);
		SystemManager.shared().getContainerManager().saveContainers();
		if (callback != null)
			callback.onSuccess();
	}
	
}
