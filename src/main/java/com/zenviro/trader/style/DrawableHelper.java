package com.zenviro.trader.style;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds drawables and colours from a base colour in code.
 */
public class DrawableHelper {

	/**
	 * The colour with its red, green and blue scaled by factor (0.9 is a little darker, 1.2 a
	 * little lighter, each held within 0..255). The alpha is kept.
	 */
	public static int getMyColor(int color, float factor) {
		return getMyColor(color, factor, Color.alpha(color));
	}

	/**
	 * As getMyColor(color, factor), with the alpha replaced by alpha (0..255).
	 */
	public static int getMyColor(int color, float factor, int alpha) {
		int r = scale(Color.red(color), factor);
		int g = scale(Color.green(color), factor);
		int b = scale(Color.blue(color), factor);
		return Color.argb(Math.max(0, Math.min(255, alpha)), r, g, b);
	}

	private static int scale(int component, float factor) {
		return Math.max(0, Math.min(255, Math.round(component * factor)));
	}

	/**
	 * Always a GradientDrawable (callers set its corner radii). isGradient runs the fill from a
	 * lighter shade at the top to the colour at the bottom; hasBorder adds a one-pixel border in a
	 * darker shade.
	 */
	public static Drawable newGradientDrawable(int color, boolean isGradient, boolean hasBorder) {
		GradientDrawable drawable;
		if (isGradient) {
			drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { getMyColor(color, 1.2f), color });
		} else {
			drawable = new GradientDrawable();
			drawable.setColor(color);
		}
		drawable.setShape(GradientDrawable.RECTANGLE);
		if (hasBorder) {
			drawable.setStroke(1, getMyColor(color, 0.7f));
		}
		return drawable;
	}

	/**
	 * A background in the colour that darkens while pressed and fades while disabled.
	 */
	public static Drawable newColorListDrawable(int color) {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { -android.R.attr.state_enabled }, new ColorDrawable(getMyColor(color, 1f, 0x80)));
		drawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(getMyColor(color, 0.8f)));
		drawable.addState(new int[] {}, new ColorDrawable(color));
		return drawable;
	}
}
