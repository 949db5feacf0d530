/*
 * Immutable holder that ties a solution entry to a type code and a name/value pair, exposed
 * read-only through the IStateReason getters.
 */
package com.zalnoren.eclipse.mprm.resolve;

final class StateReason implements IStateReason {

    /**
     * Stored exactly as passed; the constructor checks neither its range nor nulls.
     */
    private final int type;

    private final String name;

    private final String value;

    private final IResolveSolutionEntry entry;

    public StateReason(IResolveSolutionEntry entry, int type, String name, String value) {
        this.entry = entry;
        this.type = type;
        this.name = name;
        this.value = value;
    }

    public IResolveSolutionEntry getSolutionEntry() {
        return entry;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
