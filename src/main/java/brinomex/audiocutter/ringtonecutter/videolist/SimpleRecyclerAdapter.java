/*
 * Gives RecyclerView adapters an empty default bind, so a subclass overrides only what it needs.
 */
package brinomex.audiocutter.ringtonecutter.videolist;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SimpleRecyclerAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    @Override
    public void onBindViewHolder(V holder, int position) {

    }

}
