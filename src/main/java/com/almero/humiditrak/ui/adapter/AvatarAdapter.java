/*
 * Lists avatar images, with each item being a drawable resource id. getView reuses a recycled row
 * when given one and takes its ViewHoler from the view's tag. Otherwise it inflates item_avatar
 * and stores a new holder as the tag. Then it sets the image from the item's id.
 */
package com.almero.humiditrak.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.ralrovo.app.R;

public class AvatarAdapter extends BaseListAdapter<Integer> {

    public AvatarAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Integer avatar = getItemAt(position);
        ViewHoler viewHoler;

        if (convertView == null) {
            convertView = inflate(R.layout.item_avatar, parent);
            viewHoler = new ViewHoler(convertView);
            // Keeping the holder in the tag lets the else branch reach the image view without
            // another lookup.
            convertView.setTag(viewHoler);
        } else {
            viewHoler = (ViewHoler) convertView.getTag();
        }

        // The Integer item is unboxed to the resource id passed to setImageResource.
        viewHoler.ctm_cirle_image_view_avatar.setImageResource(avatar);

        return convertView;
    }

    static class ViewHoler {

        @Bind(R.id.ctm_cirle_image_view_avatar)
        ImageView ctm_cirle_image_view_avatar;

        public ViewHoler(View v) {
            ButterKnife.bind(this, v);
        }
    }

}
