/*
 * Extends the public contract with admin URIs that CloudProvider routes to the data sources'
 * unprefixed methods, plus the column names updated, deleted and uri.
 */
package de.pridevo.cloud.provider;

import android.net.Uri;

import de.pridevo.cloudcontract.CloudContract;

public interface PrivateCloudContract extends CloudContract {
	public interface Measurement extends CloudContract.Measurement {
		final String URI_PATH = "admin/measurement";
		/**
		 * Built by plain string concatenation, so the path lands correctly only if CONTENT_URI
		 * ends with a slash.
		 */
		final Uri URI = Uri.parse(CloudContract.CONTENT_URI + URI_PATH);

		final String UPDATED = "updated";
		final String DELETED = "deleted";
	}
	
	public interface DeviceMemory extends CloudContract.DeviceMemory {
		final String URI_PATH = "admin/devicememory";
		/**
		 * CloudProvider registers only admin/devicememory/# for this path, so this bare URI
		 * matches nothing there.
		 */
		final Uri URI = Uri.parse(CloudContract.CONTENT_URI + URI_PATH);
		
		final String REST_URI = "uri";
	}
	
	public interface Report extends CloudContract.Report {
		final String URI_PATH = "admin/report";
		final Uri URI = Uri.parse(CloudContract.CONTENT_URI + URI_PATH);
		
		final String UPDATED = "updated";
		final String DELETED = "deleted";
		
		final String REST_URI = "uri";
	}
	
	public interface MeasurementArchiv extends CloudContract.MeasurementArchiv{
		final String URI_PATH = "admin/measurementarchiv";
		final Uri URI = Uri.parse(CloudContract.CONTENT_URI + URI_PATH);
		
		final String REST_URI = "uri";
	}
}
