/*
 * Draws 100 tests from the smart light with seeded random sources. It then checks that each test
 * contains an output and gets a Pass verdict on the light's UPPAAL model from both
 * TestCaseExecutor and BFSTestCaseExecutor, so the two executors must agree on every test.
 */
package at.ixdavan.tdl.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.gen_prog.fitness.BFSTestCaseExecutor;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator.Verdict;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class RandomTestDriverTest {

    /**
     * The tests of the smart light, as RandomTestDriver's main makes them, each hold an output,
     * and the light's UPPAAL model passes every one of them.
     */
    @Test
    public void testsOfTheLightPassOnItsModel() throws Exception {
        // Both random sources are seeded with 1, so the chooser and the driver make the same draws
        // on every run.
        RandomTestDriver<Double> driver = new RandomTestDriver<>(new SmartLightHold(),
                new HintBasedDoubleChooser(Arrays.asList(5d, 10d), new Random(1)), new Random(1), 0.25, true);
        List<TestCase<Double>> tests = driver.performTests(100);
        // The path is relative, so it resolves against the working directory, and the test must
        // run from the project root.
        TimedAutomaton light = new UppaalImporter("src/main/resources/light/light.xml").parse();
        TestCaseExecutor<Double> dfs = new TestCaseExecutor<>(new DoubleTimeFunctions());
        BFSTestCaseExecutor<Double> bfs = new BFSTestCaseExecutor<>(new DoubleTimeFunctions());

        assertEquals(100, tests.size());
        for (TestCase<Double> test : tests) {
            assertTrue(test.containsOutput());
            // The test's own text is the assertion message, so a failure shows which test case got
            // a verdict other than Pass. The verdict is the left element of the pair that execute
            // returns.
            assertEquals(test.toString(), Verdict.Pass, dfs.execute(light, test).getLeft());
            assertEquals(test.toString(), Verdict.Pass, bfs.execute(light, test).getLeft());
        }
    }
}
