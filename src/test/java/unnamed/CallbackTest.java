/*
 * Builds script packs in memory and checks how Callback runs them on a fresh BattleCanvas: a
 * command that returns true suspends the script until invokeCallback resumes it, SET_VAR, GET_VAR
 * and the jumps act on the globals in DataPack.cache[0], and a pack still loads from a stream that
 * yields one byte per read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/**
 * Runs packs built here through the game's own BattleCanvas.executeCommand and invokeCallback.
 */
public class CallbackTest {

    static DataPack pack(int[][] functions) {
        return new DataPack("test", new DataInputStream(new ByteArrayInputStream(packFile(functions))));
    }

    /** Wraps function bodies in a pack file: no strings, one short index per function. */
    static byte[] packFile(int[][] functions) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The function count is written as its low byte followed by three zeros, so
        // functions.length must stay below 256.
        body.write(0);
        body.write(0);
        body.write(0);
        body.write(0);
        body.write(functions.length);
        body.write(0);
        body.write(0);
        body.write(0);
        int offset = 0;
        for (int i = 0; i < functions.length; i++) {
            // Indices are two-byte little-endian offsets into the code; for a pack of {0} and a
            // 31-byte function they are 0 and 1.
            body.write(offset);
            body.write(offset >> 8);
            offset += functions[i].length;
        }
        for (int i = 0; i < functions.length; i++) {
            for (int j = 0; j < functions[i].length; j++) {
                body.write(functions[i][j]);
            }
        }
        byte[] payload = body.toByteArray();
        // The payload is prefixed with its length, high byte first, unlike the little-endian
        // fields inside it.
        byte[] file = new byte[payload.length + 2];
        file[0] = (byte) (payload.length >> 8);
        file[1] = (byte) payload.length;
        System.arraycopy(payload, 0, file, 2, payload.length);
        return file;
    }

    /** A FrameCondition as a scene file holds it: variable 3 must equal expected. */
    static FrameCondition condition(int expected) throws Exception {
        byte[] bytes = {3, (byte) 255, 0, 0, 0, (byte) expected, 0, 0, 0, 0, 4};
        return new FrameCondition(null, new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void waitingCommandSuspendsUntilProceedAndVariablesReachConditions() throws Exception {
        BattleCanvas battle = new BattleCanvas();
        // Callback.run sends each CALL through the static BattleCanvas.instance, so it must point
        // at this canvas before any script starts.
        BattleCanvas.instance = battle;
        // 126(1) shakes and waits; then global 3 = 7; then 999 (no such command), END.
        DataPack pack = pack(new int[][] {{1, 1, 0, 0, 0, 3, 126, 1, 1, 7, 0, 0, 0, 4, 3, 3, 231, 0, 0}});
        // The script starts inside create: it pushes 1 and calls command 126, which returns true,
        // so it waits with global 3 not yet set.
        Callback script = pack.create(0, null);
        battle.setCallback(script);

        assertTrue(battle.horizontalShaking);
        assertFalse(script.finished);
        assertFalse(condition(7).matches((Vector) DataPack.cache[0]));

        // Resumes the waiting script: it pushes 7, stores it in global 3, runs the zero-argument
        // call and reaches END.
        battle.invokeCallback();

        assertTrue(script.finished);
        assertTrue(condition(7).matches((Vector) DataPack.cache[0]));
        assertFalse(condition(0).matches((Vector) DataPack.cache[0]));
    }

    @Test
    public void commandThatDoesNotWaitRunsOnAndBranchesFollowVariables() {
        BattleCanvas battle = new BattleCanvas();
        BattleCanvas.instance = battle;
        // Cleared first so the assertion below shows that command 122 set it.
        BattleCanvas.inMenu = false;
        // 122(1); if global 5 is 0 jump to "global 7 = 2", else "global 6 = 1"; END.
        DataPack pack = pack(new int[][] {
            {0},
            {1, 1, 0, 0, 0, 3, 122, 1, 5, 5, 7, 21, 0, 1, 1, 0, 0, 0, 4, 6, 0, 1, 2, 0, 0, 0, 4, 7, 6, 20, 0}
        });
        // Jumps are relative to the function's start at byte 1: global 5 is 0, so JUMP_IF_FALSE
        // goes to 21, stores 2 in global 7, then JUMP 20 lands on END and skips the store to
        // global 6.
        Callback script = pack.create(1, null);

        assertTrue(script.finished);
        assertTrue(BattleCanvas.inMenu);
        Vector globals = (Vector) DataPack.cache[0];
        assertEquals(new Integer(0), globals.elementAt(6));
        assertEquals(new Integer(2), globals.elementAt(7));
        assertTrue(pack.create(0, null).finished);

        // A stream that hands over one byte a read still gives the whole pack: global 8 = 3.
        byte[] file = packFile(new int[][] {{1, 3, 0, 0, 0, 4, 8, 0}});
        // Each bulk read returns at most one byte, so the pack loads whole only if its reader
        // keeps reading until every buffer is filled.
        DataPack trickled = new DataPack("test", new DataInputStream(new FilterInputStream(new ByteArrayInputStream(file)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertTrue(trickled.create(0, null).finished);
        assertEquals(new Integer(3), ((Vector) DataPack.cache[0]).elementAt(8));
    }
}
