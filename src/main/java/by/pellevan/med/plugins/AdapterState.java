/*
 * Lists an ad adapter's states in declared order: Idle, Fetch, Show, Finished, Dismissed. The
 * checks compare the current state with the expected ones and, on mismatch, log through the
 * EventReporter with the line item and method name; they never throw or change state. expectState
 * logs ILLEGAL_STATE and expectStateStrict logs UNEXPECTED_STATE.
 */
package by.pellevan.med.plugins;

import java.util.Arrays;

import unnamed.ErrorCodes;
import unnamed.EventReporter;
import unnamed.LineItem;

public enum AdapterState {
    Idle,
    Fetch,
    Show,
    Finished,
    Dismissed;

    public void expectState(LineItem lineItem,
            EventReporter eventReporter,
            String method, AdapterState... expectedStates)
    {
        expectStateWithCode(lineItem, eventReporter, method, ErrorCodes.ILLEGAL_STATE, expectedStates);
    }

    public void expectStateStrict(LineItem lineItem,
            EventReporter eventReporter,
            String method, AdapterState... expectedStates)
    {
        expectStateWithCode(lineItem, eventReporter, method, ErrorCodes.UNEXPECTED_STATE, expectedStates);
    }

    /**
     * Passes for minState and every state declared after it; otherwise logs like expectState.
     */
    public void expectStateAtLeast(LineItem lineItem,
            EventReporter eventReporter,
            String method, AdapterState minState)
    {
        // This relies on declaration order. Show with minState Fetch passes, while Idle with
        // minState Fetch logs ILLEGAL_STATE with " (at least)" added to the method name.
        if (compareTo(minState) < 0) {
            expectState(lineItem, eventReporter, method + " (at least)", minState);
        }
    }

    private void expectStateWithCode(LineItem lineItem,
            EventReporter eventReporter,
            String method, int errorCode, AdapterState... expectedStates)
    {
        // Passing no expected states always logs.
        for (AdapterState state: expectedStates) {
            if (this == state) {
                return; }
        }

        eventReporter.logError(lineItem, errorCode,
                String.format(
                        "AdapterState in method %s is %s, expected %s. %s",
                        method,
                        this.toString(),
                        Arrays.toString(expectedStates),
                        lineItem.toString()));
    }

    /**
     * Both terminal states count as finished.
     */
    public boolean isFinished() {
        return this == Finished || this == Dismissed;
    }
}
