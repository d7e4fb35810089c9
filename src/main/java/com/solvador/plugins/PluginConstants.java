/*
 * Empty package-private class with no members.
 */
package com.solvador.plugins;

final class PluginConstants {
}
