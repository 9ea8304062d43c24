/*
 * Learns a timed automaton by genetic programming, using tests run against a known random
 * automaton. The target is imported from an UPPAAL XML file and exported as DOT before and after
 * simplification. It is then wrapped as the system under learning, and a random test driver draws
 * delays from a hint list. A fitness calculator and a set of mutators configure the
 * GeneticProgrammer, which is initialised and run. The best individual is then exported as DOT
 * twice, before and after simplifying it. A single seeded Random feeds the chooser, driver,
 * generator and mutators, so a run repeats exactly only if the order of random draws stays the
 * same.
 */
package at.ixdavan.tdl.gen_prog.eval.random_automata;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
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
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActiveGeneticProgramRandomAutomata {
    public static void main(String[] args) throws Exception {
        String modelName = "loc_10_clock_1_trans_12_in_out_4_cmax_15_1";


        // The path is resolved against the working directory.
        UppaalImporter importer = new UppaalImporter("src/main/resources/random_automata/loc10_2/" + modelName + ".xml");
        TimedAutomaton ta = importer.parse();
        DotExporter dotExp = new DotExporter();

        TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
        dotExp.export(ta, modelName + "_random.dot");
        // simplify is called for its effect on ta, since its result is not used. The SUL below is
        // therefore built from the simplified model.
        simplifier.simplify(ta);
        dotExp.export(ta, modelName + "_random_simple.dot");


        TimedAutomatonSUL sul = new TimedAutomatonSUL(ta);

        List<Double> hints = new ArrayList<>();

        hints.add(6.0);
        Random randSource = new Random(1);
        // Also scales the fitness rewards: pass fitness is 5.0/0.15 ≈ 33.3 and the
        // some-nondeterminism fitness is 2.5/0.15 ≈ 16.7.
        double testStopProb = 0.15;

        DelayChooser<Double> chooser = new HintBasedDoubleChooser(hints,randSource);

        RandomTestDriver<Double> driver = new RandomTestDriver<>(sul,chooser,randSource,testStopProb,true);


        int popSize = 2000;
        int addRandom = 0;
        int selSize = 500;
        int nrGen = 1000;
        // Handed to both the random generator and the GuardMutator.
        int largestConstant = 6;
        double stopProbMutation = 0.2;
        int nrTests = 10;
        int maxSelectionsWithoutChange = 20;

        // Generated individuals use 2 states and at most 1 clock.
        int nrOfStates = 2;
        int maxNrClocks = 1;


        RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant,maxNrClocks,sul.alphabet(),randSource);

        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        fitnessCalc.setPassFitness(5.0/testStopProb);
        fitnessCalc.setWrongDelayFitness(0.0);
        fitnessCalc.setNondetSomeFitness(2.5/testStopProb);

        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        // The size penalty equals the test depth weight, 0.125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight());
        // Input nondeterminism lets a test carry on; output nondeterminism stops it.
        executor.setStopOnInputNonDet(false);
        executor.setStopOnOutputNonDet(true);

        GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize,selSize,nrGen,taGen,fitnessCalc,randSource,driver,nrTests,stopProbMutation, maxSelectionsWithoutChange,maxSelectionsWithoutChange);
        genProg.setSimplifyFrequency(10);
        genProg.setStoreHistory(false);
        genProg.setAdditionalRandom(addRandom);

        genProg.addMutator(new GuardMutator(randSource,largestConstant,taGen));
        genProg.addMutator(new AddTransitionMutator(taGen));
        genProg.addMutator(new SplitTransition(taGen,randSource));
        genProg.addMutator(new AddStateMutator(taGen));

        genProg.addMutator(new RemoveTransitionMutator(randSource));
        genProg.addMutator(new RemoveGuardMutator(randSource));

        genProg.addMutator(new ChangeTargetMutator(randSource));
        genProg.addMutator(new ChangeSourceMutator(randSource));

        genProg.addMutator(new ResetMutator(randSource));

        genProg.setDebug(false);

        // init must come after every mutator is added and before run.
        genProg.init();

        genProg.run();


        int maxTestNr = 2000;
        int maxTestCaseLength = 10;
        int maxAddedTests = 5;
        double preferInputProb = 0.7;
        double reduceInputPreferation = 0.9;
        int tries = 2000;
        int run_counter = 0;

        // Simplifying changes the best individual itself, so the second export shows the
        // simplified form.
        dotExp = new DotExporter();
        dotExp.export(genProg.getBestTa().getActualIndividual(), "active_genetic_" + modelName + "_random.dot");
        simplifier.simplify(genProg.getBestTa().getActualIndividual());
        dotExp.export(genProg.getBestTa().getActualIndividual(), "active_genetic_" + modelName + "_random_simple.dot");
    }
}
