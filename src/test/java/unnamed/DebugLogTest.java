/*
 * Checks that DebugLog keeps entries only while enabled and that its buffer is empty after the
 * 99th entry, reading the private static buffer by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class DebugLogTest {

    @Test
    public void keepsEntriesOnlyWhenEnabledAndClearsThemOncePast98() throws Exception {
        Host.start(null);
        Field field = DebugLog.class.getDeclaredField("entries");
        field.setAccessible(true);
        LogBuffer entries = (LogBuffer) field.get(null);
        // Emptied first, since the static buffer may hold entries from earlier tests in the same
        // JVM.
        entries.truncate(0);

        // Nothing is kept while logging is off.
        DebugLog.logError("test", "DebugLogTest", 0, null);
        assertEquals(0, entries.size());

        DebugLog.enabled = true;
        for (int i = 0; i < 98; i++) {
            DebugLog.logError("test", "DebugLogTest", i, null);
        }
        assertEquals(98, entries.size());
        LogEntry[] kept = (LogEntry[]) entries.toArray(new LogEntry[entries.size()]);
        assertEquals(0, kept[0].line);
        assertEquals(97, kept[97].line);

        // After the 99th entry the buffer is empty.
        DebugLog.log("test", "DebugLogTest", 98, "value", null);
        assertEquals(0, entries.size());
    }
}
