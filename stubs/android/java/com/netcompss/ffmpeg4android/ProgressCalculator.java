// Stand-in for ffmpeg4android's ProgressCalculator: reads progress from ffmpeg's console log (vk.log).
package com.netcompss.ffmpeg4android;

import com.netcompss.loader.LoadJNI;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Percentage of the current ffmpeg run: the last "time=" position against the input's
 * "Duration:". 100 once the run has ended, 0 while nothing is known yet.
 */
public class ProgressCalculator {
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final String logPath;
    private double durationSeconds;

    public ProgressCalculator(String logPath) {
        this.logPath = logPath;
    }

    public int calcProgress() {
        File log = new File(logPath);
        if (!log.isFile()) {
            return 0;
        }
        String text;
        try {
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return 0;
        }
        if (text.contains(LoadJNI.END_MARKER)) {
            return 100;
        }
        if (durationSeconds <= 0) {
            Matcher duration = DURATION.matcher(text);
            if (duration.find()) {
                durationSeconds = seconds(duration);
            }
        }
        Matcher time = TIME.matcher(text);
        double position = -1;
        while (time.find()) {
            position = seconds(time);
        }
        if (durationSeconds <= 0 || position < 0) {
            return 0;
        }
        return (int) Math.min(99, position * 100 / durationSeconds);
    }

    public void initCalcParamsForNextInter() {
        durationSeconds = 0;
    }

    private static double seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3));
    }
}
