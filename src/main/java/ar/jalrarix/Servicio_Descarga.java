/*
 * Background worker that sends one request per Intent to a web server and reports the outcome as a
 * package-local broadcast. onHandleIntent reads the relative URL, server, broadcast action and
 * timestamp from the extras, then takes one of four paths: it tries to switch mobile data on when
 * offline, switches it off on a RESET command, POSTs multi-line batches, or issues a single GET,
 * optionally enriched with a reverse-geocoded address. Each send method turns its result or
 * failure into one string for EnviarBroadcast, which tags it with the action and timestamp saved
 * in fields for the current Intent.
 */
package ar.jalrarix;

import android.app.IntentService;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Servicio_Descarga extends IntentService
{
    public static final String CARGA_FINALIZADA = "ar.jalrarix.DESCARGA_FINALIZADA";
    public static final String CARGA_FINALIZADA_TOKEN = "ar.jalrarix.DESCARGA_FINALIZADA_TOKEN";
    public static final String CARGA_FINALIZADA_AUDIO  =  "ar.jalrarix.DESCARGA_FINALIZADA_AUDIO";
    public static final String CARGA_GOOGLE_GEO  =  "ar.jalrarix.CARGA_GOOGLE_GEO";

    public static final String STR_URL_DEFAULT = "http://wap.envios.example/java/15/";

    /**
     * Set per Intent in onHandleIntent and read by EnviarBroadcast. IntentService handles Intents
     * one at a time on its worker thread, so these hold the request being processed.
     */
    private String Proceso = "";
    private String FechaHora = "";

    public Servicio_Descarga() {
        super("Servicio_Descarga");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String strURL  =  intent.getStringExtra("strURL");
        // Concatenating with "" turns a missing extra into "null", whose length of 4 falls under
        // the 5-character check below and selects STR_URL_DEFAULT.
        String strServidor  =  ""+intent.getStringExtra("strServidor");
        Proceso  =  ""+intent.getStringExtra("strProceso");
        FechaHora  = ""+intent.getStringExtra("strFechaHora");
        // One line means a single GET, while text such as "a\nb" gives 2 and is sent as one POST
        // batch.
        int nPackets = strURL.split("\n").length;

        if (strServidor.length() < 5) strServidor = STR_URL_DEFAULT;

        // Without an active connection nothing is sent, and the caller only gets an error
        // broadcast plus an attempt to enable mobile data.
        if (!isNetworkAvailable())
            IniciarConexion3G();
        else if ("RESET".equals(strURL))
            CerrarConexion3G();
        else
        {
            if (nPackets > 1)
                EnviarPackets(strServidor, strURL);
            else {
                String strUbicacion = "";
                // The server and path are parsed together only to read lat and lon. For example,
                // "pos.php?lat=-34.6&lon=-58.4" gets "&ubicacion=" plus the encoded address
                // appended, with an empty value when geocoding fails.
                Uri uri = Uri.parse(strServidor + strURL);
                String strLatitud = uri.getQueryParameter("lat");
                String strLongitud = uri.getQueryParameter("lon");

                if (strLatitud != null && strLongitud != null)
                    strUbicacion = "&ubicacion=" + GeoObtenerUbicacion(strLatitud, strLongitud);
                EnviarCadena(strServidor, strURL + strUbicacion);
            }
        }
    }

    private void EnviarCadena(String strServidor, String strURL)
    {
        String retorno = "";
        URL url;
        try
        {
            url = new URL(strServidor+strURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            // Only status 200 counts as success. Any other code, a timeout or an I/O failure
            // becomes a string starting with "ERROR: SIN INTERNET - ".
            if (urlConnection.getResponseCode() ==  200)
            {
                InputStream in = urlConnection.getInputStream();
                retorno = readStream(in);
                // readStream adds a newline after each line, so a blank body is detected by
                // stripping line breaks before checking the length.
                if (retorno.replaceAll("[\n\r]", "").length() <= 0)
                    retorno = "ERROR: SIN INTERNET - EN BLANCO";
            }
            else
                retorno = "ERROR: SIN INTERNET - "+urlConnection.getResponseCode();
            urlConnection.disconnect();
        }
        catch (SocketTimeoutException e){
            retorno = "ERROR: SIN INTERNET - " + e;
        }
        catch (IOException i){
            retorno = "ERROR: SIN INTERNET - " + i;
        }
        EnviarBroadcast(retorno.trim());
    }

    private String GeoObtenerUbicacion (String  latitud, String longitud )
    {
        String retorno = "";
        URL url;
        try
        {
            url = new URL("https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitud+","+longitud);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);

            if (urlConnection.getResponseCode() == 200)
            {
                InputStream in = urlConnection.getInputStream();
                retorno = readStream(in);                       
                if (retorno.replaceAll("[\n\r]", "").length() <= 0)
                    retorno = "ERROR: BLANCO";
            }
            else
                retorno = "ERROR: " + urlConnection.getResponseCode();
            urlConnection.disconnect();
        }
        catch (SocketTimeoutException e){
            retorno = "ERROR: SIN INTERNET - " + e;
        }
        catch (IOException i){
            retorno = "ERROR: SIN INTERNET - " + i;
        }

        // Error strings are not JSON, so every failure path lands in the catch and yields "".
        // Otherwise the first result's formatted_address is URL-encoded with the single-argument
        // encoder, which uses the platform default charset.
        try {
            JSONObject json = new JSONObject(retorno);
            String Direccion = json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
            retorno = URLEncoder.encode(Direccion);

        } catch (Exception e) {
            retorno  = "";
        }

        return retorno;
    }

    private void EnviarPackets(String strServidor, String strURL)
    {
        String retorno;
        URL url;
        try
        {
            // Batches go to packet.php under the server base as a POST form with one field,
            // cadena, holding the whole newline-separated text encoded as UTF-8. The connect
            // timeout here is 15 seconds instead of 10.
            url = new URL(strServidor+"/packet.php");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));

            writer.write("cadena=" +URLEncoder.encode(strURL,"UTF-8"));

            writer.flush();
            writer.close();

            // getResponseCode sends the request, so the body must be written and closed before
            // this call.
            if (urlConnection.getResponseCode() ==  200)
            {
                InputStream in = urlConnection.getInputStream();
                retorno = readStream(in);
                if (retorno.replaceAll("[\n\r]", "").length() <= 0)
                    retorno = "ERROR: SIN INTERNET - EN BLANCO";
            }
            else
                retorno = "ERROR: SIN INTERNET - " + urlConnection.getResponseCode();

            urlConnection.disconnect();
        }
        catch (SocketTimeoutException e)
        {
            retorno = "ERROR: SIN INTERNET - "+e;
        }
        catch (IOException i)
        {
            retorno = "ERROR: SIN INTERNET - "+ i;
        }
        // Unlike the GET path, this reply is broadcast untrimmed.
        EnviarBroadcast(retorno);
    }

    private void EnviarBroadcast(String retorno){
        Intent bcIntent = new Intent();

        // The action is the caller-supplied strProceso, so each caller picks which receiver hears
        // the result. setPackage keeps delivery within this app, and strFechaHora is echoed back
        // unchanged.
        bcIntent.setAction(Proceso);
        bcIntent.setPackage(getPackageName());
        bcIntent.putExtra("retorno",retorno);
        bcIntent.putExtra("strFechaHora", FechaHora);
        sendBroadcast(bcIntent);
    }

    /**
     * Reads the whole body line by line with the default charset, ending each line with "\n", then
     * closes both the reader and the stream.
     */
    private String readStream(InputStream in) throws IOException {
        final BufferedReader r = new BufferedReader(new InputStreamReader(in));
        StringBuilder total = new StringBuilder();
        String line;

        while ((line = r.readLine())!= null) total.append(line +"\n");

        r.close();
        in.close();

        return total.toString();
    }



    private boolean isNetworkAvailable()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // A network counts only if it is the active one and also reports itself connected, not
        // merely present.
        return networkInfo !=  null && networkInfo.isConnected();
    }

    private void IniciarConexion3G()
    {
        EnviarBroadcast("ERROR: SIN INTERNET - Habilitando 3G");
        setMobileDataEnabled(true);
    }

    private void CerrarConexion3G()
    {
        EnviarBroadcast("ERROR: SIN INTERNET - DES-Habilitando 3G");
        setMobileDataEnabled(false);
    }

    // Hidden ConnectivityManager method, reached through reflection
    private void setMobileDataEnabled(boolean bEnable)
    {
        ConnectivityManager dataManager = (ConnectivityManager)  getSystemService(CONNECTIVITY_SERVICE);
        Method dataMtd = null;
        try
        {
            // Any failure to find or call the method is only printed, so the broadcast already
            // sent is the only signal the caller gets.
            dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",boolean.class);
            dataMtd.setAccessible(true);
            dataMtd.invoke(dataManager,bEnable);
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
