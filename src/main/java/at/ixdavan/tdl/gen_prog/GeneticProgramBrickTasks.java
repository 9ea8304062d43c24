/*
 * Learns a timed automaton for the brick-sorter task system with a single genetic programming run
 * on a random test suite of 500 tests. It then writes the best automaton to a DOT file before and
 * after simplification. main wires a seeded random test driver, a random automaton generator, a
 * fitness calculator built on a test executor, and a weighted list of mutators into one
 * GeneticProgrammer. It calls init before run.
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
import at.ixdavan.tdl.suls.brick_sorter.BrickSorterOnlyTasks;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Applies the genetic algorithm to a random test-suite.
 */
public class GeneticProgramBrickTasks {
    public static void main(String[] args) throws Exception {
        BrickSorterOnlyTasks brickTasks = new BrickSorterOnlyTasks();

        List<Double> hints = new ArrayList<>();
        hints.add(90.0);
        // Seed 1 and a single shared Random make the whole run repeatable as long as the calls
        // happen in the same order.
        Random randSource = new Random(1);
        double testStopProb = 0.33;
        RandomTestDriver<Double> driver =
                new RandomTestDriver<>(brickTasks, new HintBasedDoubleChooser(hints, randSource), randSource, testStopProb, true);

        int popSize = 400;
        int addRandom = 0;
        int selSize = 50;
        int nrGen = 300;
        // Equal to the single delay hint of 90.0.
        int largestConstant = 90;
        double stopProbMutation = 0.1;
        int nrTests = 500;
        int maxSelectionsWithoutChange = 5;
        int nrOfStates = 2;
        int maxNrClocks = 1;
        RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant, maxNrClocks,
                brickTasks.alphabet(), randSource);
        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        // With testStopProb 0.33, pass fitness is 5.0 / 0.33 ≈ 15.2 and the value set two lines
        // below is 2.5 / 0.33 ≈ 7.6.
        fitnessCalc.setPassFitness(5.0 / testStopProb);
        fitnessCalc.setWrongDelayFitness(0.0);
        fitnessCalc.setNondetSomeFitness(2.5 / testStopProb);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        // 0.125 / 4 gives a size penalty factor of 0.03125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight() / 4);

        executor.setStopOnInputNonDet(false);
        executor.setStopOnOutputNonDet(true);

        // The same maxSelectionsWithoutChange value, 5, fills two constructor parameters.
        GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize, selSize, nrGen,
                taGen, fitnessCalc, randSource, driver, nrTests, stopProbMutation,
                maxSelectionsWithoutChange, maxSelectionsWithoutChange);
        genProg.setSimplifyFrequency(10);
        genProg.setStoreHistory(false);

        genProg.setAdditionalRandom(addRandom);
        // Adding a mutator repeatedly gives it several entries in genProg's list: 15 in total,
        // four of them GuardMutator and two each of AddTransition, RemoveTransition and
        // RemoveGuard.
        genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        genProg.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        genProg.addMutator(new AddTransitionMutator(taGen));
        genProg.addMutator(new AddTransitionMutator(taGen));
        genProg.addMutator(new SplitTransition(taGen, randSource));
        genProg.addMutator(new AddStateMutator(taGen));
        genProg.addMutator(new RemoveTransitionMutator(randSource));
        genProg.addMutator(new RemoveTransitionMutator(randSource));
        genProg.addMutator(new RemoveGuardMutator(randSource));
        genProg.addMutator(new RemoveGuardMutator(randSource));
        genProg.addMutator(new ChangeTargetMutator(randSource));
        genProg.addMutator(new ChangeSourceMutator(randSource));
        genProg.addMutator(new ResetMutator(randSource));

        genProg.init();
        genProg.run();

        DotExporter dotExp = new DotExporter();
        // The first file holds the best automaton as learned, before any simplification.
        dotExp.export(genProg.getBestTa().getActualIndividual(), "genetic_brick_tasks.dot");

        // simplify the learned automaton and export it again
        TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
        // The second export reads the automaton again through getBestTa after simplify, so the two
        // files differ only by what simplify changes on that object.
        simplifier.simplify(genProg.getBestTa().getActualIndividual());
        dotExp.export(genProg.getBestTa().getActualIndividual(), "genetic_brick_tasks_simple.dot");

    }
}
