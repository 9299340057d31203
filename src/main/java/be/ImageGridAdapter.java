/*
 * Feeds a grid with square thumbnails of GalleryImage files. getCount and getItem read the list
 * given to the constructor, and getView reuses a recycled cell when one is offered and has Picasso
 * load, shrink and crop the image file into it.
 */
package be;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.GalleryImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/** The gallery grid: one square thumbnail of each picture's file. */
public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<GalleryImage> images;

    public ImageGridAdapter(Context context, List<GalleryImage> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() { return images.size(); }

    @Override
    public GalleryImage getItem(int position) { return images.get(position); }

    /**
     * Ids are just positions, so they change whenever the list is reordered or shortened.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as is; otherwise item_gallery_image is inflated, and its root
        // must be an ImageView or the cast fails.
        ImageView view = (ImageView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_gallery_image, parent, false));
        // Picasso scales the file so its shorter side is 300 px and then crops the middle: a
        // 4000x3000 photo becomes 400x300 and loses 50 px on each side, giving 300x300. Loading
        // into a reused view replaces that view's earlier request.
        Picasso.with(context).load(new File(images.get(position).getPath())).resize(300, 300).centerCrop().into(view);
        return view;
    }
}
