/*
 * Learns a timed automaton for the CAS system with a single genetic programming run on a random
 * suite of 3000 tests, prints the wall-clock time of that run, and exports the best automaton to
 * DOT before and after simplification. main links a seeded driver with three delay hints, a random
 * automaton generator with up to 3 states and 2 clocks, a fitness calculator built on a test
 * executor, and a weighted mutator list into one GeneticProgrammer. It calls init before run.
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
import at.ixdavan.tdl.suls.cas.CAS;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Applies the genetic algorithm to a random test-suite.
 */
public class GeneticProgramCas {
    public static void main(String[] args) throws Exception {
        CAS cas = new CAS();

        List<Double> hints = new ArrayList<>();
        hints.add(2.0);
        hints.add(3.0);
        hints.add(27.0);
        // A single Random seeded with 1 is shared by the chooser, driver, generator and mutators,
        // so repeated runs match only if the calls happen in the same order.
        Random randSource = new Random(1);
        double testStopProb = 0.15;
        RandomTestDriver<Double> driver = new RandomTestDriver<>(cas,
                new HintBasedDoubleChooser(hints, randSource), randSource, testStopProb, true);

        int popSize = 1000;
        int addRandom = 0;
        int selSize = 100;
        int nrGen = 2000;
        // Above the largest delay hint, 27.0.
        int largestConstant = 33;
        double stopProbMutation = 0.1;
        int nrTests = 3000;
        int maxSelectionsWithoutChange = 20;
        int nrOfStates = 3;
        int maxNrClocks = 2;
        RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant, maxNrClocks,
                cas.alphabet(), randSource);

        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        fitnessCalc.setPassFitness(5.0 / testStopProb);
        fitnessCalc.setWrongDelayFitness(0.0);
        // Derived from the pass fitness instead of testStopProb: 5.0 / 0.15 ≈ 33.3, so this value
        // is ≈ 16.7.
        fitnessCalc.setNondetSomeFitness(fitnessCalc.getPassFitness() / 2.0);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        // The size penalty factor equals the full test depth weight, 0.125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight());

        // Both flags are true here.
        executor.setStopOnInputNonDet(true);
        executor.setStopOnOutputNonDet(true);

        // The same maxSelectionsWithoutChange value, 20, fills two constructor parameters.
        GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen,
                taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation,
                maxSelectionsWithoutChange, maxSelectionsWithoutChange);
        genProg.setSimplifyFrequency(10);
        genProg.setStoreHistory(false);

        genProg.setAdditionalRandom(addRandom);
        // Repeated mutators get several entries in genProg's list: 16 in total, with three
        // AddStateMutator and three RemoveTransitionMutator, two each of GuardMutator,
        // AddTransitionMutator and RemoveGuardMutator.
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

        genProg.init();

        // Only run is timed; init and the setup above fall outside the measured interval.
        long start = System.currentTimeMillis();
        genProg.run();
        long end = System.currentTimeMillis();
        System.out.println("Learning took " + (end - start) + " milliseconds.");

        DotExporter dotExp = new DotExporter();
        // The first export shows the automaton exactly as learned.
        dotExp.export(genProg.getBestTa().getActualIndividual(), "genetic_cas.dot");

        // simplify the learned automaton and export it again
        TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
        // The second export reads getBestTa again after simplify, so the files differ only by what
        // simplify changes on that object.
        simplifier.simplify(genProg.getBestTa().getActualIndividual());
        dotExp.export(genProg.getBestTa().getActualIndividual(), "genetic_cas_simplified.dot");

    }
}
