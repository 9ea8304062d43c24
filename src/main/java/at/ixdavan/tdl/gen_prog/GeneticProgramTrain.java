/*
 * Learns a timed automaton for the Train system by genetic programming and writes the best result
 * as DOT files. A random test driver runs the train, a random automaton generator uses its
 * alphabet, and both feed a GeneticProgrammer that scores candidates through a FitnessCalculator
 * built on a TestCaseExecutor and changes them with the registered mutators. All settings and
 * mutators are applied before init, and init comes before run.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.suls.train.Train;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeneticProgramTrain {

	public static void main(String[] args) throws Exception {
		Train train = new Train();
		
		List<Double> hints = new ArrayList<>();
		hints.add(15.0);
		// One Random seeded with 1 is shared by the driver, the generator, the mutators and the
		// programmer, so they all draw from a single stream and adding or reordering a consumer
		// shifts every later draw.
		Random randSource = new Random(1);
		// Reused in the fitness setup below, so changing it rescales those rewards too.
		double testStopProb = 0.15;
		RandomTestDriver<Double> driver = new RandomTestDriver<>(train, new HintBasedDoubleChooser(hints, randSource), randSource, testStopProb, true);
		
		int popSize = 400;
		int addRandom=0;
		int selSize = 100;
		int nrGen = 300;
		int largestConstant=15;
		double stopProbMutation=0.33;
		int nrTests=500;
		int maxSelectionsWithoutChange=20;
		// Generated automata pick between 2 and nrOfStates locations, so this must be at least 2;
		// with 2 every initial automaton has exactly two.
		int nrOfStates = 2;
		int maxNrClocks = 1;
		RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant, maxNrClocks, train.alphabet(), randSource);
		TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
		FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
		
		// Rewards are divided by the test stop probability: 5/0.15 ≈ 33.3 for a pass and 2.5/0.15
		// ≈ 16.7 for the nondeterministic case.
		fitnessCalc.setPassFitness(5./testStopProb);
		fitnessCalc.setWrongDelayFitness(0);
		fitnessCalc.setNondetSomeFitness(2.5/testStopProb);
		 
		fitnessCalc.setTestDepthWeight(1./8.);
		fitnessCalc.setNrOutputsWeight(1./4.);
		// A quarter of the test depth weight: (1/8)/4 = 0.03125.
		fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight()/4.);
		
		executor.setStopOnInputNonDet(false);
		executor.setStopOnOutputNonDet(true);

		GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen, taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation, maxSelectionsWithoutChange, maxSelectionsWithoutChange);
		genProg.setSimplifyFrequency(10);
		genProg.setStoreHistory(false);
		genProg.setAdditionalRandom(addRandom);
		
		// Some mutator kinds are registered as two separate instances, while the last three appear
		// once.
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new AddTransitionMutator(taGen));
		genProg.addMutator(new AddTransitionMutator(taGen));
		genProg.addMutator(new SplitTransition(taGen, randSource));
		genProg.addMutator(new AddStateMutator(taGen));
		genProg.addMutator(new AddStateMutator(taGen));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		
		genProg.addMutator(new ChangeTargetMutator(randSource));
		genProg.addMutator(new ChangeSourceMutator(randSource));
		genProg.addMutator(new ResetMutator(randSource));
		
		genProg.init();
		
		long start = System.currentTimeMillis();
		genProg.run();
		long end = System.currentTimeMillis();
		System.out.println("Learning took " + (end-start)+" milliseconds.");
		
		DotExporter dotExp = new DotExporter();
		// The best automaton is exported before simplify is called on it, and the second export
		// reads it again afterwards.
		dotExp.export(genProg.getBestTa().getActualIndividual(), "genetic_train.dot");
		
		TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
		simplifier.simplify(genProg.getBestTa().getActualIndividual());
		
		dotExp.export(genProg.getBestTa().getActualIndividual(), "genetic_train_simplified.dot");
	}
}
