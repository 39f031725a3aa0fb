// Stand-in: the sign-in plugin is not rebuilt here. A plain Capacitor plugin registered under the
// plugin's name, so MainActivity's registerPlugin(GoogleAuth.class) runs; it has no methods.
package com.codetrixstudio.capacitor.GoogleAuth;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuth extends Plugin {
}
