/*
 * Learns a timed automaton for the small particle counter through a genetic programming search and
 * exports the fittest automaton as DOT before and after simplification. A `Random` seeded with 3
 * is shared by the hint-based chooser, the random test driver, the one-clock automaton generator
 * and the mutators, so results repeat only while the draw order stays the same. A
 * `TestCaseExecutor` that stops on both kinds of nondeterminism drives the fitness calculator. The
 * programmer is set up with `restrictedTCInit` before it evolves the population with 12 mutator
 * entries.
 */
package at.ixdavan.tdl.gen_prog;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SinkStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.suls.particle_counter.ParticleCounterSmall;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActiveGeneticProgramParticleCounter {
	public static void main(String[] args) throws Exception {
		ParticleCounterSmall particleCounter = new ParticleCounterSmall();
		
		List<Double> hints = new ArrayList<Double>();
		// A single delay hint of 10, the same value as the largest guard constant below.
		hints.add(10.0);
		
		Random randSource = new Random(3);
		double testStopProb = 0.15;
		
		
		DelayChooser<Double> chooser = new HintBasedDoubleChooser(hints, randSource);
		RandomTestDriver<Double> driver = new RandomTestDriver<Double>(particleCounter, chooser, randSource, testStopProb, true);
		
		int popSize = 1000;
		int addRandom = 0;
		int selSize = 100;
		int nrGen = 2000;
		int largestConstant = 10;
		int nrTests = 1;
		int nrStates = 16;
		double stopProbMutation = 0.33;
		int maxSelectionsWithoutChange = 20;
		
		// 16 states, constant 10, the literal clock count 1 and the particle counter's alphabet.
		RandomTAGenerator taGen = new RandomTAGenerator(nrStates, largestConstant, 1, particleCounter.alphabet(), randSource);
		
		TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
		
		FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
		
		// A pass scores 1 / 0.15 ≈ 6.67 and some nondeterminism ≈ 3.33, while a wrong delay scores
		// 0.
		fitnessCalc.setPassFitness(1 / testStopProb); 
		fitnessCalc.setWrongDelayFitness(0.0);
		fitnessCalc.setNondetSomeFitness(0.5 / testStopProb);
		
		fitnessCalc.setTestDepthWeight(0.125);
		fitnessCalc.setNrOutputsWeight(0.25);
		// The size penalty is tied to the 0.125 test depth weight.
		fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight());
		
		// Both flags are set on the executor object already handed to the fitness calculator.
		executor.setStopOnInputNonDet(true);
		executor.setStopOnOutputNonDet(true);
		
		// Population 1000, selection 100, 2000 generations, one test, mutation stop probability
		// 0.33 and 20 selections without change, followed by 10 and 0.2.
		GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen, taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation, maxSelectionsWithoutChange, 10, 0.2);
		genProg.setSimplifyFrequency(10);
		genProg.setAdditionalRandom(addRandom);
		
		// Each call adds one entry: `RemoveTransitionMutator` is registered three times and each
		// of the other nine types once, giving 12 entries.
		genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		genProg.addMutator(new AddTransitionMutator(taGen));
		genProg.addMutator(new SplitTransition(taGen, randSource));
		genProg.addMutator(new AddStateMutator(taGen));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveTransitionMutator(randSource));
		genProg.addMutator(new RemoveGuardMutator(randSource));
		genProg.addMutator(new ChangeTargetMutator(randSource));
		genProg.addMutator(new ResetMutator(randSource));
		genProg.addMutator(new SplitStateMutator(randSource, taGen));
		genProg.addMutator(new SinkStateMutator(taGen));
		
		
		genProg.setDebug(false);
		// Initialisation follows all settings and mutators and precedes `run`.
		genProg.restrictedTCInit();
		
		genProg.run();
		
		int maxTestNr = 2000;
		int maxTestCaseLength = 20;
		int maxAddedTests = 5;
		double preferInputProb = 0.90;
		double reduceInputPreferation = 0.8;
		int tries = 1000;
		
		int run_counter = 0;
		
		
		DotExporter dotExp = new DotExporter();
		// The raw automaton is exported first, and the next export reads the same object after
		// `simplify` has been applied to it.
		dotExp.export(genProg.getBestTa().getActualIndividual(), "active_particle_counter_ta.dot");
		
		TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier();
		simplifier.simplify(genProg.getBestTa().getActualIndividual());
		dotExp.export(genProg.getBestTa().getActualIndividual(), "active_particle_counter_ta_simplified.dot");
	}
}
