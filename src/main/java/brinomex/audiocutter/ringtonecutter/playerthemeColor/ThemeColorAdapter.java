/*
 * Binds each ColorItem to a row inflated from item_skin_color and fills the row's image in one of
 * three ways, chosen by the item's type. Each row gets a click handler that passes that same item
 * to the ColorClickListener.
 */
package brinomex.audiocutter.ringtonecutter.playerthemeColor;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import brinomex.audiocutter.ringtonecutter.R;

/**
 * Shows the skin list of SkinActivity and reports the tapped item to the listener.
 */
public class ThemeColorAdapter extends RecyclerView.Adapter<ThemeColorAdapter.ViewHolder> {
	private Context context;
	/**
	 * Kept as passed in, not copied; getItemCount and onBindViewHolder read it directly, so
	 * changes to the list affect what is counted and bound.
	 */
	private ArrayList<ColorItem> items;
	private ColorClickListener listener;

	public ThemeColorAdapter(Context context, ArrayList<ColorItem> items, ColorClickListener listener) {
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
		final ColorItem colorItem = items.get(position);
		// Drawable backgrounds keep their drawable resource as the color id; the saved image is
		// a file path.
		if (colorItem.getType() == 2) {
			holder.colorView.setImageResource(colorItem.getColorId());
		} else if (colorItem.getType() == 4) {
			holder.colorView.setImageURI(Uri.parse(colorItem.getImagePath()));
		} else {
			// Every other type lands here, including 1 and 5, which are built with a drawable; if
			// the drawable is null, the image is cleared.
			holder.colorView.setImageDrawable(colorItem.getDrawable());
		}
		// Set again on each bind because rows are reused; the captured item is the one at this
		// position, so a recycled row reports its current item and not an earlier one.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onColorSelected(colorItem);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public interface ColorClickListener {
		void onColorSelected(ColorItem colorItem);
	}

	/**
	 * Looks the ImageView up once per inflated row instead of on every bind.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView colorView;

		ViewHolder(View itemView) {
			super(itemView);
			colorView = itemView.findViewById(R.id.color_view);
		}
	}
}
