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
import at.ixdavan.tdl.suls.coffee_machine.CoffeeMachine;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeneticProgramCof {
    public static void main(String[] args) throws Exception {
        CoffeeMachine cof = new CoffeeMachine();
    
        // The real values are: 2 1 1 and have precision 1
        // We use the following "hints" assuming this a bit of a priori knowledge

        List<Double> hints = new ArrayList<Double>();
        
        // Only 3 and 2 are offered as hints. Both lie within largestConstant (5).
        hints.add(3.0);
        hints.add(2.0);
        
        // Create the driver
        Random randSource = new Random(1);
        double testStopProb = 0.15;
        RandomTestDriver<Double> td = new RandomTestDriver<>(cof,
                new HintBasedDoubleChooser(hints, randSource), randSource,
                testStopProb, true);

        // Parameters with comments should generally not be changed

        int popSize = 2000; // Size of the population
        
        // Number of previous populations from which the new population
        // is populated. Random individual are generated if this is > 0.
        // 1 is OK but the value should possibly lie even below this.
        int addRandom = 50;
        
        int selSize = 100; // Selected individuals from each generation
        
        // Number of generations. Should be high but for small hypothesis
        // too high numbers slow down learning.
        // The value here was based on experience with the algorithm.
        int nrGen = 500;
        
        // For reasons of efficiency, we do not consider every possible
        // constant a guard could have but only the largest constant.
        // Similarly, we choose to generate only those that are not strict
        // and only include in multiples of 1 to the largest constant.
        // This value was chose not to low to avoid that critical transition guards
        // cannot be constructed
        int largestConstant = 5; // Should not too high
        
        int nrTests = 100; // number of test cases. Do NOT increase this value (!!!)
        // As the learning algorithms chooses from a large number of test cases
        // during learning already
        
        // Used for once-off mutations. Determines how quickly building
        // blocks are broken
        double stopProbMutation = 0.5;
        
        // Number of selections without change in the fitness until optimisation or
        // failing modification of the population is triggerd. Not critical (!!).
        // If this value is too low it might negatively impact the quality
        // of the final hypothesis or speed (sometimes it can be beneficial
        // for the final hypothesis to make random changes).
        int maxSelectionsWithoutChange = 10;
        
        // assumption about the number of states in the reference automaton.
        // A larger value is sometimes needed if the real system cannot be
        // generated from a clique automaton.
        int nrStates = 3;
        
        // We know that only one clock is needed to generate the reference system
        int maxClocks = 1;
        
        // The generator gets 3 states, guard constants up to 5, 1 clock and the coffee machine
        // alphabet.
        RandomTAGenerator taGen = new RandomTAGenerator(nrStates,
                largestConstant, maxClocks, cof.alphabet(), randSource);
        
        TestCaseExecutor<Double> tsCof = new TestCaseExecutor<Double>(new DoubleTimeFunctions());
        
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<Double>(tsCof);
        
        // Very important: set the penalties.
        // See GeneticProgramCas

        fitnessCalc.setPassFitness(5/testStopProb);
        fitnessCalc.setWrongDelayFitness(0);
        
        // With 0.15, this is 2.5/0.15 ≈ 16.7, half of the pass fitness 5/0.15 ≈ 33.3.
        fitnessCalc.setNondetSomeFitness(2.5/testStopProb);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        
        // A quarter of the test depth weight: 0.125/4 = 0.03125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight()/4); // sometimes too big --> sometimes less then test depth

        tsCof.setStopOnInputNonDet(false);
        tsCof.setStopOnOutputNonDet(true);
        
        // maxSelectionsWithoutChange is passed for both threshold arguments.
        GeneticProgrammer<Double> gp = new GeneticProgrammer<Double>(popSize, selSize, nrGen,
                taGen, fitnessCalc, randSource,
                td, nrTests, stopProbMutation, maxSelectionsWithoutChange,
                maxSelectionsWithoutChange);
        
        gp.setSimplifyFrequency(20);
        gp.setAdditionalRandom(addRandom);
        
        // Mutation operators
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        // Each mutator is added exactly once here, eight entries in all.
        gp.addMutator(new AddTransitionMutator(taGen));
        gp.addMutator(new AddStateMutator(taGen));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveGuardMutator(randSource));
        gp.addMutator(new ChangeTargetMutator(randSource));
        gp.addMutator(new ChangeSourceMutator(randSource));
        gp.addMutator(new ResetMutator(randSource));

        gp.init();

        // Unlike the CAS example, no time is measured around run().
        gp.run();

        DotExporter dotExp = new DotExporter();
        // The unsimplified hypothesis is written first. Simplifying afterwards would otherwise
        // leave only the reduced form.
        dotExp.export(gp.getBestTa().getActualIndividual(), "genetic_cof.dot");

        TimedAutomataSimplifier tas = new TimedAutomataSimplifier(true);
        tas.simplify(gp.getBestTa().getActualIndividual());

        dotExp.export(gp.getBestTa().getActualIndividual(), "genetic_cof_simplified.dot");

    }
}
