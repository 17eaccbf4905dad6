package com.almero.humiditrak.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.model.EnvironmentRecord;
import com.almero.humiditrak.app.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A low level database utility class for opening an SQLite DB,
 * or creating a new one on external storage
 */
public class DatabaseUtil
{

/**************************************************************************************
 *********************************[ Statics ]******************************************
 **************************************************************************************/
	private static final String databasePath =
		Environment.getExternalStorageDirectory() + "/almero.db";
	public static DatabaseUtil instance;
/**************************************************************************************
 ********************************[ Instance ]******************************************
 **************************************************************************************/
	private final Context context;
	private DatabaseHelper helper;
	private SQLiteDatabase database;

	/**
	 * @return the instance of this singleton for db acccess methods
	 */
	public static DatabaseUtil getInstance(final Context _context)
	{
		// The check and the assignment are not synchronized. The first call's Context is kept for
		// the life of the process.
		if(null==instance)
		{
			instance = new DatabaseUtil(_context);
		}
		return instance;
	}

	public DatabaseUtil(final Context _context)
	{
		context=_context;
	}

	/**
	 * Setup the database adapter
	 *
	 * @return the singleton instance
	 */
	public DatabaseUtil open() throws SQLException
	{
		// helper and database are created once and reused. After a failed getWritableDatabase,
		// database stays null, every access method returns its empty or false result, and the next
		// open() tries again.
		if (null == helper)
		{
			helper = new DatabaseHelper(context);
		}
		if(null==database)
		{
			try
			{
				database = helper.getWritableDatabase();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Returns the static instance, not this, so an object built with the public constructor
		// returns null here unless getInstance has run.
		return instance;
	}

/**************************************************************************************
 ********************************[ Database Access ]***********************************
 **************************************************************************************/
	/**
	 * @param record the summarized result record
	 */
	public boolean saveHourly(final EnvironmentRecord record)
	{
		boolean result = false;
		if(null!=database && null!=record)
		{
			database.beginTransaction();
			try
			{
				ContentValues initValues = new ContentValues();
				initValues.put("IDENTIFIER",   record.getIdentifier());
				initValues.put("DATE",         record.getDate());
				initValues.put("COUNT",        record.getCount());
				initValues.put("HUMIDITY",     record.getHumidity());
				initValues.put("TEMPERATURE",  record.getTemperature());
				initValues.put("LOW_HUMIDITY", record.getLowHumidity());
				initValues.put("LOW_HUMIDITY_DATE",          record.getLowHumidityDate());
				initValues.put("HIGH_HUMIDITY",              record.getHighHumidity());
				initValues.put("HIGH_HUMIDITY_DATE",         record.getHighHumidityDate());
				initValues.put("LOW_TEMPERATURE",            record.getLowTemperature());
				initValues.put("LOW_TEMPERATURE_DATE",       record.getLowTemperatureDate());
				initValues.put("HIGH_TEMPERATURE",           record.getHighTemperature());
				initValues.put("HIGH_TEMPERATURE_DATE",      record.getHighTemperatureDate());
				// A failed insert returns -1 without throwing, so the method still reports true.
				// Only exceptions make it return false.
				database.insert("HOURLY", null, initValues);
				database.setTransactionSuccessful();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Finds the hourly record of a device for an exact date
	 *
	 * @param serialNumber the device identifier
	 * @param formattedDate the date of the record
	 * @return the record, or null if none found
	 */
	public EnvironmentRecord findHourly(final String serialNumber, final String formattedDate)
	{
		Cursor cursor = null;
		EnvironmentRecord result = null;
		if (database != null)
		{
			StringBuilder selection = new StringBuilder();
			selection.append("IDENTIFIER");
			selection.append("=? AND ");
			selection.append("DATE");
			selection.append("=?");
			// DATE is compared as text, so formattedDate must match the stored format exactly.
			// With several matches, only the first row returned is read.
			cursor = database.query(true, "HOURLY", null, selection.toString(), new String[]{serialNumber, formattedDate}, null, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0)
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			else
			{
				try
				{
					cursor.moveToFirst();
					result = new EnvironmentRecord();

					result.setId(cursor.getInt(cursor.getColumnIndex("ID")));
					result.setIdentifier(cursor.getString(cursor.getColumnIndex("IDENTIFIER")));
					result.setCount(cursor.getInt(cursor.getColumnIndex("COUNT")));
					result.setDate(cursor.getString(cursor.getColumnIndex("DATE")));
					result.setHumidity(cursor.getFloat(cursor.getColumnIndex("HUMIDITY")));
					result.setTemperature(cursor.getFloat(cursor.getColumnIndex("TEMPERATURE")));
					result.setLowHumidity(cursor.getFloat(cursor.getColumnIndex("LOW_HUMIDITY")));
					result.setLowHumidityDate(cursor.getString(cursor.getColumnIndex("LOW_HUMIDITY_DATE")));
					result.setHighHumidity(cursor.getFloat(cursor.getColumnIndex("HIGH_HUMIDITY")));
					result.setHighHumidityDate(cursor.getString(cursor.getColumnIndex("HIGH_HUMIDITY_DATE")));
					result.setLowTemperature(cursor.getFloat(cursor.getColumnIndex("LOW_TEMPERATURE")));
					result.setLowTemperatureDate(cursor.getString(cursor.getColumnIndex("LOW_TEMPERATURE_DATE")));
					result.setHighTemperature(cursor.getFloat(cursor.getColumnIndex("HIGH_TEMPERATURE")));
					result.setHighTemperatureDate(cursor.getString(cursor.getColumnIndex("HIGH_TEMPERATURE_DATE")));

				}
				finally
				{
					if (null != cursor)
					{
						cursor.close();
					}
				}
			}

		}

		return result;
	}

	/**
	 * List all hourly records
	 *
	 * @param serialNumber the serial number to query for
	 * @param startDate  the start date to be queried
	 * @param endDate    the end date to be queried
	 * @return a list of records, or empty list if none found
	 */
	public List<EnvironmentRecord> listHourly(final String serialNumber, final String startDate, final String endDate)
	{
		Cursor cursor = null;
		List<EnvironmentRecord> result = new ArrayList<EnvironmentRecord>();
		if(null!=database)
		{
			StringBuilder selection = new StringBuilder();
			selection.append("IDENTIFIER");
			selection.append("=? AND ");
			selection.append("DATE");
			selection.append(">=? AND ");
			selection.append("DATE");
			selection.append("<?");
			// The dates are compared as text: the range includes startDate and excludes endDate.
			// This only orders correctly when every date uses the same fixed-width,
			// most-significant-first format.
			cursor = database.query(true, "HOURLY", null, selection.toString(), new String[]{serialNumber, startDate, endDate}, null, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0)
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			else
			{
				try
				{
					while(cursor.moveToNext())
					{
						EnvironmentRecord record = new EnvironmentRecord();
						record.setId(cursor.getInt(cursor.getColumnIndex("ID")));
						record.setIdentifier(cursor.getString(cursor.getColumnIndex("IDENTIFIER")));
						record.setCount(cursor.getInt(cursor.getColumnIndex("COUNT")));
						record.setDate(cursor.getString(cursor.getColumnIndex("DATE")));
						record.setHumidity(cursor.getFloat(cursor.getColumnIndex("HUMIDITY")));
						record.setTemperature(cursor.getFloat(cursor.getColumnIndex("TEMPERATURE")));
						record.setLowHumidity(cursor.getFloat(cursor.getColumnIndex("LOW_HUMIDITY")));
						record.setLowHumidityDate(cursor.getString(cursor.getColumnIndex("LOW_HUMIDITY_DATE")));
						record.setHighHumidity(cursor.getFloat(cursor.getColumnIndex("HIGH_HUMIDITY")));
						record.setHighHumidityDate(cursor.getString(cursor.getColumnIndex("HIGH_HUMIDITY_DATE")));
						record.setLowTemperature(cursor.getFloat(cursor.getColumnIndex("LOW_TEMPERATURE")));
						record.setLowTemperatureDate(cursor.getString(cursor.getColumnIndex("LOW_TEMPERATURE_DATE")));
						record.setHighTemperature(cursor.getFloat(cursor.getColumnIndex("HIGH_TEMPERATURE")));
						record.setHighTemperatureDate(cursor.getString(cursor.getColumnIndex("HIGH_TEMPERATURE_DATE")));
						result.add(record);
					}
				}
				finally
				{
					if (null != cursor)
					{
						cursor.close();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get the summarized version of this serial number from start to end
	 *
	 * @param serialNumber the device identifier to use for our query
	 * @param startDate  the start date to be queried
	 * @param endDate    the end date to be queried
	 * @return the summarized EnvironmentalRecord, or null if none found
	 */
	public EnvironmentRecord summarizeHourly(final String serialNumber, final String startDate, final String endDate)
	{
		EnvironmentRecord result = null;
		if (database != null)
		{
			EnvironmentRecord summary = new EnvironmentRecord();
			List<EnvironmentRecord> records = listHourly(serialNumber, startDate, endDate);
			// empty set or none found
			if(null==records || records.size() ==0)
			{
				return result;
			}
			float averageTemperature     = 0f;
			float averageHumidity        = 0f;
			float lowHumidity            = 0f;
			float lowTemperature         = 0f;
			float highHumidity           = 0f;
			float highTemperature        = 0f;
			// The summary date is the first listed record's date. listHourly asks for no ordering,
			// so this is whichever row SQLite returns first, not necessarily the earliest.
			summary.setDate(records.get(0).getDate());
			for(EnvironmentRecord record: records)
			{
				averageHumidity    += record.getHumidity();
				averageTemperature += record.getTemperature();
				// The first record sets every extreme, so a reading of 0 or below zero is kept.
				// For example, lows of 0, 40 and 35 summarize to 0.
				if(records.get(0) == record || lowHumidity>record.getLowHumidity())
				{
					lowHumidity = record.getLowHumidity();
					summary.setLowHumidity(lowHumidity);
					summary.setLowHumidityDate(record.getLowHumidityDate());
				}
				if(records.get(0) == record || lowTemperature>record.getLowTemperature())
				{
					lowTemperature = record.getLowTemperature();
					summary.setLowTemperature(lowTemperature);
					summary.setLowTemperatureDate(record.getLowTemperatureDate());
				}
				if(records.get(0) == record || highHumidity<record.getHighHumidity())
				{
					highHumidity = record.getHighHumidity();
					summary.setHighHumidity(highHumidity);
					summary.setHighHumidityDate(record.getHighHumidityDate());
				}
				if(records.get(0) == record || highTemperature<record.getHighTemperature())
				{
					highTemperature = record.getHighTemperature();
					summary.setHighTemperature(highTemperature);
					summary.setHighTemperatureDate(record.getHighTemperatureDate());
				}
			}
			// The averages are plain means of the hourly values, with every hour weighted the same
			// whatever its COUNT. For example, humidity readings of 40 and 50 average to 45.
			averageHumidity/=records.size();
			averageTemperature/=records.size();
			summary.setHumidity(averageHumidity);
			summary.setTemperature(averageTemperature);
			result = summary;
		}
		return result;
	}
	/**
	 * Returns a list of all impacts stored for the given device
	 *
	 * @param serialNumber the serial number
	 * @return the impacts, or null if reading them failed
	 */
	public List<ImpactRecord> listImpacts(final String serialNumber)
	{
		Cursor cursor = null;
		List<ImpactRecord> result = new ArrayList<ImpactRecord>();
		if(null!=database)
		{
			cursor = database.query(true, "IMPACT", null, "IDENTIFIER=?", new String[]{serialNumber}, null, null, null, null, null);
			if (cursor == null || cursor.getCount() == 0)
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
			else
			{
				try
				{
					while(cursor.moveToNext())
					{
						ImpactRecord record = new ImpactRecord();
						record.setId(cursor.getInt(cursor.getColumnIndex("ID")));
						record.setIdentifier(cursor.getString(cursor.getColumnIndex("IDENTIFIER")));
						record.setGForce(cursor.getFloat(cursor.getColumnIndex("I_G")));
						record.setDate(cursor.getString(cursor.getColumnIndex("DATE")));
						record.setStatus(cursor.getInt(cursor.getColumnIndex("I_STATUS")));
						result.add(record);
					}
				}
				catch (Exception e)
				{
					// On a read error the caller gets null instead of a partial list. An empty
					// table still gives an empty list.
					result = null;
				}
				finally
				{
					if (null != cursor)
					{
						cursor.close();
					}
				}

			}
		}
		return result;
	}

	/**
	 * Store or update an impact record
	 *
	 * @param impact the impact to store
	 */
	public boolean saveImpact(final ImpactRecord impact)
	{
		boolean result = false;
		if(null!=database)
		{
			database.beginTransaction();
			Cursor cursor = null;
			try
			{
				ContentValues initValues = new ContentValues();
				initValues.put("IDENTIFIER",   impact.getIdentifier());
				initValues.put("I_G",          impact.getGForce());
				initValues.put("DATE",         impact.getDate());
				initValues.put("I_STATUS",     impact.getStatus());
				// The query only decides between update and insert. The row is matched on
				// identifier and exact DATE text, so a matching date updates every such row.
				cursor = database.query(true
						, "IMPACT"
						, null
						, "IDENTIFIER=? AND DATE=?"
						, new String[]{impact.getIdentifier(), impact.getDate()}
						, null, null, null, null, null);

				// if a record exists for this date, update it
				if(null!=cursor && cursor.getCount()!=0)
				{
					// The update rewrites all four columns, including I_STATUS, so saving an
					// impact again resets any handled status to impact.getStatus().
					database.update("IMPACT"
							, initValues
							, "IDENTIFIER=? AND DATE=?"
							, new String[]{impact.getIdentifier(), impact.getDate()});
				}
				// otherwise, just make a new one
				else
				{
					database.insert("IMPACT", null, initValues);
				}
				database.setTransactionSuccessful();
				result = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
				if (null != cursor)
				{
					cursor.close();
				}
			}
		}

		return result;
	}

	/**
	 * Deletes ALL records for the given device
	 *
	 * @param serialNumber the device serial number
	 */
	public boolean deleteDevice(final String serialNumber)
	{
		boolean result = false;
		if(null!=database)
		{
			database.beginTransaction();
			try
			{
				// All three deletes run in one transaction, so either every table loses the
				// device's rows or none does.
				database.delete("HOURLY", "IDENTIFIER=?", new String[]{serialNumber});
				database.delete("IMPACT", "IDENTIFIER=?", new String[]{serialNumber});
				database.delete("ALERT", "IDENTIFIER=?", new String[]{serialNumber});
				database.setTransactionSuccessful();
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
			}
		}
		return result;
	}
	/**
	 * Finds the most recent impact of a device
	 *
	 * @param serialNumber the device serial number
	 * @return the newest impact, or null if none found
	 */
	public ImpactRecord findLatestImpact(final String serialNumber)
	{
		ImpactRecord result = null;
		if(null!=database)
		{
			database.beginTransaction();
			Cursor cursor = null;
			try
			{
				cursor = database.query(true
						, "IMPACT"
						, null
						, "IDENTIFIER=?"
						, new String[]{serialNumber}
						, null, null
						, "DATE DESC"
						, "1", null);

				if(null!=cursor && cursor.getCount()!=0)
				{
					cursor.moveToFirst();
					result = new ImpactRecord();
					result.setIdentifier(cursor.getString(cursor.getColumnIndex("IDENTIFIER")));
					result.setDate(cursor.getString(cursor.getColumnIndex("DATE")));
					result.setGForce(cursor.getFloat(cursor.getColumnIndex("I_G")));
					result.setStatus(cursor.getInt(cursor.getColumnIndex("I_STATUS")));
					// This read runs inside a transaction that is marked successful only when a
					// row is found. Otherwise endTransaction rolls it back, which changes nothing
					// because no write happens here.
					database.setTransactionSuccessful();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
				// cursor is still null if query threw an exception, so it is only closed when set.
				if (null != cursor)
				{
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Sets the status of an impact to handled
	 *
	 * @param serialNumber the device serial number
	 * @param date the date of the impact
	 * @return true unless an error occurred
	 */
	public boolean markImpactHandled(final String serialNumber, final String date)
	{
		boolean result = false;
		if(null!=database)
		{
			database.beginTransaction();
			try
			{
				ContentValues values = new ContentValues();
				values.put("I_STATUS", 1);
				// Every impact with this identifier and exact DATE text is marked with status 1.
				// No row matching is not an error and still returns true.
				database.update("IMPACT", values, "IDENTIFIER=? AND DATE=?", new String[]{serialNumber, date});
				database.setTransactionSuccessful();
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Reads the date stored for an alert
	 *
	 * @param serialNumber the device serial number
	 * @param alertKind the kind of alert
	 * @return the date, null if none found or on error, empty if no database
	 */
	public String getAlertDate(final String serialNumber, final int alertKind)
	{
		String resultDate = null;
		Cursor cursor = null;
		if(null==database)
		{
			// An empty string means no database was open, while null means no row was found or the
			// read failed. Callers can tell the two cases apart.
			resultDate = "";
		}
		else
		{
			database.beginTransaction();
			try
			{
				cursor = database.query(true
				, "ALERT"
				, null
				, "IDENTIFIER=? AND ALERTKIND=?"
				, new String[] { serialNumber, String.valueOf(alertKind) }
				, null, null, null, null, null);

				if (cursor != null && cursor.getCount() != 0)
				{
					// just read the first one
					cursor.moveToFirst();
					resultDate = cursor.getString(cursor.getColumnIndex("DATE"));
					database.setTransactionSuccessful();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				resultDate = null;
			}
			finally
			{
				database.endTransaction();
				// Same as above: cursor stays null if the query throws before it is assigned.
				if (null != cursor)
				{
					cursor.close();
				}
			}
		}
		return resultDate;
	}

	/**
	 * Insert a new alert to the database
	 * @param serialNumber the device id
	 * @param date the date for which the alert first goes active
	 * @param alertKind the kind of alert
	 * @return true unless an error occurred, else FALSE
	 */
	public boolean insertAlert(final String serialNumber, final String date, final int alertKind)
	{
		boolean result = false;
		if(null!=database)
		{
			database.beginTransaction();
			try
			{
				ContentValues initValues = new ContentValues();
				initValues.put("DATE",       date);
				initValues.put("IDENTIFIER", serialNumber);
				initValues.put("ALERTKIND",  alertKind);
				database.insert("ALERT", null, initValues);
				database.setTransactionSuccessful();
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Changes the date stored for an alert
	 *
	 * @param serialNumber the device serial number
	 * @param date the new date
	 * @param alertKind the kind of alert
	 * @return true unless an error occurred
	 */
	public boolean updateAlertDate(final String serialNumber, final String date, final int alertKind)
	{
		boolean result = false;
		if(null!=database)
		{
			database.beginTransaction();
			try
			{
				ContentValues initValues = new ContentValues();
				initValues.put("DATE", date);
				// Every alert of this device and kind is changed. With no match, nothing is
				// written, no alert is created, and the method still returns true.
				database.update("ALERT"
						, initValues
						, "IDENTIFIER=? AND ALERTKIND=?"
						, new String[] { serialNumber, String.valueOf(alertKind) });
				database.setTransactionSuccessful();
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Deletes alerts; all alerts if no serial number is given,
	 * all alerts of the device if the kind is -1
	 *
	 * @param serialNumber the device serial number
	 * @param alertKind the kind of alert, or -1 for every kind
	 * @return true unless an error occurred
	 */
	public boolean deleteAlerts(final String serialNumber, final int alertKind)
	{
		boolean result = false;
		if(null!=database)
		{
			database.beginTransaction();
			try
			{
				if(!TextUtils.isEmpty(serialNumber))
				{
					// -1 is the sentinel meaning every alert kind of this device.
					if (-1 == alertKind)
					{
						database.delete("ALERT"
								, "IDENTIFIER=?"
								,  new String[]{serialNumber});
					}
					else
					{
						database.delete("ALERT"
								, "IDENTIFIER=? AND ALERTKIND=?"
								,  new String[]{serialNumber, String.valueOf(alertKind)});
					}
				}
				else
				{
					// An empty or null serial number wipes the whole ALERT table for every device.
					database.delete("ALERT", null, null);
				}
				database.setTransactionSuccessful();
				result = true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				database.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Get the summarized version of this serial number from start to end
	 *
	 * @param serialNumber the device identifier to use for our query
	 * @param startDate  the start date to be queried
	 * @param endDate    the end date to be queried, now if empty
	 * @return the summarized EnvironmentalRecord, or null if none found
	 */
	public EnvironmentRecord summarizeHourlyBetween(final String serialNumber, final String startDate, final String endDate)
	{
		Cursor cursor = null;
		EnvironmentRecord summary = null;

		// check for database being present
		if (database==null) {return summary;}

		// build the query string
		StringBuilder selection = new StringBuilder();
		selection.append("IDENTIFIER");
		selection.append("=? AND ");
		selection.append("DATE");
		// BETWEEN includes both ends, while listHourly uses DATE < end. A row dated exactly at the
		// end is counted here but not there.
		selection.append(" BETWEEN ? AND ?");

		// check for start date not being present
		if (startDate==null || startDate.equals("")) {return summary;}
		// The start date is parsed, shifted to UTC and formatted again. This only works if
		// HOURLY.DATE holds UTC text in DateFormat.dateTimePattern, because BETWEEN compares the
		// text.
		String _startDate = CalendarUtil.formatDate(CalendarUtil.toUtc(CalendarUtil.parseDate(startDate, DateFormat.dateTimePattern)), DateFormat.dateTimePattern);

		// check for end date not being present (get today)
		String _endDate = endDate;
		if (_endDate==null||_endDate.equals(""))
			_endDate = CalendarUtil.formatDate(CalendarUtil.toUtc(Calendar.getInstance().getTime()), DateFormat.dateTimePattern);

		// attempt to open cursor
		cursor = database.query(true
				, "HOURLY"
				, null
				, selection.toString()
				, new String[]{serialNumber, _startDate, _endDate}
				, null, null, null, null, null);

		// check for cursor having data
		if (cursor == null || cursor.getCount() == 0)
		{
			if (cursor != null) cursor.close();
			return summary;
		}

		// attempt to summarize our results
		try
		{
			cursor.moveToFirst();

			int humidityCount = 0; // count for humidity
			int temperatureCount= 0; // count for temperature
			int rowCount= 0; // total count

			float temperatureSum  = 0.0f;
			float humiditySum = 0.0f;

			float lowHumidity = 0.0f; // humidity
			float lowTemperature= 0.0f; // temperature
			String lowHumidityDate = "";
			String lowTemperatureDate= "";

			float highHumidity = 0.0f; // humidity
			float highTemperature= 0.0f; // temperature
			String highHumidityDate = "";
			String highTemperatureDate= "";
			while (!cursor.isAfterLast())
			{
				humidityCount++;
				temperatureCount++;
				rowCount++;

				// sum humidity and temperature values
				humiditySum += cursor.getFloat(cursor.getColumnIndex("HUMIDITY"));
				temperatureSum  += cursor.getFloat(cursor.getColumnIndex("TEMPERATURE"));

				// check for having a new high humidity record
				if (highHumidity < cursor.getFloat(cursor.getColumnIndex("HIGH_HUMIDITY")))
				{
					highHumidity = cursor.getFloat(cursor.getColumnIndex("HIGH_HUMIDITY"));
					highHumidityDate = cursor.getString(cursor.getColumnIndex("HIGH_HUMIDITY_DATE"));
				}

				// check for having a new low humdity record
				if (1 == humidityCount || lowHumidity > cursor.getFloat(cursor.getColumnIndex("LOW_HUMIDITY")))
				{
					lowHumidity = cursor.getFloat(cursor.getColumnIndex("LOW_HUMIDITY"));
					lowHumidityDate = cursor.getString(cursor.getColumnIndex("LOW_HUMIDITY_DATE"));
				}

				// check for having a new high temperature record
				if (1 == rowCount || highTemperature < cursor.getFloat(cursor.getColumnIndex("HIGH_TEMPERATURE")))
				{
					highTemperature = cursor.getFloat(cursor.getColumnIndex("HIGH_TEMPERATURE"));
					highTemperatureDate = cursor.getString(cursor.getColumnIndex("HIGH_TEMPERATURE_DATE"));
				}

				// check for having a new low temperature record
				if (1 == rowCount || lowTemperature > cursor.getFloat(cursor.getColumnIndex("LOW_TEMPERATURE")))
				{
					lowTemperature = cursor.getFloat(cursor.getColumnIndex("LOW_TEMPERATURE"));
					lowTemperatureDate = cursor.getString(cursor.getColumnIndex("LOW_TEMPERATURE_DATE"));
				}

				cursor.moveToNext();
			}
			summary = new EnvironmentRecord();
			summary.setIdentifier(serialNumber);
			summary.setCount(rowCount);
			// The summary is dated now (via CalendarUtil.now), not from any row.
			summary.setDate(CalendarUtil.formatDate(CalendarUtil.now(), DateFormat.dateTimePattern));
			// The three counters always advance together, so both averages divide by the row
			// count. That count is at least 1 here, because an empty cursor has already returned.
			summary.setHumidity(humiditySum / humidityCount);
			summary.setTemperature(temperatureSum / temperatureCount);
			summary.setLowHumidity(lowHumidity);
			summary.setLowHumidityDate(lowHumidityDate);
			summary.setHighHumidity(highHumidity);
			summary.setHighHumidityDate(highHumidityDate);
			summary.setLowTemperature(lowTemperature);
			summary.setLowTemperatureDate(lowTemperatureDate);
			summary.setHighTemperature(highTemperature);
			summary.setHighTemperatureDate(highTemperatureDate);
		}
		finally
		{
			cursor.close();
		}
		return summary;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(final Context context)
		{
			// The name passed to SQLiteOpenHelper decides the location: a bare name lands in the
			// app's private database directory, while the absolute databasePath puts the file on
			// external storage. Either way the schema version is 1, so onUpgrade is never reached
			// until that number rises.
			super(context, AppSettings.analyticsEnabled ? "almero.db" : databasePath , null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// hourly table
			String hourlyTable = "CREATE TABLE IF NOT EXISTS HOURLY (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 1, IDENTIFIER TEXT NOT NULL, DATE TEXT NOT NULL, COUNT INTEGER NOT NULL DEFAULT 1, HUMIDITY REAL NOT NULL, TEMPERATURE REAL NOT NULL, LOW_HUMIDITY_DATE TEXT NOT NULL, LOW_HUMIDITY REAL NOT NULL, LOW_TEMPERATURE_DATE TEXT NOT NULL, LOW_TEMPERATURE REAL NOT NULL, HIGH_HUMIDITY_DATE TEXT NOT NULL, HIGH_HUMIDITY REAL NOT NULL, HIGH_TEMPERATURE_DATE TEXT NOT NULL, HIGH_TEMPERATURE REAL NOT NULL);";
			// impact table
			String impactTable = "CREATE TABLE IF NOT EXISTS IMPACT (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 1, IDENTIFIER TEXT NOT NULL, I_G REAL NOT NULL, DATE TEXT NOT NULL, I_STATUS INTEGER NOT NULL DEFAULT 0)";
			// alert table
			String alertTable = "CREATE TABLE IF NOT EXISTS ALERT (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT 1, IDENTIFIER TEXT NOT NULL, DATE TEXT NOT NULL, ALERTKIND INTEGER NOT NULL)";
			Log.i("DatabaseUtil","Creating DataBase: " + hourlyTable);
			Log.i("DatabaseUtil","Creating DataBase: " + impactTable);
			Log.i("DatabaseUtil","Creating DataBase: " + alertTable);

			// CREATE TABLE IF NOT EXISTS makes each statement harmless to run again over an
			// existing file.
			db.execSQL(hourlyTable);
			db.execSQL(impactTable);
			db.execSQL(alertTable);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Log.w("DatabaseUtil","Upgrading database from version " + oldVersion + " to " + newVersion);
		}
	}
}
