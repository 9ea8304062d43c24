/*
 * Turns a multi-line text of edit commands into ManualMutation objects, one per line. The
 * constructor splits the lines, and parse() tries simplify, add location, add edge and remove edge
 * in that order, keeping the mutation of the first match. Lines that match nothing are gathered
 * into one error text, and getMutations returns the list built by the latest parse call.
 */
package at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation;

import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class MutationParser {
    private static final String stateRegex = "([a-zA-Z0-9_]+)";
    private static final String symbolRegex = "([a-zA-Z0-9_]+(!|\\?))";
    private static final String clockRegex = "([a-zA-Z0-9_]+)";
    /**
     * Optional comma-separated clock list: "x,y" matches, and so does an empty string, which lets
     * an edge command end with empty braces.
     */
    private static final String resetRegex = String.format("((%s,)*%s)?", clockRegex, clockRegex);
    /**
     * Exactly one space must follow "add l". Trailing whitespace is allowed but leading whitespace
     * is not, because parse uses matches().
     */
    private static final Pattern addStatePattern = Pattern.compile("add l ([a-zA-Z0-9_]+)\\s*");
    private static final Pattern addTransitionPattern = Pattern.compile(String.format("add e %s\\s*->\\s*%s\\s*->\\s*%s\\s*if\\s*%s\\s*\\{%s\\}\\s*",
            stateRegex,
            symbolRegex,
            stateRegex,
            ClockGuard.guardRegex,
            resetRegex));

    private static final Pattern simplifyPattern = Pattern.compile("simplify( all)?\\s*");

    private static final Pattern removeTransitionPattern = Pattern.compile(String.format("remove e %s\\s*->\\s*%s\\s*->\\s*%s\\s*",
            stateRegex,
            symbolRegex,
            stateRegex));

    private List<String> lines = null;
    private List<ManualMutation> mutations = new ArrayList<>();

    public MutationParser(String text) {
        // Lines are split on any line ending; each line must match one command in full, so a
        // blank line is reported as unparsable.
        lines = Arrays.asList(text.split("\\R"));
    }

    public Optional<String> parse() {
        // Reset on each call so that repeated parsing does not pile up mutations. Mutations from
        // well-formed lines are kept even when other lines fail.
        mutations = new ArrayList<>();
        List<String> erroneousLines = new ArrayList<>();
        for (String line : lines) {
            Optional<String> error = parse(line);
            error.ifPresent(erroneousLines::add);
        }
        // Failed lines are joined with the platform line separator, and an empty result means
        // every line parsed.
        return erroneousLines.isEmpty() ? Optional.empty() : Optional.of(String.join(System.lineSeparator(), erroneousLines));
    }

    private Optional<String> parse(String line) {
        Matcher simplifyMatcher = simplifyPattern.matcher(line);
        if (simplifyMatcher.matches()) {
            // The pattern allows only " all" after "simplify", so this check is true exactly when
            // that suffix is present.
            mutations.add(new SimplifyManualMutation(line.contains("all")));
            return Optional.empty();
        }
        Matcher addStateMatcher = addStatePattern.matcher(line);
        if (addStateMatcher.matches()) {
            String newStateName = addStateMatcher.group(1);
            mutations.add(new AddStateManualMutation(newStateName));
            return Optional.empty();
        }
        Matcher addTransitionMatcher = addTransitionPattern.matcher(line);
        if (addTransitionMatcher.matches()) {
            // group indices count the nested groups of the symbol and guard regexes as well
            Location source = new Location(addTransitionMatcher.group(1));
            Action action = symbolFromString(addTransitionMatcher.group(2));
            // In the symbol regex the outer group is 2 and the trailing ! or ? is group 3, so the
            // target name lands in group 4.
            Location target = new Location(addTransitionMatcher.group(4));
            ClockGuard guard = ClockGuard.guardFromString(addTransitionMatcher.group(5));
            Set<Clock> resets = resetsFromString(addTransitionMatcher.group(14));
            mutations.add(new AddTransitionManualMutation(source, action, guard, target, resets));
            return Optional.empty();
        }
        Matcher removeTransitionMatcher = removeTransitionPattern.matcher(line);
        if (removeTransitionMatcher.matches()) {
            Location source = new Location(removeTransitionMatcher.group(1));
            Action action = symbolFromString(removeTransitionMatcher.group(2));
            Location target = new Location(removeTransitionMatcher.group(4));
            mutations.add(new RemoveTransitionManualMutation(source, action, target));
            return Optional.empty();
        }
        return Optional.of("Cannot parse: " + line);
    }

    private Set<Clock> resetsFromString(String resetString) {
        if (resetString == null) {
            // Matcher returns null for a group that took no part in the match, and that case
            // yields no resets.
            return new HashSet<>();
        }
        return Arrays.stream(resetString.split(",")).filter(clockName -> !clockName.trim().isEmpty()).map(Clock::new).collect(Collectors.toSet());
    }

    private Action symbolFromString(String symbolString) {
        // "go!" becomes an Action named "go" with input false, and "go?" one with input true. The
        // pattern allows only one trailing mark, so removing the first one strips exactly it.
        String symbol = symbolString.replaceFirst("\\?|!", "");
        boolean input = symbolString.endsWith("?");
        return new Action(symbol, input);
    }

    public List<ManualMutation> getMutations() {
        // Returns the field itself, which a later parse call replaces with a new list.
        return mutations;
    }
}
