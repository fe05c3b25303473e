/*
 * Robolectric tests for OcrgveEnginePlate that check its static logger and pre-filtering switches,
 * its resource setup from assets or a folder, plate finding by colour in RGB and NV21 frames, and
 * uninit locking. The helpers build a 40 x 30 grey RGB frame and paint coloured boxes into it, so
 * each test knows where the plates should be. The static settings persist across engines, so each
 * test that changes them sets them back before it ends.
 */
package com.baidu.vis.ocrgve.plate;

import static com.baidu.vis.ocrgve.plate.OcrgveEnginePlate.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies a real application Context, which gives the engine access to the test
 * assets and a cache directory.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrgveEnginePlateTest {
    /**
     * Gives each test a fresh empty folder that is deleted afterwards, used here as a log location
     * and as a resource folder with no colour table.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fails the calling test at once if initialisation does not return SUCCESS, so later failures
     * never come from a half-built engine.
     */
    private OcrgveEnginePlate initedEngine() {
        OcrgveEnginePlate engine = new OcrgveEnginePlate();
        assertEquals(SUCCESS, engine.initFromAssets(context));
        return engine;
    }

    /** A grey RGB frame, 40 x 30. */
    private static byte[] greyFrame() {
        // Three bytes per pixel, so 40 * 30 * 3 = 3600 bytes, all set to the mid grey 128.
        byte[] frame = new byte[40 * 30 * 3];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Paints every step-th pixel of the box [x0, x1) x [y0, y1) in colour rgb. */
    private static void paint(byte[] frame, int x0, int y0, int x1, int y1, int step, int... rgb) {
        for (int y = y0; y < y1; y += step) {
            for (int x = x0; x < x1; x += step) {
                // Pixel (x, y) starts at byte (y * 40 + x) * 3, so pixel (4, 5) fills bytes 612 to
                // 614; rgb must hold at least three values.
                for (int i = 0; i < 3; i++) frame[(y * 40 + x) * 3 + i] = (byte) rgb[i];
            }
        }
    }

    @Test
    public void setLoggerWritesToItsFileAndFailsForMissingFolder() throws Exception {
        File log = new File(folder.getRoot(), "plate.log");
        // The log is read only after uninit, once the engine has finished a full init, process and
        // uninit cycle.
        assertEquals(SUCCESS, setLogger(LOG_INFO, log.getPath(), false));
        OcrgveEnginePlate engine = initedEngine();
        engine.processOcrgvesdk(greyFrame(), PIX_RGB, 40, 30, 0);
        engine.uninit();
        String written = new String(Files.readAllBytes(log.toPath()));
        assertTrue(written, written.contains("3 plate colours") && written.contains("0 plates found"));
        // Logging into a folder that does not exist is expected to fail rather than create the
        // folder.
        assertEquals(NATIVE_ERR, setLogger(LOG_INFO, folder.getRoot() + "/missing/plate.log", false));
        // Turns logging off again so later tests do not write to a file that is being deleted.
        assertEquals(SUCCESS, setLogger(LOG_OFF, null, false));
    }

    @Test
    public void preFilteringDropsScatteredCandidate() {
        byte[] frame = greyFrame();
        // Step 2 paints only every other pixel of the 20 x 20 box, which leaves 10 x 10 = 100
        // scattered blue pixels on grey.
        paint(frame, 0, 0, 20, 20, 2, 0, 60, 200);
        OcrgveEnginePlate engine = initedEngine();
        assertEquals(1, engine.processOcrgvesdk(frame, PIX_RGB, 40, 30, 0).size());
        setPreFiltering(true);
        try {
            assertEquals(0, engine.processOcrgvesdk(frame, PIX_RGB, 40, 30, 0).size());
        } finally {
            // Pre-filtering is static, so it is reset even when the assertion fails.
            setPreFiltering(false);
            engine.uninit();
        }
    }

    @Test
    public void getAlgorithmIdAnswersTheEngineId() {
        assertEquals(6, getAlgorithmId());
    }

    @Test
    public void initFromAssetsCopiesResourcesOnce() {
        OcrgveEnginePlate engine = initedEngine();
        assertTrue(new File(context.getCacheDir(), "ocrgve_resource_plate/plate_colors.txt").isFile());
        assertEquals(MULTIINIT, engine.initFromAssets(context));
        assertEquals(SUCCESS, engine.uninit());
    }

    @Test
    public void initFromAssetsWithoutResourceFolderIsNotFound() {
        // An AssetManager with no added paths finds no resource folder, so init stops before an
        // engine id is assigned.
        Resources resources = new Resources(new AssetManager(), null, null);
        Context noAssets = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        OcrgveEnginePlate engine = new OcrgveEnginePlate();
        assertEquals(NOT_FOUND, engine.initFromAssets(noAssets));
        assertEquals(-1, engine.mEngineid);
    }

    @Test
    public void initWithoutColorTableFails() {
        OcrgveEnginePlate engine = new OcrgveEnginePlate();
        // The empty temporary folder has no plate_colors.txt.
        assertEquals(NATIVE_ERR, engine.init(folder.getRoot().getPath()));
        engine.uninit();
    }

    @Test
    public void processFindsPlatesByColour() {
        OcrgveEnginePlate engine = new OcrgveEnginePlate();
        byte[] rgb = greyFrame();
        paint(rgb, 4, 5, 16, 13, 1, 0, 60, 200);
        paint(rgb, 20, 15, 36, 25, 1, 240, 190, 0);
        // Processing before init gives null rather than an empty list.
        assertNull(engine.processOcrgvesdk(rgb, PIX_RGB, 40, 30, 0));
        assertEquals(SUCCESS, engine.initFromAssets(context));

        List<OcrgvesdkResponsePlate> plates = engine.processOcrgvesdk(rgb, PIX_RGB, 40, 30, 0);
        assertEquals(2, plates.size());
        assertEquals("blue", plates.get(0).color);
        // The corners run clockwise from the top left, and the right and bottom edges are
        // exclusive, so the box painted over x 4 to 15 and y 5 to 12 ends at 16 and 13.
        assertArrayEquals(new float[] {4, 5, 16, 5, 16, 13, 4, 13}, plates.get(0).coords, 0);
        assertEquals("yellow", plates.get(1).color);
        assertArrayEquals(new float[] {20, 15, 36, 15, 36, 25, 20, 25}, plates.get(1).coords, 0);
        assertEquals(1, plates.get(1).detScore, 0);
        assertEquals(1, plates.get(1).colorScore, 0);

        // An NV21 frame all blue: Y 58, then V 87 and U 208 for each 2 x 2 block.
        byte[] nv21 = new byte[96];
        // The first 64 bytes form the 8 x 8 luma plane, and the remaining 32 bytes interleave V at
        // even indices and U at odd ones.
        for (int i = 0; i < 96; i++) nv21[i] = (byte) (i < 64 ? 58 : i % 2 == 0 ? 87 : 208);
        plates = engine.processOcrgvesdk(nv21, PIX_NV21, 8, 8, 0);
        assertEquals(1, plates.size());
        assertEquals("blue", plates.get(0).color);
        assertArrayEquals(new float[] {0, 0, 8, 0, 8, 8, 0, 8}, plates.get(0).coords, 0);

        // Ten bytes are far fewer than the 3600 a 40 x 30 RGB frame needs, and the initialised
        // engine answers with an empty list, not null.
        assertEquals(0, engine.processOcrgvesdk(new byte[10], PIX_RGB, 40, 30, 0).size());
        engine.uninit();
        assertNull(engine.processOcrgvesdk(rgb, PIX_RGB, 40, 30, 0));
    }

    @Test
    public void uninitNeedsInitAndWaitsForProcessing() throws Exception {
        assertEquals(UNINITIALIZED, new OcrgveEnginePlate().uninit());
        // While processOcrgvesdk holds the engine, uninit waits.
        OcrgveEnginePlate engine = initedEngine();
        Thread uninit = new Thread(engine::uninit);
        // Holding the engine's monitor keeps the uninit thread blocked, so it is still alive after
        // 200 ms.
        synchronized (engine) {
            uninit.start();
            uninit.join(200);
            assertTrue(uninit.isAlive());
        }
        // Once the lock is released, uninit completes and resets the id to -1.
        uninit.join();
        assertEquals(-1, engine.mEngineid);
    }
}
