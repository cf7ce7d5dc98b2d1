/*
 * Holds the shared contract for a cloud content provider: its authority, account type and base
 * content URI, plus a path, a derived URI and column names for each table. Each table URI is built
 * by appending that table's URI_PATH to CONTENT_URI. It also defines the intent action and extra
 * keys for sync broadcasts, a serializable counter of sync results, and preference keys. Apart
 * from the counter's mutable fields, everything here is a constant.
 */
package de.pridevo.cloudcontract;

import android.net.Uri;

import java.io.Serializable;

public interface CloudContract {

    public static final String AUTHORITY = "de.pridevo.cloud.provider";
    public static final String ACCOUNT_TYPE = "cloud.pridevo.de";
    /**
     * The trailing slash lets each table build its URI by plain string concatenation, so
     * Measurement.URI ends in "/measurement". Without the slash, the path would run straight into
     * the authority.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    /**
     * SimpleDateFormat pattern. The quoted T is a literal, and Z gives a numeric offset with no
     * colon, such as +0200.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The string values differ from the constant names (EXTRA_RESULT is "counterSum"), so senders
     * and receivers must both use these constants rather than literals.
     */
    interface SyncBroadcast {
        public String ACTION = "de.pridevo.sync.intent.Broadcast";

        public String EXTRA_RESULT = "counterSum";
        public String EXTRA_MEASUREMENT = "counterMeasurement";
        public String EXTRA_MEASUREMENT_ARCHIV = "counterMeasurementArchiv";
        public String EXTRA_REPORT = "counterReport";
        public String EXTRA_DEVICEMEMORY = "counterDeviceMemory";
    }

    /**
     * Six independent int tallies, all starting at zero. Being Serializable, an instance can be
     * written out and read back whole.
     */
    class SyncCounter implements Serializable {
        /**
         * A fixed serialVersionUID keeps earlier serialized instances readable after compatible
         * edits. Changing it makes deserializing them fail with InvalidClassException.
         */
        private static final long serialVersionUID = 4244414165444874297L;

        public int numEntries = 0;
        public int numUpdates = 0;
        public int numDeletes = 0;
        public int numInserts = 0;
        public int numSkippedEntries = 0;
        public int numNew = 0;

        /**
         * Adds each of the six fields of s into this instance in place, leaving s untouched. For
         * example, numInserts 2 plus s.numInserts 3 leaves 5 here. A null s throws
         * NullPointerException, and int sums past the maximum wrap silently.
         */
        public void add(SyncCounter s) {
            numEntries += s.numEntries;
            numInserts += s.numInserts;
            numUpdates += s.numUpdates;
            numDeletes += s.numDeletes;
            numSkippedEntries += s.numSkippedEntries;
            numNew += s.numNew;
        }
    }

    /**
     * Preference key strings in two groups: the mandator_ keys and the employee_ keys.
     */
    public interface UserPreferences {
        public static final String MANDATOR_FIRMA = "mandator_firma";
        public static final String MANDATOR_STRASSE = "mandator_strasse";
        public static final String MANDATOR_HAUSNR = "mandator_hausnr";
        public static final String MANDATOR_HAUSNR_ZUSATZ = "mandator_hausnr_zusatz";
        public static final String MANDATOR_PLZ = "mandator_plz";
        public static final String MANDATOR_ORT = "mandator_ort";
        public static final String MANDATOR_ORTSTEIL = "mandator_ortsteil";
        public static final String MANDATOR_LAND = "mandator_land";
        public static final String MANDATOR_ZUSATZ = "mandator_zusatz";
        public static final String MANDATOR_LOGO_URL = "mandator_logo_url";
        public static final String MANDATOR_LOGO = "mandator_logo";

        public static final String EMPLOYEE_USERNAME = "employee_username";
        public static final String EMPLOYEE_NAME = "employee_name";
        public static final String EMPLOYEE_ZUSATZ = "employee_zusatz";
    }

    /**
     * URI resolves to CONTENT_URI plus "measurement". The "_id" column name follows the Android
     * convention that CursorAdapter requires.
     */
    public interface Measurement {
        public static final String URI_PATH = "measurement";
        public static final Uri URI = Uri.parse(CONTENT_URI + URI_PATH);

        public static final String _ID = "_id";
        public static final String REST_URI = "uri";

        public static final String BEZEICHNUNG = "bezeichnung";
        public static final String DATESTART = "dateStart";
        public static final String DATESTOP = "dateStop";
        public static final String DATECHANGE = "dateChange";
        public static final String RESULTFIELD = "resultfield";
        public static final String EXTRA = "extra";
        public static final String SIGNING = "signing";
        public static final String SERIENNUMMER = "seriennummer";
        public static final String COMPLETED = "completed";
        public static final String DEVICEEXTRA1 = "deviceExtra1";
        public static final String DEVICEEXTRA2 = "deviceExtra2";
    }

    /**
     * Columns come in prefix groups (mandator, employee, device type, measurement type, report
     * template). Each group has a Uri column plus name, alias, firma or description columns.
     * MEASUREMENT_URI stands alone with no companion columns.
     */
    public interface MeasurementArchiv {
        public static final String URI_PATH = "measurementarchiv";
        public static final Uri URI = Uri.parse(CONTENT_URI + URI_PATH);

        public static final String _ID = "_id";

        public static final String MANDATOR_URI = "mandatorUri";
        public static final String MANDATOR_ALIAS = "mandatorAlias";
        public static final String MANDATOR_FIRMA = "mandatorFirma";

        public static final String EMPLOYEE_URI = "employeeUri";
        public static final String EMPLOYEE_ALIAS = "employeeAlias";
        public static final String EMPLOYEE_NAME = "employeeName";

        public static final String DEVICETYPE_URI = "deviceTypeUri";
        public static final String DEVICETYPE_NAME = "deviceTypeName";
        public static final String DEVICETYPE_DESCRIPTION = "deviceTypeDescription";

        public static final String MEASUREMENTTYPE_URI = "measurementTypeUri";
        public static final String MEASUREMENTTYPE_NAME = "measurementTypeName";
        public static final String MEASUREMENTTYPE_DESCRIPTION = "measurementTypeDescription";

        public static final String REPORTTEMPLATE_URI = "reportTemplateUri";
        public static final String REPORTTEMPLATE_NAME = "reportTemplateName";
        public static final String REPORTTEMPLATE_DESCRIPTION = "reportTemplateDescription";

        /**
         * These column strings match Measurement's strings for the same names, so either
         * interface's constant reads the same column in both tables.
         */
        public static final String BEZEICHNUNG = "bezeichnung";
        public static final String DATESTART = "dateStart";
        public static final String DATESTOP = "dateStop";
        public static final String DATECREATE = "dateCreate";
        public static final String DATECHANGE = "dateChange";

        public static final String RESULTFIELD = "resultfield";
        public static final String FIELD = "field";

        public static final String EXTRA = "extra";
        public static final String RESOURCE = "resource";

        public static final String SERIENNUMMER = "seriennummer";

        public static final String MEASUREMENT_URI = "measurementUri";

        public static final String DEVICEEXTRA1 = "deviceExtra1";
        public static final String DEVICEEXTRA2 = "deviceExtra2";
    }

    /**
     * Rows here carry a file alongside its serial number and read date.
     */
    public interface DeviceMemory {
        public static final String URI_PATH = "devicememory";
        public static final Uri URI = Uri.parse(CONTENT_URI + URI_PATH);

        public static final String _ID = "_id";
        /**
         * Android's ContentProvider.openFileHelper reads the file path from a column with exactly
         * this name.
         */
        public static final String _DATA = "_data";    // name for file
        public static final String REST_URI = "uri"; // file uri on rest server

        public static final String SERIENNUMMER = "seriennummer";
        public static final String DATEREAD = "dateread";

        public static final String SYNCNEEDED = "syncNeeded";
    }

    /**
     * A report row links to a measurement by the MEASUREMENT column and holds template text and
     * field description/content pairs.
     */
    public interface Report {
        public static final String URI_PATH = "report";
        public static final Uri URI = Uri.parse(CONTENT_URI + URI_PATH);

        public static final String _ID = "_id";

        public static final String MEASUREMENT = "measurement";
        public static final String TEMPLATE_NAME = "templateName";
        public static final String TEMPLATE_DESCRIPTION = "templateDescription";

        public static final String REQUESTED = "requested";

        public static final String FIELD_DESCRIPTION = "fieldDescription";
        public static final String FIELD_CONTENT = "fieldContent";
    }
}
