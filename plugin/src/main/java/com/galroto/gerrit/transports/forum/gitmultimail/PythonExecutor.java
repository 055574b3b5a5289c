/*
 * Runs a Python script by piping its source into a python interpreter started under ionice's idle
 * class and nice 10. PYTHONPATH points at the git-multimail location, so the script can import it.
 * execute() writes the script, reads stdout to its end, then waits for the exit code. It returns
 * the output on exit 0; otherwise it logs stderr and returns an empty string.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.annotations.GitMultiMailPyPath;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonExecutor {
  private static final Logger LOG = LoggerFactory
      .getLogger(PythonExecutor.class);

  private static final String IONICE_PRIORITY = "3"; // idle priority
  private static final String NICE_PRIORITY = "10";

  /**
   * One builder is reused; each start() spawns a fresh process with the same command and
   * environment.
   */
  private final ProcessBuilder pb = new ProcessBuilder("ionice", "-c", IONICE_PRIORITY,
      "nice", "-n", NICE_PRIORITY, "python", "-"); // the dash indicates that we will
  // be writing the script
  // via stdin

  @Inject
  PythonExecutor(@GitMultiMailPyPath String mailHookPath) {
    // Overrides any PYTHONPATH inherited from the server's environment.
    pb.environment().put("PYTHONPATH", mailHookPath);
  }

  public String execute(PythonScript script)
      throws IOException, InterruptedException {

    final Process process = pb.start();
    // Stdin is closed once the script is written; python - reads to end of input before running,
    // so the script starts only after this.
    writeScriptToProcess(script.get(), process);

    final InputStream in = process.getInputStream();
    final InputStream err = process.getErrorStream();

    try {
      // Stderr is drained alongside stdout, so a full error pipe cannot stall the child.
      CompletableFuture<String> errFuture = CompletableFuture.supplyAsync(() -> readFromProcess(err));
      String stdOut = readFromProcess(in);
      // Stdout has already been read to end of stream, so waiting here follows the child closing
      // its output.
      if(process.waitFor() == 0) {
        return stdOut;
      } else {
        // Stderr is collected only when the exit code is non-zero.
        String stdErr = errFuture.join();
        String msg = String.format("Executor returned with code %d and message:%n%s",
            process.exitValue(), stdErr.toString());
        LOG.error(msg);
        return "";
      }
    } finally {
      // Runs even if reading throws or the wait is interrupted, so the child is terminated.
      process.destroy();
    }
  }

  private String readFromProcess(InputStream stream) {
    final StringBuilder output = new StringBuilder();
    try(Scanner out = new Scanner(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      while(out.hasNextLine()) {
        // Line endings become "\n", and a final newline is added even when the stream did not end
        // with one.
        output.append(out.nextLine()).append("\n");
      }
    }
    return output.toString();
  }

  private void writeScriptToProcess(String script, Process process)
      throws IOException {
    // Closing the stream in try-with-resources sends end of input to the child.
    try(OutputStream outputStream = process.getOutputStream();
        PrintWriter writer = new PrintWriter(outputStream, true)) {
      writer.print(script);
    }
  }
}
