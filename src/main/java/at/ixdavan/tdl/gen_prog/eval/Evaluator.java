package at.ixdavan.tdl.gen_prog.eval;

import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.ActiveGeneticProgrammer;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.eval.random_automata.TraceSetResults;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.FitnessData;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.eval.FitnessDataAverage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.tuple.ImmutableTriple;

/**
 * Performs repeated evaluations i.e. passes evaluation data to executing evaluations
 * and interprets the result accordingly.
 */
@SuppressWarnings("Duplicates")
public class Evaluator
{
    /**
     * Figures from one evaluation run. EvalIntervalThread sums them into averages across
     * repetitions.
     */
    public class Fitness
    {
        int trainingSetSize;

        int correctTraces;

        int activeCorrectTraces;

        double fitness;

        double activeFitness;

        double trainingDeltaTime;

        double trainingStepsAverage;

        /**
         * In millisecond
         */
        double executionTime;

        public Fitness(int trainingSetSize, int correctTraces, int activeCorrectTraces, double fitness, double activeFitness,
                       double trainingDeltaTime, double trainingStepsAverage, double executionTime) {
            this.trainingSetSize = trainingSetSize;
            this.correctTraces = correctTraces;
            this.activeCorrectTraces = activeCorrectTraces;
            this.fitness = fitness;
            this.activeFitness = activeFitness;
            this.trainingDeltaTime = trainingDeltaTime;
            this.trainingStepsAverage = trainingStepsAverage;
            this.executionTime = executionTime;
        }
    }

    /**
     * Runs every repetition for one training set size and stores the averages in the shared map
     * under that size.
     */
    public class EvalIntervalThread extends Thread {

        /**
         * File to store run stats.
         */
        private String statFileName;
        private EvaluationData evalData;
        private int interval;
        private ConcurrentMap<Integer, FitnessDataAverage> fitness;
        private int repetitions;
        private int start;

        public EvalIntervalThread(String statFileName, EvaluationData evalData, int interval, ConcurrentMap<Integer, FitnessDataAverage> fitness, int repetitions, int start) {
            super();
            this.statFileName = statFileName;
            this.interval = interval;
            this.fitness = fitness;
            this.repetitions = repetitions;
            this.start = start;
            this.evalData = evalData;
        }

        public void run() {
            double correctnessAverage = 0;
            double fitnessAverage = 0;
            double trainingSetSize = 0;
            double activeFitnessAverage = 0;
            double activeCorrectnessAverage = 0;
            double deltaTimeAverage = 0;
            double traingStepsAverage = 0;
            double executionTimeAverage = 0;

            // Runs start to repetitions are performed, and the averages are over those runs.
            double nrRuns = repetitions - start + 1;
            // perform some repetitions
            for (int i = start; i <= repetitions; i++) {
                // The seed is the repetition index, so run i can be reproduced. This thread works
                // on its own copy of the parameters, so other threads do not see the seed.
                evalData.getApplicationParameters().setRandomSeed(i);

                try {
                    // The file base name carries the interval and the run, e.g. "stats_50_3" for
                    // interval 50, run 3.
                    Fitness fitness = performEvaluation(evalData, statFileName + "_" + interval + "_" + i);
                    trainingSetSize += fitness.trainingSetSize / nrRuns;
                    correctnessAverage += fitness.correctTraces / nrRuns;
                    activeCorrectnessAverage += fitness.activeCorrectTraces / nrRuns;
                    fitnessAverage += fitness.fitness / nrRuns;
                    activeFitnessAverage += fitness.activeFitness / nrRuns;
                    deltaTimeAverage += fitness.trainingDeltaTime / nrRuns;
                    traingStepsAverage += fitness.trainingStepsAverage / nrRuns;
                    executionTimeAverage += fitness.executionTime / nrRuns;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // print results for interval to console
            System.out.println("**** - Average Fitness Data (Interval: " + interval + ") - ****");
            System.out.println("Repetitions (max):          " + repetitions);
            System.out.println("Training Set Size (max):    " + interval);
            System.out.println("Training Set Size (actual): " + trainingSetSize);
            System.out.println("Fitness Average:            " + fitnessAverage);
            System.out.println("Correctness Average:        " + correctnessAverage);
            System.out.println("Active Fitness Average:     " + activeFitnessAverage);
            System.out.println("Active Correctness Average: " + activeCorrectnessAverage);
            System.out.println("TC Duration:                " + deltaTimeAverage);
            System.out.println("TC Steps:                   " + traingStepsAverage);
            System.out.println("Execution Time Average      " + executionTimeAverage);

            // store interval data
            FitnessDataAverage fitnessData = new FitnessDataAverage(interval, fitnessAverage, correctnessAverage,
                    trainingSetSize, activeCorrectnessAverage, activeFitnessAverage, deltaTimeAverage,
                    traingStepsAverage, executionTimeAverage);
            // Several threads write here. Because the key is the interval, two equal sizes in the
            // list overwrite each other's averages.
            this.fitness.put(interval, fitnessData);
        }

        /**
         * Performs one evaluation and returns/stores fitness data of current interval.
         *
         * @param evalData Parameters for one evaluation.
         * @param statFileName Filename to store evaluation results.
         * @return {@link Fitness}
         * @throws InterruptedException if the learning process is interrupted
         */
        public Fitness performEvaluation(EvaluationData evalData, String statFileName) throws InterruptedException {
            // A new genetic programmer is built for every run, using the seed set for that run.
            GeneticProgrammer<Double> genProgrammer = evalData.getApplicationParameters().instantiate(evalData.getSul());

            // Active learning is used exactly when active parameters are present.
            boolean activeEnabled = evalData.getApplicationParameters().getActiveParams() != null;

            long start;
            long end;

            if (activeEnabled) {
                // The active learner starts from a restricted initial test set; the passive
                // learner uses the full init.
                genProgrammer.restrictedTCInit();

                ActiveGeneticProgrammer<Double> activeGenProgrammer = evalData.getApplicationParameters()
                        .activeInstantiate(evalData.getSul(), genProgrammer);

                // learn the model
                start = System.currentTimeMillis();
                activeGenProgrammer.run();
                end = System.currentTimeMillis();
            } else {
                genProgrammer.init();

                // learn the model
                start = System.currentTimeMillis();
                genProgrammer.run();
                end = System.currentTimeMillis();
            }

            double trainingStepsAverage = 0;

            // Mean test case length. With no training tests the loop never runs and the mean stays
            // 0.
            for (TestCase<Double> tc : genProgrammer.getTests()) {
                trainingStepsAverage += (double) tc.length() / (double) genProgrammer.getTests().size();
            }

            // The same best TA is scored on the training, passive and active test sets.
            TraceSetResults trainingResults = computeTraceResults(genProgrammer.getTests(), genProgrammer.getFitnessCalc(),
                    genProgrammer.getBestTa().getActualIndividual());
            TraceSetResults testSetResults = computeTraceResults(evalData.getTestSet(), genProgrammer.getFitnessCalc(),
                    genProgrammer.getBestTa().getActualIndividual());
            TraceSetResults activeTestSetResults = computeTraceResults(evalData.getActiveTestSet(), genProgrammer.getFitnessCalc(),
                    genProgrammer.getBestTa().getActualIndividual());

            DotExporter dotExporter = new DotExporter();

            // collect data and create result object
            EvaluationResult result = new EvaluationResult(end - start, genProgrammer.getRequiredNrRounds(), trainingResults,
                    testSetResults, dotExporter.toDot(genProgrammer.getBestTa().getActualIndividual()), activeTestSetResults);
            result.setData(evalData);
            String fullFileName = logPath + "/" + statFileName + ".xml";

            // persist the results
            try {
                // A failed write is only logged, and the run's Fitness is still returned.
                persist(result, fullFileName);
            } catch (JAXBException e) {
                System.out.println("Error writing: " + fullFileName);
                System.out.println(e.getMessage());
                e.printStackTrace();
            }

            // export learned model to dot file
            try {
                dotExporter.export(genProgrammer.getBestTa().getActualIndividual(), logPath + "/" + statFileName + ".dot");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // return fitness interval data
            return new Fitness(trainingResults.getSetSize(), testSetResults.getCorrectTraces(),
                    activeTestSetResults.getCorrectTraces(), testSetResults.getFitness(),
                    activeTestSetResults.getFitness(), trainingResults.getDeltaTime(), trainingStepsAverage, end - start);
        }

        /**
         * Persists one evaluation run (incl. evaluation metadata and results).
         * @param result one {@link EvaluationResult} object
         * @param fullFileName full filename path
         * @throws JAXBException if jaxb (de-)serialization fails
         */
        private void persist(EvaluationResult result, String fullFileName) throws JAXBException {
            // A new JAXB context is created on every call.
            JAXBContext statXMLContext = JAXBContext.newInstance(EvaluationResult.class);
            Marshaller m = statXMLContext.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            File target = new File(fullFileName);

            // Missing parent directories are created first, so marshal can open the target file.
            if (!target.getParentFile().exists())
                target.getParentFile().mkdirs();

            m.marshal(result, target);
        }

        /**
         * For a given learned TA compares the traces given as testSet to the output produced
         * by the TA (for the same input traces).
         *
         * @param testSet Any arbitrary list of traces, also the used training traces.
         * @param fitnessCalc calculator for the fitness
         * @param ta learned timed automaton
         * @return Some statistics as an {@link TraceSetResults} object.
         */
        private TraceSetResults computeTraceResults(List<TestCase<Double>> testSet, FitnessCalculator<Double> fitnessCalc,
                                               TimedAutomaton ta) {
            int totalNrTraces = testSet.size();
            int correctTraces = 0;
            List<Integer> lengthTillFail = new ArrayList<>();
            double meanLengthAllTraces = 0;
            double duration = 0;

            // Fitness is computed over the whole set. Each test is then executed again on its own
            // to get a per-trace verdict.
            FitnessData<Double> fitnessData = fitnessCalc.calcFitness(ta, testSet);

            for (TestCase<Double> test : testSet) {
                ImmutableTriple<FitnessCalculator.Verdict, Integer, Integer> resultForTest = fitnessCalc.getTestExecutor().execute(ta, test);

                // Means are built incrementally by dividing each term by the set size. For lengths
                // 4, 5 and 6, the mean is 4/3 + 5/3 + 6/3 = 5.
                meanLengthAllTraces += (double) test.length() / (double) totalNrTraces;
                // Duration is the time component of a trace's last step, so each test case needs
                // at least one step.
                duration += test.get(test.length() - 1).getLeft() / totalNrTraces;

                if (resultForTest.left.equals(FitnessCalculator.Verdict.Pass)) {
                    correctTraces++;
                    continue;
                }

                // For traces that do not pass, the middle value of the execution result is
                // recorded.
                lengthTillFail.add(resultForTest.middle);
            }

            return new TraceSetResults(totalNrTraces, correctTraces, lengthTillFail, meanLengthAllTraces,
                    fitnessData.getActualFitness(), duration);
        }
    }

    /**
     * Base directory for run stats log files.
     */
    private String logPath = null;

    /**
     * @param logPath base directory for run stats log files
     */
    public Evaluator(String logPath) {
        this.logPath = logPath;
    }

    /**
	 * Executes multiple evaluations (one for each number in <code>intervalList</code>)
     * by passing repetitions and evaluatationData to {@link #performEvaluation(EvaluationData, String, int, int)},
     * starting with repetition index 1.
	 *
	 * @param evalData Evaluation data used for all the intervals.
	 * @param statFileName Basename of logFiles where stats of run are stored.
     * @param repetitions maximum count of evaluations that should be averaged
     * @return The resulting average {@link FitnessDataAverage} for all intervals, keyed by interval size.
	 * @throws InterruptedException if the learning process is interrupted
	 */
	public ConcurrentMap<Integer, FitnessDataAverage> performEvaluation(EvaluationData evalData, String statFileName, int repetitions) throws InterruptedException {
        return performEvaluation(evalData, statFileName, 1, repetitions);
    }

    /**
     * Executes multiple evaluations (one for each number in <code>intervalList</code>).
     * Each interval size is executed in an extra {@link Thread} such that multiple intervals
     * can be processed in parallel. The resulting {@link FitnessDataAverage} for each interval are then merged to
     * one {@link ConcurrentMap} and returned.
     *
     * @param evalData Evaluation data used for all the intervals.
     * @param statFileName Basename of logFiles where stats of run are stored.
     * @param start counter of repetition index
     * @param repetitions index of the last repetition; runs start to repetitions are averaged
     * @return The resulting average {@link FitnessDataAverage} for all intervals, keyed by interval size.
     * @throws InterruptedException if the learning process is interrupted
     */
    public ConcurrentMap<Integer, FitnessDataAverage> performEvaluation(EvaluationData evalData, String statFileName, int start, int repetitions) throws InterruptedException {
		// Shared by all interval threads, which put into it concurrently.
		ConcurrentMap<Integer, FitnessDataAverage> fitnessHistory = new ConcurrentHashMap<>();
		List<Thread> evalThreads = new ArrayList<>();

		// create an evaluation thread for each requested interval
		for (int size : evalData.getIntervalList()) {
			// Each interval gets its own copy, so the per-interval settings below do not leak into
			// other threads.
			EvaluationData evalDataCopy = evalData.copy();

			// adapt number of test case additions per iteration for active learning
			if (evalDataCopy.getApplicationParameters().getActiveParams() != null) {
				// Integer division. With 1000 max generations and 100 per round this gives 10
				// iterations, 9.0 after the 0.9 factor. For size 50, that allows ceil(50/9) = 6
				// added tests per iteration, and a prefer-input probability of 0.9 drops by 0.1
				// each iteration.
				int maxIterations = evalDataCopy.getApplicationParameters().getActiveParams().getMaxGenerations()
						/ evalDataCopy.getApplicationParameters().getGenProgParams().getMaxNrGen();
				// give some leeway..
				double reducedIterations = maxIterations * 0.9;
				int maxAddedTCOnIteration = (int) Math.ceil(size / reducedIterations);
				double reduceInputPreferation = evalDataCopy.getApplicationParameters().getActiveParams().getPreferInputProb() / reducedIterations;
				evalDataCopy.getApplicationParameters().getActiveParams().setReduceInputPreferation(reduceInputPreferation);
				evalDataCopy.getApplicationParameters().getActiveParams().setMaxAddedTests(maxAddedTCOnIteration);
				evalDataCopy.getApplicationParameters().getActiveParams().setMaxTestNr(size);
			} else {
				// In passive learning, the training set size is simply the number of tests.
				evalDataCopy.getApplicationParameters().getTestParams().setNrTests(size);
			}

			evalThreads.add(new EvalIntervalThread(statFileName, evalDataCopy, size, fitnessHistory, repetitions, start));
		}

		// start all threads
		for (Thread t : evalThreads) {
			// Threads are started only after all of them have been created and configured.
			t.start();
		}

		// wait for all threads to finish before returning result
		wait(evalThreads);

		// The map is complete here because the wait above returns only once no thread is alive.
		return fitnessHistory;
    }

    /**
     * Lets the main {@link Thread} wait for all other threads in the list.
     * @param evalThreads all active {@link Thread}s
     */
    public void wait(List<Thread> evalThreads) {
		// An overload distinct from Object.wait(). It polls isAlive repeatedly and returns once
		// every thread in the list has finished.
		boolean alive = false;

		do {
			alive = false;

			for (Thread t : evalThreads) {
				if (t.isAlive()) {
					alive = true;
					break;
				}
			}
		} while (alive);
	}
}
