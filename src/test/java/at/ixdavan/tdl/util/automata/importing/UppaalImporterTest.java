/*
 * Tests UppaalImporter, which reads an UPPAAL XML model into a TimedAutomaton. Two tests sweep the
 * model files shipped under src/main/resources and compare them with their file names and with
 * their .dot drawings. One checks light.xml against SmartLightHold by random runs. The rest write
 * small models to a temporary file, pairing a template ta with an env template whose self-loops
 * carry the opposite labels, to pin down how guards, resets, channel directions and errors are
 * read.
 */
package at.ixdavan.tdl.util.automata.importing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.gen_prog.eval.EvalUtil;
import at.ixdavan.tdl.suls.SUT;
import at.ixdavan.tdl.suls.TimedAutomatonSUL;
import at.ixdavan.tdl.suls.smart_light.SmartLightHold;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UppaalImporterTest {

    /**
     * Groups 1 to 5 hold the counts of locations, clocks and edges, one count used for inputs and
     * outputs alike, and the largest constant; the last number is not captured.
     */
    private static final Pattern NAME =
            Pattern.compile("loc_(\\d+)_clock_(\\d+)_trans_(\\d+)_in_out_(\\d+)_cmax_(\\d+)_\\d+\\.xml");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every shipped random model has the locations, clocks, edges, inputs and outputs (each as
     * many) and the largest constant its name states, and reaches all its locations.
     */
    @Test
    public void shippedRandomModelsHaveTheCountsTheirNamesState() throws Exception {
        List<Path> files;
        // try-with-resources closes the directory stream that Files.walk opens.
        try (Stream<Path> walk = Files.walk(Paths.get("src/main/resources/random_automata"))) {
            files = walk.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Adding or removing a shipped model changes this count.
        assertEquals(54, files.size());
        for (Path file : files) {
            Matcher name = NAME.matcher(file.getFileName().toString());
            assertTrue(file.toString(), name.matches());
            TimedAutomaton ta = new UppaalImporter(file.toFile()).parse();
            long inputs = ta.getAlphabet().stream().filter(Action::isInput).count();
            List<Integer> actual = Arrays.asList(ta.getStates().size(), ta.getClocks().size(),
                    ta.getTransitionList().size(), (int) inputs, ta.getAlphabet().size() - (int) inputs,
                    Collections.max(EvalUtil.findAllConstants(ta)));
            // Group 4 stands for both the input count and the output count, as the name has a
            // single in_out figure.
            List<Integer> stated = Arrays.asList(group(name, 1), group(name, 2), group(name, 3), group(name, 4),
                    group(name, 4), group(name, 5));
            assertEquals(file.toString(), stated, actual);
            assertTrue(file.toString(), ta.connected());
        }
    }

    /**
     * The window's forty random experiments: 10 locations with one clock or two, 15 and 20 with
     * one, each drawn by its .dot.
     */
    @Test
    public void randomExperimentsOfTheWindowImportAndMatchTheirDrawings() throws Exception {
        String dir = "src/main/resources/at/ixdavan/tdl/gen_prog/ui/experiments/automata/random/";
        // Each category name reads locations_clocks, so 10_2 means ten locations and two clocks.
        for (String category : Arrays.asList("10_1", "10_2", "15_1", "20_1")) {
            String[] shape = category.split("_");
            for (int i = 1; i <= 10; i++) {
                String base = dir + category + "/" + category + "_" + i;
                TimedAutomaton ta = new UppaalImporter(base + ".xml").parse();
                assertEquals(base, Integer.parseInt(shape[0]), ta.getStates().size());
                assertEquals(base, Integer.parseInt(shape[1]), ta.getClocks().size());
                // The exported DOT text must equal the stored file exactly, so any change to
                // DotExporter's output fails this test until the drawings are rewritten.
                assertEquals(base, new DotExporter().toDot(ta), Files.readString(Paths.get(base + ".dot")));
            }
        }
    }

    /** light.xml answers every input and delay as SmartLightHold does. */
    @Test
    public void lightModelBehavesLikeSmartLightHold() throws Exception {
        TimedAutomaton light = new UppaalImporter("src/main/resources/light/light.xml").parse();
        // Fixed seed, so the 1000 runs of 12 random steps are the same on every build.
        Random random = new Random(7);
        List<Action> inputs = Arrays.asList(new Action("press", true), new Action("release", true));
        for (int test = 0; test < 1000; test++) {
            // Fresh instances each run, so no state passes between runs; both must also agree on
            // what reset returns.
            SUT<Double> expected = new SmartLightHold();
            SUT<Double> actual = new TimedAutomatonSUL(light);
            assertEquals(expected.reset(), actual.reset());
            for (int step = 0; step < 12; step++) {
                if (random.nextBoolean()) {
                    Action input = inputs.get(random.nextInt(2));
                    assertEquals(expected.executeInput(input), actual.executeInput(input));
                } else {
                    // whole delays hit the bounds 5 and 10 exactly, the others fall between
                    double delay = random.nextBoolean() ? random.nextInt(12) : random.nextDouble() * 12;
                    List<Pair<Double, Action>> want = expected.delay(delay);
                    List<Pair<Double, Action>> got = actual.delay(delay);
                    // Counts must match before pairs are compared, so an extra or missing output
                    // fails here.
                    assertEquals(want.size(), got.size());
                    for (int i = 0; i < want.size(); i++) {
                        assertEquals(want.get(i).getRight(), got.get(i).getRight());
                        // the automaton rounds its delays to 1e-6
                        assertEquals(want.get(i).getLeft(), got.get(i).getLeft(), 1e-5);
                    }
                }
            }
        }
    }

    @Test
    public void resetsGuardsAndDirectionsAreReadAsWritten() throws Exception {
        // The guard's comparisons are written XML-escaped, as in a saved file, and must come out
        // as x >= 2 && y < 5.
        TimedAutomaton ta = parse("clock x;\nclock y;\nchan go;\nchan done;", "<init ref=\"a\"/>",
                edge("a", "b", "x &gt;= 2 &amp;&amp; y &lt; 5", "go?", "x := 0, y := 0")
                        + edge("b", "a", "x == 3", "done!", null)
                        + edge("b", "b", "false", "go?", null),
                "go!", "done?");
        // Clocks keep their declaration order.
        assertEquals(Arrays.asList(new Clock("x"), new Clock("y")), ta.getClocks());
        // go? in the model makes go an input and done! makes done an output; the env labels are
        // their mirror images.
        assertEquals(new HashSet<>(Arrays.asList(new Action("go", true), new Action("done", false))),
                new HashSet<>(ta.getAlphabet()));
        // the edge guarded by false is dropped
        assertEquals(2, ta.getTransitionList().size());
        Edge first = ta.getTransitionList().get(0);
        // The assignment x := 0, y := 0 becomes the reset set {x, y}.
        assertEquals(new HashSet<>(Arrays.asList(new Clock("x"), new Clock("y"))), first.getResets());
        assertEquals("x >= 2 && y < 5", first.getGuard().toString());
        Edge second = ta.getTransitionList().get(1);
        assertTrue(second.getResets().isEmpty());
        // Edges stay in document order, so index 1 is the edge from b to a, whose x == 3 is read
        // as a closed pair.
        assertEquals("x >= 3 && x <= 3", second.getGuard().toString());
        assertFalse(second.getAction().isInput());
    }

    /** i1 is a prefix of i10, whose label comes first: each channel takes its own direction. */
    @Test
    public void channelWhoseNameIsAPrefixOfAnotherTakesItsOwnDirection() throws Exception {
        TimedAutomaton ta = parse("clock x;\nchan i10;\nchan i1;", "<init ref=\"a\"/>",
                edge("a", "b", null, "i1?", null) + edge("b", "a", null, "i10!", null), "i10?", "i1!");
        assertEquals(new HashSet<>(Arrays.asList(new Action("i1", true), new Action("i10", false))),
                new HashSet<>(ta.getAlphabet()));
    }

    @Test
    public void missingInitOrBadResetIsRefused() throws Exception {
        // With no init element in the model template, parsing throws.
        assertThrows(Exception.class, () -> parse("clock x;\nchan go;", "", edge("a", "b", null, "go?", null), "go!"));
        // Assigning 5 to a clock is refused with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> parse("clock x;\nchan go;", "<init ref=\"a\"/>", edge("a", "b", null, "go?", "x := 5"), "go!"));
    }

    private static int group(Matcher m, int i) {
        return Integer.parseInt(m.group(i));
    }

    /**
     * Builds one UPPAAL transition; a null guard or assignment leaves that label out, while the
     * synchronisation label is always written.
     */
    private static String edge(String source, String target, String guard, String sync, String assignment) {
        return "<transition><source ref=\"" + source + "\"/><target ref=\"" + target + "\"/>"
                + (guard == null ? "" : "<label kind=\"guard\">" + guard + "</label>")
                + "<label kind=\"synchronisation\">" + sync + "</label>"
                + (assignment == null ? "" : "<label kind=\"assignment\">" + assignment + "</label>")
                + "</transition>";
    }

    /** A model with locations a and b, and an environment with one self-loop per given label. */
    private TimedAutomaton parse(String declaration, String init, String edges, String... environment)
            throws Exception {
        // One self-loop on the single env location per label, each with no guard and no
        // assignment.
        List<String> envEdges = new ArrayList<>();
        for (String label : environment) {
            envEdges.add(edge("e", "e", null, label, null));
        }
        String xml = "<nta><declaration>" + declaration + "</declaration>"
                + "<template><name>ta</name><location id=\"a\"/><location id=\"b\"/>" + init + edges + "</template>"
                + "<template><name>env</name><location id=\"e\"/><init ref=\"e\"/>" + String.join("", envEdges)
                + "</template></nta>";
        // The rule deletes this file after the test.
        File file = tmp.newFile();
        Files.writeString(file.toPath(), xml);
        return new UppaalImporter(file).parse();
    }
}
