/*
 * Receives per-model events from a target: console setup, model downloaded, loading and loaded,
 * console text by name, and termination with an exit code.
 */
package com.torsavik.quarc.target;

import java.util.EventListener;

/**
 * 
 * Listener to receive notifications from the target.
 *
 */
public interface ModelOutputListener extends EventListener {
	
	public void consoleInitialize();

	public void modelDownloaded(String name);
	
	public void modelLoading(String name);
	
	public void modelLoaded(String name);
	
	public void consoleOutput(String name, String output);
	
	public void modelTerminated(String name, int exitCode);
}
