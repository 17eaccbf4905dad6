package ralrovo;

import com.google.a.a.c_2;

class NotificationBody 
{
	@c_2(a="title")
	public String title;
	
	@c_2(a="message")
	public String message;
	
	/**
	 * The default true is always overwritten by the constructor argument.
	 */
	@c_2(a="playSound")
	public boolean playSound = true;
	
	NotificationBody(String title, String message, boolean playSound)
	{
		this.title = title;
		this.message = message;
		this.playSound = playSound;
	}
}
