/*
 * Lists impact records as one-line alerts. Each row fills the impact_alert string with the
 * record's magnitude and a device label. The label is set through setLabel and shared by every
 * row. Rows are recycled through the ViewHoler kept in each view's tag.
 */
package com.almero.humiditrak.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralrovo.app.R;
import com.almero.humiditrak.model.ImpactRecord;

public class ImpactIncidentAdapter extends BaseListAdapter<ImpactRecord> {
    /**
     * Null until setLabel is called; it is read each time a row is drawn, so a new label shows on
     * rows drawn after the change.
     */
    private String label = null;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ImpactIncidentAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImpactRecord incident = getItemAt(position);
        ViewHoler viewHoler;

        if (convertView == null) {
            convertView = inflate(R.layout.item_impact_incident, parent);
            viewHoler = new ViewHoler(convertView);
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        viewHoler.tv_impact_incident.setText(context.getString(R.string.impact_alert, incident.getMagnitude(), nameOrDefault(getLabel())));

        return convertView;
    }

    private String nameOrDefault(String name) {
        // A null or empty name falls back to a fixed default phrase, so the alert never shows a
        // blank name.
        return((name == null) || name.length() == 0) ? "your humiditrak" : name;
    }

    static class ViewHoler {

        @Bind(R.id.tv_impact_incident)
        TextView tv_impact_incident;

        public ViewHoler(View v) {
            ButterKnife.bind(this, v);
        }
    }

}
