package de.pridevo.ir.protocol.implementation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Liest Messergebnisse vom Gerät aus
 */
public class JSONReadOut {
    private IRCommand irCommand;
    private IRConnectionListener connectionListener;
    private int progress = -1;
    private static final String JSON_KEY_DEVICE_INFO_MEASUREMENTS = "meas";
    private static final String JSON_KEY_DEVICE_INFO_MEASUREMENT_COUNT = "meas_count";
    private static final String JSON_KEY_MEASUREMENT_RES_COUNT = "result_cnt";
    private static final String JSON_KEY_MEASUREMENT_RES = "result";

    public JSONReadOut(IRCommand irCommand) {
        this.irCommand = irCommand;
        this.connectionListener = irCommand.getIRConnectionListener();
    }

    /**
     * @param selected -1 für zuletzt gespeicherte Messung, 0 für alle, > 0 gezielt
     * @return Messergebnis-JSON
     * @throws IRException beim IR-Kommunikationshandler
     * @throws IRJSONException schlug beim JSON-Auslesen fehl
     */
    public JSONObject start(int selected) throws IRException, IRJSONException {
        JSONObject deviceInfo = this.irCommand.getJSONDeviceInfo();
        int measCount = deviceInfo.optInt(JSON_KEY_DEVICE_INFO_MEASUREMENT_COUNT, 0);
        try {
            JSONArray measurements = new JSONArray();
            // With measCount 0 there is no last measurement, and the list stays empty.
            if (selected == -1 && measCount > 0) { // nur die letzte Messung auslesen
                JSONObject measurement = this.readMeasurement(measCount - 1);
                measurements.put(measurement);
            } else if (selected > 0 && selected < measCount) { // eine gezielte Messung auslesen
                JSONObject measurement = this.readMeasurement(selected);
                measurements.put(measurement);
            } else if (selected == 0) {
                for (int i = 0; i < measCount; i++) {
                    // Progress is reported before each read, so the last value sent is below 1000.
                    // Example: 3 measurements give 0, 333 and 667.
                    updateProgress(measCount, i);
                    measurements.put(this.readMeasurement(i));
                }
            }
            deviceInfo.put(JSON_KEY_DEVICE_INFO_MEASUREMENTS, measurements);
        } catch (JSONException jsonException) {
            throw new IRJSONException(IRJSONException.TYP_JSON_INVALID);
        }
        return deviceInfo;
    }

    /**
     * Holt eine Messung (+ ggf. Messergebnisse)
     * @param measIndex Index der Messung
     * @return Messungs-JSONObject
     * @throws IRException beim IR-Kommunikationshandler
     * @throws IRJSONException schlug beim JSON-Auslesen fehl
     * @throws JSONException schlug beim JSON-Auslesen fehl
     */
    private JSONObject readMeasurement(int measIndex) throws IRException, IRJSONException, JSONException {
        JSONObject measurement = this.irCommand.getJSONMeasurement(measIndex);
        int resultCnt = measurement.optInt(JSON_KEY_MEASUREMENT_RES_COUNT, 0);
        // Result fields are fetched only when the measurement reports results.
        if (resultCnt > 0) {
            JSONObject measurementResult = this.irCommand.getJSONResultfields(measIndex);
            measurement.put(JSON_KEY_MEASUREMENT_RES, measurementResult);
        }
        return measurement;
    }

    /**
     * Per mille, and the listener is notified only on change.
     */
    private void updateProgress(int max, int value) {
        int progress = 0;
        if (max > 0) {
            progress = (int) Math.round(1000.0 * value / max);
        }
        if (progress != this.progress) {
            this.progress = progress;
            if (this.connectionListener != null) {
                this.connectionListener.onIRProgressChange(progress);
            }
        }
    }

}
