package com.torsavik.quarc.target;

/**
 * Callback for model download
 * 
 *
 */
public interface ModelDownload {
	/**
	 * An instance and its context object are handed together to the native download in
	 * QUARCTarget.downloadModel.
	 */
	public int getCode(Object context, byte[] output);
}
