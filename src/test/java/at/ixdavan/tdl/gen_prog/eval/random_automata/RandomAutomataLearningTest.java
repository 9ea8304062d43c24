package at.ixdavan.tdl.gen_prog.eval.random_automata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The two random-automata programs with a small search: the model is exported raw and
 * simplified, learned, and the learned automaton exported.
 */
public class RandomAutomataLearningTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passiveProgramExportsModelAndLearnedAutomaton() throws Exception {
        String model = "loc_10_clock_1_trans_12_in_out_4_cmax_15_3";
        TimedAutomaton learned = GeneticProgramRandomAutomata.learn(model, tmp.getRoot().getPath(), 40, 20, 3, 30);
        assertExported(model, learned, "models/genetic_" + model + "_random.dot");
    }

    @Test
    public void activeSetupProgramExportsModelAndLearnedAutomaton() throws Exception {
        String model = "loc_10_clock_1_trans_12_in_out_4_cmax_15_1";
        TimedAutomaton learned = ActiveGeneticProgramRandomAutomata.learn(model, tmp.getRoot().getPath(), 40, 20, 3, 10);
        assertExported(model, learned, "active_genetic_" + model + "_random.dot");
    }

    private void assertExported(String model, TimedAutomaton learned, String learnedFile) throws Exception {
        String raw = read(model + "_random.dot");
        assertTrue(raw.contains("\"l9\" [shape=circle]"));
        assertTrue(read(model + "_random_simple.dot").startsWith("digraph"));
        assertEquals(new DotExporter().toDot(learned), read(learnedFile));
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(tmp.getRoot(), name).toPath());
    }
}
