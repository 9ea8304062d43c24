/*
 * Learns a timed automaton by genetic programming, using tests run against a known random
 * automaton. The target is imported from an UPPAAL XML file, exported as DOT before and after
 * simplification, and wrapped as the system under learning. A random test driver draws delays
 * around a single hint of 25.0. The genetic programmer is built with a fitness calculator, three
 * elite individuals and ten mutators, then initialised, given a crossover probability and run. The
 * wall-clock time of the run is printed, and the best individual is exported before and after
 * simplification under the models directory.
 */
package at.ixdavan.tdl.gen_prog.eval.random_automata;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddGuardConstraintMutator;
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

public class GeneticProgramRandomAutomata {
    public static void main(String[] args) throws Exception {
        String modelName = "loc_10_clock_1_trans_12_in_out_4_cmax_15_3";

        UppaalImporter importer = new UppaalImporter("src/main/resources/random_automata/loc10_2/" + modelName + ".xml");
        TimedAutomaton ta = importer.parse();
        DotExporter dotExp = new DotExporter();

        TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
        dotExp.export(ta, modelName + "_random.dot");
        // simplify is called for its effect on ta, since its result is not used. Tests therefore
        // run against the simplified model.
        simplifier.simplify(ta);
        dotExp.export(ta, modelName + "_random_simple.dot");


        TimedAutomatonSUL sul = new TimedAutomatonSUL(ta);

        List<Double> hints = new ArrayList<>();

        hints.add(25.0);
        // One seeded Random is shared by every random component, so results repeat only while the
        // order of draws stays the same.
        Random randSource = new Random(1);
        double testStopProb = 0.15;

        RandomTestDriver<Double> driver = new RandomTestDriver<>(sul,new HintBasedDoubleChooser(hints,randSource),randSource,testStopProb,true);


        int popSize = 1200;
        int addRandom = 0;
        int selSize = 100;
        int nrGen = 200;
        // Used both by the random generator and as the GuardMutator's upper constant.
        int largestConstant = 28;
        double stopProbMutation = 0.33;
        int nrTests = 4000;
        int maxSelectionsWithoutChange = 20;

        int nrOfStates = 2;
        int maxNrClocks = 1;


        RandomTAGenerator taGen = new RandomTAGenerator(nrOfStates, largestConstant,maxNrClocks,sul.alphabet(),randSource);

        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        // With a stop probability of 0.15, pass fitness is about 33.3 and the some-nondeterminism
        // fitness about 16.7.
        fitnessCalc.setPassFitness(5.0/testStopProb);
        fitnessCalc.setWrongDelayFitness(0.0);
        fitnessCalc.setNondetSomeFitness(2.5/testStopProb);
        fitnessCalc.setTestDepthWeight(0.5);
        fitnessCalc.setNrOutputsWeight(1.0);
        // The size penalty is 0.5 / 8 = 0.0625.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight() / 8);
        // Unlike the active variant, a test here also stops on input nondeterminism.
        executor.setStopOnInputNonDet(true);
        executor.setStopOnOutputNonDet(true);

        int nElit = 3;
        GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(popSize,selSize,nrGen,taGen,fitnessCalc,randSource,driver,nrTests,stopProbMutation, maxSelectionsWithoutChange,nElit);
        genProg.setSimplifyFrequency(10);
        genProg.setStoreHistory(false);
        genProg.setAdditionalRandom(addRandom);

        genProg.addMutator(new AddGuardConstraintMutator(randSource,taGen));

        genProg.addMutator(new GuardMutator(randSource,largestConstant,taGen));
        genProg.addMutator(new AddTransitionMutator(taGen));
        genProg.addMutator(new SplitTransition(taGen,randSource));
        genProg.addMutator(new AddStateMutator(taGen));

        genProg.addMutator(new RemoveTransitionMutator(randSource));
        genProg.addMutator(new RemoveGuardMutator(randSource));

        genProg.addMutator(new ChangeTargetMutator(randSource));
        genProg.addMutator(new ChangeSourceMutator(randSource));
        genProg.addMutator(new ResetMutator(randSource));

        genProg.init();

        // Set after init but before run, so it applies to every generation of the run.
        genProg.setCrossOverProbability(0.01);

        // The timing covers only run, not the setup or init.
        long start = System.currentTimeMillis();
        genProg.run();
        long end = System.currentTimeMillis();

        System.out.println("Learning took " + (end - start) + " milliseconds.");

        dotExp.export(genProg.getBestTa().getActualIndividual(), "models/genetic_" + modelName + "_random.dot");
        // Simplifying changes the best individual in place, so the second export shows its
        // simplified form.
        simplifier.simplify(genProg.getBestTa().getActualIndividual());
        dotExp.export(genProg.getBestTa().getActualIndividual(), "models/genetic_" + modelName + "_random_simple.dot");
    }
}
