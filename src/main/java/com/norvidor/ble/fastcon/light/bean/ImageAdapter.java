/*
 * Feeds a list of Drawables to a banner carousel. onCreateHolder gives each page a full-size
 * ImageView that stretches its image with FIT_XY, and onBindView has Glide load that page's
 * Drawable into the view with rounded corners. The context passed to the constructor is the one
 * Glide is bound to.
 */
package com.norvidor.ble.fastcon.light.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class ImageAdapter extends BannerAdapter<Drawable, ImageAdapter.BannerViewHolder> {
    Context context;

    public ImageAdapter(Context context, List<Drawable> data) {
        super(data);
        this.context = context;
    }

    @Override
    public ImageAdapter.BannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return new BannerViewHolder(imageView);
    }

    @Override
    public void onBindView(BannerViewHolder holder, Drawable data, int position, int size) {
        // RoundedCorners(30) rounds each corner of the bitmap with a radius of 30 pixels. The
        // position and size arguments are not used.
        Glide.with(context).load(data).apply(RequestOptions.bitmapTransform(new RoundedCorners(30))).into(holder.imageView);
    }

    class BannerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public BannerViewHolder(ImageView view) {
            super(view);
            this.imageView = view;
        }
    }

}
