/*
 * Stand-in for the masking server's API, which can't be had: the rule context for one SQL
 * statement on its way to the database it is routed to. Only what this project's rules call.
 */
package com.activebase.dnr;

import com.activebase.rule.RuleContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class DNRStatementHandler implements RuleContext {

    private String statement;

    private final Map<String, Object> symbolTable = new LinkedHashMap<String, Object>();

    private final RoutingAction routingAction;

    public DNRStatementHandler(String statement, RoutingAction routingAction) {
        this.statement = statement;
        this.routingAction = routingAction;
    }

    public String getStatement() {
        return statement;
    }

    public void setStatement(String statement) {
        this.statement = statement;
    }

    public Map<String, Object> getSymbolTable() {
        return symbolTable;
    }

    public Object getSymbol(String name) {
        return symbolTable.get(name);
    }

    public RoutingAction getRoutingAction() {
        return routingAction;
    }
}
