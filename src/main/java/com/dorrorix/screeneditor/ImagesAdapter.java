package com.dorrorix.screeneditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dorrorix.screeneditor.helper.GalleryImage;

import java.util.ArrayList;

/** The gallery grid: one image per cell, the selected positions drawn at half alpha. */
public class ImagesAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<GalleryImage> images;
    private final ArrayList<Integer> selected;

    public ImagesAdapter(Context context, ArrayList<GalleryImage> images, ArrayList<Integer> selected) {
        this.context = context;
        this.images = images;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_grid_image, parent, false);
        ImageView imgGrid = (ImageView) view.findViewById(R.id.imgGrid);
        imgGrid.setImageURI(images.get(position).getImageUri());
        imgGrid.setAlpha(selected.contains(position) ? 0.5f : 1.0f);
        return view;
    }
}
