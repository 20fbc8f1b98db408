/*
 * Hosts a native drawing engine in a NativeActivity and connects it to the Android system.
 * Keyboard text, window insets, incoming intents and picker results are handed to native
 * callbacks. Static methods that receive an activity or context open system screens, share, print
 * and install files. Location and compass readings live in static fields guarded by the class
 * lock: listeners write them, and ubicacionActual and rumboActual return snapshots as double
 * arrays, using NaN or null for missing values. Shared files are copied into a cache folder and
 * served read-only by the nested Compartidos provider, and ARCore availability is probed at most
 * once per process.
 */
package com.dorletec.cad;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.altitude.AltitudeConverter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.MimeTypeMap;

import com.google.ar.core.ArCoreApk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** La ventana con el dibujo, más las puertas hacia el sistema. */
public class DorleTecActivity extends NativeActivity
{
	static {
		// The library must be loaded before any native method below is called, so loading it in
		// the static initializer ties it to class loading.
		System.loadLibrary("dorletec_android");
	}

	/**
	 * El texto que compone el teclado llega como ACTION_MULTIPLE sin código de
	 * tecla: se pasa entero al motor.
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent e)
	{
		// The event is consumed and true is returned even when the text is null or empty, so
		// NativeActivity never receives it. Every other event, including ACTION_MULTIPLE with a
		// real key code, goes to the default dispatch.
		if (e.getAction() == KeyEvent.ACTION_MULTIPLE && e.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN)
		{
			final var letras = e.getCharacters();

			if (letras != null && !letras.isEmpty())
			{
				alEscribirElTeclado(letras);
			}
			return true;
		}
		return super.dispatchKeyEvent(e);
	}

	@Override
	protected void onCreate(final Bundle guardado)
	{
		// Cierres.vigilar runs before super.onCreate and contarElAnterior after it; keep this
		// order when moving these calls.
		Cierres.vigilar(this);
		super.onCreate(guardado);
		Cierres.contarElAnterior(this);

		// Si se entró desde la cortina con un plano que abrir, se le pasa al motor.
		// abrirDesdeLaCortina removes the extra it consumes, so a later reading of the same Intent
		// object opens nothing again.
		abrirDesdeLaCortina(getIntent());
		// CAMARA and comprobandoCamara are static and outlive this instance, so a recreated
		// activity starts no second probe.
		comprobarCamara();
		// Keeps the CortinaBrujula component's enabled state in step with whether a
		// rotation-vector sensor exists.
		cortinaDeLaBrujula();

		// Desde Android 11 los márgenes del sistema se leen con WindowInsets.Type.
		if (android.os.Build.VERSION.SDK_INT >= 30)
		{
			// Below API 30 no listener is installed, so alCambiarMargenes is never called from
			// here.
			escucharMargenes();
		}
	}

	/** Va diciendo, ahora y cuando cambien, dónde pisa el sistema sobre la ventana. */
	private void escucharMargenes()
	{
		// The decor view's own onApplyWindowInsets still runs first, so default handling keeps
		// working, and its result is returned unchanged.
		getWindow().getDecorView().setOnApplyWindowInsetsListener((vista, márgenes) -> {
			final WindowInsets resto = vista.onApplyWindowInsets(márgenes);
			// The union of several types gives, for each side, the largest inset among them. For
			// example, a 48 px navigation bar with an 800 px keyboard gives barras.bottom 800,
			// while teclado.bottom reports the keyboard alone.
			final android.graphics.Insets barras = márgenes.getInsets(WindowInsets.Type.systemBars()
					| WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
			final android.graphics.Insets teclado = márgenes.getInsets(WindowInsets.Type.ime());
			// Only the top of the caption bar is passed; it is 0 when the window has none.
			final android.graphics.Insets barraTitulo = márgenes.getInsets(WindowInsets.Type.captionBar());

			alCambiarMargenes(barras.top, barras.bottom, barras.left, barras.right, teclado.bottom, barraTitulo.top);
			return resto;
		});
		// Requests a dispatch now, so the engine gets the current margins without waiting for the
		// first change.
		getWindow().getDecorView().requestApplyInsets();
	}

	@Override
	protected void onActivityResult(final int codigo, final int resultado, final Intent datos)
	{
		super.onActivityResult(codigo, resultado, datos);

		// Cancelled, failed or empty results still reach the engine as an empty array with the
		// same request code, so every request gets an answer.
		if (resultado != RESULT_OK || datos == null)
		{
			alLlegarResultados(codigo, new String[0]);
			return;
		}

		final ClipData carrito = datos.getClipData();
		// Several selections arrive as ClipData, while a single one may arrive only in getData.
		// Three images give nº 3, one image without ClipData gives 1, and neither gives 0, which
		// is passed on as an empty array.
		final int nº = carrito == null ? (datos.getData() == null ? 0 : 1) : carrito.getItemCount();
		final String[] lugares = new String[nº];

		for (int i = 0; i < nº; i++)
		{
			final Uri uri = carrito == null ? datos.getData() : carrito.getItemAt(i).getUri();

			// A null URI keeps its slot as null, so indexes stay aligned with the selection order.
			lugares[i] = uri == null ? null : uri.toString();
			// Tries to keep access after this activity ends, using the grant flags carried by the
			// result intent.
			quedarse(uri, datos.getFlags());
		}
		alLlegarResultados(codigo, lugares);
	}

	/**
	 * Intenta que el permiso sobre el URI elegido dure más allá de esta
	 * actividad. Si quien lo ofrece no lo permite, se sigue sin él.
	 */
	private void quedarse(final Uri uri, final int banderas)
	{
		if (uri == null)
		{
			return;
		}

		/* Solo los permisos de lectura y escritura se pueden conservar. */
		final int permisos = banderas & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		try
		{
			// Throws when the provider offered no persistable grant. The catch below leaves the
			// temporary grant, so the URI can still be read for now.
			getContentResolver().takePersistableUriPermission(uri, permisos);
		}
		catch (final SecurityException | IllegalArgumentException e)
		{
			/* El permiso no se puede conservar: basta con el del momento. */
		}
	}

	/**
	 * Abre el selector de imágenes; las elegidas llegan al motor por
	 * {@link #alLlegarResultados}.
	 */
	public void elegirImagenes(final int codigo)
	{
		// The answer arrives in onActivityResult under codigo, which forwards it to
		// alLlegarResultados.
		final Intent salida;

		/* Con el selector de fotos del sistema se usa ese; si no, GET_CONTENT. */
		if (hayGaleriaDelSistema())
		{
			salida = new Intent(MediaStore.ACTION_PICK_IMAGES);
			salida.setType("image/*");
			/* El máximo lo da el propio sistema. */
			salida.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, MediaStore.getPickImagesMaxLimit());
		}
		else
		{
			salida = new Intent(Intent.ACTION_GET_CONTENT);
			salida.setType("image/*");
			// CATEGORY_OPENABLE limits the choice to content that can be opened as a stream.
			// EXTRA_ALLOW_MULTIPLE lets the answer come as ClipData, which onActivityResult reads.
			salida.addCategory(Intent.CATEGORY_OPENABLE);
			salida.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		try
		{
			startActivityForResult(salida, codigo);
		}
		catch (final ActivityNotFoundException nadie)
		{
			// When no app handles the intent, the engine gets an empty answer at once instead of
			// no answer at all.
			alLlegarResultados(codigo, new String[0]);
		}
	}

	/** Si el sistema trae el selector de fotos propio. */
	private static boolean hayGaleriaDelSistema()
	{
		// API 33 and later always have the photo picker. On API 30 to 32 it exists only when the
		// SDK extension level for API 30 is 2 or more.
		if (android.os.Build.VERSION.SDK_INT >= 33)
		{
			return true;
		}
		return android.os.Build.VERSION.SDK_INT >= 30 && android.os.ext.SdkExtensions.getExtensionVersion(30) >= 2;
	}

	@Override
	protected void onNewIntent(final Intent intención)
	{
		super.onNewIntent(intención);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// started the activity.
		setIntent(intención);

		/* Lo que viene de la cortina tiene su propio camino. */
		if (abrirDesdeLaCortina(intención))
		{
			return;
		}
		// Any other intent passes its data URI as a string, or null when it has none.
		alLlegarIntencion(intención.getData() == null ? null : intención.getData().toString());
	}

	/** Si la intención trae un plano de la cortina, lo pasa al motor y lo quita de ella. */
	private boolean abrirDesdeLaCortina(final Intent intención)
	{
		// The value is prefixed with "dorletec:" before going to alLlegarIntencion, so the engine
		// receives it by the same path as ordinary URIs.
		final var orden = intención == null ? null : intención.getStringExtra(Cortina.ABRIR);

		if (orden == null)
		{
			return false;
		}
		// The extra is removed before forwarding, so re-reading the same Intent object finds
		// nothing.
		intención.removeExtra(Cortina.ABRIR);
		alLlegarIntencion("dorletec:" + orden);
		return true;
	}

	public static String cortinaLeer(final Context contexto, final String nombre)
	{
		return Cortina.leer(contexto, nombre);
	}

	public static void cortinaGuardar(final Context contexto, final String nombre, final String valor)
	{
		Cortina.guardar(contexto, nombre, valor);
	}

	/** ¿Tiene ya el permiso de No molestar? */
	public static boolean cortinaHayNoMolestar(final Context contexto)
	{
		return Cortina.hayNoMolestar(contexto);
	}

	/** Abre la pantalla del sistema para dar el permiso de No molestar. */
	public static void cortinaPedirNoMolestar(final Activity actividad)
	{
		// startActivity is posted to the UI thread, so this may be called from any thread; it
		// returns before the screen opens.
		actividad.runOnUiThread(() -> actividad.startActivity(Cortina.pantallaDeNoMolestar()));
	}

	public static void cortinaAnadir(final Activity actividad, final String cuadro)
	{
		Cortina.anadir(actividad, cuadro);
	}

	/*
	 * Medir con la cámara (ARCore).
	 *
	 *   1 puede.   0 no se puede.   -1 todavía se está mirando.
	 */
	private static volatile int CAMARA = -1;

	/**
	 * Set while a probe is pending, so comprobarCamara starts no second chain of retries;
	 * terminarCamara clears it. It is only touched on the main thread, where the retries are
	 * posted.
	 */
	private static boolean comprobandoCamara = false;
	/**
	 * Counts retries on transient answers for the whole process and is never reset, so the cap of
	 * 50 (about 10 s at 200 ms each) applies once overall.
	 */
	private static int esperasCamara = 0;

	/** ARCore se pregunta una sola vez. */
	private void comprobarCamara()
	{
		// CAMARA stays -1 until a probe ends, so puedeMedirConCamara reports "still checking" in
		// the meantime.
		if (CAMARA >= 0 || comprobandoCamara)
		{
			return;
		}
		comprobandoCamara = true;
		preguntarCamara();
	}

	private void preguntarCamara()
	{
		// Without any camera there is nothing to measure with, so the answer is 0 at once.
		if (!getPackageManager().hasSystemFeature("android.hardware.camera.any"))
		{
			terminarCamara(0);
			return;
		}

		/* Sin ARCore ni Play Store no hay a quién preguntarle. */
		if (!hayPaquete(this, "com.google.ar.core") && !hayPaquete(this, "com.android.vending"))
		{
			terminarCamara(0);
			return;
		}

		final ArCoreApk.Availability disponibilidad;
		try
		{
			// Any exception thrown by the availability check is treated as usable (1), not as
			// unsupported.
			disponibilidad = ArCoreApk.getInstance().checkAvailability(this);
		}
		catch (final Throwable sinRespuesta)
		{
			terminarCamara(1);
			return;
		}
		/* Mientras la respuesta sea transitoria se vuelve a preguntar, con tope. */
		if (disponibilidad.isTransient() && esperasCamara++ < 50)
		{
			// Retries on the main looper after 200 ms. Because esperasCamara++ is compared before
			// it increments, at most 50 retries happen. After that, an answer that is still
			// transient falls through to 1.
			new Handler(Looper.getMainLooper()).postDelayed(this::preguntarCamara, 200);
			return;
		}
		// Only an answer that reports unsupported gives 0; every other final answer gives 1.
		terminarCamara(disponibilidad.isUnsupported() ? 0 : 1);
	}

	private static void terminarCamara(final int valor)
	{
		CAMARA = valor;
		comprobandoCamara = false;
	}

	/** Si hay o no un paquete instalado y encendido. */
	static boolean hayPaquete(final Context contexto, final String nombre)
	{
		try
		{
			// Returns the package's enabled flag. A missing package throws and is reported as
			// false, as is any other failure.
			return contexto.getPackageManager().getApplicationInfo(nombre, 0).enabled;
		}
		catch (final Throwable e)
		{
			return false;
		}
	}

	public static int puedeMedirConCamara()
	{
		// Reads the volatile flag: 1 means it can measure, 0 means it cannot, and -1 means the
		// probe is still running or has not started.
		return CAMARA;
	}

	/*
	 * La cortina de la brújula solo queda encendida si el aparato tiene
	 * sensor de rotación.
	 */
	private void cortinaDeLaBrujula()
	{
		try
		{
			final var pm = getPackageManager();
			final var componente = new android.content.ComponentName(this, CortinaBrujula.class);
			// DEFAULT restores whatever the manifest declares instead of forcing the component on.
			final int estado = hayBrujula(this) ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
					: android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

			if (pm.getComponentEnabledSetting(componente) != estado)
			{
				// The setting is written only when it differs, which avoids a needless package
				// change. DONT_KILL_APP keeps this process alive while the change is made.
				pm.setComponentEnabledSetting(componente, estado, android.content.pm.PackageManager.DONT_KILL_APP);
			}
		}
		catch (final Throwable e)
		{
			/* Que no se lleve a la app por delante. */
		}
	}

	/* La pantalla de elegir cuenta. */
	public static boolean elegirCuenta(final Activity actividad)
	{
		final var salida = new Intent(actividad, CuentaActividad.class);
		actividad.runOnUiThread(() -> actividad.startActivity(salida));
		// Always true: it only reports that the start was posted, not that the screen opened.
		return true;
	}

	public static String tokenDeCuenta(final Context contexto, final String correo)
	{
		return CuentaActividad.token(contexto, correo);
	}

	/* La huella. */
	public static boolean hayHuella(final Context contexto)
	{
		return HuellaActividad.hay(contexto);
	}

	public static boolean pedirHuella(final Activity actividad, final String título, final String texto)
	{
		// The title and text travel as intent extras under the keys titulo and texto.
		final var salida = new Intent(actividad, HuellaActividad.class)
				.putExtra(HuellaActividad.TITULO, título)
				.putExtra(HuellaActividad.TEXTO, texto);

		actividad.runOnUiThread(() -> actividad.startActivity(salida));
		return true;
	}

	/*
	 * La posición: se escuchan a la vez la red y el GPS.
	 */
	/** Una lectura con más edad que esto se descarta. */
	private static final long VIEJA_MS = 30_000;

	/** Durante este tiempo, un valor de otro proveedor solo entra si no es menos preciso. */
	private static final long CAMBIO_DE_PROVEEDOR_MS = 5_000;

	/**
	 * The network provider is tried first. Its last known fix is stored, and the GPS fix then
	 * replaces it if it is not older and passes the provider-switch rule in anotar.
	 */
	private static final String[] PROVEEDORES = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

	/**
	 * GESTOR and OYENTE are set together, only after a successful activarUbicacion; a non-null
	 * OYENTE marks listening as active.
	 */
	private static LocationManager GESTOR;
	private static Oyente OYENTE;
	/**
	 * The application context is kept for the altitude conversion, so this static field holds no
	 * activity.
	 */
	private static Context CONTEXTO;

	/**
	 * The last accepted fix. CUANDO is in elapsedRealtime milliseconds, so ages do not jump when
	 * the wall clock changes. HAY becomes true at the first accepted fix and is never cleared, so
	 * a snapshot stays available after desactivarUbicacion.
	 */
	private static double LAT, LON, PRECISION;
	private static long CUANDO;
	private static boolean HAY;
	/** Que el valor actual vino del GPS. */
	private static boolean DEL_GPS;

	/** La altura que da el proveedor, si la da. */
	private static double ALTURA = Double.NaN;
	/** y su precisión vertical. */
	private static double PRECISION_VERTICAL = Double.NaN;
	/** La altura sobre el nivel del mar, convertida desde Android 14. */
	private static double ALTURA_MSL = Double.NaN;

	/**
	 * Only onLocationChanged does work. Providers being switched on or off are ignored, so a
	 * disabled provider simply stops feeding anotar.
	 */
	private static final class Oyente implements LocationListener
	{
		@Override
		public void onLocationChanged(final Location lectura)
		{
			// Runs on the main looper given at registration; anotar takes the class lock itself.
			anotar(lectura);
		}

		@Override
		public void onProviderEnabled(final String cuál)
		{
		}

		@Override
		public void onProviderDisabled(final String cuál)
		{
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onStatusChanged(final String cuál, final int estado, final Bundle extras)
		{
		}
	}

	/**
	 * Enciende los proveedores. true si al menos uno se pudo escuchar.
	 */
	public static synchronized boolean activarUbicacion(final Activity actividad)
	{
		// Calling again while active returns true without registering a second time.
		if (OYENTE != null)
		{
			return true;
		}
		CONTEXTO = actividad.getApplicationContext();
		final var gestor = (LocationManager) actividad.getSystemService(Context.LOCATION_SERVICE);

		if (gestor == null)
		{
			return false;
		}

		final var oyente = new Oyente();
		boolean hubo = false;

		for (final String proveedor : PROVEEDORES)
		{
			try
			{
				// A minimum time and distance of zero asks for every update the provider produces.
				gestor.requestLocationUpdates(proveedor, 0, 0, oyente, Looper.getMainLooper());
				// Seeds the state with the last known fix, so a value may exist before the first
				// update. anotar ignores null and any fix older than 30 s.
				anotar(gestor.getLastKnownLocation(proveedor));
				hubo = true;
			}
			catch (final SecurityException | IllegalArgumentException e)
			{
				/* Permiso denegado, o el proveedor que no hay. El otro puede. */
			}
		}

		// If neither registration succeeded, OYENTE stays null and a later call tries again.
		// CONTEXTO, set above, stays set either way.
		if (!hubo)
		{
			return false;
		}
		GESTOR = gestor;
		OYENTE = oyente;
		return true;
	}

	public static synchronized void desactivarUbicacion()
	{
		// Both providers share this listener, so one removeUpdates stops both. The last fix is
		// kept; only listening stops.
		if (GESTOR != null && OYENTE != null)
		{
			try
			{
				GESTOR.removeUpdates(OYENTE);
			}
			catch (final SecurityException e)
			{
			}
		}
		GESTOR = null;
		OYENTE = null;
	}

	/** { lat, lon, precisión_m, antigüedad_s, altura, precisión_vert_m, alt_msl, es_gps } o null. */
	public static double[] ubicacionActual()
	{
		synchronized (DorleTecActivity.class)
		{
			if (!HAY)
			{
				return null;
			}
			// The age is computed at read time. A fix taken at 120000 ms and read at 123500 ms
			// gives 3.5 s.
			final double edad = (SystemClock.elapsedRealtime() - CUANDO) / 1000.0;
			// Missing altitude values are NaN, and es_gps is 1.0 or 0.0, which keeps the result a
			// flat double array.
			return new double[] { LAT, LON, PRECISION, edad, ALTURA, PRECISION_VERTICAL, ALTURA_MSL, DEL_GPS ? 1.0 : 0.0 };
		}
	}

	private static synchronized void anotar(final Location lectura)
	{
		if (lectura == null)
		{
			return;
		}

		// The fix timestamp, converted from nanoseconds to milliseconds, uses the same clock as
		// SystemClock.elapsedRealtime, so the two can be subtracted. A cached fix 45 s old gives
		// 45000 > 30000 and is dropped.
		final long t = lectura.getElapsedRealtimeNanos() / 1_000_000L;
		final long ahora = SystemClock.elapsedRealtime();
		if (ahora - t > VIEJA_MS)
		{
			return;
		}

		/* Nunca se cambia por una lectura más vieja. */
		if (HAY && t < CUANDO)
		{
			return;
		}

		// A fix with no reported accuracy gets 0, which the rule below treats as unknown: it
		// neither blocks nor is blocked.
		final double precisión = lectura.hasAccuracy() ? lectura.getAccuracy() : 0.0;
		final boolean del_gps = LocationManager.GPS_PROVIDER.equals(lectura.getProvider());

		// Within 5 s of the current fix, a fix from the other source (GPS versus non-GPS) must be
		// at least as accurate. With GPS at 4 m, a network fix at 20 m arriving 2 s later is
		// dropped; the same fix 6 s later is accepted. Fixes from the same source always replace
		// the current one.
		if (HAY && del_gps != DEL_GPS && ahora - CUANDO <= CAMBIO_DE_PROVEEDOR_MS)
		{
			/* Manda otro proveedor desde hace poco: un valor menos preciso no entra. */
			if (!(precisión <= 0 || PRECISION <= 0 || precisión <= PRECISION))
			{
				return;
			}
		}

		LAT = lectura.getLatitude();
		LON = lectura.getLongitude();
		PRECISION = precisión;
		CUANDO = t;
		HAY = true;
		DEL_GPS = del_gps;

		// Altitude fields are rewritten on every accepted fix, so they never mix with values from
		// an earlier fix.
		ALTURA = lectura.hasAltitude() ? lectura.getAltitude() : Double.NaN;
		PRECISION_VERTICAL = android.os.Build.VERSION.SDK_INT >= 26 && lectura.hasVerticalAccuracy()
				? lectura.getVerticalAccuracyMeters() : Double.NaN;
		// Cleared first; the conversion below may fill it in later.
		ALTURA_MSL = Double.NaN;

		// Needs AltitudeConverter (API 34), an altitude in the fix, and the context stored by
		// activarUbicacion.
		if (android.os.Build.VERSION.SDK_INT >= 34 && lectura.hasAltitude() && CONTEXTO != null)
		{
			/* La conversión va en otro hilo y sobre una copia; solo se anota si
			   la lectura sigue siendo la actual. */
			if (CONVERSOR == null)
			{
				// Created lazily, only once. Its single thread runs the conversions one at a time,
				// in submission order.
				CONVERSOR = Executors.newSingleThreadExecutor();
			}
			// addMslAltitudeToLocation writes into the Location it is given, so it works on a copy
			// and leaves the caller's object untouched.
			final var copia = new Location(lectura);
			CONVERSOR.execute(() -> {
				try
				{
					new AltitudeConverter().addMslAltitudeToLocation(CONTEXTO, copia);
				}
				catch (final Exception e)
				{
					return;
				}
				synchronized (DorleTecActivity.class)
				{
					// t identifies the fix. If a newer fix was accepted in the meantime,
					// CUANDO differs and the result is discarded, so ALTURA_MSL is either NaN or
					// belongs to the current fix.
					if (CUANDO == t && copia.hasMslAltitude())
					{
						ALTURA_MSL = copia.getMslAltitudeMeters();
					}
				}
			});
		}
	}

	static native void alTerminarCuenta(String resultado);

	static native void alTerminarHuella(String resultado);

	static native void alTerminarMedicion(String cartaPng);

	static native void alTerminarFoto(String resultado);

	/**
	 * Los márgenes del sistema alrededor de la ventana: las barras, el hueco
	 * de la pantalla, el teclado y la barra de título, en píxeles.
	 */
	private static native void alCambiarMargenes(int barraArriba, int barraAbajo, int barraIzquierda,
			int barraDerecha, int teclado, int barraTitulo);

	/** El texto que entregó el teclado. */
	private static native void alEscribirElTeclado(String trozos);

	/** El URI de una intención que llegó, o null si no traía. */
	private static native void alLlegarIntencion(String uri);

	/**
	 * Los URI que contestaron a {@link #elegirImagenes}, en orden. Si no hubo
	 * nada llega un arreglo vacío.
	 */
	private static native void alLlegarResultados(int codigo, String[] uris);

	/** Si hay sensor de vector de rotación. */
	public static boolean hayBrujula(final Activity actividad)
	{
		// Only the rotation-vector sensor counts; a device with a magnetometer but no such sensor
		// reports false.
		final var sens = (SensorManager) actividad.getSystemService(Context.SENSOR_SERVICE);
		return sens != null && sens.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null;
	}

	public static synchronized boolean activarBrujula(final Activity actividad)
	{
		// A non-null AGUJA means the compass is already listening, so no second listener is
		// registered.
		if (AGUJA != null)
		{
			return true;
		}
		final var sens = (SensorManager) actividad.getSystemService(Context.SENSOR_SERVICE);
		final var rotación = sens == null ? null : sens.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		if (rotación == null)
		{
			return false;
		}
		// The display is stored so that Aguja can read the current screen rotation on every event.
		// getDisplay needs API 30; older versions use the window manager's default display.
		PANTALLA = android.os.Build.VERSION.SDK_INT >= 30 ? actividad.getDisplay() : actividad.getWindowManager().getDefaultDisplay();

		final var oyente = new Aguja();
		// If registration fails, nothing is stored, so the next call retries.
		if (!sens.registerListener(oyente, rotación, SensorManager.SENSOR_DELAY_UI))
		{
			return false;
		}
		SENSORES = sens;
		AGUJA = oyente;
		return true;
	}

	public static synchronized void desactivarBrujula()
	{
		if (SENSORES != null && AGUJA != null)
		{
			SENSORES.unregisterListener(AGUJA);
		}
		// Resetting RUMBO to NaN makes rumboActual return null until a new event arrives, and -1
		// marks the accuracy as unknown.
		SENSORES = null;
		AGUJA = null;
		PANTALLA = null;
		RUMBO = Double.NaN;
		PRECISION_BRUJULA = -1;
	}

	/** { rumbo_norte, declinación, precisión, edad_s } o null. */
	public static synchronized double[] rumboActual()
	{
		// NaN means no sensor event has arrived since activation.
		if (Double.isNaN(RUMBO))
		{
			return null;
		}
		double decl = Double.NaN;
		// Declination needs a position. With no fix it stays NaN, and only the magnetic heading is
		// meaningful.
		if (HAY)
		{
			/* La declinación magnética en la última posición; sin altura, a cero. */
			final float alt = Double.isNaN(ALTURA) ? 0f : (float) ALTURA;
			// GeomagneticField takes altitude in metres and wall-clock time in milliseconds.
			// Declination is positive to the east, so the true heading is RUMBO plus decl.
			decl = new GeomagneticField((float) LAT, (float) LON, alt, System.currentTimeMillis()).getDeclination();
		}
		// Age of the last sensor event in seconds, measured on the elapsed-realtime clock.
		final double edad = (SystemClock.elapsedRealtime() - CUANDO_RUMBO) / 1000.0;
		return new double[] { RUMBO, decl, PRECISION_BRUJULA, edad };
	}

	/*
	 * Compartir un archivo: por su URI si se puede leer, o por una copia
	 * servida desde {@link Compartidos}.
	 */
	public static boolean compartir(final Activity actividad, final String uri, final String ruta,
			final String nombre, final String mime, final String titulo)
	{
		// With vaciar set to true, a single share empties the copy folder before copying.
		final Uri destino = destinoParaCompartir(actividad, uri, ruta, nombre, true);
		if (destino == null)
		{
			return false;
		}

		try
		{
			final Intent salida = new Intent(Intent.ACTION_SEND);
			salida.setType(mime);
			salida.putExtra(Intent.EXTRA_STREAM, destino);
			// The URI is also placed in ClipData so that the read grant added below applies to it.
			salida.setClipData(ClipData.newRawUri("", destino));
			salida.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Any RuntimeException, including having no app to receive the share, makes the method
			// return false.
			actividad.startActivity(Intent.createChooser(salida, titulo));
			return true;
		}
		catch (final RuntimeException e)
		{
			return false;
		}
	}

	public static boolean compartirVarios(final Activity actividad, final String[] uris, final String[] rutas,
			final String[] nombres, final String mime, final String titulo)
	{
		final ArrayList<Uri> destinos = new ArrayList<>();
		// The loop runs over the indexes of uris, so rutas and nombres must be at least as long.
		for (int i = 0; i < uris.length; i++)
		{
			/* La carpeta de copias se vacía solo antes del primero, para no
			   borrar las copias de los anteriores. */
			final Uri destino = destinoParaCompartir(actividad, uris[i], rutas[i], nombres[i], i == 0);
			// Entries that resolve to nothing are skipped; the rest keep their order.
			if (destino != null)
			{
				destinos.add(destino);
			}
		}
		if (destinos.isEmpty())
		{
			return false;
		}

		try
		{
			final Intent salida = new Intent(Intent.ACTION_SEND_MULTIPLE);
			salida.setType(mime);
			salida.putParcelableArrayListExtra(Intent.EXTRA_STREAM, destinos);
			// ClipData holds every URI, the first through newRawUri and the rest added after it,
			// so the read grant covers all of them.
			final ClipData bandeja = ClipData.newRawUri("", destinos.get(0));
			for (int i = 1; i < destinos.size(); i++)
			{
				bandeja.addItem(new ClipData.Item(destinos.get(i)));
			}
			salida.setClipData(bandeja);
			salida.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			actividad.startActivity(Intent.createChooser(salida, titulo));
			return true;
		}
		catch (final RuntimeException e)
		{
			return false;
		}
	}

	/**
	 * El URI si se puede leer; si no, una copia del archivo; y si tampoco, el
	 * URI tal cual.
	 */
	private static Uri destinoParaCompartir(final Activity actividad, final String uri, final String ruta,
			final String nombre, final boolean vaciar)
	{
		Uri destino = null;

		if (uri != null && !uri.isEmpty())
		{
			destino = Uri.parse(uri);
			// A URI that cannot be read now falls through to a copy of the local file.
			if (!sePuedeLeer(actividad, destino))
			{
				destino = null;
			}
		}

		// Only an existing regular file at ruta is copied.
		if (destino == null && ruta != null && !ruta.isEmpty() && new File(ruta).isFile())
		{
			destino = copiaParaCompartir(actividad, ruta, nombre, vaciar);
		}

		// As a last resort, the original URI is used even though the read test failed. An
		// unreadable URI with no ruta returns that URI; an empty uri with no file returns null.
		if (destino == null && uri != null && !uri.isEmpty())
		{
			destino = Uri.parse(uri);
		}
		return destino;
	}

	/**
	 * Si hay un permiso duradero de lectura sobre el URI, o si al menos se deja
	 * abrir para leer.
	 */
	private static boolean sePuedeLeer(final Context contexto, final Uri uri)
	{
		// Persisted grants are checked first, which needs no I/O; equals compares the whole URI.
		for (final var permiso : contexto.getContentResolver().getPersistedUriPermissions())
		{
			if (permiso.getUri().equals(uri) && permiso.isReadPermission())
			{
				return true;
			}
		}

		// Otherwise the URI is opened for reading. Any exception or a null descriptor counts as
		// unreadable, and try-with-resources closes the descriptor at once.
		try (var entrada = contexto.getContentResolver().openFileDescriptor(uri, "r"))
		{
			return entrada != null;
		}
		catch (final Exception e)
		{
			return false;
		}
	}

	/** Sirve, solo para leer, las copias de la carpeta de compartir. */
	public static class Compartidos extends ContentProvider
	{
		/**
		 * Folder under the cache directory that holds the copies; copiaParaCompartir writes there
		 * and archivo reads from it.
		 */
		static final String CARPETA = "compartir";
		/**
		 * Appended to the package name to form the authority of the content URIs built by
		 * copiaParaCompartir.
		 */
		static final String SUFIJO = ".compartidos";

		/** El archivo del URI, siempre dentro de la carpeta de compartir. */
		private File archivo(final Uri uri) throws FileNotFoundException
		{
			final File carpeta = new File(getContext().getCacheDir(), CARPETA);
			// Only the last path segment is used, so any directories in the URI path are ignored.
			final String nombre = uri.getLastPathSegment();
			final File elegido = new File(carpeta, nombre == null ? "" : nombre);

			try
			{
				// Canonicalising resolves "..", so a file is accepted only when its canonical
				// parent is the canonical folder. A segment of ".." resolves to the cache
				// directory and is refused. An empty name gives the folder itself, whose parent is
				// the cache directory, so it is refused too.
				final File padre = elegido.getCanonicalFile().getParentFile();
				if (!padre.equals(carpeta.getCanonicalFile()))
				{
					throw new FileNotFoundException(uri.toString());
				}
			}
			catch (final IOException e)
			{
				throw new FileNotFoundException(uri.toString());
			}
			return elegido;
		}

		@Override
		public boolean onCreate()
		{
			// Nothing to prepare, because each call resolves its file from the context's cache
			// directory.
			return true;
		}

		@Override
		public ParcelFileDescriptor openFile(final Uri uri, final String modo) throws FileNotFoundException
		{
			/* Solo lectura, pida el modo que pida. */
			return ParcelFileDescriptor.open(archivo(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(final Uri uri, String[] columnas, final String donde, final String[] quienes,
				final String orden)
		{
			final File f;
			try
			{
				f = archivo(uri);
			}
			catch (final FileNotFoundException e)
			{
				// A URI outside the folder yields null instead of a cursor.
				return null;
			}

			if (columnas == null)
			{
				// With no projection, the two OpenableColumns are returned.
				columnas = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
			}
			final MatrixCursor cursor = new MatrixCursor(columnas, 1);
			final Object[] fila = new Object[columnas.length];

			// Requested columns other than name and size stay null in the single row.
			for (int i = 0; i < columnas.length; i++)
			{
				if (OpenableColumns.DISPLAY_NAME.equals(columnas[i]))
				{
					fila[i] = f.getName();
				}
				else if (OpenableColumns.SIZE.equals(columnas[i]))
				{
					// length() returns 0 for a file that does not exist.
					fila[i] = f.length();
				}
			}
			cursor.addRow(fila);
			return cursor;
		}

		@Override
		public String getType(final Uri uri)
		{
			/* El tipo sale de la extensión del nombre. */
			final String nombre = uri.getLastPathSegment();
			// The extension is the text after the last dot, lowercased, so "Plano.PDF" looks up
			// "pdf". No dot, or an unknown extension, gives application/octet-stream.
			final int punto = nombre == null ? -1 : nombre.lastIndexOf('.');
			final String tipo = punto < 0 ? null
					: MimeTypeMap.getSingleton().getMimeTypeFromExtension(nombre.substring(punto + 1).toLowerCase());
			return tipo != null ? tipo : "application/octet-stream";
		}

		@Override
		public Uri insert(final Uri uri, final ContentValues valores)
		{
			// The provider is read-only: insert, delete and update change nothing.
			return null;
		}

		@Override
		public int delete(final Uri uri, final String donde, final String[] quienes)
		{
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues valores, final String donde,
				final String[] quienes)
		{
			return 0;
		}
	}

	/** Entrega a la impresión un PDF ya hecho, tal cual. */
	private static final class AdaptadorPdf extends PrintDocumentAdapter
	{
		private final String ruta;
		private final String nombre;

		AdaptadorPdf(final String ruta, final String nombre)
		{
			this.ruta = ruta;
			this.nombre = nombre;
		}

		@Override
		public void onLayout(final PrintAttributes anterior, final PrintAttributes nuevos,
				final CancellationSignal señal, final LayoutResultCallback devolver, final Bundle extras)
		{
			// Cancellation is honoured before any work is done.
			if (señal.isCanceled())
			{
				devolver.onLayoutCancelled();
				return;
			}

			// The PDF is handed over as it is, so the page count is left unknown. The layout
			// counts as changed only when the new attributes differ from the previous ones.
			devolver.onLayoutFinished(new PrintDocumentInfo.Builder(nombre)
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), !nuevos.equals(anterior));
		}

		@Override
		public void onWrite(final PageRange[] páginas, final ParcelFileDescriptor destino,
				final CancellationSignal señal, final WriteResultCallback devolver)
		{
			// Copies the PDF byte for byte into the print system's descriptor in 64 KiB chunks,
			// checking for cancellation before each write.
			try (FileInputStream entrada = new FileInputStream(ruta);
					FileOutputStream salida = new FileOutputStream(destino.getFileDescriptor()))
			{
				final byte[] cacho = new byte[64 * 1024];
				int leidos;

				while ((leidos = entrada.read(cacho)) > 0)
				{
					if (señal.isCanceled())
					{
						devolver.onWriteCancelled();
						return;
					}
					salida.write(cacho, 0, leidos);
				}
				// All pages are reported as written whatever ranges were requested, because the
				// file is passed whole.
				devolver.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			}
			catch (final IOException e)
			{
				// A missing file or a write error is reported through onWriteFailed with the
				// exception text.
				devolver.onWriteFailed(e.toString());
			}
		}
	}

	/** Abre la pantalla de medir con la cámara. */
	public static boolean abrirMedicion(final Activity actividad, final int[] colores, final boolean oscuro,
			final boolean inglés)
	{
		// The colours and the two flags travel as extras under the keys colores, oscuro and
		// ingles.
		final var salida = new Intent(actividad, MedirActividad.class)
				.putExtra(MedirActividad.COLORES, colores)
				.putExtra(MedirActividad.OSCURO, oscuro)
				.putExtra(MedirActividad.INGLES, inglés);
		actividad.runOnUiThread(() -> actividad.startActivity(salida));
		return true;
	}

	/** Abre la pantalla de la foto, con los datos que se le rotulan encima. */
	public static boolean tomarFoto(final Activity actividad, final String[] lineas, final boolean titulo,
			final int posicion, final float escala, final boolean fondo, final int acento, final double lat,
			final double lon, final double altura, final boolean inglés)
	{
		// Each argument travels as an extra under a key of the same name; inglés uses the key
		// ingles.
		final var salida = new Intent(actividad, FotoActividad.class)
				.putExtra(FotoActividad.LINEAS, lineas)
				.putExtra(FotoActividad.TITULO, titulo)
				.putExtra(FotoActividad.POSICION, posicion)
				.putExtra(FotoActividad.ESCALA, escala)
				.putExtra(FotoActividad.FONDO, fondo)
				.putExtra(FotoActividad.ACENTO, acento)
				.putExtra(FotoActividad.LAT, lat)
				.putExtra(FotoActividad.LON, lon)
				.putExtra(FotoActividad.ALTURA, altura)
				.putExtra(FotoActividad.INGLES, inglés);
		actividad.runOnUiThread(() -> actividad.startActivity(salida));
		return true;
	}

	public static void barrasClaras(final Activity actividad, final boolean fondos_claros)
	{
		/* Solo desde Android 15. */
		if (android.os.Build.VERSION.SDK_INT < 35)
		{
			return;
		}

		actividad.runOnUiThread(() -> {
			final var mando = actividad.getWindow().getInsetsController();
			if (mando == null)
			{
				return;
			}
			// The mask covers both light-bar flags, so true sets them (dark icons for light
			// backgrounds) and false clears them.
			mando.setSystemBarsAppearance(fondos_claros
					? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
					WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
							| WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
		});
	}

	/** El hilo que convierte la altura al nivel del mar. */
	private static ExecutorService CONVERSOR;

	/**
	 * Compass state guarded by the class lock. SENSORES and AGUJA are set together; RUMBO is in
	 * degrees from 0 to 360, or NaN; PRECISION_BRUJULA is the sensor accuracy or -1; CUANDO_RUMBO
	 * is in elapsedRealtime milliseconds.
	 */
	private static SensorManager SENSORES;
	private static Display PANTALLA;
	private static Aguja AGUJA;
	private static double RUMBO = Double.NaN;
	private static int PRECISION_BRUJULA = -1;
	private static long CUANDO_RUMBO;

	public static boolean imprimirPdf(final Activity actividad, final String ruta, final String nombre,
			final double anchoMm, final double altoMm)
	{
		// Returns true once the job is posted to the UI thread. Failures inside print are only
		// logged and never reach the caller.
		final PrintManager impresión = (PrintManager) actividad.getSystemService(Context.PRINT_SERVICE);
		if (impresión == null)
		{
			return false;
		}

		actividad.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// papelPropuesto may return null, which leaves the paper choice to the print
					// dialog.
					impresión.print(nombre, new AdaptadorPdf(ruta, nombre), papelPropuesto(anchoMm, altoMm));
				}
				catch (final RuntimeException e)
				{
					android.util.Log.e("DorleTec", "no se pudo imprimir: " + e);
				}
			}
		});
		return true;
	}

	/*
	 * El papel que se propone a la impresión: el tamaño de serie que coincida
	 * con la hoja (con 80 milésimas de pulgada de holgura), o uno hecho a medida.
	 */
	private static PrintAttributes papelPropuesto(final double anchoMm, final double altoMm)
	{
		// Sizes that are zero, negative or NaN give null; the negated form also catches NaN, which
		// fails every comparison.
		if (!(anchoMm > 0 && altoMm > 0))
		{
			return null;
		}

		// Converts millimetres to thousandths of an inch, with the short side as the width. 297 ×
		// 210 mm gives 8268 × 11693 mils.
		final int ancho = (int) Math.round(Math.min(anchoMm, altoMm) / 25.4 * 1000.0);
		final int alto = (int) Math.round(Math.max(anchoMm, altoMm) / 25.4 * 1000.0);

		final PrintAttributes.MediaSize[] hojas = {
				PrintAttributes.MediaSize.NA_LETTER, PrintAttributes.MediaSize.NA_LEGAL,
				PrintAttributes.MediaSize.NA_TABLOID, PrintAttributes.MediaSize.NA_FOOLSCAP,
				PrintAttributes.MediaSize.NA_GOVT_LETTER, PrintAttributes.MediaSize.NA_JUNIOR_LEGAL,
				PrintAttributes.MediaSize.ISO_A0, PrintAttributes.MediaSize.ISO_A1,
				PrintAttributes.MediaSize.ISO_A2, PrintAttributes.MediaSize.ISO_A3,
				PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5,
				PrintAttributes.MediaSize.ISO_A6, PrintAttributes.MediaSize.ISO_B4,
				PrintAttributes.MediaSize.ISO_B5, PrintAttributes.MediaSize.JIS_B4,
				PrintAttributes.MediaSize.JIS_B5, };

		PrintAttributes.MediaSize tamaño = null;
		for (final var hoja : hojas)
		{
			final var vertical = hoja.asPortrait();
			// Each size is compared in portrait with a tolerance of 80 mils (about 2 mm) per side,
			// and the first match in list order wins. 8268 × 11693 matches ISO A4, which is 8270 ×
			// 11690.
			if (Math.abs(vertical.getWidthMils() - ancho) <= 80 && Math.abs(vertical.getHeightMils() - alto) <= 80)
			{
				tamaño = vertical;
				break;
			}
		}

		try
		{
			if (tamaño == null)
			{
				// A custom size is labelled in rounded millimetres, for example "500 × 700 mm",
				// and is created in portrait.
				final String etiqueta = Math.round(Math.min(anchoMm, altoMm)) + " × "
						+ Math.round(Math.max(anchoMm, altoMm)) + " mm";
				tamaño = new PrintAttributes.MediaSize("dorletec_hoja", etiqueta, ancho, alto);
			}

			// The paper is turned to landscape only when the sheet is wider than it is tall; a
			// square sheet stays in portrait.
			if (anchoMm > altoMm)
			{
				tamaño = tamaño.asLandscape();
			}
			return new PrintAttributes.Builder().setMediaSize(tamaño).build();
		}
		catch (final RuntimeException e)
		{
			// If MediaSize or Builder rejects the values, the result is null, the same as having
			// no proposal.
			return null;
		}
	}

	/** Abre el enlace en el navegador. */
	public static boolean abrirEnlace(final Activity actividad, final String enlace)
	{
		try
		{
			final var salida = new Intent(Intent.ACTION_VIEW, Uri.parse(enlace));
			// Limits the handlers to activities declared browsable.
			salida.addCategory(Intent.CATEGORY_BROWSABLE);
			actividad.startActivity(salida);
			return true;
		}
		catch (final RuntimeException e)
		{
			// A malformed link, or no app to open it, gives false.
			return false;
		}
	}


	/*
	 * Instalar un APK: 1 si antes hay que dar el permiso de instalar,
	 * 0 si se lanzó el instalador, -1 si falló.
	 */
	public static int instalarApk(final Activity actividad, final String ruta)
	{
		try
		{
			/* Sin permiso para instalar, se manda a la pantalla de darlo. */
			if (android.os.Build.VERSION.SDK_INT >= 26 && !actividad.getPackageManager().canRequestPackageInstalls())
			{
				// Returns 1 right after opening the settings screen for this package; nothing is
				// installed in this call.
				actividad.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
						Uri.parse("package:" + actividad.getPackageName())));
				return 1;
			}

			/* El instalador lo lee por un content:// de {@link Compartidos}. */
			final Uri destino = copiaParaCompartir(actividad, ruta, new File(ruta).getName(), true);
			if (destino == null)
			{
				return -1;
			}

			final var salida = new Intent(Intent.ACTION_VIEW);
			// The package-archive MIME type sends the intent to the installer.
			salida.setDataAndType(destino, "application/vnd.android.package-archive");
			salida.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			actividad.startActivity(salida);
			return 0;
		}
		catch (final RuntimeException e)
		{
			return -1;
		}
	}

	/**
	 * Copia el archivo a la carpeta de compartir y da su content:// de
	 * {@link Compartidos}, o null si no se pudo.
	 */
	private static Uri copiaParaCompartir(final Context contexto, final String ruta, final String nombre,
			final boolean vaciar)
	{
		try
		{
			// When the folder does not exist yet, listFiles returns null and the loop is skipped;
			// mkdirs below creates it.
			final File carpeta = new File(contexto.getCacheDir(), Compartidos.CARPETA);
			/* Se borran las copias de antes. */
			if (vaciar)
			{
				final File[] viejos = carpeta.listFiles();
				if (viejos != null)
				{
					for (final File viejo : viejos)
					{
						// Only direct children are deleted, and a failed delete is ignored.
						viejo.delete();
					}
				}
			}
			if (!carpeta.isDirectory() && !carpeta.mkdirs())
			{
				return null;
			}

			/* Sin separadores en el nombre, para no salir de la carpeta. */
			final String limpio = (nombre == null || nombre.isEmpty() ? new File(ruta).getName() : nombre)
					.replace('/', '_').replace('\\', '_');
			// A copy with the same cleaned name already in the folder is overwritten.
			final File copia = new File(carpeta, limpio);

			try (InputStream entrada = new FileInputStream(ruta);
					OutputStream salida = new FileOutputStream(copia))
			{
				final byte[] cacho = new byte[64 * 1024];
				int leidos;
				while ((leidos = entrada.read(cacho)) > 0)
				{
					salida.write(cacho, 0, leidos);
				}
			}

			// The last segment is the cleaned name, which Compartidos.archivo resolves back inside
			// the same folder. A name of "a/b.pdf" becomes the segment "a_b.pdf".
			return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
					.authority(contexto.getPackageName() + Compartidos.SUFIJO).appendPath(limpio).build();
		}
		catch (final IOException e)
		{
			// Read or write failures give null; a partly written copy may remain until the folder
			// is next emptied.
			return null;
		}
	}

	/** Anota el rumbo del sensor de rotación, según el giro de la pantalla. */
	private static final class Aguja implements SensorEventListener
	{
		@Override
		public void onSensorChanged(final SensorEvent evento)
		{
			final float[] matriz = new float[9];
			// Turns the rotation vector into a 3×3 rotation matrix in device coordinates.
			SensorManager.getRotationMatrixFromVector(matriz, evento.values);

			/* Con la pantalla girada se cambian los ejes. */
			final int rotación = PANTALLA == null ? Surface.ROTATION_0 : PANTALLA.getRotation();
			final int ejeX, ejeY;
			// Remaps the axes so the azimuth follows the top of the screen as shown. At
			// ROTATION_90, the device's Y axis becomes X and minus X becomes Y.
			switch (rotación)
			{
				case Surface.ROTATION_90:
					ejeX = SensorManager.AXIS_Y;
					ejeY = SensorManager.AXIS_MINUS_X;
					break;
				case Surface.ROTATION_180:
					ejeX = SensorManager.AXIS_MINUS_X;
					ejeY = SensorManager.AXIS_MINUS_Y;
					break;
				case Surface.ROTATION_270:
					ejeX = SensorManager.AXIS_MINUS_Y;
					ejeY = SensorManager.AXIS_X;
					break;
				default:
					ejeX = SensorManager.AXIS_X;
					ejeY = SensorManager.AXIS_Y;
			}

			final float[] ajustada = new float[9];
			SensorManager.remapCoordinateSystem(matriz, ejeX, ejeY, ajustada);

			final float[] orientación = new float[3];
			// orientación[0] is the azimuth in radians, from -π to π, measured from magnetic
			// north.
			SensorManager.getOrientation(ajustada, orientación);

			/* De 0 a 360. */
			double rumbo = Math.toDegrees(orientación[0]);
			// A negative angle is shifted into range, so -30° becomes 330°.
			if (rumbo < 0)
			{
				rumbo += 360.0;
			}

			// The three fields are written together under the class lock, so rumboActual reads a
			// consistent set.
			synchronized (DorleTecActivity.class)
			{
				RUMBO = rumbo;
				PRECISION_BRUJULA = evento.accuracy;
				CUANDO_RUMBO = SystemClock.elapsedRealtime();
			}
		}

		@Override
		public void onAccuracyChanged(final Sensor cuál, final int precisión)
		{
			synchronized (DorleTecActivity.class)
			{
				// Only the accuracy changes; the heading and its timestamp stay as they are.
				PRECISION_BRUJULA = precisión;
			}
		}
	}
}
