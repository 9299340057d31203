/*
 * One remote command made of an id, a name and a JSON config text; the config defaults to "" and
 * is not parsed here.
 */
package com.renvatro.android.smartpanicsNG.domain.model.commands;

/** A remote command; config is a JSON text such as {"icon":"luz.png"}. */
public class Command {
    private String id, name, config = "";

    public String getId() { return id; }
    public String getName() { return name; }
    public String getConfig() { return config; }
}
