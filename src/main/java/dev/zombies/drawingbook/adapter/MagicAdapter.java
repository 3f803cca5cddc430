package dev.zombies.drawingbook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import org.lucasr.twowayview.TwoWayView;

import dev.zombies.drawingbook.R;

/**
 * One icon per stamp set, in the order FinalActivity's item listener maps positions: bubble,
 * star, music, heart, paw, crown, butterfly. Crown and butterfly have no icon of their own, so
 * their first stamp stands in.
 */
public class MagicAdapter extends BaseAdapter {
    public Integer[] icons = {R.drawable.ic_bubble_draw, R.drawable.ic_star_draw, R.drawable.ic_music_draw,
            R.drawable.ic_heart_draw, R.drawable.ic_paw_draw, R.drawable.ic_crown_draw_1,
            R.drawable.ic_butterfly_draw_1};

    private Context context;

    public MagicAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return icons.length;
    }

    @Override
    public Object getItem(int position) {
        return icons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each item is one ImageView made here; a recycled one is reused.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // A 56dp square, so every stamp set is as easy to tap.
            int size = (int) (56 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new TwoWayView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageResource(icons[position]);
        return imageView;
    }

}
