/*
 * Supplies ViewPager pages, one per image path in mImages, each loaded by Glide into a newly
 * inflated view. removeView deletes a path and calls notifyDataSetChanged, and getItemPosition
 * then decides which existing pages the pager keeps.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;

import java.util.ArrayList;

public class ImageSliderAdapter extends PagerAdapter {
    private ArrayList<String> mImages;
    private Context context;

    public ImageSliderAdapter(Context context, ArrayList<String> imgArray) {
        this.context = context;
        this.mImages = imgArray;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages instead of throwing.
        return mImages != null ? mImages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so the key and the view are the
        // same object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view;
        view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_image, container, false);

        ImageView imageView = view.findViewById(R.id.photo_view);
        Glide.with(context)
                .load(mImages.get(position))
                .thumbnail(.1f)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
        // The adapter adds the page to the container itself, as PagerAdapter expects.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast requires the root of item_image to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    public void removeView(int adapterPosition) {
        // adapterPosition must lie between 0 and size-1, or ArrayList.remove throws
        // IndexOutOfBoundsException.
        mImages.remove(adapterPosition);
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // The keys passed here are page views, not String paths, so contains is false for them.
        // The result is POSITION_NONE, which makes the pager rebuild every page after
        // notifyDataSetChanged.
        if (mImages.contains(object))
            return mImages.indexOf(object);
        else
            return POSITION_NONE;
    }
}
