package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

        // A state record cut short fails rather than coming back half filled.
        try {
            new StreamRecord(new DataInputStream(new ByteArrayInputStream(new byte[] {0, 1, 2, 0})));
            fail();
        } catch (RuntimeException expected) {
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
            assertTrue(id, stage.tiles.length > 0 && stage.actors.length > 1);
            assertEquals(id, stage.entities.length, stage.script.entries.length);
            for (int i = 0; i < stage.entities.length; i++) {
                assertNotNull(id, stage.script.entries[i]);
            }
            assertTrue(id, stage.displayKind < 5 || TileMap.buffer != null);
        }
    }

    @Test
    public void framesBoxesAndPlaybackKeepToTheirOwnData() {
        // One 10x10 part; frame 0 has 16-bit box coordinates, frame 1 byte ones and two parts at
        // 20,20 and 25,25; each frame has the boxes x 5 w 10 and x 30 w 4. One sequence: 0, 1, 0.
        byte[] sheet = {0, 0, 16, 1, 1, 0, 0, 10, 10, 2,
            2, 1, 0, 0, 0, 0, 0, 1, 2, 0, 5, 0, 0, 10, 10, 0, 30, 0, 0, 4, 4,
            0, 2, 0, 0, 0, 20, 20, 0, 25, 25, 1, 2, 5, 0, 10, 10, 30, 0, 4, 4,
            1, 3, 0, 1, 1, 1, 0, 1};
        AnimationData data = new AnimationData();
        data.read(new DataInputStream(new ByteArrayInputStream(sheet)));
        assertEquals(15, data.getWidth(1));
        assertEquals(15, data.getHeight(1));
        short[] mirrored = {-15, 0, 10, 10, -34, 0, 4, 4};
        assertArrayEquals(mirrored, data.frameBoxesMirrored[0][0]);
        assertArrayEquals(mirrored, data.frameBoxesMirrored[1][0]);

        // Frames 1 to 1 of the sequence, looped, stay on frame 1.
        AnimationPlayer player = new AnimationPlayer(data);
        player.setAnimation(0, 1, 1, true);
        player.advance();
        assertEquals(1, player.frameIndex);
    }

    @Test
    public void scaledImagesAndSolidTilesKeepToTheirRows() {
        // Four rows scaled to two take source rows 1 and 3, as the row map gives.
        Image tall = Image.createRGBImage(new int[] {0xff000001, 0xff000002, 0xff000003, 0xff000004}, 1, 4, true);
        int[] rows = new int[2];
        ImageUtils.scaleImage(tall, 1, 2).getRGB(rows, 0, 1, 0, 0, 1, 2);
        assertArrayEquals(new int[] {0xff000002, 0xff000004}, rows);

        // The solid block of tile 511 fills its own 16x8 cell, not the row below.
        Image cells = Image.createImage(16, 16);
        Graphics g = cells.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 16, 16);
        new TileMap().drawTile(0, 0, 511, g);
        int[] below = new int[1];
        cells.getRGB(below, 0, 1, 0, 8, 1, 1);
        assertEquals(0xffffffff, below[0]);
    }
}
