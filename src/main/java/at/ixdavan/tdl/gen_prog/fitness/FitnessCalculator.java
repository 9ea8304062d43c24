/*
 * Scores a timed automaton against a list of test cases. Each case goes through the injected
 * ITestCaseExecutor, which returns a verdict, a reached test depth and an output count. These are
 * tallied in a fresh FitnessData, and summary folds the tallies into one non-negative weighted sum
 * minus a size penalty per transition. Every weight starts at 0.0 and must be set through the
 * FitnessParameters constructor or the setters before calcFitness runs. The Individual overload
 * stores the resulting FitnessData on the individual.
 */
package at.ixdavan.tdl.gen_prog.fitness;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.parameters.FitnessParameters;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutableTriple;

public class FitnessCalculator<T> {

    /**
     * Read once per instance from the system property; any value, including an empty one, enables
     * the check in calcFitness.
     */
    private boolean debugContract = (System.getProperty("debug-contract") != null);

    /**
     * The executor returns one of these per test case, and calcFitness maps each constant to its
     * own counter in FitnessData.
     */
    public enum Verdict {
        NonDetSome, Pass, Fail, WrongOutputDelay, InputNonDetStop, OutputNonDetStop;

        /**
         * This toString implementation only distinguishes "Pass (non-det)",
         * "Pass" and "Fail"; all other verdicts are reported as "Unknown".
         */
        @Override
        public String toString() {
            if (this == NonDetSome) {
                return "Pass (non-det)";
            } else if (this == Pass) {
                return "Pass";
            } else if (this == Fail) {
                return "Fail";
            }
            return "Unknown";
        }
    }

    public Double getNondetSomeFitness() {
        return nondetSomeFitness;
    }

    public void setNondetSomeFitness(Double nondetSomeFitness) {
        this.nondetSomeFitness = nondetSomeFitness;
    }

    public Double getWrongDelayFitness() {
        return wrongDelayFitness;
    }

    public void setWrongDelayFitness(double wrongDelayFitness) {
        this.wrongDelayFitness = wrongDelayFitness;
    }

    public Double getPassFitness() {
        return passFitness;
    }

    /**
     * The field is a primitive, so a null argument throws NullPointerException when unboxed; the
     * same holds for the other Double setters.
     */
    public void setPassFitness(Double passFitness) {
        this.passFitness = passFitness;
    }

    public Double getFailFitness() {
        return failFitness;
    }

    public void setFailFitness(Double failFitness) {
        this.failFitness = failFitness;
    }

    public double getTestDepthWeight() {
        return testDepthWeight;
    }

    public void setTestDepthWeight(double testDepthWeight) {
        this.testDepthWeight = testDepthWeight;
    }

    /**
     * Each factor multiplies the matching verdict counter in summary; a negative value turns that
     * verdict into a penalty.
     */
    private double nondetSomeFitness = 0.0; // fitness factor for non-det TCs
    private double wrongDelayFitness = 0.0; // fitness factor for TCs with wrong output delay
    private double passFitness = 0.0; // fitness factor for passed TCs
    private double failFitness = 0.0; // fitness factor for failing TCs

    private double testDepthWeight = 0.0; // weight for distance to TC result

    /**
     * Subtracted once per transition of the automaton in summary.
     */
    private double sizePenaltyFactor = 0.0; // penalty factor for model size

    private ITestCaseExecutor<T> executor;

    private double outputNonDetStopFitness = 0.0;
    private double inputNonDetStopFitness = 0.0;
    /**
     * Multiplies the accumulated output count, which summary halves first.
     */
    private double nrOutputsWeight = 0.0;
    /**
     * When true, every executed test case is kept in FitnessData under its verdict, which
     * diffTests relies on.
     */
    private boolean storeTests = true;

    public FitnessCalculator(ITestCaseExecutor<T> executor) {
        this.executor = executor;
    }

    /**
     * Copies only five values; the fail, wrong-delay and both stop weights stay 0.0 unless set
     * through their setters.
     */
    public FitnessCalculator(ITestCaseExecutor<T> executor, FitnessParameters fitnessParams) {
        this.executor = executor;
        this.nondetSomeFitness = fitnessParams.getNondetFitness();
        this.passFitness = fitnessParams.getPassFitness();
        this.sizePenaltyFactor = fitnessParams.getSizePenaltyFactor();
        this.testDepthWeight = fitnessParams.getTestDepthWeight();
        this.nrOutputsWeight = fitnessParams.getOutputWeight();
    }

    /** set the fitness of an individual */
    public Individual<T> calcFitness(Individual<T> individual, List<TestCase<T>> testCases) {
        FitnessData<T> fitness = calcFitness(individual.getActualIndividual(), testCases);
        individual.setFitness(fitness);
        // summary returns 0.0 for an automaton with no transitions, because anyMatch over an empty
        // list is false, so with debug-contract set a positive fitness there raises a
        // RuntimeException.
        if (debugContract && individual.getFitness().getActualFitness() > 0.0
                && individual.getActualIndividual().getTransitionList().isEmpty())
            throw new RuntimeException("Error: positive fitness with empty transition list");
        return individual;
    }

    /**
     * Runs the test cases in list order and tallies them; with an empty list every counter stays
     * zero and summary can give at most the clamped size term.
     */
    public FitnessData<T> calcFitness(TimedAutomaton ta, List<TestCase<T>> testCases) {
        // reset fault detection
        ta.resetFaults();

        // compute fitness
        FitnessData<T> fitness = new FitnessData<>();

        // execute all test cases
        for (TestCase<T> tc : testCases) {
            // left is the verdict, middle the reached test depth, right the number of outputs
            // observed.
            ImmutableTriple<FitnessCalculator.Verdict, Integer, Integer> v = executor.execute(ta, tc);
            switch (v.left) {
            case NonDetSome:
                fitness.incNrNonDetSome();
                break;
            case WrongOutputDelay:
                fitness.incNrWrongDelay();
                break;
            case Pass:
                fitness.incNrPass();
                break;
            case InputNonDetStop:
                fitness.incNrInputNonDetStop();
                break;
            case OutputNonDetStop:
                fitness.incNrOutputNonDetStop();
                break;
            case Fail:
                fitness.incNrFail();
                break;
            // Every Verdict constant has its own case, so this branch is not taken for the six
            // current values.
            default:
                break;
            }
            // Output count and depth are summed for every test case, whatever its verdict.
            fitness.incAccumulatedNrOutputs(v.right);
            fitness.incAccumulatedReachedTestDepth(v.middle);

            if (storeTests)
                fitness.addTest(v.left, tc);
        }

        // compute final fitness value
        fitness.setActualFitness(summary(ta, fitness));
        return fitness;
    }

    /**
     * Returns the accumulated fitness value. The fitness value must not be
     * negative; bad models get fitness 0 always
     */
    private Double summary(TimedAutomaton ta, FitnessData<T> fitness) {
        // A model scores only if at least one transition carries a non-input action; with only
        // inputs, or no transitions, the result is 0.0 whatever the tallies.
        if (ta.getTransitionList().stream().anyMatch(t -> !t.getAction().isInput())) {
            // we have at least one actual output in the model
            double baseValue = fitness.getAccumulatedNrOutputs() * nrOutputsWeight / 2.0 +
                    fitness.getAccumulatedReachedTestDepth() * testDepthWeight +
                    fitness.getNrFail() * failFitness + fitness.getNrPass() * passFitness +
                    fitness.getNrWrongDelay() * wrongDelayFitness +
                    fitness.getNrInputNonDetStop() * inputNonDetStopFitness +
                    fitness.getNrOutputNonDetStop() * outputNonDetStopFitness;

            // A non-negative nondet weight counts only while non-det cases are fewer than passes;
            // a negative one always applies. Example: 5 non-det and 3 passes with weight 1.0 skip
            // this term, while weight -1.0 subtracts 5.
            if (fitness.getNrNonDetSome() < fitness.getNrPass() || nondetSomeFitness < 0.0) {
                baseValue += fitness.getNrNonDetSome() * nondetSomeFitness;
            }

            // Example: 10 outputs at weight 2.0 give 10, depth 20 at 0.5 gives 10, and 3 passes at
            // 1.0 give 3, so the sum is 23; a penalty of 0.1 times 40 transitions leaves 19.
            baseValue = baseValue - getSizePenaltyFactor() * ta.getTransitionList().size();

            // Clamps at zero, so a large size penalty cannot make the result negative.
            return Math.max(baseValue, 0.0);
        } else {
            return 0.0;
        }
    }

    /** get the test case executor */
    public ITestCaseExecutor<T> getTestExecutor() {
        return executor;
    }

    /** the size penalty factor */
    public Double getSizePenaltyFactor() {
        return sizePenaltyFactor;
    }

    /** the size penalty factor */
    public void setSizePenaltyFactor(Double sizePenaltyFactor) {
        this.sizePenaltyFactor = sizePenaltyFactor;
    }

    public double getInputNonDetStopFitness() {
        return inputNonDetStopFitness;
    }

    public void setInputNonDetStopFitness(double inputNonDetStopFitness) {
        this.inputNonDetStopFitness = inputNonDetStopFitness;
    }

    public double getOutputNonDetStopFitness() {
        return outputNonDetStopFitness;
    }

    public void setOutputNonDetStopFitness(double outputNonDetStopFitness) {
        this.outputNonDetStopFitness = outputNonDetStopFitness;
    }

    public double getNrOutputsWeight() {
        return nrOutputsWeight;
    }

    public void setNrOutputsWeight(double nrOutputsWeight) {
        this.nrOutputsWeight = nrOutputsWeight;
    }

    public boolean isStoreTests() {
        return storeTests;
    }

    public void setStoreTests(boolean storeTests) {
        this.storeTests = storeTests;
    }
}
