/*
 * Supplies a list of five fixed drawable thumbnails with text labels and plays a drop-in animation
 * each time a row is bound. The row count comes from thumbnails, so labels needs at least as many
 * entries for getView and getItem to index it.
 */
package dev.zombies.drawingbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dev.zombies.drawingbook.R;

public class ThumbnailAdapter extends BaseAdapter {
    public Integer[] thumbnails = {R.drawable.img_hs, R.drawable.img_mc, R.drawable.img_cl, R.drawable.img_sw,
            R.drawable.img_fd};

    /**
     * All labels are empty, so rows show only their images.
     */
    public String[] labels = {"","","","",""};

    private int selectedIndex = -1;

    private Context context;

    public ThumbnailAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return thumbnails.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's label string, not its drawable.
        return labels[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_view_item,null);
        }
        ImageView thumbnailImage = convertView.findViewById(R.id.list_item_image);
        TextView thumbnailText = convertView.findViewById(R.id.list_item_text);

        thumbnailImage.setImageResource(thumbnails[position]);
        thumbnailText.setText(labels[position]);

        // Runs again each time a row is bound, including recycled rows during scrolling.
        Animation anim = AnimationUtils.loadAnimation(context,R.anim.down_from_top);
        convertView.startAnimation(anim);

        return convertView;
    }

}
