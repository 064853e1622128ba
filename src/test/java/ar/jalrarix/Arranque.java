/*
 * Runs the whole app once for show rather than as a check. main stores the first argument as the
 * "configuracion" system property, runs the single test through JUnitCore, prints each failure's
 * trace and exits with 0 or 1. The test builds the host and Principal, sends the configuration
 * through Principal, gives one GPS reading, then loops over clock and alarm and prints Principal's
 * text and every request the dispatch server received.
 */
package ar.jalrarix;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: the app on its host, Robolectric, with the dispatch stand-in up.
 * The argument "celular@clave@empresa@servidor" is what the driver types; the host gives a GPS fix,
 * runs the services started and the alarm, and lets three simulated minutes pass in thirty seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    public static void main(String[] args) {
        // With no argument an empty configuration is sent.
        System.setProperty("configuracion", args.length > 0 ? args[0] : "");
        Result r = JUnitCore.runClasses(Arranque.class);
        for (Failure f : r.getFailures())
            System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() throws Exception {
        Anfitrion h = new Anfitrion();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        h.correr();
        // Sent through Principal's own Enviar, so the configuration reaches Servicio with
        // Principal's Messenger as replyTo.
        p.Enviar(Servicio.CONFIGURACION, System.getProperty("configuracion"));
        h.fijo(-34.6037, -58.3816, 0, 5);
        // 90 rounds of 2 simulated seconds make 180 s, and 90 sleeps of 333 ms about 30 s of real
        // time; each round also fires the next scheduled alarm.
        for (int pasada = 0; pasada < 90; pasada++) {
            Thread.sleep(333);
            h.pasar(2);
            h.alarma();
        }
        System.out.println("== Principal muestra:\n" + ((TextView) shadowOf(p).getContentView()).getText());
        System.out.println("== El servidor de despacho recibio:");
        for (String pedido : despacho.ServidorDespacho.recibidos())
            System.out.println(pedido);
    }
}
