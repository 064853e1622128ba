/*
 * Checks startup end to end: once Principal is built and two simulated seconds pass, its text
 * holds the CONECTAR reply and a line of kind 4, and an alarm is scheduled.
 */
package ar.jalrarix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {
    @Test
    public void principalArrancaYConectaElServicio() throws Exception {   // S0
        Anfitrion h = new Anfitrion();
        Principal p = Robolectric.buildActivity(Principal.class).setup().get();
        // Two simulated seconds let the bind callback and the started service's command run on the
        // main looper.
        h.pasar(2);
        String texto = ((TextView) shadowOf(p).getContentView()).getText().toString();
        assertTrue(texto.contains("0: Conectado"));
        assertTrue(texto.contains("4: "));
        assertNotNull(shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
