package com.amazon.kinloc;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** --override reads the shipped .override file, whose threshold is 50 percent. */
public class OverrideFileTest {
    @Test
    public void overrideFileReplacesTheDefaultThreshold() throws Exception {
        KinlocRunner.run("--override", "--text", "Wait", "--id", "w");
        assertEquals("[Ŵåîţ ~~#77]\n", KinlocRunner.read(new File("pseudo.out")));
    }
}
