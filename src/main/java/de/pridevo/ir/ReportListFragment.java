/*
 * Lists archived reports from the MeasurementArchiv content URI, newest dateCreate first, through
 * a CursorLoader, and filters them with a search view in the options menu. filterText is the
 * shared state: onQueryTextChange sets it, onCreateLoader turns it into a LIKE selection over six
 * columns, and it is saved and restored along with the list's scroll state. The adapter is created
 * in onCreateView and attached to the list in onStart. A tap hands the row's content URI to the
 * hosting activity, which must implement ReportListCallback.
 */
package de.pridevo.ir;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.pridevo.cloudcontract.CloudContract;

public class ReportListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private static final String TAG = ReportListFragment.class.getCanonicalName();
    /**
     * Bundle key for the ListView's own saved state.
     */
    private static final String STATE_LISTVIEW = "listview";
    /**
     * Bundle key for the search text.
     */
    private static final String STATE_FILTER = "filter";

    private ReportListAdapter adapter;
    /**
     * Null means no filter; onQueryTextChange maps empty text to null, so an empty string never
     * reaches onCreateLoader.
     */
    private String filterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called with the search menu.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_list, container, false);
        adapter = new ReportListAdapter(getActivity(), R.layout.fragment_report_list_item, R.id.checkBoxSelection);
        // The restored filter is needed by onCreateLoader, and later by onCreateOptionsMenu to
        // reopen the search view with its text.
        if (savedInstanceState != null)
            filterText = savedInstanceState.getString(STATE_FILTER);
        // Reuses loader 0 if it already exists, as after a configuration change; otherwise
        // onCreateLoader builds it with the restored filterText.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // Restores scroll position and checked item saved by onSaveInstanceState.
            getListView().onRestoreInstanceState(savedInstanceState.getParcelable(STATE_LISTVIEW));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_LISTVIEW, getListView().onSaveInstanceState());
        outState.putString(STATE_FILTER, filterText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Single choice mode, so at most one row shows as checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(R.string.drawer_item_reports);
    }

    @Override
    public void onStart() {
        super.onStart();
        // setAdapter resets the list position, so the state is saved just before and restored
        // right after to keep the scroll position across onStart.
        Parcelable lvState = getListView().onSaveInstanceState();
        getListView().setAdapter(adapter);
        getListView().onRestoreInstanceState(lvState);
        getListView().setFocusable(false);
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.option_menu_report_list, menu);
        final MenuItem item = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        // When a filter was restored, the search view is reopened showing it. The listener is
        // attached only inside the posted runnable, after setQuery, so neither the expansion nor
        // the restored text reaches onQueryTextChange; filterText is kept and the loader is not
        // restarted.
        if (filterText != null) {
            item.expandActionView();
            searchView.clearFocus();
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(filterText, false);
                    searchView.setOnQueryTextListener(ReportListFragment.this);
                }
            });
        } else {
            searchView.setOnQueryTextListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id is the row id the CursorAdapter reports for the clicked row, appended to the
        // archive URI; for example id 42 gives that URI ending in /42. The cast throws
        // ClassCastException if the activity lacks ReportListCallback.
        Uri uri = ContentUris.withAppendedId(CloudContract.MeasurementArchiv.URI, id);
        ((ReportListCallback) getActivity()).onReportListItemClick(uri);
    }

	/*
	 * LoaderCallbacks
	 */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without a filter both stay null and every archived row is loaded.
        String selection = null;
        String[] selectionArgs = null;
        Uri uri = CloudContract.MeasurementArchiv.URI;
        if (filterText != null) {
            // One argument per ? in the selection, in the same order; the count must match the six
            // placeholders. Wrapping in % makes each a substring match, so "ab" matches any of the
            // six columns containing "ab".
            selectionArgs = new String[]{
                    "%"+filterText+"%",
                    "%"+filterText+"%",
                    "%"+filterText+"%",
                    "%"+filterText+"%",
                    "%"+filterText+"%",
                    "%"+filterText+"%"
            };
            selection = "extra" + " LIKE ?" + " OR "
            + "seriennummer" + " LIKE ?" + " OR "
            + "bezeichnung" + " LIKE ?" + " OR "
            + "reportTemplateName" + " LIKE ?" + " OR "
            + "deviceExtra1" + " LIKE ?" + " OR "
            + "deviceExtra2" + " LIKE ?";
        }

        // The stored dates end in an offset such as +0100, which datetime() cannot read (it gives
        // null); the text itself sorts by time.
        CursorLoader cursorLoader = new CursorLoader(getActivity(),
                uri, null, selection, selectionArgs, "dateCreate" + " DESC");
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor leaves closing the old cursor to the loader, which owns it.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

	/*
     * OnQueryTextListener
			 */
    @Override
    public boolean onQueryTextChange(String newText) {
        filterText = TextUtils.isEmpty(newText) ? null : newText;
        // While the fragment is hidden only filterText changes; it takes effect the next time the
        // loader is created or restarted.
        if (isVisible()) {
            getLoaderManager().restartLoader(0, null, this);
        }
        // True marks the change as handled.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // False leaves submit to the SearchView's default, since filtering already happens on
        // every change.
        return false;
    }


    /***********************************
     * Callback
     **********************************/
    public interface ReportListCallback {
        /**
         * Receives the content URI of the tapped report.
         */
        void onReportListItemClick(Uri reportUri);
    }
}
