package com.torsavik.quarc.target;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of QUARCTarget against the stand-in of stubs/, with shell scripts as models.
 */
public class QUARCTargetTest {

	/**
	 * Logs a line an event, and console output as it comes.
	 */
	static class Events implements ModelOutputListener {
		/**
		 * StringBuffer because listener calls arrive on the output thread while the test thread
		 * reads the log.
		 */
		final StringBuffer log = new StringBuffer();

		public void consoleInitialize() { log.append("init\n"); }
		public void modelDownloaded(String name) { log.append("downloaded " + name + "\n"); }
		public void modelLoading(String name) { log.append("loading " + name + "\n"); }
		public void modelLoaded(String name) { log.append("loaded " + name + "\n"); }
		public void consoleOutput(String name, String output) { log.append(output); }
		public void modelTerminated(String name, int exit_code) { log.append("terminated " + name + " " + exit_code + "\n"); }

		/**
		 * Polls up to 500 times at 20 ms, about ten seconds, then fails with the whole log as
		 * message.
		 */
		void await(String text) throws InterruptedException {
			for (int i = 0; i < 500 && log.indexOf(text) < 0; i++)
				Thread.sleep(20);
			assertTrue(log.toString(), log.indexOf(text) >= 0);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private QUARCTarget target;
	private String path;

	@Before
	public void connect() throws Exception {
		// The 4 is the packet size, so every download in these tests moves in 4-byte pieces.
		target = new QUARCTarget("tcpip://localhost:17000", 4, 1);
		path = folder.newFolder("target").getPath();
	}

	@After
	public void close() throws Exception {
		// The stand-in is one target for all connections.
		for (String model : target.getDownloadedModels())
			target.removeDownloadedModel(model);
		target.close();
	}

	/**
	 * The script is written as model.sh, but the downloaded model is named model, as
	 * downloadsModels checks.
	 */
	private void download(String model, String body) throws IOException {
		File script = new File(folder.getRoot(), model + ".sh");
		Files.writeString(script.toPath(), "#!/bin/sh\n" + body + "\n");
		target.downloadModelFile(script.getPath(), path);
	}

	private Events listen(String... models) throws Exception {
		Events events = new Events();
		for (String model : models)
			target.addModelOutputListener(model, events);
		return events;
	}

	@Test
	public void connectsAndCloses() throws Exception {
		// A download that ends at once tells the packet size of the connection.
		ModelDownload packet = (context, output) -> -output.length;
		QUARCTarget by_uri = new QUARCTarget(new URI("udp://localhost:2"), 100, 2);
		QUARCTarget by_string = new QUARCTarget("udp://localhost:3");
		assertEquals(-100, by_uri.downloadModel("a", "", path, packet, null));
		assertEquals(-8000, by_string.downloadModel("a", "", path, packet, null));
		new QUARCTarget(new URI("udp://localhost:4")).close();
		by_string.close();
		by_uri.close();
		by_uri.close();
		assertThrows(URISyntaxException.class, () -> new QUARCTarget("no uri"));
	}

	@Test
	public void downloadsModels() throws Exception {
		// With packets of 4 bytes, the code takes several calls of getCode.
		byte[] code = "#!/bin/sh\nexit 0\n".getBytes();
		// One-element array so the lambda can advance the count it shares across calls.
		int[] sent = {0};
		ModelDownload from_context = (context, output) -> {
			// The 17-byte code goes out as 4, 4, 4, 4 and 1 bytes, then 0 once nothing remains.
			int n = Math.min(output.length, ((byte[]) context).length - sent[0]);
			System.arraycopy(context, sent[0], output, 0, n);
			sent[0] += n;
			return n;
		};
		assertEquals(code.length, target.downloadModel("a", "", path, from_context, code));
		assertArrayEquals(code, Files.readAllBytes(new File(path, "a").toPath()));
		download("b", "exit 0");
		assertEquals(asList("a", "b"), target.getDownloadedModels());
		target.removeDownloadedModel("a");
		assertEquals(asList("b"), target.getDownloadedModels());
		assertFalse(new File(path, "a").exists());

		// A negative return ends the download, is passed back as the result and leaves no file.
		assertEquals(-5, target.downloadModel("c", "", path, (context, output) -> -5, null));
		assertFalse(new File(path, "c").exists());
		assertThrows(IOException.class, () -> target.downloadModelFile(path + "/missing.sh", path));
	}

	@Test
	public void runsStopsAndSwitchesModels() throws Exception {
		Events events = listen("a", "b");
		download("a", "read line");
		download("b", "read line");
		target.loadModel("a", "");
		assertTrue(target.isModelLoaded("a"));
		target.stopModel("a");
		// stopModel and killModel are told apart by the exit codes reported on termination.
		events.await("terminated a 143");
		target.loadModel("a", "");
		// Switching to b unloads a, so only b is left loaded.
		target.switchToModel("b", "", 1);
		assertEquals(asList("b"), target.getLoadedModels());
		target.killModel("b");
		events.await("terminated b 137");
		assertFalse(target.isModelLoaded("b"));
		assertThrows(IOException.class, () -> target.loadModel("none", ""));
	}

	@Test
	public void keepsTheBootList() throws Exception {
		download("a", "exit 0");
		target.loadModelAtBoot("a", "x");
		// Adding the same model with other arguments keeps a single entry.
		target.loadModelAtBoot("a", "y");
		assertEquals(asList("a"), target.getModelsLoadedAtBoot());
		target.removeModelLoadedAtBoot("a");
		assertEquals(asList(), target.getModelsLoadedAtBoot());
		assertThrows(IOException.class, () -> target.removeModelLoadedAtBoot("a"));
	}

	@Test
	public void tellsTheTargetTypeAndUris() throws Exception {
		assertTrue(target.getTargetType().startsWith(System.getProperty("os.name") + "_"));
		assertEquals(new URI("tcpip://localhost:17000"), target.getURIs().get("tcpip"));
		target.addURI("http", "http://localhost:1");
		// The String and URI forms share one entry per scheme, and the later call replaces the
		// earlier.
		target.addURI("http", new URI("http://localhost:2"));
		assertEquals(new URI("http://localhost:2"), target.getURIs().get("http"));
		target.removeURI("http");
		assertNull(target.getURIs().get("http"));
	}

	@Test
	public void passesTheModelConsole() throws Exception {
		Events events = listen("m");
		download("m", "echo \"$@\"; read line; echo \"got $line\" >&2; exit 3");
		// The arguments are split on whitespace, so the double space vanishes and echo prints a b.
		target.loadModel("m", "a  b");
		target.writeModelInput("m", "in\n");
		events.await("terminated m 3");
		// Lines written to stderr reach consoleOutput too, after the init, download and load
		// events in that order.
		assertEquals("init\ndownloaded m\nloading m\nloaded m\na b\ngot in\nterminated m 3\n", events.log.toString());
		assertTrue(target.removeModelOutputListener("m", events));
		// Only the first removal of a listener returns true; unknown models give false.
		assertFalse(target.removeModelOutputListener("m", events));
		assertFalse(target.removeModelOutputListener("none", events));
		// The stand-in opens 64 outputs at most.
		assertThrows(IOException.class, () -> {
			for (int i = 0; i < 65; i++)
				target.addModelOutputListener("m" + i, events);
		});
	}

	@Test
	public void sharesAndRestartsTheModelOutput() throws Exception {
		// A listener that leaves while its output is dispatched.
		Events first = listen("m"), leaving = new Events() {
			public void modelTerminated(String name, int exit_code) {
				// Removes itself while termination is being dispatched; the other listeners must
				// still receive it.
				try { target.removeModelOutputListener(name, this); } catch (IOException e) {}
			}
		};
		target.addModelOutputListener("m", leaving);
		Events second = listen("m");
		assertTrue(target.removeModelOutputListener("m", first));
		download("m", "exit 5");
		target.loadModel("m", "");
		second.await("terminated m 5");
		// first left before loading, so it saw nothing about m.
		assertFalse(first.log.toString(), first.log.indexOf("m") >= 0);
		assertTrue(target.removeModelOutputListener("m", second));
		// With every listener gone, a new one must reopen the output for the next run.
		Events third = listen("m");
		target.loadModel("m", "");
		third.await("terminated m 5");
	}

	@Test(timeout = 20000)
	public void addsListenersToManyModelsWithoutHanging() throws Exception {
		Events events = new Events();
		// A thousand pairs exceed the output limit, so each removal must free its output.
		for (int i = 0; i < 1000; i++) {
			target.addModelOutputListener("m" + i, events);
			target.removeModelOutputListener("m" + i, events);
		}
	}
}
