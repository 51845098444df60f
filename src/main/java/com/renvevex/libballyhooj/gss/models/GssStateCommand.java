package com.renvevex.libballyhooj.gss.models;

import java.util.Arrays;

/**
 * One change to the session state: an operation on a state path (e.g. "participants/p1/status")
 * with its parameters. Commands that come in a state batch carry a per-command flag; the state
 * change processor skips those whose flag is false (isSuccessful()).
 */
public class GssStateCommand {

    private final String path;
    private final StateOperation stateOperation;
    private Object parameters;
    private final boolean successful;

    /**
     * For commands built locally: they count as successful.
     */
    public GssStateCommand(String path, StateOperation stateOperation, Object parameters) {
        this(path, stateOperation, parameters, true);
    }

    public GssStateCommand(String path, StateOperation stateOperation, Object parameters, boolean successful) {
        this.path = path;
        this.stateOperation = stateOperation;
        this.parameters = parameters;
        this.successful = successful;
    }

    public String getPath() {
        return path;
    }

    public StateOperation getStateOperation() {
        return stateOperation;
    }

    public Object getParameters() {
        return parameters;
    }

    public void setParameters(Object parameters) {
        this.parameters = parameters;
    }

    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String toString() {
        // deepToString so that array parameters are printed by content.
        return "GssStateCommand " + stateOperation + " " + path + " " + Arrays.deepToString(new Object[]{parameters});
    }
}
