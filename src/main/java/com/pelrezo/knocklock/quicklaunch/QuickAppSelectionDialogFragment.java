/*
 * Lets the user pick quick-launch apps from every launcher activity on the device, in a
 * three-column grid with the saved apps marked. Choices are kept as package names and toggled by
 * taps. Done removes saved apps whose package is no longer chosen, adds chosen launcher apps that
 * were not saved, and asks the host to refresh. Cancel leaves the store as it was.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the launcher apps with the saved ones marked; Done saves the difference.
 */
public class QuickAppSelectionDialogFragment extends DialogFragment {
    private QuickLaunchData appStore;
    private List<ResolveInfo> launcherApps;
    /**
     * Package names rather than ResolveInfo objects are compared, so a saved app matches the
     * launcher entry from the fresh query.
     */
    private final ArrayList<String> chosenPackages = new ArrayList<>();
    private QuickAppSelectionListener dismissListener;

    public static QuickAppSelectionDialogFragment newInstance(QuickLaunchData data) {
        QuickAppSelectionDialogFragment fragment = new QuickAppSelectionDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement QuickAppSelectionListener; a different host fails with a
        // ClassCastException here.
        dismissListener = (QuickAppSelectionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to the activity.
        dismissListener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appStore = (QuickLaunchData) getArguments().getSerializable("data");
        final PackageManager packageManager = getActivity().getPackageManager();
        // MAIN plus LAUNCHER returns the activities that appear in the device's app launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launcherApps = packageManager.queryIntentActivities(intent, 0);
        // The saved apps start out chosen, so they show as marked when the dialog opens.
        for (ResolveInfo app : appStore.getLaunchActivities()) {
            chosenPackages.add(app.activityInfo.packageName);
        }
        RecyclerView recyclerView = (RecyclerView) getActivity().getLayoutInflater()
                .inflate(R.layout.recycler_layout, null, false);
        recyclerView.setId(R.id.quick_app_choices);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.quick_apps_list_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                final String packageName = launcherApps.get(position).activityInfo.packageName;
                ((ImageView) holder.itemView.findViewById(R.id.appIC)).setImageDrawable(launcherApps.get(position).loadIcon(packageManager));
                ((TextView) holder.itemView.findViewById(R.id.appName)).setText(launcherApps.get(position).loadLabel(packageManager));
                // The mark follows whether the package is chosen now, so it shows toggles made
                // before the item was scrolled away and rebound.
                holder.itemView.findViewById(R.id.selection).setVisibility(chosenPackages.contains(packageName) ? View.VISIBLE : View.INVISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A failed remove means the package was not chosen, so it is added; each
                        // tap flips it.
                        if (!chosenPackages.remove(packageName)) {
                            chosenPackages.add(packageName);
                        }
                        // The holder's current position is used because the position bound earlier
                        // may no longer be current when the click comes.
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return launcherApps.size();
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_apps)
                .setView(recyclerView)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ArrayList<String> savedPackages = new ArrayList<>();
                        // The loop walks a copy because removeApp changes the store while it runs.
                        for (ResolveInfo app : new ArrayList<>(appStore.getLaunchActivities())) {
                            savedPackages.add(app.activityInfo.packageName);
                            // For example, with saved {a, b} and chosen {b, c}, a is removed here,
                            // c is added below, and b is left as it is.
                            if (!chosenPackages.contains(app.activityInfo.packageName))
                                appStore.removeApp(app);
                        }
                        for (ResolveInfo app : launcherApps) {
                            // Apps saved before the dialog opened are skipped, so a kept app is
                            // never added twice.
                            if (chosenPackages.contains(app.activityInfo.packageName)
                                    && !savedPackages.contains(app.activityInfo.packageName))
                                appStore.addApp(app);
                        }
                        // The host's list is refreshed only after Done; Cancel, with no listener,
                        // dismisses without a refresh.
                        dismissListener.refreshAppList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    interface QuickAppSelectionListener {
        void refreshAppList();
    }
}
