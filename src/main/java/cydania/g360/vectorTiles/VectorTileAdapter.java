/*
 * Binds a list of VectorTileItem entries to rows of item_vector_tile, reusing row views through a
 * cached holder and passing row taps and delete taps to an optional listener. Each row's status
 * icon and buttons depend on three things: whether the download manager is processing the tile's
 * oid, whether the tile's file exists on disk, and how a stored timestamp compares with the tile's
 * update date.
 */
package cydania.g360.vectorTiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import cydania.g360.R;
import cydania.g360.db.mbtiles.VectorTileItem;
import cydania.g360.util.PreferenceHelper;

import java.io.File;
import java.util.Date;
import java.util.List;

public class VectorTileAdapter extends ArrayAdapter<VectorTileItem> {

    /**
     * Callbacks for the whole row and for its delete button; each gets the item at the row's
     * position when the click happens.
     */
    public interface VectorTileListener {
        void onItemClick(VectorTileItem vectorTile);
        void onDeleteClick(VectorTileItem vectorTile);
    }

    private final VectorTileListener listener;
    private Context context;

    public VectorTileAdapter(@NonNull Context context, @NonNull List<VectorTileItem> objects, VectorTileListener listener) {
        super(context, R.layout.item_vector_tile, objects);
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

        // Reuses convertView when the list supplies one, so the findViewById lookups run only on
        // first inflation; the holder is kept as the view's tag and read back on reuse.
        View v = convertView;
        MbtileViewHolder holder;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_vector_tile, parent, false);

            holder = new MbtileViewHolder();
            holder.container = v.findViewById(R.id.containerVectorTile);
            holder.tvTitle = v.findViewById(R.id.tvVectorTileTitle);
            holder.ivStatus = v.findViewById(R.id.ivVectorTileStatus);
            holder.btnDelete = v.findViewById(R.id.btnVectorTileDelete);
            holder.pbDownloading = v.findViewById(R.id.pbVectorTile);

            v.setTag(holder);
        } else {
            holder = (MbtileViewHolder) v.getTag();
        }

        holder.tvTitle.setText(getItem(position).getVectorTile().getName());

        // Listeners are set again on every bind because a recycled view may have served another
        // position; each checks for null because the constructor accepts a null listener.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(getItem(position));
                }
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(getItem(position));
                }
            }
        });

        // While the tile's oid is being processed, only the progress bar shows, and the status
        // icon and delete button are hidden so delete cannot be tapped mid-download.
        if (VectorTileDownloadManager.INSTANCE.isFileInProcess(getItem(position).getVectorTile().getOid())) {
            holder.pbDownloading.setVisibility(View.VISIBLE);
            holder.ivStatus.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        } else {
            holder.pbDownloading.setVisibility(View.GONE);
            holder.ivStatus.setVisibility(View.VISIBLE);

            File vectorTileFile = new File(getItem(position).getVectorTile().getPath(context));
            if (vectorTileFile.exists()) {
                // The preference keyed by the oid string is compared with the update date: a
                // stored 1000 against an update time of 2000 shows the clock icon; -1, a null
                // date, or a stored value at or after the update time shows the done icon.
                long value = PreferenceHelper.getLong(context, getItem(position).getVectorTile().getOid().toString());
                Date lastUpdateDate = getItem(position).getVectorTile().getUpdateDate();
                if (lastUpdateDate != null && value != -1 && value < lastUpdateDate.getTime())
                    holder.ivStatus.setImageResource(R.drawable.ic_clock_blue_24dp);
                else holder.ivStatus.setImageResource(R.drawable.i22_done_green);
                holder.btnDelete.setVisibility(View.VISIBLE);
            } else {
                // With no file on disk there is nothing to remove, so the download icon shows and
                // delete is hidden.
                holder.ivStatus.setImageResource(R.drawable.ic_download_blue_36dp);
                holder.btnDelete.setVisibility(View.GONE);
            }
        }

        return v;
    }

    private static class MbtileViewHolder {

        TextView tvTitle;
        ImageView ivStatus;
        ImageView btnDelete;
        ProgressBar pbDownloading;
        ConstraintLayout container;
    }

}
