package com.wellevel.mxp.module.comm.engine.operation;

/**
 * A class of Reserved.
 *
 */
final class Reserved {
}
