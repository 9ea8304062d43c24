/*
 * Confirmation dialog in which the user types manual mutations for a timed automaton. Pressing OK
 * runs parse first and keeps the dialog open if it fails. Syntax errors are shown in an error
 * alert. Otherwise each parsed mutation is checked against a copy of the automaton, and valid ones
 * are applied in turn, so later mutations see the effects of earlier ones. OK closes the dialog
 * only when every mutation is valid, and the parsed list is then available from getMutations.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation.ManualMutation;
import at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation.MutationParser;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public class MutationDialog extends Alert {
    /**
     * Dialog pane whose details toggle is created hidden and disabled, so the user cannot collapse
     * the expanded text area.
     */
    private static class NoDetailsDialogPane extends DialogPane {
        @Override
        protected Node createDetailsButton() {
            Node n = super.createDetailsButton();
            n.setVisible(false);
            n.setDisable(true);
            return n;
        }
    }

    private TextArea textArea = null;
    private List<ManualMutation> mutations = null;
    private TimedAutomaton ta;

    public MutationDialog(TimedAutomaton ta) {
        super(AlertType.CONFIRMATION);
        this.ta = ta;
        setDialogPane(new NoDetailsDialogPane());
        setTitle("Manual Mutation");
        Label header = new Label("Describe mutations to be performed on selected individual:");

        textArea = new TextArea();
        textArea.setEditable(true);
        textArea.setWrapText(false);
        textArea.setPrefColumnCount(80);
        textArea.setPrefRowCount(6);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        GridPane.setColumnSpan(textArea, 1);

        GridPane content = new GridPane();
        content.add(header, 0, 0);
        content.add(textArea, 0, 1);

        setDialogPane(new NoDetailsDialogPane());
        getDialogPane().setExpandableContent(content);
        // Expanded from the start, so the text area is visible at once.
        getDialogPane().expandedProperty().set(true);
        getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) getDialogPane().lookupButton(ButtonType.OK)).addEventFilter(ActionEvent.ACTION, ev -> {
            if (!parse())
                ev.consume();
        });
    }

    public boolean parse() {
        MutationParser parser = new MutationParser(textArea.getText());
        Optional<String> syntaxErrors = parser.parse();
        if (syntaxErrors.isPresent()) {

            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Syntax Errors");
            alert.setHeaderText("The entered mutations contain syntax errors.");
            alert.setContentText(syntaxErrors.get());
            alert.show();
            // Returning false makes the OK filter consume the event.
            return false;
        }
        setMutations(parser.getMutations());
        List<String> invalidMutations  = new ArrayList<>();
        // Validation and in-place application work on the result of copy(), not on ta itself.
        TimedAutomaton taForValidation = ta.copy();
        for (ManualMutation m : getMutations()) {
            // An invalid mutation is skipped and checking goes on, so all invalid ones are
            // reported together; e.g. if the second of three is invalid, the third is checked
            // against the state after only the first.
            if (!m.isValid(taForValidation)) {
                invalidMutations.add(m.description());
            } else {
                m.performInplace(taForValidation);
            }
        }
        if (!invalidMutations.isEmpty()) {
            Alert alert = new Alert(AlertType.ERROR);
            alert.setTitle("Errors Detected");
            alert.setHeaderText("The entered mutations involve errors (e.g. may duplicate state). \n" +
                    "The following mutation(s) cannot be performed:");
            alert.setContentText(String.join(System.lineSeparator(), invalidMutations));
            alert.show();
            return false;
        }
        mutations = parser.getMutations();
        return true;
    }

    public List<ManualMutation> getMutations() {
        return mutations;
    }

    public void setMutations(List<ManualMutation> mutations) {
        this.mutations = mutations;
    }
}
