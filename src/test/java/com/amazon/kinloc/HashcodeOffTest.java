package com.amazon.kinloc;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** -n, in a JVM of its own since the setting stays for the rest of the run. */
public class HashcodeOffTest {
    @Test
    public void noHashcodeLeavesOnlyBracketsAndPadding() throws Exception {
        KinlocRunner.run("-n", "-e", "50", "--text", "Wait");
        assertEquals("[Ŵåîţ ~~]\n", KinlocRunner.read(new File("pseudo.out")));
    }
}
