/*
 * Checks that PlotExporter turns two FitnessDataAverage entries, keyed 50 and 100, into seven TikZ
 * .tex files under a temporary folder with the prefix "light". Each file is read back and must
 * hold one metric's coordinate list along with its axis settings.
 */
package at.ixdavan.tdl.util.eval.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.util.eval.FitnessDataAverage;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlotExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void plotsKnownAveragesAsTikzCoordinates() throws Exception {
        // A TreeMap keeps its keys in ascending order, so 50 comes before 100 even though 100 is
        // put first, matching the order of the expected coordinates.
        Map<Integer, FitnessDataAverage> results = new TreeMap<>();
        results.put(100, new FitnessDataAverage(100, 900, 45, 90, 40, 800, 12.5, 7, 60000));
        results.put(50, new FitnessDataAverage(50, 500, 30, 50, 20, 400, 10, 6, 30000));

        // The expected bounds xmin=50, xmax=100 and ticks {50, 100} asserted below match these
        // three numbers.
        PlotExporter.printEvalResults(50, 100, 50, results, tmp.getRoot().getPath() + "/light");

        File[] files = tmp.getRoot().listFiles();
        // Seven files, one for each metric prefix read below.
        assertEquals(7, files.length);
        String correctness = read(files, "light-correctness-");
        // 30 and 45 correct of 50 tests are 60 % and 90 %
        assertTrue(correctness, correctness.contains("coordinates {" + System.lineSeparator()
                + "(50.0,60.0)(100.0,90.0)" + System.lineSeparator() + "};"));
        assertTrue(correctness.contains("title={Correctness},"));
        assertTrue(correctness.contains("xmin=50, xmax=100,"));
        assertTrue(correctness.contains("xtick={50, 100},"));
        assertTrue(correctness.contains("ytick={0, 20, 40, 60, 80, 100, 120},"));
        // 20 and 40 of 50 give 40 % and 80 %.
        assertTrue(read(files, "light-active-correctness-").contains("(50.0,40.0)(100.0,80.0)"));
        assertTrue(read(files, "light-fitness-").contains("(50.0,500.0)(100.0,900.0)"));
        assertTrue(read(files, "light-duration-").contains("(50.0,10.0)(100.0,12.5)"));
        assertTrue(read(files, "light-training-set-size-").contains("(50.0,50.0)(100.0,90.0)"));
        assertTrue(read(files, "light-training-steps-size-").contains("(50.0,6.0)(100.0,7.0)"));
        assertTrue(read(files, "light-execution-time-").contains("(50.0,30000.0)(100.0,60000.0)"));
    }

    /**
     * Returns the first .tex file whose name starts with the prefix, and fails the test with
     * AssertionError when none does.
     */
    private static String read(File[] files, String prefix) throws Exception {
        for (File f : files) {
            if (f.getName().startsWith(prefix) && f.getName().endsWith(".tex")) {
                return Files.readString(f.toPath());
            }
        }
        throw new AssertionError("no " + prefix + "*.tex");
    }
}
