package ralrovo;

import java.io.Serializable;
import java.util.Date;

/**
 * The Hub class represents a device that will receive notifications
 */
public class Hub implements Serializable
{	
	/**
	 * Changing this value makes previously serialized Hub objects fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 0x10000000;
	
	/**
	 * The unique identifier for the Hub
	 */
	private String hubId;
	
	/**
	 * Application name the hub registers under; sent to the server unchanged through HubBody.
	 */
	private String appName;
	
	/**
	 * Boxed, so null means the flag was never set, which is distinct from false; unboxing it
	 * without a check throws.
	 */
	private Boolean subscribedToSilentNotifications;
	
	/**
	 * Push notification token for the device; a hub without one has no address to be notified at.
	 */
	private String notificationTokenId;
	
	/**
	 * Null until a notification has been recorded for this hub.
	 */
	private Date lastNotified;
	
	private Date created;

	
	/**
	 * No-argument constructor used when instances are built from JSON responses.
	 */
	public Hub() {}

	/**
	 * Returns the unique identifier for the Hub
	 * @return hub id
	 */
	public String getHubId() {
		return hubId;
	}

	/**
	 * Sets (overwrites) the unique identifier for the Hub.
	 * @param hubId unique identifier for the Hub
	 */
	public void setHubId(String hubId) {
		this.hubId = hubId;
	}

	/**
	 * Returns the application name for the Hub.
	 * @return application name
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Sets (overwrites) the application name for the Hub.
	 * @param appName application name
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Returns a flag that determines whether messages are sent to the hub as silent notifications.
	 * @return silent notifications flag
	 */
	public Boolean getSubscribedToSilentNotifications() {
		return subscribedToSilentNotifications;
	}

	/**
	 * Sets (overwrite) a flag that determines whether messages are sent to the hub as silent notifications.
	 * @param subscribedToSilentNotifications silent notifications flag
	 */
	public void setSubscribedToSilentNotifications(Boolean subscribedToSilentNotifications) {
		this.subscribedToSilentNotifications = subscribedToSilentNotifications;
	}

	/**
	 * Returns the device token used by push notification services.
	 */
	public String getNotificationTokenId() {
		return notificationTokenId;
	}

	/**
	 * Sets (overwrites) the device token used by push notification services.
	 */
	public void setNotificationTokenId(String notificationTokenId) {
		this.notificationTokenId = notificationTokenId;
	}

	/**
	 * Returns a date object that represents when the last notification was sent to the device/Hub
	 */
	public Date getLastNotified() {
		return lastNotified;
	}

	/**
	 * Sets (overwrites) a date object that represents when the last notification was sent to the device/Hub
	 */
	public void setLastNotified(Date lastNotified) {
		this.lastNotified = lastNotified;
	}


	/**
	 * Returns the creation date of this object
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * Sets the creation date of this object.
	 */
	public void setCreated(Date created) {
		this.created = created;
	}

	
	/**
	 * Unused by the shown code; not part of the serialized form because it is static.
	 */
	private static final int INTERNAL_VERSION_ID = 0;

}
