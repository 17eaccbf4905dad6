/*
 * Shows impact records in a sectioned list, with one section per day title and a date header.
 * setItems sorts the records in reverse natural order and parses each one's UTC date-time. It
 * groups the parsed records into DataSeries sections keyed by the formatted long date, each
 * holding time and magnitude KeyValue points. It also reports one magnitude to an optional
 * SummaryListener. The section methods convert between flat row positions and sections by adding
 * up point counts in section order, while getAmazingView draws each row from its record.
 */
package com.almero.humiditrak.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.logging.core.AppLog;
import com.ralrovo.app.R;
import com.almero.humiditrak.model.ImpactRecord;
import com.almero.humiditrak.ui.custom.DataSeries;
import com.almero.humiditrak.ui.custom.KeyValue;
import com.almero.humiditrak.utils.CalendarUtil;
import com.almero.humiditrak.utils.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ImpactIncidentListAdapter extends ItemListAdapter<ImpactRecord> {

    /**
     * Receives a magnitude text such as 2.5g.
     */
    public interface SummaryListener {
        void onSummary(String summary);
    }

    /**
     * Day sections in the order their titles first appear in the sorted records; null before the
     * first setItems and after one with an empty list.
     */
    ArrayList<DataSeries> sections;
    private Context context2;
    SummaryListener summaryListener = null;

    public ImpactIncidentListAdapter(Context context) {
        super(context);
        this.context2 = context;
    }

    @Override
    public void setItems(final List<ImpactRecord> items) {
        // The field is pointed at the caller's list, and the sort below works in place, so the
        // caller's list is reordered too.
        super.items = items;

        // The old sections are released and dropped first, so the loop starts a new list and the
        // summary fires again.
        if (sections != null) {
            for (int i = 0; i < sections.size(); i++) sections.get(i).release();
            sections.clear();
            sections.trimToSize();
            sections = null;
        }

        // reverseOrder relies on ImpactRecord being Comparable and flips its natural order.
        Collections.sort(this.items, Collections.reverseOrder());

        for (ImpactRecord record : items) {
            String dateTime = record.getDateTime();
            //localDate = date of record
            Date localDate = CalendarUtil.now();
            // If both parses fail, localDate keeps the CalendarUtil.now() value, and the record is
            // grouped under that day.
            try {
                SimpleDateFormat dateFormat = null;
                try {
                    dateFormat = new SimpleDateFormat(DateFormat.dateTimeMillisPattern, Locale.getDefault());
                    // Stored date-times are read as UTC.
                    dateFormat.setTimeZone(TimeZone.getTimeZone(DateFormat.utcZoneId));
                } catch (Exception er) {
                    er.printStackTrace();
                }
                try {

                    // The pattern with milliseconds is tried first.
                    if ((localDate = dateFormat.parse(dateTime)) != null)
                        AppLog.log("Successfully parsed date string with Milliseconds..........");
                } catch (ParseException ex) {
                    AppLog.log("Couldn't parse with Milliseconds. Attempting to parse without milliseconds.....");
                    // The same UTC formatter switches to the pattern without milliseconds; a
                    // second failure goes to the outer catch.
                    dateFormat.applyPattern(DateFormat.dateTimePattern);
                    localDate = dateFormat.parse(dateTime);
                }

            } catch (ParseException ex) {
                ex.printStackTrace();
            }

            //display in local timezone; use android device tz
            String day = record.getDateTime();

            try {
                // If formatting fails, day keeps the raw date-time string, so that string becomes
                // the section title.
                day = new SimpleDateFormat(DateFormat.longDatePattern, Locale.getDefault()).format(localDate);
            } catch (Exception er) {
                er.printStackTrace();
            }


            try {
                // sections is null only while handling the first record, so the listener hears
                // once per call, with the first sorted record's magnitude.
                if (sections == null) {
                    this.sections = new ArrayList<>();
                    if (summaryListener != null)
                        summaryListener.onSummary(String.format(Locale.getDefault(), "%1$.1fg", record.getMagnitude()));
                }
                //if section is not there, create.
                if (!sections.contains(new DataSeries(day))) {
                    sections.add(new DataSeries(day));

                }

                String time = String.format(DateFormat.timeFormatString, localDate);
                // Example: magnitude 3.04 gives 3.0g in a locale that uses a dot decimal.
                String magnitude = String.format(Locale.getDefault(), "%1$.1fg", record.getMagnitude());

                DataSeries section = sections.get(sections.indexOf(new DataSeries(day)));
                KeyValue row = new KeyValue(time, magnitude);
                section.points.add(row);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onNextPageRequested(int selection) {

    }

    @Override
    public Object[] getSections() {
        // The section titles serve as the index labels.
        return getSectionTitles();
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        final ImpactRecord item = getItemAt(position);

        LayoutInflater li = (LayoutInflater) context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RowViewHolder viewHolder;

        if (convertView == null) {
            // With a null parent, the root's layout parameters from the row layout are not
            // applied.
            convertView = li.inflate(context2.getResources().getLayout(R.layout.layout_impact_row), null);
            viewHolder = new RowViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }

        //alternate row colors
        if (position % 2 == 1)
            viewHolder.impact_row.setBackgroundColor(ContextCompat.getColor(context2, R.color.detail_grid_select_blue));
        else
            viewHolder.impact_row.setBackgroundColor(ContextCompat.getColor(context2, android.R.color.transparent));

        String dateTime = item.getDateTime();
        Date localDate = CalendarUtil.now();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateFormat.dateTimePattern, Locale.getDefault());
        // Rows parse the time as UTC, as setItems does, but only with the pattern without
        // milliseconds (the ones that follow are ignored), where setItems tries milliseconds first.
        dateFormat.setTimeZone(TimeZone.getTimeZone(DateFormat.utcZoneId));
        // A failed parse leaves localDate at the CalendarUtil.now() value, so the row shows that
        // time.
        try {
            localDate = dateFormat.parse(dateTime);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        viewHolder.tv_impact_time.setText(String.format(DateFormat.timeFormatString, localDate));
        // Uses the impact_list_magnitude_format resource in the default locale rather than the
        // fixed one-decimal format of the section points.
        viewHolder.tv_impact_g_value.setText(String.format(context2.getString(R.string.impact_list_magnitude_format), item.getMagnitude()));
        return convertView;
    }

    /**
     * Sets the header's date to the title of the section that holds position.
     */
    @Override
    public void configurePinnedHeader(View view, int position, int alpha) {

        ((TextView) view.findViewById(R.id.impact_date)).setText(getSectionTitles()[getSectionForPosition(position)]);

    }

    static class RowViewHolder {
        @Bind(R.id.tv_impact_time)
        TextView tv_impact_time;
        @Bind(R.id.tv_impact_g_value)
        TextView tv_impact_g_value;
        @Bind(R.id.impact_row)
        RelativeLayout impact_row;

        public RowViewHolder(View v) {
            ButterKnife.bind(this, v);
        }
    }

    static class HeaderViewHolder {
        @Bind(R.id.impact_date)
        TextView tv_impact_date;
    }

    /**
     * The requested section is clamped into range, then the point counts of earlier sections are
     * summed. Example: sections of 3, 2 and 4 points give section 2 the position 5, and section 7
     * is clamped to 2, also giving 5.
     */
    @Override
    public int getPositionForSection(int section) {
        if (section < 0) section = 0;
        if (section >= sections.size())
            section = sections.size() - 1;
        int c = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (section == i) {
                return c;
            }
            c += sections.get(i).points.size();
        }
        // Reached only when there are no sections: clamping then sets section to -1 and the loop
        // does not run.
        return 0;
    }

    /**
     * Walks the sections, keeping the first position of each. Example: with 3, 2 and 4 points,
     * position 4 falls in [3, 5) and gives section 1; a negative position or one past 8 gives -1.
     */
    @Override
    public int getSectionForPosition(int position) {
        int c = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position >= c && position < c + sections.get(i).points.size()) {
                return i;
            }
            c = c + sections.get(i).points.size();
        }
        return -1;
    }

    public String[] getSectionTitles() {
        // Built anew on each call in section order, so index i is the section numbered i by
        // getSectionForPosition.
        String[] dates = new String[sections.size()];

        for (int i = 0; i < sections.size(); i++) {
            dates[i] = sections.get(i).title;
        }
        return dates;
    }

    @Override
    protected void bindSectionHeader(View convertView, int position, boolean displaySectionHeader) {
        if (displaySectionHeader) {
            convertView.findViewById(R.id.impact_row_header).setVisibility(View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.impact_date)).setText(getSectionTitles()[getSectionForPosition(position)]);
        } else {
            convertView.findViewById(R.id.impact_row_header).setVisibility(View.GONE);
        }
    }

    /**
     * Only setItems calls made after this point report to the new listener.
     */
    public void setSummaryListener(SummaryListener listener){
        summaryListener = listener;
    }
}
