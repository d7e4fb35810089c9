/*
 * Declares an empty package-private class with no members.
 */
package com.solvador.command.multiwebview.model;

final class PlaceholderHolder {

}
