package ralrovo;

import com.google.a.j;
import com.google.a.k;
import com.google.a.l;
import com.google.a.p;
import com.google.a.q;
import com.google.a.r;
import com.google.a.s;
import com.google.a.t;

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
final class ISODateAdapter implements k<Date>, s<Date> 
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
	public Date deserialize(l json, Type typeOfT, j context) throws p 
	{
		// Only JSON primitives are accepted; objects, arrays and null are rejected before parsing.
		if (!(json instanceof q)) throw new p("The date should be a string value");
		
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
	public Date deserializeToDate(l json)
	{
		return deserializeToDate(json.b());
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
			throw new t(json, e);
		}
	}


	@Override
	public l serialize(Date src, Type typeOfSrc, r context)
	{
		DateFormat iso8601Format = iso8601Format();
		String dateFormatAsString = iso8601Format.format(src);
		return new q(dateFormatAsString);
	}
	
}
