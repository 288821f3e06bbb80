/*
 * Shows files from one directory in a RecyclerView, loading each with Glide and marking it as
 * Image or Video with a badge and a play icon. Each item's location is path + "/" + name. It is
 * built the same way when binding and when a click arrives, so the list and path given to the
 * constructor must match what is displayed. A click looks up the holder's current position and
 * passes its type label, location and position to the listener set through setOnItemClickListener.
 */
package wbon.live.instant.saver.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.libraries.MaterialBadgeTextView;

public class InstaHistoryAdp extends RecyclerView.Adapter<InstaHistoryAdp.ViewHolder> {
    /**
     * Held by reference, not copied: clearInfo empties the caller's own list, and changes made
     * from outside show only after notifyData.
     */
    private ArrayList<String> images;
    private String path;
    private Context context;
    private OnItemClickListener mOnItemClickListener;

    public InstaHistoryAdp(Context context, ArrayList<String> images, String path) {
        this.context = context;
        this.images = images;
        this.path = path;
    }

    public void clearInfo() {
        images.clear();
        notifyDataSetChanged();
    }
    public void notifyData() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {

        this.mOnItemClickListener = mOnItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.adp_insta_hy_items, null, false);
        return new ViewHolder(inflate);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String item_url = path + "/" +images.get(position);
         Glide.with(context).load(item_url).into(holder.imageView);
        // The check sets both the badge text and whether the play icon shows; a URL that neither
        // check accepts keeps whatever the recycled holder showed before.
        if (PrefManager.isImage(item_url)) {
            holder.type = "Image";
            holder.typeBadge.setText(holder.type);
            holder.videoIcon.setVisibility(View.GONE);
        } else if (PrefManager.isVideo(item_url)) {
            holder.type = "Video";
            holder.typeBadge.setText(holder.type);
            holder.videoIcon.setVisibility(View.VISIBLE);
        }
        holder.textView.setText("IHA = P "+position+" type_item = "+holder.type+" item_url = "+item_url);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public interface OnItemClickListener {
        void onItemClick(String type, String imageUrl, int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Written in onBindViewHolder and read by the click handler, so a click reports the label
         * from this holder's latest bind.
         */
        String type;
        ImageView imageView,videoIcon;
        TextView textView;
        MaterialBadgeTextView typeBadge;

        ViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.IHA_imageView);
            this.videoIcon = itemView.findViewById(R.id.iViewVoPC);
            this.textView = itemView.findViewById(R.id.text_url);
            typeBadge = itemView.findViewById(R.id.imageVideo);
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Read at click time because holders are reused across rows; NO_POSITION, seen
                    // during a removal or a data reset, drops the click.
                    final int itemPosition = ViewHolder.this.getAdapterPosition();
                    if (itemPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Built exactly as in onBindViewHolder, so the listener gets the location that
                    // was loaded.
                    final String imageUrl = path +"/"+ images.get(itemPosition);
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(type, imageUrl, itemPosition);
                    }
                }
            });
        }
    }
}
