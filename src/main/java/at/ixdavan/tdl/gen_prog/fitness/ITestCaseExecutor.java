package at.ixdavan.tdl.gen_prog.fitness;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;

/**
 * FitnessCalculator reads the triple from execute as (verdict, reached test depth, number of
 * outputs), and the middle and right values must be non-null.
 */
public interface ITestCaseExecutor<T> {

    /**
     * Execute the given test case on the program behavior representation,
     * identify errors
     */
    ImmutableTriple<FitnessCalculator.Verdict, Integer, Integer> execute(TimedAutomaton ta,
            TestCase<T> testCase);

    void setLogTests(boolean logTests);

    void setStopOnInputNonDet(boolean stopOnInputNonDet);

    void setStopOnOutputNonDet(boolean stopOnOutputNonDet);

    /**
     * Retrieve a list of all tests from the last TA that has been tested. The
     * ITestCaseExecutor must be configured to logTests, and all logged TCs will
     * be returned with the pair (tc, verdict).
     */
    List<Pair<TestCase<T>, FitnessCalculator.Verdict>> getLoggedTests();

    TestResult<T> getTestResult(TimedAutomaton ta, TestCase<T> testCase);

}
