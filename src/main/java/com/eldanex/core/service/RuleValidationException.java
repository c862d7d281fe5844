package com.eldanex.core.service;

/**
 * A sync rule that breaks one of the rules checked before it is saved.
 */
public class RuleValidationException extends Exception {

    public RuleValidationException(String message) {
        super(message);
    }
}
