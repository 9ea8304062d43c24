/*
 * Learns a timed automaton for the brick sorter by genetic programming and writes the fittest one
 * to DOT files. One `Random` seeded with 3 is shared by the delay chooser, the random test driver,
 * the automaton generator and every mutator that takes one. Because they all draw from the same
 * sequence, a run repeats only while they draw in the same order. A fitness calculator scores
 * candidates through a breadth-first test-case executor, and the programmer evolves the population
 * with the registered mutators. The best automaton is then exported before and after
 * simplification.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.fitness.BFSTestCaseExecutor;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.ITestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddGuardConstraintMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SinkStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.suls.brick_sorter.BrickSorter;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActiveGeneticProgramBrickSorter {
	public static void main(String[] args) throws Exception {
		// Scales the system's timing, and the hints and the largest guard constant below are
		// multiplied by the same factor so they stay in the brick sorter's units.
		double timeMultiplier = 1.0 / 3;
		
		BrickSorter brickSorter = new BrickSorter(timeMultiplier);
		
		// Delay hints for the chooser: 24 and 3 scaled by one third give 8.0 and 1.0.
		List<Double> hints = new ArrayList<Double>();
		hints.add(24.0 * timeMultiplier);
		hints.add(3.0 * timeMultiplier);
		
		Random randSource = new Random(3);
		double testStopProb = 0.15;
		
		
		DelayChooser<Double> chooser = new HintBasedDoubleChooser(hints, randSource);
		RandomTestDriver<Double> driver = new RandomTestDriver<Double>(brickSorter, chooser, randSource, testStopProb, true);
		
		int popSize = 2000;
		int addRandom = 0;
		int selSize = 100;
		int nrGen = 250;
		// 36 times one third is 12, and the int cast truncates toward zero, so 12 goes to the
		// generator and to each `GuardMutator`.
		int largestConstant = (int) (36.0 * timeMultiplier);
		int nrTests = 5;
		int nrStates = 10;
		double stopProbMutation = 0.33;
		int maxSelectionsWithoutChange = 20;
		int nrClocks = 3;
		
		// Receives the state count, largest constant, clock count and the brick sorter's alphabet;
		// the same generator is also handed to several mutators below.
		RandomTAGenerator taGen = new RandomTAGenerator(nrStates, largestConstant, nrClocks, brickSorter.alphabet(), randSource);
		
		ITestCaseExecutor<Double> executor = new BFSTestCaseExecutor<>(new DoubleTimeFunctions());
		
		FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
		
		// A pass scores 1 / 0.15 ≈ 6.67, some nondeterminism half of that (≈ 3.33), and a wrong
		// delay nothing, so these values move if `testStopProb` changes.
		fitnessCalc.setPassFitness(1 / testStopProb); 
		fitnessCalc.setWrongDelayFitness(0.0);
		fitnessCalc.setNondetSomeFitness(0.5 / testStopProb);
		
		fitnessCalc.setTestDepthWeight(0.125);
		fitnessCalc.setNrOutputsWeight(0.25);
		// The size penalty reuses the test depth weight of 0.125, so editing that weight changes
		// both.
		fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight());
		
		// Both flags are set on the same executor object that was given to the fitness calculator
		// above.
		executor.setStopOnInputNonDet(true);
		executor.setStopOnOutputNonDet(true);
			
		// Population 2000, selection 100, 250 generations, 5 tests, mutation stop probability 0.33
		// and 20 selections without change, followed by 1 and 0.1.
		GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen, taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation, maxSelectionsWithoutChange, 1, 0.1);
		genProg.setSimplifyFrequency(10);
		genProg.setAdditionalRandom(addRandom);
		
		// Each call adds one entry: of the 17 entries, `GuardMutator`, `RemoveTransitionMutator`
		// and `SinkStateMutator` appear three times each and every other type twice.
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new SplitTransition(taGen, randSource));
		genProg.addMutator(new SplitTransition(taGen, randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new AddGuardConstraintMutator(randSource, taGen));
		genProg.addMutator(new AddGuardConstraintMutator(randSource, taGen));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		genProg.addMutator(new ResetMutator(randSource));
		genProg.addMutator(new ResetMutator(randSource));
		genProg.addMutator(new SinkStateMutator(taGen));
		genProg.addMutator(new SinkStateMutator(taGen));
		genProg.addMutator(new SinkStateMutator(taGen));
		
		
		genProg.setDebug(false);
		// Initialisation is called after all settings and mutators are registered and before
		// `run`.
		genProg.restrictedTCInit();
		
		genProg.run();
		
		int maxTestNr = 2000;
		int maxTestCaseLength = 15;
		int maxAddedTests = 5;
		double preferInputProb = 0.90;
		double reduceInputPreferation = 0.7;
		int tries = 1000;
		
		int run_counter = 0;
		
		
		DotExporter dotExp = new DotExporter();
		// The raw best automaton is written first. `simplify` is then applied to that same object
		// with its return value ignored, and the second export reads the object again afterwards.
		dotExp.export(genProg.getBestTa().getActualIndividual(), "active_brick_sorter_ta.dot");
		
		TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier();
		simplifier.simplify(genProg.getBestTa().getActualIndividual());
		dotExp.export(genProg.getBestTa().getActualIndividual(), "active_brick_sorter_ta_simplified.dot");
	}
}
