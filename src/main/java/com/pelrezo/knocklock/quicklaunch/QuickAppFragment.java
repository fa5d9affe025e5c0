/*
 * Shows the saved quick-launch apps in a three-column grid, where a tap launches the app when
 * direct launch is on and a long press starts selection. The fragment, its adapter and later
 * instances share static state: the store, the app list, the selection, the mode flags and the
 * delete menu item. onViewCreated must load the store from the arguments before it builds the
 * adapter, because the adapter reads the store's list when it is built. The delete item removes
 * the selected apps from the store and ends selection mode, as does exitSelectionMode.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

import java.util.ArrayList;

/**
 * The apps tab: what QuickContactFragment does for contacts, done for the chosen apps.
 */
public class QuickAppFragment extends Fragment {

    static boolean directLaunch;
    /**
     * These are static, so the selection and list outlive a single fragment instance and are
     * shared with the static adapter.
     */
    static ArrayList<ResolveInfo> selectedApps = new ArrayList<>(), apps = new ArrayList<>();
    static QuickLaunchData appStore;
    static boolean selectionMode;
    private AppAdapter adapter;
    /**
     * Set only in onCreateOptionsMenu; toggle and exitSelectionMode use it, so they depend on the
     * menu having been created.
     */
    static MenuItem deleteItem;

    public QuickAppFragment() {
        // Without this the fragment would not take part in the options menu, and the delete item
        // would never appear.
        setHasOptionsMenu(true);
    }

    public static QuickAppFragment newInstance(QuickLaunchData data, boolean directLaunch) {
        final QuickAppFragment fragment = new QuickAppFragment();
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isDirectLaunch", directLaunch);
        bundle.putSerializable("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    void refresh() {
        // adapter is null until onViewCreated, so an early refresh does nothing.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when it ended selection mode, so a caller can treat the action as handled, and
     * false when there was nothing to end.
     */
    public boolean exitSelectionMode() {
        if (selectionMode) {
            selectedApps.clear();
            refresh();
            deleteItem.setVisible(false);
            selectionMode = false;
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.quick_delete_menu, menu);
        deleteItem = menu.findItem(R.id.quick_del);
        // The item is visible only while apps are selected, for example when the menu is rebuilt
        // during selection.
        deleteItem.setVisible(!selectedApps.isEmpty());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.quick_del) {
            // Only selected apps still present in the shown list are removed from the store.
            for (ResolveInfo app : selectedApps) {
                if (apps.contains(app))
                    appStore.removeApp(app);
            }
            selectedApps.clear();
            adapter.notifyDataSetChanged();
            deleteItem.setVisible(false);
            selectionMode = false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view;
        directLaunch = getArguments().getBoolean("isDirectLaunch");
        // The store must be set before the adapter below, whose constructor reads its launch
        // activities into apps.
        appStore = (QuickLaunchData) getArguments().getSerializable("data");
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        adapter = new AppAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    static class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
        private final Context context;
        private final PackageManager packageManager;

        AppAdapter(Context context) {
            this.context = context;
            packageManager = context.getPackageManager();
            // The list comes from the store when the adapter is built, and the grid shows this
            // list from then on.
            apps = appStore.getLaunchActivities();
        }

        static class AppViewHolder extends RecyclerView.ViewHolder {
            final ImageView iconView;
            final TextView nameView;
            final ImageView selectionView;

            AppViewHolder(View rootView) {
                super(rootView);
                iconView = (ImageView) rootView.findViewById(R.id.appIC);
                nameView = (TextView) rootView.findViewById(R.id.appName);
                selectionView = (ImageView) rootView.findViewById(R.id.selection);
            }
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.quick_apps_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            final ResolveInfo app = apps.get(position);
            holder.iconView.setImageDrawable(app.loadIcon(packageManager));
            holder.nameView.setText(app.loadLabel(packageManager));
            // INVISIBLE rather than GONE keeps the item's layout the same whether or not it is
            // selected.
            holder.selectionView.setVisibility(selectedApps.contains(app) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap selects or deselects during selection mode; otherwise it launches only
                    // with direct launch on, and does nothing else.
                    if (selectionMode) {
                        toggle(app);
                    } else if (directLaunch) {
                        // The launch intent is looked up by package name, so the app's default
                        // launcher entry opens.
                        Intent launch = packageManager.getLaunchIntentForPackage(app.activityInfo.packageName);
                        if (launch != null) {
                            context.startActivity(launch);
                        }
                        ((Activity) context).finish();
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so no tap follows it.
                    toggle(app);
                    return true;
                }
            });
        }

        /** Selects or deselects the app; selection mode lasts while something is selected. */
        private void toggle(ResolveInfo app) {
            // remove returns false when the app was not selected, and then it is added, so each
            // call flips the app's state.
            if (!selectedApps.remove(app)) {
                selectedApps.add(app);
            }
            selectionMode = selectedApps.size() > 0;
            deleteItem.setVisible(selectionMode);
            // Only the changed item is rebound.
            notifyItemChanged(apps.indexOf(app));
        }

        @Override
        public int getItemCount() {
            // The null check gives an empty grid when there is no list.
            return apps == null ? 0 : apps.size();
        }
    }
}
