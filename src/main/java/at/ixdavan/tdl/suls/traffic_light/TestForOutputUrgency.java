/*
 * Declares an empty class with no members.
 */
package at.ixdavan.tdl.suls.traffic_light;

public class TestForOutputUrgency {
}
