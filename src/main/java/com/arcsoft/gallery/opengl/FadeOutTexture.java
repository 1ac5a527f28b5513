/*
 * Draws the wrapped texture with the current fade ratio as alpha while the animation runs, and
 * draws nothing once it has ended. The alpha is set between canvas.save and canvas.restore.
 */
package com.arcsoft.gallery.opengl;

public class FadeOutTexture extends FadeTexture {
    private static final String TAG = "FadeOutTexture";

    public FadeOutTexture(BasicTexture texture) {
        super(texture);
    }

    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h,
                     boolean stopUpload) {
        if (isAnimating()) {
            canvas.save(1);
            canvas.setAlpha(getRatio());
            mTexture.draw(canvas, x, y, w, h, stopUpload);
            canvas.restore();
        }
    }
}
