/*
 * Callback told whether a background compression finished without throwing.
 */
package de.pridevo.compressor;

public interface CompressListener {
    public abstract void onCompressFinished(boolean result);
}
