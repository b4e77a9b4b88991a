/*
 * Starts sh or su, writes the command and an exit line to its standard input, then reads all of
 * standard output and then all of standard error, each trimmed, and waits for the exit code. An
 * IOException or interruption yields exit code -1, null output and the exception message as the
 * error. The process is destroyed in every case once it has been started.
 */
package com.obbetix.common.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a shell command, as root (through su) or not, and collects its exit code and output.
 */
public class ShellUtils {

    public static class CommandResult {
        public final int result;
        public final String output;
        public final String error;

        public CommandResult(int result, String output, String error) {
            this.result = result;
            this.output = output;
            this.error = error;
        }
    }

    /** Exit code -1 and null output when the shell cannot run. */
    public static CommandResult execCommand(String command, boolean root) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(root ? "su" : "sh");
            DataOutputStream in = new DataOutputStream(process.getOutputStream());
            // The appended exit makes the shell end after the command, so both reads below reach
            // end of stream and waitFor can return.
            in.write((command + "\nexit\n").getBytes());
            in.flush();
            // Closing standard input tells the shell no more input follows.
            in.close();
            String output = readAll(process.getInputStream());
            String error = readAll(process.getErrorStream());
            return new CommandResult(process.waitFor(), output, error);
        } catch (IOException | InterruptedException e) {
            return new CommandResult(-1, null, e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Decodes with the platform default charset and trims, so a trailing newline is dropped
        // and output of only whitespace becomes an empty string.
        return out.toString().trim();
    }
}
