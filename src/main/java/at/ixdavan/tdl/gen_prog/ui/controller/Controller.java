/*
 * Drives the JavaFX window of a genetic-programming learner for timed automata. It fills a
 * parameter tab from the selected Experiment, reads the fields back into a Parameters object and
 * runs a passive or an active learning run on a background Task. Progress bars and a
 * TreeViewUpdater consume the programmer's history events, and selecting tree items shows an
 * individual's or a test's SVG figure and fitness counts. The display state (displayedIndividual,
 * displayedTest, executionIndex) is cleared on each selection and read by the test stepping,
 * export, animation and next-best handlers. Pausing works through a one-permit semaphore shared
 * with the running programmer, and manual mutations can be inserted into a passive run.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.LimitedDoubleDelayChooser;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.ActiveGeneticProgrammer;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.fitness.FitnessData;
import at.ixdavan.tdl.gen_prog.fitness.TestResult;
import at.ixdavan.tdl.gen_prog.mutators.AddGuardConstraintMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.MergeStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SinkStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
import at.ixdavan.tdl.gen_prog.parameters.ActiveParameters;
import at.ixdavan.tdl.gen_prog.parameters.FitnessParameters;
import at.ixdavan.tdl.gen_prog.parameters.GenProgParameters;
import at.ixdavan.tdl.gen_prog.parameters.MutatorConfig;
import at.ixdavan.tdl.gen_prog.parameters.Parameters;
import at.ixdavan.tdl.gen_prog.parameters.SutParameters;
import at.ixdavan.tdl.gen_prog.parameters.TestParameters;
import at.ixdavan.tdl.gen_prog.ui.ParameterTextField;
import at.ixdavan.tdl.gen_prog.ui.controller.manual_mutation.ManualMutation;
import at.ixdavan.tdl.gen_prog.ui.experiments.Experiment;
import at.ixdavan.tdl.util.automata.Edge;
import at.ixdavan.tdl.util.automata.TimedAutomaton;

import guru.nidi.graphviz.parse.ParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class Controller {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private TreeView<Displayable> evolutionTreeView;

    @FXML
    private Button startButton;

    @FXML
    private ChoiceBox<String> systemChoice;

    @FXML
    private WebView taView;

    @FXML
    private WebView testView;

    @FXML
    private Label dataDescriptionLabel;

    @FXML
    private ToggleButton animateButton;

    @FXML
    private Button bestOverallButton;

    @FXML
    private Button nextBestButton;

    @FXML
    private Label taDataFailLabel;

    @FXML
    private Label taDataNonDetLabel;

    @FXML
    private Label taDataOutputLabel;

    @FXML
    private Label taDataPassLabel;

    @FXML
    private Label taDataStepsLabel;

    @FXML
    private Label taDataFitnessLabel;

    @FXML
    private Slider animationSpeedSlider;

    @FXML
    private GridPane evolutionGridPane;

    @FXML
    private GridPane dataGridPane;

    @FXML
    private HBox testParameterBox;

    @FXML
    private HBox genProgParameterBox1;

    @FXML
    private HBox genProgParameterBox2;

    @FXML
    private HBox fitnessParameterBox;

    @FXML
    private HBox activeParameterBox;

    @FXML
    private HBox sutParameterBox;

    @FXML
    private TextField randomSeedTextField;

    @FXML
    private Button nextTestStepButton;

    @FXML
    private Button backTestStepButton;

    @FXML
    private ToggleButton executeTestButton;

    @FXML
    private TableView<MutatorConfig> mutatorTableView;

    @FXML
    private TableColumn<MutatorConfig, String> mutatorNameColumn;

    @FXML
    private TableColumn<MutatorConfig, String> mutatorWeightColumn;

    @FXML
    private ToggleButton showTestPathButton;

    @FXML
    private ProgressBar evolutionProgressPara;

    @FXML
    private Label evolutionProgressLabelPara;

    @FXML
    private ProgressBar evolutionProgress;

    @FXML
    private Label evolutionProgressLabel;

    @FXML
    private Button exportButton;

    @FXML
    private Button pauseButton;

    @FXML // fx:id="autTabLabel"
    private Label autTabLabel; // Value injected by FXMLLoader

    @FXML // fx:id="autTabWebView"
    private WebView autTabWebView; // Value injected by FXMLLoader
    
    @FXML
    private RadioButton activeRadioButton;
    
    @FXML
    private RadioButton passiveRadioButton;
    
    @FXML
    private ToggleGroup approachToggleGroup;

    /**
     * Fair semaphore with a single permit, handed to each genetic programmer in startExperiment.
     * pausePressed takes the permit on a helper thread and gives it back on resume, so pausing and
     * evolution contend for the same permit.
     */
    private Semaphore operationLock = new Semaphore(1, true);

    // List of all experiments
    private List<Experiment> experiments = null;

    // Currently running task
    private Task<Void> evolutionTask = null;

    // refereence to the treeViewUpdater currently associated with the TreeView
    private TreeViewUpdater treeViewUpdater = null;

    // Currently selected experiment
    private Experiment currentExperiment = null;

    // Currently running GenProg
    private GeneticProgrammer<Double> currentGenProg;
    
    // Individual currently displayed
    private IndividualDisplayable displayedIndividual = null;

    // Test currently selected
    private TestDisplayable displayedTest = null;

    // Animation time line
    private Timeline animationTimeLine;

    // Text fields for parameters
    private ParameterTextField<Double> testLengthTextField;
    private ParameterTextField<Integer> nrTestsTextField;
    private ParameterTextField<Integer> popSizeTextField;
    /**
     * Reusable checks for integer fields, each pairing a test with the message shown when it
     * fails. With posIntConstraint, 0 is rejected and 1 is accepted; the non-negative variant also
     * accepts 0.
     */
    private Pair<Predicate<Integer>, String> posIntConstraint = new ImmutablePair<>(v -> v > 0,
            "Value must be larger than 0");
    private Pair<Predicate<Integer>, String> nonNeqIntConstraint = new ImmutablePair<>(
            v -> v >= 0, "Value must not be negative");
    private ParameterTextField<Integer> nrGenTextField;
    private ParameterTextField<Integer> selSizeTextField;
    private ParameterTextField<Double> stopProbMutationTextField;
    private ParameterTextField<Double> crossoverProbTextField;
    private ParameterTextField<Integer> maxSelWoChangeTextField;
    private ParameterTextField<Integer> simplifyFrequencyTextField;
    private ParameterTextField<Integer> largestConstantTextField;
    private ParameterTextField<Integer> nrClocksTextField;
    private ParameterTextField<Double> passFitnessTextField;
    private ParameterTextField<Double> nondetFitnessTextField;
    private ParameterTextField<Double> outputFitnessTextField;
    private ParameterTextField<Double> stepsFitnessTextField;
    private ParameterTextField<Double> sizePenaltyFitnessTextField;
    private ParameterTextField<List<Double>> relevantDelaysTextField;

    private ParameterTextField<Integer> refinementItertationsTextField;
    private ParameterTextField<Integer> testCaseLengthTextField;
    private ParameterTextField<Double> inputPreferenceTextField;
    private ParameterTextField<Double> reduceInputPreferenceTextField;
    private ParameterTextField<Double> edgeDelayPreferenceTextField;
    private ParameterTextField<Integer> attemptsTextField;
    private ParameterTextField<Integer> initialTrainingSetSize;

    // Shared between getTestResult and testImage for execution
    private int executionIndex = -1;
    /**
     * True while the Active radio button is selected. It changes together with treeViewUpdater in
     * the approach toggle listener, so when it is true the updater is an ActiveTreeViewUpdater.
     * startExperiment and executeTest rely on that pairing when they cast the updater, and the
     * jump handlers rely on it when they pick tree labels.
     */
    boolean activeApproach = false;
    

    /**
     * The parameter fields must exist before the ChoiceBox listeners are added. Setting the first
     * experiment's name at the end of that block fires populateParameterUi and updateAutomatonTab
     * right away.
     */
    @FXML
    void initialize() {

        // Initialize text fields
        initializeParameterTab();

        // Generate experiments
        experiments = new ArrayList<>();
        // The first experiment in this list becomes the initial selection, and the names double as
        // lookup keys in experimentForName.
        experiments.add(Experiment.light());
        experiments.add(Experiment.cas());
        experiments.add(Experiment.pc());
        experiments.addAll(Experiment.randomExperiments());

        // Initialize ChoiceBox with experiments
        systemChoice.getItems().setAll(experiments.stream().map(Experiment::getName).collect(Collectors.toList()));
        systemChoice.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> populateParameterUi(newValue));
        systemChoice.getSelectionModel().selectedItemProperty().addListener((obs, oldValue, newValue) -> updateAutomatonTab(newValue));
        systemChoice.setValue(experiments.get(0).getName());

        // The passive updater matches activeApproach starting as false; the approach toggle
        // listener later swaps it.
        treeViewUpdater = new TreeViewUpdater(evolutionTreeView);

        // Add listener to populate data
        evolutionTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldVal, newVal) -> {
            // Every new selection first clears the labels, both figures, the displayed individual
            // and test, and the stepping state.
            resetTestData();
            if (newVal == null) {
                exportButton.setVisible(false);
                return;
            }
            Displayable actValue = null;
            TreeItem<Displayable> selectedItem = newVal;
            // A generation node, whose short text looks like "Gen. 12", has no figure of its own,
            // so its child labelled Best overall is shown in its place. Any other item is shown as
            // selected.
            if (newVal.getValue().shortDescription.matches("Gen\\. \\d+")) {
                actValue = newVal.getChildren().stream()
                        .filter(tItem -> tItem.getValue().getShortDescription().contains("Best overall")).findAny()
                        .map(TreeItem::getValue).orElse(null);
            } else {
                actValue = selectedItem.getValue();
            }
            // The description label is only overwritten when the item has long text, so an item
            // without it leaves the previous description in place.
            if (actValue.hasLongText()) {
                dataDescriptionLabel.setText(actValue.getLongDescription());
            }
            if (actValue.hasFigure()) {
                exportButton.setVisible(true);
                if (actValue instanceof IndividualDisplayable) {
                    setIndividualData((IndividualDisplayable) actValue);
                    taView.getEngine().loadContent(actValue.getSvgFigure());
                    testView.getEngine().loadContent("");
                } else if (actValue instanceof TestDisplayable) {
                    // A test item sits two levels below its individual. The grandparent's value
                    // supplies the automaton figure and the data labels, and the test's own figure
                    // goes to the test view. displayedTest is set only in this branch, and the
                    // test handlers need it to be non-null.
                    Displayable taDisplayable = selectedItem.getParent().getParent().getValue();
                    setIndividualData((IndividualDisplayable) taDisplayable);
                    taView.getEngine().loadContent(taDisplayable.getSvgFigure());
                    testView.getEngine().loadContent(actValue.getSvgFigure());
                    displayedTest = (TestDisplayable) actValue;
                }
            } else {
                exportButton.setVisible(false);
            }
        });

        // The bar stays hidden until startExperiment shows it for the first run.
        evolutionProgress.setVisible(false);

        // Add zoom to images
        taView.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.isShiftDown()) {
                // Shift plus scroll zooms instead of scrolling, and consuming the event stops the
                // page from moving. One wheel notch, with deltaY equal to multiplierY, changes the
                // zoom by 0.1, for example from 1.0 to 1.1.
                taView.setZoom(taView.getZoom() + (0.1 * event.getDeltaY() / event.getMultiplierY()));
                event.consume();
            }
        });
        // Add zoom to automaton tap
        autTabWebView.addEventFilter(ScrollEvent.SCROLL, event -> {
            if (event.isShiftDown()) {
                autTabWebView.setZoom(autTabWebView.getZoom() + (0.1 * event.getDeltaY() / event.getMultiplierY()));
                event.consume();
            }
        });

        // Reset animation when speed changes
        animationSpeedSlider.valueProperty().addListener((ov, old_val, new_val) -> resetAnimation() );

    }

    /**
     * Renders the selected experiment's dot text to SVG by piping it through the Graphviz dot
     * command, found through the process PATH, and shows the result in the automaton tab.
     */
    private void updateAutomatonTab(String selectedExperiment){
        Experiment chosenExperiment = experimentForName(selectedExperiment);
        
        autTabLabel.setText(chosenExperiment.getName());
        try {
            String dotContent = chosenExperiment.getDotContent();
            ProcessBuilder b = new ProcessBuilder("dot", "-Tsvg");
            Process proc = b.start();
            PrintWriter os = new PrintWriter(proc.getOutputStream());
            os.write(dotContent);
            // Closing the writer ends dot's standard input, which tells dot that the whole graph
            // has arrived. The read below then collects everything dot prints until its output
            // closes.
            os.close();
            InputStream is = proc.getInputStream();
            String svg = IOUtils.toString(is);
            // dot has written all it will; its streams are closed and its end awaited.
            is.close();
            proc.getErrorStream().close();
            proc.onExit().join();
            // Reduce font size
            svg = svg.replaceAll("font-size=\"14.00\"", "font-size=\"10.00\"");
            autTabWebView.getEngine().loadContent(svg);
        } catch (IOException e) {
            System.out.println(e);
            autTabWebView.getEngine().loadContent("Could not load original automaton");
        } catch (ParserException e) {
            System.out.println(e);
            autTabWebView.getEngine().loadContent("Could not load original automaton");
        }
    }

    /**
     * Builds every parameter text field. Each field gets a label, a parser from text, a formatter
     * back to text and the HBox it is placed in; some also get an extra range check with the
     * message shown when it fails.
     */
    private void initializeParameterTab() {
        testLengthTextField = new ParameterTextField<>("Test Stop Probability", Double::parseDouble,
                d -> d.toString(), testParameterBox);
        // Open interval: 0.0 and 1.0 are both rejected, while 0.5 is accepted.
        testLengthTextField.setAdditionalConstraint(new ImmutablePair<>(dv -> dv > 0.0 && dv < 1.0, "Value must be in (0.0,1.0)"));
        nrTestsTextField = new ParameterTextField<>("Number of Tests", Integer::parseInt, i -> i.toString(),
                testParameterBox);
        nrTestsTextField.setAdditionalConstraint(posIntConstraint);
        nrGenTextField = new ParameterTextField<>("# Generations", Integer::parseInt, i -> i.toString(),
                genProgParameterBox1);
        nrGenTextField.setAdditionalConstraint(posIntConstraint);
        popSizeTextField = new ParameterTextField<>("Population Size", Integer::parseInt, i -> i.toString(),
                genProgParameterBox1);
        popSizeTextField.setAdditionalConstraint(posIntConstraint);
        selSizeTextField = new ParameterTextField<>("Initial n_sel", Integer::parseInt, i -> i.toString(),
                genProgParameterBox1);
        selSizeTextField.setAdditionalConstraint(posIntConstraint);
        stopProbMutationTextField = new ParameterTextField<>("Mutation Stop Probability", Double::parseDouble,
                d -> d.toString(), genProgParameterBox2);
        // Unlike the test stop probability, this one may be exactly 1.0, but it may not be 0.0.
        stopProbMutationTextField.setAdditionalConstraint(new ImmutablePair<>(dv -> dv > 0.0 && dv <= 1.0, "Value must be in (0.0,1.0]"));
        crossoverProbTextField = new ParameterTextField<>("Crossover Probability", Double::parseDouble,
                d -> d.toString(), genProgParameterBox2);
        crossoverProbTextField.setAdditionalConstraint(new ImmutablePair<>(dv -> dv >= 0.0 && dv <= 1.0, "Value must be in [0.0,1.0]"));
        maxSelWoChangeTextField = new ParameterTextField<>("Max. Generations Without Improvements", Integer::parseInt,
                i -> i.toString(), genProgParameterBox2);
        maxSelWoChangeTextField.setAdditionalConstraint(posIntConstraint);
        simplifyFrequencyTextField = new ParameterTextField<>("Simplify Frequency", Integer::parseInt,
                i -> i.toString(), genProgParameterBox2);
        // -1 is the only non-positive value accepted, and the message says it turns simplification
        // off. Values such as 0 and -2 are rejected.
        simplifyFrequencyTextField.setAdditionalConstraint(
                new ImmutablePair<>(v -> v > 0 || v == -1, "Value must be larger than 0 or equal to -1 to disable simplfication"));
        nrClocksTextField = new ParameterTextField<>("# Clocks", Integer::parseInt, i -> i.toString(), sutParameterBox);
        nrClocksTextField.setAdditionalConstraint(posIntConstraint);
        largestConstantTextField = new ParameterTextField<>("Largest Constant", Integer::parseInt, i -> i.toString(),
                sutParameterBox);
        largestConstantTextField.setAdditionalConstraint(posIntConstraint);
        // Accepts comma-separated numbers that each have a decimal point. "1.5,2.0" gives [1.5,
        // 2.0], while "1,2" fails the pattern and throws. A trailing comma, as in "1.5,", passes,
        // because split drops trailing empty tokens, and gives [1.5].
        Function<String, List<Double>> relDelayParser = relDelayString -> {
            if (!relDelayString.matches("(\\d+\\.\\d+,)*(\\d+\\.\\d+)?")) {
                throw new RuntimeException();
            }
            // The pattern also matches the empty string. Split would turn it into one empty token
            // that parseDouble rejects, so it is mapped to an empty list instead, which
            // readParameterUi later turns into a LimitedDoubleDelayChooser.
            if (relDelayString.length() == 0) {
                return new ArrayList<>();
            }
            return Arrays.stream(relDelayString.split(",")).map(Double::parseDouble).collect(Collectors.toList());
        };
        // Inverse of the parser: [1.5, 2.0] becomes "1.5,2.0", and an empty list becomes an empty
        // string, which the parser accepts again.
        Function<List<Double>, String> relDelayserializer = relDelays -> relDelays.stream().map(Object::toString)
                .collect(Collectors.joining(","));
        relevantDelaysTextField = new ParameterTextField<List<Double>>("Relevant Delays", relDelayParser,
                relDelayserializer, sutParameterBox);
        passFitnessTextField = new ParameterTextField<Double>("Pass Fitness", Double::parseDouble, i -> i.toString(),
                fitnessParameterBox);
        nondetFitnessTextField = new ParameterTextField<Double>("Non-Det. Fitness", Double::parseDouble,
                i -> i.toString(), fitnessParameterBox);
        outputFitnessTextField = new ParameterTextField<Double>("# Outputs Fitness", Double::parseDouble,
                i -> i.toString(), fitnessParameterBox);
        stepsFitnessTextField = new ParameterTextField<Double>("# Steps Fitness", Double::parseDouble,
                i -> i.toString(), fitnessParameterBox);
        sizePenaltyFitnessTextField = new ParameterTextField<Double>("Size Penalty Fitness", Double::parseDouble,
                i -> i.toString(), fitnessParameterBox);
        refinementItertationsTextField = new ParameterTextField<Integer>("# Refinement Iterations", Integer::parseInt,
                i -> i.toString(), activeParameterBox);
        testCaseLengthTextField = new ParameterTextField<Integer>("Trace Length", Integer::parseInt,
                i -> i.toString(), activeParameterBox);
        inputPreferenceTextField = new ParameterTextField<Double>("Follow Unknown Inputs (P)", Double::parseDouble,
                i -> i.toString(), activeParameterBox);
        reduceInputPreferenceTextField = new ParameterTextField<Double>("Reduce Unkown Inputs", Double::parseDouble,
                i -> i.toString(), activeParameterBox);
        edgeDelayPreferenceTextField = new ParameterTextField<Double>("Test Guard Constant (P)", Double::parseDouble,
                i -> i.toString(), activeParameterBox);
        attemptsTextField = new ParameterTextField<Integer>("# Walks", Integer::parseInt,
                i -> i.toString(), activeParameterBox);
        initialTrainingSetSize = new ParameterTextField<Integer>("# Initial Training Set", Integer::parseInt,
                i -> i.toString(), activeParameterBox);
        initMutators();
        mutatorTableView.widthProperty().addListener((obs, oldVal, newVal) -> {
            // Leaves 88 pixels beside the name column: 70 for the weight column and 18 more. A
            // 500-pixel table gives the name column 412.
            mutatorNameColumn.setPrefWidth(newVal.intValue() - 70 - 18);
            mutatorWeightColumn.setPrefWidth(70.0);
        });
        
        // Switches the learning mode. The old updater is reset, a new updater of the matching kind
        // replaces it, and the crossover default and the enabled state of the active-only fields
        // follow the mode, using the same values that populateParameterUi applies.
        approachToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            RadioButton selectedRadioButton = (RadioButton) approachToggleGroup.getSelectedToggle();
            // The mode is decided by the radio button's label text, so only a button reading
            // exactly "Active" selects active learning.
            activeApproach = selectedRadioButton.getText().equals("Active");
            treeViewUpdater.reset();

            if (activeApproach) {
                disableActive(false);
                crossoverProbTextField.setValue(0.05);
                treeViewUpdater = new ActiveTreeViewUpdater(evolutionTreeView);
            } else {
                disableActive(true);
                crossoverProbTextField.setValue(0.25);
                treeViewUpdater = new TreeViewUpdater(evolutionTreeView);
            }
        });
    }

    /**
     * Fills the mutator table with the default configs and makes only the weight column editable.
     * A committed edit is written into the row's current MutatorConfig, and readParameterUi later
     * passes those rows to the parameters.
     */
    private void initMutators() {
        // Initialize mutator table
        List<MutatorConfig> mutators = allMutators();

        mutatorNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        // The cell shows a fresh string built from the integer weight, so the column holds text
        // while the model keeps an int.
        mutatorWeightColumn
                .setCellValueFactory(p -> new SimpleStringProperty(Integer.toString(p.getValue().getWeight())));

        mutatorTableView.getItems().setAll(mutators);
        mutatorTableView.setEditable(true);

        mutatorWeightColumn.setEditable(true);
        mutatorWeightColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // Text that Integer.parseInt rejects, such as "2.5" or an empty cell, leaves the stored
        // weight as it was and shows a warning. The row is found by its position in the table.
        mutatorWeightColumn.setOnEditCommit(event -> {
            try {
                int newVal = Integer.parseInt(event.getNewValue());
                mutatorTableView.getItems().get(event.getTablePosition().getRow()).setWeight(newVal);
            } catch (Exception e) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Enter a valid integer");
                alert.setContentText("Only integer values are allowed for mutator weights!");
                alert.showAndWait();
            }
        });
    }

    /**
     * Each entry pairs a factory lambda over (r, taGen, lConst) with a display name and a starting
     * weight. The name is the key that populateParameterUi matches against an experiment's own
     * configs. Every one of the thirteen entries starts at weight 1, except change source at 0.
     */
    private List<MutatorConfig> allMutators() {
        List<MutatorConfig> mutators = new ArrayList<>();
        // Add all mutators
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new AddGuardConstraintMutator(r, taGen), "add constraint",
                1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add location", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add edge", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 0));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove edge", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new SinkStateMutator(taGen), "sink location", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new SplitStateMutator(r, taGen), "split location", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split edge", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new MergeStateMutator(r), "merge location", 1));
        return mutators;
    }

    /**
     * Copies the chosen experiment's values into every field. The generation, test and
     * refinement-iteration counts come from the experiment itself, which readParameterUi writes
     * back, so re-selecting an experiment shows the counts last read for it.
     */
    private void populateParameterUi(String selectedExperiment) {

        Experiment chosenExperiment = experimentForName(selectedExperiment);
        Parameters params = chosenExperiment.getParams();
        // Test Parameters
        testLengthTextField.setValue(params.getTestParams().getTestStopProb());
        nrTestsTextField.setValue(chosenExperiment.getPassiveNrTest());
        // SUL Parameters
        nrClocksTextField.setValue(params.getSutParams().getNrClock());
        largestConstantTextField.setValue(params.getSutParams().getLargestConstant());
        relevantDelaysTextField.setValue(params.getSutParams().getRelevantDelays());
        // Random Seed
        randomSeedTextField.setText(Long.toString(params.getRandomSeed()));
        // GenProgParams
        nrGenTextField.setValue(chosenExperiment.getPassiveNrGen());
        maxSelWoChangeTextField.setValue(params.getGenProgParams().getMaxSelectionsWithoutChange());
        popSizeTextField.setValue(params.getGenProgParams().getPopulationSize());
        selSizeTextField.setValue(params.getGenProgParams().getSelectionSize());
        simplifyFrequencyTextField.setValue(params.getGenProgParams().getSimplifyFrequency());
        stopProbMutationTextField.setValue(params.getGenProgParams().getStopProbMutation());
        // Mutators
        List<MutatorConfig> newTableConfig = mutatorTableView.getItems().stream().map(currentConfig -> {
            Optional<MutatorConfig> config = params.getGenProgParams().getMutators().stream()
                    .filter(mConfig -> mConfig.getName().equals(currentConfig.getName())).findAny();
            if (config.isPresent()) {
                return new MutatorConfig(config.get().getMutator(), config.get().getName(), config.get().getWeight());
            }
            return new MutatorConfig(currentConfig.getMutator(), currentConfig.getName(), 0);
        }).collect(Collectors.toList());
        mutatorTableView.getItems().setAll(newTableConfig);
        // Fitness parameters
        passFitnessTextField.setValue(params.getFitnessParams().getPassFitness());
        nondetFitnessTextField.setValue(params.getFitnessParams().getNondetFitness());
        outputFitnessTextField.setValue(params.getFitnessParams().getOutputWeight());
        stepsFitnessTextField.setValue(params.getFitnessParams().getTestDepthWeight());
        sizePenaltyFitnessTextField.setValue(params.getFitnessParams().getSizePenaltyFactor());

        // Active parameters
        refinementItertationsTextField.setValue(chosenExperiment.getActiveNrIteration());
        testCaseLengthTextField.setValue(params.getActiveParams().getMaxTestCaseLength());
        inputPreferenceTextField.setValue(params.getActiveParams().getPreferInputProb());
        reduceInputPreferenceTextField.setValue(params.getActiveParams().getReduceInputPreferation());
        edgeDelayPreferenceTextField.setValue(params.getActiveParams().getTransitionDelayProb());
        attemptsTextField.setValue(params.getActiveParams().getMaxAttempts());
        // The initial training set size is always reset to 1 and is not taken from the experiment.
        initialTrainingSetSize.setValue(1);
        
        // Disable active parameters if n the passive
        if (!activeApproach) {
            crossoverProbTextField.setValue(0.25);
            disableActive(true);
        } else {
            crossoverProbTextField.setValue(0.05);
            disableActive(false);
        }
    }
    
    private Experiment experimentForName(String selectedExperiment) {
        // Finds the experiment by exact name. Optional.get throws NoSuchElementException if no
        // experiment has that name, and with duplicate names any one match may be returned.
        return experiments.stream().filter(e -> e.getName().equals(selectedExperiment)).findAny().get();
    }
    
    /*
     * Disable and enable active learning parameters
     */
    public void disableActive(boolean disable) {
        // Only the seven active-learning fields are toggled. Shared fields such as generations and
        // tests stay editable in both modes.
        refinementItertationsTextField.setDisable(disable);
        testCaseLengthTextField.setDisable(disable);
        inputPreferenceTextField.setDisable(disable);
        reduceInputPreferenceTextField.setDisable(disable);
        edgeDelayPreferenceTextField.setDisable(disable);
        attemptsTextField.setDisable(disable);
        initialTrainingSetSize.setDisable(disable);
    }

    /**
     * Builds a fresh Parameters object from the UI. An exception thrown here, such as the seed
     * message below, is shown by startExperiment in a warning, and nothing is started. The counts
     * stored into the experiment below may already have been written by then.
     */
    private Parameters readParameterUi() throws Exception {
        // Start with plain default parameter
        // Select experiment
        Experiment chosenExperiment = experiments.stream().filter(e -> e.getName().equals(systemChoice.getValue()))
                .findAny().get();
        // Works on a copy of the defaults. Of these, only the non-determinism stop flags and, when
        // learning passively, the active parameters are used further down; every other value is
        // rebuilt from the UI.
        Parameters params = chosenExperiment.getDefaultParams().copy();
        // Random seed
        long randomSeed = 1L;
        try {
            // The seed field is plain text without a parser, so a non-numeric value is turned into
            // an exception with a readable message.
            randomSeed = Long.parseLong(randomSeedTextField.getText());
        } catch (NumberFormatException e) {
            throw new Exception("Enter a valid integer as random seed");
        }
        // Active learning parameter - the defaults, replaced only when active learning
        ActiveParameters activeParams = params.getActiveParams();
        
        // Passive learning parameters
        // ------ //
        // Number of generations and number of tests are additionally copied
        // into the current experiment.
        int maxNrGen = nrGenTextField.read();
        int nrTests = nrTestsTextField.read();
        // These are stored before the mode split, so the experiment keeps the totals as typed
        // rather than the per-iteration values computed below.
        chosenExperiment.setPassiveNrGen(maxNrGen);
        chosenExperiment.setPassiveNrTest(nrTests);
        chosenExperiment.setActiveNrIteration(refinementItertationsTextField.read());
        // -----
        
        if (activeApproach) {
            // Split number of generations by the number of iterations.
            maxNrGen = maxNrGen / refinementItertationsTextField.read();
            // New test input size is equal to the size of the initial training
            // set.
            nrTests = initialTrainingSetSize.read();
            // Generations for a active learning iteration
            int activeGen = nrGenTextField.read();
            // Maximum size of the training data set
            int maxTests = nrTestsTextField.read();
            // Maximum test case length
            int maxTCLength = testCaseLengthTextField.read();
            // Follow certain inputs with high probability
            double inputPref = inputPreferenceTextField.read();
            // Reduction of the input preference, currently manually selected
            double reduceInput = reduceInputPreferenceTextField.read();
            // Probability to replace delay with a relevant delay constant.
            // Hand selected
            double edgeDelay = edgeDelayPreferenceTextField.read();
            // Maximum number of random walks
            int maxAttempts = attemptsTextField.read();
            // The right side is a double division. With 100 tests and 5 iterations: 100 / 4.5 =
            // 22.2, rounded up to 23. Because of the 0.9 factor, the per-iteration allowances add
            // up to more than the total (5 × 23 = 115).
            int maxAddedTests = (int) Math
                    .ceil(nrTestsTextField.read() / (refinementItertationsTextField.read() * 0.9));

            // activeGen is the total generation count as typed, while maxNrGen, passed to
            // GenProgParameters below, is the per-iteration share.
            activeParams = new ActiveParameters(maxTests, maxTCLength, inputPref, reduceInput, maxAddedTests,
                    maxAttempts, edgeDelay, activeGen);
        }

        // New test parameters
        double testStopProb = testLengthTextField.read();
        TestParameters testParams = new TestParameters(testStopProb, nrTests);
        // Fitness parameters
        double passFitness = passFitnessTextField.read();
        double nondetFitness = nondetFitnessTextField.read();
        double testDepthWeight = stepsFitnessTextField.read();
        double outputWeight = outputFitnessTextField.read();
        double sizePenaltyFactor = sizePenaltyFitnessTextField.read();
        // Non-determinism stop flags are taken from the default parameters
        FitnessParameters fitnessParams = new FitnessParameters(passFitness, nondetFitness, testDepthWeight,outputWeight, sizePenaltyFactor, params.getFitnessParams().isStopOnInputNonDet(),params.getFitnessParams().isStopOnOutputNonDet());
        
        // Gen. Prog. parameters
        int simplifyFrequency = simplifyFrequencyTextField.read();
        int maxSelectionsWithoutChange = maxSelWoChangeTextField.read();
        double stopProbMutation = stopProbMutationTextField.read();
        int selectionSize = selSizeTextField.read();
        // additionalRandom is fixed at 0 and nElit at 1; neither has a field in the UI.
        int additionalRandom = 0;
        int populationSize = popSizeTextField.read();
        int nElit = 1;
        double crossoverProbability = crossoverProbTextField.read();
        GenProgParameters<Double> genProgParams = new GenProgParameters<>(populationSize, additionalRandom,
                selectionSize, maxNrGen, stopProbMutation, maxSelectionsWithoutChange, nElit, simplifyFrequency,
                crossoverProbability);
        // Every table row is added as it stands, including rows with weight 0.
        mutatorTableView.getItems().forEach(genProgParams::addMutator);

        // SUL parameters
        int largestConstant = largestConstantTextField.read();
        // The initial state bound is fixed at 2 and has no field in the UI.
        int initialMaxStates = 2;
        int maxNrClock = nrClocksTextField.read();
        SutParameters sutParams = new SutParameters(largestConstant, initialMaxStates, maxNrClock);
        List<Double> relDelays = relevantDelaysTextField.read();
        relDelays.forEach(sutParams::addRelevantDelay);
        // Create appropriate delay chooser
        DelayChooser<Double> delayChooser;
        // Without relevant delays, a LimitedDoubleDelayChooser is built from the largest constant;
        // otherwise a HintBasedDoubleChooser gets the delay list. Both use a Random seeded with
        // -1, independent of the seed field.
        if (relDelays.size() == 0) {
            delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
        } else {
            delayChooser = new HintBasedDoubleChooser(relDelays, new Random(-1));
        }
        return new Parameters(randomSeed, genProgParams, testParams, sutParams, fitnessParams, activeParams,delayChooser);
    }

    /**
     * Returns the data pane and test controls to the state with nothing selected. An
     * executionIndex of -1 and both toggles off mean no test step or path is shown, and the step
     * buttons stay hidden until startTestExecution shows them again.
     */
    private void resetTestData() {
        taDataFailLabel.textProperty().set("");
        taDataNonDetLabel.textProperty().set("");
        taDataPassLabel.textProperty().set("");
        taDataOutputLabel.textProperty().set("");
        taDataStepsLabel.textProperty().set("");
        taView.getEngine().loadContent("");
        testView.getEngine().loadContent("");
        taDataFitnessLabel.textProperty().set("");
        displayedIndividual = null;
        displayedTest = null;
        executionIndex = -1;
        executeTestButton.setSelected(false);
        showTestPathButton.setSelected(false);
        backTestStepButton.setVisible(false);
        nextTestStepButton.setVisible(false);
    }

    private void setIndividualData(IndividualDisplayable disp) {
        Individual<Double> ind = disp.getIndividual();
        FitnessData<Double> fitness = ind.getFitness();
        // The fail count adds four outcomes: plain fails, wrong delays and both kinds of
        // non-determinism stop. For example, 3 + 1 + 0 + 2 shows 6.
        taDataFailLabel.textProperty().set(
                Integer.toString(fitness.getNrFail() + fitness.getNrWrongDelay() + fitness.getNrInputNonDetStop()
                        + fitness.getNrOutputNonDetStop()));
        taDataNonDetLabel.textProperty().set(Integer.toString(fitness.getNrNonDetSome()));
        taDataPassLabel.textProperty().set(Integer.toString(fitness.getNrPass()));
        // The accumulated output count is shown halved with integer division, so 7 shows as 3.
        taDataOutputLabel.textProperty().set(Long.toString(fitness.getAccumulatedNrOutputs() / 2));
        taDataStepsLabel.textProperty().set(Long.toString(fitness.getAccumulatedReachedTestDepth()));
        // The fitness is shown with two decimals, so 0.8765 shows as 0.88.
        taDataFitnessLabel.textProperty().set(String.format("%.2f", fitness.getActualFitness()));
        displayedIndividual = disp;
    }

    /**
     * Reads the parameters, resets the views and runs one passive or active learning run on a new
     * background thread. The task body reads activeApproach when it starts running, not when the
     * button is pressed.
     */
    @FXML
    void startExperiment(ActionEvent event) {

        // A task that is still running blocks a new start. A finished, failed or cancelled task
        // has already been cleared by resetExperiment or stopExperiment.
        if (this.evolutionTask != null && this.evolutionTask.isRunning()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Experiment running");
            alert.setContentText("Stop the running experiment before starting a new one!");
            alert.showAndWait();
            return;
        }
        // Select experiment
        Experiment chosenExperiment = experiments.stream().filter(e -> e.getName().equals(systemChoice.getValue()))
                .findAny().get();
        this.currentExperiment = chosenExperiment;

        // Read parameter from UI
        try {
            // The parameters are stored in the experiment before the task exists, and the task
            // body reads them back from there.
            currentExperiment.setParams(readParameterUi());
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Unable to read parameter");
            alert.setContentText(e.getMessage());
            alert.showAndWait();
            return;
        }

        // Reset TreeView and test data
        treeViewUpdater.reset();
        resetTestData();
        currentGenProg = null;
        evolutionProgress.setVisible(true);
        evolutionProgressLabel.setVisible(true);
        evolutionProgressPara.setVisible(true);
        evolutionProgressLabelPara.setVisible(true);
        evolutionProgress.setProgress(0.0);
        evolutionProgressLabel.setText("0 %");
        evolutionProgressPara.setProgress(0.0);
        evolutionProgressLabelPara.setText("0 %");

        // Create and start Task
        this.evolutionTask = new Task<Void>() {

            @Override
            protected Void call() throws Exception {
                // Both programmers get this task's isCancelled as their cancellation check, so
                // stopExperiment's cancel reaches them through this reference.
                Task<Void> taskref = this;
                GeneticProgrammer<Double> genProg = chosenExperiment.getParams()
                        .instantiate(currentExperiment.getSul());
                genProg.setCancellation(() -> taskref.isCancelled());
                // The same semaphore that pausePressed acquires, so the pause button and the run
                // share one permit.
                genProg.setOperationLock(Optional.of(operationLock));
                if (!activeApproach) {
                    
                    int maxGen = chosenExperiment.getParams().getGenProgParams().getMaxNrGen();
                    
                    // History listeners fire on this worker thread, so the UI update is posted
                    // with Platform.runLater. Progress is the new history value over the
                    // generation limit: 30 of 120 gives 0.25 and the label "25 %".
                    genProg.addHistoryListener((obs, oldVal, newVal) -> Platform.runLater(() -> {
                        double progress = newVal.doubleValue() / maxGen;
                        String progText = String.format("%d %%", Math.round(progress * 100));
                        evolutionProgress.setProgress(progress);
                        evolutionProgressPara.setProgress(progress);
                        // A percentage posted late must not overwrite the Stopped or Finished text
                        // set by the task's end handlers.
                        if (!"Stopped".equals(evolutionProgressLabel.getText())
                                && !"Finished".equals(evolutionProgressLabel.getText())) {
                            evolutionProgressLabel.setText(progText);
                            evolutionProgressLabelPara.setText(progText);
                        }
                    }));
                    // Dynamic tree view updated
                    genProg.addHistoryListener(treeViewUpdater);
                    treeViewUpdater.setGeneticProgrammer(genProg);
                    currentGenProg = genProg;
                    genProg.init();
                    genProg.run();
                } else {
                    // The active run wraps the programmer built above. Its progress limit is the
                    // active parameters' maximum generations divided by the generations per run,
                    // and readParameterUi computed the generations per run as the typed total
                    // divided by the iteration count.
                    ActiveGeneticProgrammer<Double> activeGenProgrammer = chosenExperiment.getParams()
                            .activeInstantiate(currentExperiment.getSul(), genProg);
                    // Compute the maximum number of iterations
                    int maxGen = chosenExperiment.getParams().getActiveParams().getMaxGenerations()
                            / chosenExperiment.getParams().getGenProgParams().getMaxNrGen();
                    
                    activeGenProgrammer.addHistoryListener((obs, oldVal, newVal) -> Platform.runLater(() -> {
                        double progress = newVal.doubleValue() / maxGen;
                        String progText = String.format("%d %%", Math.round(progress * 100));
                        evolutionProgress.setProgress(progress);
                        evolutionProgressPara.setProgress(progress);
                        if (!"Stopped".equals(evolutionProgressLabel.getText())
                                && !"Finished".equals(evolutionProgressLabel.getText())) {
                            evolutionProgressLabel.setText(progText);
                            evolutionProgressLabelPara.setText(progText);
                        }
                    }));
                    
                    // The cast holds because activeApproach and the updater type change together
                    // in the approach toggle listener.
                    ActiveTreeViewUpdater activeTVU = (ActiveTreeViewUpdater) treeViewUpdater;
                    activeTVU.reset();
                    activeGenProgrammer.addHistoryListener(activeTVU);
                    activeGenProgrammer.setCancellation(() -> taskref.isCancelled());
                    activeTVU.setActiveGeneticProgrammer(activeGenProgrammer);
                    genProg.restrictedTCInit();
                    activeGenProgrammer.run();
                }
                return null;
            }
        };

        // Task state handlers run on the JavaFX application thread. Each one calls
        // resetExperiment, which clears evolutionTask so a new start is allowed.
        this.evolutionTask.setOnCancelled(vIgnore -> {
            System.out.println("Task cancelled");
            Platform.runLater(() -> {
                evolutionProgressLabel.setText("Stopped");
                evolutionProgressLabelPara.setText("Stopped");
            });
            resetExperiment();
        });
        // A failure is reported only on the console, with the message and stack trace; no dialog
        // is shown.
        this.evolutionTask.setOnFailed(vIgnore -> {
            System.out.println("Task failed");
            System.out.println(evolutionTask.exceptionProperty().get().getMessage());
            evolutionTask.exceptionProperty().get().printStackTrace();
            resetExperiment();
        });
        this.evolutionTask.setOnSucceeded(vIgnore -> {
            System.out.println("Task succeeded");
            Platform.runLater(() -> {
                evolutionProgressLabel.setText("Finished");
                evolutionProgressLabelPara.setText("Finished");
            });
            resetExperiment();
        });
        Thread evolutionThread = new Thread(this.evolutionTask);
        evolutionThread.start();
    }

    /**
     * Only the experiment and task references are cleared. currentGenProg, the tree and the
     * updater's programmer remain, so results can still be browsed, tests executed and mutations
     * inserted after a run ends.
     */
    private void resetExperiment() {
        this.currentExperiment = null;
        this.evolutionTask = null;
    }

    @FXML
    void stopExperiment(ActionEvent event) {
        // cancel only requests cancellation; the programmers see it through their isCancelled
        // check, and the cancelled handler then resets the run state. The field is cleared at once
        // so that a new start is not blocked.
        if (this.evolutionTask != null) {
            System.out.println("Cancelling");
            this.evolutionTask.cancel();
            this.evolutionTask = null;
        }
    }

    @FXML
    void jumpToNextBest(ActionEvent event) {
        jumpToNextBest(true);
    }

    @FXML
    void exportSVG(ActionEvent event) {
        // Derives a file name from the description label: the text after the first colon is cut,
        // the rest is lower-cased and each other character becomes an underscore. "Gen. 3: ..."
        // becomes "gen. 3", then "gen__3", then "gen_3.svg".
        String fileName = dataDescriptionLabel.getText().replaceFirst(":.+$", "").toLowerCase().replaceAll("[^a-z0-9]",
                "_").replaceAll("_+", "_");
        fileName = fileName.endsWith("_") ? fileName.substring(0, fileName.length() - 1) : fileName;
        fileName += ".svg";
        // The file holds the displayed individual's figure even when a test item is selected,
        // because the test branch also sets displayedIndividual to the test's owner.
        String svg = displayedIndividual.getSvgFigure();

        // Dialog to save automaton
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Timed Automaton");
        fileChooser.setInitialFileName(fileName);
        // The dialog is owned by the window that contains the clicked button.
        Stage stage = (Stage) ((Control) event.getSource()).getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);
        if (file != null) {
            try {
                Files.write(file.toPath(), svg.getBytes());
            } catch (IOException e) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Unable to save");
                alert.setContentText("It was not possible to save the automaton in the specified location.");
                alert.showAndWait();
            }
        }
    }

    /**
     * Walks the generations in tree order and selects the first labelled child whose fitness is
     * strictly above the displayed one, so each call steps to the next improvement rather than to
     * the maximum. With a displayed fitness of 0.6 and generation bests of 0.5, 0.6, 0.8 and 0.9,
     * the generation with 0.8 is chosen.
     */
    void jumpToNextBest(boolean showAlert) {
        // Select next fitter individual in any subsequent generation
        double displayedFitness = 0.0;
        // When nothing is displayed, the comparison starts from 0.0, so the first generation with
        // positive fitness is chosen.
        if (displayedIndividual != null) {
            displayedFitness = displayedIndividual.getIndividual().getFitness().getActualFitness();
        }
        // Effectively final copy for the lambdas
        double displayedFitnessClosure = displayedFitness;

        ObservableList<TreeItem<Displayable>> generationItems = evolutionTreeView.getRoot().getChildren();
        Optional<TreeItem<Displayable>> nextBest = Optional.empty();
        // Passive trees mark each generation's best with "Best overall", and active trees mark it
        // with "Hypothesis".
        if(!activeApproach){
            nextBest = generationItems.stream()
                    .map(genItem -> genItem.getChildren().stream()
        
                            .filter(p -> p.getValue().getShortDescription().contains("Best overall") && ((IndividualDisplayable)p.getValue()).getIndividual().getFitness().getActualFitness() > displayedFitnessClosure)
                            .findAny())
                    .filter(Optional::isPresent).map(Optional::get).findFirst();
        }
        else {
            nextBest = generationItems.stream()
                    .map(genItem -> genItem.getChildren().stream()
        
                            .filter(p -> p.getValue().getShortDescription().contains("Hypothesis") && ((IndividualDisplayable)p.getValue()).getIndividual().getFitness().getActualFitness() > displayedFitnessClosure)
                            .findAny())
                    .filter(Optional::isPresent).map(Optional::get).findFirst();
        }
        // The animation passes false, so reaching the best individual stays silent there, while
        // the button shows a dialog.
        if (nextBest.isPresent()) {
            evolutionTreeView.getSelectionModel().select(nextBest.get());
        } else if (showAlert) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Best already select");
            alert.setContentText("You already selected the best TA currently found.");
            alert.showAndWait();
            return;
        }
    }

    /**
     * Selects the labelled child with the highest fitness across all generations. Every generation
     * item must have such a child, because get throws NoSuchElementException otherwise. An empty
     * tree selects nothing.
     */
    @FXML
    void jumpToBest(ActionEvent event) {
        // Jump to best TA currently found
        ObservableList<TreeItem<Displayable>> generationItems = evolutionTreeView.getRoot().getChildren();
        
        Optional<TreeItem<Displayable>> bestOverall = null;
        if(!activeApproach){
            bestOverall = generationItems
                    .stream()
                    .map(genItem -> genItem.getChildren().stream()
                            .filter(c -> c.getValue().getShortDescription().contains("Best overall")).findAny().get())
                    .max((id1, id2) -> ((IndividualDisplayable) id1.getValue()).getIndividual()
                            .getFitness()
                            .getActualFitness()
                            .compareTo(((IndividualDisplayable) id2.getValue()).getIndividual()
                                    .getFitness()
                                    .getActualFitness()));

        }
        else {
            bestOverall = generationItems
                    .stream()
                    .map(genItem -> genItem.getChildren().stream()
                            .filter(c -> c.getValue().getShortDescription().contains("Hypothesis")).findAny().get())
                    .max((id1, id2) -> ((IndividualDisplayable) id1.getValue()).getIndividual()
                            .getFitness()
                            .getActualFitness()
                            .compareTo(((IndividualDisplayable) id2.getValue()).getIndividual()
                                    .getFitness()
                                    .getActualFitness()));

        }
        bestOverall.ifPresent(b -> evolutionTreeView.getSelectionModel().select(b));
    }

    @FXML
    void toggleAnimation(ActionEvent event) {
        resetAnimation();
    }

    /**
     * Each call discards any running timeline and builds a new one if the toggle is on, so a
     * change of slider speed takes effect at once.
     */
    private void resetAnimation() {
        if (this.animationTimeLine != null) {
            this.animationTimeLine.stop();
            this.animationTimeLine = null;
        }
        if (animateButton.isSelected()) {
            // The suffix is added here, once also when a speed change restarts the animation, and
            // removed below. Toggling twice restores the original label.
            animateButton.setText(animateButton.getText().replace(" (active)", "") + " (active)");
            // With the slider at 2, jumpToNextBest(false) runs every 2 seconds until the toggle is
            // switched off or stop is called.
            this.animationTimeLine = new Timeline(new KeyFrame(Duration.seconds(animationSpeedSlider.getValue()),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            jumpToNextBest(false);
                        }
                    }));
            this.animationTimeLine.setCycleCount(Timeline.INDEFINITE);
            this.animationTimeLine.play();
        } else {
            animateButton.setText(animateButton.getText().replace(" (active)", ""));
        }
    }

    @FXML
    private void startTestExecution(ActionEvent event) {
        // Stepping through a test and showing its whole path are exclusive, so switching on one
        // mode turns the other off.
        if (showTestPathButton.isSelected()) {
            showTestPathButton.setSelected(false);
        }
        if (displayedTest != null && displayedIndividual != null) {
            if (executeTestButton.isSelected()) {
                // Execute Test
                if (displayedTest.getTestResult() == null) {
                    // The result is computed only on first use and cached on the test item, so
                    // later steps and path views reuse it.
                    displayedTest.setTestResult(executeTest(displayedIndividual.getIndividual().getActualIndividual(),
                            displayedTest.getTestCase()));
                }
                // Starting at 0 highlights the first transition. A test without transitions
                // highlights none, although the test image still receives index 0.
                executionIndex = 0;
                List<Edge> transitions = new ArrayList<>();
                if (!displayedTest.getTestResult().getTransitions().isEmpty()) {
                    Edge transition = displayedTest.getTestResult().getTransitions().get(executionIndex);
                    transitions.add(transition);
                }
                testView.getEngine().loadContent(displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
                taView.getEngine().loadContent(displayedIndividual.imageSupplier(transitions, true).get());
                backTestStepButton.setVisible(true);
                nextTestStepButton.setVisible(true);
            } else {
                // Switching off returns to -1 and plain figures, and hides the step buttons.
                executionIndex = -1;
                testView.getEngine().loadContent(displayedTest.testImage(-1, displayedTest.getTestCase()).get());
                taView.getEngine().loadContent(displayedIndividual.imageSupplier(null, false).get());
                backTestStepButton.setVisible(false);
                nextTestStepButton.setVisible(false);
            }

        }
    }

    @FXML
    private void backStepTest(ActionEvent event) {
        if (displayedTest != null) {
            // Stepping back stops at 0 and does not wrap. The test result is already set, because
            // the step buttons only become visible after startTestExecution has stored it.
            executionIndex = executionIndex > 0 ? executionIndex - 1 : executionIndex;
            List<Edge> transitions = new ArrayList<>();
            if (!displayedTest.getTestResult().getTransitions().isEmpty()) {
                Edge transition = displayedTest.getTestResult().getTransitions().get(executionIndex);
                transitions.add(transition);
            }
            testView.getEngine().loadContent(displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(displayedIndividual.imageSupplier(transitions, true).get());
        }
    }

    @FXML
    private void nextStepTest(ActionEvent event) {
        if (displayedTest != null) {
            // Stepping forward wraps around: with three transitions, index 2 goes back to 0. With
            // no transitions the bound is -1, so the index stays at 0 and nothing is highlighted.
            executionIndex = executionIndex < (displayedTest.getTestResult().getTransitions().size() - 1)
                    ? executionIndex + 1 : 0;
            List<Edge> transitions = new ArrayList<>();
            if (!displayedTest.getTestResult().getTransitions().isEmpty()) {
                Edge transition = displayedTest.getTestResult().getTransitions().get(executionIndex);
                transitions.add(transition);
            }
            testView.getEngine().loadContent(displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(displayedIndividual.imageSupplier(transitions, true).get());
        }
    }

    @FXML
    private void showTestPath(ActionEvent event) {
        // Showing the path ends step mode and hides its buttons.
        if (executeTestButton.isSelected()) {
            executeTestButton.setSelected(false);
            backTestStepButton.setVisible(false);
            nextTestStepButton.setVisible(false);
        }
        if (displayedTest != null && displayedIndividual != null) {
            if (displayedTest.getTestResult() == null) {
                displayedTest.setTestResult(executeTest(displayedIndividual.getIndividual().getActualIndividual(),
                        displayedTest.getTestCase()));
            }
            if (showTestPathButton.isSelected()) {
                executionIndex = -1;
                testView.getEngine().loadContent(displayedTest.testImage(-1, displayedTest.getTestCase()).get());
                // All transitions of the result are highlighted at once, and the index returns to
                // -1.
                taView.getEngine().loadContent(displayedIndividual.imageSupplier(displayedTest.getTestResult().getTransitions(), true).get());
            } else {
                testView.getEngine().loadContent(displayedTest.testImage(-1, displayedTest.getTestCase()).get());
                taView.getEngine().loadContent(displayedIndividual.imageSupplier(null, false).get());
            }

        }

    }

    /**
     * Cancels a running evolution and stops the animation timeline; neither field is cleared here.
     */
    public void stop() {
        if (evolutionTask != null) {
            evolutionTask.cancel();
        }
        if (animationTimeLine != null) {
            animationTimeLine.stop();
        }
    }

    /**
     * The test runs through the test executor of the current programmer's fitness calculator. The
     * updater that activeApproach pairs with supplies that programmer.
     */
    private TestResult<Double> executeTest(TimedAutomaton ta, TestCase<Double> testCase) {
        if (!activeApproach) {
            return treeViewUpdater.getGeneticProgrammer().getFitnessCalc().getTestExecutor().getTestResult(ta, testCase);
        }
        else{
            ActiveTreeViewUpdater activeTVU = (ActiveTreeViewUpdater) treeViewUpdater;
            return activeTVU.getActiveGeneticProgrammer().getGenProg().getFitnessCalc().getTestExecutor().getTestResult(ta, testCase);
        }
    }

    /**
     * The Pause button text acts as a state machine: Pause, then Pausing while the permit is
     * awaited, then Resume once it is held. A press while the text reads Pausing does nothing.
     */
    @FXML
    void pausePressed(ActionEvent event) {
        if (pauseButton.getText().equals("Pause")) {
            pauseButton.setText("Pausing");
            Task<Void> pauseTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // Acquiring on a helper thread keeps the UI responsive while the permit is
                    // held elsewhere.
                    operationLock.acquire();
                    return null;
                }
            };
            // If acquiring fails, the permit is released and the button is disabled with its label
            // reset to Pause.
            pauseTask.setOnFailed(vIgnore -> {
                Platform.runLater(() -> {
                    pauseButton.setDisable(true);
                    pauseButton.setText("Pause");
                });
                operationLock.release();
            });
            pauseTask.setOnSucceeded(vIgnore -> {
                Platform.runLater(() -> {
                    // Only a passive programmer has its history listeners refreshed once paused.
                    if(!activeApproach && currentGenProg != null) {
                    currentGenProg.updateHistoryListeners();
                    }
                    pauseButton.setText("Resume");
                });
            });
            Thread pauseThread = new Thread(pauseTask);
            pauseThread.start();
        } else if (!pauseButton.getText().equals("Pausing") && pauseButton.getText().equals("Resume")) {
            // Releasing the permit lets the programmer that shares this semaphore take it again.
            operationLock.release();
            pauseButton.setText("Pause");
        }
    }

    /**
     * Works only while a passive programmer exists and an individual is displayed, because
     * currentGenProg is assigned only in the passive branch.
     */
    @FXML
    void mutateAndInsert(ActionEvent event) {
        // Check if GenProg Task is running and TA is visible
        if (currentGenProg != null && displayedIndividual != null) {
            TimedAutomaton ta = displayedIndividual.getIndividual().getActualIndividual();
            MutationDialog dialog = new MutationDialog(ta);
            Optional<ButtonType> userAction = dialog.showAndWait();
            if (userAction.isPresent() && userAction.get().equals(ButtonType.OK)) {
                List<ManualMutation> mutations = dialog.getMutations();
                // The mutations are applied in order to a copy, so the displayed individual stays
                // unchanged. The mutant is then inserted into the programmer and the tree's last
                // generation is rebuilt.
                TimedAutomaton mutant = ta.copy();
                mutations.forEach(m -> {
                    System.out.println("Performing " + m.description());
                    m.performInplace(mutant);
                });
                currentGenProg.insertIntoLastAndNextGen(mutant);
                treeViewUpdater.replaceLastGen();
            }
        }
    }

}
