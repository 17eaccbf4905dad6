package ralrovo;

import com.google.a.a.c_2;

import java.util.Date;

/**
 * Request body for hub uploads; each field is copied from a Hub and sent under the JSON name given
 * in its annotation.
 */
class HubBody
{
	HubBody() {}
	
	/**
	 * Copies references, so the Date fields are shared with the source Hub rather than cloned.
	 */
	HubBody(Hub hub)
	{
		hubId = hub.getHubId();
		appName = hub.getAppName();
		subscribedToSilentNotifications = hub.getSubscribedToSilentNotifications();
		notificationTokenId = hub.getNotificationTokenId();
		lastNotified = hub.getLastNotified();
		created = hub.getCreated();
	}
	
	/**
	 * The annotation value is the JSON key; renaming the Java field leaves the wire format
	 * unchanged.
	 */
	@c_2(a="hubId")
	public String hubId;
	
	@c_2(a="appName")
	public String appName;
	
	@c_2(a="subscribedToSilentNotifications")
	public Boolean subscribedToSilentNotifications;
	
	@c_2(a="notificationTokenId")
	public String notificationTokenId;
	
	@c_2(a="lastNotified")
	public Date lastNotified;
	
	@c_2(a="created")
	public Date created;
}
