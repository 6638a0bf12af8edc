/*
 * Shows a grid of labelled icons in a RecyclerView and reports taps on an icon to a listener. The
 * constructor takes two parallel lists. Position i shows items.get(i) as text and icons.get(i), a
 * drawable resource id, as the image. The row count comes from icons alone, so items must hold at
 * least as many entries. Each holder registers itself as its image's click handler and forwards
 * the tapped view and current adapter position to the listener.
 */
package brinomex.audiocutter.ringtonecutter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brinomex.audiocutter.ringtonecutter.R;
import brinomex.audiocutter.ringtonecutter.utils.MediaUtils;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {
    private Context context;
    /**
     * Raw list whose entries are cast to Integer drawable resource ids when bound, so any
     * non-Integer entry throws ClassCastException at bind time.
     */
    private ArrayList icons;
    private ArrayList items;
    private OnGridItemClickListener listener;

    public interface OnGridItemClickListener {
        void onItemClick(View itemView, int i);
    }

    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        TextView nameText;

        @Override
        public void onClick(View view) {
            // A null listener makes taps do nothing.
            if (GridAdapter.this.listener != null) {
                GridAdapter.this.listener.onItemClick(view, getAdapterPosition());
            }
        }

        private GridViewHolder(View view) {
            super(view);
            this.nameText = (TextView) view.findViewById(R.id.name);
            this.imageView = (ImageView) view.findViewById(R.id.image);
            // Only the image is clickable, so taps on the name text are not forwarded.
            this.imageView.setOnClickListener(this);
        }
    }

    public GridAdapter(Context context, ArrayList items, ArrayList icons, OnGridItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.icons = icons;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(GridViewHolder gridViewHolder, int i) {
        gridViewHolder.nameText.setText(this.items.get(i).toString());
        gridViewHolder.imageView.setImageResource(((Integer) this.icons.get(i)).intValue());
        gridViewHolder.nameText.setTextColor(this.context.getResources().getColor(MediaUtils.getGradientTextColor(this.context)));
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new GridViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_grid, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return this.icons.size();
    }
}
