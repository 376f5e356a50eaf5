/*
 * Feeds walkthrough items into a pager as one page each, using the item_walkthrough layout. For
 * each page it sets the title and description, hiding either one when it is null or empty, and
 * picks an image source. ViewHolder caches the three child views so binding does no view lookups.
 */
package cydania.g360.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import cydania.g360.R;
import cydania.g360.data.walkthrough.WalkthroughModel;
import cydania.g360.logic.MomentWebService;

import java.util.List;

public class WalkthroughAdapter extends RecyclerView.Adapter<WalkthroughAdapter.ViewHolder> {

    private final MomentWebService webService;
    /**
     * Holds the same list instance the activity passes in, so both sides see the same items.
     */
    private final List<WalkthroughModel> items;

    public WalkthroughAdapter(List<WalkthroughModel> items, MomentWebService webService) {
        this.items = items;
        this.webService = webService;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_walkthrough, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        WalkthroughModel item = items.get(i);
        // Hiding empty fields with GONE also clears what a recycled holder showed for an earlier
        // item.
        if(item.description != null && !item.description.isEmpty()){
            viewHolder.getTextView().setText(item.description);
            viewHolder.getTextView().setVisibility(View.VISIBLE);
        }else{
            viewHolder.getTextView().setVisibility(View.GONE);
        }
        if(item.title != null && !item.title.isEmpty()){
            viewHolder.getTitle().setText(item.title);
            viewHolder.getTitle().setVisibility(View.VISIBLE);
        }else{
            viewHolder.getTitle().setVisibility(View.GONE);
        }
        // A remote image fetched through Picasso takes precedence; it needs both a web service and
        // a non-empty blobId. Otherwise a positive imageId shows the bundled drawable, and with
        // neither the image is hidden.
        if(webService != null && item.blobId != null && !item.blobId.isEmpty()){
            viewHolder.getImageView().setVisibility(View.VISIBLE);
            String url = webService.getNewsImageUrl(items.get(i).blobId);
            Picasso.get().load(url).into(viewHolder.getImageView());
        }else if(item.imageId > 0){
            viewHolder.getImageView().setVisibility(View.VISIBLE);
            viewHolder.getImageView().setImageResource(item.imageId);
        }else{
            viewHolder.getImageView().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // This count sets how many pages the pager has, and the activity uses it for the indicator
        // and for detecting the last page.
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView description;
        private final ImageView imageView;
        private final TextView title;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.walkthroughDescription);
            title = itemView.findViewById(R.id.walkthroughTitle);
            imageView = itemView.findViewById(R.id.walkthroughImage);
        }

        public TextView getTextView() {
            return description;
        }

        public TextView getTitle() {
            return title;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }
}
