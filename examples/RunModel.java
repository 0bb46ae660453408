/*
 * Connects to the target at the URI in the first argument, downloads and loads the model, and
 * sends each further argument as an input line. A listener prints the model's events and output
 * and completes a future on termination, which main waits on before removing the model and closing
 * the target.
 */
import com.torsavik.quarc.target.ModelOutputListener;
import com.torsavik.quarc.target.QUARCTarget;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;

/**
 * Downloads a model to a target, runs it with the given input lines and prints what it does:
 * RunModel URI MODEL_FILE TARGET_FOLDER [INPUT...]
 */
public class RunModel {

	public static void main(String[] args) throws Exception {
		// The model name is the file name without its last extension, so models/ctrl.rt gives
		// ctrl.
		String model = new File(args[1]).getName().replaceFirst("[.][^.]*$", "");
		CompletableFuture<Integer> exit_code = new CompletableFuture<>();
		try {
			QUARCTarget target = new QUARCTarget(args[0]);
			System.out.println("target type: " + target.getTargetType());
			System.out.println("URIs: " + target.getURIs());
			target.addModelOutputListener(model, new ModelOutputListener() {
				public void consoleInitialize() { System.out.println("console initialized"); }
				public void modelDownloaded(String name) { System.out.println(name + " downloaded"); }
				public void modelLoading(String name) { System.out.println(name + " loading"); }
				public void modelLoaded(String name) { System.out.println(name + " loaded"); }
				public void consoleOutput(String name, String output) { System.out.print(output); }
				public void modelTerminated(String name, int code) {
					System.out.println(name + " terminated");
					// Runs on the output thread and releases the get below.
					exit_code.complete(code);
				}
			});
			target.downloadModelFile(args[1], args[2]);
			target.loadModel(model, "");
			for (int i = 3; i < args.length; i++)
				target.writeModelInput(model, args[i] + "\n");
			// Blocks until the model terminates, so a model that never ends keeps this waiting.
			System.out.println("exit code: " + exit_code.get());
			target.removeDownloadedModel(model);
			target.close();
		} catch (IOException | URISyntaxException e) {
			System.err.println(e.getMessage());
			// The model output's thread would keep the program alive.
			System.exit(1);
		}
	}
}
