/*
 * Runs hand-built timed test cases against the pressDone automaton from TimedAutomatonTest through
 * TestCaseExecutor and BFSTestCaseExecutor and pins the verdict each one gives. For late outputs,
 * missed outputs and branching inputs the two executors return different verdicts for the same
 * case, and each is asserted separately. Further cases add a second press edge on s0 to create
 * input nondeterminism, and check which location withFaults returns after executors or
 * FitnessCalculator have evaluated the automaton.
 */
package at.ixdavan.tdl.gen_prog.fitness;

import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.done;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.press;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.pressDone;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.s0;
import static at.ixdavan.tdl.util.automata.TimedAutomatonTest.s1;
import static org.junit.Assert.assertEquals;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator.Verdict;
import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

import org.junit.Test;

public class TestCaseExecutorTest {

    /**
     * Arguments alternate between a Double time and an Action for addStep; an odd count throws
     * ArrayIndexOutOfBoundsException, and a value of the wrong type throws ClassCastException.
     */
    private TestCase<Double> test(Object... timedSymbols) {
        TestCase<Double> tc = new TestCase<>(1);
        for (int i = 0; i < timedSymbols.length; i += 2) {
            tc.addStep((Double) timedSymbols[i], (Action) timedSymbols[i + 1]);
        }
        return tc;
    }

    @Test
    public void verdictsOnPassWrongDelayAndMissedOutput() {
        TimedAutomaton ta = pressDone();
        TestCaseExecutor<Double> dfs = new TestCaseExecutor<>(new DoubleTimeFunctions());
        BFSTestCaseExecutor<Double> bfs = new BFSTestCaseExecutor<>(new DoubleTimeFunctions());

        // The passing case: press at 1, done at 3, press at 4.5, taking s0 to s1 and back to s0.
        TestCase<Double> pass = test(1.0, press, 3.0, done, 4.5, press);
        assertEquals(Verdict.Pass, dfs.execute(ta, pass).getLeft());
        assertEquals(Verdict.Pass, bfs.execute(ta, pass).getLeft());
        // The middle value of the result is 3, one for each step of this three-step test.
        assertEquals(3, bfs.execute(ta, pass).getMiddle().intValue());
        // The path is listed as the first edge of s0, then the first edge of s1, then the first
        // edge of s0 again.
        assertEquals(Arrays.asList(ta.getTransitions(s0).get(0), ta.getTransitions(s1).get(0), ta.getTransitions(s0).get(0)),
                bfs.getTestResult(ta, pass).getTransitions());

        // done! fires at 3, not at 3.5
        TestCase<Double> late = test(1.0, press, 3.5, done);
        // The same late output gives WrongOutputDelay here but Fail from the BFS executor.
        assertEquals(Verdict.WrongOutputDelay, dfs.execute(ta, late).getLeft());
        // one output matched in action only: scored 2 * 1 - 1
        assertEquals(Verdict.Fail, bfs.execute(ta, late).getLeft());
        assertEquals(1, bfs.execute(ta, late).getRight().intValue());
        // An output that is too early, at 2.5, gives Fail rather than WrongOutputDelay.
        assertEquals(Verdict.Fail, dfs.execute(ta, test(1.0, press, 2.5, done)).getLeft());

        // done! was due at 3, before the second press
        TestCase<Double> missed = test(1.0, press, 5.0, press);
        // A missed output stops TestCaseExecutor with OutputNonDetStop, while BFSTestCaseExecutor
        // reports NonDetSome.
        assertEquals(Verdict.OutputNonDetStop, dfs.execute(ta, missed).getLeft());
        assertEquals(Verdict.NonDetSome, bfs.execute(ta, missed).getLeft());
    }

    @Test
    public void inputNondeterminismStopsOrCountsAsSomePassingAndMarksTheFault() {
        TimedAutomaton ta = pressDone();
        // An unguarded press self-loop on s0 gives press two targets from s0.
        ta.addTransition(s0, s0, new ClockGuard(), new HashSet<>(), press);
        TestCase<Double> tc = test(1.0, press, 3.0, done);
        TestCaseExecutor<Double> dfs = new TestCaseExecutor<>(new DoubleTimeFunctions());
        // By default, TestCaseExecutor stops on this branching; once stopping is switched off, the
        // same test gives NonDetSome.
        assertEquals(Verdict.InputNonDetStop, dfs.execute(ta, tc).getLeft());
        dfs.setStopOnInputNonDet(false);
        assertEquals(Verdict.NonDetSome, dfs.execute(ta, tc).getLeft());
        // the second press branches again, and only its branch to s1 gives done! at 4
        assertEquals(Verdict.NonDetSome, dfs.execute(ta, test(1.0, press, 2.0, press, 4.0, done)).getLeft());

        BFSTestCaseExecutor<Double> bfs = new BFSTestCaseExecutor<>(new DoubleTimeFunctions());
        assertEquals(Verdict.NonDetSome, bfs.execute(ta, tc).getLeft());
        // After the executions above, seed 1 yields s0 as the fault.
        assertEquals(s0, ta.withFaults(new Random(1)).get());
    }

    /**
     * The fitness of an automaton counts its verdicts, and the faults are those of this evaluation:
     * the location where a failing test stopped.
     */
    @Test
    public void fitnessCountsVerdicts() {
        TimedAutomaton ta = pressDone();
        // s0 is marked before the evaluation so that the loop below can show that the mark no
        // longer counts.
        ta.addFault(s0);
        FitnessCalculator<Double> calc = new FitnessCalculator<>(new BFSTestCaseExecutor<>(new DoubleTimeFunctions()));
        calc.setPassFitness(10.0);
        FitnessData<Double> fitness = calc.calcFitness(ta,
                Arrays.asList(test(1.0, press, 3.0, done), test(1.0, press, 2.5, done)));
        assertEquals(1, fitness.getNrPass());
        assertEquals(1, fitness.getNrFail());
        // The total equals the pass fitness of 10.0 set above, with one passing test.
        assertEquals(10.0, fitness.getActualFitness(), 1e-9);
        // All ten seeds yield s1, the location where the too-early done stopped.
        for (int seed = 0; seed < 10; seed++) {
            assertEquals(s1, ta.withFaults(new Random(seed)).get());
        }
    }
}
