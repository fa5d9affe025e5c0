/*
 * A dialog, marked deprecated, for choosing which phone contacts belong to the quick-launch store.
 * A CursorLoader queries the contacts provider for names containing the search box text. Each
 * finished load swaps its cursor into a SimpleCursorAdapter, and the RecyclerView adapter wraps
 * that adapter, creating and binding rows through it with each row's position kept as the view's
 * tag. The checked set starts as a copy of the stored URIs, and taps toggle contact lookup URIs in
 * it. Done then applies the difference to the store and tells the hosting activity, which must
 * implement QuickContactSelectionListener, to refresh its list.
 */
package com.pelrezo.knocklock.quicklaunch;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrezo.knocklock.R;

import java.util.ArrayList;

@SuppressWarnings({"ConstantConditions", "deprecation"})

@Deprecated
public class QuickContactSelectionDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    // Static so the nested adapter can read and change it; set in setupRecyclerView and cleared by
    // both dialog buttons.
    private static ArrayList<Uri> chosenUris;
    private static QuickLaunchData contactStore;
    // A snapshot of the store taken when the dialog opens; Done compares the edited choice against
    // it.
    private ArrayList<Uri> storedUris=new ArrayList<>();
    private QuickContactSelectionListener dismissListener;
    private RecyclerView recyclerView;
    private QuickContactSelectionDialogFragment.ContactSelectionAdapter adapter;
    private String query="";
    // A one-element array whose single entry onCreateLoader overwrites before every load, so the
    // starting value from query is never used in a search.
    private String[] selectionArgs={query};
    // One bundle is reused for every restart; it is created in onCreateDialog before the text
    // watcher can fire.
    private Bundle loaderArgs;

    // Column order matters: _ID is index 0, LOOKUP_KEY index 1 and the name index 2, and the
    // adapter reads them by position.
    @SuppressLint("InlinedApi")
    private static final String[] PROJECTION =
            {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,

                    // Before Android 3.0 ("Honeycomb") the primary display name column
                    // was ContactsContract.Contacts#DISPLAY_NAME; from 3.0 on
                    // ContactsContract.Contacts.DISPLAY_NAME_PRIMARY is used
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
                            ContactsContract.Contacts.DISPLAY_NAME
            };

    // Matches contacts whose display name contains the search text
    @SuppressLint("InlinedApi")
    private static final String SELECTION =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" :
            ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";

    public QuickContactSelectionDialogFragment(){
        // The dialog is not cancelable, so it closes only through Done or Cancel, and both clear
        // the static chosenUris.
        setCancelable(false);
    }

    // Both lists are new copies, so toggling chosenUris changes neither the store nor the snapshot
    // until Done.
    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), 3));
        contactStore = (QuickLaunchData) getArguments().getSerializable("data");
        storedUris=new ArrayList<>(contactStore.getContactUris());
        chosenUris=new ArrayList<>(storedUris);
        // The adapter starts with no cursor, so the grid is empty until the first load finishes.
        adapter=new QuickContactSelectionDialogFragment.ContactSelectionAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    public static class ContactSelectionAdapter extends RecyclerView.Adapter
    {
        private final TypedValue backgroundValue = new TypedValue();
        /**
         * Resource id of the theme's selectableItemBackground, set as the background of each new
         * row.
         */
        private int selectionBackgroundRes;
        /**
         * contactUri, contactId and lookupKey are scratch fields shared by all rows and
         * overwritten by every bind and tap.
         */
        Uri contactUri;
        long contactId;
        String lookupKey;
        private SharedPreferences prefs;

        public static class ContactSelectionViewHolder extends RecyclerView.ViewHolder  {
            public final View rootView;
            public final ImageView iconView;
            public final TextView nameView;
            public final ImageView selectionView;

            public ContactSelectionViewHolder(View rootView) {
                super(rootView);
                this.rootView = rootView;
                this.iconView = (ImageView) rootView.findViewById(R.id.appIC);
                this.nameView=(TextView) rootView.findViewById(R.id.appName);
                this.selectionView = (ImageView) rootView.findViewById(R.id.selection);
                iconView.setImageResource(R.drawable.contact_icon);
      }

            @Override
            public String toString() {
                return super.toString() + " '" + nameView.getText();
            }
        }

        @SuppressLint("InlinedApi")
        private static final String[] DISPLAY_NAME_PROJECTION = {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME};

        // The column index for the _ID column
        private static final int CONTACT_ID_INDEX = 0;
        // The column index for the LOOKUP_KEY column
        private static final int LOOKUP_KEY_INDEX = 1;

        // Defines a constant that defines an array that maps column names in the cursor to view IDs
        private static final int[] TO_VIEW_IDS = { R.id.app_name };

        /**
         * Holds the loader's cursor; the RecyclerView adapter takes its row count from it and uses
         * its newView and bindView to build and fill rows.
         */
        public SimpleCursorAdapter cursorAdapter;

        public ContactSelectionAdapter(Context context){
            prefs=context.getSharedPreferences("knocklock_pref", Context.MODE_PRIVATE);
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, backgroundValue, true);
            selectionBackgroundRes=backgroundValue.resourceId;
            // Created with no cursor and flags 0, so it registers no content observer of its own;
            // new data arrives only through swapCursor.
            this.cursorAdapter = new SimpleCursorAdapter(context,
                    R.layout.quick_apps_list_item,
                    null,
                    DISPLAY_NAME_PROJECTION,
                    TO_VIEW_IDS,
                    0)        {
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    final View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.quick_apps_list_item, parent, false);
                    itemView.setBackgroundResource(selectionBackgroundRes);
                    return itemView;
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    TextView nameView=(TextView) view.findViewById(R.id.appName);
                    // Moves to the position stored in the tag, so bindViewHolder must set the tag
                    // before calling this.
                    cursor.moveToPosition((Integer)view.getTag());
                    // Index 2 is the display name column in PROJECTION.
                    nameView.setText(cursor.getString(2));
                    contactId = cursor.getLong(CONTACT_ID_INDEX);
                    lookupKey = cursor.getString(LOOKUP_KEY_INDEX);
                    contactUri = ContactsContract.Contacts.getLookupUri(contactId,lookupKey);
                    // Uri.equals decides the match, so a row is checked only when its lookup URI
                    // equals one already in chosenUris.
                    view.findViewById(R.id.selection).setVisibility(chosenUris.contains(contactUri) ? View.VISIBLE : View.INVISIBLE);
                }
            };
        }

        /**
         * The cursor argument is ignored by the overridden newView; it only inflates the row
         * layout.
         */
        public ContactSelectionViewHolder inflateViewHolder(ViewGroup parent, int position) {
            View itemView=cursorAdapter.newView(parent.getContext(), cursorAdapter.getCursor(), parent);
            return new ContactSelectionViewHolder(itemView);
        }

        public void bindViewHolder(final ContactSelectionViewHolder holder, int position) {
            // The tag must be set before bindView, which reads it to position the cursor.
            holder.rootView.setTag(position);
            cursorAdapter.bindView(holder.rootView, holder.rootView.getContext(), cursorAdapter.getCursor());
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URI is rebuilt from the cursor at tap time because the shared fields may
                    // hold another row's values by then.
                    final Cursor cursor=cursorAdapter.getCursor();
                    cursor.moveToPosition((Integer)view.getTag());
                    contactId = cursor.getLong(CONTACT_ID_INDEX);
                    lookupKey = cursor.getString(LOOKUP_KEY_INDEX);
                    contactUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
                    if (chosenUris.contains(contactUri))
                    {
                        chosenUris.remove(contactUri);
                    }
                    else
                    {
                        chosenUris.add(contactUri);
                    }
                    // Rebinds only this row so its check mark follows the toggle.
                    notifyItemChanged((Integer)view.getTag());
                }
            });
        }

            @Override
        public int getItemCount() {
            // Zero while the cursor adapter has no cursor, before the first load or after a reset.
            return cursorAdapter.getCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ContactSelectionViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Wraps the text in % so LIKE matches it anywhere in the name: "an" becomes "%an%", and
        // the null bundle from initLoader gives "%%", which lists every name.
        selectionArgs[0]="%"+(bundle==null?"":bundle.getString("bundle_query"))+"%";
        return new CursorLoader(getActivity(),
                ContactsContract.Contacts.CONTENT_URI,                // URI
                PROJECTION,                        // Projection array
                SELECTION,                         // Selection criteria
                selectionArgs,                            // Selection arguments
                null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the old cursor and hides the grid until a new load finishes.
        adapter.cursorAdapter.swapCursor(null);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Process the resulting Cursor here.
        adapter.cursorAdapter.swapCursor(cursor);
        // The RecyclerView adapter is separate from the cursor adapter, so it must be told
        // explicitly that every row changed.
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host activity cannot receive the refresh callback.
            dismissListener = (QuickContactSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement QuickContactSelectionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first load runs with null arguments, so every contact is listed.
        getLoaderManager().initLoader(0, null, this);
        LinearLayout content=(LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.new_recycler_layout,null,false);
        loaderArgs=new Bundle();
        EditText editText=(EditText)content.findViewById(R.id.searchBox);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher is added before setupRecyclerView runs, so text changes are ignored
                // until the adapter exists.
                if(adapter!=null) {
                    loaderArgs.putString("bundle_query", s + "");
                    // Restarting under the same id drops the old query and loads one filtered by
                    // the new text.
                    getLoaderManager().restartLoader(0, loaderArgs, QuickContactSelectionDialogFragment.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recyclerView=(RecyclerView) content.findViewById(R.id.recyclerview);
        // Must run after recyclerView is assigned, since it sets that view's layout manager and
        // adapter.
        setupRecyclerView();
        String title=getActivity().getString(R.string.choose_contacts);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(content)
                .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This applies the difference between the contacts stored when the
                        // dialog opened and the edited choice. Stored {A,B} with chosen {B,C}
                        // removes A and adds C.
                        for(Uri selection: storedUris)
                        {
                            if(!chosenUris.contains(selection))
                                contactStore.removeContact(selection);
                        }
                        for(Uri selection: chosenUris)
                        {
                            if(!storedUris.contains(selection))
                                contactStore.addContact(selection);
                        }
                        // chosenUris is static, so both buttons clear it. Otherwise choices
                        // would carry into the next dialog.
                        chosenUris.clear();
                        // Called after the store has been updated, so the host reloads the new
                        // contact list.
                        dismissListener.refreshContactList();

                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancel leaves the store unchanged and only discards the edited choice.
                        chosenUris.clear();
                    }
                })
                .create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the reference to the host activity taken in onAttach.
        dismissListener = null;
    }

    // The host activity implements this to reload its contact list after Done.
    interface QuickContactSelectionListener {
        void refreshContactList();
    }
}
