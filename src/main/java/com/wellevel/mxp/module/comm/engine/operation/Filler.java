package com.wellevel.mxp.module.comm.engine.operation;

/**
 * A class of Filler.
 *
 */
final class Filler {
}
