/*
 * Exposes measurements, device memory files, reports and archived measurements as a content
 * provider under the authority de.pridevo.cloud.provider. Each operation matches the URI and
 * builds a fresh data-source object. It calls that object's provider-prefixed method for plain
 * paths or its unprefixed method for admin/ paths, passing the last path segment as the row id for
 * # paths and null otherwise. Successful writes then go through notifyUriChange, which signals the
 * public CloudContract URIs, and query registers the returned cursor for change notification on
 * the requested URI.
 */
package de.pridevo.cloud.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import de.pridevo.cloud.datasource.DeviceMemoryDataSource;
import de.pridevo.cloud.datasource.MeasurementArchivDataSource;
import de.pridevo.cloud.datasource.MeasurementDataSource;
import de.pridevo.cloud.datasource.ReportDataSource;
import de.pridevo.cloud.datasource.database.DatabaseHelper;
import de.pridevo.cloudcontract.CloudContract;

import java.io.FileNotFoundException;

/**
 * All provider state is the static matcher plus getContext(); no data-source object outlives a
 * single call.
 */
public class CloudProvider extends ContentProvider {
	private static final String TAG = CloudProvider.class.getCanonicalName();

    /**
     * Built once in the static block and only read afterwards by every operation.
     */
    private static final UriMatcher uriMatcher;
	
    /**
     * Codes use the tens digit for the table and the units digit for the shape: 0 collection, 1
     * single row, 2 admin collection, 3 admin row. Device memory is the exception: its admin row
     * is 22 and it has no admin collection.
     */
    private static final int MATCH_MEASUREMENT = 10;
    private static final int MATCH_MEASUREMENT_ID = 11;
    private static final int MATCH_MEASUREMENT_ADMIN = 12;
    private static final int MATCH_MEASUREMENT_ADMIN_ID = 13;
    private static final int MATCH_DEVICEMEMORY = 20;
    private static final int MATCH_DEVICEMEMORY_ID = 21;
    private static final int MATCH_DEVICEMEMORY_ADMIN_ID = 22;
    private static final int MATCH_REPORT = 30;
    private static final int MATCH_REPORT_ID = 31;
    private static final int MATCH_REPORT_ADMIN = 32;
    private static final int MATCH_REPORT_ADMIN_ID = 33;
    private static final int MATCH_MEASUREMENT_ARCHIV = 40;
    private static final int MATCH_MEASUREMENT_ARCHIV_ID = 41;
    private static final int MATCH_MEASUREMENT_ARCHIV_ADMIN = 42;
    private static final int MATCH_MEASUREMENT_ARCHIV_ADMIN_ID = 43;
    
	static {
		// NO_MATCH is returned for unregistered URIs, which the operation switches turn into an
		// IllegalArgumentException.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("de.pridevo.cloud.provider", "measurement", MATCH_MEASUREMENT);
		// # matches only a numeric segment: measurement/42 yields MATCH_MEASUREMENT_ID with id
		// "42", while measurement/abc matches nothing and is rejected.
		uriMatcher.addURI("de.pridevo.cloud.provider", "measurement/#", MATCH_MEASUREMENT_ID);
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/measurement", MATCH_MEASUREMENT_ADMIN);
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/measurement/#", MATCH_MEASUREMENT_ADMIN_ID);
		uriMatcher.addURI("de.pridevo.cloud.provider", "devicememory", MATCH_DEVICEMEMORY);
		uriMatcher.addURI("de.pridevo.cloud.provider", "devicememory/#", MATCH_DEVICEMEMORY_ID);
		// admin/devicememory/# is served only by getType and openFile; query, insert, update and
		// delete have no branch for it and throw.
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/devicememory/#", MATCH_DEVICEMEMORY_ADMIN_ID);
		uriMatcher.addURI("de.pridevo.cloud.provider", "report", MATCH_REPORT);
		uriMatcher.addURI("de.pridevo.cloud.provider", "report/#", MATCH_REPORT_ID);
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/report", MATCH_REPORT_ADMIN);
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/report/#", MATCH_REPORT_ADMIN_ID);
		uriMatcher.addURI("de.pridevo.cloud.provider", "measurementarchiv", MATCH_MEASUREMENT_ARCHIV);
		uriMatcher.addURI("de.pridevo.cloud.provider", "measurementarchiv/#", MATCH_MEASUREMENT_ARCHIV_ID);
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/measurementarchiv", MATCH_MEASUREMENT_ARCHIV_ADMIN);
		uriMatcher.addURI("de.pridevo.cloud.provider", "admin/measurementarchiv/#", MATCH_MEASUREMENT_ARCHIV_ADMIN_ID);
	}

	@Override
	public boolean onCreate() {
		// onCreate runs before the provider serves calls, so DatabaseHelper is initialised with
		// the provider's context first.
		DatabaseHelper.init(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		switch (uriMatcher.match(uri)) {
		case MATCH_MEASUREMENT:
			// A new data source per call means no data-source state is kept between calls.
			cursor = new MeasurementDataSource().providerQuery(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_MEASUREMENT_ID:
			cursor = new MeasurementDataSource().providerQuery(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ADMIN:
			cursor = new MeasurementDataSource().query(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_MEASUREMENT_ADMIN_ID:
			// Admin branches call query rather than providerQuery; the same split runs through
			// update, insert and delete.
			cursor = new MeasurementDataSource().query(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		case MATCH_DEVICEMEMORY:
			cursor = new DeviceMemoryDataSource(getContext()).providerQuery(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_DEVICEMEMORY_ID:
			cursor = new DeviceMemoryDataSource(getContext()).providerQuery(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		case MATCH_REPORT:
			cursor = new ReportDataSource().providerQuery(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_REPORT_ID:
			cursor = new ReportDataSource().providerQuery(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		case MATCH_REPORT_ADMIN:
			cursor = new ReportDataSource().query(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_REPORT_ADMIN_ID:
			cursor = new ReportDataSource().query(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ARCHIV:
			cursor = new MeasurementArchivDataSource().providerQuery(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ID:
			cursor = new MeasurementArchivDataSource().providerQuery(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN:
			cursor = new MeasurementArchivDataSource().query(projection, selection, selectionArgs, sortOrder, null);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN_ID:
			cursor = new MeasurementArchivDataSource().query(projection, selection, selectionArgs, sortOrder, uri.getLastPathSegment());
			break;
		default:
			// Unmatched URIs, including non-numeric ids, throw before any data source is created.
			throw new IllegalArgumentException("No such content uri: " + uri.toString());
		}
		// setNotificationUri ties the cursor to the URI it was queried with, so holders of the
		// cursor hear change notifications delivered for that URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;
		switch (uriMatcher.match(uri)) {
		case MATCH_MEASUREMENT:
			rowsUpdated = new MeasurementDataSource().providerUpdate(values, selection, selectionArgs, null);
			break;
		// For an id URI both the caller's selection and the id are passed on; how they combine is
		// left to the data source.
		case MATCH_MEASUREMENT_ID:
			rowsUpdated = new MeasurementDataSource().providerUpdate(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ADMIN:
			rowsUpdated = new MeasurementDataSource().update(values, selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ADMIN_ID:
			rowsUpdated = new MeasurementDataSource().update(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_DEVICEMEMORY:
			rowsUpdated = new DeviceMemoryDataSource(getContext()).providerUpdate(values, selection, selectionArgs, null);
			break;
		case MATCH_DEVICEMEMORY_ID:
			rowsUpdated = new DeviceMemoryDataSource(getContext()).providerUpdate(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_REPORT:
			rowsUpdated = new ReportDataSource().providerUpdate(values, selection, selectionArgs, null);
			break;
		case MATCH_REPORT_ID:
			rowsUpdated = new ReportDataSource().providerUpdate(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_REPORT_ADMIN:
			rowsUpdated = new ReportDataSource().update(values, selection, selectionArgs, null);
			break;
		case MATCH_REPORT_ADMIN_ID:
			rowsUpdated = new ReportDataSource().update(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ARCHIV:
			rowsUpdated = new MeasurementArchivDataSource().providerUpdate(values, selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ID:
			rowsUpdated = new MeasurementArchivDataSource().providerUpdate(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN:
			rowsUpdated = new MeasurementArchivDataSource().update(values, selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN_ID:
			rowsUpdated = new MeasurementArchivDataSource().update(values, selection, selectionArgs, uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("No such content uri: " + uri.toString());
		}
		// Only counts above zero trigger notifyUriChange, so an update that matched no rows
		// notifies nobody.
		if (rowsUpdated > 0) {
			notifyUriChange(uri);
		}
		return rowsUpdated;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only collection URIs are accepted; an id URI such as report/7 falls to default and
		// throws.
		Uri insertedUri = null;
		long rowId;
		switch (uriMatcher.match(uri)) {
		case MATCH_MEASUREMENT:
			rowId = new MeasurementDataSource().providerInsert(values);
			insertedUri = ContentUris.withAppendedId(CloudContract.Measurement.URI, rowId);
			break;
		case MATCH_MEASUREMENT_ADMIN:
			rowId = new MeasurementDataSource().insert(values);
			insertedUri = ContentUris.withAppendedId(CloudContract.Measurement.URI, rowId);
			break;
		case MATCH_DEVICEMEMORY:
			rowId = new DeviceMemoryDataSource(getContext()).providerInsert(values);
			insertedUri = ContentUris.withAppendedId(CloudContract.DeviceMemory.URI, rowId);
			break;
		case MATCH_REPORT:
			rowId = new ReportDataSource().providerInsert(values);
			insertedUri = ContentUris.withAppendedId(CloudContract.Report.URI, rowId);
			break;
		case MATCH_REPORT_ADMIN:
			rowId = new ReportDataSource().insert(values);
			// The returned URI is built from the public CloudContract URI even for admin inserts:
			// row 7 inserted via admin/report comes back as CloudContract.Report.URI with 7
			// appended.
			insertedUri = ContentUris.withAppendedId(CloudContract.Report.URI, rowId);
			break;
		case MATCH_MEASUREMENT_ARCHIV:
			rowId = new MeasurementArchivDataSource().providerInsert(values);
			insertedUri = ContentUris.withAppendedId(CloudContract.MeasurementArchiv.URI, rowId);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN:
			rowId = new MeasurementArchivDataSource().insert(values);
			insertedUri = ContentUris.withAppendedId(CloudContract.MeasurementArchiv.URI, rowId);
			break;
		default:
			throw new IllegalArgumentException("No such content uri: " + uri.toString());
		}
		// Unlike update and delete, insert notifies without checking the row id.
		notifyUriChange(uri);
		return insertedUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		switch (uriMatcher.match(uri)) {
		case MATCH_MEASUREMENT:
			rowsDeleted = new MeasurementDataSource().providerDelete(selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ID:
			rowsDeleted = new MeasurementDataSource().providerDelete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ADMIN:
			rowsDeleted = new MeasurementDataSource().delete(selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ADMIN_ID:
			rowsDeleted = new MeasurementDataSource().delete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_DEVICEMEMORY:
			rowsDeleted = new DeviceMemoryDataSource(getContext()).providerDelete(selection, selectionArgs, null);
			break;
		case MATCH_DEVICEMEMORY_ID:
			rowsDeleted = new DeviceMemoryDataSource(getContext()).providerDelete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_REPORT:
			rowsDeleted = new ReportDataSource().providerDelete(selection, selectionArgs, null);
			break;
		case MATCH_REPORT_ID:
			rowsDeleted = new ReportDataSource().providerDelete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_REPORT_ADMIN:
			rowsDeleted = new ReportDataSource().delete(selection, selectionArgs, null);
			break;
		case MATCH_REPORT_ADMIN_ID:
			rowsDeleted = new ReportDataSource().delete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ARCHIV:
			rowsDeleted = new MeasurementArchivDataSource().providerDelete(selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ID:
			rowsDeleted = new MeasurementArchivDataSource().providerDelete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN:
			rowsDeleted = new MeasurementArchivDataSource().delete(selection, selectionArgs, null);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN_ID:
			rowsDeleted = new MeasurementArchivDataSource().delete(selection, selectionArgs, uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("No such content uri: " + uri.toString());
		}
		// As with update, observers are notified only when at least one row was deleted.
		if (rowsDeleted > 0) {
			notifyUriChange(uri);
		}
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		// "dir" types describe collection URIs and "item" types single rows.
		switch (uriMatcher.match(uri)) {
		// Admin and public URIs of a table share one MIME type, so clients cannot tell them apart
		// by type.
		case MATCH_MEASUREMENT:
		case MATCH_MEASUREMENT_ADMIN:
			return "vnd.android.cursor.dir/vnd.pridevo.measurement";
		case MATCH_MEASUREMENT_ID:
		case MATCH_MEASUREMENT_ADMIN_ID:
			return "vnd.android.cursor.item/vnd.pridevo.measurement";
		// Device memory has only a public collection type because no admin/devicememory collection
		// URI is registered.
		case MATCH_DEVICEMEMORY:
			return "vnd.android.cursor.dir/vnd.pridevo.devicememory";
		case MATCH_DEVICEMEMORY_ID:
		case MATCH_DEVICEMEMORY_ADMIN_ID:
			return "vnd.android.cursor.item/vnd.pridevo.devicememory";
		case MATCH_REPORT:
		case MATCH_REPORT_ADMIN:
			return "vnd.android.cursor.dir/vnd.pridevo.report";
		case MATCH_REPORT_ID:
		case MATCH_REPORT_ADMIN_ID:
			return "vnd.android.cursor.item/vnd.pridevo.report";
		case MATCH_MEASUREMENT_ARCHIV:
		case MATCH_MEASUREMENT_ARCHIV_ADMIN:
			return "vnd.android.cursor.dir/vnd.pridevo.measurementarchiv";
		case MATCH_MEASUREMENT_ARCHIV_ID:
		case MATCH_MEASUREMENT_ARCHIV_ADMIN_ID:
			return "vnd.android.cursor.item/vnd.pridevo.measurementarchiv";
		default:
			throw new IllegalArgumentException("No such content uri: " + uri.toString());
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only single device memory rows back files. mode is not passed on, and every other URI
		// raises IllegalArgumentException rather than FileNotFoundException.
		switch (uriMatcher.match(uri)) {
		case MATCH_DEVICEMEMORY_ID:
			// Public and admin row URIs open the same file through openFileHelper with the numeric
			// id.
			return new DeviceMemoryDataSource(getContext()).openFileHelper(uri.getLastPathSegment());
		case MATCH_DEVICEMEMORY_ADMIN_ID:
			return new DeviceMemoryDataSource(getContext()).openFileHelper(uri.getLastPathSegment());
		default:
			throw new IllegalArgumentException("There is no filesupport for this uri");
		}
	}
	
	/**
	 * Called only after the URI has already matched in update, insert or delete, so the switch
	 * needs no default. A null observer notifies every observer, and false turns off
	 * syncToNetwork, so these notifications do not ask the sync framework to upload.
	 */
	private void notifyUriChange(Uri uri) {
		switch (uriMatcher.match(uri)) {
		// Collection and row changes alike notify the collection URI, never the specific row URI.
		case MATCH_MEASUREMENT:
		case MATCH_MEASUREMENT_ID:
			getContext().getContentResolver().notifyChange(CloudContract.Measurement.URI, null, false);
			break;
		case MATCH_MEASUREMENT_ADMIN:
		case MATCH_MEASUREMENT_ADMIN_ID:
			// admin measurement changes also notify report observers
			getContext().getContentResolver().notifyChange(CloudContract.Measurement.URI, null, false);
			getContext().getContentResolver().notifyChange(CloudContract.Report.URI, null, false);
			break;
		case MATCH_DEVICEMEMORY:
		case MATCH_DEVICEMEMORY_ID:
			getContext().getContentResolver().notifyChange(CloudContract.DeviceMemory.URI, null, false);
			break;
		case MATCH_DEVICEMEMORY_ADMIN_ID:
			// Maps to the public DeviceMemory URI like the other admin paths, though update,
			// insert and delete never reach this case.
			getContext().getContentResolver().notifyChange(CloudContract.DeviceMemory.URI, null, false);
			break;
		case MATCH_REPORT:
		case MATCH_REPORT_ID:
			getContext().getContentResolver().notifyChange(CloudContract.Report.URI, null, false);
			break;
		case MATCH_REPORT_ADMIN:
		case MATCH_REPORT_ADMIN_ID:
			// Admin report changes notify only the Report URI, whereas admin measurement changes
			// also signal reports.
			getContext().getContentResolver().notifyChange(CloudContract.Report.URI, null, false);
			break;
		case MATCH_MEASUREMENT_ARCHIV:
		case MATCH_MEASUREMENT_ARCHIV_ID:
			getContext().getContentResolver().notifyChange(CloudContract.MeasurementArchiv.URI, null, false);
			break;
		case MATCH_MEASUREMENT_ARCHIV_ADMIN:
		case MATCH_MEASUREMENT_ARCHIV_ADMIN_ID:
			getContext().getContentResolver().notifyChange(CloudContract.MeasurementArchiv.URI, null, false);
			break;
		}
	}
}
