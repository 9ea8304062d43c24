/*
 * Learns a timed automaton by running genetic programming in rounds and adding random tests that
 * the current best automaton fails between rounds. The loop stops when the test budget or
 * generation budget is spent, when the best automaton fails no tests, or when cancellation is
 * signalled. run drives the rounds: it evolves with the configured GeneticProgrammer, asks
 * getCounterexamples for failing random tests, appends them to the suite, resets and evolves
 * again. When historySize is positive, each round records a PopulationHistory paired with that
 * round's best hypothesis in an ActiveHistory. The cancellation supplier is shared with the
 * GeneticProgrammer, so both loops observe it.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.driver.RandomTestGenerator;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.ITestCaseExecutor;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.storage.ActiveHistory;
import at.ixdavan.tdl.gen_prog.storage.PopulationHistory;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;

import org.apache.commons.lang3.tuple.ImmutableTriple;

/**
 * Applies the genetic algorithm iteratively to random tests. Counterexamples are added as specified by the parameters.
 *
 * @param <T> type of the time values
 */
public class ActiveGeneticProgrammer<T> {
    private RandomTestGenerator<T> randomTestGenerator;
    private ITestCaseExecutor<T> executor;
    private int maxNrCounterexamples;
    private double preferInputProb;
    /**
     * Subtracted from the input preference after each round that adds tests; e.g. a start of 0.8
     * and a step of 0.1 give 0.8, 0.7, 0.6 for the first three such rounds.
     */
    private double reduceInputProb;
    /**
     * Generator calls allowed per counterexample slot, so one round makes at most
     * maxNrCounterexamples * maxAttempts calls.
     */
    private int maxAttempts;
    private GeneticProgrammer<T> genProg;
    /**
     * Upper bound on the total number of test cases; run truncates the last batch so the suite
     * never grows past it.
     */
    private int maxTestNr;
    private double stopProbMutation;
    /**
     * Generation budget shared by all GeneticProgrammer runs started from run.
     */
    private int maxGenerations;
    private ActiveHistory<T> history = null;
    /**
     * Zero disables every history step in run; a positive value is handed to each
     * GeneticProgrammer as its history size.
     */
    private int historySize = 0;
    private Supplier<Boolean> cancellation = ()->false;

    public ActiveGeneticProgrammer(RandomTestGenerator<T> randomTestGenerator, ITestCaseExecutor<T> executor,
            int maxNrCounterexamples, double preferInputProb, double reduceInputProb, int maxAttempts,
            GeneticProgrammer<T> genProg, int maxTestNr, double stopProbMutation,
            int maxGenerations) {
        super();
        this.randomTestGenerator = randomTestGenerator;
        this.executor = executor;
        this.maxNrCounterexamples = maxNrCounterexamples;
        this.preferInputProb = preferInputProb;
        this.reduceInputProb = reduceInputProb;
        this.maxAttempts = maxAttempts;
        this.genProg = genProg;
        this.maxTestNr = maxTestNr;
        this.stopProbMutation = stopProbMutation;
        this.maxGenerations = maxGenerations;
        // Integer division: 1000 / 200 gives 5, the number of full runs that fit the budget; a
        // GeneticProgrammer with 0 generations throws ArithmeticException here.
        this.history = new ActiveHistory<>(maxGenerations / genProg.getNrGenerations()); //add a representation of the genProg over all runs of genProg
    }

    public ActiveGeneticProgrammer(RandomTestGenerator<T> randomTestGenerator, ITestCaseExecutor<T> executor,
            int maxNrCounterexamples, double preferInputProb, double reduceInputProb, int maxAttempts,
            GeneticProgrammer<T> genProg, int maxTestNr, double stopProbMutation,
            int maxGenerations, int historySize) {
        super();
        this.randomTestGenerator = randomTestGenerator;
        this.executor = executor;
        this.maxNrCounterexamples = maxNrCounterexamples;
        this.preferInputProb = preferInputProb;
        this.reduceInputProb = reduceInputProb;
        this.maxAttempts = maxAttempts;
        this.genProg = genProg;
        this.maxTestNr = maxTestNr;
        this.stopProbMutation = stopProbMutation;
        this.maxGenerations = maxGenerations;
        // Unlike the other constructor, this one sizes the history by maxGenerations itself, and a
        // positive historySize switches recording on without a setter call.
        this.history = new ActiveHistory<>(maxGenerations); //add a representation of the genProg over all runs of genProg
        this.historySize = historySize;
    }

    public ActiveHistory<T> getHistory() {
        return history;
    }

    /**
     * run writes to whichever history is set when it executes; listeners added earlier stay on the
     * replaced object.
     */
    public void setHistory(ActiveHistory<T> history) {
        this.history = history;
    }

    public void addHistoryListener(ChangeListener<? super Number> listener) {
        history.addListener(listener);
    }

    public GeneticProgrammer<T> getGenProg() {
        return genProg;
    }

    /**
     * A GeneticProgrammer set here does not receive a cancellation supplier that was set earlier,
     * and the history sizing done in the constructor is not recomputed.
     */
    public void setGenProg(GeneticProgrammer<T> genProg) {
        this.genProg = genProg;
    }


    /**
     * Tries to find counter-examples (failing tests of a test-suite) of the timed automaton using a probabilistic search.
     * @param indexTC
     *            index of test-case
     * @param hypothesis
     *            the automaton the tests are executed on
     * @param inputProb
     *            probability of preferring inputs during test generation
     * @return the found test-cases whose execution on the hypothesis did not pass
     */
    private List<TestCase<T>> getCounterexamples(int indexTC, TimedAutomaton hypothesis, double inputProb) {
        List<TestCase<T>> testCases = new ArrayList<TestCase<T>>();
        // Each outer pass fills at most one slot, so at most maxNrCounterexamples tests come back;
        // e.g. 3 slots and 10 attempts allow up to 30 generator calls.
        int testCaseSearchRun = maxNrCounterexamples;
        while (testCaseSearchRun-- > 0) {
            int attempts = maxAttempts;
            while (attempts-- > 0) {
                // A null result still uses up an attempt.
                TestCase<T> tc = randomTestGenerator.findCounterexamples(indexTC, hypothesis, inputProb);
                if (tc != null) {
                    // The candidate is executed on the hypothesis, and only a verdict other than
                    // Pass keeps it; a slot whose attempts all return null or pass stays empty, so
                    // the list may be short or empty.
                    ImmutableTriple<FitnessCalculator.Verdict, Integer, Integer> v = executor.execute(hypothesis, tc);
                    if (!v.left.equals(FitnessCalculator.Verdict.Pass)) {
                        System.out.println("Added TC:" + tc);
                        testCases.add(tc);
                        break;
                    }
                }
            }
        }
        return testCases;
    }

    public static void main(String[] args) throws Exception {
        final SmartLightHold light = new SmartLightHold();

        List<Double> hints = new ArrayList<>();
        hints.add(5.0);
        hints.add(10.0);
        // One Random seeded with 3 feeds the chooser, driver, generator and every mutator, so
        // results repeat only if these draw in the same order.
        Random randSource = new Random(3);
        double testStopProb = 0.15;
        DelayChooser<Double> chooser = new HintBasedDoubleChooser(hints, randSource);
        RandomTestDriver<Double> driver = new RandomTestDriver<>(light, chooser, randSource, testStopProb, true);

        int popSize = 200;
        int addRandom = 2;
        int selSize = 50;
        int nrGen = 1000;
        int largestConstant = 12;
        int nrTests = 1;
        double stopProbMutation = 0.33;
        int maxSelectionsWithoutChange = 20;
        RandomTAGenerator taGen =
                new RandomTAGenerator(5, largestConstant, 1, light.alphabet(), randSource);
        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        // With testStopProb 0.15, pass fitness is 5.0 / 0.15 ≈ 33.3 and the value set on the next
        // line but one is 2.5 / 0.15 ≈ 16.7, half of it.
        fitnessCalc.setPassFitness(5.0 / testStopProb);
        fitnessCalc.setWrongDelayFitness(0.0);
        fitnessCalc.setNondetSomeFitness(2.5 / testStopProb);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        // 0.125 / 4 gives a size penalty factor of 0.03125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight() / 4);

        executor.setStopOnInputNonDet(false);
        executor.setStopOnOutputNonDet(true);

        // The same maxSelectionsWithoutChange value fills two constructor parameters.
        GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen,
                taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation,
                maxSelectionsWithoutChange, maxSelectionsWithoutChange, 0.2);
        genProg.setSimplifyFrequency(10);


        genProg.setAdditionalRandom(addRandom);
        genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        genProg.addMutator(new ChangeTargetMutator(randSource));
        genProg.addMutator(new ChangeSourceMutator(randSource));
        genProg.addMutator(new AddTransitionMutator(taGen));
        genProg.addMutator(new RemoveTransitionMutator(randSource));
        genProg.addMutator(new RemoveGuardMutator(randSource));
        genProg.addMutator(new ResetMutator(randSource));

        genProg.addMutator(new AddStateMutator(taGen));

    }

    public void run() throws InterruptedException {
        genProg.setDebug(false);
        // The first run gets a fresh history sized by its own generation count, which must be set
        // before genProg.run reads it.
        PopulationHistory<T> historyGenProg = new PopulationHistory<>(genProg.getNrGenerations());
        genProg.setHistory(historyGenProg);
        genProg.setHistorySize(historySize);
        int iterationHistory = 0;
        // Adding the entry before the run puts the initial round at index 0.
        if (storeHistory()) history.add(iterationHistory, genProg.getHistory());
        genProg.run();  //run first GP iteration without counter-examples
        if (storeHistory()) { //represents currently best hypothesis at index 0
            // The best automaton's copyTa() is re-scored against the current tests and stored at
            // the same index; the index then advances so the next round's entry pairs with its own
            // hypothesis.
            Individual<T> bestIndividual = genProg.getFitnessCalc().calcFitness(genProg.getBestTa().copyTa(), genProg.getTests());
            history.get(iterationHistory++).setHypothesis(bestIndividual);
        }
        // generations starts with the first run's count; i is the number of tests the first run
        // used.
        int generations = genProg.getGen();
        int i = genProg.getTestCaseSize();
        double inputProb = preferInputProb;
        // Strictly below the budget: a spent budget would leave a run of 0 generations, which has
        // no best automaton.
        InternalLoop:
        while ((i <= maxTestNr) && (generations < maxGenerations) && !cancellation.get()) {
            // e.g. with a budget of 1000, 900 already spent and 200 per run, the next run is cut
            // to 100 generations.
            if ((generations + genProg.getGen()) > maxGenerations) {
                genProg.setNrGenerations(maxGenerations - generations);
            }
            generations += genProg.getGen();
            Individual<T> bestTA = genProg.getBestTa();
            // With the test budget full, no test can be added, so a best automaton that fails none
            // ends the loop.
            if ((i == maxTestNr) && (bestTA.getFitness().getFailingTCSize() == 0)) break InternalLoop;
            if (i < maxTestNr) {
                List<TestCase<T>> testCases = getCounterexamples(i, bestTA.getActualIndividual(), inputProb);
                // The loop continues even without new tests while the best automaton still fails
                // some existing ones.
                if ((testCases.size() == 0) && (bestTA.getFitness().getFailingTCSize() == 0)) break InternalLoop;
                // e.g. i = 8, maxTestNr = 10 and 3 tests found: only the first 2 are kept and i
                // becomes 10.
                if ((i + testCases.size()) > maxTestNr) {
                    testCases = testCases.subList(0, maxTestNr - i);
                }
                i += testCases.size();
                genProg.addTestCase(testCases);
                inputProb -= reduceInputProb;
            }
            if (storeHistory()) {
                // Each round gets its own population history, added at the index its hypothesis
                // will be stored under after the run.
                historyGenProg = new PopulationHistory<>(genProg.getNrGenerations());
                genProg.setHistory(historyGenProg);
                genProg.setHistorySize(historySize);
                history.add(iterationHistory, genProg.getHistory());
            }
            genProg.reset(stopProbMutation);
            genProg.run();
            if (storeHistory()) { //stores the current best hypothesis for this iteration
                Individual<T> bestIndividual = genProg.getFitnessCalc().calcFitness(genProg.getBestTa().copyTa(), genProg.getTests());
                history.get(iterationHistory++).setHypothesis(bestIndividual);
            }
        }
        // Reached on every exit: budget, break or cancellation, and also when nothing was
        // recorded.
        history.finished();
    }

    public Supplier<Boolean> getCancellation() {
        return cancellation;
    }


    public void setCancellation(Supplier<Boolean> cancellation) {
        // Forwarded so cancellation is also checked inside each GeneticProgrammer run, while the
        // loop in run checks it between rounds.
        genProg.setCancellation(cancellation);
        this.cancellation = cancellation;
    }

    /**
     * Activates internal history for current {@link GeneticProgrammer} using the specified history size.
     * @param size Number of top individuals that should be stored (0 for no history evaluation)
     */
    public void setHistorySize(int size) {
        // Read only when run starts.
        this.historySize = size;
    }

    private boolean storeHistory() {
        if (historySize > 0) return true;
        return false;
    }

}
