/*
 * Represents one benefit row for FastAdapter. It holds an icon, title and subtitle, and its view
 * holder looks up the three views once and copies the fields into them on each bind.
 */
package brinomex.audiocutter.ringtonecutter.proapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.items.AbstractItem;

import brinomex.audiocutter.ringtonecutter.R;

public class InAppItem extends AbstractItem<InAppItem, InAppItem.ViewHolder> {
    public Drawable icon;
    public String subtitle;
    public String title;

    /**
     * Caches the row's views so binding does not repeat findViewById calls for every recycled row.
     */
    protected static class ViewHolder extends FastAdapter.ViewHolder<InAppItem> {
        public TextView subtitleView;
        public ImageView iconView;
        public TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title);
            this.subtitleView = itemView.findViewById(R.id.sub_tile);
            this.iconView = itemView.findViewById(R.id.set_icon);
        }

        @Override
        public void bindView(InAppItem model, List<Object> list) {
            this.subtitleView.setText(model.subtitle);
            this.titleView.setText(model.title);
            this.iconView.setImageDrawable(model.icon);
        }

        @Override
        public void unbindView(InAppItem model) {

        }
    }

    public InAppItem(Drawable icon, String title, String subtitle) {
        this.icon = icon;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    public int getType() {
        return R.id.id_pro;
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.in_app_fag_adapter;
    }
}
