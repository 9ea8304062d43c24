/*
 * Reads a UPPAAL XML network and builds a TimedAutomaton from its first template. parse runs the
 * steps in a fixed order. Locations and the initial location come from template[1], and clocks and
 * actions come from the global declaration text. The automaton is built before any edge is read,
 * because each edge looks up its source, target and action through that automaton. Whether an
 * action is an input depends on how the second template synchronises on it. Input that does not
 * match what the parser expects ends in an exception, not a partial result.
 */
package at.ixdavan.tdl.util.automata.importing;

import at.ixdavan.tdl.util.automata.ClockGuard;
import at.ixdavan.tdl.util.automata.Location;
import at.ixdavan.tdl.util.automata.TimedAutomaton;
import at.ixdavan.tdl.util.automata.export.DotExporter;
import at.ixdavan.tdl.util.data.Action;
import at.ixdavan.tdl.util.data.Clock;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UppaalImporter {

    /**
     * Used to build the input File when no File was given, and in error messages.
     */
    private String fileName = null;
    private File file;

    /**
     * Imports a timed automaton structure from a given .xml UPPAAL input
     * file.
     * 
     * @param fileName
     */
    public UppaalImporter(String fileName) {
        setFileName(fileName);
    }

    /**
     * Keeps both the absolute path and the File; parse prefers the File, so a later setFileName
     * does not change what is read.
     */
    public UppaalImporter(File file) {
        setFileName(file.getAbsolutePath());
        this.file = file;
    }

    /**
     * Shared by every query in this class; each evaluate call passes its own context node, so
     * relative paths such as source or label resolve against the current edge.
     */
    private XPath xPath = XPathFactory.newInstance().newXPath();

    /**
     * Parses one bundled sample file and passes the result to DotExporter under the name
     * manual.dot; any parse or write exception propagates.
     */
    public static void main(String[] args) throws Exception {
        UppaalImporter uppaalImporter =
                new UppaalImporter("src/main/resources/random_automata/loc10/loc_10_clock_1_trans_15_in_out_4_cmax_25_1.xml");

        TimedAutomaton ta = uppaalImporter.parse();
        DotExporter de = new DotExporter();
        de.export(ta, "manual.dot");

    }

    public TimedAutomaton parse() throws Exception {
        // The String constructor leaves file null, so the name is used as a path, and a relative
        // path resolves against the working directory.
        File inputFile = this.file != null ? this.file : new File(getFileName());
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or fetch the external DTD
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(inputFile);

        // Merges adjacent text nodes and drops empty ones before any label text is read.
        doc.getDocumentElement().normalize();

        // parsing automaton
        List<Location> states = parseStates(doc);
        // Must follow parseStates, since the init ref is looked up by id among those locations.
        Location initial = parseInitialState(states, doc);

        List<Action> alphabet = parseAlphabet(doc);
        List<Clock> clocks = parseClocks(doc);
        // Transitions are added only after construction, because parseEdges resolves locations and
        // actions through the automaton's getStates and getAlphabet.
        TimedAutomaton ta = new TimedAutomaton(states, initial, alphabet, clocks);

        parseEdges(ta, doc);
        return ta;
    }

    private void parseEdges(TimedAutomaton ta, Document doc) throws XPathExpressionException {
        // XPath positions start at 1, so template[1] is the first template; transitions of other
        // templates are not read.
        NodeList edges =
                (NodeList) xPath.evaluate("/nta/template[1]/transition", doc.getDocumentElement(), XPathConstants.NODESET);

        for (int i = 0; i < edges.getLength(); i++) {
            parseEdge(ta, edges.item(i));
        }

    }

    private void parseEdge(TimedAutomaton ta, Node edge) throws XPathExpressionException {
        // The guard is checked first, so an edge whose guard mentions false is dropped before its
        // source, target or label is resolved.
        Optional<ClockGuard> guard = determineGuardOfEdge(ta, edge);
        if (!guard.isPresent()) {
            return;
        }

        Location source = determineStateOfEdge(ta, edge, "source");
        Location target = determineStateOfEdge(ta, edge, "target");
        Action symbol = determineLabelOfEdge(ta, edge);

        Set<Clock> resets = determineResetsOfEdge(ta, edge);
        ta.addTransition(source, target, guard.get(), resets, symbol);
    }

    private Set<Clock> determineResetsOfEdge(TimedAutomaton ta, Node edge)
            throws XPathExpressionException {
        // Only the first assignment label is read; with none, the edge resets no clock and a new
        // empty set is returned.
        NodeList labelNode =
                (NodeList) xPath.evaluate("label[@kind=\"assignment\"]", edge, XPathConstants.NODESET);
        if (labelNode.getLength() == 0) {
            return new HashSet<>();
        }
        Node actualNode = labelNode.item(0);

        // Example: "x := 0, y:=0" splits on commas into "x := 0" and "y:=0", giving clocks x and
        // y.
        return Arrays.stream(actualNode.getTextContent().trim().split(","))
                .map(String::trim)
                .map(this::resetToClock)
                .collect(Collectors.toSet());

    }

    // clkN := 0
    private Clock resetToClock(String reset) {
        // The whole string must be an alphanumeric name, optional spaces, :=, optional spaces and
        // 0; anything else, such as x := 5, throws and aborts the whole parse.
        Pattern resetPattern = Pattern.compile("([a-zA-Z0-9]+)\\s*:=\\s*0");
        Matcher resetMatcher = resetPattern.matcher(reset);
        if (resetMatcher.matches()) {
            return new Clock(resetMatcher.group(1));
        }
        // should not be here by default
        throw new RuntimeException("Could not parse reset: " + reset);
    }

    private Optional<ClockGuard> determineGuardOfEdge(TimedAutomaton ta, Node edge)
            throws XPathExpressionException {
        NodeList labelNode =
                (NodeList) xPath.evaluate("label[@kind=\"guard\"]", edge, XPathConstants.NODESET);
        if (labelNode.getLength() == 0) { // no guard (no explicit clock guards)
            return Optional.of(new ClockGuard());
        }

        Node actualNode = labelNode.item(0);
        // Any guard text containing false, even inside a longer expression, yields empty, and
        // parseEdge then leaves the edge out.
        if (actualNode.getTextContent().contains("false")) {
            return Optional.empty();
        }

        // The raw label text goes to guardFromString untrimmed, together with the flag true.
        return Optional.of(ClockGuard.guardFromString(actualNode.getTextContent(), true));
    }

    private Action determineLabelOfEdge(TimedAutomaton ta, Node edge)
            throws XPathExpressionException {
        // label[@kind="synchronisation"]
        Node labelNode =
                (Node) xPath.evaluate("label[@kind=\"synchronisation\"]", edge, XPathConstants.NODE);
        // Compares each action's toString with the label text verbatim, without trimming, so any ?
        // or ! suffix must match too; get throws NoSuchElementException when no action matches.
        return ta.getAlphabet()
                .stream()
                .filter(s -> s.toString().equals(labelNode.getTextContent()))
                .findAny()
                .get();
    }

    private Location determineStateOfEdge(TimedAutomaton ta, Node edge, String whichState)
            throws XPathExpressionException {
        // whichState names the child element, source or target; its ref is matched against
        // location ids from parseStates, and get throws NoSuchElementException for an unknown ref.
        Node stateNode = (Node) xPath.evaluate(whichState, edge, XPathConstants.NODE);
        String stateId = stateNode.getAttributes().getNamedItem("ref").getTextContent();
        return ta.getStates().stream().filter(s -> s.getId().equals(stateId)).findAny().get();
    }

    // Utilities
    private List<Clock> parseClocksOld(Document doc) throws Exception {
        String decls = queryMainDecls(doc);
        // The entire joined text must match, with .* on both sides; because queryMainDecls joins
        // lines with spaces, .* can span what were separate lines.
        Pattern clockPattern = Pattern.compile(".*clock\\s*(([a-zA-Z0-9]+,\\s*)*[a-zA-Z0-9]+);.*");

        Matcher clockMatcher = clockPattern.matcher(decls);

        if (clockMatcher.matches()) { // parsed clocks

            String clockNameString = clockMatcher.group(1);
            return Arrays.stream(clockNameString.trim().split(","))
                    .map(cName -> new Clock(cName))
                    .collect(Collectors.toList());

        }
        throw new Exception("Could not determine clock names in \"" + decls + "\"");
    }

    /**
     * Requires exactly one global declaration element. Lines are split on any line ending, whatever
     * the platform's separator.
     */
    private String queryMainDecls(Document doc) throws XPathExpressionException, Exception {
        NodeList mainDecls =
                (NodeList) xPath.evaluate("/nta/declaration", doc.getDocumentElement(), XPathConstants.NODESET);
        // Zero or several declaration elements both throw, naming the file.
        if (mainDecls.getLength() != 1) {
            throw new Exception("Unknown document format of (cannot parse main declarations) "
                                + getFileName());
        }
        String text = mainDecls.item(0).getTextContent();
        // filter out comment lines (starting with //) and join the remaining lines
        return Arrays.stream(text.split("\\R"))
                .filter(declLine -> !declLine.trim().startsWith("//"))
                .collect(Collectors.joining(" "));
    }

    private List<Clock> parseClocks(Document doc) throws Exception {
        String decls = queryMainDecls(doc);
        // Splits on ; and keeps pieces containing clock, then removes every clock substring and
        // trims. Example: "clock x; chan a;" gives "clock x", " chan a" and " ", so only clock x
        // results.
        return Arrays.stream(decls.split(";"))
                .filter(s -> s.contains("clock"))
                .map(s -> {
                    String clockName = s.replace("clock", "").trim();
                    return new Clock(clockName);
                })
                .collect(Collectors.toList());
    }

    private List<Action> parseAlphabet(Document doc) throws Exception {
        String decls = queryMainDecls(doc);

        // Uses the same splitting as parseClocks, keyed on chan, and asks isInputSymbol about each
        // name. Example: "chan a; clock x;" gives one action a.
        return Arrays.stream(decls.split(";"))
                .filter(s -> s.contains("chan"))
                .map(s -> {
                    String symbolName = s.replace("chan", "").trim();
                    return new Action(symbolName, isInputSymbol(doc, symbolName));
                })
                .collect(Collectors.toList());

    }

    private List<Action> parseAlphabetOld(Document doc) throws Exception {
        String decls = queryMainDecls(doc);
        // The joined text must match one chan declaration of comma-separated alphanumeric names
        // ending in ;, and each name is trimmed after the split.
        Pattern channelPattern =
                Pattern.compile(".*chan\\s*(([a-zA-Z0-9]+,\\s*)*[a-zA-Z0-9]+);.*");
        Matcher channelMatcher = channelPattern.matcher(decls);

        if (channelMatcher.matches()) { // parsed channels
            String channelNameString = channelMatcher.group(1);
            return Arrays.stream(channelNameString.trim().split(","))
                    .map(String::trim)
                    .map(symbolName -> new Action(symbolName, isInputSymbol(doc, symbolName)))
                    .collect(Collectors.toList());

        }
        throw new Exception("Could not determine alphabet in \"" + decls + "\"");
    }

    /**
     * Uses the first synchronisation label in the second template that is symbolName followed by
     * "?" or "!". If that label has no "?", the other template receives, so the symbol counts as an
     * input.
     */
    private boolean isInputSymbol(Document doc, String symbolName) {
        NodeList transDecls = null;
        try {
            // normalize-space lets labels with surrounding whitespace still match. Example: for a,
            // a label "a!" in the second template gives true, and "a?" gives false.
            transDecls = (NodeList) xPath.evaluate("/nta/template[2]/transition/label[@kind=\"synchronisation\"]"
                                                   + "[normalize-space(.)=\""
                                                   + symbolName
                                                   + "?\" or normalize-space(.)=\""
                                                   + symbolName
                                                   + "!\"]",
                                                   doc.getDocumentElement(),
                                                   XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
            // A bad expression is printed and rethrown unchecked, so callers need not declare
            // XPathExpressionException.
            throw new RuntimeException("Problem occurred determining whether "
                                       + symbolName
                                       + " is an input");
        }
        return !transDecls.item(0)
                .getTextContent()
                .contains("?");
    }

    private Location parseInitialState(List<Location> locationsInTa, Document doc)
            throws Exception {
        NodeList initLocation =
                (NodeList) xPath.evaluate("/nta/template[1]/init", doc.getDocumentElement(), XPathConstants.NODESET);
        // Exactly one init element in the first template is required; any other count throws an
        // Exception naming the file.
        if (initLocation.getLength() != 1) {
            throw new Exception("File " + getFileName() + " defines multiple initial locations!");
        }
        String initId = initLocation.item(0)
                .getAttributes()
                .getNamedItem("ref")
                .getTextContent();
        // get throws NoSuchElementException when the ref names no parsed location.
        return locationsInTa.stream().filter(l -> l.getId().equals(initId)).findAny().get();
    }

    private List<Location> parseStates(Document doc) throws XPathExpressionException {
        // Reads each location's id attribute in document order; these are the ids that init,
        // source and target refs are matched against.
        NodeList locations =
                (NodeList) xPath.evaluate("/nta/template[1]/location", doc.getDocumentElement(), XPathConstants.NODESET);
        List<Location> locationsInTa = new ArrayList<>();

        for (int i = 0; i < locations.getLength(); i++) {
            Node loc = locations.item(i);
            locationsInTa.add(new Location(loc.getAttributes()
                    .getNamedItem("id")
                    .getTextContent()));
        }
        return locationsInTa;
    }

    /**
     * Read by the exception messages of queryMainDecls and parseInitialState.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * After construction with a File, this changes only those messages, since parse prefers the
     * stored File.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

}
