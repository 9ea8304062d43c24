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
import at.ixdavan.tdl.suls.particle_counter.ParticleCounterLarge;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GeneticProgramParticleCounter {

    public static void main(String[] args) throws Exception {
        ParticleCounterLarge particleCounter = new ParticleCounterLarge();
        
        List<Double> hints = new ArrayList<Double>();
        
        // The single hint equals largestConstant (10), so chosen delays and guard constants cover
        // the same range.
        hints.add(10d);
        
        // Create the driver
        Random randSource = new Random(5);
        double testStopProb = 0.15;
        // This example seeds with 5, so its random sequence differs from the other examples that
        // use 1.
        RandomTestDriver<Double> td = new RandomTestDriver<>(particleCounter,
                new HintBasedDoubleChooser(hints, randSource), randSource,
                testStopProb, true);

        // Parameters with comments should generally not be changed

        int popSize = 500; // Size of the population
        
        // Number of previous populations from which the new population
        // is populated. Random individual are generated if this is > 0.
        // 1 is OK but the value should possibly be even lower.
        int addRandom = 0;
        
        int selSize = 50; // Selected individuals from each generation
        
        // Number of generations. Should be high but for small hypothesis
        // too high numbers slow down learning.
        // The value here was based on experience with the algorithm.
        int nrGen = 2000;
        
        // For reasons of efficiency, we do not consider every possible
        // constant a guard could have but only the largest constant.
        // Similarly, we choose to generate only those that are not strict
        // and only include in multiples of 1 to the largest constant.
        // This value was chose not to low to avoid that critical transition guards
        // cannot be constructed
        int largestConstant = 10; // Should be high
        
        int nrTests = 500; // number of test cases. Do NOT increase this value (!!!)
        // As the learning algorithms chooses from a large number of test cases
        // during learning already
        
        int nrStates = 2;

        // Used for once-off mutations. Determines how quickly building
        // blocks are broken
        double stopProbMutation = 0.33;
        
        // Number of selections without change in the fitness until optimisation or
        // failing modification of the population is triggerd. Not critical (!!).
        // If this value is too low it might negatively impact the quality
        // of the final hypothesis or speed (sometimes it can be beneficial
        // for the final hypothesis to make random changes).
        int maxSelectionsWithoutChange = 20;
        
        // The clock count is the literal 1, not a named variable.
        RandomTAGenerator taGen = new RandomTAGenerator(nrStates,
                largestConstant, 1, particleCounter.alphabet(), randSource);
        
        TestCaseExecutor<Double> tsParticleCounter = new TestCaseExecutor<Double>(new DoubleTimeFunctions());
        
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<Double>(tsParticleCounter);
        
        // With 0.15, pass fitness is 1/0.15 ≈ 6.67 and the nondeterminism fitness below is
        // 0.5/0.15 ≈ 3.33, keeping the same 2:1 ratio as the other examples.
        fitnessCalc.setPassFitness(1/testStopProb);
        fitnessCalc.setWrongDelayFitness(0);
        
        fitnessCalc.setNondetSomeFitness(0.5/testStopProb);
        fitnessCalc.setTestDepthWeight(0.125);
        fitnessCalc.setNrOutputsWeight(0.25);
        
        // 0.125/4 = 0.03125.
        fitnessCalc.setSizePenaltyFactor(fitnessCalc.getTestDepthWeight() / 4);
        
        // Both flags are true, so either kind of nondeterminism stops a test case.
        tsParticleCounter.setStopOnInputNonDet(true);
        tsParticleCounter.setStopOnOutputNonDet(true);
        
        // One value serves both threshold arguments, here 20.
        GeneticProgrammer<Double> gp = new GeneticProgrammer<Double>(popSize, selSize, nrGen,
                taGen, fitnessCalc, randSource,
                td, nrTests, stopProbMutation, maxSelectionsWithoutChange,
                maxSelectionsWithoutChange);
        
        // If the frequency is too high this negatively impacts the quality and efficiency
        // of the algorithm. For the beginning, it is better to use other optimisations
        // previous frequency were below 10
        gp.setSimplifyFrequency(10);
        gp.setAdditionalRandom(addRandom);
        
        // Mutation operators
        gp.addMutator(new GuardMutator(randSource, largestConstant, taGen));
        gp.addMutator(new AddTransitionMutator(taGen));
        gp.addMutator(new SplitTransition(taGen, randSource));
        gp.addMutator(new AddStateMutator(taGen));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveTransitionMutator(randSource));
        // RemoveTransitionMutator is added three times in an 11-entry list.
        gp.addMutator(new RemoveTransitionMutator(randSource));
        gp.addMutator(new RemoveGuardMutator(randSource));
        gp.addMutator(new ChangeTargetMutator(randSource));
        gp.addMutator(new ChangeSourceMutator(randSource));
        gp.addMutator(new ResetMutator(randSource));

        gp.init();
        // This is set after init() and before run(). It is the only example that sets a crossover
        // probability.
        gp.setCrossOverProbability(0.1);

        gp.run();
        
        DotExporter dotExp = new DotExporter();
        // The raw hypothesis is exported before simplification changes the same object.
        dotExp.export(gp.getBestTa().getActualIndividual(), "particle_counter_ta.dot");

        // Unlike the other examples, this uses the no-argument constructor.
        TimedAutomataSimplifier tas = new TimedAutomataSimplifier();
        tas.simplify(gp.getBestTa().getActualIndividual());
        
         
        dotExp.export(gp.getBestTa().getActualIndividual(), "particle_counter_ta_simplified.dot");

    }

}
