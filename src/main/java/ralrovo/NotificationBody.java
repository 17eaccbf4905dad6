/*
 * Holds the title, message and sound flag sent as the body of HubService.notifyAllHubs, with JSON
 * keys fixed by @SerializedName.
 */
package ralrovo;

import com.google.gson.annotations.SerializedName;

class NotificationBody 
{
	@SerializedName("title")
	public String title;
	
	@SerializedName("message")
	public String message;
	
	@SerializedName("playSound")
	public boolean playSound = true;
	
	NotificationBody(String title, String message, boolean playSound)
	{
		this.title = title;
		this.message = message;
		this.playSound = playSound;
	}
}
