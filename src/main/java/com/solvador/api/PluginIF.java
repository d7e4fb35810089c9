/*
 * Hook for plugins that need the MxpActivity they run in.
 */
package com.solvador.api;

/**
 * A plugin that can be handed the activity it runs in.
 */
public interface PluginIF {
	void setContext(MxpActivity ctx);
}
