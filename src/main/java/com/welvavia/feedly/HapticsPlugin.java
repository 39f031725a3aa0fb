/*
 * Lets web code trigger a short haptic tap: the impact call plays the keyboard-tap feedback on the
 * activity's root view, then resolves with no data.
 */
package com.welvavia.feedly;

import android.view.HapticFeedbackConstants;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Haptics")
public class HapticsPlugin extends Plugin {

	@PluginMethod
	public void impact(PluginCall call) {
		getActivity().getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		call.resolve();
	}

}
