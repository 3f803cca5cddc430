/*
 * Feeds a grid with the colouring pictures of one category. The constructor points images at one
 * of five static drawable sets, chosen by the category position, and getCount, getItem and getView
 * all read that one array afterwards. Each cell is an ImageView of fixed height that fits its
 * picture inside. The sets are public and static, so other code can compare against them directly,
 * as HomeTest does with coloringSet2.
 */
package dev.zombies.drawingbook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import dev.zombies.drawingbook.R;

/**
 * Grid of the colouring pictures of one category. The sets are matched by index to FinalActivity's
 * dotted sets, which it also reads in colouring mode.
 */
public class SubcategoryAdapter extends BaseAdapter {
    /**
     * Sets 0 and 1 hold nine pictures and sets 2 to 4 hold eight, so the grid's size depends on
     * the category.
     */
    public static Integer[] coloringSet0 = {R.drawable.img_coloring_35, R.drawable.img_coloring_36,
            R.drawable.img_coloring_37, R.drawable.img_coloring_39, R.drawable.img_coloring_40,
            R.drawable.img_coloring_41, R.drawable.img_coloring_42, R.drawable.img_coloring_43,
            R.drawable.img_coloring_44};

    public static Integer[] coloringSet1 = {R.drawable.img_coloring_26, R.drawable.img_coloring_27,
            R.drawable.img_coloring_28, R.drawable.img_coloring_29, R.drawable.img_coloring_30,
            R.drawable.img_coloring_32, R.drawable.img_coloring_33, R.drawable.img_coloring_34,
            R.drawable.img_coloring_45};

    public static Integer[] coloringSet2 = {R.drawable.img_coloring_18, R.drawable.img_coloring_19,
            R.drawable.img_coloring_20, R.drawable.img_coloring_21, R.drawable.img_coloring_22,
            R.drawable.img_coloring_23, R.drawable.img_coloring_24, R.drawable.img_coloring_25};

    public static Integer[] coloringSet3 = {R.drawable.img_coloring_9, R.drawable.img_coloring_10,
            R.drawable.img_coloring_11, R.drawable.img_coloring_12, R.drawable.img_coloring_13,
            R.drawable.img_coloring_14, R.drawable.img_coloring_15, R.drawable.img_coloring_17};

    public static Integer[] coloringSet4 = {R.drawable.img_coloring_1, R.drawable.img_coloring_2,
            R.drawable.img_coloring_3, R.drawable.img_coloring_4, R.drawable.img_coloring_5,
            R.drawable.img_coloring_6, R.drawable.img_coloring_7, R.drawable.img_coloring_8};

    /**
     * Stays empty for a category outside 0–4, such as the -1 default of a missing "index".
     */
    private Integer[] images = {};

    private Context context;

    /**
     * listItemPosition is the row tapped in the category list. Position 2, for example, makes
     * images the very array coloringSet2, not a copy, so a change to an element through either
     * name shows in both.
     */
    public SubcategoryAdapter(Context context, int listItemPosition) {
        this.context = context;
        if (listItemPosition == 0) {
            images = coloringSet0;
        } else if (listItemPosition == 1) {
            images = coloringSet1;
        } else if (listItemPosition == 2) {
            images = coloringSet2;
        } else if (listItemPosition == 3) {
            images = coloringSet3;
        } else if (listItemPosition == 4) {
            images = coloringSet4;
        }
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed drawable id; a position outside 0 to getCount() - 1 throws
        // ArrayIndexOutOfBoundsException.
        return images[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each cell is one ImageView made here; a recycled one is reused.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // A fixed height of 150dp keeps every cell tappable whatever the picture's size.
            int height = (int) (150 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Set on every call, outside the null check, so a recycled cell that showed another
        // position gets this position's picture.
        imageView.setImageResource(images[position]);
        return imageView;
    }

}
