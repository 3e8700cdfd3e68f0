// A stand-in for the unserved library ColorPicker (com.chiralcode.colorpicker), written from this app's callers.
package com.chiralcode.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The top four fifths show the colours to touch: hue from left to right, from white at the top
 * through the full colour at mid height down to black. The bottom fifth shows the chosen colour.
 * Lifting the finger after choosing performs a click.
 */
public class ColorPicker extends View {
    private final Paint hues = new Paint(), shades = new Paint(), chosen = new Paint();
    private int color = Color.WHITE;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getColor() { return color; }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hues.setShader(new LinearGradient(0, 0, w, 0, new int[] {Color.RED, Color.YELLOW, Color.GREEN,
                Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null, Shader.TileMode.CLAMP));
        shades.setShader(new LinearGradient(0, 0, 0, h * 4 / 5, new int[] {Color.WHITE, Color.TRANSPARENT,
                Color.BLACK}, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight() * 4 / 5;
        canvas.drawRect(0, 0, w, h, hues);
        canvas.drawRect(0, 0, w, h, shades);
        chosen.setColor(color);
        canvas.drawRect(0, h, w, getHeight(), chosen);
    }

    /** Saturation grows over the upper half of the colours and brightness falls over the lower half. */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int h = getHeight() * 4 / 5;
        if (e.getY() >= 0 && e.getY() < h) {
            float x = Math.max(0, Math.min(e.getX(), getWidth())), t = 2 * e.getY() / h;
            setColor(Color.HSVToColor(new float[] {360 * x / getWidth() % 360, Math.min(t, 1), Math.min(2 - t, 1)}));
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP) performClick();
        return true;
    }
}
