package com.wellevel.mxp.module.comm.engine.operation;

/**
 * A class of Placeholder.
 *
 */
final class Placeholder {
}
