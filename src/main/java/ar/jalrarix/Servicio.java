/*
 * Runs as a long-lived Android service that tracks a vehicle, meters the current trip's distance
 * and waiting time, and queues every report for the server in a local database before sending it.
 * A Handler loop runs every 2 seconds and calls EnviarLocalizacion, which uploads a position about
 * once a minute and drains the queue through RevisarDB every 10 seconds. The same loop calls
 * TarifarViaje while the vehicle is occupied. The screen talks to the service through Messenger
 * messages handled in handleMessage, and replies from the download service arrive as broadcasts
 * that HttpReceptor passes to the two procesar_retornos methods. Shared state includes the static
 * vehicle status in estado_movil, the bEnviando flag that allows one send in flight at a time, and
 * credentials from shared preferences; no report is built until the phone number has at least 10
 * characters.
 */
package ar.jalrarix;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//---------------------------------------------------------------------------------------
// Coordina toda la actividad del sistema
//---------------------------------------------------------------------------------------
public class Servicio extends Service implements Handler.Callback {
	// Handler
	private Messenger servicio;						// HANDLER SERVICIO
	/**
	 * Set from replyTo of a CONECTAR message and cleared by DESCONECTAR; while it is null,
	 * EnviarMensaje drops every outgoing message.
	 */
	private Messenger activity;						// HANDLER ACTIVIDAD
	
	// Archivos externos
	private Servicio_Precios elPrecio;				// Calcula el precio de los Kms y la Espera
	/**
	 * Its getters supply the latitude, longitude, speed, accuracy and satellite count for every
	 * report built here, and the metering in TarifarViaje reads its location field directly.
	 */
	public Servicio_GPS elGPS;						// Obtiene la ubicacion del dispositivo
	/**
	 * Registered in onCreate for download results and relayed push messages, and unregistered in
	 * onDestroy; the two calls must stay paired.
	 */
	private HttpReceptor rcv; 						// Recibe las respuestas http enviadas
	/**
	 * Created on the thread that runs onCreate, so the timer runnable and everything it calls run
	 * on that thread's looper, one pass at a time.
	 */
	private Handler handler;						// Hilo para la ejecucion del Servicio al arranque
	
	// Variables flags
	private static boolean isRunning = false;		// El Servicio esta o no corriendo
	/**
	 * Set by a MSG_SONIDOS message; it becomes true only when the text is exactly SI, and any
	 * other text turns it off.
	 */
	public boolean usar_sonidos				= true;	// Indica si suenan o no los sonidos
	
	// Configuracion Inicial
	private String m_NroCelular				= "";	// Numero de Celular (sin 15)
	/**
	 * Saved under Clave in preferences and sent in the query string of every queued report;
	 * PUEDE_CERRAR_APP compares the typed key against it.
	 */
	private String m_Clave_Celular			= "";	// Clave del Celular
	/**
	 * Company code added to every report's query string.
	 */
	private String m_Empresa 				= "";	// Codigo de la Empresa
	/**
	 * When it is longer than one character, RevisarDB builds the server address from it; otherwise
	 * the download service is started without a server extra.
	 */
	private String m_Servidor 				= "";	// Servidor
	
	// Informacion del viaje
		private String m_NroViajeAnterior 		= "";	// Guarda el ID del viaje hecho para que no vuelva a aparecer en pantalla
		/**
		 * Set only by ProcesarCadenaOcupado. A value of -1 marks a trip whose real number comes
		 * later in response code 9, and RevisarDB patches that number into queued trip records.
		 */
		private static String m_NroViaje 		= "";	// Identificacion del Nro del Viaje
		
	// Variables Indicador de Espera
	public static boolean estado_movil_en_espera= false;
	
	// Variables Indicador de Regreso
	public static boolean estado_movil_regreso	= false;
	
	// Variables Estado Movil
	public static boolean estado_mensaje_leido	= false;	// Flag para saber si se leyo el mensaje
	
		/**
		 * Holds one of the ESTADO_ codes. After a trip ends it holds MERCADO_PAGO or CTACTE_FIRMA
		 * until the screen sends the same code back. Metering runs only in ESTADO_OCUPADO or
		 * ESTADO_OCUPADO_ESPERA.
		 */
		public static int estado_movil;					// Guarda el estado actual del movil
	
	// Variables Mercado Pago
	private String m_NroViajeNuevo 			= "";	// Guarda el nro de viaje generado por el servidor
		
	// Variables Envio de Datos
	private int contador_pasadas 			= 0;	// Contador que indica cada cuantas pasadas se realizan tareas
	/**
	 * Counts responses shorter than 5 characters; above 5, a RESET request goes to the download
	 * service and the count starts over.
	 */
	private int contador_errores_http 		= 0;	// Cantidad de errores en los envio HTTP que realiza
	
	/**
	 * Number of RevisarDB checks that found a send still in flight; after more than 5, the
	 * in-flight flag is forced off so the queue cannot stall forever.
	 */
	private int contador_pasadas_DB_errores = 0;	// Indica cuantas veces entro para prevenir errores
	/**
	 * Pending total recorded when the in-flight flag was last forced off; the flag is forced off
	 * again only if the queue has not dropped below this total.
	 */
	private int contador_pasadas_DB_envios_pend = 0;
	
	/**
	 * Passes counted since this service turned airplane mode on; above 20, EnLinea turns it off
	 * again.
	 */
	private int contador_pasadas_modo_avion	= 0;	
	private boolean bModoAvion				= false;
	
	/**
	 * Allows one send in flight: RevisarDB sets it before starting a download, and either response
	 * handler clears it when the result arrives.
	 */
	private boolean bEnviando				= false;	// Indica si esta enviando alguna posicion o viaje
	/**
	 * Records which table the last single send came from, so procesar_retornos_http deletes the
	 * confirmed record from the same table.
	 */
	public int db_tipo_envio;						// Indica si tiene que enviar un viaje o una posicion
	public static final int DB_POSICIONES	= 1;
	public static final int DB_VIAJES		= 2;
	
	// Variables Ubicacion GPS
	private Location loc1;							// Guarda la ubicacion previa	
	/**
	 * Counts passes whose GPS speed was negative, meaning no fix; EnviarLocalizacion stops the GPS
	 * and resets the count after more than 30.
	 */
	private int contador_errores_gps;				// Cantidad de pasadas que no pudo variar la ubicacion
	private boolean mostrar_gps_settings 	= true;	// Indica si se va a mostrar la pantalla de settings para el GPS o no
	
	// Variables Audios
	private MediaPlayer mediaPlayer;
	
	/**
	 * Last path segment of the audio being played; the completion callback reads it later to
	 * confirm that file with the server.
	 */
	private String ArchivoAudio;
	/**
	 * Audio path kept from audios_play until the incoming tone finishes, when audio_play_contenido
	 * plays it.
	 */
	private String strCadenaAudio;
	
	// Variables Tarifador
	private float tarifador_distancia 		= 0;	// Distancia en metros del viaje actual
	/**
	 * Metres driven after the return leg was toggled on; pricing uses whichever of the two
	 * distances is larger.
	 */
	private float tarifador_distancia_regreso		= 0;			// Distancia de regreso del viaje actual
	
	/**
	 * Fixed trip price taken from the trip data; when it is above 0, it replaces the
	 * distance-based price both on screen and when the trip closes.
	 */
	private double tarifador_precioViaje	= 0;	// Precio del viaje indicado al momento generado (si lo hay)
	private int tarifador_minutos			= 0;	
	
	private float tarifador_espera_precio	= 0;		
	private int tarifador_espera_fraccion	= 0;
	
	/**
	 * True when the fifth header field of the trip data is DATA; it is sent as SI or NO at the end
	 * of every TARIFADOR message.
	 */
	private boolean tarifador_mostrar_precio= true; // Indica si muestra o no el precio
	/**
	 * Trip text from the eighth field of the trip data; when the trip ends, it is checked for the
	 * account-payment marker.
	 */
	private String strDatosViaje 			= "";	// Guarda todos los datos del viaje
	
	// Control de Tiempos
	private long PasadaHorario 				= 0;	
	/**
	 * Wall-clock milliseconds of the last queue check, as PasadaHorario above is for the last
	 * position upload. Setting either one 70 seconds back makes the next pass do that work at
	 * once.
	 */
	private long PasadaHorarioDB			= 0;	
	
	// Variables Alarmas
	private PendingIntent pendingIntent;					
	/**
	 * Kept together with pendingIntent so that CancelarAlarma can cancel the same repeating alarm.
	 */
	private AlarmManager alarmManager;			
		
    /**
     * Timer period in seconds. It is also what contador_pasadas grows by on each pass, so that
     * counter roughly tracks the seconds since the last position upload.
     */
    public static final int PASADAS_FRECUENCIA_SEGUNDOS 	= 2;
	
	/**
	 * Push token received in a TOKEN message and sent along with a full position report.
	 */
	private String Token 					= "";
	
	// TIPOS DE MENSAJES
	public static final int CONECTAR 				= 0;
	/**
	 * These values are used as Message.what in both directions between the screen and this
	 * service; MERCADO_PAGO and CTACTE_FIRMA also serve as estado_movil values.
	 */
	public static final int DESCONECTAR 			= 1;
	public static final int MENSAJE 				= 2;
	public static final int ESTADO					= 3;
	public static final int CONFIGURACION			= 4;
	public static final int CONSULTA_VIAJE			= 5;
	public static final int DATOS_VIAJE				= 6;
	public static final int DATOS_VIAJE_LEIDO		= 7;
	public static final int TARIFADOR				= 8;
	public static final int TARIFADOR_COMENZAR_VIAJE= 9;
	public static final int TARIFADOR_ESPERA		= 10;
	public static final int TARIFADOR_FIN_ESPERA	= 11;
	public static final int TARIFADOR_FINALIZAR_VIAJE = 12;
	public static final int TARIFADOR_INICIO_REGRESO = 13;
	public static final int TARIFADOR_FINAL_REGRESO	= 14;
	public static final int TARIFADOR_QUITAR_BOTON_ESPERA = 15;
	public static final int PUSH_OBTENER_DATOS		= 16;
	public static final int PUSH_NUEVO_VIAJE		= 17;
	public static final int TARIFADOR_VER_DATOS 	= 18;
	public static final int PUSH_PARADA 			= 19;
	public static final int PUEDE_CERRAR_APP		= 20;
	public static final int PUSH_FUERA_SERVICIO 	= 21;
	public static final int MODO_AVION				= 22;
	public static final int MODO_AVION_ON			= 23;
	public static final int MODO_AVION_OFF			= 24;
	public static final int MODO_AVION_ERROR		= 25;
	public static final int MERCADO_PAGO 			= 41;
	public static final int CTACTE_FIRMA 			= 42;
	public static final int DATOS_VIAJE_EN_PUERTA	= 71;
	public static final int PUSH_MENSAJE_TEXTO		= 31;
	public static final int TIMER_PUSH				= 30;
	public static final int MSG_SONIDOS				= 40;
	public static final int CONFIGURACION_GPS		= 55;
	public static final int GPS_VELOCIDAD			= 15;
	public static final int GPS_PRECISION			= 20;
	public static final int TOKEN					= 43;		// TOKEN NOTIFICACIONES PUSH
	public static final int GOOGLE_GEO				= 60;
	public static final int MENSAJE_INFO			= 21;
	public static final int PUSH_LISTA_PRECIOS			= 171;	// Obtiene la lista de precios por push
	
	/**
	 * Multiplier applied to each measured GPS segment: 100 m between two fixes counts as 102 m.
	 */
	public static final double CORRECCION_ERROR_GPS = 1.02 ;
		
	// CÓDIGOS DE ESTADOS
	public static final int ESTADO_FUERA_SERVICIO = 100;
	/**
	 * Reports send estado=LIBRE only for ESTADO_LIBRE and estado=OCUPADO for every other value.
	 */
	public static final int ESTADO_LIBRE = 101;	
	public static final int ESTADO_OCUPADO_LEYENDO_DATOS = 102;
	public static final int ESTADO_OCUPADO = 103;	
	public static final int ESTADO_OCUPADO_ESPERA = 104;
	
	// Variables handler
    private Runnable runnableCode = new Runnable() {
        // One timer pass. It posts itself again after each run, so the single post in IniciarTimer
        // keeps it going every 2000 ms until onDestroy removes it.
        @Override
        public void run() {
        	EnviarLocalizacion();
        	
        	// Metering runs only while occupied; in the payment or signature states the distance
        	// stops growing.
        	if (estado_movil == ESTADO_OCUPADO || estado_movil == ESTADO_OCUPADO_ESPERA)
        		TarifarViaje();
        	
            handler.postDelayed(this, PASADAS_FRECUENCIA_SEGUNDOS * 1000);
        }
    };
	
	/**
	 * The messenger and receiver are set up first, and handler must exist before IniciarTimer
	 * posts to it. The first pass runs on this same thread only after onCreate returns, so
	 * estado_movil is already LIBRE when it runs.
	 */
	@Override
	public void onCreate() {
		// ESTADO
		isRunning = true;
		
        // Inicia funciones
        super.onCreate();
        
		// Messages sent through the binder are dispatched to handleMessage on this thread.
		this.servicio		= new Messenger(new Handler(this));
		
		// HttpPost Reciever
        IntentFilter filter = new IntentFilter();
        // Results from the download service, handled by HttpReceptor.
        filter.addAction(Servicio_Descarga.CARGA_FINALIZADA);
        // Push notifications relayed inside the app, handled by the second branch of HttpReceptor.
        filter.addAction("ar.jalrarix.MFS");
        
		rcv = new HttpReceptor();
		// From Android 13 on, an export flag is required; registering as not exported means only
		// this app's broadcasts reach the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(rcv, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(rcv, filter);

		// Clases principales
		elGPS				= new Servicio_GPS(this); 
		elPrecio			= new Servicio_Precios();
		
		// Alarma (Despertador ) para que se active cada 2 segundos
		CrearAlarma();
		
		// Asigno la hora actual a los contadores de tiempo
		PasadaHorario		= new Date().getTime(); 
		// Both clocks start at now, so the first position upload waits 60 seconds and the first
		// queue check waits 10 seconds.
		PasadaHorarioDB		= new Date().getTime();
		
		handler				= new Handler();
		
		IniciarTimer();
		
		// Estado de movil por defecto
		estado_movil		= ESTADO_LIBRE;
		
    }

    // INICIA EL TIMER DE CONSULTAS
    private void IniciarTimer()
    {
    	// The first pass runs 100 ms after start, and every later pass follows 2 seconds after the
    	// previous one.
    	int delay			= 100;
    	
    	handler.postDelayed(runnableCode, delay);
    }

    // Carga los datos
 	public boolean configuracion_obtener() 
 	{ 
 		// Toma la informacion del archivo de Configuracion	
        SharedPreferences pref  = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		// Missing keys read as empty strings, so with no saved configuration the method returns
		// false and every pass asks the screen for configuration.
		m_NroCelular			= pref.getString("Celular","");
		m_Clave_Celular			= pref.getString("Clave","");
		m_Empresa				= pref.getString("Empresa","");
		m_Servidor				= pref.getString("Servidor","");
		
		// Retorno OK
		return m_NroCelular.length() >= 10;
    }
    
    // Carga los datos
 	public void configuracion_cargar(String Cadena) 
 	{
 		if (Cadena != null){
	 		// Expects number@key@company with an optional fourth server field, for example
	 		// A@B@C@D; with fewer than three fields nothing is changed or saved.
	 		String[] arrDev		= Cadena.split("@");
	 		if (arrDev.length >= 3){
				m_NroCelular		= arrDev[0];
				m_Clave_Celular		= arrDev[1];
				m_Empresa			= arrDev[2];
				// With exactly three fields, the previous server value is kept and saved again;
				// with five or more, the server is not updated either.
				if (arrDev.length == 4)
					m_Servidor      = arrDev[3];   
			
		 		SharedPreferences pref  = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				
				editor.putString("Celular", 	m_NroCelular);
				editor.putString("Clave", 		m_Clave_Celular);
				editor.putString("Empresa", 	m_Empresa);
				editor.putString("Servidor",    m_Servidor);
				
				// commit writes synchronously before returning, so the next configuracion_obtener
				// reads the new values.
				editor.commit();
	 		}
 		}
 	}
 	
 	// Setea la hora para el proximo reboot. Se graba el primero que se haga.
 	private void configuracion_cargar_reboot() 
 	{
 		// Twelve digits from year to minute; the fixed width lets Reiniciar compare two of these
 		// strings as text and get time order.
 		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
 		
        // 1000 * 43200 ms is 43,200 seconds, which is 12 hours after now.
        String sdt = df.format(new Date(System.currentTimeMillis()+ 1000 * 43200)); // Sumo 12 horas
 		
        SharedPreferences pref  = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString("Reboot", sdt);
		
		editor.commit();
	}
 	
 	// Obtiene la ultima hora de reboot
 	private String configuracion_obtener_reboot() 
 	{
        SharedPreferences pref  = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		
		// Returns an empty string when no time was ever saved; Reiniciar then saves one first.
		return pref.getString("Reboot","");
	}
 	
 	// Obtiene la lista de lista_precios
 	public String configuracion_obtener_lista_precios() 
 	{
        SharedPreferences pref  = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		
		// Empty when no list is stored; PUSH_NUEVO_VIAJE refuses to open a trip in that case.
		return pref.getString("ListaPrecios","");
	}
 	
 	/**
 	 * Saves a price list received in response code 6. Empty text is ignored so an existing list is
 	 * never blanked, and a null argument would throw.
 	 */
 	public void configuracion_cargar_lista_precios(String Cadena) 
 	{
 		if (Cadena.length() > 0){
			SharedPreferences pref  = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = pref.edit();
			
			editor.putString("ListaPrecios", Cadena);
								
			editor.commit();
 		}
	}
 	
 	// Agraga un registro para saber cual fue el ultimo viaje que se proceso para retirar su carga
 	private void configuracion_viaje(String NroViaje, String Distancia) 
 	{
 		SharedPreferences pref  = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
		
	    SharedPreferences.Editor editor = pref.edit();
		
		// BlanquearVariablesViaje always writes 0 here, under the current trip number.
		editor.putString("NroViaje", NroViaje);
		editor.putString("Distancia", Distancia);
				
		editor.commit();
	}
 	
 	// Obtiene la distancia de un viaje en particular
 	private double configuracion_viaje_distancia(String strNroViaje) 
 	{
 		SharedPreferences pref  = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
 		
		// Returns 0 unless the stored trip number matches; a stored distance that is not numeric
		// throws NumberFormatException.
		if ( !pref.getString("NroViaje","").equals(strNroViaje) ) 
			return 0;
		else
			return Double.valueOf(pref.getString("Distancia", "0")).doubleValue();
	}

    // INICIA EL SERVICIO Y REVISA LA CONFIGURACION CARGADA
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command runs one extra pass on top of the timer's own. START_STICKY asks the
        // system to recreate the service if it is killed.
        super.onStartCommand(intent, flags, startId);

        // Verifica si la configuracion es valida
    	if (!configuracion_obtener()) {
			// Asks the screen to show the configuration form; passes still run and keep asking
			// until a valid number is stored.
			EnviarMensaje(CONFIGURACION, "");
		}
        
    	// Envia si es necesario la ubicacion
        EnviarLocalizacion();
        
        if (estado_movil == ESTADO_OCUPADO || estado_movil == ESTADO_OCUPADO_ESPERA)
    		TarifarViaje();
        
        // Devuelve ttodo normal
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the messenger's binder and talk to the service only through
		// handleMessage.
		return servicio.getBinder();
	}

	
	// FINALIZA EL SERVICIO
	@Override
	public void onDestroy() {
		// The loop is stopped first, so no pass runs against a stopped GPS or an unregistered
		// receiver.
		isRunning = false;
		
		// Finaliza el TIMER
		handler.removeCallbacks(runnableCode);
		
		// DETENGO LAS ACTUALIZACIONES DE GPS
		elGPS.stopUsingGPS(); 
		
		// ELIMINO EL RECEPTOR DE LAS CONEXIONES HTTP
		this.unregisterReceiver(rcv);
				
		super.onDestroy();
	}
	
	// Indica si se está ejecutando el servicio
	public static boolean isRunning() {
		// Static, so the app can check it without a reference to the service.
		return isRunning;
	}

	/* MENSAJES INTERHANDLERS */
	@Override
	public boolean handleMessage(Message Msg) {
		// One timestamp per message. It serves as the queue record's key and is also sent as the
		// fechahora parameter.
		String strFechaHora 	= DevolverFechaHora();
		
		switch(Msg.what) {
			// Conecta el activity con el servicio
			case CONECTAR:
				// Stores the screen's messenger and answers at once so the screen knows it is
				// connected.
				activity = Msg.replyTo;
				EnviarMensaje(CONECTAR, "Conectado");
				break;
			// Desconectar
			case DESCONECTAR:
				activity = null;
				break;
			// Mensajes
			case MENSAJE:
				String texto = (String)Msg.obj;
				Toast.makeText(this, texto, Toast.LENGTH_SHORT ).show();
				break;
			// Configura el telefono
			case CONFIGURACION:
				configuracion_cargar( (String)Msg.obj );
				break;
			// Respuesta de viaje
			case CONSULTA_VIAJE:
				// The text is tripNumber@answer, and only SI counts as accepted; a text without @
				// throws ArrayIndexOutOfBoundsException.
				String[] arrDev		= ((String)Msg.obj).split("@");
				
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"viaje_respuesta.php?celular=" 		+ m_NroCelular +
					"&empresa=" 						+ m_Empresa +
					"&clave=" 							+ m_Clave_Celular +
					"&nroviaje=" 						+ arrDev[0] +
					"&respuesta=" 						+ (("SI".equals(arrDev[1]))?"ACEPTADO":"RECHAZADO") +
					"&fechahora=" 						+ strFechaHora
				,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_RESPUESTA);
				
				// Tries to send the answer right away instead of waiting up to 10 seconds for the
				// next queue check.
				RevisarDB();
				break;
			// Confirmo que el usuario vio el viaje
			case DATOS_VIAJE_LEIDO:
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"viaje_marcar_leido.php?celular=" 	+ m_NroCelular +
					"&empresa=" 						+ m_Empresa + 
					"&clave=" 							+ m_Clave_Celular + 
					"&fechahora=" 						+ strFechaHora
				,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_DATOS_LEIDOS);
				
				// While this flag is set, ProcesarCadenaOcupado skips the alert tone;
				// BlanquearVariablesViaje clears it for the next trip.
				estado_mensaje_leido = true;
				
				break;
			// INICIO DE LOS TARIFADORES		
			// Comienza el viaje
			case TARIFADOR_COMENZAR_VIAJE:
				// Clears the counters and sets OCUPADO. Because the wait flag is now false, the
				// ToggleEspera below always starts a wait for a disposition trip.
				BlanquearVariablesViaje(ESTADO_OCUPADO);
				
				if (elPrecio.DevolverDisposicion()) 
					ToggleEspera();
				
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"viaje_comenzar.php?celular=" 			+ m_NroCelular + 
					"&empresa=" 							+ m_Empresa + 
					"&clave=" 								+ m_Clave_Celular + 
					"&nroviaje=" 							+ m_NroViaje + 
					"&lat=" 								+ elGPS.getLatitude() + 
					"&lon=" 								+ elGPS.getLongitude() + 
					"&fechahora=" 							+ strFechaHora
				,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_COMENZAR);
				break;
			// Si no esta en espera comienza la espera sino la deja
			case TARIFADOR_ESPERA:
				ToggleEspera();
				break;
			// TERMINA EL VIAJE
			case TARIFADOR_FINALIZAR_VIAJE:
				// The text is x@tolls@otherCosts; only fields 1 and 2 are used, and a text with
				// fewer fields throws.
				arrDev		= ((String)Msg.obj).split("@");
				
				double precioparcial=0;
				// Si el precio base es mayor que 0 lo calculo de esa manera sino por normal
				if (tarifador_precioViaje > 0){
					precioparcial = tarifador_precioViaje;
				}else{
					double Distancia_para_precio = 0;
					if (!isEnRegreso()){	 
						Distancia_para_precio = ((int)(tarifador_distancia/100)) / 10.0;						
						precioparcial = elPrecio.CalcularPrecioKm(Distancia_para_precio);
					}else{
						// On the return leg, the larger of the outbound and return distances is
						// priced with the return rate.
						if (tarifador_distancia < tarifador_distancia_regreso )
							Distancia_para_precio 	= ((int)(tarifador_distancia_regreso/100)) / 10.0;
						else
							Distancia_para_precio 	= ((int)(tarifador_distancia/100)) / 10.0;
						
						precioparcial = elPrecio.CalcularPrecioKmRegreso(Distancia_para_precio);
					}
				}
				
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"viaje_cerrar.php?celular=" 			+ m_NroCelular + 
					"&empresa=" 							+ m_Empresa +
					"&clave=" 								+ m_Clave_Celular +
					"&nroviaje=" 							+ m_NroViaje +
					"&importe="	 							+ precioparcial +
					"&kms="									+ ((int)(tarifador_distancia/100)) / 10.0 +
					"&espera="								+ elPrecio.DevolverPrecioEspera() + 
					"&tiempoespera="						+ elPrecio.DevolverMinutosEspera() +
					"&peajes="								+ arrDev[1] +
					"&otrosgastos="							+ arrDev[2] +
					"&lat=" 								+ elGPS.getLatitude() + 
					"&lon=" 								+ elGPS.getLongitude() + 
					"&fechahora=" 							+ strFechaHora
				,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_CERRAR);

				// Trip text with the account-payment marker goes to signature, anything else to
				// payment. Either way estado_movil takes that message code, so metering stops
				// until the screen sends the code back.
				if (strDatosViaje.indexOf("F.Pago: CtaCte") > 1) {
					EnviarMensaje(CTACTE_FIRMA, m_NroViaje);
					estado_movil = CTACTE_FIRMA;
				} else {
					EnviarMensaje(MERCADO_PAGO, m_NroViaje);
					estado_movil = MERCADO_PAGO;
				}
				break;
			// Marca el inicio del regreso	
			case TARIFADOR_INICIO_REGRESO:
				// Each message flips the return flag; from then on, TarifarViaje adds distance to
				// the return counter instead.
				ToggleRegreso();
				
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"viaje_marcar_regreso.php?celular=" + m_NroCelular +
					"&empresa=" 						+ m_Empresa +
					"&clave=" 							+ m_Clave_Celular +
					"&nroviaje=" 						+ m_NroViaje +
					"&lat=" 							+ elGPS.getLatitude() + 
					"&lon=" 							+ elGPS.getLongitude() + 
					"&fechahora=" 						+ strFechaHora
				,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_REGRESO);
				break;
				
			// These codes are accepted and do nothing here.
			case TARIFADOR_FINAL_REGRESO:
				break;
				
			case TARIFADOR_FIN_ESPERA:
				break;
				
			case TARIFADOR_VER_DATOS:
				break;
				
			// OBTENER LISTA DE PRECIOS
			case PUSH_LISTA_PRECIOS:
				// The request is queued as a trip record with priority 10, and the list itself
				// comes back later as response code 6.
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
						"lista_precios_default.php?celular=" 	+ m_NroCelular +
						"&empresa=" 							+ m_Empresa +
						"&clave=" 								+ m_Clave_Celular +
						"&lat=" 								+ elGPS.getLatitude() + 
						"&lon=" 								+ elGPS.getLongitude() + 
						"&fechahora=" 							+ strFechaHora
					,"10");
					EnviarMensaje(MENSAJE, "Descargando lista de precios");
				break;
				
			// ENVIO DE DATOS RECIBIDOS POR PUSH
			case PUSH_OBTENER_DATOS: 
				EnviarMensaje(MENSAJE, "Aguarde....");
				
				// Both clocks move 70 seconds back, past the 60-second and 10-second windows, so
				// the EnviarLocalizacion call below uploads a position and checks the queue now.
				// The value 100 is reported as the pass count.
				contador_pasadas = 100;
				PasadaHorario	= new Date().getTime() - 70000;
				PasadaHorarioDB	= new Date().getTime() - 70000;
						
				EnviarLocalizacion();
				break;
								
			case PUSH_MENSAJE_TEXTO:
				break;
			// Agrega una parada
			case PUSH_PARADA:
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"parada_agregar.php?celular=" 			+ m_NroCelular + 
					"&empresa=" 							+ m_Empresa + 
					"&clave=" 								+ m_Clave_Celular + 
					"&lat=" 								+ elGPS.getLatitude() + 
					"&lon=" 								+ elGPS.getLongitude() + 
					"&fechahora=" 							+ strFechaHora
				,EnviosWebMod.ENVIO_PRIORIDAD_PARADA);
				break;

			// AGREGA TOMA EL VIAJE COMO DISPONIBLE
			case PUSH_NUEVO_VIAJE:
				// The local trip string puts the stored list after a four-field header and appends
				// VIAJE AUTOMATICO as the last field, so the list must supply the remaining fields
				// in the layout ProcesarCadenaOcupado reads.
				String lista = configuracion_obtener_lista_precios();
				
				if (lista.length() > 0){
					CargarEnSQLite(DB_VIAJES, strFechaHora, 
							"viaje_nuevo_viaje.php?celular=" 		+ m_NroCelular +
							"&empresa=" 							+ m_Empresa +
							"&clave=" 								+ m_Clave_Celular +
							"&lat=" 								+ elGPS.getLatitude() + 
							"&lon=" 								+ elGPS.getLongitude() + 
							"&fechahora=" 							+ strFechaHora
						,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_NUEVO);
						EnviarMensaje(MENSAJE, "Enviando Nuevo Viaje...");
						
						ProcesarCadenaOcupado("OK:" + strFechaHora + ":2:OCUPADO:" + configuracion_obtener_lista_precios() + "|VIAJE AUTOMATICO" );
				}else{
					EnviarMensaje(MENSAJE, "ERROR: Sin lista de precios");
				}
				
				break;
			// Indico que el auto esta en puerta
			case DATOS_VIAJE_EN_PUERTA:
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
					"viaje_marcar_en_puerta.php?celular=" 	+ m_NroCelular +
					"&empresa=" 							+ m_Empresa + 
					"&clave=" 								+ m_Clave_Celular + 
					"&fechahora=" 							+ strFechaHora
				,"10");
				break;
				
			// VERIFICA SI PUEDE CERRAR LA APP SEGUN LA CLAVE
			case PUEDE_CERRAR_APP:
				String clave = (String)Msg.obj;
				
				// Closing is allowed only with the stored key; on success, the repeating alarm is
				// cancelled as well.
				if (clave.equals(m_Clave_Celular)) {
					EnviarMensaje(PUEDE_CERRAR_APP, "SI");
					
					// CANCELAR ALARMA
					CancelarAlarma();
				} else
					EnviarMensaje(PUEDE_CERRAR_APP, "NO");
				
				break;
			// Intentando ingresar en ZONA 100
			case PUSH_FUERA_SERVICIO:
				CargarEnSQLite(DB_VIAJES, strFechaHora, 
						"fuera_servicio.php?celular="			+ m_NroCelular +
						"&empresa="								+ m_Empresa +
						"&clave="								+ m_Clave_Celular +
						"&fechahora="							+ strFechaHora
					,"10");
					
				EnviarMensaje(MENSAJE, "Intentando Ingresar en ZONA 100...");
				break;
			case MODO_AVION:
					// Works only when an su binary is found; the result reaches the screen as
					// MODO_AVION_ON or MODO_AVION_ERROR.
					FueraLinea();
				break;
				
			// MOVIDIO POR ALARMA CADA 2 SEGS
			case TIMER_PUSH:
				// Adds 45 to the pass counter and moves only the position clock back 70 seconds,
				// so this pass uploads a position while the queue clock is left alone.
				contador_pasadas += PASADAS_FRECUENCIA_SEGUNDOS + 43;

				PasadaHorario	= new Date().getTime() - 70000;
				
				EnviarLocalizacion();
				break;
			// Admite o no el envio de sonidos
			case MSG_SONIDOS:
				usar_sonidos = ((String)Msg.obj).equals("SI");
				break;
			// Termina el cobro con Mercado Pago y libera el movil
			case MERCADO_PAGO:	
				estado_movil		= ESTADO_LIBRE;
				// Recording the finished trip number makes ProcesarCadenaOcupado ignore the same
				// trip if the server sends it again.
				m_NroViajeAnterior	= m_NroViaje;
				
				BlanquearVariablesViaje(ESTADO_LIBRE);
				break;
			// Termina la firma y libera el movil
			case CTACTE_FIRMA:	
				estado_movil		= ESTADO_LIBRE;
				m_NroViajeAnterior	= m_NroViaje;
				
				BlanquearVariablesViaje(ESTADO_LIBRE);
				break;
			case TOKEN:	
					// Cargo el token
					Token = (String)Msg.obj;
					
					// The token goes out only inside a full position report, and only when a phone
					// number longer than 5 characters is configured.
					if (m_NroCelular.length() > 5)
						CargarEnSQLite(DB_POSICIONES, strFechaHora, 
								"moviles_actualizar_android.php?celular=" 	+ m_NroCelular +
								"&empresa=" 						+ m_Empresa + 
								"&clave=" 							+ m_Clave_Celular + 
								"&pasada=" 							+ contador_pasadas +
								"&lat=" 							+ elGPS.getLatitude() + 
								"&lon=" 							+ elGPS.getLongitude() + 
								"&vel=" 							+ elGPS.getVelocidad() + 
								"&satelites=" 						+ elGPS.getSatelites() +
								"&exactitud=" 						+ elGPS.getExactitud() +
								"&estado=" 							+ ((estado_movil == ESTADO_LIBRE)?"LIBRE":"OCUPADO")+
								"&fechahora="						+ strFechaHora + 
								"&token=" 							+ Token
						,EnviosWebMod.ENVIO_PRIORIDAD_POSICION);
					
					break;
		}

		// Every message counts as handled, including unknown codes.
		return true;
	}

	// Enviar un mensaje hacia el activity
	public void EnviarMensaje(int nTipo, String strMsg){
		// The message goes out only when a screen is connected, and a failed delivery is dropped
		// without notice, so callers never learn whether it arrived.
		Message m = new Message();
		m.what  = nTipo;
		m.obj 	= strMsg;

		try {
			if (activity != null) 
				activity.send(m);
		} catch (RemoteException e) { }
	}
	
	/*	********************************************************************
		ESPERA
		********************************************************************	*/
		
	public void ToggleEspera(){
		// Starting a wait only starts the price helper's clock. Ending one queues a report with
		// the partial minutes and tells the screen. The flag flips in both cases.
		if (!estado_movil_en_espera){
			elPrecio.IniciarEspera(); 
		} else {
			String strFechaHora 	= DevolverFechaHora();
			
			CargarEnSQLite(DB_VIAJES, strFechaHora, 
				"viaje_fin_espera.php?celular=" 		+ m_NroCelular +
				"&empresa=" 							+ m_Empresa + 
				"&clave=" 								+ m_Clave_Celular + 
				"&nroviaje=" 							+ m_NroViaje + 
				"&tiempoespera=" 						+ (int)elPrecio.DevolverMinutosEsperaParcial() + 
				"&lat=" 								+ elGPS.getLatitude() + 
				"&lon=" 								+ elGPS.getLongitude() + 
				"&fechahora=" 							+ strFechaHora
			,EnviosWebMod.ENVIO_PRIORIDAD_VIAJE_FIN_ESPERA);
			
			elPrecio.FinalizarEspera();
			EnviarMensaje(TARIFADOR_FIN_ESPERA, "");
		}
		
		estado_movil_en_espera = !estado_movil_en_espera;
	}
	
	public boolean isEnEspera(){
		return estado_movil_en_espera;
	}
	
	/*	********************************************************************
		REGRESO
		********************************************************************	*/
	
	public void ToggleRegreso(){
		// No server report is queued here; the TARIFADOR_INICIO_REGRESO handler queues it after
		// calling this.
		estado_movil_regreso = !estado_movil_regreso;
	}

	public boolean isEnRegreso(){
		return estado_movil_regreso;
	}
	
	/*	********************************************************************
		RED
		********************************************************************	*/

	// Verifica si estas conectado a la red
	private boolean isNetworkAvailable(){
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();

		// True only when there is an active network that is connected; the result appears as S or
		// N in the ESTADO message.
		return networkInfo != null && networkInfo.isConnected(); 
	}
	
	/*	********************************************************************
		ENVIO DE UBICACION
		********************************************************************	*/
	
	// FUNCION QUE ENVIA LAS LOCALIZACIONES AL SERVIDOR
	public void EnviarLocalizacion(){
		// Without a number of at least 10 characters, each pass only asks for configuration and
		// does nothing else.
		if (m_NroCelular.length() < 10){ 	
			EnviarMensaje(CONFIGURACION, "");
		}else{ 
			// Checked before the GPS update; it is used only in the status message at the end.
			boolean HayInternet = isNetworkAvailable();
			
			// Actualiza la ubicacion
			elGPS.ObtenerUbicacion();		
		
			// CONTROLO LAS VELOCIDADES
			if (elGPS.getVelocidad()<0 ){	// Si la velocidad es menor a 0 es porque no se pudo obtener la ubicacion
				// After more than 30 counted failures, about a minute at 2-second passes, the GPS
				// is stopped, and the settings prompt is sent if location cannot be obtained.
				if (contador_errores_gps>30){ // Si tuvo mas de 30 errores en obtener la ubicarcion muestra el cuadro
					// Si no esta activo el GPS
					if (!elGPS.canGetLocation())
						EnviarMensaje(CONFIGURACION_GPS,"");
					
					elGPS.stopUsingGPS(); 
					contador_errores_gps = 0;
				}
				// Runs after the reset as well, so the count restarts at 1.
				contador_errores_gps++;
			}
			
			// Contar cuantas pasadas hizo en modo avion y si supera las 20 pasadas vuelve al estado normal
			if (bModoAvion){
				contador_pasadas_modo_avion++;
			
				// The 21st pass in airplane mode turns it off, about 42 seconds at the timer's
				// pace; extra calls from messages make this sooner.
				if (contador_pasadas_modo_avion > 20)
					EnLinea();
			}
			
			// Actualiza la ubicacion del movil en el servidor (cada 60 segundos para todos los tipos de estado del movil)
			if ( (PasadaHorario + (60 * 1000)) < new Date().getTime() ) {

				// The clock moves before the report is built, so a failed insert still waits a
				// full minute before the next try.
				PasadaHorario = new Date().getTime();
				
				String strFechaHora 	= DevolverFechaHora();
				
				if (m_NroCelular.length() > 5) {
					CargarEnSQLite(DB_POSICIONES, strFechaHora, 
							"posicion.php?celular=" 			+ m_NroCelular +
							"&empresa=" 						+ m_Empresa + 
							"&clave=" 							+ m_Clave_Celular + 
							"&pasada=" 							+ contador_pasadas +
							"&lat=" 							+ elGPS.getLatitude() + 
							"&lon=" 							+ elGPS.getLongitude() + 
							"&vel=" 							+ elGPS.getVelocidad() + 
							"&satelites=" 						+ elGPS.getSatelites() +
							"&exactitud=" 						+ elGPS.getExactitud() +
							"&estado=" 							+ ((estado_movil == ESTADO_LIBRE)?"LIBRE":"OCUPADO")+
							"&fechahora="						+ strFechaHora
					,EnviosWebMod.ENVIO_PRIORIDAD_POSICION); 
				
					// Resetting here makes the counter measure the seconds since the last upload.
					contador_pasadas = 0;
				}
				
				// The reboot check runs only on upload passes, so at most once a minute.
				Reiniciar();
			}
			
			// Revisa si enviar los datos de la DB
			if ( (PasadaHorarioDB + (10 * 1000)) < new Date().getTime() ) {
				// Checks the queue at most every 10 seconds; CONSULTA_VIAJE and the forced clocks
				// can trigger it sooner.
				PasadaHorarioDB = new Date().getTime();
				
				// LLAMA A LA FUNCION QUE REENVIA LOS DATOS DE LA DB
				RevisarDB();
			}
			
			// Grows by 2 on every pass, the timer period in seconds.
			contador_pasadas += PASADAS_FRECUENCIA_SEGUNDOS;
		
			// Status text is internet@accuracyOK@speed@accuracy-satellites, for example
			// S@N@32@25-7 when the network is up and the accuracy of 25 is worse than 20.
			EnviarMensaje(ESTADO, 	((HayInternet)?"S":"N") + "@" +
									((elGPS.getExactitud()>GPS_PRECISION)?"N":"S") + "@" + 
									((int)elGPS.getVelocidad()) + "@" +	((int)elGPS.getExactitud()) + "-" + elGPS.getSatelites()
			);
		}
	}
	
	// Reinicia cada 12 horas si tiene su horario fijado
	private void Reiniciar(){
		// Compares fixed-width minute strings as text. When the stored time is earlier than now, a
		// new time 12 hours ahead is saved and the user is told to restart.
		String HoraReinicio = configuracion_obtener_reboot();
		
		// Si la hora de reinicio es null le asigno la hora actual +12 horas
		if (HoraReinicio.equals("")){
			configuracion_cargar_reboot();
			HoraReinicio = configuracion_obtener_reboot();
		}
	
		DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
	        
		String sdt = df.format(new Date(System.currentTimeMillis())); // Fecha actual
		
		if (HoraReinicio.compareTo(sdt) < 0){
			configuracion_cargar_reboot();
			// Muestro la notificacion  
			EnviarMensaje(PUSH_MENSAJE_TEXTO,"Debe Reinciar el equipo");
			TocarSonido();
		}
	}
	
	/*	********************************************************************
		PROCESAR LOS RETORNOS
		********************************************************************	*/
	
	//ANALIZA LOS RETORNOS DE HTTP DE MAS DE UNA CADENA
	public void procesar_retornos_packets(String retorno) {
		// No esta enviando
		bEnviando = false;
				
		// Verifica si salio un error en el envio de datos
		if ( retorno.length() < 5 ){ // No recibio respuesta de HTTP 
			
			// A response under 5 characters counts as a failed send; the queued records stay and
			// are sent again later.
			contador_errores_http++; 		
		
			if (contador_errores_http > 5){
				Intent i = new Intent (this, (Servicio_Descarga.class));
				i.putExtra("strURL","RESET");
				
				startService(i);
				
				contador_errores_http = 0; 
			}
		}
		else{
		
			try {
				// A response such as {"packets":[...]} lists the timestamps of records the server
				// stored, and each one is deleted from the positions table.
				JSONObject jsonResponse 	= new JSONObject(retorno);
		 
				/**** Takes JSON Array from the response  ****/
				JSONArray jsonMainNode = jsonResponse.optJSONArray("packets");

				/**** Recorre las fechas de las posiciones confirmadas  ****/
				int lengthJsonArr = jsonMainNode.length();  
				// Batches come only from the positions table, so these deletions never touch
				// queued trip records.
				for(int i=0; i < lengthJsonArr; i++) { 

					// FECHA HORA DE LA RESPUESTA
					String FechaHora = jsonMainNode.getString(i);

					// BORRAR LA POSICION DE LA DB
					EnviosWeb MDB = new EnviosWeb(getApplicationContext());
					
					MDB.BorrarPosicion(FechaHora);
				}
			}catch(JSONException e){ 
			}
					
		}
	}
	
	//ANALIZA LOS RETORNOS DE HTTP
	public void procesar_retornos_http(String Cadena){
		// No esta enviando
		bEnviando = false;
		
		// Verifica si salio un error en el envio de datos
		if ( Cadena.length() < 5 ){ // No recibio respuesta de HTTP 
			
			// Same failure count as the packet path, so short responses from both paths add up
			// toward the RESET.
			contador_errores_http++; 		
		
			if (contador_errores_http > 5){
				Intent i = new Intent (this, (Servicio_Descarga.class));
				i.putExtra("strURL","RESET");
				
				startService(i);
				
				contador_errores_http = 0; 
			}
		}
		else{
			
			// Parsea la información obtenida
			Servicio_Descarga_Retornos SDR	= new Servicio_Descarga_Retornos();
			
			// Si no se pudo cargar o viene null
			if (!SDR.setValues(Cadena)){
				// Envio el mensaje al movil
				EnviarMensaje(MENSAJE,Cadena);
			}else if (!SDR.getStatus().equals("ERROR") && SDR.getStatus().length() != 0) {
				// OBTENGO EL CODIGO DE RESPUESTA DEL SERVIDOR
				switch(SDR.getCodRespuestaFloat()){
					// MENSAJE COLA DISPONIBLE
					case 0: if (estado_movil == ESTADO_LIBRE) {
								// Code 0: a free car gets a plain message; in any other state the
								// text is sent as PUSH_FUERA_SERVICIO.
								EnviarMensaje(MENSAJE, SDR.getRespuesta());
								estado_movil = ESTADO_LIBRE;
							}else{
								
								EnviarMensaje(PUSH_FUERA_SERVICIO, SDR.getRespuesta());
							}
							break;
					// CONSULTA DE VIAJE
					case 1: EnviarMensaje(CONSULTA_VIAJE, "" + SDR.getDetalle());
							// Code 1 is a trip offer, forwarded with a tone; the screen answers
							// with CONSULTA_VIAJE.
							audio_vanilla();
							break;
					// NUEVO VIAJE
					case 2:
							// Trip data is accepted only while free or already reading trip data,
							// so a trip being metered is never replaced.
							if (estado_movil == ESTADO_LIBRE || estado_movil == ESTADO_OCUPADO_LEYENDO_DATOS)
								ProcesarCadenaOcupado(Cadena);
							
							break;
					// NO SE PUEDE AGREGAR VIAJE
					case 3:
							// Codes 3 and 4 do nothing beyond the record deletion below.
							break;
					// REENVIAR VIAJE
					case 4:
							break;
					// OK
					case 5:	EnviarMensaje(MENSAJE, SDR.getRespuesta());
							break;
					// LISTA DE PRECIOS
					case 6:	
							EnviarMensaje(MENSAJE, "LISTA DE PRECIOS RECIBIDA");
							// Stores the list for later use by PUSH_NUEVO_VIAJE.
							configuracion_cargar_lista_precios(SDR.getDetalle());
							break;
					// DATOS_AUDIO
					case 7:	audios_play(SDR.getDetalle());
							break;
					// DATOS_MENSAJE
					case 8:
							EnviarMensaje(PUSH_MENSAJE_TEXTO, SDR.getDetalle());
							TocarSonido();
							break;
					// Code 9 carries the server's trip number, which RevisarDB puts in place of
					// nroviaje=-1 in queued trip records.
					case 9:	
							m_NroViajeNuevo = SDR.getDetalle().trim();
							break;
					// ERROR
					case 10:Toast.makeText(this, "ERROR " + Cadena, Toast.LENGTH_LONG ).show();
							break;
					// NO ES IGUAL A NINGUNO
					default:Toast.makeText(this, Cadena, Toast.LENGTH_LONG ).show();
							break;
				}
				
				// BORRAR EL REGISTRO ENVIADO DE LA DB
				EnviosWeb MDB = new EnviosWeb(getApplicationContext());
				
				// Every parsed response whose status is neither ERROR nor empty deletes its
				// record, whatever the code. Responses with status ERROR, or text that cannot be
				// parsed, leave the record queued to be sent again.
				if (db_tipo_envio == DB_VIAJES)
					MDB.BorrarViaje(SDR.getFechaHora());
				else
					MDB.BorrarPosicion(SDR.getFechaHora());
			}
		}
	}
	
	// PARSEA LA CADENA SI DICE OK
	public void ProcesarCadenaOcupado(String Cadena){
		// Campos separados por |: 0 cabecera, 1 nro viaje, 2 precio base, 3-4 espera, 5 kms, 6 disposicion, 7 datos del viaje
		String[] arrDev;
		
		// Fields are split on |, the header on : and field 6 on @. The text needs at least eight
		// fields and five header parts, or an ArrayIndexOutOfBoundsException ends the call.
		arrDev				= Cadena.split("\\|");
		
		String[] arrCabecera = arrDev[0].split(":");
		String[] arrDisposicion = arrDev[6].split("@");
	
		// The state changes even when the trip is then skipped as a repeat.
		estado_movil		= ESTADO_OCUPADO_LEYENDO_DATOS;

		// MUESTRA EL MENSAJE O NO
		tarifador_mostrar_precio = arrCabecera[4].equals("DATA");
		
		// A trip number equal to the last finished one is ignored, except -1, which every
		// automatic trip uses.
		if ( !arrDev[1].equals(m_NroViajeAnterior) || arrDev[1].equals("-1") ){

			// Text containing VIAJE AUTOMATICO is taken only with trip number -1.
			if ( arrDev[1].equals("-1") || !arrDev[7].contains("VIAJE AUTOMATICO") ){			// Un viaje automatico solo se procesa con nro -1
				
				m_NroViaje = arrDev[1];
				
				// Configuracion de los mensualeros
				tarifador_precioViaje = Double.parseDouble(arrDev[2]);	// Precio Base
				
				// Disposicion
				
				if ("SI".equals( arrDisposicion[0]) ){
					// 1# disposicion 2#mensajero 3#taximetro 4# modo	
					//	chofer@interno@taximetro@modo"
					elPrecio.SetearDisposicion(arrDisposicion[1],arrDisposicion[2],arrDisposicion[3]);
					
					// For disposition trips, kilometre data is all zeros, so distance adds no
					// price and the price helper handles the charge.
					elPrecio.CargarDatosKms("0@0@0@0@0");
				}else{
					elPrecio.Disposicion_Set(false);
					// Precio del Kms	
					elPrecio.CargarDatosKms(arrDev[5]);
				}
			
				// Fields 3 and 4 give the waiting price and the waiting fraction.
				elPrecio.CargarDatosEspera(arrDev[3],arrDev[4]);				// Precio Espera + Fraccion de Espera
				
				// The screen receives the trip text followed by a line with two dashes.
				EnviarMensaje(DATOS_VIAJE, arrDev[7] + " \n" + "--");			// Envia el motivo del viaje al usuario
				strDatosViaje = arrDev[7];
				
				// The tone plays only while this trip's data has not been marked as read.
				if (!estado_mensaje_leido)
						audio_vanilla();
				
			}
		}
	}

	/*	********************************************************************
		TARIFADOR
		********************************************************************	*/
	
	// TARIFA EL TAXI
	public void TarifarViaje(){
		// Distance is added only with a fix at accuracy 20 or better, outside a wait, and at speed
		// 15 or above; price and wait time are sent on every call regardless.
		float DistanciaPorPuntos 		= 0;
		double Distancia_para_precio 	= 0;
				
		if (elGPS.location != null) {
			// VERIFICA LA PRECISION DEL EQUIPO PARA EFECTUAR EL VIAJE DE KMS SOLO SI ESTA OCUPADO
			if (elGPS.getExactitud() <= GPS_PRECISION){
				// Si no esta en espera ni la velocidad es menor a 15
				if (!isEnEspera() && elGPS.getVelocidad() >= GPS_VELOCIDAD) {
				  // The first fix of a segment is both start and end, so it adds 0 metres.
				  if (loc1 == null) 
					  loc1 = elGPS.location;
				  
				  // Distancia en metros corregida por el error del GPS
				  DistanciaPorPuntos = (float) (elGPS.location.distanceTo(loc1) * CORRECCION_ERROR_GPS);
				  
				  if (!isEnRegreso())
					  tarifador_distancia		+= DistanciaPorPuntos;
				  else
					  tarifador_distancia_regreso += DistanciaPorPuntos;
				  
				  // The current fix becomes the start of the next segment, so segments never
				  // overlap.
				  loc1 = elGPS.location;
				}
			}
		}
			
		// The same tenths-of-a-kilometre rounding as at trip close: 1049 m shows as 1.0 km.
		Distancia_para_precio 		= ((int)(tarifador_distancia/100)) / 10.0;

		// Si la distancia calculada es menor a la distancia calculada en regreso se usa la de regreso
		if (tarifador_distancia < tarifador_distancia_regreso ) 
			Distancia_para_precio 		= ((int)(tarifador_distancia_regreso/100)) / 10.0;
		
		// Updates the waiting price on every pass, so the values read below are current.
		elPrecio.CalcularPrecioEspera();
					
		// Envia los datos para mostrar el numero
		double importe = 0;
		
		// Si es un precio hardcodeado
		if (tarifador_precioViaje > 0){
			// With a fixed price, the distance field is sent as 0 and the price never changes with
			// the kilometres.
			importe = 	tarifador_precioViaje;
		
			// Precio fijo del viaje, sin distancia
			EnviarMensaje(TARIFADOR, "0@" + importe + "@" + elPrecio.DevolverMinutosEspera() + "@" + elPrecio.DevolverPrecioEspera() + "@" + ((tarifador_mostrar_precio)?"SI":"NO"));
		}else{
			// Tarifador NORMAL
			if (!isEnRegreso())
				EnviarMensaje(TARIFADOR, Distancia_para_precio + "@" + elPrecio.CalcularPrecioKm(Distancia_para_precio) + "@" + elPrecio.DevolverMinutosEspera() + "@" + elPrecio.DevolverPrecioEspera() + "@" + ((tarifador_mostrar_precio)?"SI":"NO"));
			else
				EnviarMensaje(TARIFADOR, Distancia_para_precio + "@" + elPrecio.CalcularPrecioKmRegreso(Distancia_para_precio) + "@" + elPrecio.DevolverMinutosEspera() + "@" + elPrecio.DevolverPrecioEspera() + "@" + ((tarifador_mostrar_precio)?"SI":"NO"));
		}
		
		// A wait ends on its own when speed goes above 20 with accuracy better than 20, but never
		// on a disposition trip.
		if (elGPS.getVelocidad() > 20 && elPrecio.DevolverEnEspera() && elGPS.getExactitud() < GPS_PRECISION && !elPrecio.DevolverDisposicion())
			ToggleEspera();
		
	}
	
	/*	********************************************************************
		Variables
		********************************************************************	*/
	
	// Pone en cero todos los contadores de viaje
	private void BlanquearVariablesViaje(int Estado){
		// Used both at trip start, with OCUPADO, and at release, with LIBRE; it does not touch the
		// fixed price or the trip number.
		estado_movil		= Estado;
		estado_movil_regreso = false;
		estado_movil_en_espera = false;
		estado_mensaje_leido = false;
		
		tarifador_distancia 	 = 0;
		tarifador_distancia_regreso = 0;
		
		// Dropping the last fix keeps the gap since the previous trip from being counted.
		loc1 = null;
		
		// Distancia 0
		configuracion_viaje(m_NroViaje,"0");
				
		// Tells the screen to hide the wait button, since waiting is handled automatically for
		// disposition trips.
		if (elPrecio.DevolverDisposicion()) 
			EnviarMensaje(TARIFADOR_QUITAR_BOTON_ESPERA, "");

	}
	
	/*	********************************************************************
		DB
		********************************************************************	*/
	
	// ALTA LA DATA EN LA DB DE LOS CACHOS POSICION O VIAJE
	/* Cod:
	 * 	1: POSICION
	 * 	2: VIAJE
	 */
	private void CargarEnSQLite(int db, String strFechaHora, String strURL, String strPrioridad){
		// POSICION
		if (db == DB_POSICIONES)
			new EnviosWeb( getApplicationContext() ).InsertarPosicion( new EnviosWebMod().setEnviosWebMod(strFechaHora, strURL, strPrioridad));
		// VIAJE
		else
			new EnviosWeb( getApplicationContext() ).InsertarViaje( new EnviosWebMod().setEnviosWebMod(strFechaHora, strURL, strPrioridad));
	}
	
	// Envia los datos guardados en la DB
	private void RevisarDB(){
		// Counts both queues, frees a stalled send if needed, then starts at most one download:
		// either a batch of positions or a single record, with trips first.
		EnviosWebMod elEnvio;
		String cadena;
		Intent i;
		int CantRegistros;
		
		// Arma el listado de registros a borrar en la DB
		EnviosWeb MDB = new EnviosWeb(getApplicationContext());
		
		int CantViajes = MDB.recuperarTodosPendViajes().size();				// Cantidad de Viajes pendientes a enviar
		int CantPosiciones = MDB.recuperarTodosPendPosiciones().size();	// Cantidad de Posiciones pendientes a enviar
		int Cantidad = CantViajes + CantPosiciones;	// Cantidad Total de enviar
		
		// Called about every 10 seconds, so the flag is forced off after roughly a minute with no
		// progress on the queue.
		if (bEnviando){
			contador_pasadas_DB_errores++;
			
			// Si pasa mas de 5 pasadas sin bajar los pendientes libera el envio
			if (contador_pasadas_DB_errores > 5 && (Cantidad >= contador_pasadas_DB_envios_pend)){
				// A freed send also records the current total, so another release happens only if
				// the queue has not shrunk.
				bEnviando = false;
				contador_pasadas_DB_errores = 0;
				contador_pasadas_DB_envios_pend = Cantidad;
			}
		}else{
			contador_pasadas_DB_errores = 0;
			contador_pasadas_DB_envios_pend = 0;
		}
		
		// CON MAS DE 10 POSICIONES PENDIENTES Y SIN VIAJES LAS AGRUPA DE A 50
		if (CantViajes == 0 && CantPosiciones > 10 && !bEnviando) {
			// The batch branch sets the flag, so the single-record branch below is skipped on the
			// same call.
			bEnviando = true;
			cadena 						= "";
			CantRegistros 				= 0;
			
			List<EnviosWebMod> ListaURLs = MDB.recuperarTodosPendPosiciones();
			
			for (EnviosWebMod entry : ListaURLs) {
				// At most 50 URLs, one per line; an answer starting with { then lists the
				// timestamps to delete.
				if (CantRegistros < 50){
					cadena +=  entry.getURL() + "\n";
					
					CantRegistros++;
				}else
					break;
			}
	
			i = new Intent (this, (Servicio_Descarga.class));
			i.putExtra("strURL"			,cadena);
			i.putExtra("strProceso"		,Servicio_Descarga.CARGA_FINALIZADA );
			// The server extra is added only for a configured server name longer than one
			// character.
			if (m_Servidor.length()>1) {
				i.putExtra("strServidor", "http://"+ m_Servidor + ".flota.example/java/15/");
			}
			startService(i);
		}
		
		// SINO AGRUPA DE A 1 POSICION
		if (Cantidad > 0 && !bEnviando){
			bEnviando = true;
			// Any pending trip record goes before positions.
			db_tipo_envio = (CantViajes == 0)? DB_POSICIONES:DB_VIAJES;		// Determina si va a enviar un viaje o una posicion
			
			if (db_tipo_envio == DB_VIAJES){					// SI VIAJE
				elEnvio = MDB.RecuperarRegistroPendViajes();	// Recupera un viaje
				
				// NRO DE VIAJE AUTOINCREMENTAL por si escucha el mensaje y no cambio
				if (elEnvio.getURL().contains("nroviaje=-1") ) {
					String strURL = elEnvio.getURL();
					// For example, nroviaje=-1 becomes nroviaje= followed by the number from
					// response code 9; before that code arrives, the substituted text is empty.
					strURL = strURL.replace("nroviaje=-1", "nroviaje=" + m_NroViajeNuevo);
					elEnvio.setURL(strURL);
				}
			}else											// SINO POSICION
				elEnvio = MDB.RecuperarRegistroPendPosiciones();	// Recupera una posicion
			
			// Revisa si hay un registro de viaje para enviar al servidor
			if (elEnvio.getURL().length() > 0 && elEnvio.getURL() != null){
				
				i = new Intent (this, (Servicio_Descarga.class));
				// Appends the total pending count so the server sees the queue size.
				i.putExtra("strURL"			,elEnvio.getURL() + "&pendientes=" + Cantidad);
				i.putExtra("strProceso"		,Servicio_Descarga.CARGA_FINALIZADA );
				if (m_Servidor.length()>1)
					i.putExtra("strServidor","http://"+ m_Servidor + ".flota.example/java/15/");
				
				startService(i);
			}
		}
		
		// NUMERO DE PEDIDOS PENDIENTES
		if (estado_movil == ESTADO_LIBRE)
			EnviarMensaje(MENSAJE,	"Pend: " + Cantidad );
		else
			EnviarMensaje(PUSH_FUERA_SERVICIO,	"Pend: " + Cantidad );
	}
	
	
	/*	********************************************************************
		SONIDOS
		********************************************************************	*/
	
	private void TocarSonido(){
        // Plays the default notification sound on the notification stream and releases the player
        // when it finishes. Failures are only printed, and usar_sonidos is not checked here.
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
			mediaPlayer.setDataSource(getApplicationContext(), defaultRingtoneUri);
		    mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		    mediaPlayer.prepare();
		    
		    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            public void onCompletion(MediaPlayer mp) {
	               mp.release();
	            }
		    });
		    
		    mediaPlayer.start();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*	********************************************************************
		ALARMAS
		********************************************************************	*/

	// Crea el despertador
	public void CrearAlarma() {
		// Request code 0 and an unchanged intent let CancelarAlarma cancel this same alarm.
		// FLAG_IMMUTABLE is required by recent Android versions.
		Intent myIntent = new Intent(Servicio.this, Servicio_Alarma.class);
		pendingIntent = PendingIntent.getService(Servicio.this, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
	    
	    alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
	    // The first trigger is 2000 ms after boot in elapsed time, which has already passed, so it
	    // fires promptly and then repeats at 2000 ms.
	    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 2 * 1000, 2 * 1000, pendingIntent);
	}

	// Cancela la alarma
	public void CancelarAlarma() {
		// Does nothing if CrearAlarma never ran.
		if (alarmManager!= null) {
		    alarmManager.cancel(pendingIntent);
		}
	}
	
	/*	********************************************************************
		PRIVADO
		********************************************************************	*/
	

	private String DevolverFechaHora(){
	   // Local time as 14 digits from year to second; two calls in the same second return the same
	   // value.
	   Calendar cal = Calendar.getInstance();
	   
	   Date today 			= cal.getTime();
	   
	   SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
	   
	   return fmt.format(today);
	}
	
	/*	********************************************************************
		AUDIOS
		********************************************************************	*/

	private void audios_play(String Cadena){
		// Keeps the path for audio_entrante's completion callback, which plays it after the
		// incoming tone.
		strCadenaAudio = Cadena;
		
		audio_entrante();
	}
		
	/**
	 * Plays the bundled tone and sets the pass counter to 20, like every tone method here.
	 */
	private void audio_saliente() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.saliente);
		mp.start();
		
		contador_pasadas = 20;
	}
	
	/**
	 * The content audio plays only after this tone finishes, through its completion callback.
	 */
	private void audio_entrante(){
		MediaPlayer mp = MediaPlayer.create(this, R.raw.entrante);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	        	audio_play_contenido( strCadenaAudio );
	        }
		});
		mp.start(); 
		
		contador_pasadas = 20;
	}
	
	private void audio_outstanding() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.outstanding);
		mp.start();
		
		contador_pasadas = 20;
	}
	
	private void audio_pistachio() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.pistachio);
		mp.start();
		
		contador_pasadas = 20;
	}
	
	/**
	 * Releases its player on completion and resets the pass counter to 20.
	 */
	private void audio_vanilla() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.vanilla);
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	           mp.release();
	        }
		});
		mp.start();
		
		contador_pasadas = 20;
	}
	
	private void audio_welldone() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.welldone);
		mp.start();
		
		contador_pasadas = 20;
	}
	
	/**
	 * Releases any earlier player, then streams the file synchronously. When playback ends, it
	 * asks the download service to confirm the file; a confirmation record is also queued in the
	 * positions table.
	 */
	private void audio_play_contenido(String Cadena){
		String url_audio = "http://gps.flota.example/audios/audios/" + Cadena;
		
		killMediaPlayer(); 
			       
	    // Parar el Audio Actual si lo hay
    	mediaPlayer = new MediaPlayer();
    	
    	// Runs after playback ends; by then ArchivoAudio holds this file's name, because it is set
    	// right after start.
    	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        public void onCompletion(MediaPlayer mp) {
	        	// Elimina el Archivo y comfirma la descarga del archivo de audio
	        	Intent i = new Intent (Servicio.this, (Servicio_Descarga.class));
	        	i.putExtra("strServidor"	,"http://gps.flota.example/audios/moviles_audio_baja.php?celular=" 	+ m_NroCelular + "&empresa=" + m_Empresa + "&clave=" + m_Clave_Celular +
					    	 												"&fechahora=" + DevolverFechaHora() + "&archivo=" + ArchivoAudio);
				i.putExtra("strURL"			,"");
				i.putExtra("strProceso"		,Servicio_Descarga.CARGA_FINALIZADA_AUDIO );
				
				startService(i);
	        }
		});
    	
    	// On failure to load, a toast is shown and the method returns before anything is queued.
    	if (!mediaPlayer.isPlaying()){
	    	try {
	        	// Establece la fuente de datos con la URL del audio
				mediaPlayer.setDataSource(url_audio);
				
	        	// El Mediaplayer debe ser preparado antes de ser reproducido
				// This is a synchronous call
				mediaPlayer.prepare();
				
			} catch (IllegalStateException e) {
				Toast.makeText(this, "NO SE PUEDE ENVIAR AUDIO", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return;
			} catch (IOException e) {
				Toast.makeText(this, "NO SE PUEDE ENVIAR AUDIO", Toast.LENGTH_LONG).show();
				e.printStackTrace();
				return;
			}
	    	
	    	// Mediaplayer se inicia cuando esta listo
	        mediaPlayer.start();
	        
	        // Divide el archivo para obtener el Archivo
	        String[] Archivo = Cadena.split("/");
            // The last segment after /, for example a/b/c.mp3 gives c.mp3.
            ArchivoAudio = Archivo[Archivo.length-1];
            
            // CONFIRMA RECEPCION DE AUDIO
            CargarEnSQLite(DB_POSICIONES, DevolverFechaHora(), 
    				"moviles_audio_baja.php?celular=" 				+ m_NroCelular +
					"&empresa=" 									+ m_Empresa + 
					"&clave=" 										+ m_Clave_Celular + 
    				"&fechahora=" 									+ DevolverFechaHora() + 
    				"&archivo=" 									+ ArchivoAudio
    				,"10");

    	}
	}
	
    /**
     * The mediaPlayer field keeps pointing to the released player until audio_play_contenido
     * replaces it.
     */
    private void killMediaPlayer() {
        if (mediaPlayer != null) {
            try {
            	mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    
	/**
	 * Inner class so that handlers can call the service's methods and change its fields directly.
	 */
	public class HttpReceptor extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String retorno;

			retorno = intent.getStringExtra("retorno");
			
			if (intent.getAction().equals(Servicio_Descarga.CARGA_FINALIZADA)) {
				// A batch answer starts with {, and any other text is a single-record answer.
				if (retorno.startsWith("{")){
					procesar_retornos_packets(retorno);
				}else{
					procesar_retornos_http(retorno);
				}
			} 
			else if (intent.getAction().equals("ar.jalrarix.MFS")) {
				String Titulo 	= intent.getStringExtra("titulo");
				String Texto 	= intent.getStringExtra("texto");
				
				// A text push is shown with a sound, and an audio push carries the file path; any
				// other title forces an immediate upload and queue check, like PUSH_OBTENER_DATOS.
				if (Titulo.equals("Mensaje Texto")){
					EnviarMensaje(PUSH_MENSAJE_TEXTO,Texto);
					TocarSonido();
				}
				else if (Titulo.equals("Mensaje Audio"))
					audios_play(Texto);
				else{ 
					EnviarMensaje(MENSAJE, "Aguarde....");
					
					contador_pasadas = 100;
					PasadaHorario	= new Date().getTime() - 70000;
					PasadaHorarioDB	= new Date().getTime() - 70000;
					
					EnviarLocalizacion();
				}				
			} 
		}
	}
	
	/*	********************************************************************
		MODO AVION
		********************************************************************	*/
	
	private void FueraLinea(){
		// Without an su binary in the known places, airplane mode is not attempted and the screen
		// gets an error.
		if (!Servicio.isRooted()) {
			bModoAvion = false;
			EnviarMensaje(MODO_AVION_ERROR, "");
		}else{
			boolean isEnabled = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
			
			if (!isEnabled){
				bModoAvion = true;
				contador_pasadas_modo_avion 		= 0;
				// Sets the counter to 0 so EnLinea turns the mode off again after 21 passes.
				modifyAirplanemode(true);
				
				EnviarMensaje(MODO_AVION_ON, "");
			}
		}
	}
	
	/**
	 * Acts only if the setting reads as on, and clears the flag and counter before writing the
	 * setting.
	 */
	private void EnLinea(){
		boolean isEnabled = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
		
		if (isEnabled){
			bModoAvion 						= false;
			contador_pasadas_modo_avion 	= 0;
			modifyAirplanemode(false);

			EnviarMensaje(MODO_AVION_OFF, "");
		}
	}
	
    /**
     * Writes the global setting and then broadcasts the change with a state extra. If either step
     * throws, the flag is cleared and the screen gets an error.
     */
    public void modifyAirplanemode(boolean mode) {
        try {
            Settings.Global.putInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, mode?1:0);

            Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            intent.putExtra("state", mode);
            sendBroadcast(intent);
        } catch (Exception e) {
        	bModoAvion 		= false;
			EnviarMensaje(MODO_AVION_ERROR, "");
        }
    }    

	/**
	 * True when findBinary returns a non-empty path for su.
	 */
	private static boolean isRooted() {
		return findBinary("su").length() > 0;
		}
	
	/**
	 * Returns the full path from the first directory in the list that holds a file with this name,
	 * or an empty string when none does.
	 */
	public static String findBinary(String binaryName) {
		String found = "";

		if (found.length() == 0) {
		String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
				"/data/local/xbin/", "/data/local/bin/",
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
		for (String where : places) {
			if (new File(where + binaryName).exists()) {
				found = where + binaryName;
				break;
			}
		}
	}

		return found;
	}

}
