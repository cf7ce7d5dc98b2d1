package de.pridevo.ir.device;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Battery state parsed from the device's JSON reply. A value of -1 in soc or capacity marks a
 * value not yet known.
 */
public class DeviceState implements Serializable
{
    private static final String TAG = DeviceState.class.getName();

    private static final long serialVersionUID = -5651514610868527955L;

    private static final double CAPACITY_INVALID = -1;
    private double soc = CAPACITY_INVALID;
    private double capacity = CAPACITY_INVALID;

    //////////////////////////////////////////////////////////
    ///      Setters
    //////////////////////////////////////////////////////////

    public void setSoc(double soc) {
        this.soc = soc;
    }


    //////////////////////////////////////////////////////////
    ///      Getters
    //////////////////////////////////////////////////////////

    /** State of charge of the battery
     * @unit fraction (0.0 - 1.0)
     * @return Current state of charge, -1 for invalid
     */
    public double getSoc() {
        return this.soc;
    }


    /** Estimated capacity of the battery
     * @return Estimated capacity of the battery in Ah
     */
    public double getCapacity() {
        return capacity;
    }


    /** Determine whether device state contains a valid capacity
     * @return True if valid
     */
    public boolean hasCapacity() {
        return this.capacity > 0.0;
    }


    //////////////////////////////////////////////////////////
    ///      Parsing
    //////////////////////////////////////////////////////////

    /** Parse device status data from a JSON string */
    boolean parseJSON(String content)
    {
        int soc_int;

        // A missing or non-integer "soc" throws JSONException and returns false. An out-of-range
        // soc returns false before either field is changed.
        try {
            JSONObject obj = new JSONObject(content);

            // Get battery SOC
            soc_int = obj.getInt("soc");

            // Check for invalid value
            if (soc_int < 0 || soc_int > 1000)
                return false;

            // soc arrives in thousandths: 735 becomes 0.735, and 1000 becomes 1.0.
            soc = soc_int / 1000.0;

            // Get battery capacity
            soc_int = obj.optInt("soc_capacity", -1);
            // Capacity also arrives in thousandths of Ah: 2500 becomes 2.5. A missing, zero or
            // negative value marks it invalid, so hasCapacity() is false.
            if (soc_int <= 0)
                capacity = CAPACITY_INVALID;
            else
                capacity = soc_int / 1000.0;

        } catch (JSONException e) {
            Log.i(TAG, "invalid JSON String");
            return false;
        }

        return true;
    }
}
