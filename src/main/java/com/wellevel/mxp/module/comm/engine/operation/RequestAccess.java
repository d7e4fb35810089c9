package com.wellevel.mxp.module.comm.engine.operation;

/**
 * Empty marker class.
 */
final class RequestAccess {
}
