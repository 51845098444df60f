package com.renvevex.libballyhooj.gss.models;

/**
 * Operation of a state command. getStateOperation() is the name sent on the wire; toString()
 * returns the same name, since update_batch_state sends toString() where update_state sends
 * getStateOperation().
 */
public enum StateOperation {
    CREATE("create"),
    DELETE("delete"),
    UPDATE("update"),
    APPEND("append"),
    CLEAR_ALL("clear_all"),
    ADD("add");

    private final String stateOperation;

    StateOperation(String stateOperation) {
        this.stateOperation = stateOperation;
    }

    public String getStateOperation() {
        return stateOperation;
    }

    @Override
    public String toString() {
        return stateOperation;
    }
}
