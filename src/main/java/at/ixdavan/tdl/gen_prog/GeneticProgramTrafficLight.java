package at.ixdavan.tdl.gen_prog;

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
import at.ixdavan.tdl.suls.traffic_light.TrafficLightTestDriver;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.IntegerTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Runs a genetic program on a model of traffic lights.
 */
public class GeneticProgramTrafficLight {

	public static void main(String[] args) throws Exception {
		// This value bounds the guard constants and is also added as a hint, so changing it
		// affects both.
		int largestConstant = 120;

		// Create the driver

		Random randSource = new Random(1);
		// With 0.05, pass fitness is 5/0.05 = 100 and the nondeterminism fitness is 2.5/0.05 = 50.
		double testStopProb = 0.05;

		List<Integer> hints = new ArrayList<Integer>();

		// Hints

		hints.add(15);
		hints.add(50);
		hints.add(88);
		hints.add(5);
		// The largest guard constant is also offered as a delay hint.
		hints.add(largestConstant);

		// The relative path is resolved against the working directory at launch.
		String pathToSumoFiles = "../../case_studies/traffic_lights/nlv";
		TrafficLightTestDriver tlTd = new TrafficLightTestDriver(randSource, testStopProb, hints, pathToSumoFiles);

		// Parameters with comments should generally not be changed

		int popSize = 1000; // Size of the population

		// Number of previous populations from which the new population
		// is populated. Random individual are generated if this is > 0.
		// 1 is OK but the value should possibly be even lower.
		int addRandom = 0;

		int selSize = 100; // Selected individuals from each generation

		// Number of generations. Should be high but for small hypothesis
		// too high numbers slow down learning.
		// The value here was based on experience with the algorithm.
		int nrGen = 2000;

		int nrTests = 700; // number of test cases. Do NOT increase this value (!!!)
		// As the learning algorithms chooses from a large number of test cases
		// during learning already.

		// Used for once-off mutations. Determines how quickly building
		// blocks are broken
		double stopProbMutation = 0.01;

		// Number of selections without change in the fitness until optimisation or
		// failing modification of the population is triggerd. Not critical (!!).
		// If this value is too low it might negatively impact the quality
		// of the final hypothesis or speed (sometimes it can be beneficial
		// for the final hypothesis to make random changes).
		int maxSelectionsWithoutChange = 5;

		int nrOfStates = 5;
		int maxNrClocks = 2;

		// The generator gets 5 states, guard constants up to 120 and at most 2 clocks.
		RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant, maxNrClocks, tlTd.alphabet(),
				randSource);

		// For TA learning, we don't have any such constraints on clocks. However,
		// most of the time the assumption that only non-strict transition can occur
		// holds

		taGen.setOnlyNonStrict(true);

		// Integer time functions match the Integer type parameter shared by the hints, executor,
		// fitness calculator and genetic programmer.
		TestCaseExecutor<Integer> tsTrafficLight = new TestCaseExecutor<Integer>(new IntegerTimeFunctions());

		FitnessCalculator<Integer> fitnessCalc = new FitnessCalculator<Integer>(tsTrafficLight);

		// Important: set the penalties. See GeneticProgramCas

		fitnessCalc.setPassFitness(5 / testStopProb);
		fitnessCalc.setWrongDelayFitness(0);

		fitnessCalc.setNondetSomeFitness(2.5 / testStopProb);
		fitnessCalc.setTestDepthWeight(0.125);
		fitnessCalc.setNrOutputsWeight(1); // We are really interested in the outputs here
		// This is a fixed value rather than one derived from the test depth weight. 2.5 is 20
		// times 0.125.
		fitnessCalc.setSizePenaltyFactor(2.5); // Not sure if this is good

		tsTrafficLight.setStopOnInputNonDet(false);
		tsTrafficLight.setStopOnOutputNonDet(true);

		GeneticProgrammer<Integer> gp = new GeneticProgrammer<Integer>(popSize, selSize, nrGen, taGen, fitnessCalc,
				randSource, tlTd, nrTests, stopProbMutation, maxSelectionsWithoutChange, maxSelectionsWithoutChange);

		gp.setSimplifyFrequency(-1);
		gp.setStoreHistory(false);
		gp.setAdditionalRandom(addRandom);

		// Mutation operators
		gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		// GuardMutator is added four times in a 17-entry list.
		gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
		gp.addMutator(new AddTransitionMutator(taGen));
		gp.addMutator(new AddTransitionMutator(taGen));
		gp.addMutator(new SplitTransition(taGen, randSource));
		gp.addMutator(new AddStateMutator(taGen));
		gp.addMutator(new AddStateMutator(taGen));
		gp.addMutator(new RemoveTransitionMutator(randSource));
		gp.addMutator(new RemoveTransitionMutator(randSource));
		gp.addMutator(new RemoveTransitionMutator(randSource));
		gp.addMutator(new RemoveGuardMutator(randSource));
		gp.addMutator(new RemoveGuardMutator(randSource));
		gp.addMutator(new ChangeTargetMutator(randSource));
		gp.addMutator(new ChangeSourceMutator(randSource));
		gp.addMutator(new ResetMutator(randSource));

		// This call comes after the setStopOnOutputNonDet(true) above. If getTestExecutor returns
		// tsTrafficLight, false is the setting in effect when run() starts.
		fitnessCalc.getTestExecutor().setStopOnOutputNonDet(false);

		gp.init();
		gp.run();

		DotExporter dotExp = new DotExporter();
		// The raw hypothesis is exported before the simplifier alters it.
		dotExp.export(gp.getBestTa().getActualIndividual(), "genetic_traffic_light.dot");

		TimedAutomataSimplifier tas = new TimedAutomataSimplifier(true);
		tas.simplify(gp.getBestTa().getActualIndividual());

		dotExp.export(gp.getBestTa().getActualIndividual(), "genetic_traffic_light_simplified.dot");
	}

}
