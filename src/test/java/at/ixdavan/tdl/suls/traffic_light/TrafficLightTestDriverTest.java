/*
 * Tests TrafficLightTestDriver, which runs a runner script from a given directory, turns its
 * printed step and phase lines into time-stamped outputs, and keeps finished tests in cache.txt in
 * the working directory. Each process test deletes that cache before and after, so no run is
 * answered from an earlier one. collectOutputs is also tested on its own with hand-written lines.
 */
package at.ixdavan.tdl.suls.traffic_light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.util.data.Action;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrafficLightTestDriverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testsRunThroughSumoAndAreReadBackFromTheCache() {
        // The driver writes cache.txt into the working directory, the project root.
        File cache = new File("cache.txt");
        cache.delete();
        try {
            // Seeded, so the driver's random choices repeat from run to run.
            TrafficLightTestDriver driver = new TrafficLightTestDriver(new Random(3), 0.5,
                    Arrays.asList(25, 50), "stubs/case_studies/traffic_lights/nlv");
            List<TestCase<Integer>> performed = driver.performTests(2);
            // The second call finds the tests just written to cache.txt, so its traces must equal
            // those of the first call.
            List<TestCase<Integer>> cached = driver.performTests(2);
            assertEquals(2, cached.size());
            for (int i = 0; i < 2; i++) {
                TestCase<Integer> tc = performed.get(i);
                // Each performed test holds at least one input and at least one output.
                assertTrue(tc.getTimeStampedSymbols().stream().anyMatch(step -> step.getRight().isInput()));
                assertTrue(tc.containsOutput());
                assertEquals(tc.getTimeStampedSymbols(), cached.get(i).getTimeStampedSymbols());
            }
        } finally {
            cache.delete();
            new File("results").delete();
        }
    }

    /** A runner that writes many warnings to its error stream is still read to its end. */
    @Test(timeout = 30_000)
    public void runnerWritingManyWarningsIsReadToItsEnd() throws Exception {
        File dir = tmp.newFolder("nlv");
        new File(dir, "data").mkdir();
        // The script writes 20000 warning lines to stderr before any stdout, then three steps with
        // phase 0, 0 and 1; if that error stream were left unread the process could block, and the
        // timeout turns such a hang into a failure.
        Files.writeString(new File(dir, "runner5secs.py").toPath(), "import sys\n"
                + "sys.stderr.write('Warning: Teleporting vehicle; waited too long.\\n' * 20000)\n"
                + "for step in range(1, 4):\n"
                + "    print('>>>simulation step: %d' % step)\n"
                + "    print('phase equals %d' % (0 if step < 3 else 1))\n");
        File cache = new File("cache.txt");
        cache.delete();
        try {
            TestCase<Integer> tc = new TrafficLightTestDriver(new Random(3), 1.0, Arrays.asList(1), dir.getPath())
                    .performTests(1).get(0);
            // The only phase change, 0 to 1 at step 3, is reported as yellow with stamp 3.
            assertTrue(tc.getTimeStampedSymbols().contains(ImmutablePair.of(3, new Action("yellow", false))));
        } finally {
            cache.delete();
            new File("results").delete();
        }
    }

    @Test
    public void collectOutputsStampsPhaseChangesAfterTheBaseline() {
        // System.out is captured so the test can see what collectOutputs prints; the finally
        // restores it for later tests.
        PrintStream stdOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        List<Pair<Integer, String>> outputs;
        try {
            outputs = new TrafficLightTestDriver().collectOutputs(Arrays.asList(
                    ">>>simulation step: 1", "phase equals 2", // baseline, no output
                    " Retrying in 1 seconds",
                    ">>>simulation step: 2", "phase equals 2", // repeated, no output
                    ">>>simulation step: 3", "phase equals 0",
                    ">>>simulation step: 4", ">>>simulation step: 5", "phase equals 4"));
        } finally {
            System.setOut(stdOut);
        }
        // Phase 2 at step 1 sets the baseline and its repeat at step 2 is silent; phase 0 at step
        // 3 gives green; step 4 has no phase line, and the phase after step 5 is stamped 5, with
        // phase 4 coming out as its number.
        assertEquals(Arrays.asList(ImmutablePair.of(3, "green"), ImmutablePair.of(5, "4")), outputs);
        // Only checks that some ERROR match: step text was printed, not which input line caused
        // it.
        assertTrue(printed.toString().contains("ERROR match: step"));
    }
}
