/*
 * Feeds a grid of images stored in ImageDatabase, treating each grid position as the image index
 * for loadImage and getImageCount as the size. Each cell gets share, delete, edit and preview
 * buttons tagged with its position. Four listener objects shared by all cells read that tag to
 * find the image. Deleting asks for confirmation, removes the image, renumbers the later ones,
 * refreshes the grid and reports the new count to an optional CountListener.
 */
package dev.zombies.drawingbook.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import dev.zombies.drawingbook.BitmapLoader;
import dev.zombies.drawingbook.ImageDatabase;
import dev.zombies.drawingbook.R;
import dev.zombies.drawingbook.activities.FinalActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SavedImageAdapter extends BaseAdapter {
    private Context         context;
    private ImageDatabase imageDatabase;
    ArrayList<Byte>     pendingBytes = new ArrayList<>();
    /**
     * When null, deletions only refresh the grid.
     */
    private CountListener countListener;
    /**
     * Position whose delete dialog was opened last. It is written when the dialog opens and read
     * when Yes is tapped.
     */
    int selectedPosition;
    /**
     * These fields hold only the views from the most recent getView call. Click handlers take the
     * position from the clicked view's tag instead.
     */
    ImageView shareButton, deleteButton, editButton, previewButton;

    public void setCountListener( CountListener listener){
        this.countListener = listener;
    }
    public SavedImageAdapter(Context context, ImageDatabase imageDatabase) {
        this.context = context;
        this.imageDatabase = imageDatabase;
    }

    @Override
    public int getCount() {
        return imageDatabase.getImageCount();
    }

    @Override
    public Object getItem(int position) {
        // Decodes the stored image again on every call.
        return BitmapLoader.toBitmap(imageDatabase.loadImage(position));
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so the ids of later items shift after a delete.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A view is inflated only when none can be recycled. The tags below are reset on every
            // call, so a recycled cell acts on its new position.
            convertView = inflater.inflate(R.layout.grid_view_save_item, null);
        }
        ImageView thumbnailImage = convertView.findViewById(R.id.grid_item_save_image);
        shareButton = convertView.findViewById(R.id.img_share);
        shareButton.setTag(position);
        deleteButton = convertView.findViewById(R.id.img_del);
        deleteButton.setTag(position);
        editButton = convertView.findViewById(R.id.img_edit);
        editButton.setTag(position);
        previewButton = convertView.findViewById(R.id.img_preview);
        previewButton.setTag(position);
        // The full stored image is decoded each time a cell is bound, with no caching.
        thumbnailImage.setImageBitmap(BitmapLoader.toBitmap(imageDatabase.loadImage(position)));
        shareButton.setOnClickListener(shareListener);
        deleteButton.setOnClickListener(deleteListener);
        editButton.setOnClickListener(editListener);
        previewButton.setOnClickListener(previewListener);
        return convertView;
    }

    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the boxed Integer set in getView, hence the cast.
            Bitmap bitmap = BitmapLoader.toBitmap(imageDatabase.loadImage((int)v.getTag()));
            try {
                // The path is always cache/images/image.png, so each share overwrites the previous
                // file.
                File file = new File(context.getCacheDir(), "images");
                file.mkdirs();
                FileOutputStream outputStream = new FileOutputStream(file+"/image.png");
                bitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream);
                outputStream.close();
            }catch (IOException e){
                e.printStackTrace();
            }
            File cacheFile = new File(context.getCacheDir(),"images");
            File file = new File(cacheFile,"image.png");
            // FileProvider turns the cached file into a content URI that another app can open.
            Uri uri = FileProvider.getUriForFile(context,"dev.nexus.drawingbook.fileprovider",file);
            if(uri != null) {
                // Create the share intent and start the share activity
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Lets the receiving app read the content URI without storage permission of its
                // own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(uri, context.getContentResolver().getType(uri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                context.startActivity(Intent.createChooser(shareIntent, "Choose an app"));
            }

        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.alert_dialog_delete, null);
            Button btnYes = dialogLayout.findViewById(R.id.btn_yes_del);
            Button btnNo = dialogLayout.findViewById(R.id.btn_no_del);
            alertDialogBuilder.setView(dialogLayout);
            final AlertDialog dialog = alertDialogBuilder.create();
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Stored now because the Yes handler's own v is the dialog button, which carries no
            // position tag.
            selectedPosition = (int) v.getTag();

            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int countBeforeDelete = imageDatabase.getImageCount();
                    imageDatabase.deleteImage(selectedPosition);
                    // Each id from selectedPosition + 1 up to the old count minus one is passed to
                    // decrementImageId. With 5 images and position 1 deleted, that is ids 2, 3 and
                    // 4.
                    int id = selectedPosition + 1;
                    if (countBeforeDelete > 1) {
                        for (int i = id; i < countBeforeDelete; i++) {
                            imageDatabase.decrementImageId(i);
                        }
                    }
                    // The grid is refreshed first, then the listener gets the count read after the
                    // delete.
                    notifyDataSetChanged();
                    if (countListener != null) {
                        countListener.onCountChanged(imageDatabase.getImageCount());
                    }
                    dialog.dismiss();

                }
            });

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    private View.OnClickListener editListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context,FinalActivity.class);
            // FinalActivity receives the grid position under "SavedImage".
            intent.putExtra("SavedImage",(int) v.getTag());
            context.startActivity(intent);
        }
    };

    private View.OnClickListener previewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.preview_item,null);
            ImageView preview = dialogLayout.findViewById(R.id.preview);
            preview.setImageBitmap(BitmapLoader.toBitmap(imageDatabase.loadImage((int)v.getTag())));
            alertDialogBuilder.setView(dialogLayout);
            // The preview dialog adds no buttons and is not kept in a field.
            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }
    };
}
