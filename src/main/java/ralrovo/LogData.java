package ralrovo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class LogData implements Serializable
{
	/**
	 * serialVersionUID  - Used during deserialization to verify that the sender and receiver of a serialized object have loaded classes for that object that are compatible with respect to serialization.
	 */
	private static final long 	serialVersionUID			= 0x10000000;

	/**
	 * The JSON key applies only to JSON; Java serialization writes the field by its own name.
	 */
	@SerializedName("dateToStopLogging")
	private Date dateToStopLogging;
	
	public Date getDateToStopLogging() 
	{
		return dateToStopLogging;
	}

	public void setDateToStopLogging(Date dateToStopLogging) 
	{
		this.dateToStopLogging = dateToStopLogging;
	}
	
	/**
	 * Counts from the current time, so 3600 gives a stop date one hour from now.
	 */
	public void setDateToStopLogging(int numberOfSeconds)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, numberOfSeconds);
		
		setDateToStopLogging(calendar.getTime());
	}
	
	public boolean didTimeExpire()
	{
		// Throws NullPointerException if no stop date was set; a stop date equal to the current
		// time is not yet expired.
		return getDateToStopLogging().compareTo(new Date()) < 0;
	}
}
