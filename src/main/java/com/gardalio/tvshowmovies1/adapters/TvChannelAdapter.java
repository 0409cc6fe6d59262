/*
 * Shows live TV channels in a RecyclerView, holding its own copy of the list. setChannels replaces
 * that copy and redraws every row. Each bind fills the cached views of a row and loads the logo
 * through Picasso. Each row's click listener reports the channel at that position to the caller's
 * OnChannelClickListener.
 */
package com.gardalio.tvshowmovies1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.livetv.TvChannel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists live TV channels with logo, name and primary category. A tap on a row reports its
 * channel.
 */
public class TvChannelAdapter extends RecyclerView.Adapter<TvChannelAdapter.ChannelViewHolder> {

    /**
     * Receives the channel bound to the row that was tapped.
     */
    public interface OnChannelClickListener {
        void onChannelClick(TvChannel channel);
    }

    private final LayoutInflater inflater;
    private final OnChannelClickListener listener;
    private final List<TvChannel> channels = new ArrayList<>();

    public TvChannelAdapter(Context context, OnChannelClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter.
     */
    @SuppressWarnings("NotifyDataSetChanged")
    public void setChannels(List<TvChannel> newChannels) {
        // A null list clears the adapter, leaving it with no rows.
        channels.clear();
        if (newChannels != null) {
            channels.addAll(newChannels);
        }
        // Every row is redrawn, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ChannelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_tv_channel, parent, false);
        return new ChannelViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChannelViewHolder holder, int position) {
        TvChannel channel = channels.get(position);
        holder.name.setText(channel.getName());
        // The name and category come straight from the channel; any fallback for a missing
        // category belongs to TvChannel.
        holder.category.setText(channel.getPrimaryCategory());

        String logoUrl = channel.getLogoUrl();
        if (logoUrl == null || logoUrl.trim().isEmpty()) {
            // A recycled row may still have a load running for the previous channel's logo,
            // which would otherwise land on this row later.
            Picasso.get().cancelRequest(holder.logo);
            holder.logo.setImageResource(R.drawable.tv_logo_bg);
        } else {
            // The same drawable serves as placeholder and error image, so a logo that fails to
            // load looks the same as a missing one.
            Picasso.get()
                    .load(logoUrl)
                    .placeholder(R.drawable.tv_logo_bg)
                    .error(R.drawable.tv_logo_bg)
                    .into(holder.logo);
        }

        // The listener is rebound on every bind, so a recycled row always reports the channel it
        // shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if (listener != null) {
                    listener.onChannelClick(channel);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * Looks up the three views once per inflated row, so binding never searches the view tree.
     */
    static class ChannelViewHolder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final TextView category;

        ChannelViewHolder(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.imgChannelLogo);
            name = itemView.findViewById(R.id.txtChannelName);
            category = itemView.findViewById(R.id.txtChannelCategory);
        }
    }
}
