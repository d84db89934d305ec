/*
 * Shows video frames, each a VideoInfo with an image file path, as fixed-size image tiles in a
 * RecyclerView. Frames arrive one at a time through addItemVideoInfo, which appends and announces
 * only the new position, so tiles already shown are not rebound. Each tile is an ImageView built
 * in code at the constructor's width and height, and Glide loads the frame's file into it at that
 * size.
 */
package com.gallanor.xprint.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.gallanor.printer.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The strip of frames extracted from a video, each shown at the given size; frames are appended
 * as ffmpeg reports them.
 */
public class VideoEditAdapter extends RecyclerView.Adapter<VideoEditAdapter.FrameViewHolder> {
    private final Context context;
    private final int itemWidth;
    private final int itemHeight;
    /**
     * Only ever grows; nothing here removes or reorders, so a frame keeps its position.
     */
    private final List<VideoInfo> frames = new ArrayList<>();

    public VideoEditAdapter(Context context, int itemWidth, int itemHeight) {
        this.context = context;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
    }

    public void addItemVideoInfo(VideoInfo info) {
        frames.add(info);
        // The new frame sits at size - 1: the third frame added is announced at position 2.
        notifyItemInserted(frames.size() - 1);
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView image = new ImageView(context);
        // RecyclerView.LayoutParams because the tile is a direct child of the RecyclerView.
        image.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, itemHeight));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new FrameViewHolder(image);
    }

    @Override
    public void onBindViewHolder(FrameViewHolder holder, int position) {
        // override makes Glide decode the image at the tile's size rather than at the frame file's
        // full size.
        Glide.with(context).load(new File(frames.get(position).getFilePath())).override(itemWidth, itemHeight)
                .into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return frames.size();
    }

    /**
     * Holds nothing but the ImageView; onBindViewHolder casts itemView back to it.
     */
    static class FrameViewHolder extends RecyclerView.ViewHolder {
        FrameViewHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
