package com.solvador.plugins;

/**
 * The owner of the location listeners.
 */
public class GeoBroker {
}
