// Stand-in for the phone and the world around the app: the cloud stand-in up, Bluetooth LE present
// and on with one stand-in sensor near (advertising every second), location on, the permissions the
// screens ask for granted, and Play services' location-settings check answering "satisfied"; and a
// web page on this machine for the web screen.
package standin.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import standin.cloud.CloudServer;
import standin.sensor.Sensor;

public final class Hosts {

    public static final String SENSOR_MAC = "C4:4F:33:12:AB:42";
    /** The sensor's serial as the app shows it: type 42, the app's sensors. */
    public static final String SENSOR_SERIAL = "0012AB42";

    private static String page;

    private Hosts() {
    }

    /** Brings the hosts up before the app starts, and gives the sensor near the phone. */
    public static Sensor up(Application app) {
        CloudServer.start().reset();

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        packages.setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        packages.setSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK, true);
        packages.setSystemFeature(PackageManager.FEATURE_WIFI, true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationServices.setSettingsStatusCode(0);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        Sensor.bluetooth(true);
        Sensor sensor = new Sensor(SENSOR_MAC, SENSOR_SERIAL, "3.0.2");
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                sensor.advertise();
                main.postDelayed(this, 1000);
            }
        });
        return sensor;
    }

    /** A web page served on this machine, for the web screen; its address. */
    public static synchronized String page() {
        if (page == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                byte[] html = "<html><body><h1>Humiditrak help</h1><p>Keep each case between its humidity limits.</p></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
                server.createContext("/help.html", exchange -> {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, html.length);
                    exchange.getResponseBody().write(html);
                    exchange.close();
                });
                server.start();
                page = "http://127.0.0.1:" + server.getAddress().getPort() + "/help.html";
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return page;
    }
}
