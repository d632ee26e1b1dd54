/*
 * Checks that the shared Logger writes to its file only the levels its init level allows, in a
 * fixed timestamped format, and that clearLogFile empties the file. @After re-inits the singleton
 * at level 0 so that the level set in a test does not reach later tests.
 */
package com.raven.ravensdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Logger logger = Logger.getInstance();

    @After
    public void fileLoggingOff() {
        logger.init(RuntimeEnvironment.getApplication(), 0);
    }

    @Test
    public void writesOnlyLinesWithinItsLevelAndClears() throws Exception {
        // At level 2, only the error and warning calls out of the five reach the file, which gives
        // the two lines asserted below.
        logger.init(RuntimeEnvironment.getApplication(), 2);
        File file = new File(logger.getFilepath());
        // Cleared first so that lines left by earlier runs are not counted.
        logger.clearLogFile();

        logger.e("Tag", "an error");
        logger.w("Tag", "a warning");
        logger.i("Tag", "some info");
        logger.d("Tag", "debugging");
        logger.v("Tag", "verbose");

        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(2, lines.size());
        // Each line is a UTC timestamp to the second ending in Z, then the level letter, then tag
        // and message, each after padding of one or more spaces.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ: E: +Tag: +an error"));
        assertTrue(lines.get(1), lines.get(1).contains(" W: ") && lines.get(1).endsWith("a warning"));

        logger.clearLogFile();
        assertEquals(0, file.length());
    }
}
