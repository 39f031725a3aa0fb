/*
 * Holds one window's look, read from JSON: shadow and border settings, bounce bit flags, gravity,
 * and separate WMDim margins for landscape and portrait. updateStyle sets the shared values and
 * copies gravity into both dims. It then lets each dim read the top-level JSON, then lets optional
 * "landscape" and "portrait" sub-objects override them. apply styles the view's background and
 * padding. applyToFrameLayout sets margins and gravity from the dim for the current orientation,
 * pulling each margin outward by 20 when a shadow is drawn.
 */
package com.welvavia.feedly;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class WMStyle  {
	final WMDim landscape = new WMDim();
	final WMDim portrait = new WMDim();
	
    private String fGivenName;

	ViewGroup view;

	int zIndex;
	double borderRadius=0;

	double borderWidth=0;
	int borderColor;

	double shadowOpacity=0.8f;
	int shadowOffset=5;
	int shadowRadius=10;
	int notifyKeyboard = 0;
	/**
	 * White doubles as the "no shadow" marker tested in apply and applyToFrameLayout.
	 */
	int shadowColor = 0xffffffff;
	int bounces;

	double effectDuration = 0;
	int gravity;

	/**
	 * Bit flags combined with OR; the constructor enables both.
	 */
	public static int BOUNCES_HORIZONTAL=1;
	public static int BOUNCES_VERTICAL=1<<1;

	public WMStyle() {
		portrait.style = this;
		landscape.style = this;
		
		bounces = BOUNCES_HORIZONTAL|BOUNCES_VERTICAL;
	}

	public void updateStyle(JSONObject json) {
		json.optString("effectName");
		// zIndex and effectDuration reset to 0, and the colors reset to white, when their keys are
		// absent. The shadow and border sizes keep their current values instead.
		zIndex = json.optInt("zIndex", 0);
		shadowColor = parseWebColor(json.optString("shadowColor",null));
		shadowOpacity = json.optDouble("shadowOpacity", shadowOpacity);
		shadowOffset = json.optInt("shadowOffset", shadowOffset);
		shadowRadius = json.optInt("shadowRadius", shadowRadius);
		borderRadius = json.optDouble("borderRadius", borderRadius);
		borderWidth = json.optDouble("borderWidth", borderWidth);
		borderColor =parseWebColor(json.optString("borderColor",null));
		// A missing or empty "bounces" key yields 0, not the constructor's default of both flags.
		bounces = parseBounces(json.optString("bounces",null));


		// The default string "left|bottom" is used when no gravity key is present.
		String g = json.optString("gravity", "left|bottom");
		gravity = Utils.parseGravity(g);
		portrait.gravity = gravity;
		landscape.gravity = gravity;

		
		
		// Top-level JSON goes first so keys inside the orientation sub-objects win.
		portrait.updateStyle(json);
		landscape.updateStyle(json);
		
		JSONObject j = json.optJSONObject("landscape");
        if (j != null) {
        	landscape.updateStyle(j);
        }
        j = json.optJSONObject("portrait");
        if (j != null) {
        	portrait.updateStyle(j);
        }

		effectDuration = json.optDouble("effectDuration", 0);
	}

	/**
	 * A null value gives white. Color.parseColor throws IllegalArgumentException for strings it
	 * cannot parse.
	 */
	int parseWebColor(String value) {
		int color = 0xffFFFFFF;
		if (value != null) {
			color = Color.parseColor(value);
		}
		return color;
	}

	/**
	 * Splits on "|" and ORs matching flags, e.g. "horizontal|vertical" gives 3. Unknown names are
	 * ignored.
	 */
	int parseBounces(String v) {
		int result = 0;
		if (v != null && v.length() != 0) {
			String[] names = v.split("\\|");
			for (String n : names) {
				if ("horizontal".equalsIgnoreCase(n)) {
					result |= BOUNCES_HORIZONTAL;
				} else if ("vertical".equalsIgnoreCase(n)) {
					result |= BOUNCES_VERTICAL;
				}
			}
		}
		return result;
	}

	public void apply(View v, boolean isLandscape) {

		if (borderColor != 0) {
			v.setBackgroundColor(borderColor);
			int bw = (int) borderWidth;
			v.setPadding(bw, bw, bw, bw);
		}

		// Any shadow color other than white swaps the background for the drop drawable, replacing
		// a background color set just above.
		if (shadowColor != 0xffFFFFFF) {

			Drawable back = v.getResources().getDrawable(R.drawable.drop);
			
			// note: need to use new API
			v.setBackgroundDrawable(back);
		}
	}

	public void applyToFrameLayout(FrameLayout.LayoutParams fl, boolean isLandscape) {
		if (borderWidth > 0) {
			int bw = (int) borderWidth;

			fl.setMargins(bw, bw, bw, bw);		
		}
		// Example: with a shadow and a portrait marginTop of 30.0, topMargin becomes 30 - 20 = 10.
		// The double margins are truncated by the int cast.
		final int shadowWidth = shadowColor != 0xffFFFFFF ? 20 : 0;
		if (isLandscape) {
			fl.topMargin =  (int) landscape.marginTop - shadowWidth;
			fl.leftMargin = (int) landscape.marginLeft - shadowWidth;
			fl.bottomMargin = (int) landscape.marginBottom - shadowWidth;
			fl.rightMargin = (int) landscape.marginRight - shadowWidth;
			fl.gravity = landscape.gravity;
		} else {
			fl.topMargin =  (int) portrait.marginTop - shadowWidth;
			fl.leftMargin = (int) portrait.marginLeft - shadowWidth;
			fl.bottomMargin = (int) portrait.marginBottom - shadowWidth;
			fl.rightMargin = (int) portrait.marginRight - shadowWidth;
			fl.gravity = portrait.gravity;
		}
	}

    public String getGivenName() {
		return fGivenName;
	}

	/**
	 * The name is copied into both orientation dims so they stay in step with this style.
	 */
	public void setGivenName(String givenName) {
		fGivenName = givenName;
		this.landscape.setGivenName(givenName);
		this.portrait.setGivenName(givenName);
	}


}
