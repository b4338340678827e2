/*
 * Draws a saturation/value picker square for one hue. A vertical white-to-black gradient is
 * multiplied by a horizontal white-to-hue gradient, either smooth or in 17 hard bands. A tiled
 * grey checkerboard is then painted over it, and it shows more strongly the lower the stored alpha
 * is. The setters only store values and never redraw, so changes appear at the next onDraw.
 */
package com.selvodex.sbc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class ColorSatVal extends View {
	Paint paint;
	/**
	 * HSV triple. Only the hue is ever changed, so saturation and value stay 1 and HSVToColor
	 * yields the pure hue.
	 */
	float[] color = { 1, 1, 1 };

	public ColorSatVal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		MakeResource(context);
	}

	public ColorSatVal(Context context) {
		this(context, null);
		MakeResource(context);
	}

	public ColorSatVal(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		MakeResource(context);
	}

	/**
	 * Shared by every instance and built once. It is a 32x32 white tile whose top-right and
	 * bottom-left 16x16 quadrants are light grey, repeated in both directions.
	 */
	static BitmapShader gBs;
	int alpha;

	private void MakeResource(Context context) {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// checkerboard pattern shown through transparent colors
		if (gBs == null) {
			int h = 32;
			int w = 32;
			int h2 = 16;
			int w2 = 16;

			Bitmap img = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			img.eraseColor(0xffffffff);
			for (int y = 0; y < h2; y++) {
				for (int x = 0; x < w2; x++) {
					img.setPixel(x, y + h2, 0xffc0c0c0);
					img.setPixel(x + w2, y, 0xffc0c0c0);
				}
			}
			gBs = new BitmapShader(img, Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
		}
		paint = new Paint();
	}

	boolean mColorType = true;

	public void SetColorType(boolean tp) {
		mColorType = tp;
	}

	/**
	 * Blends the RGB of c1 and c2 with t in 0..256 as the weight of c2, then drops 8 bits. Alpha
	 * is discarded and the result is opaque. Example: white to black at t=128 gives 255*128>>8 =
	 * 127 per channel.
	 */
	private int MakeInterColor(int c1, int c2, int t) {
		int rt = Color.red(c1) * (256 - t) + t * Color.red(c2);
		int gt = Color.green(c1) * (256 - t) + t * Color.green(c2);
		int bt = Color.blue(c1) * (256 - t) + t * Color.blue(c2);
		return Color.rgb(rt >> 8, gt >> 8, bt >> 8);
	}

	@Override 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		Shader shaderY;
		Shader shaderX;

		if (mColorType) {
			float[] stops = new float[17 * 2];
			int[] color0 = new int[17 * 2];
			int[] color1 = new int[17 * 2];

			int ha = Color.HSVToColor(color);
			// Each band i gets two stops, at i/17 and (i+1)/17, with the same color, which gives
			// hard edges. Since t = i*16 runs from 0 to 256, the first band is pure white and the
			// last band is exactly the end color.
			for (int i = 0; i < 17; i++) {
				stops[i * 2 + 0] = (i + 0) * (1.0f / 17f);
				stops[i * 2 + 1] = (i + 1) * (1.0f / 17f);

				int t = i * 16;
				color0[i * 2 + 0] = color0[i * 2 + 1] = MakeInterColor(
						0xffffffff, 0, t);
				color1[i * 2 + 0] = color1[i * 2 + 1] = MakeInterColor(
						0xffffffff, ha, t);
			}

			shaderY = new LinearGradient(0, 0, 0, height, color0, stops,
					Shader.TileMode.CLAMP);
			shaderX = new LinearGradient(0, 0, width, 0, color1, stops,
					Shader.TileMode.CLAMP);
		} else {
			shaderY = new LinearGradient(0, 0, 0, height, 0xffffffff,
					0xff000000, Shader.TileMode.CLAMP);
			shaderX = new LinearGradient(0, 0, width, 0, 0xffffffff,
					Color.HSVToColor(color), Shader.TileMode.CLAMP);
		}
		ComposeShader shader = new ComposeShader(shaderY, shaderX,
				PorterDuff.Mode.MULTIPLY);

		paint.setShader(shader);
		paint.setAlpha(255);
		canvas.drawRect(0, 0, width, height, paint);

		paint.setShader(gBs);
		// Checkerboard strength falls quadratically with alpha: 255 hides it, 0 shows it fully,
		// and 128 gives 127*127/255 = 63.
		paint.setAlpha((255 - alpha) * (255 - alpha) / 255);
		canvas.drawRect(0, 0, width, height, paint);
	}

	public void setHue(float hue) {
		color[0] = hue;
	}

	public void setAlpha(int a) {
		alpha = a;
	}
}
