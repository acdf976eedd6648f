// Stand-in for ffmpeg4android's LoadJNI: runs the system's ffmpeg (Debian's) with the same arguments instead of the bundled native build.
package com.netcompss.loader;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one ffmpeg command. args[0] is the program name ("ffmpeg"); ffmpeg's console output goes
 * to vk.log in workFolder, where ProgressCalculator reads it. The call blocks until ffmpeg ends.
 */
public class LoadJNI {
    /** The line written to vk.log when ffmpeg has ended. */
    public static final String END_MARKER = "ffmpeg4android: done, exit code ";

    public void run(String[] args, String workFolder, Context context) throws CommandValidationException {
        if (args == null || args.length == 0) {
            throw new CommandValidationException("empty command");
        }
        List<String> command = Arrays.asList(args.clone());
        command.set(0, System.getProperty("ffmpeg.path", "ffmpeg"));
        File log = new File(workFolder, "vk.log");
        int exitCode;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
            exitCode = process.waitFor();
        } catch (IOException e) {
            throw new CommandValidationException("cannot run ffmpeg: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandValidationException("interrupted");
        } finally {
            try (FileWriter writer = new FileWriter(log, true)) {
                writer.write(END_MARKER + "\n");
            } catch (IOException ignored) {
            }
        }
        if (exitCode != 0) {
            throw new CommandValidationException("ffmpeg ended with exit code " + exitCode);
        }
    }

    /** Thrown when the command cannot be run or ffmpeg fails. */
    public static class CommandValidationException extends Exception {
        public CommandValidationException(String message) {
            super(message);
        }
    }
}
