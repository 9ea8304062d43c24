/*
 * Clock bound to one action, named "c_" plus that action's symbol, e.g. c_a for a.
 */
package at.ixdavan.tdl.util.data;

public class EventClock extends Clock{
    private Action event = null;

    public EventClock(Action symbol){
        super("c_"+symbol.getSymbol());
        event = symbol;
    }

    public Action getEvent() {
        return event;
    }

    public void setEvent(Action event) {
        this.event = event;
    }

}
