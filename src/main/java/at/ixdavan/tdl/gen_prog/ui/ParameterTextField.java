/*
 * Builds a labelled text field for one parameter and adds itself to the given HBox, where it may
 * grow horizontally. Values pass through functions supplied by the caller. parser turns the text
 * into a value on read, and serializer turns a value into text on setValue. An optional predicate
 * with a message adds a further check on read.
 */
package at.ixdavan.tdl.gen_prog.ui;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Input textbox to parametrize the Genetic Programmer
 */
public class ParameterTextField<T> extends VBox{
	private String paramName;
	private TextField textField;
	private Function<String, T> parser;
	private Function<T, String> serializer;
	/**
	 * Empty until setAdditionalConstraint is called; the String is the message reported when the
	 * predicate rejects a value.
	 */
	private Optional<Pair<Predicate<T>, String>> additionalConstraint = Optional.empty();

	public ParameterTextField(String paramName, Function<String,T> parser, Function<T,String> serializer, HBox enclosingBox) {
		this.paramName = paramName;
		Label label = new Label(paramName);
		textField = new TextField();
		this.getChildren().add(label);
		this.getChildren().add(textField);
		this.parser = parser;
		this.serializer = serializer;
		VBox.setMargin(label, new Insets(4,4,4,4));
		VBox.setMargin(textField, new Insets(0,4,4,4));
		enclosingBox.getChildren().add(this);
		HBox.setHgrow(this, Priority.SOMETIMES);
	}

	public T read() throws Exception{
		try {
			T result = parser.apply(textField.getText());
			if (additionalConstraint.isPresent() && !additionalConstraint.get().getLeft().test(result)) {
				throw new Exception("Error: " + additionalConstraint.get().getRight());
			}
			return result;
		} catch(RuntimeException e) {
			// Runtime failures from the parser become a checked Exception naming the field. The
			// constraint's own Exception is not a RuntimeException, so it passes through with its
			// message.
			throw new Exception("Problem occured while reading value in text field \""
					+ paramName + "\"");
		}
	}

	public void setValue(T value) {
		textField.setText(serializer.apply(value));

	}

	public void setAdditionalConstraint(Pair<Predicate<T>, String> additionalConstraint) {
		this.additionalConstraint = Optional.of(additionalConstraint);
	}

}
