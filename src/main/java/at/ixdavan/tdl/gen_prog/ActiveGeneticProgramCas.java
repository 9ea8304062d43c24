/*
 * Runs the genetic programming search for a timed automaton of the CAS system and exports the
 * fittest automaton as DOT before and after simplification. A `Random` seeded with 1 feeds the
 * chooser, the driver, the generator and the mutators, so repeated runs match while the draw order
 * stays the same. The plain `TestCaseExecutor` scores candidates and keeps going on input
 * nondeterminism. The programmer starts with `init`, stores no history, and evolves the population
 * with 18 mutator entries.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.driver.DelayChooser;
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
import at.ixdavan.tdl.suls.cas.CAS;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActiveGeneticProgramCas {
	public static void main(String[] args) throws Exception {
		CAS cas = new CAS();
		
		// Unscaled delay hints of 2, 3 and 27 time units for the hint-based chooser.
		List<Double> hints = new ArrayList<Double>();
		hints.add(2.0);
		hints.add(3.0);
		hints.add(27.0);
		
		Random randSource = new Random(1);
		double testStopProb = 0.15;
		
		DelayChooser<Double> chooser = new HintBasedDoubleChooser(hints, randSource);
		RandomTestDriver<Double> driver = new RandomTestDriver<Double>(cas, chooser, randSource, testStopProb, true);
		
		int popSize = 2000;
		int addRandom = 0;
		int selSize = 200;
		int nrGen = 1500;
		// The same 33 goes to the generator and to each `GuardMutator`.
		int largestConstant = 33;
		double stopProbMutation = 0.33;
		int nrTests = 15;
		int maxSelectionsWithoutChange = 10;
		
		int nrOfStates = 20;
		// Passed as the generator's clock count, so one clock is used.
		int maxNrClocks = 1;
		
		RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant, maxNrClocks, cas.alphabet(), randSource);
		
		TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
		
		FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
		
		// A pass scores 5 / 0.15 ≈ 33.3 and some nondeterminism 2.5 / 0.15 ≈ 16.7, which keeps the
		// one-half ratio at five times the scale of a 1 / 0.15 setting.
		fitnessCalc.setPassFitness(5 / testStopProb); 
		fitnessCalc.setWrongDelayFitness(0.0);
		fitnessCalc.setNondetSomeFitness(2.5 / testStopProb);
		
		fitnessCalc.setTestDepthWeight(0.125);
		fitnessCalc.setNrOutputsWeight(0.25);
		// The size penalty equals the test depth weight, 0.125.
		fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight());
		
		// Input nondeterminism lets execution continue here, while output nondeterminism stops it.
		executor.setStopOnInputNonDet(false);
		executor.setStopOnOutputNonDet(true);
		
		// Population 2000, selection 200, 1500 generations and 15 tests;
		// `maxSelectionsWithoutChange` (10) fills two consecutive argument slots, followed by 0.2.
		GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen, taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation, maxSelectionsWithoutChange, maxSelectionsWithoutChange, 0.2);
		genProg.setSimplifyFrequency(10);
		genProg.setStoreHistory(false);
		genProg.setAdditionalRandom(addRandom);
		
		// Of the 18 entries, `GuardMutator` takes 4, `AddStateMutator` and
		// `RemoveTransitionMutator` 3 each, `AddTransitionMutator` and `RemoveGuardMutator` 2
		// each, and the other types one each.
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new AddTransitionMutator(taGen));
		genProg.addMutator(new AddTransitionMutator(taGen));
		genProg.addMutator(new SplitTransition(taGen, randSource));
		genProg.addMutator(new AddStateMutator(taGen));
		genProg.addMutator(new AddStateMutator(taGen));
		genProg.addMutator(new AddStateMutator(taGen));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		genProg.addMutator(new ChangeTargetMutator(randSource));
		genProg.addMutator(new ChangeSourceMutator(randSource));
		genProg.addMutator(new ResetMutator(randSource));
		
		genProg.setDebug(false);
		// Initialisation is called after every setting and mutator is registered and before `run`.
		genProg.init();
		
		genProg.run();
		
		int maxTestNr = 2000;
		int maxTestCaseLength = 20;
		int maxAddedTests = 5;
		double preferInputProb = 0.80;
		double reduceInputPreferation = 0.7;
		int tries = 1000;
		
		int run_counter = 0;
		
		DotExporter dotExp = new DotExporter();
		// The unsimplified automaton is exported before `simplify` is applied to that same object.
		dotExp.export(genProg.getBestTa().getActualIndividual(), "active_genetic_cas.dot");
		
		// The simplifier is built with its flag set to true, and the next export reads the same
		// automaton after `simplify` has been applied to it.
		TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
		simplifier.simplify(genProg.getBestTa().getActualIndividual());
		dotExp.export(genProg.getBestTa().getActualIndividual(), "active_genetic_cas_simplified.dot");
	}
}
