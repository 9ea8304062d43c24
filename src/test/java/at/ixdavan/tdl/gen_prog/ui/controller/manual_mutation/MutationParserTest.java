/*
 * Feeds MutationParser a multi-line script and checks both outcomes of parse(): an empty Optional,
 * with every line turned into a ManualMutation, or a message naming each bad line while the good
 * lines are still kept.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.Test;

public class MutationParserTest {

    /**
     * Joins with System.lineSeparator(), the same separator the expected error text in the second
     * test is built with.
     */
    private static String lines(String... lines) {
        return String.join(System.lineSeparator(), lines);
    }

    @Test
    public void parsesEachCommand() {
        MutationParser parser = new MutationParser(lines("add l q1",
                "add e s0 -> press? -> q1 if x >= 3 && x < 5 {x,y}",
                "add e q1->touch!->s0 if true {}",
                "remove e s0 -> press? -> s1",
                "simplify",
                "simplify all"));
        assertFalse(parser.parse().isPresent());
        // Descriptions come out in normal form: l becomes loc with the name quoted, e becomes
        // edge, and spacing around the arrows is evened out, as the touch! edge shows.
        List<String> parsed = parser.getMutations().stream().map(ManualMutation::description).collect(Collectors.toList());
        assertEquals(List.of("add loc \"q1\"",
                "add edge s0 -> press? -> q1 if x >= 3 && x < 5 {x,y}",
                "add edge q1 -> touch! -> s0 if true {}",
                "remove edge s0 -> press? -> s1",
                "simplify",
                "simplify all"), parsed);
    }

    @Test
    public void reportsLinesThatDoNotParse() {
        MutationParser parser = new MutationParser(lines("add l q1",
                "add e s0 -> press -> q1 if true {}",
                "remove e s0 -> press? -> s1 if true"));
        // The middle line gives press no ? or ! direction and the last gives a remove a guard;
        // each bad line gets its own Cannot parse: line.
        assertEquals(Optional.of(lines("Cannot parse: add e s0 -> press -> q1 if true {}",
                "Cannot parse: remove e s0 -> press? -> s1 if true")), parser.parse());
        // The good add l q1 is still kept.
        assertEquals(1, parser.getMutations().size());
    }
}
