/*
 * Collects debug log entries while logging is enabled. Each call builds a LogEntry, prints it and
 * any cause's stack trace to standard output, and stores it in a shared 100-slot buffer. While a
 * log TextBox is open, each call also rewrites that box with the stored entries, newest first. All
 * state is static, and commandAction closes the box by restoring the saved previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class DebugLog implements CommandListener {

    public static boolean enabled = false;
    public static final Command returnCommand = new Command("Return", Command.SCREEN, 1);
    private static Displayable previousScreen;
    private static Display display;
    private static TextBox logBox;
    private static final LogBuffer entries = new LogBuffer(100);

    public static final void logError(String tag, String sourceFile, int line, Throwable error) {
        log(tag, sourceFile, line, "Error", error);
    }

    /**
     * Returns before building anything when disabled. value must be non-null because its
     * toString() is stored; cause may be null.
     */
    public static final void log(String tag, String sourceFile, int line, Object value, Throwable cause) {
        if (!enabled) {
            return;
        }

        String causeStr = null;

        if (cause != null) {
            causeStr = cause.toString();
        }

        LogEntry entry = new LogEntry(sourceFile, line, System.currentTimeMillis(), tag, value.toString(), causeStr);
        System.out.println(entry.toString());

        if (cause != null) {
            cause.printStackTrace();
        }

        entries.add(entry);

        // prevent overflow
        if (entries.size() > (100 - 2)) {
            entries.truncate(0);
        }

        // refresh the open log screen
        if (logBox != null) {
            refreshLogBox();
        }
    }

    private static final void refreshLogBox() {
        StringBuffer buffer = new StringBuffer();

        // The text is capped at the box's capacity. If the loop overshoots, for example 14 chars
        // with a capacity of 10, delete(9, 14) leaves 9.
        int maxSize = logBox.getMaxSize();

        if (maxSize <= 0) {
            maxSize = 10000;
        }

        LogEntry[] logged = (LogEntry[]) entries.toArray(new LogEntry[entries.size()]);

        // newest entries first
        for (int i = logged.length - 1; buffer.length() < maxSize && i >= 0; i--) {
            buffer.append(logged[i].toString()).append('\n');
        }

        if (buffer.length() >= maxSize) {
            buffer.delete(maxSize - 1, buffer.length());
        }

        logBox.setString(buffer.toString());
    }

    public void commandAction(Command cmd, Displayable dsp) {
        // Any command closes the log. logBox is cleared first so later log calls stop refreshing
        // it; then the saved display and screen are taken, cleared and used to restore the prior
        // screen.
        logBox = null;
        Display display = DebugLog.display;
        DebugLog.display = null;
        Displayable previousScreen = DebugLog.previousScreen;
        DebugLog.previousScreen = null;
        display.setCurrent(previousScreen);
    }
}
