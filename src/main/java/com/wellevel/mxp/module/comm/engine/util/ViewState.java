package com.wellevel.mxp.module.comm.engine.util;

/**
 * The ViewState
 * 
 */
public final class ViewState {

	private String label;
	private String tag;
	private String hint;

	/**
	 * Stored by reference, so later changes to the caller's array show here.
	 */
	private int[] bounds;
	private AnimationHelper animation;
	/**
	 * Defaults to 0 until setPriority is called.
	 */
	private int priority;

	/**
	 * Getters are private, so other classes can only write this state.
	 */
	private String getLabel() {
		return label;
	}

	/**
	 * Set a view label
	 * 
	 * @param label
	 *            New label to set
	 */
	public final void setLabel(String label) {
		this.label = label;
	}

	private int getPriority() {
		return priority;
	}

	/**
	 * Set a view priority
	 * 
	 * @param priority
	 *            New priority to set
	 */
	public final void setPriority(int priority) {
		this.priority = priority;
	}

	private String getTag() {
		return tag;
	}

	/**
	 * Set a view tag
	 * 
	 * @param tag
	 *            New tag to set
	 */
	public final void setTag(String tag) {
		this.tag = tag;
	}

	private String getHint() {
		return hint;
	}

	/**
	 * Set a view hint
	 * 
	 * @param hint
	 *            New hint to set
	 */
	public final void setHint(String hint) {
		this.hint = hint;
	}

	private int[] getBounds() {
		return bounds;
	}

	/**
	 * Set a view bounds
	 * 
	 * @param bounds
	 *            New bounds to set
	 */
	public final void setBounds(int[] bounds) {
		this.bounds = bounds;
	}

	private AnimationHelper getAnimation() {
		return animation;
	}

	/**
	 * Set a view animation
	 * 
	 * @param animation
	 *            New animation to set
	 */
	public final void setAnimation(AnimationHelper animation) {
		this.animation = animation;
	}
}
