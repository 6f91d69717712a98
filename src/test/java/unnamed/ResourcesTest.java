package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Reads every shipped scene, table and animation with the game's own loaders.
 */
@RunWith(HostRunner.class)
public class ResourcesTest {

    static DataInputStream open(String name) throws Exception {
        return new DataInputStream(new ByteArrayInputStream(TileScene.readResource(name)));
    }

    /** The readers print what they fail to read and go on: collects what they print. */
    static ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @Before
    public void collectErrors() {
        Host.start(null);
        System.setErr(new PrintStream(errors, true));
    }

    @After
    public void noReaderFailed() {
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
        assertEquals("", errors.toString());
    }

    @Test
    public void everyTableAndAnimationIsReadWhole() throws Exception {
        String[] tables = {"skill.bin", "role.bin", "buff.bin", "item.bin", "HurtEffect.bin", "state.bin"};
        for (int t = 0; t < tables.length; t++) {
            DataInputStream in = open(tables[t]);
            int count = in.readUnsignedByte();
            if (t == 0) {
                // role.bin looks its skill ids up in the skills read before it, as the game does.
                BattleCanvas.skills = new Level[count];
            }
            for (int i = 0; i < count; i++) {
                Object record = t == 0 ? new Level(in) : t == 1 ? new SpriteDef(in) : t == 2 ? (Object) new LevelData(in)
                        : t == 3 ? new UnitData(in) : t == 4 ? (Object) new RecordData(in) : new StreamRecord(in);
                if (t == 0) {
                    BattleCanvas.skills[i] = (Level) record;
                }
            }
            assertEquals(tables[t], 0, in.available());
        }
        String[] sheets = {"82", "101", "102", "103", "104", "117", "142", "146"};
        for (int s = 0; s < sheets.length; s++) {
            DataInputStream in = open(sheets[s] + ".a");
            AnimationData data = new AnimationData();
            data.read(in);
            assertEquals(sheets[s], 0, in.available());
            for (int i = 0; i < data.images.length; i++) {
                assertNotNull(sheets[s], data.images[i]);
            }
        }
    }

    @Test
    public void everySceneLoadsWithAScriptForEachCondition() {
        int[] scenes = {62, 60, 52, 56, 88};
        for (int s = 0; s < scenes.length; s++) {
            TileScene.sceneId = scenes[s];
            TileScene stage = new TileScene();
            stage.load();
            String id = String.valueOf(scenes[s]);
            assertTrue(id, stage.tiles.length > 0 && stage.animations.length > 1);
            assertEquals(id, stage.entities.length, stage.script.entries.length);
            for (int i = 0; i < stage.entities.length; i++) {
                assertNotNull(id, stage.script.entries[i]);
            }
            assertTrue(id, stage.displayKind < 5 || TileMap.buffer != null);
        }
    }
}
