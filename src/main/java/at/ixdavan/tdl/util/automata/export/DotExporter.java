package at.ixdavan.tdl.util.automata.export;

import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.data.Clock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

/**
 * Writes a timed automaton in Graphviz DOT syntax. Each edge is labelled "action if guard {resets}",
 * and an invisible start node points to the initial location.
 */
public class DotExporter {

    public String toDot(TimedAutomaton ta) {
        StringBuilder dot = new StringBuilder("digraph ta {\n");
        dot.append("  __start0 [label=\"\" shape=none];\n");
        for (Location l : ta.getStates()) {
            dot.append(String.format("  \"%s\" [shape=circle];%n", l.getId()));
        }
        dot.append(String.format("  __start0 -> \"%s\";%n", ta.getInitial().getId()));
        for (Edge t : ta.getTransitionList()) {
            dot.append(String.format("  \"%s\" -> \"%s\" [label=\"%s if %s {%s}\"];%n", t.getSource().getId(),
                    t.getTarget().getId(), t.getAction(), t.getGuard(),
                    t.getResets().stream().map(Clock::getName).collect(Collectors.joining(","))));
        }
        return dot.append("}\n").toString();
    }

    /**
     * Writes toDot to the file, creating missing parent directories.
     */
    public void export(TimedAutomaton ta, String fileName) throws IOException {
        Path path = Paths.get(fileName).toAbsolutePath();
        Files.createDirectories(path.getParent());
        Files.write(path, toDot(ta).getBytes(StandardCharsets.UTF_8));
    }
}
