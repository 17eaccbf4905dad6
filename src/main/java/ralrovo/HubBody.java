/*
 * Holds a Hub's six values as public fields whose JSON keys are fixed by @SerializedName. The
 * Hub-taking constructor snapshots them into the request body that HubService.put sends.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

class HubBody
{
	HubBody() {}
	
	/**
	 * Copies references only, so the Date objects stay shared with the hub, since Hub's getters
	 * return its fields directly.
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
	
	@SerializedName("hubId")
	public String hubId;
	
	@SerializedName("appName")
	public String appName;
	
	@SerializedName("subscribedToSilentNotifications")
	public Boolean subscribedToSilentNotifications;
	
	@SerializedName("notificationTokenId")
	public String notificationTokenId;
	
	@SerializedName("lastNotified")
	public Date lastNotified;
	
	@SerializedName("created")
	public Date created;
}
