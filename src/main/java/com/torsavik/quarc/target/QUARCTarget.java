/*
 * Wraps a connection to a QUARC target behind a long handle that the native do_ methods take as
 * their first argument; the static initializer loads the JNI library those methods live in. A
 * connect call stores that handle, and every model, URI and input operation passes it straight
 * through. Per-model console output goes through a ModelOutput kept in model_outputs by model
 * name: the first listener starts a worker thread that opens the native output, and removing the
 * last listener closes it. close shuts every ModelOutput, then the connection, and resets the
 * handle to 0.
 */
package com.torsavik.quarc.target;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * Java Interface to a QUARC target.
 *
 */
public class QUARCTarget {

	// opaque handle to the native target connection
	private long target;
	/**
	 * Mapping from model name to model output handler instance.
	 */
	private Map<String, ModelOutput> model_outputs;

	/**
	 * One per model name, it owns the listeners, the native output handle and the worker thread;
	 * error carries a startup failure from the worker back to addListener.
	 */
	private class ModelOutput implements Runnable {
		private String model;
		private List<ModelOutputListener> listeners;
		private long model_output_handle;
		private Thread thread;
		private Throwable error;

		public ModelOutput(String model) {
			this.model = model;
			this.listeners = new CopyOnWriteArrayList<ModelOutputListener>();
		}

		public void addListener(ModelOutputListener listener) throws IOException, InterruptedException {
			boolean start_thread;
			synchronized (this.listeners) {
				// Deciding this under the lock means only the call that takes the list from empty
				// to non-empty starts a worker.
				start_thread = this.listeners.isEmpty();
				this.listeners.add(listener);
			}
			if (start_thread) {
				this.thread = new Thread(this);
				this.error = null;
				// wait for start listening
				synchronized (this.thread) {
					this.thread.start();
					this.thread.wait();
				}
				// run sets error before notifying, so a failure to open the native output is
				// visible here once wait returns.
				if (this.error != null) {
					// Taking the listener back out leaves the list empty again, so a later
					// addListener retries the startup.
					this.listeners.remove(listener);
					throw new IOException(this.error.getMessage(), this.error);
				}
			}
		}

		/**
		 * Returns false and closes nothing for a listener that was not registered; the native
		 * output is closed only when the last listener leaves.
		 */
		public boolean removeListener(ModelOutputListener listener) throws IOException {
			boolean removed;
			boolean stop_thread;
			synchronized (this.listeners) {
				removed = this.listeners.remove(listener);
				stop_thread = removed && this.listeners.isEmpty();
			}
			if (stop_thread) {
				do_close_model_output(QUARCTarget.this.target, this.model_output_handle);
			}
			return removed;
		}

		/**
		 * A non-empty list is the sign that the native output is open; errors from closing are
		 * swallowed because this also runs from finalize.
		 */
		public void close() {
			if (!this.listeners.isEmpty()) {
				try {
					do_close_model_output(QUARCTarget.this.target, this.model_output_handle);
				} catch (Throwable ignore) {}
				this.listeners.clear();
			}
		}

		protected void finalize() {
			this.close();
		}

		/**
		 * Runs on the worker thread: once the output is open it wakes addListener, then hands this
		 * object to do_get_model_output. Any Throwable is stored in error and signalled on the
		 * same monitor.
		 */
		public void run() {
			try {
				this.model_output_handle = do_open_model_output(QUARCTarget.this.target, this.model);
				synchronized (this.thread) {
					this.thread.notify();
				}
				do_get_model_output(QUARCTarget.this.target, this.model_output_handle, this);
			} catch (Throwable error) {
				synchronized (this.thread) {
					this.error = error;
					this.thread.notify();
				}
			}
		}

		/**
		 * Each event method here mirrors ModelOutputListener and calls every registered listener
		 * in order; holding the listeners lock while dispatching makes addListener and
		 * removeListener wait until the dispatch is finished.
		 */
		public void consoleInitialize() {
			synchronized (this.listeners) {
				Iterator<ModelOutputListener> iter = this.listeners.iterator();
				while (iter.hasNext()) {
					ModelOutputListener listener = iter.next();
					listener.consoleInitialize();
				}
			}
		}

		public void modelDownloaded(String model) {
			synchronized (this.listeners) {
				Iterator<ModelOutputListener> iter = this.listeners.iterator();
				while (iter.hasNext()) {
					ModelOutputListener listener = iter.next();
					listener.modelDownloaded(model);
				}
			}
		}

		public void modelLoading(String model) {
			synchronized (this.listeners) {
				Iterator<ModelOutputListener> iter = this.listeners.iterator();
				while (iter.hasNext()) {
					ModelOutputListener listener = iter.next();
					listener.modelLoading(model);
				}
			}
		}

		public void modelLoaded(String model) {
			synchronized (this.listeners) {
				Iterator<ModelOutputListener> iter = this.listeners.iterator();
				while (iter.hasNext()) {
					ModelOutputListener listener = iter.next();
					listener.modelLoaded(model);
				}
			}
		}

		/**
		 * Forwards the name it receives, which can differ from the model this ModelOutput was
		 * created for.
		 */
		public void consoleOutput(String name, String output) {
			synchronized (this.listeners) {
				Iterator<ModelOutputListener> iter = this.listeners.iterator();
				while (iter.hasNext()) {
					ModelOutputListener listener = iter.next();
					listener.consoleOutput(name, output);
				}
			}
		}

		/**
		 * Passes the exit code to each listener unchanged; the listeners and native output are
		 * left as they are.
		 */
		public void modelTerminated(String model, int exit_code) {
			synchronized (this.listeners) {
				Iterator<ModelOutputListener> iter = this.listeners.iterator();
				while (iter.hasNext()) {
					ModelOutputListener listener = iter.next();
					listener.modelTerminated(model, exit_code);
				}
			}
		}

	}

	static {
		String quarc_directory;

		// The library path is tried first; if that fails and QUARC_DIR is set, the platform file
		// name is loaded from that directory (libquarc_target_jni.so on Linux). If QUARC_DIR is
		// unset, the class still loads and native calls fail later.
		try {
			System.loadLibrary("quarc_target_jni");
		} catch (UnsatisfiedLinkError e) {
			quarc_directory = System.getenv("QUARC_DIR");
			if (quarc_directory != null) {
				File quarc_library;
				File quarc_path;
				quarc_path = new File(quarc_directory);
				quarc_library = new File(quarc_path, System.mapLibraryName("quarc_target_jni"));
				System.load(quarc_library.getAbsolutePath());
			}
		}
	}

	/**
	 * A handle of 0 means no connection yet; connect must run before the other operations.
	 */
	public QUARCTarget() {
		this.target = 0L;
		this.model_outputs = new HashMap<String, ModelOutput>();
	}

	public QUARCTarget(URI remote, int pkt_size, int pkt_count) throws IOException {
		this();
		this.connect(remote, pkt_size, pkt_count);
	}

	public QUARCTarget(String remote, int pkt_size, int pkt_count) throws IOException, URISyntaxException {
		this();
		this.connect(remote, pkt_size, pkt_count);
	}

	public QUARCTarget(URI remote) throws IOException {
		this();
		this.connect(remote);
	}

	public QUARCTarget(String remote) throws URISyntaxException, IOException {
		this();
		this.connect(remote);
	}

	/**
	 * Overwrites any earlier handle; pkt_size and pkt_count are passed to do_connect unchanged.
	 */
	public void connect(URI remote, int pkt_size, int pkt_count) throws IOException {
		this.target = do_connect(remote.toString(), pkt_size, pkt_count);
	}

	/**
	 * A malformed string throws URISyntaxException before any native call is made.
	 */
	public void connect(String remote, int pkt_size, int pkt_count) throws IOException, URISyntaxException {
		URI uri = new URI(remote);
		this.connect(uri, pkt_size, pkt_count);
	}

	public void connect(URI remote) throws IOException {
		// Uses 8000 for both packet size and packet count.
		this.connect(remote, 8000, 8000);
	}

	public void connect(String remote) throws URISyntaxException, IOException {
		URI uri = new URI(remote);
		this.connect(uri);
	}

	/**
	 * dnload and context are handed to the native call together; the int it returns is passed back
	 * to the caller as is.
	 */
	public int downloadModel(String model, String args, String path, ModelDownload dnload, Object context) throws IOException {
		return do_download_model(this.target, model, args, path, dnload, context);
	}

	public void downloadModelFile(String model_file, String path) throws IOException {
		do_download_model_file(this.target, model_file, path);
	}

	public List<String> getDownloadedModels() throws IOException {
		return do_get_downloaded_models(this.target);
	}
	
	public void removeDownloadedModel(String model) throws IOException {
		do_remove_downloaded_model(this.target, model);
	}

	public void loadModel(String model, String args) throws IOException {
		do_load_model(this.target, model, args);
	}

	/**
	 * The all flag goes to the native side unchanged; the overload below passes false.
	 */
	public List<String> getLoadedModels(boolean all) throws IOException {
		return do_get_loaded_models(this.target, all);
	}

	public List<String> getLoadedModels() throws IOException {
		return this.getLoadedModels(false);
	}

	public void stopModel(String model) throws IOException {
		do_stop_model(this.target, model);
	}

	public void killModel(String model) throws IOException {
		do_kill_model(this.target, model);
	}

	public boolean isModelLoaded(String model) throws IOException {
		return do_is_model_loaded(this.target, model);
	}

	/**
	 * threads is passed through to the native switch as given.
	 */
	public void switchToModel(String model, String args, int threads) throws IOException {
		do_switch_to_model(this.target, model, args, threads);
	}

	public void loadModelAtBoot(String model, String args) throws IOException {
		do_load_model_at_boot(this.target, model, args);
	}

	/**
	 * Same pattern as getLoadedModels: the flag goes through unchanged and the overload below
	 * passes false.
	 */
	public List<String> getModelsLoadedAtBoot(boolean all) throws IOException {
		return do_get_models_loaded_at_boot(this.target, all);
	}

	public List<String> getModelsLoadedAtBoot() throws IOException {
		return this.getModelsLoadedAtBoot(false);
	}

	public void removeModelLoadedAtBoot(String model) throws IOException {
		do_remove_model_loaded_at_boot(this.target, model);
	}

	public String getTargetType() throws IOException {
		return do_get_target_type(this.target);
	}

	/**
	 * The native call builds the scheme-to-URI map itself.
	 */
	public Map<String, URI> getURIs() throws IOException {
		return do_get_uris(this.target);
	}

	public void addURI(String scheme, URI uri) throws IOException{
		do_add_uri(this.target, scheme, uri.toString());
	}

	/**
	 * Parses the string first, so a bad URI fails with URISyntaxException and never reaches the
	 * target.
	 */
	public void addURI(String scheme, String uri) throws IOException, URISyntaxException{
		URI _uri = new URI(uri);
		this.addURI(scheme, _uri);
	}

	public void removeURI(String scheme) throws IOException{
		do_remove_uri(this.target, scheme);
	}

	/**
	 * Creates the ModelOutput the first time a model is named and reuses it afterwards. If
	 * addListener throws, the empty entry stays in the map and a later call reuses it.
	 */
	public void addModelOutputListener(String model, ModelOutputListener listener) throws IOException, InterruptedException {
		ModelOutput output;
		output = model_outputs.get(model);
		if (output == null) {
			output = new ModelOutput(model);
			model_outputs.put(model, output);
		}
		output.addListener(listener);
	}

	/**
	 * An unknown model gives false. An entry whose last listener is removed stays in the map, and
	 * adding a listener again restarts its worker.
	 */
	public boolean removeModelOutputListener(String model, ModelOutputListener listener) throws IOException{
		ModelOutput output;
		boolean removed = false;
		output = model_outputs.get(model);
		if (output != null) {
			removed =  output.removeListener(listener);
		}
		return removed;
	}

	public void writeModelInput(String model, String input) throws IOException{
		do_write_model_input(this.target, model, input);
	}

	/**
	 * Each entry is taken out through the iterator before it is closed, so the map is empty once
	 * the loop ends. The connection handle is closed last and then set back to 0.
	 */
	public void close() throws IOException {
		Collection<ModelOutput> outputs = this.model_outputs.values();
		Iterator<ModelOutput> iter = outputs.iterator();
		while (iter.hasNext()) {
			ModelOutput out = iter.next();
			iter.remove();
			out.close();
		}
		do_close(this.target);
		this.target = 0L;
	}

	/**
	 * Swallows every failure so that cleanup during finalization never throws.
	 */
	protected void finalize() {
		try {
			this.close();
		} catch (Throwable ignore) {}
	}

	/**
	 * Returns the handle that every other native method here takes as its target argument.
	 */
	private native long do_connect(String remote, int pkt_size, int pkt_count) throws IOException;

	private native int do_download_model(long target, String model, String args, String path, ModelDownload dnload, Object context) throws IOException;

	private native void do_download_model_file(long target, String model_file, String path) throws IOException;

	private native List<String> do_get_downloaded_models(long target) throws IOException;

	private native void do_remove_downloaded_model(long target, String model) throws IOException;

	private native void do_load_model(long target, String model, String args) throws IOException;

	private native List<String> do_get_loaded_models(long target, boolean all) throws IOException;

	private native void do_stop_model(long target, String model) throws IOException;

	private native void do_kill_model(long target, String model) throws IOException;

	private native boolean do_is_model_loaded(long target, String model) throws IOException;

	private native void do_switch_to_model(long target, String model, String args, int threads) throws IOException;

	private native void do_load_model_at_boot(long target, String model, String args) throws IOException;

	private native List<String> do_get_models_loaded_at_boot(long target, boolean all) throws IOException;

	private native void do_remove_model_loaded_at_boot(long target, String model) throws IOException;

	private native String do_get_target_type(long target) throws IOException;

	private native Map<String, URI> do_get_uris(long target) throws IOException;
	
	private native void do_add_uri(long target, String scheme, String uri) throws IOException;

	private native void do_remove_uri(long target, String scheme) throws IOException;
	
	/**
	 * The returned handle is the one do_get_model_output reads from and do_close_model_output
	 * closes.
	 */
	private native long do_open_model_output(long target, String model) throws IOException;
	
	private native void do_get_model_output(long target, long model_output, ModelOutput output) throws IOException;
	
	private native void do_close_model_output(long target, long model_output) throws IOException;

	private native void do_write_model_input(long target, String model, String input) throws IOException;

	private native void do_close(long target);

}
