/*
 * Starts the JavaFX application. It loads main_ui.fxml from beside this class, shows it in a 1000
 * by 800 window and keeps the controller so it can be stopped on exit. If loading fails, it shows
 * a window with the exception type and message instead.
 */
package at.ixdavan.tdl.gen_prog.ui;

import at.ixdavan.tdl.gen_prog.ui.controller.Controller;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/** Main UI Class, starts application */
public class UiMain extends Application {
    private Controller controller;

    @Override
    public void start(Stage primaryStage) {
        System.setProperty("debug-contract", "true");
        Parent root = null;
        FXMLLoader loader = new FXMLLoader(getClass().getResource("main_ui.fxml"));
        try {
            root = loader.load();
        } catch(Exception e) {
            Label l = new Label();
            l.setText("Cannot read UI configuration because:\n" + e.getClass().getSimpleName() + "\n" + e.getMessage());
            e.printStackTrace();
            StackPane rootPane = new StackPane();
            rootPane.getChildren().add(l);
            Scene scene = new Scene(rootPane, 800, 250);
            primaryStage.setTitle("Error!");
            primaryStage.setScene(scene);
            primaryStage.show();
            // Returning here leaves controller null, which stop checks for.
            return;
        }
        // Only available after load succeeded; this is the controller the FXML loader created.
        controller = loader.getController();
        Scene scene = new Scene(root, 1000, 800);
        primaryStage.setTitle("ActiveGenProgTA");
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    @Override
    public void stop() throws Exception{
        // no controller exists if the UI configuration could not be loaded
        if (controller != null) {
            controller.stop();
        }
    }

    public static void main(String[] args) {
        // launch creates a UiMain instance and calls start on the JavaFX application thread.
        launch(args);
    }
}
