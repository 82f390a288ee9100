/*
 * Stand-in for the masking server's API, which can't be had: the context that the server
 * hands to a rule. Only what this project's rules use.
 */
package com.activebase.rule;

public interface RuleContext {
}
