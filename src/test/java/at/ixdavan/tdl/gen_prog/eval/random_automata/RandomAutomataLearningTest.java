package at.ixdavan.tdl.gen_prog.eval.random_automata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.RandomTestDriver;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.RandomTAGenerator;
import at.ixdavan.tdl.gen_prog.fitness.FitnessCalculator;
import at.ixdavan.tdl.gen_prog.fitness.TestCaseExecutor;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.util.automata.TimedAutomataSimplifier;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;
import at.ixdavan.tdl.util.data.DoubleTimeFunctions;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GeneticProgramRandomAutomata's job with a small search: the model is exported raw and
 * simplified, learned from tests on it, and the learned automaton exported.
 */
public class RandomAutomataLearningTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void importedModelIsExportedAndLearned() throws Exception {
        String model = "loc_10_clock_1_trans_12_in_out_4_cmax_15_3";
        TimedAutomaton ta = new UppaalImporter("src/main/resources/random_automata/loc10_2/" + model + ".xml").parse();
        DotExporter dotExp = new DotExporter();
        TimedAutomataSimplifier simplifier = new TimedAutomataSimplifier(true);
        // The raw export has to happen before simplify, because simplify works on this same
        // object, which is then exported and wrapped as the SUL.
        dotExp.export(ta, tmp.getRoot() + "/" + model + "_random.dot");
        simplifier.simplify(ta);
        dotExp.export(ta, tmp.getRoot() + "/" + model + "_random_simple.dot");

        TimedAutomatonSUL sul = new TimedAutomatonSUL(ta);
        Random randSource = new Random(1);
        // The chooser's only hint is 25.0, and it draws from the same Random as the driver.
        RandomTestDriver<Double> driver = new RandomTestDriver<>(sul,
                new HintBasedDoubleChooser(Arrays.asList(25.0), randSource), randSource, 0.15, true);
        RandomTAGenerator taGen = new RandomTAGenerator(2, 28, 1, sul.alphabet(), randSource);
        TestCaseExecutor<Double> executor = new TestCaseExecutor<>(new DoubleTimeFunctions());
        FitnessCalculator<Double> fitnessCalc = new FitnessCalculator<>(executor);
        // 5.0 / 0.15 is about 33.33 and 2.5 / 0.15 about 16.67, so a partly passing
        // nondeterministic test is worth half a pass.
        fitnessCalc.setPassFitness(5.0 / 0.15);
        fitnessCalc.setNondetSomeFitness(2.5 / 0.15);
        fitnessCalc.setTestDepthWeight(0.5);
        fitnessCalc.setNrOutputsWeight(1.0);
        GeneticProgrammer<Double> genProg = new GeneticProgrammer<>(40, 20, 3, taGen, fitnessCalc, randSource, driver,
                30, 0.33, 20, 3);
        genProg.setSimplifyFrequency(10);
        genProg.setDebug(false);
        genProg.addMutator(new GuardMutator(randSource, 28, taGen));
        genProg.addMutator(new AddTransitionMutator(taGen));
        genProg.addMutator(new SplitTransition(taGen, randSource));
        // init has to run before run, which returns the learned automaton.
        genProg.init();
        TimedAutomaton learned = genProg.run();
        // The file goes into a models subfolder of the temporary root, which the test itself never
        // creates.
        dotExp.export(learned, tmp.getRoot() + "/models/genetic_" + model + "_random.dot");

        // The raw export must draw location l9 as a circle.
        assertTrue(read(model + "_random.dot").contains("\"l9\" [shape=circle]"));
        assertTrue(read(model + "_random_simple.dot").startsWith("digraph"));
        assertEquals(30, genProg.getTests().size());
        assertEquals(dotExp.toDot(learned), read("models/genetic_" + model + "_random.dot"));
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(tmp.getRoot(), name).toPath());
    }
}
