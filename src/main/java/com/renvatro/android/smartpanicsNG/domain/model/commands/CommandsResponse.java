/*
 * Wraps one list of Command behind a getter; the list is null until something sets the field.
 */
package com.renvatro.android.smartpanicsNG.domain.model.commands;

import java.util.List;

/** The remote commands of an account. */
public class CommandsResponse {
    private List<Command> comandoList;

    public List<Command> getComandoList() { return comandoList; }
}
