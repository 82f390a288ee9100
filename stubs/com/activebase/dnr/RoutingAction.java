/*
 * Stand-in for the masking server's API, which can't be had: where a statement is routed.
 */
package com.activebase.dnr;

public class RoutingAction {

    private final Database database;

    public RoutingAction(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }
}
