package ralrovo;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Custom JSON Date parser for use when adapting JSON Objects to their specific types.
 */
final class ISODateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> 
{
	/**
	 * Returns the ISO 8601-compliant format: YYYY-MM-DD'T'HH:mm:ss.SSS'Z'
	 * @return iso8601Format
	 */
	private static DateFormat iso8601Format() 
	{
		// SimpleDateFormat is not thread-safe, so a new instance is built per call instead of
		// being shared.
		DateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The literal 'Z' is not parsed as a zone, so UTC must be set here; without it local time
		// would be labelled as UTC.
		iso8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso8601Format;
	}
	
	/**
	 * Returns given date as a string adhering to ISO 8601-compliant format: YYYY-MM-DD'T'HH:mm:ss.SSS'Z' 
	 * @return date
	 */
	public String serializeToString(Date date)
	{
		return iso8601Format().format(date);
	}
	
	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException 
	{
		// Only JSON primitives are accepted; objects, arrays and null are rejected before parsing.
		if (!(json instanceof JsonPrimitive)) throw new JsonParseException("The date should be a string value");
		
		Date date = deserializeToDate(json);
		
		// Exact class match only; subclasses of Date other than the two SQL types throw.
		if (typeOfT == Date.class)
			return date;
		else if (typeOfT == Timestamp.class)
			return new Timestamp(date.getTime());
		else if (typeOfT == java.sql.Date.class)
			return new java.sql.Date(date.getTime());
		else
			throw new IllegalArgumentException(getClass() + " cannot deserialize to " + typeOfT);
	}

	/**
	 * Deserializes a JSON String element and returns a Date object
	 * @param json JSON String element as Date
	 * @return date
	 */
	public Date deserializeToDate(JsonElement json)
	{
		return deserializeToDate(json.getAsString());
	}
	
	/**
	 * Converts a JSON-represented Date string into a Date object
	 * @param json JSON-represented as a string
	 * @return date
	 */
	public Date deserializeToDate(String json)
	{
		try
		{
			// Input needs exactly three millisecond digits; "2020-01-01T00:00:00Z" without them
			// fails to parse.
			return iso8601Format().parse(json);
		}
		catch (ParseException e)
		{
			// The checked ParseException is rethrown as an unchecked exception so that it can
			// escape the serializer interface.
			throw new JsonSyntaxException(json, e);
		}
	}


	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context)
	{
		DateFormat iso8601Format = iso8601Format();
		String dateFormatAsString = iso8601Format.format(src);
		return new JsonPrimitive(dateFormatAsString);
	}
	
}
