/*
 * Dialog, built on the framework fragment and loader classes, that loads the row at a URI given by
 * showDialog. It parses the row's "resultfield" column as a JSON array and lists it through
 * ResultFieldAdapter, and it cancels itself when the row is missing. showDialog puts the URI into
 * the arguments before the dialog is shown, and onCreateLoader reads it from there.
 */
package de.pridevo.ir;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;

public class ResultFieldFragmentDialog extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = ResultFieldAdapter.class.getCanonicalName();
    private ResultFieldAdapter adapter;
    private ListView listview;

    private Uri uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_resultfield_list, container, false);
        adapter = new ResultFieldAdapter(getActivity(), null);

        getLoaderManager().initLoader(0, null, ResultFieldFragmentDialog.this);

        listview = (ListView) view.findViewById(android.R.id.list);

        // Sets the title of the dialog window created for this fragment.
        getDialog().setTitle(R.string.measurement_resultfields);

        return view;
    }

    public static void showDialog(Activity activity, String tag, Uri uri) {
        FragmentManager fm = activity.getFragmentManager();
        ResultFieldFragmentDialog dialog = new ResultFieldFragmentDialog();
        // The uri travels in the arguments, which the system keeps when it recreates the dialog,
        // and onCreateLoader reads it.
        Bundle args = new Bundle();
        args.putParcelable("uri", uri);
        dialog.setArguments(args);
        dialog.show(fm, tag);
    }

    /*
    * LoaderCallbacks
    */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the URI put into the arguments by showDialog.
        uri = getArguments().getParcelable("uri");
        CursorLoader cl = new CursorLoader(getActivity(), uri,
                null, null, null, null);
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor means the row is gone, and the dialog is cancelled.
        if (cursor.moveToFirst()) {
            String resultfieldString = cursor.getString(cursor.getColumnIndex("resultfield"));
            JSONArray resultfields = null;
            try {
                // If the column cannot be parsed, resultfields stays null and the adapter shows an
                // empty list.
                resultfields = new JSONArray(resultfieldString);
            } catch (JSONException e) {
            }
            // Each finished load gets a new adapter built from the parsed array and attaches it to
            // the list.
            adapter = new ResultFieldAdapter(getActivity(), resultfields);
            listview.setAdapter(adapter);
        } else {
            getDialog().cancel();
        }
    }

    /**
     * Nothing to release: the adapter holds the parsed JSON, not the cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

}
