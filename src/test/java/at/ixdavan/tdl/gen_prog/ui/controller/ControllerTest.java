/*
 * Loads main_ui.fxml with a fresh FXMLLoader in each test and reaches controls by their fx:id
 * through the loader's namespace. Every read and action runs on the JavaFX application thread
 * through fx, and waitFor polls for work that finishes later. A run is started by typing into
 * labelled parameter fields, firing startButton and waiting until evolutionProgressLabel reads
 * Finished. The tests then inspect the evolution tree, the fitness label, the automaton web view,
 * and the dialog opened by the Mutate button.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.tdl.gen_prog.ui.UiMain;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the window's Controller through main_ui.fxml, as UiMain loads it. */
public class ControllerTest {

    /**
     * Platform.startup throws IllegalStateException when the toolkit already runs, and
     * setImplicitExit(false) keeps it running after windows close, so several test classes can
     * share one toolkit.
     */
    @BeforeClass
    public static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started the toolkit
        }
        Platform.setImplicitExit(false);
    }

    /**
     * get waits up to 60 s; an exception from the callable comes back wrapped in
     * ExecutionException, and a blocked FX thread gives a TimeoutException.
     */
    private static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /**
     * The condition is checked on the FX thread and the 200 ms sleep happens on the test thread;
     * the test fails only when a check is still false after the 180 s deadline.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 180_000;
        while (!fx(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * The FXML builds controls such as WebView, which must be created on the FX thread, so load
     * runs there.
     */
    private static FXMLLoader load() throws Exception {
        FXMLLoader loader = new FXMLLoader(UiMain.class.getResource("main_ui.fxml"));
        fx(loader::load);
        return loader;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(FXMLLoader loader, String id) {
        return (T) loader.getNamespace().get(id);
    }

    /** Types a value into the ParameterTextField of the given box whose label is name. */
    private static void param(FXMLLoader loader, String box, String name, String value) throws Exception {
        // Each child of the box is taken to be a VBox with a Label at index 0 and a TextField at
        // index 1; a name that matches no label changes nothing and raises no error.
        fx(() -> {
            for (Node field : ((HBox) get(loader, box)).getChildren()) {
                if (((Label) ((VBox) field).getChildren().get(0)).getText().equals(name)) {
                    ((TextField) ((VBox) field).getChildren().get(1)).setText(value);
                }
            }
            return null;
        });
    }

    private static void start(FXMLLoader loader, String generations, String tests) throws Exception {
        start(loader, generations, tests, 0);
    }

    /** Starts a run and keeps the FX thread busy for holdFxMillis after it, as a slow window would. */
    private static void start(FXMLLoader loader, String generations, String tests, long holdFxMillis)
            throws Exception {
        param(loader, "genProgParameterBox1", "# Generations", generations);
        // the tournament selection draws 10 distinct individuals besides the excluded one
        param(loader, "genProgParameterBox1", "Population Size", "12");
        param(loader, "genProgParameterBox1", "Initial n_sel", "11");
        param(loader, "testParameterBox", "Number of Tests", tests);
        // The sleep runs on the FX thread in the same task as fire, so anything the run posts with
        // runLater waits behind it for holdFxMillis.
        fx(() -> { ((Button) get(loader, "startButton")).fire(); Thread.sleep(holdFxMillis); return null; });
        waitFor(() -> "Finished".equals(((Label) get(loader, "evolutionProgressLabel")).getText()));
    }

    private static boolean hasQnew(TimedAutomaton ta) {
        // qnew is the location added by the "add l qnew" command typed into the mutation dialog.
        return ta.getStates().stream().anyMatch(l -> l.getId().equals("qnew"));
    }

    private static TreeItem<Displayable> root(FXMLLoader loader) {
        // The tree root is read on whatever thread calls this, so callers wrap it in fx or
        // waitFor.
        return ((TreeView<Displayable>) get(loader, "evolutionTreeView")).getRoot();
    }

    @Test
    public void windowListsExperimentsAndShowsTheChosenModel() throws Exception {
        FXMLLoader loader = load();
        ChoiceBox<String> choice = get(loader, "systemChoice");
        // The first three entries are the fixed systems, checked through a subList view built on
        // the FX thread.
        assertEquals(List.of("Light", "Car Alarm System", "Particle Counter"), fx(() -> choice.getItems().subList(0, 3)));
        // and the forty random experiments, from "random: C10/1 (1)" to "random: C20/1 (10)"
        assertEquals(43, (int) fx(() -> choice.getItems().size()));
        // Index 42 is the last of the 43 entries.
        assertEquals("random: C20/1 (10)", fx(() -> choice.getItems().get(42)));
        fx(() -> { choice.setValue("Car Alarm System"); return null; });
        assertEquals("Car Alarm System", fx(() -> ((Label) get(loader, "autTabLabel")).getText()));
        WebEngine engine = ((WebView) get(loader, "autTabWebView")).getEngine();
        // Polls until the page has loaded and its text contains that fragment of the chosen model.
        waitFor(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED
                && engine.getDocument().getDocumentElement().getTextContent().contains("armedOn! if x >= 2"));
    }

    @Test
    public void passiveRunFillsTree() throws Exception {
        FXMLLoader loader = load();
        start(loader, "3", "20");
        // In a passive run, the root's first child is the node for generation 0.
        assertEquals("Gen. 0", fx(() -> root(loader).getChildren().get(0).getValue().getShortDescription()));
        fx(() -> { ((Button) get(loader, "bestOverallButton")).fire(); return null; });
        assertFalse(fx(() -> ((Label) get(loader, "taDataFitnessLabel")).getText()).isEmpty());
    }

    @Test
    public void activeRunFillsTreeWithIterations() throws Exception {
        FXMLLoader loader = load();
        // The cast is to ButtonBase because a radio button is not a Button.
        fx(() -> { ((ButtonBase) get(loader, "activeRadioButton")).fire(); return null; });
        param(loader, "activeParameterBox", "# Refinement Iterations", "2");
        param(loader, "activeParameterBox", "# Walks", "50");
        // the iterations' hypotheses are set while the window is busy, before their nodes are added
        start(loader, "4", "10", 4000);
        // In an active run, the root is Iterations and its children are Iter. n nodes.
        assertEquals("Iterations", fx(() -> root(loader).getValue().getShortDescription()));
        assertEquals("Iter. 0", fx(() -> root(loader).getChildren().get(0).getValue().getShortDescription()));
        // each iteration shows its hypothesis, also one set before its node was added
        waitFor(() -> root(loader).getChildren().stream().allMatch(iteration -> !iteration.getChildren().isEmpty()
                && iteration.getChildren().get(0).getValue().getShortDescription().startsWith("Hypothesis")));
    }

    @Test
    public void manualMutationChangesCopyNotShownIndividual() throws Exception {
        FXMLLoader loader = load();
        start(loader, "2", "10");
        TreeView<Displayable> tree = get(loader, "evolutionTreeView");
        fx(() -> { ((Button) get(loader, "bestOverallButton")).fire(); return null; });
        // The automaton of the selected individual is kept, to be checked after the mutation.
        TimedAutomaton shown = fx(() -> ((IndividualDisplayable) tree.getSelectionModel().getSelectedItem().getValue())
                .getIndividual().getActualIndividual());
        // Mutate is found among the siblings of bestOverallButton by its text; get throws if it is
        // missing.
        Button mutate = fx(() -> (Button) ((Pane) ((Node) get(loader, "bestOverallButton")).getParent()).getChildren()
                .stream().filter(n -> n instanceof Button && "Mutate".equals(((Button) n).getText())).findAny().get());
        // The button is fired without waiting, because the task that fires it does not return
        // while the dialog is open.
        Platform.runLater(mutate::fire);
        // runs inside the dialog's nested event loop
        fx(() -> {
            // The dialog is the open window whose root is a DialogPane; child 1 of its expandable
            // GridPane is the TextArea that takes the mutation command.
            DialogPane pane = Window.getWindows().stream().map(w -> w.getScene().getRoot())
                    .filter(r -> r instanceof DialogPane).map(r -> (DialogPane) r).findAny().get();
            ((TextArea) ((GridPane) pane.getExpandableContent()).getChildren().get(1)).setText("add l qnew");
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // The mutant appears later under the second child of the last top-level node, so the check
        // polls instead of asserting once.
        waitFor(() -> root(loader).getChildren().get(root(loader).getChildren().size() - 1).getChildren().get(1)
                .getChildren().stream().anyMatch(i -> hasQnew(((IndividualDisplayable) i.getValue()).getIndividual()
                        .getActualIndividual())));
        // The shown automaton has no qnew, so the mutation changed another automaton object.
        assertFalse(hasQnew(shown));
    }
}
