/*
 * Runs as a sticky background service that clients bind to in-process: the LocalBinder hands back
 * the service itself, through which a MainController can be parked and fetched again. Each start
 * command on a debuggable build launches an embedded HTTP server on a daemon thread, bound to the
 * device's first non-loopback IPv4 address and serving device directories, an eval endpoint, echo,
 * templates and app assets under fixed path prefixes.
 */
package com.welvavia.feedly;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.welvavia.feedly.nanohttp.AssetsHandler;
import com.welvavia.feedly.nanohttp.TemplateHandler;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.nanohttp.Server;
import com.welvavia.nanohttp.handlers.Context;
import com.welvavia.nanohttp.handlers.Echo;
import com.welvavia.nanohttp.handlers.Root;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class SyncService extends Service {
    final Logger              fLog             = Logger.getLogger(getClass()
                                                       .getSimpleName());
    // own a binder
    final IBinder             mBinder          = new LocalBinder();
    /**
     * Last controller handed to park; null until the first park call.
     */
    MainController parked;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        fLog.i("service started");
        if (isDebuggable())
            startnanoHttp();
        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // debug-server check again.
        return START_STICKY;
    }

    void park(MainController ctrl) {
        // The controller is notified before it is stored, so onPark runs while getParked still
        // returns the previous controller.
        ctrl.onPark();
        parked = ctrl;
    }

    MainController getParked() {
        return parked;
    }

    /*
     * Client Binder
     */
    public class LocalBinder extends Binder {
        public SyncService getService() {
            // Return this service instance so clients can call public
            // methods
            return SyncService.this;
        }
    }

    private boolean isDebuggable() {
        boolean isDebuggable = false;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // Reads the manifest's debuggable flag bit; a missing package leaves the result false,
            // so no server starts.
            isDebuggable = 0 != (pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }
        return isDebuggable;
    }

    private void startnanoHttp() {
        Server s = new Server();
        s.setHost(getLocalIpAddress());
        s.registerHandler(new Context());
        s.registerHandler(new Root("/root/", Environment.getRootDirectory()));
        s.registerHandler(new Root("/data/", Environment.getDataDirectory()));
        s.registerHandler(new Root("/cache/", Environment
                .getDownloadCacheDirectory()));
        s.registerHandler(new Root("/external/", Environment
                .getExternalStorageDirectory()));
        s.registerHandler(new Eval("/debug/"));
        s.registerHandler(new Echo("/echo/"));
        s.registerHandler(new TemplateHandler("/miro/"));
        s.registerHandler(new AssetsHandler("/assets/", this));

        // The server runs as a Runnable on its own thread, and marking it daemon keeps that thread
        // from holding the process alive by itself.
        Thread r = new Thread(s);
        r.setDaemon(true);
        r.start();
    }

    private String getLocalIpAddress() {
        // Falls back to localhost when no non-loopback address exists; an IPv6 address, recognised
        // by its colon, is kept only until an IPv4 one turns up, so a device with only IPv6
        // addresses returns the last one seen.
        String candidate = "localhost";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        candidate = inetAddress.getHostAddress().toString();
                        if (candidate.indexOf(":") < 0)
                            return candidate;
                    }
                }
            }
        } catch (SocketException ex) {
            // On failure the best candidate found so far is still returned.
            fLog.e("Failed to get localIP address", ex.toString(), ex);
        }
        return candidate;
    }

}
