/*
 * JavaFX controller for a screen that runs a genetic-programming search for timed automata and
 * lets the user inspect its results. At start-up it builds validated parameter fields and a
 * mutator weight table, then fills them from one of four preset experiments. Starting a run reads
 * those fields into fresh parameters and runs the genetic programmer on a background thread.
 * Progress and generations reach the FX thread through history listeners and a tree view.
 * Selecting a tree node sets the shared viewer state (displayed individual, displayed test,
 * execution index), which the test-stepping, animation, export and manual-mutation handlers read.
 * A fair semaphore shared with the programmer lets the user pause a run between its locked
 * operations.
 */
package at.ixdavan.tdl.gen_prog.ui.controller;

import at.ixdavan.tdl.driver.DelayChooser;
import at.ixdavan.tdl.driver.HintBasedDoubleChooser;
import at.ixdavan.tdl.driver.LimitedDoubleDelayChooser;
import at.ixdavan.tdl.driver.TestCase;
import at.ixdavan.tdl.gen_prog.GeneticProgrammer;
import at.ixdavan.tdl.gen_prog.Individual;
import at.ixdavan.tdl.gen_prog.fitness.FitnessData;
import at.ixdavan.tdl.gen_prog.fitness.TestResult;
import at.ixdavan.tdl.gen_prog.mutators.AddStateMutator;
import at.ixdavan.tdl.gen_prog.mutators.AddTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeSourceMutator;
import at.ixdavan.tdl.gen_prog.mutators.ChangeTargetMutator;
import at.ixdavan.tdl.gen_prog.mutators.GuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.NullMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveGuardMutator;
import at.ixdavan.tdl.gen_prog.mutators.RemoveTransitionMutator;
import at.ixdavan.tdl.gen_prog.mutators.ResetMutator;
import at.ixdavan.tdl.gen_prog.mutators.SplitTransition;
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

import java.io.File;
import java.io.IOException;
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

import javafx.animation.Animation;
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
import javafx.scene.control.Slider;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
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

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class ControllerOld {

    /**
     * Standard FXML injection points for the loader's resource bundle and document location;
     * nothing in this class reads them.
     */
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    /**
     * Root children are generation nodes labelled like "Gen. 12". Each has a child whose short
     * description contains "Best overall", and test nodes sit two levels below the individual they
     * belong to. The selection listener, jumpToNextBest and jumpToBest all rely on this layout.
     */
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
    private HBox sutParameterBox;

    @FXML
    private TextField randomSeedTextField;

    @FXML
    private Button nextTestStepButton;

    @FXML
    private Button backTestStepButton;

    @FXML
    private ToggleButton executeTestButton;

    /**
     * One row per MutatorConfig; the weight column is editable and writes straight back into the
     * row object that readParameterUi later hands to the programmer.
     */
    @FXML
    private TableView<MutatorConfig> mutatorTableView;

    @FXML
    private TableColumn<MutatorConfig, String> mutatorNameColumn;

    @FXML
    private TableColumn<MutatorConfig, String> mutatorWeightColumn;

    @FXML
    private ToggleButton showTestPathButton;

    /**
     * Updated in step with evolutionProgress and evolutionProgressLabel, so both progress displays
     * always show the same value and final text.
     */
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

    @FXML
    private Button mutateButton;

    // lock used to pause the slow operations
    private Semaphore operationLock = new Semaphore(1, true);

    /**
     * Preset experiments in choice-box order; their names are the lookup key used by
     * populateParameterUi, readParameterUi and startExperiment.
     */
    private List<Experiment> experiments = null;
    /**
     * Non-null only while a run is active; startExperiment refuses to start when it is still
     * running, and it is cleared by resetExperiment or stopExperiment.
     */
    private Task<Void> evolutionTask = null;
    private TreeViewUpdater treeViewUpdater = null;
    private Experiment currentExperiment = null;
    /**
     * Written from the background task thread once the programmer is built, and read on the FX
     * thread by pausePressed and mutateAndInsert, which both tolerate null before that point.
     */
    private GeneticProgrammer<Double> currentGenProg;

    /**
     * Individual whose data is shown; set only by setIndividualData and cleared by resetTestData.
     * Export, test stepping and jumpToNextBest read it.
     */
    private IndividualDisplayable displayedIndividual = null;
    /**
     * Test case whose figure is shown, or null when the selected node is not a test; its test
     * result is computed lazily and cached on it.
     */
    private TestDisplayable displayedTest = null;


    /**
     * Non-null only while animation is active; resetAnimation always stops the old instance before
     * replacing it, so at most one timeline fires.
     */
    private Timeline animationTimeLine;


    // parameter textfields

    private ParameterTextField<Double> testLengthTextField;
    private ParameterTextField<Integer> nrTestsTextField;
    private ParameterTextField<Integer> popSizeTextField;
    /**
     * Predicate with its error message, shared by several integer fields; for example 0 fails and
     * 1 passes.
     */
    private Pair<Predicate<Integer>, String> posIntConstraint =
            new ImmutablePair<>(v -> v > 0, "Value must be larger than 0");
    /**
     * Allows 0, rejects -1; used only for the additional-random count.
     */
    private Pair<Predicate<Integer>, String> nonNeqIntConstraint =
            new ImmutablePair<>(v -> v >= 0, "Value must not be negative");
    /**
     * Shared by all five fitness-weight fields, so 0.0 is a legal weight but -0.5 is not.
     */
    private Pair<Predicate<Double>, String> fitnessConstraint =
            new ImmutablePair<>(v -> v >= 0.0, "Fitness must be larger than or equal to 0");
    private ParameterTextField<Integer> nrGenTextField;
    private ParameterTextField<Integer> addRandTextField;
    private ParameterTextField<Integer> selSizeTextField;
    private ParameterTextField<Double> stopProbMutationTextField;
    private ParameterTextField<Integer> maxSelWoChangeTextField;
    private ParameterTextField<Integer> simplifyFrequencyTextField;
    private ParameterTextField<Integer> largestConstantTextField;
    private ParameterTextField<Integer> nrStatesTextField;
    private ParameterTextField<Integer> nrClocksTextField;
    private ParameterTextField<Double> passFitnessTextField;
    private ParameterTextField<Double> nondetFitnessTextField;
    private ParameterTextField<Double> outputFitnessTextField;
    private ParameterTextField<Double> stepsFitnessTextField;
    private ParameterTextField<Double> sizePenaltyFitnessTextField;
    /**
     * Edited as comma-separated decimals and parsed into a list; an empty list selects a different
     * delay chooser in readParameterUi.
     */
    private ParameterTextField<List<Double>> relevantDelaysTextField;


    /**
     * -1 means no step is highlighted; otherwise an index into the displayed test result's
     * transition list, kept in range by the step handlers.
     */
    private int executionIndex = -1;

    @FXML
    void initialize() {
        // Must run before systemChoice.setValue below, because that call fires
        // populateParameterUi, which writes into the fields built here.
        initializeParameterTab();
        this.experiments = new ArrayList<>();
        this.experiments.add(Experiment.light());
        this.experiments.add(Experiment.cas());
        this.experiments.add(Experiment.coffee());
        this.experiments.add(Experiment.train());


        this.systemChoice.getItems().setAll(experiments.stream()
                .map(Experiment::getName)
                .collect(Collectors.toList()));

        // Every change of the chosen experiment overwrites all parameter fields and mutator
        // weights with that experiment's stored parameters, discarding unsaved edits.
        systemChoice.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldValue, newValue) -> populateParameterUi(newValue));
        // Selecting the first preset here fires the listener above, so the parameter tab starts
        // filled rather than empty.
        systemChoice.setValue(experiments.get(0).getName());


        treeViewUpdater = new TreeViewUpdater(evolutionTreeView);

        // Central display logic: each selection first clears the previous data, then decides which
        // displayable to show and which WebViews to load.
        evolutionTreeView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldVal, newVal) -> {
                    // Clearing first means a node without a figure leaves both views empty instead
                    // of showing stale content.
                    resetTestData();
                    if(newVal == null) {
                        exportButton.setVisible(false);
                        mutateButton.setVisible(false);
                        return;
                    }
                    Displayable actValue = null;
                    TreeItem<Displayable> selectedItem = newVal;
                    // A generation node such as "Gen. 7" has no figure of its own, so its "Best
                    // overall" child is shown in its place; "Gen. 7b" would not match and is shown
                    // as itself.
                    if(newVal.getValue().shortDescription.matches("Gen\\. \\d+")) {
                        actValue = newVal.getChildren().stream()
                                .filter( tItem -> tItem.getValue().getShortDescription().contains("Best overall"))
                                .findAny()
                                .map(ti -> ti.getValue())
                                .orElse(null);
                    } else {
                        actValue = selectedItem.getValue();
                    }
                    // Long text is optional, so for nodes without it the label keeps its previous
                    // text.
                    if (actValue.hasLongText()) {
                        this.dataDescriptionLabel.setText(actValue.getLongDescription());

                    }
                    if (actValue.hasFigure()) {
                        exportButton.setVisible(true);
                        mutateButton.setVisible(true);
                        if (actValue instanceof IndividualDisplayable) {
                            setIndividualData((IndividualDisplayable) actValue);
                            taView.getEngine().loadContent(actValue.getSvgFigure());
                            // An individual has no test, so the test view is blanked.
                            testView.getEngine().loadContent("");
                        } else if (actValue instanceof TestDisplayable) {
                            // A test node's grandparent is the individual the test was run
                            // against; its data and figure are shown beside the test figure.
                            Displayable taDisplayable = selectedItem.getParent().getParent().getValue();

                            setIndividualData((IndividualDisplayable) taDisplayable);
                            taView.getEngine().loadContent(taDisplayable.getSvgFigure());
                            testView.getEngine().loadContent(actValue.getSvgFigure());
                            // Only set after setIndividualData, so both displayedIndividual and
                            // displayedTest are non-null whenever a test is shown, which the step
                            // handlers check.
                            displayedTest = (TestDisplayable) actValue;
                        }
                    } else {
                        exportButton.setVisible(false);
                        mutateButton.setVisible(false);
                    }
                });

        // Hidden until startExperiment shows and resets it.
        evolutionProgress.setVisible(false);

        // Shift plus mouse wheel zooms the automaton view instead of scrolling. With a deltaY of
        // 40 and a multiplierY of 40 the zoom grows by 0.1. Consuming the event stops the WebView
        // from also scrolling.
        taView.addEventFilter(ScrollEvent.SCROLL, event -> {
            if(event.isShiftDown()) {
                taView.setZoom(taView.getZoom() + (0.1 * event.getDeltaY() / event.getMultiplierY()));
                event.consume();
            }
        });


        // restart the animation when its speed changes
        animationSpeedSlider.valueProperty().addListener((ov, old_val, new_val) -> {
            resetAnimation();
        });

    }


    /**
     * Creates each ParameterTextField inside its HBox group and attaches a range check. The fields
     * are created empty; populateParameterUi fills them.
     */
    private void initializeParameterTab() {

        // initialize text fields

        testLengthTextField = new ParameterTextField<>("Test Stop Probability", Double::parseDouble,
                d -> d.toString(), testParameterBox);
        // Open interval: 0.5 is accepted, while 0.0 and 1.0 are both rejected.
        testLengthTextField.setAdditionalConstraint(new ImmutablePair<>(
                dv -> dv > 0.0 && dv < 1.0, "Value must be in (0.0,1.0)"));
        nrTestsTextField = new ParameterTextField<>("Number of Tests",
                Integer::parseInt, i -> i.toString(), testParameterBox);
        nrTestsTextField.setAdditionalConstraint(posIntConstraint);
        nrGenTextField = new ParameterTextField<>("# Generations",
                Integer::parseInt, i -> i.toString(), genProgParameterBox1);
        nrGenTextField.setAdditionalConstraint(posIntConstraint);
        popSizeTextField = new ParameterTextField<>("Population Size",
                Integer::parseInt, i -> i.toString(), genProgParameterBox1);
        popSizeTextField.setAdditionalConstraint(posIntConstraint);
        addRandTextField = new ParameterTextField<>("Additional Random",
                Integer::parseInt, i -> i.toString(), genProgParameterBox1);
        addRandTextField.setAdditionalConstraint(nonNeqIntConstraint);
        selSizeTextField = new ParameterTextField<>("Selection Size",
                Integer::parseInt, i -> i.toString(), genProgParameterBox1);
        selSizeTextField.setAdditionalConstraint(posIntConstraint);
        stopProbMutationTextField = new ParameterTextField<>("Mutation Stop Probability",
                Double::parseDouble, d -> d.toString(), genProgParameterBox2);
        // Unlike the test stop probability, 1.0 is allowed here, but 0.0 is not.
        stopProbMutationTextField.setAdditionalConstraint(
                new ImmutablePair<>(dv -> dv > 0.0 && dv <= 1.0, "Value must be in (0.0,1.0]"));
        maxSelWoChangeTextField = new ParameterTextField<>("Max. Generations Without Improvements",
                Integer::parseInt, i -> i.toString(), genProgParameterBox2);
        maxSelWoChangeTextField.setAdditionalConstraint(posIntConstraint);
        simplifyFrequencyTextField = new ParameterTextField<>("Simplify Frequency",
                Integer::parseInt, i -> i.toString(), genProgParameterBox2);
        // -1 switches simplification off; for example 5 and -1 pass, while 0 and -2 fail.
        simplifyFrequencyTextField.setAdditionalConstraint(new ImmutablePair<>(v -> v > 0 || v == -1,
                "Value must be larger than 0 or equal to -1 to disable simplfication"));
        nrStatesTextField = new ParameterTextField<>("Init. max. # States",
                Integer::parseInt, i -> i.toString(), sutParameterBox);
        // At least two initial states; 1 is rejected.
        nrStatesTextField.setAdditionalConstraint(new ImmutablePair<>(v -> v > 1,
                "Value must be greater than 1"));
        nrClocksTextField = new ParameterTextField<>("# Clocks",
                Integer::parseInt, i -> i.toString(), sutParameterBox);
        nrClocksTextField.setAdditionalConstraint(posIntConstraint);
        largestConstantTextField = new ParameterTextField<>("Largest Constant",
                Integer::parseInt, i -> i.toString(), sutParameterBox);
        largestConstantTextField.setAdditionalConstraint(posIntConstraint);
        // Accepts only digits-dot-digits numbers separated by commas, such as "0.5,2.0", which
        // becomes [0.5, 2.0]. "1", "0.5, 2.0" and "-1.0" fail the pattern, and the exception marks
        // the input invalid. A trailing comma as in "0.5," still matches, and split drops the
        // trailing empty part, giving [0.5].
        Function<String, List<Double>> relDelayParser = relDelayString -> {
            if(!relDelayString.matches("(\\d+\\.\\d+,)*(\\d+\\.\\d+)?")) {
                throw new RuntimeException();
            }
            // an empty field means that there are no relevant delays
            if(relDelayString.isEmpty()) {
                // The pattern also accepts the empty string, and splitting it would give one empty
                // token that parseDouble rejects, so it is handled here first.
                return new ArrayList<>();
            }
            return Arrays.stream(relDelayString.split(","))
                    .map(Double::parseDouble)
                    .collect(Collectors.toList());
        };
        // Inverse of the parser for values Double.toString writes in plain form, e.g. [0.5, 2.0]
        // becomes "0.5,2.0" and parses back to the same list.
        Function<List<Double>, String> relDelayserializer = relDelays ->
                relDelays.stream()
                .map(Object::toString)
                .collect(Collectors.joining(","));

        relevantDelaysTextField = new ParameterTextField<>("Relevant Delays",
                relDelayParser, relDelayserializer, sutParameterBox);
        passFitnessTextField = new ParameterTextField<>("Pass Fitness",
                Double::parseDouble, i -> i.toString(), fitnessParameterBox);
        passFitnessTextField.setAdditionalConstraint(fitnessConstraint);
        nondetFitnessTextField = new ParameterTextField<>("Non-Det. Fitness",
                Double::parseDouble, i -> i.toString(), fitnessParameterBox);
        nondetFitnessTextField.setAdditionalConstraint(fitnessConstraint);
        outputFitnessTextField = new ParameterTextField<>("# Outputs Fitness",
                Double::parseDouble, i -> i.toString(), fitnessParameterBox);
        outputFitnessTextField.setAdditionalConstraint(fitnessConstraint);
        stepsFitnessTextField = new ParameterTextField<>("# Steps Fitness",
                Double::parseDouble, i -> i.toString(), fitnessParameterBox);
        stepsFitnessTextField.setAdditionalConstraint(fitnessConstraint);
        sizePenaltyFitnessTextField = new ParameterTextField<>("Size Penalty Fitness",
                Double::parseDouble, i -> i.toString(), fitnessParameterBox);
        sizePenaltyFitnessTextField.setAdditionalConstraint(fitnessConstraint);

        // Must run before any experiment is selected, because populateParameterUi rebuilds rows
        // from the table items created here.
        initMutators();
        // Keeps the weight column at 70 pixels and gives the name column the rest: a 300-pixel
        // table yields 300 - 70 - 18 = 212 for names.
        mutatorTableView.widthProperty().addListener((obs, oldVal, newVal) -> {
            mutatorNameColumn.setPrefWidth(newVal.intValue() - 70 - 18);
            mutatorWeightColumn.setPrefWidth(70);
        });


    }

    /**
     * Binds the columns to MutatorConfig, loads the default mutator list and makes the weight
     * cells editable.
     */
    private void initMutators() {
        List<MutatorConfig> mutators = allMutators();
        mutatorNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        // The weight is shown as a string because TextFieldTableCell.forTableColumn edits String
        // values; the commit handler converts back.
        mutatorWeightColumn.setCellValueFactory(p -> new SimpleStringProperty(Integer.toString(p.getValue().getWeight())));
        mutatorTableView.getItems().setAll(mutators);
        mutatorTableView.setEditable(true);
        mutatorWeightColumn.setEditable(true);
        mutatorWeightColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        // A committed edit such as "3" sets that row's weight to 3. Text like "abc" or "2.5" only
        // raises a warning and leaves the stored weight as it was.
        mutatorWeightColumn.setOnEditCommit(event -> {
            try {
                int newVal = Integer.parseInt(event.getNewValue());
                // The edited row index addresses the items list directly, which holds because the
                // table is never sorted or filtered here.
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
     * Builds the ten mutator entries, each a factory that receives three arguments plus a display
     * name and default weight 1. The names are the keys populateParameterUi matches against an
     * experiment's mutators, so renaming one here detaches it from the presets.
     */
    private List<MutatorConfig> allMutators() {
        List<MutatorConfig> mutators = new ArrayList<>();
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new AddStateMutator(taGen), "add state", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new AddTransitionMutator(taGen), "add transition", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new ChangeSourceMutator(r), "change source", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new ChangeTargetMutator(r), "change target", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new GuardMutator(r, lConst, taGen), "guard", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new NullMutator(), "skip", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new RemoveGuardMutator(r), "remove guard", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new RemoveTransitionMutator(r), "remove transition", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new ResetMutator(r), "reset", 1));
        mutators.add(new MutatorConfig((r, taGen, lConst) -> new SplitTransition(taGen, r), "split transition", 1));
        return mutators;
    }

    /**
     * Copies the named experiment's stored parameters into every field and the mutator table. The
     * name always comes from the choice box, which holds only names from experiments, so the
     * lookup finds a match.
     */
    private void populateParameterUi(String selectedExperiment) {
        Experiment chosenExperiment = experiments.stream().filter(
                e -> e.getName().equals(selectedExperiment))
                .findAny().get();

        Parameters params = chosenExperiment.getParams();

        testLengthTextField.setValue(params.getTestParams().getTestStopProb());
        nrTestsTextField.setValue(params.getTestParams().getNrTests());

        nrClocksTextField.setValue(params.getSutParams().getNrClock());
        nrStatesTextField.setValue(params.getSutParams().getInitialMaxStates());
        largestConstantTextField.setValue(params.getSutParams().getLargestConstant());
        relevantDelaysTextField.setValue(params.getSutParams().getRelevantDelays());
        // The seed uses a plain text field and is validated only when readParameterUi parses it.
        randomSeedTextField.setText(Long.toString(params.getRandomSeed()));

        nrGenTextField.setValue(params.getGenProgParams().getMaxNrGen());
        addRandTextField.setValue(params.getGenProgParams().getAdditionalRandom());
        maxSelWoChangeTextField.setValue(params.getGenProgParams().getMaxSelectionsWithoutChange());
        popSizeTextField.setValue(params.getGenProgParams().getPopulationSize());
        selSizeTextField.setValue(params.getGenProgParams().getSelectionSize());
        simplifyFrequencyTextField.setValue(params.getGenProgParams().getSimplifyFrequency());
        stopProbMutationTextField.setValue(params.getGenProgParams().getStopProbMutation());

        // Rebuilds rows in the table's current order, taking the weight from the experiment's
        // mutator with the same name. For example, an experiment listing only "guard" with weight
        // 3 gives guard 3 and every other row 0. Experiment mutators whose names are not in the
        // table are dropped.
        List<MutatorConfig> newTableConfig = mutatorTableView.getItems().stream().map(
                currentConfig -> {
                    Optional<MutatorConfig> config = params.getGenProgParams().getMutators().stream().filter(
                            mConfig -> mConfig.getName().equals(currentConfig.getName())
                    ).findAny();
                    if(config.isPresent()) {
                        return new MutatorConfig(config.get().getMutator(),
                                config.get().getName(),
                                config.get().getWeight());
                    } else {
                        return new MutatorConfig(currentConfig.getMutator(),
                                currentConfig.getName(), 0);
                    }
                }).collect(Collectors.toList());


        // Replacing the items with new objects keeps later weight edits from changing the
        // experiment's own MutatorConfig instances.
        mutatorTableView.getItems().setAll(newTableConfig);

        passFitnessTextField.setValue(params.getFitnessParams().getPassFitness());
        nondetFitnessTextField.setValue(params.getFitnessParams().getNondetFitness());
        outputFitnessTextField.setValue(params.getFitnessParams().getOutputWeight());
        stepsFitnessTextField.setValue(params.getFitnessParams().getTestDepthWeight());
        sizePenaltyFitnessTextField.setValue(params.getFitnessParams().getSizePenaltyFactor());
    }

    /**
     * Builds a new Parameters object from the UI, starting from a copy of the chosen experiment's
     * defaults only to inherit settings the UI cannot edit. Any invalid field ends the method with
     * an exception whose message startExperiment shows in an alert.
     */
    private Parameters readParameterUi() throws Exception {

        Experiment chosenExperiment = experiments.stream().filter(
                e -> e.getName().equals(systemChoice.getValue()))
                .findAny().get();

        Parameters params = chosenExperiment.getDefaultParams().copy();

        long randomSeed = 1;
        try {
            randomSeed = Long.parseLong(randomSeedTextField.getText());
        } catch (NumberFormatException e) {
            // Replaces the parse error with a readable message, because the caller shows only
            // getMessage in its alert.
            throw new Exception("Enter a valid integer as random seed");
        }
        double testStopProb = testLengthTextField.read();
        int nrTests = nrTestsTextField.read();
        TestParameters testParams = new TestParameters(testStopProb, nrTests);


        double passFitness = passFitnessTextField.read();
        double nondetFitness = nondetFitnessTextField.read();
        double testDepthWeight = stepsFitnessTextField.read();
        double outputWeight = outputFitnessTextField.read();
        double sizePenaltyFactor = sizePenaltyFitnessTextField.read();
        // The two stop-on-nondeterminism flags have no fields, so they are carried over from the
        // experiment's default parameters.
        FitnessParameters fitnessParams = new FitnessParameters(passFitness, nondetFitness,
                testDepthWeight, outputWeight, sizePenaltyFactor,
                params.getFitnessParams().isStopOnInputNonDet(), params.getFitnessParams().isStopOnOutputNonDet());

        int simplifyFrequency = simplifyFrequencyTextField.read();
        int maxSelectionsWithoutChange = maxSelWoChangeTextField.read();
        double stopProbMutation = stopProbMutationTextField.read();
        int maxNrGen = nrGenTextField.read();
        int selectionSize = selSizeTextField.read();
        int additionalRandom = addRandTextField.read();
        int populationSize = popSizeTextField.read();


        GenProgParameters<Double> genProgParams = new GenProgParameters<>(
                populationSize, additionalRandom, selectionSize, maxNrGen, stopProbMutation,
                maxSelectionsWithoutChange, maxSelectionsWithoutChange, simplifyFrequency);

        // Every row is added, including those with weight 0; filtering by weight is left to the
        // programmer.
        mutatorTableView.getItems().forEach(genProgParams::addMutator);


        int largestConstant = largestConstantTextField.read();
        int initialMaxStates = nrStatesTextField.read();
        int maxNrClock = nrClocksTextField.read();
        List<Double> relDelays = relevantDelaysTextField.read();
        SutParameters sutParams = new SutParameters(
                largestConstant, initialMaxStates, maxNrClock);

        // Relevant delays are attached to the SUT parameters one by one after construction.
        relDelays.forEach(sutParams::addRelevantDelay);

        // Without relevant delays, delays are drawn with a limit taken from the largest constant;
        // otherwise they are drawn using the listed delays. Either way the chooser's Random is
        // seeded with -1, independent of the seed field, so its delay sequence is the same on
        // every run.
        DelayChooser<Double> delayChooser;
        if(relDelays.size() == 0) {
            delayChooser = new LimitedDoubleDelayChooser(largestConstant, new Random(-1));
        } else {
            delayChooser = new HintBasedDoubleChooser(relDelays, new Random(-1));
        }

        return new Parameters(randomSeed, genProgParams, testParams, sutParams, fitnessParams,
                null,
                delayChooser);
    }

    /**
     * Returns the data panel and the test viewer to their empty state: labels, both views, the
     * displayed individual and test, the execution index and the test buttons. Runs on every tree
     * selection change and at each experiment start.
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

    /**
     * Shows one individual's fitness counters and records it as the displayed individual. The fail
     * count adds four counters, e.g. 3 fails, 1 wrong delay, 0 input and 2 output stops give "6".
     * Outputs are halved with integer division, so 7 shows as 3. Fitness is printed with two
     * decimals, e.g. 0.5 shows as "0.50".
     */
    private void setIndividualData(IndividualDisplayable disp) {
        Individual<Double> ind = disp.getIndividual();
        FitnessData<Double> fitness = ind.getFitness();
        taDataFailLabel.textProperty().set(
                Integer.toString(fitness.getNrFail() + fitness.getNrWrongDelay()
                        + fitness.getNrInputNonDetStop() + fitness.getNrOutputNonDetStop()));
        taDataNonDetLabel.textProperty().set(
                Integer.toString(fitness.getNrNonDetSome()));
        taDataPassLabel.textProperty().set(
                Integer.toString(fitness.getNrPass()));
        taDataOutputLabel.textProperty().set(Long.toString(fitness.getAccumulatedNrOutputs() / 2));
        taDataStepsLabel.textProperty().set(Long.toString(fitness.getAccumulatedReachedTestDepth()));
        taDataFitnessLabel.textProperty().set(String.format("%.2f", fitness.getActualFitness()));
        displayedIndividual = disp;
    }

    /**
     * Validates and applies the UI parameters, resets the views and progress displays, then runs
     * the genetic programmer in a Task on its own thread. Only one task may run at a time, and a
     * parameter error aborts before anything is reset.
     */
    @FXML
    void startExperiment(ActionEvent event) {
        if(evolutionTask != null && evolutionTask.isRunning()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Experiment running");
            alert.setContentText("Stop the running experiment before starting a new one!");
            alert.showAndWait();
            return;
        }
        Experiment chosenExperiment = experiments.stream().filter(
                e -> e.getName().equals(systemChoice.getValue()))
                .findAny().get();

        // Kept in the field so the task can reach the experiment's SUL; resetExperiment clears it
        // again when the task ends.
        this.currentExperiment = chosenExperiment;

        try {
            // Overwrites the experiment's current parameters; populateParameterUi reads these same
            // parameters, so switching away and back shows the last values used.
            currentExperiment.setParams(readParameterUi());
        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("Unable to read parameter");
            alert.setContentText(e.getMessage());
            alert.showAndWait();
            return;
        }

        // Cleared on the FX thread before the task starts, so listener updates from the new run
        // land in an empty tree.
        treeViewUpdater.reset();
        resetTestData();
        // Set to null so pause and manual mutation do nothing until the new task publishes its
        // programmer.
        currentGenProg = null;

        evolutionProgress.setVisible(true);
        evolutionProgressLabel.setVisible(true);
        evolutionProgressPara.setVisible(true);
        evolutionProgressLabelPara.setVisible(true);
        evolutionProgress.setProgress(0);
        evolutionProgressLabel.setText("0 %");
        evolutionProgressPara.setProgress(0);
        evolutionProgressLabelPara.setText("0 %");

        // call runs off the FX thread and does everything in order: build the programmer from the
        // stored parameters, connect cancellation, the pause lock and the listeners, publish it,
        // then init and run. The listeners must be attached before init, or the first history
        // updates are lost.
        evolutionTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                Task<Void> taskref = this;
                GeneticProgrammer<Double> genProg = chosenExperiment.getParams()
                        .instantiate(currentExperiment.getSul());
                final int maxGen = chosenExperiment.getParams().getGenProgParams().getMaxNrGen();
                // The programmer polls this supplier, so cancelling the task makes it stop at its
                // next check.
                genProg.setCancellation(() -> taskref.isCancelled());
                // Sharing the semaphore makes pausePressed work: while the pause task holds the
                // single permit, the programmer blocks at its next locked operation.
                genProg.setOperationLock(Optional.of(operationLock));

                // History changes arrive on the worker thread, so the UI update is queued with
                // runLater. The new value is read as the finished generation count: with 50
                // generations and a value of 10 the bars show 0.2 and "20 %".
                genProg.addHistoryListener((obs, oldVal, newVal) -> {
                    Platform.runLater(() -> {
                        double progress = newVal.doubleValue() / maxGen;
                        final String progText = String.format("%d %%", Math.round(progress * 100));
                        evolutionProgress.setProgress(progress);
                        evolutionProgressPara.setProgress(progress);
                        // Updates queued before the task ended can still run afterwards; this
                        // check keeps them from overwriting the final "Stopped" or "Finished".
                        if(!"Stopped".equals(evolutionProgressLabel.getText())
                                && !"Finished".equals(evolutionProgressLabel.getText())) {
                            evolutionProgressLabel.setText(progText);
                            evolutionProgressLabelPara.setText(progText);
                        }
                    });
                });
                genProg.addHistoryListener(treeViewUpdater);

                treeViewUpdater.setGeneticProgrammer(genProg);
                // Published only now, so currentGenProg is never an uninitialised reference while
                // the earlier setup is still being done.
                currentGenProg = genProg;

                genProg.init();
                genProg.run();
                return null;
            }
        };

        // Task state handlers run on the FX thread; each ends with resetExperiment so a new run
        // can start.
        evolutionTask.setOnCancelled( vIgnore -> {
            System.out.println("Task cancelled");
            Platform.runLater(() -> {
                evolutionProgressLabel.setText("Stopped");
                evolutionProgressLabelPara.setText("Stopped");
            });
            resetExperiment();
        });
        // Failures are only printed to the console; the progress label keeps its last percentage.
        evolutionTask.setOnFailed( vIgnore -> {
            System.out.println("Task failed");
            System.out.println(evolutionTask.exceptionProperty().get().getMessage());
            evolutionTask.exceptionProperty().get().printStackTrace();
            resetExperiment();
        });
        evolutionTask.setOnSucceeded( vIgnore -> {
            System.out.println("Task succeeded");
            Platform.runLater(() -> {
                evolutionProgressLabel.setText("Finished");
                evolutionProgressLabelPara.setText("Finished");
            });
            resetExperiment();
        });

        // A plain thread serves each run; stopping relies on task cancellation, not on
        // interrupting this thread directly.
        Thread evolutionThread = new Thread(evolutionTask);
        evolutionThread.start();
    }

    /**
     * Clearing evolutionTask is what re-enables startExperiment; currentGenProg stays set so the
     * last run's results can still be used.
     */
    private void resetExperiment() {
        this.currentExperiment = null;
        this.evolutionTask = null;
    }

    /**
     * Clears the reference right after cancel so a new run can start at once; the cancel handler
     * clears it again later without harm.
     */
    @FXML
    void stopExperiment(ActionEvent event) {
        if(evolutionTask != null) {
            System.out.println("Cancelling");
            evolutionTask.cancel();
            evolutionTask = null;
        }
    }

    @FXML
    void jumpToNextBest(ActionEvent event) {
        // shows an alert if no better individual exists
        jumpToNextBest(true);
    }

    /**
     * Derives a file name from the data label: text from the first colon onward is dropped, the
     * rest is lower-cased, and each run of other characters becomes one underscore. "Best overall:
     * 12.3" becomes "best_overall.svg" after one trailing underscore is stripped. The chosen file
     * receives the displayed individual's SVG.
     */
    @FXML
    void exportSVG(ActionEvent event) {
        String fileName = dataDescriptionLabel.getText().replaceFirst(":.+$", "")
                .toLowerCase().replaceAll("[^a-z0-9]", "_").replaceAll("_+", "_");
        fileName = fileName.endsWith("_") ? fileName.substring(0, fileName.length() - 1) : fileName;
        fileName += ".svg";
        String svg = displayedIndividual.getSvgFigure();

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Timed Automaton");
        fileChooser.setInitialFileName(fileName);
        // The dialog is owned by the window that contains the clicked button.
        Stage stage = (Stage)((Control)event.getSource()).getScene().getWindow();
        File file = fileChooser.showSaveDialog(stage);

        if(file != null) {
            try {
                // Writes the bytes in the platform's default charset and replaces any existing
                // file.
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
     * Selects the first generation, in tree order, whose "Best overall" individual has strictly
     * higher fitness than the displayed one (0.0 when none is shown). With a displayed fitness of
     * 5 and generation bests 3, 5, 7, 9 it picks 7, not 9. Selecting it fires the tree listener,
     * which updates displayedIndividual, so repeated calls walk upward through improvements.
     */
    void jumpToNextBest(boolean showAlert) {
        double displayedFitness = 0.0;
        if(displayedIndividual != null) displayedFitness = displayedIndividual.getIndividual().getFitness().getActualFitness();

        final double displayedFitnessClosure = displayedFitness;

        ObservableList<TreeItem<Displayable>> generationItems = evolutionTreeView.getRoot().getChildren();
        Optional<TreeItem<Displayable>> nextBest = Optional.empty();
        // Inside each generation any "Best overall" child is taken, and only if it beats the
        // displayed fitness; generations without such a child are skipped.
        nextBest = generationItems.stream()
                .map(genItem -> genItem.getChildren().stream()
                        .filter( p -> p.getValue().getShortDescription().contains("Best overall") &&
                                ((IndividualDisplayable) p.getValue()).getIndividual().getFitness().getActualFitness()
                                        > displayedFitnessClosure)
                        .findAny())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst();

        // When nothing is better, the alert appears only for the button press; the animation
        // passes false and stays silent.
        if(nextBest.isPresent()) {
            evolutionTreeView.getSelectionModel().select(nextBest.get());
        } else if(showAlert) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Best already select");
            alert.setContentText("You already selected the best TA currently found.");
            alert.showAndWait();
            return;
        }
    }

    /**
     * Selects the generation best with the highest fitness over all generations. Stream.max keeps
     * the earlier item on a tie, so equal fitness resolves to the earliest generation. With no
     * generations the optional is empty and the selection stays unchanged.
     */
    @FXML
    void jumpToBest(ActionEvent event) {
        ObservableList<TreeItem<Displayable>> generationItems = evolutionTreeView.getRoot().getChildren();
        Optional<TreeItem<Displayable>> bestOverall = generationItems.stream()
                .map(genItem -> genItem.getChildren().stream()
                        .filter( c -> c.getValue().getShortDescription().contains("Best overall"))
                        .findAny()
                        .get())
                .max((id1, id2) -> ((IndividualDisplayable) id1.getValue()).getIndividual().getFitness()
                        .getActualFitness()
                        .compareTo(((IndividualDisplayable) id2.getValue()).getIndividual().getFitness()
                                .getActualFitness()));

        bestOverall.ifPresent( b ->
                        evolutionTreeView.getSelectionModel().select(b));
    }

    /**
     * Button press and slider change both go through resetAnimation, so the timeline always
     * reflects the current toggle state and speed.
     */
    @FXML
    void toggleAnimation(ActionEvent event) {
        resetAnimation();
    }

    /**
     * Rebuilds the animation from scratch. The old timeline is stopped first, then, if the toggle
     * is on, a new one calls jumpToNextBest(false) every slider-value seconds; a slider at 2.0
     * steps every two seconds. The label suffix is removed before it is added, so it never appears
     * twice.
     */
    private void resetAnimation() {
        if(animationTimeLine != null) {
            animationTimeLine.stop();
            animationTimeLine = null;
        }

        if(animateButton.isSelected()) {
            animateButton.setText(animateButton.getText().replace(" (active)", "") + " (active)");
            animationTimeLine = new Timeline(new KeyFrame(
                    Duration.seconds(animationSpeedSlider.getValue()),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            jumpToNextBest(false);
                        }
                    }));
            animationTimeLine.setCycleCount(Animation.INDEFINITE);
            animationTimeLine.play();
        } else {
            animateButton.setText(animateButton.getText().replace(" (active)", ""));
        }
    }

    /**
     * Toggles step-by-step replay of the displayed test on the displayed individual. Path mode is
     * turned off first because both modes draw into the same views. Turning replay on executes the
     * test once if no result is cached, then highlights transition 0. Turning it off returns to
     * index -1 and the plain figures.
     */
    @FXML
    private void startTestExecution(ActionEvent event) {
        if(showTestPathButton.isSelected()) showTestPathButton.setSelected(false);
        if(displayedTest == null || displayedIndividual == null) return;
        if (executeTestButton.isSelected()) {
            // The result is cached on the test displayable, so the later step handlers and
            // showTestPath reuse it without running the test again.
            if (displayedTest.getTestResult() == null) {
                displayedTest.setTestResult(executeTest(displayedIndividual.getIndividual().getActualIndividual(),
                        displayedTest.getTestCase()));
            }
            executionIndex = 0;
            Edge transition = displayedTest.getTestResult().getTransitions().get(executionIndex);
            List<Edge> transitions = new ArrayList<>();
            transitions.add(transition);
            testView.getEngine().loadContent(
                    displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(
                    displayedIndividual.imageSupplier(transitions, true).get());
            backTestStepButton.setVisible(true);
            nextTestStepButton.setVisible(true);
        } else {
            executionIndex = -1;
            testView.getEngine().loadContent(
                    displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(
                    displayedIndividual.imageSupplier(null, false).get());
            backTestStepButton.setVisible(false);
            nextTestStepButton.setVisible(false);
        }
    }

    /**
     * Moves one step back and stops at 0: index 2 becomes 1, while 0 stays 0. The test figure
     * marks the step and the automaton highlights that single transition.
     */
    @FXML
    private void backStepTest(ActionEvent event) {
        if(displayedTest != null ) {
            executionIndex = executionIndex > 0 ? executionIndex - 1 : executionIndex;
            Edge transition = displayedTest.getTestResult().getTransitions().get(executionIndex);
            List<Edge> transitions = new ArrayList<>();
            transitions.add(transition);
            testView.getEngine().loadContent(
                    displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(
                    displayedIndividual.imageSupplier(transitions, true).get());
        }
    }

    /**
     * Moves one step forward and wraps to the start: with 4 transitions, index 3 goes to 0 and
     * index 1 goes to 2.
     */
    @FXML
    private void nextStepTest(ActionEvent event) {
        if(displayedTest != null) {
            executionIndex = executionIndex < displayedTest.getTestResult()
                    .getTransitions().size() - 1 ? executionIndex + 1 : 0;
            Edge transition = displayedTest.getTestResult().getTransitions().get(executionIndex);
            List<Edge> transitions = new ArrayList<>();
            transitions.add(transition);
            testView.getEngine().loadContent(
                    displayedTest.testImage(executionIndex, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(
                    displayedIndividual.imageSupplier(transitions, true).get());
        }
    }

    /**
     * Toggles a static view in which every transition of the test run is highlighted at once. Step
     * mode is switched off first since both share the views and the index. The test result is
     * computed and cached before the toggle state is checked, so it exists in both branches.
     */
    @FXML
    private void showTestPath(ActionEvent event) {
        if(executeTestButton.isSelected()) {
            executeTestButton.setSelected(false);
            backTestStepButton.setVisible(false);
            nextTestStepButton.setVisible(false);
        }
        if(displayedTest == null || displayedIndividual == null) return;
        if (displayedTest.getTestResult() == null) {
            displayedTest.setTestResult(executeTest(displayedIndividual.getIndividual().getActualIndividual(),
                    displayedTest.getTestCase()));
        }
        if(showTestPathButton.isSelected()) {
            // Resetting the index keeps a later step press from resuming an old position while the
            // full path is shown.
            executionIndex = -1;
            testView.getEngine().loadContent(
                    displayedTest.testImage(-1, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(
                    displayedIndividual.imageSupplier(displayedTest.getTestResult().getTransitions(), true).get());
        } else {
            testView.getEngine().loadContent(
                    displayedTest.testImage(-1, displayedTest.getTestCase()).get());
            taView.getEngine().loadContent(
                    displayedIndividual.imageSupplier(null, false).get());
        }
    }


    /**
     * Cancels any running task and stops the animation timeline.
     */
    public void stop() {
        if(evolutionTask != null) evolutionTask.cancel();
        if(animationTimeLine != null) animationTimeLine.stop();
    }

    /**
     * Runs the test through the test executor of the programmer held by treeViewUpdater, so the
     * result uses the same execution rules as the fitness computation; it needs a programmer to
     * have been set by a run.
     */
    private TestResult<Double> executeTest(TimedAutomaton ta, TestCase<Double> testCase) {
        return treeViewUpdater.getGeneticProgrammer().getFitnessCalc().getTestExecutor().getTestResult(ta, testCase);
    }

    /**
     * The button text holds a three-state machine: Pause, Pausing and Resume. Pause starts a task
     * that takes the single semaphore permit. acquire blocks until the programmer leaves its
     * current locked operation, so it runs off the FX thread to keep the UI responsive. Once the
     * permit is held the text becomes Resume. Resume releases the permit so the programmer can
     * take it again.
     */
    @FXML
    void pausePressed(ActionEvent event) {
        if (pauseButton.getText().equals("Pause")) {
            pauseButton.setText("Pausing");
            Task<Void> pauseTask = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    operationLock.acquire();
                    return null;
                }
            };
            pauseTask.setOnFailed( vIgnore -> {
                Platform.runLater(() -> {
                    pauseButton.setDisable(true);
                    pauseButton.setText("Pause");
                });
                operationLock.release();
            });
            // Succeeded handlers already run on the FX thread; the extra runLater only postpones
            // the update to a later pulse.
            pauseTask.setOnSucceeded( vIgnore -> {
                Platform.runLater(() -> {
                    // This runs only after the permit is held, so the listeners are refreshed
                    // while the programmer cannot enter a locked operation.
                    // No programmer yet when paused before a run has set it.
                    if (currentGenProg != null) {
                        currentGenProg.updateHistoryListeners();
                    }
                    pauseButton.setText("Resume");
                });
            });

            Thread pauseThread = new Thread(pauseTask);
            pauseThread.start();

        } else if (pauseButton.getText().equals("Pausing")) {
            // do nothing while still waiting for the lock
        } else if (pauseButton.getText().equals("Resume")) {
            // Releases the permit the pause task acquired, unblocking the programmer's next locked
            // operation.
            operationLock.release();
            pauseButton.setText("Pause");
        }
    }

    /**
     * Opens a dialog of manual mutations for the displayed automaton. On OK it applies them, in
     * list order, to a copy, so the displayed individual is unchanged. The mutant is inserted into
     * the programmer's last and next generation, and the tree's last generation is rebuilt to show
     * it. It does nothing unless a run has published a programmer and an individual is shown.
     */
    @FXML
    void mutateAndInsert(ActionEvent event) {
        if(currentGenProg == null || displayedIndividual == null) return;

        TimedAutomaton ta = displayedIndividual.getIndividual().getActualIndividual();
        MutationDialog dialog = new MutationDialog(ta);
        Optional<ButtonType> userAction = dialog.showAndWait();
        if(userAction.isPresent() && userAction.get().equals(ButtonType.OK)) {
            List<ManualMutation> mutations = dialog.getMutations();
            TimedAutomaton mutant = ta.copy();
            mutations.forEach( m -> {
                System.out.println("Performing " + m.description());
                m.performInplace(mutant);
            });
            // Insertion goes through the programmer, so the mutant takes part in later generations
            // when the run continues.
            currentGenProg.insertIntoLastAndNextGen(mutant);
            treeViewUpdater.replaceLastGen();
        }
    }


}
