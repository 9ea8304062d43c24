package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.driver.RandomTestGenerator;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Stores all data necessary to perform an evaluation.
 * Is needed to provide input data and to store all the experiment data (parameters, used SUT)
 * to the experiment results - thus improving consistency and comparability.
 */
@XmlRootElement(name = "eval-data")
public class EvaluationData
{
    /**
     * Stores all parameters used.
     */
    private Parameters applicationParameters = null;

    /**
     * The size of the generated test set which records the SUT behavior.
     */
    private int testSetSize = 0;

    /**
     * Path to the directory where the TA-Model is located, used for evaluation (groundtruth).
     */
    private String evalAutomatonDirectory = null;

    /**
     * Short textual description of current settings/evaluation.
     */
    private String shortDescription = null;

    /**
     * The SUT to be learned (y(x)).
     */
    @XmlTransient
    private SUT<Double> sul = null;

    /**
     * List of test-cases which present the SUT behavior.
     */
    @XmlTransient
    private List<TestCase<Double>> testSet;

    @XmlTransient
    private List<TestCase<Double>> activeTestSet;

    /**
     * The interval in which to log the fitness data.
     */
    private int interval;

    /**
     * Max number of test-cases to consider for learning.
     */
    private int maxTrainingSetSize;

    /**
     * The SUTs TA-Model.
     */
    @XmlTransient
    private TimedAutomaton sulTA = null;

    /**
     * Maximum number of steps (generation of a transition) in a test case.
     */
    private int maxTestCaseLength = 40;

    /**
     * Proportion of transitions which generated delays are located on
     */
    private double transitionDelayProp = .99;

    /**
     * Probability handed to generateActiveTests. Only its value at construction time shapes the
     * active test set, so changing it afterwards leaves that set as it is.
     */
    private double preferInputProp = .5;

    /**
     * copy() hands this same instance to every copy, together with the seeded Random the
     * constructor gave it.
     */
    @XmlTransient
    private DelayChooser<Double> delayChooser = null;

    /**
     * Training set sizes to evaluate. Evaluator starts one thread per entry, and copy() gives each
     * copy its own list.
     */
    @XmlTransient
    private List<Integer> intervalList = null;

    /**
     * Evaluation data for the learning procedure
     */
    public EvaluationData() {
    }

    /**
     * Creates the evaluation data and generates the passive and active test sets from the SUT.
     * @param applicationParameters {@link #applicationParameters}
     * @param testSetSize {@link #testSetSize}
     * @param evalAutomatonDirectory {@link #evalAutomatonDirectory}
     * @param shortDescription {@link #shortDescription}
     * @param sul {@link #sul}
     * @param interval {@link #interval}
     * @param maxTrainingSetSize {@link #maxTrainingSetSize}
     * @param sulTA {@link #sulTA}
     * @param maxTestCaseLength {@link #maxTestCaseLength}
     * @param delayChooser {@link #delayChooser}
     * @param intervalList {@link #intervalList}
     */
    public EvaluationData(Parameters applicationParameters, int testSetSize, String evalAutomatonDirectory,
                          String shortDescription, SUT<Double> sul, int interval,
                          int maxTrainingSetSize, TimedAutomaton sulTA, int maxTestCaseLength,
                          DelayChooser<Double> delayChooser, List<Integer> intervalList) {
        // transitionDelayProp and preferInputProp are not parameters here, so test generation
        // always runs with their defaults .99 and .5.
        this.applicationParameters = applicationParameters;
        this.testSetSize = testSetSize;
        this.evalAutomatonDirectory = evalAutomatonDirectory;
        this.shortDescription = shortDescription;
        this.sul = sul;
        this.sulTA = sulTA;
        this.maxTestCaseLength = maxTestCaseLength;
        this.delayChooser = delayChooser;

        // fixed seed so that the generated test sets are reproducible
        Random random = new Random(-1);
        // One Random feeds the delay chooser, the driver and the generator. The generated sets
        // therefore depend on the order of the calls below.
        delayChooser.setRandSource(random);

        // applicationParameters must be non-null: its test parameters supply the stop probability.
        RandomTestDriver<Double> driver = new RandomTestDriver<>(sul, delayChooser, random,
                applicationParameters.getTestParams().getTestStopProb(), true);

        RandomTestGenerator<Double> testGenerator = new RandomTestGenerator<>(random,
                this.maxTestCaseLength, sul, delayChooser, new DoubleTimeFunctions(),
                transitionDelayProp);

        // The active set is drawn before the passive one. Swapping these two statements changes
        // both sets for the same seed.
        this.activeTestSet = testGenerator.generateActiveTests(sulTA, preferInputProp, testSetSize);

        this.testSet = driver.performTests(testSetSize);
        // These fields play no part in test generation, so assigning them after it has no effect
        // on the sets.
        this.interval = interval;
        this.maxTrainingSetSize = maxTrainingSetSize;
        this.intervalList = intervalList;
    }

    /**
     * {@link #applicationParameters}
     */
    public Parameters getApplicationParameters() {
        return applicationParameters;
    }
    public void setApplicationParameters(Parameters applicationParameters) {
        this.applicationParameters = applicationParameters;
    }

    /**
     * {@link #testSetSize}
     */
    public int getTestSetSize() {
        return testSetSize;
    }
    public void setTestSetSize(int testSetSize) {
        this.testSetSize = testSetSize;
    }

    /**
     * {@link #evalAutomatonDirectory}
     */
    public String getEvalAutomatonDirectory() {
        return evalAutomatonDirectory;
    }
    public void setEvalAutomatonDirectory(String evalAutomatonDirectory) {
        this.evalAutomatonDirectory = evalAutomatonDirectory;
    }

    /**
     * {@link #shortDescription}
     */
    public String getShortDescription() {
        return shortDescription;
    }
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * {@link #sul}
     */
    @XmlTransient
    public SUT<Double> getSul() {
        return sul;
    }
    public void setSul(SUT<Double> sul) {
        this.sul = sul;
    }

    /**
     * {@link #testSet}
     */
    @XmlTransient
    public List<TestCase<Double>> getTestSet() {
        return testSet;
    }
    public void setTestSet(List<TestCase<Double>> testSet) {
        this.testSet = testSet;
    }

    /**
     * {@link #interval}
     */
    public int getInterval() {
        return interval;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * {@link #maxTrainingSetSize}
     */
    public int getMaxTrainingSetSize() {
        return maxTrainingSetSize;
    }
    public void setMaxTrainingSetSize(int maxTrainingSetSize) {
        this.maxTrainingSetSize = maxTrainingSetSize;
    }

    /**
     * {@link #sulTA}
     */
    @XmlTransient
    public TimedAutomaton getSulTA() {
        return sulTA;
    }
    public void setSulTA(TimedAutomaton sulTA) {
        this.sulTA = sulTA;
    }

    /**
     * {@link #activeTestSet}
     */
    @XmlTransient
    public List<TestCase<Double>> getActiveTestSet() {
        return activeTestSet;
    }
    public void setActiveTestSet(List<TestCase<Double>> activeTestSet) {
        this.activeTestSet = activeTestSet;
    }

    /**
     * {@link #maxTestCaseLength}
     */
    public int getMaxTestCaseLength() {
        return maxTestCaseLength;
    }
    public void setMaxTestCaseLength(int maxTestCaseLength) {
        this.maxTestCaseLength = maxTestCaseLength;
    }

    /**
     * {@link #transitionDelayProp}
     */
    public double getTransitionDelayProp() {
        return transitionDelayProp;
    }
    public void setTransitionDelayProp(double transitionDelayProp) {
        this.transitionDelayProp = transitionDelayProp;
    }

    /**
     * {@link #preferInputProp}
     */
    public double getPreferInputProp() {
        return preferInputProp;
    }
    public void setPreferInputProp(double preferInputProp) {
        this.preferInputProp = preferInputProp;
    }

    /**
     * {@link #delayChooser}
     */
    @XmlTransient
    public DelayChooser<Double> getDelayChooser() {
        return delayChooser;
    }

    public void setDelayChooser(DelayChooser<Double> delayChooser) {
        this.delayChooser = delayChooser;
    }

    /**
     * {@link #intervalList}
     */
    @XmlTransient
    public List<Integer> getIntervalList() {
        return intervalList;
    }
    public void setIntervalList(List<Integer> intervalList) {
        this.intervalList = intervalList;
    }

    /**
     * Creates a copy for one run, with copied parameters, a fresh SUT built from the TA-Model
     * and shared test sets.
     * @return the copy
     */
    public EvaluationData copy() {
        // Each copy needs a fresh SUT built from the TA-Model, so a SUT without one cannot be
        // copied.
        if (sulTA == null)
            throw new NotImplementedException("SUL must be based on a TA-Model");

        EvaluationData copy = new EvaluationData();

        // Both test sets are shared by reference, so every copy evaluates against the same traces.
        copy.setActiveTestSet(activeTestSet);
        // Parameters are copied because each evaluation thread sets its own random seed and test
        // counts on them.
        copy.setApplicationParameters(applicationParameters.copy());
        copy.setEvalAutomatonDirectory(evalAutomatonDirectory);
        copy.setInterval(interval);
        copy.setMaxTestCaseLength(maxTestCaseLength);
        copy.setMaxTrainingSetSize(maxTrainingSetSize);
        copy.setPreferInputProp(preferInputProp);
        copy.setShortDescription(shortDescription);
        // Each copy gets its own SUT instance, while all copies share the one TA-Model.
        copy.setSul(new TimedAutomatonSUL(sulTA));
        copy.setSulTA(sulTA);
        copy.setTestSet(testSet);
        copy.setTestSetSize(testSetSize);
        copy.setTransitionDelayProp(transitionDelayProp);
        copy.setDelayChooser(delayChooser);
        // intervalList must be non-null here, since it is copied.
        copy.setIntervalList(new ArrayList<>(intervalList));

        return copy;
    }
}
