/*
 * Shows the contacts kept in a QuickLaunchData store as a three-column grid, reading each
 * contact's name, phone number and photo from the contacts provider each time a row is bound.
 * Outside selection mode, a tap opens the dialer with the contact's number and finishes the
 * hosting activity, but only when direct launch is set. A long press toggles a row in or out of
 * the selection, and while any row is selected, taps toggle rows too. The delete menu item removes
 * the selected contacts from the store. The fragment and its adapter share the store, the shown
 * URI list, the selection and the delete item through static fields. So onViewCreated must set
 * contactStore before the adapter is built, and onCreateOptionsMenu must set deleteItem before any
 * row is long-pressed.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressWarnings("ConstantConditions")
public class QuickContactFragment extends Fragment {


    /**
     * Read from the "isDirectLaunch" argument in onViewCreated; when false, a tap outside
     * selection mode does nothing.
     */
    static boolean directLaunch;
    /**
     * selectedUris holds the rows marked for deletion and contactUris the list the grid shows;
     * being static, both are shared by every instance and survive the fragment being re-created.
     */
    static ArrayList<Uri> selectedUris=new ArrayList<>(), contactUris=new ArrayList<>();
    /**
     * Set from the "data" argument in onViewCreated; the adapter constructor reads it, so it must
     * be assigned first.
     */
    static QuickLaunchData contactStore;
    /**
     * True only while at least one row is selected; the row listeners recompute it from the
     * selection size after every toggle.
     */
    static boolean selectionMode;
    private RecyclerView recyclerView;
    private QuickContactFragment.ContactAdapter adapter;
    /**
     * Assigned in onCreateOptionsMenu; exitSelectionMode, the delete handler and the row listeners
     * call setVisible on it, so the menu must exist before they run.
     */
    static MenuItem deleteItem;


    public QuickContactFragment()
    {
        // Without this, onCreateOptionsMenu is never called and deleteItem stays unset.
        setHasOptionsMenu(true);
    }
    /**
     * Both values go into the argument bundle so they come back when the system re-creates the
     * fragment; onViewCreated reads them under the same keys.
     */
    public static QuickContactFragment newInstance(QuickLaunchData data, boolean directLaunch)
    {
        final QuickContactFragment fragment=new QuickContactFragment();
        final Bundle bundle=new Bundle();
        bundle.putBoolean("isDirectLaunch", directLaunch);
        bundle.putSerializable("data", data);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        adapter=new QuickContactFragment.ContactAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebinds every row; does nothing before setupRecyclerView has created the adapter.
     */
    void refresh()
    {
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns true only when a selection was active, so the caller can tell whether anything was
     * left.
     */
    public boolean exitSelectionMode(){
        if(selectionMode)
        {
            selectedUris.clear();
            refresh();
            deleteItem.setVisible(false);
            selectionMode=false;
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.quick_delete_menu, menu);
        deleteItem=menu.findItem(R.id.quick_del);
        // Because selectedUris is static, a selection kept from earlier shows the delete item at
        // once.
        deleteItem.setVisible(!selectedUris.isEmpty());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.quick_del:
                // Only URIs still in the shown list are passed to the store for removal.
                for(Uri uri: selectedUris)
                {
                    if(contactUris.contains(uri))
                        contactStore.removeContact(uri);
                }
                selectedUris.clear();
                adapter.notifyDataSetChanged();
                deleteItem.setVisible(false);
                selectionMode=false;
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inflated layout's root is the RecyclerView itself, so the view is cast directly.
        recyclerView=(RecyclerView) view;
        // Both arguments must be read before setupRecyclerView, whose adapter constructor reads
        // contactStore.
        directLaunch = getArguments().getBoolean("isDirectLaunch");
        contactStore = (QuickLaunchData) getArguments().getSerializable("data");
        setupRecyclerView();
    }

    static class ContactAdapter extends RecyclerView.Adapter
    {
        /**
         * Filled with the theme's selectableItemBackground attribute in the constructor.
         */
        private final TypedValue backgroundValue = new TypedValue();
        Context context;

        @SuppressLint("InlinedApi")
        private String nameColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;



        ContactAdapter(Context context) {
            this.context = context;
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
            // Replaces the shared list with the store's current one, so each new adapter shows
            // what the store holds now.
            contactUris=contactStore.getContactUris();
        }

        static class ContactViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final ImageView iconView;
            final TextView nameView;
            final ImageView selectionView;

            ContactViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                this.iconView = (ImageView) rootView.findViewById(R.id.appIC);
                nameView=(TextView) rootView.findViewById(R.id.appName);
                // Placeholder icon shown until bindViewHolder finds a photo.
                iconView.setImageResource(R.drawable.contact_icon);

                selectionView = (ImageView) rootView.findViewById(R.id.selection);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + nameView.getText();
            }
        }

        /**
         * Takes the contact id from the cursor's current row, builds a contact URI from it and
         * decodes that contact's photo stream. Returns null when there is no stream or reading it
         * throws IOException.
         */
        Bitmap loadContactPhoto(Cursor cursor)
        {
            Bitmap iconBitmap;
            try
            {
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong( cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)))));
                if(inputStream != null )
                {
                    iconBitmap= BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    return iconBitmap;
                }
            }
            catch (IOException e)
            {
                return null;
            }
            return null;
        }

        public ContactViewHolder inflateViewHolder(ViewGroup parent, int position) {
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.quick_apps_list_item, parent, false);
            return new ContactViewHolder(itemView);
        }

        /**
         * Rebuilds the row from a fresh query of the stored URI on every bind, so the grid
         * reflects the contacts provider as it is now.
         */
        public void bindViewHolder(final ContactViewHolder holder, int position) {
            final Uri uri=contactUris.get(position);
            final Cursor cursor = holder.rootView.getContext().getContentResolver()
                    .query(uri, null, null, null, null);

            //After query we have a collection of records(in this case only one) so first point to first record
            if (cursor!= null)
            {
                // When the query returns no rows, the row is emptied and takes no taps.
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    // A second query on the same URI supplies the number and photo; if it returns
                    // null, number stays empty and the icon keeps its earlier image.
                    Cursor phoneCursor=context.getContentResolver().query(uri, null, null, null, null);
                    String number="";
                    if (phoneCursor!= null) {
                        phoneCursor.moveToFirst();
                        number=phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        Bitmap bitmap=loadContactPhoto(phoneCursor);
                        if(bitmap!=null)
                            holder.iconView.setImageBitmap(bitmap);
                        else
                            holder.iconView.setImageResource(R.drawable.contact_icon);
                        phoneCursor.close();
                    }
                    // The tag is the pair [contact URI, dial URI]; the listeners read index 0 to
                    // select and index 1 to dial, so this order must hold.
                    final ArrayList<Uri> data = new ArrayList<>();
                    data.add(uri);
                    data.add(Uri.parse(context.getString(R.string.tel)+number));
                    holder.rootView.setTag(data);
                    // The check mark shows only for rows in the selection.
                    holder.selectionView.setVisibility(selectedUris.contains(uri) ? View.VISIBLE : View.INVISIBLE);

                    int nameIndex=cursor.getColumnIndex(nameColumn);
                    // The name, then the number on a second line.
                    holder.nameView.setText(cursor.getString(nameIndex)+"\n"+number);
                    holder.rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // In selection mode a tap toggles the row: with selection {A}, tapping
                            // A empties it, which hides the delete item and leaves selection mode.
                            if (selectionMode)
                            {
                                final Uri contactUri = ((ArrayList<Uri>) view.getTag()).get(0);
                                if (selectedUris.contains(contactUri)) {
                                    selectedUris.remove(contactUri);
                                }
                                else
                                {
                                    selectedUris.add(contactUri);
                                }
                                deleteItem.setVisible(selectedUris.size() > 0);
                                selectionMode = selectedUris.size() > 0;
                                // Rebinds only the toggled row, found by its index in the shown
                                // list.
                                notifyItemChanged(contactUris.indexOf(contactUri));
                            }
                            else if(directLaunch)
                            {

                                // ACTION_DIAL opens the dialer with the number filled in without
                                // placing the call; the later cast needs the context to be an
                                // Activity.
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                dialIntent.setData(((ArrayList<Uri>) view.getTag()).get(1));
                                context.startActivity(dialIntent);
                                ((Activity) context).finish();

                            }
                        }
                    });
                    // A long press toggles the row the same way a selection-mode tap does, but
                    // works outside selection mode as well, so it is how that mode starts.
                    holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // Overwritten a few lines below from the selection size, so a long
                            // press that empties the selection still ends selection mode.
                            selectionMode =true;
                            final Uri contactUri = ((ArrayList<Uri>) view.getTag()).get(0);
                            if(selectedUris.contains(contactUri))
                            {
                                selectedUris.remove(contactUri);
                            }
                            else
                            {
                                selectedUris.add(contactUri);
                            }
                            deleteItem.setVisible(selectedUris.size()>0);
                            selectionMode=selectedUris.size()>0;
                            notifyItemChanged(contactUris.indexOf(contactUri));
                            return true;
                        }
                    });
                } else {
                    // the contact is gone from the phone: nothing of the row's previous contact stays
                    holder.nameView.setText("");
                    // Clearing the tag and listeners stops a recycled row from acting on its
                    // previous contact.
                    holder.rootView.setTag(null);
                    holder.rootView.setOnClickListener(null);
                    holder.rootView.setOnLongClickListener(null);
                }
                // Only the outer cursor is closed here; phoneCursor was closed inside its own
                // branch.
                cursor.close();
            }
        }

        @Override
        public int getItemCount() {
            // An empty or missing list gives an empty grid.
            return contactUris == null ? 0 : contactUris.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ContactViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
    }
}
