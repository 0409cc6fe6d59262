/*
 * Shows live TV countries in a RecyclerView, holding its own copy of the list. setCountries
 * replaces that copy and redraws every row. Each bind writes the flag, name and count text into a
 * row's cached views. Each row's click listener reports the bound country to the caller's
 * OnCountryClickListener.
 */
package com.gardalio.tvshowmovies1.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gardalio.tvshowmovies1.R;
import com.gardalio.tvshowmovies1.livetv.TvCountry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists live TV countries with their flag and channel count. A tap on a row reports its country.
 */
public class TvCountryAdapter extends RecyclerView.Adapter<TvCountryAdapter.CountryViewHolder> {

    /**
     * Receives the country bound to the row that was tapped.
     */
    public interface OnCountryClickListener {
        void onCountryClick(TvCountry country);
    }

    private final LayoutInflater inflater;
    private final OnCountryClickListener listener;
    private final List<TvCountry> countries = new ArrayList<>();

    public TvCountryAdapter(Context context, OnCountryClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter.
     */
    @SuppressWarnings("NotifyDataSetChanged")
    public void setCountries(List<TvCountry> newCountries) {
        // A null list clears the adapter, leaving it with no rows.
        countries.clear();
        if (newCountries != null) {
            countries.addAll(newCountries);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CountryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_tv_country, parent, false);
        return new CountryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CountryViewHolder holder, int position) {
        TvCountry country = countries.get(position);
        holder.flag.setText(country.getFlag());
        holder.name.setText(country.getName());
        // The count is written with a fixed suffix, e.g. 12 gives "12 channels".
        holder.count.setText(country.getChannelCount() + " channels");
        // The listener is rebound on every bind, so a recycled row always reports the country it
        // shows now.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if (listener != null) {
                    listener.onCountryClick(country);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    /**
     * Looks up the three text views once per inflated row, so binding never searches the view
     * tree.
     */
    static class CountryViewHolder extends RecyclerView.ViewHolder {
        final TextView flag;
        final TextView name;
        final TextView count;

        CountryViewHolder(@NonNull View itemView) {
            super(itemView);
            flag = itemView.findViewById(R.id.txtCountryFlag);
            name = itemView.findViewById(R.id.txtCountryName);
            count = itemView.findViewById(R.id.txtCountryCount);
        }
    }
}
