/*
 * Checks the exact messages ParameterTextField.read throws: one when the field's text cannot be
 * parsed, and one when a parsed value breaks the constraint set with setAdditionalConstraint. The
 * JavaFX toolkit is started through ControllerTest.startFx, since the field is built from JavaFX
 * controls.
 */
package at.ixdavan.tdl.gen_prog.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import at.ixdavan.tdl.gen_prog.ui.controller.ControllerTest;

import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.BeforeClass;
import org.junit.Test;

public class ParameterTextFieldTest {

    @BeforeClass
    public static void startFx() {
        ControllerTest.startFx();
    }

    /**
     * fail throws an AssertionError, which catch (Exception) does not catch, so a value that read
     * accepts still fails the test.
     */
    private static void assertRefused(ParameterTextField<?> field, String message) {
        try {
            field.read();
            fail("accepted a bad value");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void refusesTextThatDoesNotParse() {
        ParameterTextField<Integer> field = new ParameterTextField<>("Population Size", Integer::parseInt,
                i -> i.toString(), new HBox());
        ((TextField) field.getChildren().get(1)).setText("abc");
        assertRefused(field, "Problem occured while reading value in text field \"Population Size\"");
    }

    @Test
    public void refusesValueOutsideItsConstraint() {
        ParameterTextField<Double> field = new ParameterTextField<>("Test Stop Probability", Double::parseDouble,
                d -> d.toString(), new HBox());
        field.setAdditionalConstraint(new ImmutablePair<>(d -> d > 0.0 && d < 1.0, "Value must be in (0.0,1.0)"));
        // 1.5 parses, but falls outside the open interval (0.0, 1.0).
        field.setValue(1.5);
        assertRefused(field, "Error: Value must be in (0.0,1.0)");
    }
}
