package com.wellevel.mxp.module.comm.engine;

import java.util.HashMap;

/**
 * An operation that a socket rule names by class ("class": {"android": ...}, command "plugin").
 * The class needs a public no-argument constructor.
 */
public interface Plugin {

    /**
     * @param params leftOperand, rightOperand and the rule's other keys, resolved from the registry
     * @return byte[], Integer, Float, Long, Double, String or Boolean; null leaves the bytes as they are
     */
    Object execute(HashMap params);
}
