/*
 * Main screen: a four-page ViewPager with matching action-bar tabs, a navigation drawer, and two
 * frames (frameBusqueda for page 0, frameTablon for the other pages) whose visibility follows the
 * selected page. Fragments call back through cambioFragmentBusqueda and cambioFragmentTablon to
 * swap content in those frames. Those transactions are pushed under the back-stack name
 * "funciones", which the search menu item and drawer item 1 pop to return to the tab view. On
 * create it starts loading the province list in the background and registers the device with GCM
 * and the REST server when no valid stored registration exists. From the launch intent extras it
 * then either shows a message dialog or fetches a musician's data and opens a chat activity. While
 * resumed it tracks the device location into latitud/longitud, which locationAuxiliar exposes.
 */
package com.peltelor.peltelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.model.LatLng;
import com.peltelor.peltelor.util.Adaptador_pagerAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the LocationListener in onResume, and serves as the target of the fragment-change
 * callbacks that swap content in the two frames.
 */
public class Activity_Principal extends ActionBarActivity implements ListenerCambioFragment, LocationListener, iface_update_lat_long, iface_carga_ubicacion{
    /**
     * Created and executed once in each onCreate; it fills provincias from a background thread.
     */
    TareaCargaProvinciasWS cargaProvincias;
    ActionBar actionBar;
    Adaptador_pagerAdapter adaptador_pager;
    ViewPager pager;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView itemsMenu;
    private String[] titulosMenu;
    /**
     * Both titles start as the activity title in onCreate; titulo is put back on the action bar
     * whenever the drawer closes.
     */
    public CharSequence tituloMenu;
    private CharSequence titulo;
	/**
	 * Email extra from the launch intent; used as the IniciaChat argument only when no "mensaje"
	 * extra is present.
	 */
	String emailIntent;
    IniciaChat iniciaChat;
    /**
     * Spinner shown by IniciaChat before its request and dismissed in onPostExecute, whatever the
     * result.
     */
    ProgressDialog progressDialog;
    LocationManager locationManager;
    /**
     * Latest fix as Double.toString text; empty strings until onLocationChanged receives the first
     * location.
     */
    public String latitud;
    public String longitud;
    /**
     * frameBusqueda is visible only on pager page 0, frameTablon on every other page.
     */
    FrameLayout frameBusqueda, frameTablon;

    // Provincias

	private ArrayList<String> provincias;

    // DIRECCION WEBSERVICES --------------------------
    public static final String dominio = "http://www.banda-app.example";

    public String getDominio() {
        return dominio;
    }

    // AsyncTask que recoge las provincias
	private class TareaCargaProvinciasWS extends
			AsyncTask<String, Integer, Boolean> {
		/**
		 * GETs the province list and appends each element's "Provincia" string, so
		 * [{"Provincia":"A"},{"Provincia":"B"}] adds "A" then "B". An IOException makes the result
		 * false. A JSONException is printed, and any entries added before it stay in the list. No
		 * onPostExecute is defined, so the returned Boolean is not read here.
		 */
		protected Boolean doInBackground(String... params) {

			boolean resultado = true;

			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet get = new HttpGet(dominio + "/restapi/index.php/provincias");
			// BasicScheme.authenticate builds an Authorization header from the credentials,
			// encoded as UTF-8; the false flag marks it as a server header, not a proxy one.
			get.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials(
                            "API_USER", "API_PASSWORD"), "UTF-8",
                    false));
			get.setHeader("content-type", "application/json");

			try {
				HttpResponse respuesta = httpClient.execute(get);
				String resp = EntityUtils.toString(respuesta.getEntity());
				JSONArray respJson = new JSONArray(resp);

				// Entries are appended, never replaced; onCreate supplies a fresh list before each
				// run.
				for (int i = 0; i < respJson.length(); i++) {
					JSONObject obj = respJson.getJSONObject(i);
					provincias.add(obj.getString("Provincia"));
				}

			} catch (IOException e) {
				resultado = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return resultado;
		}

	}
    //set the localization from actual fragment
	public void direccion(Address direccion, LatLng latLng) {
		
		// Copies a geocoded address into the profile form currently in frameBusqueda. This happens
		// only when that fragment is a musician or advert profile; for any other fragment, or an
		// empty frame, the call does nothing.
		Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
		if (fragment instanceof activity_fragment_perfil_musico || fragment instanceof activity_fragment_perfil_anuncio) {
			View vista = fragment.getView();
			EditText txtDireccion = (EditText) vista.findViewById(R.id.txtDireccion);
			txtDireccion.setText(direccion.getAddressLine(0));
			EditText txtLocalidad = (EditText) vista.findViewById(R.id.txtLocalidad);
			txtLocalidad.setText(direccion.getLocality());
			EditText txtCp = (EditText) vista.findViewById(R.id.txtCp);
			txtCp.setText(direccion.getPostalCode());
			EditText txtProvincia = (EditText) vista.findViewById(R.id.txtProvincia);

			// The province field prefers the sub-admin area and falls back to the admin area when
			// that is null.
			if (direccion.getSubAdminArea()!=null){
				txtProvincia.setText(direccion.getSubAdminArea());
			} else {
				txtProvincia.setText(direccion.getAdminArea());
			}
            // Coordinates go straight into the fragment's public fields as decimal text; for
            // example, latitude 40.5 becomes "40.5".
            if (fragment instanceof activity_fragment_perfil_musico) {
                ((activity_fragment_perfil_musico)fragment).latitud = Double.toString(latLng.latitude) ;
                ((activity_fragment_perfil_musico)fragment).longitud = Double.toString(latLng.longitude) ;
            } else if (fragment instanceof activity_fragment_perfil_anuncio) {
                ((activity_fragment_perfil_anuncio)fragment).latitud = Double.toString(latLng.latitude) ;
                ((activity_fragment_perfil_anuncio)fragment).longitud = Double.toString(latLng.longitude) ;
            }
		}
	}
	

 // Get my actual location
	@Override
	protected void onResume() {
		// Updates are requested on every resume and removed in onPause, so location is tracked
		// only while the activity is in the foreground.
		super.onResume();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria();

		// With an empty Criteria and enabledOnly true, this returns the best enabled provider, or
		// null when none is enabled; then no updates are requested and latitud/longitud keep their
		// last values.
		String provider = locationManager.getBestProvider(criteria, true);

		if (provider != null) {
			// Fixes arrive in onLocationChanged at most every 5000 ms and only after a move of at
			// least 1 m.
			locationManager
					.requestLocationUpdates(provider, 5000, 1.0f, this);
		}
	}

	@Override
	protected void onPause() {
		// locationManager is still null if onResume has not run yet, hence the guard.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
        }
		super.onPause();
	}

    @Override
    protected void onDestroy() {
        // Repeats the removal done in onPause, guarded the same way.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    // Creación de la aplicación
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);
		frameBusqueda = (FrameLayout) findViewById(R.id.frameBusqueda);
		frameTablon = (FrameLayout) findViewById(R.id.frameTablon);

        // Empty strings make locationAuxiliar return {"", ""} until the first fix.
        latitud = "";
        longitud = "";
        // The list must exist before the task starts, because doInBackground appends to it.
        provincias = new ArrayList<String>();
        cargaProvincias = new TareaCargaProvinciasWS();
        // An AsyncTask can be executed only once, which is why a new instance is built here.
        cargaProvincias.execute();

        // Drawer Layout
        titulosMenu = getResources().getStringArray(R.array.itemsMemu);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // View Pager

        pager = (ViewPager) findViewById(R.id.contenido);

        // Listener del deslizamiento de los fragments
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Keeps the tab bar in step with swipes. Selecting the tab also fires
				// onTabSelected, which sets the pager to the page it already shows.
				actionBar.setSelectedNavigationItem(pos);
				// Page 0 shows frameBusqueda; pages 1 to 3 show frameTablon.
				if (pos == 0) {
					frameBusqueda.setVisibility(View.VISIBLE);
					frameTablon.setVisibility(View.GONE);
				} else {
					frameBusqueda.setVisibility(View.GONE);
					frameTablon.setVisibility(View.VISIBLE);
				}
			}
		});

        // Adaptador del Pager
        adaptador_pager = new Adaptador_pagerAdapter(getSupportFragmentManager());
        // The order of these four fragments must match the four tabs added below, because tab
        // position and page index are used interchangeably.
        adaptador_pager.addFragment(new activity_fragment_busqueda());
        adaptador_pager.addFragment(new activity_fragment_lista_tablon());
        adaptador_pager.addFragment(new activity_fragment_lista_ofertas());
        adaptador_pager.addFragment(new activity_fragment_lista_eventos());
        pager.setAdapter(adaptador_pager);

        // Creación del ActionBar
		actionBar = getSupportActionBar();
        // Tabs mode is left for standard mode when content is swapped into frameBusqueda. It is
        // restored by onBackPressed, the search menu item and drawer item 1.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Creación de los Tabs
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// A tab click moves the pager and applies the same frame visibility rule as
				// onPageSelected.
				pager.setCurrentItem(tab.getPosition());
				if (tab.getPosition() == 0) {
					frameBusqueda.setVisibility(View.VISIBLE);
					frameTablon.setVisibility(View.GONE);
				} else {
					frameBusqueda.setVisibility(View.GONE);
					frameTablon.setVisibility(View.VISIBLE);
				}
			}

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }
        };

        // Añadir Tabs al ActionBar
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.busqueda))
                .setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.tablon))
                .setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.ofertas))
                .setTabListener(tabListener));
        actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.eventos))
                .setTabListener(tabListener));

        // Añadir items al DrawerLayout
        itemsMenu = (ListView) findViewById(R.id.drawer);
		// The clicked row position is used both by the branches of seleccionaFragment and as the
		// index into titulosMenu.
		itemsMenu.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, titulosMenu));
		itemsMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
				seleccionaFragment(pos);
            }
		});
		titulo = tituloMenu = getTitle();
		// Opening the drawer sets the title to "Menu" and closing restores titulo. Both rebuild
		// the options menu, so onPrepareOptionsMenu can hide the search item while the drawer is
		// open.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_navigation_drawer, R.string.drawerOpen,
				R.string.drawerClose) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(titulo);
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle("Menu");
				supportInvalidateOptionsMenu();
			}
		};
		drawerLayout.setDrawerListener(drawerToggle);
		// Shows the home affordance; its clicks reach drawerToggle through onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //GCM
        registrarGCM();

        emailIntent = getIntent().getStringExtra("email");
		mensajeIntent = getIntent().getStringExtra("mensaje");
		// A "mensaje" extra takes priority: the dialog is shown and no chat is started, even when
		// "email" is also present.
		if (mensajeIntent != null) {
			// The message and the dialog are kept in static fields because DialogoInfo is a static
			// nested class that reads them.
			dialogo = new DialogoInfo();
			dialogo.show(getSupportFragmentManager(), "aviso");
		} else if (emailIntent != null) {
			iniciaChat = new IniciaChat();
			iniciaChat.execute(emailIntent);
		}
	}

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the open or closed state after the activity has been
		// restored.
		drawerToggle.syncState();
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado;
		// The drawer toggle gets first chance at the click, which consumes home-button presses.
		if (drawerToggle.onOptionsItemSelected(item)) {
			resultado = true;
		} else {
			switch (item.getItemId()) {
			case R.id.menuBuscar:
                // Every back-stack entry pushed by this class is named "funciones". This inclusive
                // pop unwinds them, putting the frames back to their earlier content; then tabs
                // and page 0 are restored.
                getSupportFragmentManager().popBackStack("funciones", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                pager.setCurrentItem(0);
                break;
            }
			// Every item, including menuBuscar, also falls through to the superclass.
			resultado = super.onOptionsItemSelected(item);
		}
		return resultado;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The search item is hidden while the drawer is open; the edit item is always hidden on
		// this screen.
		boolean menuAbierto = drawerLayout.isDrawerOpen(itemsMenu);

		menu.findItem(R.id.menuBuscar).setVisible(!menuAbierto);
		menu.findItem(R.id.menuEditar).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	// Context menu

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Hands context-menu clicks to whichever fragment is in frameBusqueda, which must
		// implement interface_elimina_item. The click is always reported as handled.
		interface_elimina_item elimina;
        FragmentManager fManager = getSupportFragmentManager();
		elimina = (interface_elimina_item) fManager
				.findFragmentById(R.id.frameBusqueda);
		elimina.eliminaItem(item);
		return true;
	}

	// Selecciona el Fragment a mostrar

	public void seleccionaFragment(int pos) {
        // Drawer positions: 0 opens activity_fragment_perfil_musico, 1 returns to the tab view, 2
        // opens activity_fragment_lista_chats, 3 opens activity_fragment_lista_anuncios and 4
        // opens activity_fragment_lista_tutablon. Each position also selects pager page 0, so
        // frameBusqueda is visible.
        Fragment fragment = null;
        FragmentManager fManager = getSupportFragmentManager();
		if (pos == 0) {
            fragment = new activity_fragment_perfil_musico();
            pager.setCurrentItem(0);
		} else if (pos == 1) {
			// Item 1 creates no fragment; it unwinds the "funciones" entries and restores tabs,
			// like the search menu item.
			fManager.popBackStack("funciones", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            pager.setCurrentItem(0);
		} else if (pos == 2) {
			fragment = new activity_fragment_lista_chats();
            pager.setCurrentItem(0);
		} else if (pos == 3) {
			fragment = new activity_fragment_lista_anuncios();
            pager.setCurrentItem(0);
		} else if (pos == 4) {
			fragment = new activity_fragment_lista_tutablon();
            pager.setCurrentItem(0);
		}
		// The position is passed as the "fragment" argument; for example, position 2 gives
		// arguments {fragment=2} to the chats list.
		if (pos != 1) {
			Bundle args = new Bundle();
			args.putInt("fragment", pos);
            fragment.setArguments(args);
            cambioFragmentBusqueda(fragment);
        }

        // Checks the row, sets the title from titulosMenu at the same index, then closes the
        // drawer.
        itemsMenu.setItemChecked(pos, true);
		setTitle(titulosMenu[pos]);
		drawerLayout.closeDrawer(itemsMenu);
    }

    // Crear menú actionbar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_principal, menu);
		return true;
	}

    // Listener llamado desde lista de búsqueda
    @Override
    public void cambioFragmentBusqueda(Fragment fragment) {
        // Decides whether the replacement goes on the back stack from the class of the fragment
        // currently in frameBusqueda. For example, replacing activity_fragment_busqueda is always
        // pushed. Going from activity_fragment_perfil_anuncio to
        // activity_fragment_lista_tusofertas is pushed, while going from
        // activity_fragment_perfil_anuncio straight to activity_fragment_perfil_oferta is not.
        FragmentTransaction ft;
        FragmentManager fManager = getSupportFragmentManager();
        ft = fManager.beginTransaction();
        Fragment actual;

        // Añadir fragment o reemplazarlo
        ft.replace(R.id.frameBusqueda, fragment);

        // The replace is not committed yet, so this lookup still returns the fragment being
        // replaced.
        actual = fManager.findFragmentById(R.id.frameBusqueda);
        if (actual != null) {
            // For the seven listed classes every replacement is pushed; for any other class only
            // the two chains below are pushed.
            if (!(actual.getClass() == activity_fragment_busqueda.class)
                    && !(actual.getClass() == activity_fragment_resultados.class)
                    && !(actual.getClass() == activity_fragment_lista_chats.class)
                    && !(actual.getClass() == activity_fragment_lista_anuncios.class)
                    && !(actual.getClass() == activity_fragment_lista_tutablon.class)
                    && !(actual.getClass() == activity_fragment_perfil_musico.class)
                    && !(actual.getClass() == activity_fragment_musico.class)) {
                // && binds tighter than ||, so this reads as (perfil_anuncio to lista_tusofertas)
                // or (lista_tusofertas to perfil_oferta); the branch below is the same pattern for
                // events.
                if (actual.getClass() == activity_fragment_perfil_anuncio.class
                        && fragment.getClass() == activity_fragment_lista_tusofertas.class
                        || actual.getClass() == activity_fragment_lista_tusofertas.class
                        && fragment.getClass() == activity_fragment_perfil_oferta.class) {
                    ft.addToBackStack("funciones");
                } else if (actual.getClass() == activity_fragment_perfil_anuncio.class
                        && fragment.getClass() == activity_fragment_lista_tuseventos.class
                        || actual.getClass() == activity_fragment_lista_tuseventos.class
                        && fragment.getClass() == activity_fragment_perfil_evento.class) {
                    ft.addToBackStack("funciones");
                }
            } else {
                ft.addToBackStack("funciones");
            }
        } else {
            // When the frame is empty the first replacement is pushed too, so back empties the
            // frame again and onBackPressed then sees null.
            ft.addToBackStack("funciones");
        }

        // Only the results fragment keeps the tab bar; any other replacement switches to standard
        // mode, which hides the tabs.
        if (fragment.getClass() != activity_fragment_resultados.class) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }

        // commit schedules the transaction to run later on the main thread.
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The superclass pops the top back-stack entry immediately when there is one, or finishes
        // the activity otherwise. The lookup below therefore sees the fragment restored by the
        // pop.
        super.onBackPressed();
        Fragment actual = getSupportFragmentManager().findFragmentById(R.id.frameBusqueda);
        // Si volvemos a la lista de búsqueda, mostramos de nuevo el ActionBar NAVIGATION_MODE_TABS
        if (actual == null || actual.getClass() == activity_fragment_resultados.class) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }
    }

    // Listener llamado desde tablón
	@Override
	public void cambioFragmentTablon(Fragment fragment) {
		// Same scheme as cambioFragmentBusqueda, but for frameTablon. The replacement is pushed
		// only when the frame is empty or holds activity_fragment_lista_tablon or
		// activity_fragment_tablon. The tab mode is never changed here.
		FragmentTransaction ft;
        FragmentManager fManager = getSupportFragmentManager();
        ft = fManager.beginTransaction();
		ft.replace(R.id.frameTablon, fragment);
		Fragment actual;
		actual = fManager.findFragmentById(R.id.frameTablon);
		if (actual != null) {
			if (actual.getClass() == activity_fragment_lista_tablon.class
					|| actual.getClass() == activity_fragment_tablon.class) {
				ft.addToBackStack("funciones");
			}
		} else {
			ft.addToBackStack("funciones");
		}
		ft.commit();

	}

	// GoogleCloudMessaging
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Created lazily in registrarGCM or TareaRegistroGCM; regId below is overwritten by each
	 * successful registration.
	 */
	GoogleCloudMessaging gcm;
	String regId;

	/**
	 * Keys in the "Peltelor" preferences file, written by setRegistrationId and checked by
	 * getRegistrationId; the "email" key read alongside them is not written in this class.
	 */
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_EXPIRATION_TIME = "onServerExpirationTimeMs";
	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Extracts a string array with [0] = latitude and [1] = longitude
	 */
	public String[] locationAuxiliar() {
		// Builds a new array on each call from the current strings; for example, {"", ""} before
		// the first fix.
		String[] resultado = { latitud, longitud };
		return resultado;
	}

	/** Registra el dispositivo en GCM (si no está registrado ya) */
	private void registrarGCM() {
		// Nothing happens unless Play Services is available; a failed check may also finish the
		// activity.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId(getApplicationContext());

			SharedPreferences pref = getSharedPreferences("Peltelor",
					Context.MODE_PRIVATE);

			String usuario = pref.getString("email", null);

			// Registration runs only when the stored id is missing, belongs to another app version
			// or has expired. The task receives the stored "email" preference, which may be null.
			if (regId.equals("")) {
				TareaRegistroGCM tarea = new TareaRegistroGCM();
				tarea.execute(usuario);
			} else {
				Log.i("Error GCM", "No se ha encontrado Google Play Services.");
			}
		}
	}

	/** Comprueba si está instalado Google Play Services */
	private boolean checkPlayServices() {
		// Three outcomes: SUCCESS returns true. A user-recoverable error shows the Play Services
		// dialog with PLAY_SERVICES_RESOLUTION_REQUEST as its request code and returns false. Any
		// other code logs, finishes the activity and returns false.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("Error GCM", "Dispositivo no soportado.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Obtiene la identificación de registro almacenada en las
	 * preferencias de la aplicación.
	 * 
	 * La identificación será vacía ("") si el registro GCM no existe, la versión de la aplicación
	 * es desconocida o se ha expirado la validez.
	 */
	private String getRegistrationId(Context context) {
		// A stored id counts only if its version code equals the current one and the current time
		// is not past its expiry. Example: version 3 stored while the app is at 4 returns "", even
		// before expiry.
		final SharedPreferences prefs = getSharedPreferences("Peltelor",
				Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.d("Error GCM", "Registro GCM no encontrado.");
			return "";
		}

		// The stored user and the formatted expiry are only logged, never compared.
		String registeredUser = prefs.getString("email", null);
		// Comprobación de la versión de la aplicación:
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// The default of -1 lies in the past, so an id stored without an expiry fails the time
		// check.
		long expirationTime = prefs.getLong(PROPERTY_EXPIRATION_TIME, -1);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm",
				Locale.getDefault());
		String expirationDate = sdf.format(new Date(expirationTime));
		Log.d("Registro GCM", "Registro GCM encontrado (usuario="
				+ registeredUser + ", version=" + registeredVersion
				+ ", expira=" + expirationDate + ")");
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d("GCM", "Nueva versión de la aplicación.");
			return "";
		} else if (System.currentTimeMillis() > expirationTime) {
			Log.d("GCM", "Registro GCM expirado.");
			return "";
		}
		return registrationId;
	}

	/** Obtiene la versión de la aplicación. */
	private static int getAppVersion(Context context) {
		// Reads this package's own versionCode; the checked NameNotFoundException is rethrown as a
		// RuntimeException.
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Error al obtener versión: " + e);
		}
	}

	/**
	 * AsyncTask para registrar la aplicación en el servicio de la nube, en segundo plano
	 */
	private class TareaRegistroGCM extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Registers with GCM, then reports the id to the server. The id is stored locally only
			// when the server answers "estado" true, so any failure leaves the preferences
			// unchanged and registration is retried on the next onCreate. The returned string is
			// always "".
			String msg = "";
			try {
				if (gcm == null) {
					// The task can run with gcm still unset, so it creates the instance here if
					// needed.
					gcm = GoogleCloudMessaging
							.getInstance(getApplicationContext());
				}
				// register blocks on this background thread and throws IOException on failure,
				// which skips the server call; a successful id also replaces the regId field.
				regId = gcm.register("GCM_SENDER_ID");
				Log.d("Registro GCM", "Registrado en GCM: registration_id=" + regId);

				boolean registrado = registroServidor(params[0], regId);
				if (registrado) {
					setRegistrationId(getApplicationContext(), params[0], regId);
				}
			} catch (IOException ex) {
				// si no se puede registrar, lo intentaremos de nuevo más tarde.
				Log.d("Registro GCM", "Error registro en GCM:" + ex.getMessage());
			}
			return msg;
		}
	}

	/**
	 * Establece la ID de registro y la hora de expiración en las preferencias
	 * de la aplicación.
	 */
	private void setRegistrationId(Context context, String user,
			String regId) {
		// Stores the id together with the current version code and an expiry one week ahead.
		final SharedPreferences prefs = getSharedPreferences("Peltelor",
				Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// 7 × 24 × 3600 × 1000 = 604,800,000 ms; the L suffixes keep the product in long
		// arithmetic.
		long expirationTime = System.currentTimeMillis()
				+ (7L * 24L * 3600L * 1000L);
		editor.putLong(PROPERTY_EXPIRATION_TIME, expirationTime);
		// commit writes synchronously on the calling thread, which here is the registration task's
		// background thread.
		editor.commit();
	}

	/** Crea un cuadro de dialogo usado para informar del envío de mensajes. */
	static String mensajeIntent;
	/**
	 * Static, so DialogoInfo can reach it; the OK button dismisses the dialog through this
	 * reference.
	 */
	static DialogFragment dialogo;

	/**
	 * Shows mensajeIntent with a single OK button; onCreate sets both static fields before showing
	 * it.
	 */
	public static class DialogoInfo extends DialogFragment {

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Usar el builder para construir el cuadro
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(mensajeIntent);
			// Añadir los botones
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialogo.dismiss();

						}
					});

			return builder.create();
		}
	}

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored; otherwise both coordinates are overwritten as decimal text.
        if (location != null) {
            latitud = Double.toString(location.getLatitude());
            longitud = Double.toString(location.getLongitude());
        }
    }

	/*
		REGISTRO EN SERVIDOR
	 */
	private boolean registroServidor(String email, String regId) {
		// PUTs {"email": email, "regId": regId} as JSON and returns the response's "estado"
		// boolean. It returns false on any listed exception, including a response without
		// "estado", since getBoolean then throws JSONException. It runs on the caller's thread,
		// here the registration task's.
		boolean resultado = false;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPut put = new HttpPut(
				dominio
						+ "/restapi/index.php/musicosGcm");
		put.setHeader("content-type",
				"application/json");
		put.addHeader(BasicScheme.authenticate(
                new UsernamePasswordCredentials(
                        "API_USER", "API_PASSWORD"), "UTF-8",
                false));

		JSONObject dato;
		try {
			dato = new JSONObject();
			dato.put("email", email);
			dato.put("regId", regId);

			StringEntity entity = new StringEntity(dato.toString());
			put.setEntity(entity);
			HttpResponse response = httpClient.execute(put);
			String resp = EntityUtils.toString(response.getEntity());

			JSONObject respJson = new JSONObject(resp);
			resultado = respJson.getBoolean("estado");

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultado;
	}

    /**
     * Provider status changes are ignored; onResume picks the best enabled provider afresh on each
     * resume.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the fragment the manager finds under R.id.contenido.
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = this.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.contenido);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    public ArrayList<String> getProvincias() {
        // Returns the live list, the same instance the province task appends to.
        return provincias;
    }

    private class IniciaChat extends AsyncTask<String,Void,Boolean> {
        /**
         * Set by doInBackground and read in onPostExecute to build the chat intent.
         */
        entidadMusico musico;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(Activity_Principal.this);
            progressDialog.setMessage(getResources().getString(R.string.espere));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The language path segment is "es" or "ca" when the device language matches,
            // otherwise "en"; a French locale, for example, gives "en".
            String lang = "en";
            String local = Locale.getDefault().getLanguage();
            if (local.equals("es")){
                lang = "es";
            } else if (local.equals("ca")) {
                lang = "ca";
            }
            boolean resultado = true;
            String email = strings[0];
			HttpClient httpClient = new DefaultHttpClient();
			// The email is appended as a path segment exactly as given.
			HttpGet httpGet = new HttpGet(
					dominio + "/restapi/index.php/datosMusicov3/"
							+ email + "/" + lang);

			httpGet.setHeader("content-type",
					"application/json");
			httpGet.addHeader(BasicScheme.authenticate(
                    new UsernamePasswordCredentials("API_USER", "API_PASSWORD"),
					"UTF-8", false));
			try {
				HttpResponse response = httpClient.execute(httpGet);
				String respuesta = EntityUtils.toString(response.getEntity());
				JSONArray jsonArray = new JSONArray(respuesta);
				// With several elements, musico ends as the last one; an empty array leaves musico
				// null while the result stays true.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject obj = jsonArray.getJSONObject(i);
                    // getString throws JSONException when any of these fields is missing, which
                    // makes the result false.
                    musico = new entidadMusico(obj.getString("email"),obj.getString("imagen"),obj.getString("Nombre"),obj.getString("Apellidos"),obj.getString("Instrumento"),obj.getString("Instrumento2"),obj.getString("Instrumento3"),obj.getString("Instrumento4"),obj.getString("Instrumento5"),obj.getString("Direccion"),obj.getString("CP"),obj.getString("Localidad"),obj.getString("Provincia"),obj.getString("regId"));
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				resultado = false;
			} catch (IOException e) {
				e.printStackTrace();
				resultado = false;
			} catch (JSONException e) {
				e.printStackTrace();
				resultado = false;
			}

            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The spinner is dismissed on both outcomes. On success, Activity_interactiva starts
            // with the musician parcelable, dominio and "chat" set to 1; on failure nothing else
            // is shown.
            progressDialog.dismiss();
            if (aBoolean){
				Bundle bundle = new Bundle();
				bundle.putParcelable("musico", musico);
				bundle.putString("dominio", dominio);

				Intent i = new Intent(getApplicationContext(), Activity_interactiva.class);
				i.putExtras(bundle);
				i.putExtra("chat", 1);
				startActivity(i);
            }
        }
    }

}
