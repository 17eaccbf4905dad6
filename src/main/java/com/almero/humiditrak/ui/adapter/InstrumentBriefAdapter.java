/*
 * Fills each row of the instrument list from a Container: avatar, name, a connection icon, the
 * latest humidity and temperature coloured against the container's stored limits, a battery icon
 * drawn to the charge level, and an impact marker. getView reuses rows through a ViewHoler, then
 * chooses what to show from the Device's BLE state. Connected and disconnected devices go through
 * bindEnvironment, bindBattery and bindImpact. Rows are recycled, so each branch sets the styles,
 * visibility and click listeners it relies on. A click either stores the container id in
 * AppSettings.currentContainerId and asks the fragment to open its detail, or shows an alert
 * dialog through the fragment.
 */
package com.almero.humiditrak.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ralrovo.Container;
import ralrovo.DataPoint;
import ralrovo.Device;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralrovo.app.R;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.app.AppSettings;
import com.almero.humiditrak.ui.fragment.MyInstrumentBriefListFragment;
import com.almero.humiditrak.utils.Calibration.CalibrationUtil;
import com.almero.humiditrak.utils.Common;
import com.almero.humiditrak.utils.DatabaseUtil;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Adapter for displaying Containers as items in the My Instruments list.
 */
public class InstrumentBriefAdapter extends BaseListAdapter<Container> {

	/**
	 * The owning fragment supplies the Context, the resources for battery icons, and the
	 * openDetail and showTipDialog actions.
	 */
	private MyInstrumentBriefListFragment fragment;
	private int mode = 0;

	public InstrumentBriefAdapter(MyInstrumentBriefListFragment fragment) {
		// getActivity must be non-null at construction time, because the base constructor asks it
		// for the inflater.
		super(fragment.getActivity());
		this.fragment = fragment;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getView is reached only while getCount is above 0, so a list is set here, but every
		// element in it must be a non-null Container.
		final Container container = getItem(position);
		final Device device = container.getDevice();
		ViewHoler holder;
		// A fresh row is inflated and its holder is stored in the view's tag. A recycled row
		// brings back its old holder, whose views still show the previous container.
		if (convertView == null) {
			convertView = inflate(R.layout.item_instrument_brief, parent);
			holder = new ViewHoler(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHoler) convertView.getTag();
		}

		// Use the avatar-shaped icon for the Container.
		if( container.getImage() != null ) {
			holder.ctm_cirle_image_view_avatar.setImageBitmap(container.getImage());
		} else {
			holder.ctm_cirle_image_view_avatar.setImageResource(R.mipmap.humidor_white);
		}

		// Use the Container name, if present.
		holder.tv_instrument_name.setText(TextUtils.isEmpty(container.getName()) ? context.getString(R.string.no_name) : container.getName());

		// With no Device, humidity becomes INVISIBLE, so it still takes up its space, while
		// temperature, battery and impact are GONE.
		if( device == null ) {
			// If the associated Device is null, the status is unknown, so show an alert.
			holder.iv_wifi.setImageResource(R.mipmap.my_instrument_alert);

			holder.tv_humidity.setVisibility(View.INVISIBLE);
			holder.tv_humidity.setOnClickListener(new View.OnClickListener() {
				@Override

				public void onClick(View v) {
					AppSettings.currentContainerId = container.getIdentifier();
					fragment.openDetail();
				}
			});


			holder.tv_temperature.setVisibility(View.GONE);

			holder.iv_battery.setVisibility(View.GONE);

			holder.iv_impact.setVisibility(View.GONE);

		} else {
			// These three are made visible again because a recycled row may have hidden them in
			// the no-device branch. Impact visibility is left to bindImpact or to the default
			// case.
			holder.tv_humidity.setVisibility(View.VISIBLE);

			holder.tv_temperature.setVisibility(View.VISIBLE);

			holder.iv_battery.setVisibility(View.VISIBLE);

			// Connected shows the bluetooth icon and disconnected shows the alert icon. Both still
			// show the last stored readings. Any other state shows N/A values and the plain
			// battery image.
			switch (device.getBLEState()) {
				case BLE_STATE_CONNECTED:
					holder.setWifiBluetooth();
					bindEnvironment(holder, container);
					bindBattery(holder, container);
					bindImpact(holder, container);
					break;
				case BLE_STATE_DISCONNECTED:
					holder.setWifiAlert();
					bindEnvironment(holder, container);
					bindBattery(holder, container);
					bindImpact(holder, container);
					break;
				default:
					holder.setWifiAlert();
					holder.setHumidityNormal(context);
					holder.setTemperatureNormal(context);
					// The plain battery resource replaces any icon drawn by createBatteryIcon
					// during an earlier use of this row.
					holder.setBatteryNormal();

					holder.tv_humidity.setText(context.getString(R.string.na));
					holder.tv_temperature.setText(context.getString(R.string.na));

					holder.tv_humidity.setOnClickListener(new View.OnClickListener() {
						@Override

						public void onClick(View v) {
							AppSettings.currentContainerId = container.getIdentifier();
							fragment.openDetail();
						}


					});
					holder.tv_temperature.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppSettings.currentContainerId = container.getIdentifier();
							fragment.openDetail();
						}
					});

					holder.iv_battery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
							AppSettings.currentContainerId = container.getIdentifier();
                            fragment.openDetail();
                        }
                    });

                    // The impact marker is hidden here because bindImpact is not called in this
                    // state.
                    holder.iv_impact.setVisibility(View.GONE);

                    break;
            }
        }

        return convertView;
    }

    private void bindEnvironment(ViewHoler holder, final Container container) {

        // The newest reading is the last element of the list. The cast assumes the list holds only
        // EnvironmentalDataPoint values.
        DataPoint.EnvironmentalDataPoint lastDataPoint = null;

        if (container.getEnvironmentalData()!=null &&
                container.getEnvironmentalData().size() != 0
                ) {
            lastDataPoint = (DataPoint.EnvironmentalDataPoint) container.getEnvironmentalData().get(container.getEnvironmentalData().size()-1);
        }

        if (lastDataPoint == null) {
            // No environmental data yet: show N/A in the normal style.
            holder.setHumidityNormal(context);
            holder.setTemperatureNormal(context);
            holder.tv_humidity.setText(context.getString(R.string.na));
            holder.tv_temperature.setText(context.getString(R.string.na));

            holder.tv_humidity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					AppSettings.currentContainerId = container.getIdentifier();
					fragment.openDetail();
                }
            });
            holder.tv_temperature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					AppSettings.currentContainerId = container.getIdentifier();
					fragment.openDetail();
                }
            });
        } else {

            // Get the upper & lower humidity bounds (stored as fractions) as percentages.
            final long highHumidity = Common.toPercent((float) container.getMetadataDouble("HHMD", 0.6f));
            final long lowHumidity = Common.toPercent((float) container.getMetadataDouble("LHMD", 0.4f));

            // Get the upper & lower bounds for the temperature in Celsius.
            float highTemp = (float) container.getMetadataDouble("HTEMP", 29.69f);
            float lowTemp = (float) container.getMetadataDouble("LTEMP", 4.44f);

            // Get the current humidity value.
            long humidity = Math.round(CalibrationUtil.calibrateHumidity(container.getDevice(), (float) lastDataPoint.getHumidity()));

            // Get the current temperature value.
            long temperature = 0, t_high=0, t_low=0;
            String tempSymbol = "";
            // The reading and both limits are rounded in the unit shown before they are compared.
            // For example, in Celsius a limit of 4.44 and a reading of 4.4 both become 4 before
            // compareToRange sees them.
            if( AppSettings.useCelsius ) {
				tempSymbol = "\u2103";
                temperature = Math.round(lastDataPoint.getTemperature());
                t_high = Math.round(highTemp);
                t_low = Math.round(lowTemp);
            } else {
				tempSymbol = "\u2109";
                temperature = Math.round(Common.celsiusToFahrenheit((float) lastDataPoint.getTemperature()));
                t_high = Math.round(Common.celsiusToFahrenheit(highTemp));
                t_low = Math.round(Common.celsiusToFahrenheit(lowTemp));
			}
			String temp = temperature + tempSymbol;

            // Set the new value and check for a warning or alert.
            holder.tv_humidity.setText(humidity + "%");
            holder.tv_temperature.setText(temp);

            // compareToRange returns 1 if outside the top of the range, -1 if out of the bottom of the range.
            if (1 == Common.compareToRange(highHumidity, lowHumidity, humidity)) {
                // For the high humidity alert case

                holder.setHumidityAlert(context);
                holder.tv_humidity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The message is filled with the whole-percent limit and the container
                        // name, or the fallback from orDefaultName.
                        String msg = context.getString(R.string.high_humidity_alert,
                                highHumidity,
                                orDefaultName(container.getName()));

                        fragment.showTipDialog(v, msg, container.getIdentifier(), null, false);

                    }
                });
            } else if (-1 == Common.compareToRange(highHumidity, lowHumidity, humidity)) {
                // For the low humidity alert case

                holder.setHumidityAlert(context);
                holder.tv_humidity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String msg = context.getString(R.string.low_humidity_alert,
                                lowHumidity,
                                orDefaultName(container.getName()));

                        fragment.showTipDialog(v, msg, container.getIdentifier(), null, false);

                    }
                });
            } else {
                // If humidity is in range, no alert.
                holder.setHumidityNormal(context);

                holder.tv_humidity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						AppSettings.currentContainerId = container.getIdentifier();
						fragment.openDetail();
                    }
                });
            }

            // compareToRange returns 1 if outside the top of the range, -1 if out of the bottom of the range.
            if (1 == Common.compareToRange(t_high, t_low, temperature)) {
                // If temperature is high, show the high alert.
                holder.setTemperatureAlert(context);
				// The limit is copied into a final local so the anonymous listener can capture it.
				// The unit letter is read from AppSettings when the click happens.
				final long limit = t_high;
                holder.tv_temperature.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {

						String tempSymbol = ( AppSettings.useCelsius ? "C":"F" );

						String msg = context.getString(R.string.high_temperature_alert, limit, tempSymbol, orDefaultName(container.getName()));

                        fragment.showTipDialog(v, msg, container.getIdentifier(), null, false);

                    }
                });
            } else if (-1 == Common.compareToRange(t_high, t_low, temperature)) {
                // If temperature is low, show the low alert.
                holder.setTemperatureAlert(context);
				final long limit = t_low;
                holder.tv_temperature.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {

						String tempSymbol = ( AppSettings.useCelsius ? "C":"F" );

						String msg = context.getString(R.string.low_temperature_alert, limit, tempSymbol, orDefaultName(container.getName()));

                        fragment.showTipDialog(v, msg, container.getIdentifier(), null, false);

                    }
                });
            } else {
                // If temperature is normal, clear any alert and reset the click listener.
                holder.setTemperatureNormal(context);

                holder.tv_temperature.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
						AppSettings.currentContainerId = container.getIdentifier();
						fragment.openDetail();
                    }
                });
            }
        }
    }

    /**
     * Same pattern as bindEnvironment: the last battery point is taken as the newest, and the cast
     * assumes the list holds only BatteryDataPoint values.
     */
    private void bindBattery(ViewHoler holder, final Container container) {

        // Find the most recent Battery Data Point.  If it can't be found, set the battery as normal on the list.

        DataPoint.BatteryDataPoint battData = null;
        if (container.getBatteryData()!=null && container.getBatteryData().size() != 0)
            battData = (DataPoint.BatteryDataPoint) container.getBatteryData().get(container.getBatteryData().size()-1);

        if( battData == null ) {

            holder.setBatteryNormal();

            holder.iv_battery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					AppSettings.currentContainerId = container.getIdentifier();
					fragment.openDetail();
                }
            });
        } else {

            // Set the battery display to normal or alert depending on the value from the battery data point.
            if( container.getMetadataInt("BTV", 15) > battData.getScaledBattery() )
                holder.setBatteryIcon( createBatteryIcon( battData.getScaledBattery(), true ) );
            else
                holder.setBatteryIcon( createBatteryIcon(  battData.getScaledBattery(), false ) );

            holder.iv_battery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					AppSettings.currentContainerId = container.getIdentifier();
					fragment.openDetail();
                }
            });
        }
    }

    /**
     * Decodes the normal or alert battery image, copies it into a mutable ARGB_8888 bitmap, and
     * paints a filled bar whose width grows with percentBat across 79% of the image width. A new
     * bitmap is built on every call. percentBat of 100 fills the whole span, and larger values
     * draw past it.
     */
    protected Bitmap createBatteryIcon(int percentBat, boolean batteryAlert) {
        Bitmap mBitmapSrc;
        BitmapFactory.Options opt;
        opt = new BitmapFactory.Options();
        opt.inDither = true;
        // With inScaled off, the pixel size does not depend on screen density, so the fixed
        // one-pixel offsets below line up with the image.
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Paint paint = new Paint();

        if (batteryAlert) {
            mBitmapSrc = BitmapFactory.decodeResource(fragment.getResources(), R.mipmap.battery_alert);
            paint.setAntiAlias(true);
            paint.setColor(ContextCompat.getColor(fragment.getActivity().getApplicationContext(), R.color.bs_battery_alert));
        } else {
            mBitmapSrc = BitmapFactory.decodeResource(fragment.getResources(), R.mipmap.battery_normal);
            paint.setAntiAlias(true);
            paint.setColor(ContextCompat.getColor(fragment.getActivity().getApplicationContext(), R.color.bs_battery_normal));
        }

        Bitmap immutableBitmap = Bitmap.createBitmap( mBitmapSrc );
        // Canvas needs a mutable bitmap, so the drawing goes into this writable copy.
        Bitmap mutableBitmap = immutableBitmap.copy( Bitmap.Config.ARGB_8888, true );

        float strokeWidth = 1.0f;

        final float proportion = .79f; // what proportion of the battery image's width equals 100% of the battery

        float width = immutableBitmap.getWidth() * proportion;
        float height = immutableBitmap.getHeight() * 0.8f;

        Canvas canvas = new Canvas(mutableBitmap);

        // Centres the bar horizontally and shifts it one pixel left. getWidth()/2 is integer
        // division. For a 100-pixel image, width is 79 and left = 50 - 39.5 - 1 = 9.5.
        float left = mutableBitmap.getWidth() / 2 - width / 2 - 1.0F;
        // For a 100-pixel-high image, height is 80 and top = 50 - 40 + 1.3 = 11.3.
        float top = mutableBitmap.getHeight() / 2 - height / 2 + 1.0F + 0.3F;
        // The right edge. The stroke allowance is scaled by the percentage as well, so at 0% the
        // rectangle has zero width. For example, width 79 at 50% gives 79*0.5 - 2*1*0.5 = 38.5 px
        // past left.
        float right = width * (percentBat / 100F) - 2 * strokeWidth * (percentBat / 100F) + left;
        // Continuing the example: bottom = 80 - 2 - 0.3 + 11.3 = 89.
        float bottom = height - 2 * strokeWidth - 0.3F + top;

        RectF fillArea = new RectF(left, top, right, bottom);

        canvas.drawRect(fillArea, paint);

        // Only the mutable copy is returned and kept by the ImageView. The decoded source and the
        // intermediate bitmap are recycled.
        mBitmapSrc.recycle();
        immutableBitmap.recycle();

        return mutableBitmap;
    }

    /**
     * Supplies the name shown in alert messages when the container has no name.
     */
    private String orDefaultName(String name) {
		if( name == null || name.length() == 0 ) {
			return "your humiditrak";
		}
		return name;
	}

    private void bindImpact(ViewHoler holder, final Container container) {

		// Each bind queries the database for the newest impact record of this container.
		final ImpactRecord impact = DatabaseUtil.getInstance(context.getApplicationContext()).findLatestImpact(container.getIdentifier());

		// The marker is hidden first so a recycled row does not keep an old one. It is shown only
		// when the record's status is 0 and GFV (9.0 if unset) is at most its threshold. For
		// example, threshold 10 with GFV 9 shows it, and threshold 8 does not.
		holder.hideImpact();
		if( impact != null && impact.getStatus() == 0 ) {
			if( container.getMetadataDouble("GFV", 9.0) <= impact.getThreshold() ) {
				holder.showImpact();
				holder.iv_impact.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String msg = context.getString(R.string.impact_alert, impact.getThreshold(), orDefaultName(container.getName()));

						// Unlike the humidity and temperature alerts, this passes the record's
						// notice key and true to showTipDialog.
						fragment.showTipDialog(v, msg, container.getIdentifier(), impact.getNoticeKey(), true);
					}
				});
			}
		}
	}

	static class ViewHoler {

		@Bind(R.id.ctm_cirle_image_view_avatar)
		CircleImageView ctm_cirle_image_view_avatar;
		@Bind(R.id.iv_wifi)
		ImageView iv_wifi;
		@Bind(R.id.tv_instrument_name)
		TextView tv_instrument_name;
		@Bind(R.id.tv_update_time)
		TextView tv_update_time;
		@Bind(R.id.tv_humidity)
		TextView tv_humidity;
		@Bind(R.id.tv_temperature)
		TextView tv_temperature;
		@Bind(R.id.iv_battery)
		ImageView iv_battery;
		@Bind(R.id.iv_impact)
		ImageView iv_impact;

		public ViewHoler(View view) {
			// Fills every @Bind field from the given row view. All eight ids must exist in the row
			// layout.
			ButterKnife.bind(this, view);
		}

		public void setWifiAlert() {
			iv_wifi.setImageResource(R.mipmap.my_instrument_alert);
		}
		
		public void setWifiBluetooth() {
			iv_wifi.setImageResource(R.mipmap.my_instrument_bluetooth_gray);
		}

		public void setHumidityAlert(Context context) {
			tv_humidity.setBackgroundResource(R.mipmap.my_instrument_humidity_red);
			tv_humidity.setTextColor(ContextCompat.getColor(context, R.color.alert_red));
		}

		public void setHumidityNormal(Context context) {
			tv_humidity.setBackgroundResource(R.mipmap.my_instrument_humidity_gray);
			tv_humidity.setTextColor(ContextCompat.getColor(context, R.color.text_black));
		}

		public void setTemperatureAlert(Context context) {
			tv_temperature.setBackgroundResource(R.mipmap.my_instrument_temperature_red);
			tv_temperature.setTextColor(ContextCompat.getColor(context, R.color.alert_red));
		}

		public void setTemperatureNormal(Context context) {
			tv_temperature.setBackgroundResource(R.mipmap.my_instrument_temperature_gray);
			tv_temperature.setTextColor(ContextCompat.getColor(context, R.color.text_black));
		}

		public void setBatteryIcon(Bitmap icon) { iv_battery.setImageBitmap(icon); }

		public void setBatteryNormal() {
			iv_battery.setImageResource(R.mipmap.battery_normal);
		}

		public void showImpact() {
			iv_impact.setVisibility(View.VISIBLE);
		}

		public void hideImpact() {
			iv_impact.setVisibility(View.GONE);
		}
	}

}
