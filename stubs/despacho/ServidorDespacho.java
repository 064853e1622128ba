// Stand-in for the fleet's dispatch server, written for this project: the real one commands the
// mobiles and can't be had here. It answers the app's requests by the protocol its code implies, on a
// free port of 127.0.0.1 that the JVM's proxy settings point at (the app's URLs stay as they are),
// tunnels https through CONNECT for the reverse geocoding, and records every request it gets.
// An operator queues the next reply for a celular with GET /operador?celular=..&respuesta=COD:RESPUESTA[:DETALLE];
// a trip offer (code 1) carries as DETALLE the trip "nro|precio|espera|fraccion|kms|NO|datos".
package despacho;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ServidorDespacho
{
    // The price list served by lista_precios_default.php: DATA|-1|0|espera|fraccion|kms|NO
    public static final String LISTA_PRECIOS = "DATA|-1|0|10|5|0@0@100@0@150#1@50@0@60@0#10@40@0@45@0|NO";

    private static ServerSocket servidor;
    private static SSLSocketFactory tls;
    private static final List<String> recibidos = Collections.synchronizedList(new ArrayList<String>());
    private static final Map<String, Queue<String>> colas = new HashMap<String, Queue<String>>();
    private static final Map<String, String> ofertas = new HashMap<String, String>();
    private static int nroViajeNuevo = 1000;

    /**
     * Starts once, with the key of the trust store that javax.net.ssl.trustStore names, and points
     * the http and https proxy settings at it. Returns its port.
     */
    public static synchronized int iniciar() throws Exception
    {
        if (servidor == null)
        {
            char[] clave = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
            {
                ks.load(in, clave);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, clave);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            tls = ctx.getSocketFactory();

            servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(ServidorDespacho::aceptar, "despacho");
            t.setDaemon(true);
            t.start();
            for (String p : new String[]{"http", "https"})
            {
                System.setProperty(p + ".proxyHost", "127.0.0.1");
                System.setProperty(p + ".proxyPort", "" + servidor.getLocalPort());
            }
        }
        return servidor.getLocalPort();
    }

    /** Every request received so far: method, target and decoded body. */
    public static List<String> recibidos()
    {
        synchronized (recibidos)
        {
            return new ArrayList<String>(recibidos);
        }
    }

    private static void aceptar()
    {
        while (true)
        {
            try
            {
                Socket s = servidor.accept();
                Thread t = new Thread(() -> atender(s));
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private static void atender(Socket socket)
    {
        try (Socket s = socket)
        {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String[] pedido = linea(in).split(" ");
            int largo = cabeceras(in);
            String destino = pedido[1];
            if (pedido[0].equals("CONNECT"))
            {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // TLS ends here with the trust store's own key, so the app sees this server's
                // certificate instead of the real host's, and the tunnelled request is read in
                // clear.
                SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, s.getPort(), false);
                ssl.setUseClientMode(false);
                in = ssl.getInputStream();
                out = ssl.getOutputStream();
                String host = destino.split(":")[0];
                pedido = linea(in).split(" ");
                largo = cabeceras(in);
                destino = "https://" + host + pedido[1];
            }
            byte[] cuerpo = in.readNBytes(largo);
            byte[] respuesta = responder(pedido[0], destino, new String(cuerpo, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                    + respuesta.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(respuesta);
            out.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String linea(InputStream in) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r') b.write(c);
        return b.toString(StandardCharsets.UTF_8);
    }

    // Reads the headers, returns Content-Length
    private static int cabeceras(InputStream in) throws IOException
    {
        int largo = 0;
        String l;
        while (!(l = linea(in)).isEmpty())
            if (l.toLowerCase().startsWith("content-length:"))
                largo = Integer.parseInt(l.substring(15).trim());
        return largo;
    }

    private static Map<String, String> parametros(String query)
    {
        Map<String, String> p = new HashMap<String, String>();
        if (query != null)
            for (String par : query.split("&"))
            {
                int i = par.indexOf('=');
                if (i > 0)
                    p.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
            }
        return p;
    }

    static synchronized String responder(String metodo, String destino, String cuerpo)
    {
        recibidos.add(metodo + " " + destino + (cuerpo.isEmpty() ? "" : " " + URLDecoder.decode(cuerpo, StandardCharsets.UTF_8)));
        int i = destino.indexOf('?');
        String ruta = (i < 0) ? destino : destino.substring(0, i);
        Map<String, String> q = parametros((i < 0) ? null : destino.substring(i + 1));
        String f = q.get("fechahora");
        switch (ruta.substring(ruta.lastIndexOf('/') + 1))
        {
            case "json":
                String[] latlng = q.get("latlng").split(",");
                // The address is built from the coordinates themselves, whereas a real reverse
                // geocoder returns a street address for them.
                return "{\"results\":[{\"formatted_address\":\"Lat " + latlng[0] + " Lon " + latlng[1] + "\"}]}";
            case "operador":
                String r = q.get("respuesta");
                String[] partes = r.split(":", 3);
                if (partes[0].equals("1"))
                    ofertas.put(partes[2].split("\\|")[0], partes[2]);
                colas.computeIfAbsent(q.get("celular"), k -> new ArrayDeque<String>()).add(r);
                return "OK";
            case "packet.php":
                StringBuilder json = new StringBuilder();
                for (String l : parametros(cuerpo).get("cadena").split("\n"))
                {
                    String fl = parametros(l.substring(l.indexOf('?') + 1)).get("fechahora");
                    json.append(json.length() == 0 ? "" : ",").append('"').append(fl).append('"');
                }
                return "{\"packets\":[" + json + "]}";
            case "viaje_respuesta.php":
                String viaje = ofertas.get(q.get("nroviaje"));
                if ("ACEPTADO".equals(q.get("respuesta")) && viaje != null)
                    return "OK:" + f + ":2:OCUPADO:DATA|" + viaje;
                return "OK:" + f + ":5:RECHAZADO";
            case "lista_precios_default.php":
                return "OK:" + f + ":6:LISTA:" + LISTA_PRECIOS;
            case "viaje_nuevo_viaje.php":
                return "OK:" + f + ":9:NUEVO:" + (++nroViajeNuevo);
            case "posicion.php":
            case "moviles_actualizar_android.php":
                Queue<String> cola = colas.get(q.get("celular"));
                return "OK:" + f + ":" + ((cola == null || cola.isEmpty()) ? "0:LIBRE" : cola.poll());
            default:
                return "OK:" + f + ":5:RECIBIDO";
        }
    }
}
