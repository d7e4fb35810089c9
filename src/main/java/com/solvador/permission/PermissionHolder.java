/*
 * Declares an empty final class with no fields or methods.
 */
package com.solvador.permission;

public final class PermissionHolder {
}
