/*
 * Root a state shows itself in: it takes one content pane and toggles lights-out mode.
 */
package com.arcsoft.gallery.opengl;

public interface GLRoot {
	void setContentPane(GLView content);

	void setLightsOutMode(boolean enabled);
}
