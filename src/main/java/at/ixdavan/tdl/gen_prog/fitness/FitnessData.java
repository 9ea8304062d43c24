/*
 * Holds the tallies of one automaton evaluation. These are a counter per verdict, the summed
 * reached test depth and output count, the final fitness written by the calculator, and optionally
 * the test cases grouped by verdict. FitnessCalculator creates one per evaluation, increments it
 * once per test case, then sets actualFitness. diffTests compares the grouped test cases of two
 * such records, and getFailingTCSize sums every non-pass counter. equals and hashCode cover the
 * counters and the grouped tests but not actualFitness.
 */
package at.ixdavan.tdl.gen_prog.fitness;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator.Verdict;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class FitnessData<T> {

    /**
     * Folds each long into an int by xoring its high and low 32 bits; actualFitness is left out,
     * matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (accumulatedNrOutputs ^ (accumulatedNrOutputs >>> 32));
        result = prime * result + (int) (accumulatedReachedTestDepth ^ (accumulatedReachedTestDepth >>> 32));
        result = prime * result + nrFail;
        result = prime * result + nrInputNonDetStop;
        result = prime * result + nrNonDetSome;
        result = prime * result + nrOutputNonDetStop;
        result = prime * result + nrPass;
        result = prime * result + nrWrongDelay;
        result = prime * result + ((tests == null) ? 0 : tests.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Only the runtime class was checked, so the type argument T of the other object is not
        // verified.
        FitnessData other = (FitnessData) obj;
        if (accumulatedNrOutputs != other.accumulatedNrOutputs)
            return false;
        if (accumulatedReachedTestDepth != other.accumulatedReachedTestDepth)
            return false;
        if (nrFail != other.nrFail)
            return false;
        if (nrInputNonDetStop != other.nrInputNonDetStop)
            return false;
        if (nrNonDetSome != other.nrNonDetSome)
            return false;
        if (nrOutputNonDetStop != other.nrOutputNonDetStop)
            return false;
        if (nrPass != other.nrPass)
            return false;
        if (nrWrongDelay != other.nrWrongDelay)
            return false;
        // Map equality compares the lists per verdict, and List.equals is order-sensitive, so the
        // same tests stored in another order make the records unequal.
        if (tests == null) {
            if (other.tests != null)
                return false;
        } else if (!tests.equals(other.tests))
            return false;
        return true;
    }

    /**
     * Each counter is incremented once per test case whose verdict matches.
     */
    private int nrNonDetSome = 0; // non-det on some TCs, unknown result for
                                  // others
    private int nrWrongDelay = 0; // number of TCs with wrong delay
    private int nrPass = 0; // number of passed TCs in that set
    private int nrFail = 0; // number of failed TCs
    private int nrInputNonDetStop = 0;
    private int nrOutputNonDetStop = 0;

    /**
     * Both are long sums of the per-test int values returned by the executor.
     */
    private long accumulatedReachedTestDepth = 0; // count the number of steps
                                                  // of reaching a verdict
    private long accumulatedNrOutputs = 0; // count the total number of outputs
                                           // observed

    private Double actualFitness = 0.0; // the calculated fitness value

    /**
     * addTest creates the list for a verdict on first use, so a verdict with no stored test has no
     * key at all.
     */
    private Map<FitnessCalculator.Verdict, List<TestCase<T>>> tests = new HashMap<>();

    /** constructor */
    public FitnessData() {
        // Starts every counter at zero, the state calcFitness expects before tallying.
        this(0, 0, 0, 0, 0, 0, 0, 0);
    }

    /** constructor */
    public FitnessData(int nrNonDetSome, int nrWrongDelay, int nrPass, int nrFail,
            long accumulatedReachedTestDepth, int nrInputNonDetStop,
            int nrOutputNonDetStop, long accumulatedNrOutputs) {
        super();
        this.nrNonDetSome = nrNonDetSome;
        this.nrWrongDelay = nrWrongDelay;
        this.nrPass = nrPass;
        this.nrFail = nrFail;
        this.accumulatedReachedTestDepth = accumulatedReachedTestDepth;
        // Always 0.0 here, even when counters are passed in, until setActualFitness is called.
        this.actualFitness = 0.0;
        this.nrInputNonDetStop = nrInputNonDetStop;
        this.nrOutputNonDetStop = nrOutputNonDetStop;
        this.accumulatedNrOutputs = accumulatedNrOutputs;
    }

    /**
     * Returns the set difference of this.tests[verdict] - other.tests[verdict]
     * and other.tests[verdict] - this.tests[verdict].
     */
    public Pair<List<TestCase<T>>, List<TestCase<T>>> diffTests(FitnessData<T> other, Verdict verdict) {
        // A missing verdict key is treated as an empty list, so the diff still works when tests
        // were not stored.
        List<TestCase<T>> thisTests = this.tests.getOrDefault(verdict, new ArrayList<>());
        List<TestCase<T>> otherTests = other.getTests().getOrDefault(verdict, new ArrayList<>());
        // contains relies on TestCase.equals, and duplicates are kept. Example: this [a, a, b]
        // against other [b] gives [a, a]. Each filter costs the product of both list sizes.
        List<TestCase<T>> thisDiff =
                thisTests.stream().filter(t -> !otherTests.contains(t)).collect(Collectors.toList());
        List<TestCase<T>> otherDiff =
                otherTests.stream().filter(t -> !thisTests.contains(t)).collect(Collectors.toList());
        return new ImmutablePair<>(thisDiff, otherDiff);
    }

    /**
     * Puts an entry for every Verdict constant, including those with no tests, whose pair then
     * holds two empty lists.
     */
    public Map<Verdict, Pair<List<TestCase<T>>, List<TestCase<T>>>> diffTests(
            FitnessData<T> other) {
        Map<Verdict, Pair<List<TestCase<T>>, List<TestCase<T>>>> diffs = new HashMap<>();
        for (Verdict v : Verdict.values()) {
            diffs.put(v, diffTests(other, v));
        }
        return diffs;
    }

    /** get the number of non-det test cases */
    public int getNrNonDetSome() {
        return nrNonDetSome;
    }

    public void incNrNonDetSome() {
        this.nrNonDetSome++;
    }

    /**
     * get the number of test cases with correct output, but wrong output delay
     */
    public int getNrWrongDelay() {
        return nrWrongDelay;
    }

    public void incNrWrongDelay() {
        this.nrWrongDelay++;
    }

    /** get the number of fully passed test cases */
    public int getNrPass() {
        return nrPass;
    }

    public void incNrPass() {
        this.nrPass++;
    }

    /** get the number of failed test cases */
    public int getNrFail() {
        return nrFail;
    }

    public void incNrFail() {
        this.nrFail++;
    }

    /**
     * Get the accumulated test depth: number of steps taken during fail/pass
     */
    public long getAccumulatedReachedTestDepth() {
        return accumulatedReachedTestDepth;
    }

    /**
     * The increment is added unchecked, so a negative value lowers the total.
     */
    public void incAccumulatedReachedTestDepth(long increment) {
        this.accumulatedReachedTestDepth += increment;
    }

    /** get the actual fitness value */
    public Double getActualFitness() {
        return actualFitness;
    }

    public void setActualFitness(Double actualFitness) {
        this.actualFitness = actualFitness;
    }

    /** print the fitness data */
    public void print() {
        // Writes to standard output, one labeled line per counter.
        System.out.println("Fitness:             " + actualFitness);
        System.out.println("wrong delay:         " + nrWrongDelay);
        System.out.println("Nondet-some:         " + nrNonDetSome);
        System.out.println("Fail:                " + nrFail);
        System.out.println("Pass:                " + nrPass);
        System.out.println("Input-Non-det-stop:  " + nrInputNonDetStop);
        System.out.println("Output-Non-det-stop: " + nrOutputNonDetStop);
        System.out.println("Outputs:             " + accumulatedNrOutputs);
        System.out.println("Steps:               " + accumulatedReachedTestDepth);
    }

    public void incNrOutputNonDetStop() {
        this.nrOutputNonDetStop++;
    }

    public void incNrInputNonDetStop() {
        this.nrInputNonDetStop++;
    }

    public int getNrInputNonDetStop() {
        return nrInputNonDetStop;
    }

    /**
     * Overwrites the counter instead of incrementing it.
     */
    public void setNrInputNonDetStop(int nrInputNonDetStop) {
        this.nrInputNonDetStop = nrInputNonDetStop;
    }

    public int getNrOutputNonDetStop() {
        return nrOutputNonDetStop;
    }

    public void setNrOutputNonDetStop(int nrOutputNonDetStop) {
        this.nrOutputNonDetStop = nrOutputNonDetStop;
    }

    /**
     * The Integer is unboxed, so a null increment throws NullPointerException.
     */
    public void incAccumulatedNrOutputs(Integer increment) {
        this.accumulatedNrOutputs += increment;
    }

    public long getAccumulatedNrOutputs() {
        return accumulatedNrOutputs;
    }

    /**
     * Appends in call order, which in calcFitness is the order of the test case list.
     */
    public void addTest(Verdict v, TestCase<T> testCase) {
        if (!getTests().containsKey(v)) {
            getTests().put(v, new ArrayList<>());
        }
        getTests().get(v).add(testCase);
    }

    public Map<Verdict, List<TestCase<T>>> getTests() {
        return tests;
    }

    /**
     * The given map is stored as passed and becomes the target of later addTest calls.
     */
    public void setTests(Map<Verdict, List<TestCase<T>>> tests) {
        this.tests = tests;
    }

    /**
     * Counts every test case that did not pass. Example: 2 non-det, 1 wrong delay, 3 fail, 0 input
     * stop and 1 output stop give 7.
     */
    public int getFailingTCSize() {
        return nrNonDetSome + nrWrongDelay + nrFail + nrInputNonDetStop + nrOutputNonDetStop;
    }

}
