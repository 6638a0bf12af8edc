package brinomex.audiocutter.ringtonecutter.proapp;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import brinomex.audiocutter.ringtonecutter.R;

public class InAppItem extends c.d.a.q.a_2<InAppItem, InAppItem.ViewHolder> {
    public Drawable icon;
    public String subtitle;
    public String title;

    protected static class ViewHolder extends c.d.a.b_2.d_2<InAppItem> {
        public TextView subtitleView;
        public ImageView iconView;
        public TextView titleView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.sub_tile);
            this.iconView = (ImageView) itemView.findViewById(R.id.set_icon);
        }

        @Override
        public void a(InAppItem model, List<Object> list) {
            this.subtitleView.setText(model.subtitle);
            this.titleView.setText(model.title);
            this.iconView.setImageDrawable(model.icon);
        }

        @Override
        public void d(InAppItem model) {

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
    public ViewHolder a(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int a() {
        return R.layout.in_app_fag_adapter;
    }
}
