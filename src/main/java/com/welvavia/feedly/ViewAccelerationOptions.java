/*
 * Switches a view between software, hardware and its recorded default layer type. The switching
 * happens only when a flag, fixed at construction from the device checks, allows it. When the flag
 * is off, every call does nothing and returns false. init must come first: it stores the view and,
 * if enabled, records the view's current layer type as the default that restoreDefault returns to.
 */
package com.welvavia.feedly;

import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import com.welvavia.feedly.utils.Logger;

public class ViewAccelerationOptions {

	private static final boolean IS_ICS = HackPredicates.INSTANCE.isIceCreamSandwichDevice();
	private final Logger fLog;
	private int fDefault;
	private boolean fEnabled;
	private View fView;
	
	public ViewAccelerationOptions(String name, boolean enabled) {
		this(name, enabled, true);
	}

	public ViewAccelerationOptions(String name, boolean enabled, boolean icsOnly) {
		// With enabled true, an ICS device always qualifies. Otherwise icsOnly must be false and
		// the SDK at least HONEYCOMB_MR2, e.g. SDK 13 with icsOnly false gives true.
		fEnabled = enabled && (IS_ICS || (!icsOnly && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2));
		fLog = Logger.getLogger(name + ".vao");
	}

	public void init(View view) {
		fView = view;
		if (fEnabled) {
			fDefault = view.getLayerType();
		}
	}

	public boolean forceSoftwareLayer() {
		return update(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public boolean forceSoftwareLayer(Paint p) {
		return update(View.LAYER_TYPE_SOFTWARE, p);
	}
	
	public boolean forceHardwareLayer() {
		return update(View.LAYER_TYPE_HARDWARE, null);
	}
	
	public boolean forceHardwareLayer(Paint p) {
		return update(View.LAYER_TYPE_HARDWARE, p);
	}

	public void setDefault(int def) {
		// The new default is stored even when disabled, but it is applied only when enabled.
		fDefault = def;
		update(def, null);
	}
	
	public boolean restoreDefault() {
		return update(fDefault, null);
	}
	
	/**
	 * Returns true only if setLayerType was actually called. When the type already matches, the
	 * call is skipped and the Paint is not applied.
	 */
	private boolean update(int newLayerType, Paint p) {
		boolean changed = false;
		if (fEnabled) {
			final int curLayerType = fView.getLayerType();
			if (curLayerType != newLayerType) {
				fView.setLayerType(newLayerType, p);
				fLog.d("updated acceleration layer type ", 
						layerToString(curLayerType), " -> ", 
						layerToString(newLayerType));
				changed = true;
			}
		}
		return changed;
	}
	
	/**
	 * Builds the log text. Unknown layer types are printed as their number.
	 */
	private String layerToString(int layerType) {
		final String s;
		switch (layerType) {
		case View.LAYER_TYPE_HARDWARE:
			s = "h/w";
			break;
		case View.LAYER_TYPE_SOFTWARE:
			s = "s/w";
			break;
		case View.LAYER_TYPE_NONE:
			s = "none";
			break;
		default:
			s = String.valueOf(layerType);
		}
		return s;
	}
}
