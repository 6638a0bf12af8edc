/*
 * Binds each SimpleColorItem to an item_skin_color row that shows only its drawable, and passes
 * the tapped item to the ItemClickListener; unlike ThemeColorAdapter, it has no branch on type.
 */
package brinomex.audiocutter.ringtonecutter.playerthemeColor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brinomex.audiocutter.ringtonecutter.R;

/**
 * Shows the gradient color list of SkinActivity and reports the tapped item to the listener.
 */
public class ThemeColorItemAdapter extends RecyclerView.Adapter<ThemeColorItemAdapter.ViewHolder> {
	private Context context;
	/**
	 * Kept as passed in, not copied; the adapter reads it on every count and bind.
	 */
	private ArrayList<SimpleColorItem> items;
	private ItemClickListener listener;

	public ThemeColorItemAdapter(Context context, ArrayList<SimpleColorItem> items, ItemClickListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_skin_color, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final SimpleColorItem colorItem = items.get(position);
		// The type field is not consulted; every item is shown through its drawable.
		holder.colorView.setImageDrawable(colorItem.getDrawable());
		// Replaced on each bind, so a reused row reports the item now at its position.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(colorItem);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public interface ItemClickListener {
		void onItemClick(SimpleColorItem colorItem);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView colorView;

		ViewHolder(View itemView) {
			super(itemView);
			// Found once per inflated row and reused on every bind.
			colorView = itemView.findViewById(R.id.color_view);
		}
	}
}
