/*
 * Writes each log message to the console and also appends it, with a timestamp and level, to one
 * log file under the user's home Library/Logs folder. Every method is static. debug and info print
 * to standard output, while every error overload goes through error(String, Throwable), which
 * prints to standard error along with any stack trace. Each path ends in writeLog.
 */
package open.lpd.common;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class AppLogger {

    private static final DateTimeFormatter LOG_TS_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private static final String MAC_LOG_FOLDER =
            System.getProperty("user.home") + "/Library/Logs/open.lpd";

    private static final String LOG_FILE_PATH = MAC_LOG_FOLDER + "/open-lpd.log";

    public static void debug(String message) {
        System.out.println(message);
        writeLog("DEBUG", message, null);
    }

    public static void info(String message) {
        System.out.println(message);
        writeLog("INFO", message, null);
    }

    /**
     * Placeholders follow MessageFormat, so info("Sent {0} of {1}", 3, 5) logs "Sent 3 of 5". A
     * single quote in the pattern escapes text and is dropped unless it is doubled.
     */
    public static void info(String message, Object... varMessage) {
        // Formatted expected message as FormattedString
        String FormattedString = MessageFormat.format(message, varMessage);
        // Print FormattedString into Console
        System.out.println(FormattedString);
        writeLog("INFO", FormattedString, null);

    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(Throwable throwable) {
        // A throwable with no message passes null on, so the console and file lines read "null".
        error(throwable.getMessage(), throwable);
    }

    public static void error(String message, Throwable throwable) {
        System.err.println(message);
        if (throwable != null) {
            throwable.printStackTrace(System.err);
        }
        writeLog("ERROR", message, throwable);
    }

    /**
     * Synchronized on the class, so worker threads and the event thread append whole entries one
     * at a time. The file is reopened in append mode on each call, and any IOException is dropped,
     * so a failed write never reaches the caller.
     */
    private static synchronized void writeLog(String level, String message, Throwable throwable) {
        try {
            File folder = new File(MAC_LOG_FOLDER);

            if (!folder.exists()) {
                folder.mkdirs();
            }

            try (FileWriter fileWriter = new FileWriter(LOG_FILE_PATH, true);
                 PrintWriter printWriter = new PrintWriter(fileWriter)) {
                // Each line has the form "<local date-time to milliseconds> [LEVEL] message", with
                // any stack trace on the lines after it.
                printWriter.println(LocalDateTime.now().format(LOG_TS_FORMATTER) + " [" + level + "] " + message);

                if (throwable != null) {
                    throwable.printStackTrace(printWriter);
                }
            }

        } catch (IOException ignored) {
        }

    }
}
