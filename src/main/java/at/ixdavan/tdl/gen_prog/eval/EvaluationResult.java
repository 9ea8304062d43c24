package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.gen_prog.eval.random_automata.TraceSetResults;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stores all necessary data captured during an evaluation.
 */
@XmlRootElement(name = "eval-result")
public class EvaluationResult
{
    /**
     * Stats of learning, length of run in milliseconds.
     */
    private long learningTimeInMilliSeconds = 0;
    /**
     * Rounds the genetic programmer required, taken from getRequiredNrRounds.
     */
    private int nrRounds = 0;

    /**
     * Stats of the training set used for learning.
     */
    private TraceSetResults trainingSetResults = null;

    /**
     * Stats of used test-set for simulation and groundtruth.
     */
    private TraceSetResults testSetResults = null;

    /**
     * Statistics of the learned TA on the active test set. Only the second constructor or the
     * setter fills it in.
     */
    private TraceSetResults activeTestSetResults = null;

    /**
     * The evaluation data used.
     */
    private EvaluationData data = null;

    /**
     * The learned automaton using "DOT" syntax.
     */
    private String taInDotFormat = null;

    /**
     * Evaluation Results
     */
    public EvaluationResult() {
    }

    /**
     * @param learningTimeInMilliSeconds {@link #learningTimeInMilliSeconds}
     * @param nrRounds {@link #nrRounds}
     * @param trainingSetResults {@link #trainingSetResults}
     * @param testSetResults {@link #testSetResults}
     * @param data {@link #data}
     * @param taInDotFormat {@link #taInDotFormat}
     */
    public EvaluationResult(long learningTimeInMilliSeconds, int nrRounds, TraceSetResults trainingSetResults,
                            TraceSetResults testSetResults, EvaluationData data, String taInDotFormat) {
        // This constructor leaves activeTestSetResults null.
        this.learningTimeInMilliSeconds = learningTimeInMilliSeconds;
        this.nrRounds = nrRounds;
        this.trainingSetResults = trainingSetResults;
        this.testSetResults = testSetResults;
        this.data = data;
        this.taInDotFormat = taInDotFormat;
    }

    /**
     *
     * Evaluation Results
     *
     * @param learningTimeInMilliSeconds {@link #learningTimeInMilliSeconds}
     * @param nrRounds {@link #nrRounds}
     * @param trainingSetResults {@link #trainingSetResults}
     * @param testSetResults {@link #testSetResults}
     * @param taInDotFormat {@link #taInDotFormat}
     * @param activeTestSetResults {@link #activeTestSetResults}
     */
    public EvaluationResult(long learningTimeInMilliSeconds, int nrRounds, TraceSetResults trainingSetResults, TraceSetResults testSetResults,
                            String taInDotFormat, TraceSetResults activeTestSetResults) {
        // This constructor leaves data null; Evaluator sets it afterwards through setData before
        // persisting.
        this.learningTimeInMilliSeconds = learningTimeInMilliSeconds;
        this.nrRounds = nrRounds;
        this.trainingSetResults = trainingSetResults;
        this.testSetResults = testSetResults;
        this.taInDotFormat = taInDotFormat;
        this.activeTestSetResults = activeTestSetResults;
    }

    /**
     * JAXB writes the result through these public getter/setter pairs. Removing a setter drops
     * that property from the XML.
     */
    public long getLearningTimeInMilliSeconds() {
        return learningTimeInMilliSeconds;
    }
    public void setLearningTimeInMilliSeconds(long learningTimeInMilliSeconds) {
        this.learningTimeInMilliSeconds = learningTimeInMilliSeconds;
    }

    public TraceSetResults getTrainingSetResults() {
        return trainingSetResults;
    }
    public void setTrainingSetResults(TraceSetResults trainingSetResults) {
        this.trainingSetResults = trainingSetResults;
    }

    public TraceSetResults getTestSetResults() {
        return testSetResults;
    }
    public void setTestSetResults(TraceSetResults testSetResults) {
        this.testSetResults = testSetResults;
    }

    public EvaluationData getData() {
        return data;
    }
    public void setData(EvaluationData data) {
        this.data = data;
    }

    public String getTaInDotFormat() {
        return taInDotFormat;
    }
    public void setTaInDotFormat(String taInDotFormat) {
        this.taInDotFormat = taInDotFormat;
    }

    public int getNrRounds() {
        return nrRounds;
    }
    public void setNrRounds(int nrRounds) {
        this.nrRounds = nrRounds;
    }

    public TraceSetResults getActiveTestSetResults() {
        return activeTestSetResults;
    }
    public void setActiveTestSetResults(TraceSetResults activeTestSetResults) {
        this.activeTestSetResults = activeTestSetResults;
    }
}
