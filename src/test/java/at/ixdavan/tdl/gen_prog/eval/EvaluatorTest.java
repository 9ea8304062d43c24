/*
 * Runs one small active evaluation of the light model under src/main/resources and checks what it
 * leaves in a temporary folder: the result XML and learned .dot named run_10_1, seven light-*.tex
 * plot files, and an XML that unmarshals back to the numbers held by the in-memory
 * FitnessDataAverage. It then runs StatisticsCalculator over the same folder and compares its last
 * printed line with a row rebuilt from the read-back values. Evaluator, PlotExporter and
 * StatisticsCalculator are thus tied together only through the files they write and read.
 */
package at.ixdavan.tdl.gen_prog.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.parameters.ActiveParameters;
import at.ixdavan.tdl.gen_prog.parameters.GenProgParameters;
import at.ixdavan.tdl.gen_prog.parameters.MutatorConfig;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.gen_prog.parameters.SutParameters;
import at.ixdavan.tdl.gen_prog.parameters.TestParameters;
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.importing.UppaalImporter;
import at.ixdavan.tdl.util.eval.FitnessDataAverage;
import at.ixdavan.tdl.util.eval.export.PlotExporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ActiveEvalLightHints' job with small numbers: an active evaluation of the shipped light model
 * writes its result XML, the learned model's .dot and the plots, and StatisticsCalculator reads the
 * XML back.
 */
public class EvaluatorTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so files from one
     * run never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void smallActiveEvaluationWritesResultsThatReadBack() throws Exception {
        TimedAutomaton ta = new UppaalImporter("src/main/resources/light/light.xml").parse();
        // The integer constants found in the model become the chooser's Double hints, and the
        // fixed seed -1 makes the draws repeat from run to run.
        List<Double> hints = EvalUtil.findAllConstants(ta).stream().map(Double::valueOf).collect(Collectors.toList());
        HintBasedDoubleChooser chooser = new HintBasedDoubleChooser(hints, new Random(-1));
        // Parameters and EvaluationData each receive chooser.copy() rather than the chooser
        // itself.
        Parameters params = new Parameters(1, new GenProgParameters<>(30, 0, 20, 5, 0.33, 10, 1, 10, 0.05),
                new TestParameters(0.15, 1), new SutParameters(20, 2, 1),
                new ActiveParameters(20, 10, 0.9, 0.1, 2, 20, 0.5, 10), chooser.copy());
        // The names and weights added here, in this order, are what the read-back parameters must
        // list as add state:1, add transition:2, guard:1; the first two lambdas ignore their
        // random source and constant.
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, k) -> new AddStateMutator(taGen), "add state", 1));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, k) -> new AddTransitionMutator(taGen), "add transition", 2));
        params.getGenProgParams().addMutator(new MutatorConfig((r, taGen, k) -> new GuardMutator(r, k, taGen), "guard", 1));
        // The same size feeds EvaluationData, the plot export and the assertions on set size and
        // failed traces.
        int testSetSize = 20;
        EvaluationData data = new EvaluationData(params, testSetSize, "*native*", "light", new TimedAutomatonSUL(ta),
                10, 10, ta, 10, chooser.copy(), Arrays.asList(10));

        String dir = tmp.getRoot().getPath();
        // The returned map is read at key 10 further down, the only value in the list handed to
        // EvaluationData.
        Map<Integer, FitnessDataAverage> results = new Evaluator(dir).performEvaluation(data, "run", 1, 1);
        // The prefix dir + "/light" is why the plot files are counted below by a light- name
        // prefix and a .tex suffix.
        PlotExporter.printEvalResults(10, 10, testSetSize, results, dir + "/light");

        File xml = new File(dir, "run_10_1.xml");
        assertTrue(xml.isFile());
        assertTrue(Files.readString(new File(dir, "run_10_1.dot").toPath()).startsWith("digraph"));
        assertEquals(7, tmp.getRoot().list((d, name) -> name.startsWith("light-") && name.endsWith(".tex")).length);

        // JAXB unmarshals the XML written by Evaluator into an EvaluationResult, so any field not
        // kept by its mapping would fail the checks that follow.
        EvaluationResult read = (EvaluationResult) JAXBContext.newInstance(EvaluationResult.class)
                .createUnmarshaller().unmarshal(xml);
        FitnessDataAverage average = results.get(10);
        assertEquals(testSetSize, read.getTestSetResults().getSetSize());
        // A delta of 0 demands exact equality between the in-memory average and the value read
        // from the file.
        assertEquals(average.getCorrectness(), read.getTestSetResults().getCorrectTraces(), 0);
        assertEquals(average.getExecutionTime(), read.getLearningTimeInMilliSeconds(), 0);
        assertTrue(read.getTaInDotFormat().startsWith("digraph"));
        Parameters readParams = read.getData().getApplicationParameters();
        assertEquals(30, readParams.getGenProgParams().getPopulationSize());
        assertEquals(10, readParams.getActiveParams().getMaxTestNr());
        assertEquals(Arrays.asList("add state:1", "add transition:2", "guard:1"), readParams.getGenProgParams()
                .getMutators().stream().map(m -> m.getName() + ":" + m.getWeight()).collect(Collectors.toList()));

        // Failed traces are the set size minus the correct ones, with the cast truncating; for
        // example, 20 tests with 18 correct gives 2.
        long failed = testSetSize - (long) average.getCorrectness();
        long rounds = read.getNrRounds();
        // With a single run, min, median, mean and max are all the same value; 2 failures expects
        // "$2$ / $2.0$ / $2.0$ / $2$", and a time of 1234 ms gives "1.2 s" in all four places.
        String expected = "light & " + figures(failed, failed + "", String.format("%.1f", (double) failed))
                + "&" + figures(rounds, rounds + "", String.format("%.1f", (double) rounds))
                + "&" + figures(read.getLearningTimeInMilliSeconds(), seconds(read.getLearningTimeInMilliSeconds()),
                        seconds(read.getLearningTimeInMilliSeconds()))
                + "\\\\ \\hline";
        // The directory is passed with a trailing slash and the file prefix "run_", matching the
        // run_10_1.xml written above.
        assertEquals(expected, printedRow(new StatisticsCalculator(dir + "/", "run_")));
    }

    /** One value's min / median / mean / max as StatisticsCalculator prints them. */
    private static String figures(long value, String asLong, String asDouble) {
        // A zero value is expected as $-$ in place of the four figures, so a run with no failures
        // gives $-$ in that column.
        if (value == 0) {
            return "$-$";
        }
        // The figures are in the order min, median, mean, max, with the integer form used for the
        // outer two and the one-decimal form for the middle two.
        return String.format("$%s$ / $%s$ / $%s$ / $%s$", asLong, asDouble, asDouble, asLong);
    }

    private static String seconds(long millis) {
        // Milliseconds become seconds with one decimal; for example, 2500 ms formats as "2.5 s".
        return String.format("%.1f s", millis / 1000.0);
    }

    private static String printedRow(StatisticsCalculator calc) throws Exception {
        // System.out is swapped for a buffer with autoflush on, and restored in finally even if
        // readComputePrint throws, so later tests print normally.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            calc.readComputePrint("light");
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, including \r\n, and the table row is taken to be the last
        // line printed.
        String[] lines = buffer.toString(StandardCharsets.UTF_8).split("\\R");
        return lines[lines.length - 1];
    }
}
