/*
 * Lists image files in a RecyclerView, with Glide loading each File into the imgProfile view of
 * the inflated custom_circle_view layout.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;

import java.io.File;
import java.util.ArrayList;

public class PicAdapter extends RecyclerView.Adapter<PicAdapter.ImageHolder> {
    /**
     * Stays null when the context-only constructor is used. getItemCount then reports zero, so
     * onBindViewHolder never reads it.
     */
    ArrayList<File> fileModelArrayList;
    String filePath;
    private ClickListener clickListener;
    private Context context;

    public PicAdapter(Context context) {
        this.context = context;
    }

    public PicAdapter(Context context, ArrayList<File> fileModelArrayList) {
        this.context = context;
        this.fileModelArrayList = fileModelArrayList;
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the XML layout_ attributes on the layout's root are not
        // turned into layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_circle_view, null);
        return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, final int position) {
        // Glide loads the File object directly. position indexes fileModelArrayList, which must
        // still hold at least that many entries.
        Glide.with(context).load(fileModelArrayList.get(position)).into(holder.circleImageView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return fileModelArrayList != null ? fileModelArrayList.size() : 0;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Callback that receives the tapped view and its position.
     */
    public interface ClickListener {
        void itemClicked(View view, int position);
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        ImageView circleImageView;

        public ImageHolder(View itemView) {
            super(itemView);
            circleImageView = itemView.findViewById(R.id.imgProfile);
        }

    }
}
