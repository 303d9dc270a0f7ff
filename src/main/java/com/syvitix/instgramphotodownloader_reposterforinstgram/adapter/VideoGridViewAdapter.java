/*
 * Shows video paths as a grid of square thumbnails and adds a multi-select mode. A long press
 * calls startSelection, which tells the hosting VidActivity to show its delete button, turns on
 * selection mode and rebinds every row. After that, each tap adds or removes one path in
 * mSelectedItems and rebinds that row. Outside selection mode a tap starts VidPlayerActivity at
 * the tapped position. The host reads the chosen paths with getSelectedItem, edits mItemList
 * through removeItem or remove, and ends the mode with resetSelection.
 */
package com.syvitix.instgramphotodownloader_reposterforinstgram.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.syvitix.instgramphotodownloader_reposterforinstgram.R;
import com.syvitix.instgramphotodownloader_reposterforinstgram.ui.VidActivity;
import com.syvitix.instgramphotodownloader_reposterforinstgram.ui.VidPlayerActivity;
import com.syvitix.instgramphotodownloader_reposterforinstgram.utils.SquareImageView;

import java.util.ArrayList;

/**
 * Every adapter shares the static mContext, so the most recently constructed adapter's context is
 * used by all of them. startSelection() casts it to VidActivity, so that context must be a
 * VidActivity or a long press throws ClassCastException.
 */
public class VideoGridViewAdapter extends RecyclerView.Adapter<VideoGridViewAdapter.ItemViewHolder> {

    private static Context mContext;
    /**
     * Chosen paths, with duplicates kept out by the contains checks in startSelection and
     * onItemClick. getSelectedItem returns this same list object.
     */
    private ArrayList<String> mSelectedItems = new ArrayList<>();
    /**
     * The caller's list is kept by reference, so removeItem and remove change the caller's list as
     * well.
     */
    private ArrayList<String> mItemList;
    /**
     * Passed to bindView by value on each bind, so a row reflects a change of mode only after it
     * is rebound.
     */
    public boolean mSelectionStarted = false;

    public VideoGridViewAdapter(Context context, ArrayList<String> itemList) {
        mItemList = itemList;
        mContext = context;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot false lets the RecyclerView attach the row itself, while the parent still
        // resolves the root's layout params.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_square_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        final String path = mItemList.get(position);
        // path is passed both as the image to load and as the key for selection and clicks.
        holder.bindView(mContext, path, position, mSelectionStarted, mSelectedItems, path, this);

        // The listener is set again on every bind, so a recycled holder always uses the path of
        // its current row.
        holder.mImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return VideoGridViewAdapter.startSelection(VideoGridViewAdapter.this, path, v);
            }
        });
    }

    // Starts selection mode with the long-pressed item selected
    public static boolean startSelection(VideoGridViewAdapter gridViewAdapter, String path, View v) {
        ((VidActivity) mContext).showDeleteButton();
        gridViewAdapter.mSelectionStarted = true;
        // Long-pressing a path that is already selected does not add it a second time.
        if (!gridViewAdapter.mSelectedItems.contains(path)) {
            gridViewAdapter.mSelectedItems.add(path);
        }
        // Rebinds all rows so each one shows a select or deselect marker. Returning true consumes
        // the long press, so no click follows it.
        gridViewAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    public void removeItem(String path) {
        // Removes only the first equal path and leaves mSelectedItems as it is.
        mItemList.remove(path);
    }

    public void remove() {
        mItemList.clear();
    }

    public void resetSelection() {
        mSelectionStarted = false;
        // Rebinding happens later, so clearing mSelectedItems after the notify still applies
        // before any row is redrawn.
        notifyDataSetChanged();
        mSelectedItems.clear();
    }

    public void selectAll() {
        // Clearing first avoids duplicates. For example, with 4 items and 2 selected, the list
        // ends with the 4 item paths.
        mSelectedItems.clear();
        mSelectedItems.addAll(mItemList);
        notifyDataSetChanged();
    }

    public ArrayList<String> getSelectedItem() {
        return mSelectedItems;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private SquareImageView mImage;
        private ImageView mImgSelect, mImgDeselect, mPlayButton;
        private View mViewSelect;

        ItemViewHolder(View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.image);
            mImgSelect = itemView.findViewById(R.id.imgSelect);
            mImgDeselect = itemView.findViewById(R.id.imgDeselect);
            mViewSelect = itemView.findViewById(R.id.viewSelect);
        }

        /**
         * Every branch sets all three overlay views, because holders are recycled from rows in
         * other states. Outside selection mode all are hidden. A selected path shows imgSelect and
         * viewSelect. An unselected path shows only imgDeselect.
         */
        void bindView(final Context context, final String imagePath, final int position, final boolean selectionStarted, final ArrayList<String> selectedPath, final String path, final VideoGridViewAdapter gridViewAdapter) {
            if (!selectionStarted) {
                mImgSelect.setVisibility(View.GONE);
                mImgDeselect.setVisibility(View.GONE);
                mViewSelect.setVisibility(View.GONE);
            } else {
                if (selectedPath.contains(path)) {
                    mImgDeselect.setVisibility(View.GONE);
                    mImgSelect.setVisibility(View.VISIBLE);
                    mViewSelect.setVisibility(View.VISIBLE);
                } else {
                    mViewSelect.setVisibility(View.GONE);
                    mImgSelect.setVisibility(View.GONE);
                    mImgDeselect.setVisibility(View.VISIBLE);
                }
            }

            // Glide draws the thumbnail from the video path, showing a 10%-size preview first.
            Glide.with(context)
                    .load(imagePath)
                    .thumbnail(.1F)
                    .into(mImage);

            // selectionStarted and position are kept as they were at this bind, so only a rebind
            // brings the click behaviour up to date.
            mImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(selectionStarted, selectedPath, path, gridViewAdapter, position, context, v);
                }
            });
        }
        /**
         * In selection mode a tap toggles path in selectedPath and redraws just that row. For
         * example, tapping an unselected path adds it and shows the select overlay. Otherwise the
         * tap passes the row index to VidPlayerActivity.start.
         */
        static void onItemClick(boolean selectionStarted, ArrayList selectedPath, String path, VideoGridViewAdapter gridViewAdapter, int position, Context context, View v) {
            if (selectionStarted) {
                if (selectedPath.contains(path)) {
                    selectedPath.remove(path);
                    gridViewAdapter.notifyItemChanged(position);
                } else {
                    selectedPath.add(path);
                    gridViewAdapter.notifyItemChanged(position);
                }
            } else {
                VidPlayerActivity.start(context, position);
            }
        }
    }
}
