/*
 * Wraps one Command given at construction and hands the same reference back from getCommand;
 * nothing rejects a null command.
 */
package es.zenravia.daga.utils.models.EventBusEvents;

import es.zenravia.daga.utils.models.Command;

public class PerformNextCommandEvent {
    Command command;

    public PerformNextCommandEvent(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }
}
