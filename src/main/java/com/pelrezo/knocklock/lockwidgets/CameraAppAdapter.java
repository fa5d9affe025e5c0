/*
 * Lists camera-app choices for a RecyclerView: two fixed rows (a "none" entry and this app's own
 * package) followed by one row per supplied ResolveInfo. The starting selection is read from the
 * "cameraApp" shared preference and falls back to the "none" string. Tapping a row's label
 * replaces the in-memory selection with that label's tag and redraws the list, so the check icon
 * moves to the tapped row. Nothing is written back to preferences here; getSelectedApp exposes the
 * current choice.
 */
package com.pelrezo.knocklock.lockwidgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

public class CameraAppAdapter extends RecyclerView.Adapter {
    public static class AppViewHolder extends RecyclerView.ViewHolder{
        public TextView label;
        public ImageView icon;

        public AppViewHolder(View itemView) {
            super(itemView);
            label=(TextView)itemView.findViewById(R.id.sonud_txt);
            icon=(ImageView)itemView.findViewById(R.id.sound_image);
        }

    }


    /**
     * selectedApp holds one of three kinds of value: the "none" string, this app's package name,
     * or a listed app's package name.
     */
    private PackageManager packageManager;
    private ResolveInfo apps[];
    private String packageName;
    private Context context;
    private String selectedApp;

    /**
     * apps must not be null, because getItemCount reads its length.
     */
    public CameraAppAdapter(Context context, ResolveInfo[] apps) {
        this.apps = apps;
        packageManager = context.getPackageManager();
        this.context=context;
        packageName = context.getPackageName();
        SharedPreferences preferences = context.getSharedPreferences("knocklock_pref",Context.MODE_PRIVATE);
        selectedApp = preferences.getString("cameraApp",context.getString(R.string.none_camel));
    }
    public AppViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sound_adapter_layout,parent, false);
        return new AppViewHolder(v);
    }


    public String getSelectedApp() {
        return selectedApp;
    }

    public void bindHolder(AppViewHolder holder, int position) {
        // Adapter positions 0 and 1 are the fixed rows, and the rest are shifted by two; for
        // example, position 3 shows apps[1].
        if(position<2){
            switch (position){
                case 0:
                    holder.label.setText(R.string.none_camel);
                    holder.label.setTag(context.getString(R.string.none_camel));
                    // The fixed rows compare the selection ignoring case, while the app rows below
                    // use an exact equals.
                    holder.icon.setVisibility(selectedApp.equalsIgnoreCase(context.getString(R.string.none_camel))?View.VISIBLE:View.INVISIBLE);

                    break;
                case 1:
                    holder.label.setText(R.string.knock_cam);
                    holder.label.setTag(packageName);
                    holder.icon.setVisibility(selectedApp.equalsIgnoreCase(packageName)?View.VISIBLE:View.INVISIBLE);

                    break;
            }
        }else {
            holder.label.setText(apps[position - 2].loadLabel(packageManager));
            holder.label.setTag(apps[position - 2].activityInfo.packageName);
            holder.icon.setVisibility(selectedApp.equals(apps[position - 2].activityInfo.packageName) ? View.VISIBLE : View.INVISIBLE);
        }
        // The click handler reads the tag when the click happens rather than capturing the
        // position, so a recycled holder always reports the row it currently shows.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedApp = (String) v.getTag();
                // Rebinding every row is what hides the check icon on the previously selected row.
                notifyDataSetChanged();
            }
        });


    }

    public void setApps(ResolveInfo[] apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The two extra items are the fixed "none" and own-package rows.
        return apps.length + 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because onCreateViewHolder builds only AppViewHolder instances.
        bindHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }
}
