/*
 * Drives the permits home-screen widget under Robolectric. Each test writes the NativeStorage
 * preferences as JSON-encoded strings and creates a widget through the shadow AppWidgetManager. It
 * then reads back the header text, the rows built by the list service's factory and the activity
 * intent a click starts. The provider keeps a static dni and the factory a static mostrarImagen,
 * so setUp resets both before each test. The plugin's actualizar-permisos action is reached
 * through AppHost, to check that it refreshes the widget from the same preferences or reports an
 * error when the vehicle JSON is broken.
 */
package cordova.plugins.miDgtWidgetPermisos;

import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH;
import static android.appwidget.AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mitero.midgt.AppHost;
import com.mitero.midgt.MainActivity;
import com.mitero.midgt.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

/** The widget, its list and actualizar-permisos, over NativeStorage as the web layer writes it. */
@RunWith(RobolectricTestRunner.class)
public class MiDgtWidgetPermisosTest {
    /**
     * Written with single quotes so it fits in a Java literal; guardar turns them into double
     * quotes before storing. The tests expect "Coche" to map to lista_coche despite its capital,
     * and "patinete" to lista_vacio.
     */
    static final String DOS = "[{'matricula':'1234ABC','modelo':'Ibiza','tipo':'Coche'},{'matricula':'X9','modelo':'Z','tipo':'patinete'}]";
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager awm = AppWidgetManager.getInstance(app);
    /**
     * The shadow creates widgets, returns each one's inflated view and gives access to the
     * provider instance bound to an id.
     */
    final ShadowAppWidgetManager widgets = shadowOf(awm);

    @Before
    public void setUp() {
        // Both fields are static, so a name cached or an image choice made in an earlier test
        // would otherwise carry into this one.
        MiDgtWidgetPermisosAppWidgetProvider.dni = null;
        MiDgtWidgetPermisosRemoteViewsFactory.mostrarImagen = false;
    }

    /**
     * Every value goes through Gson.toJson, so it is stored as a quoted JSON string: the name Ana
     * becomes "\"Ana\"" and the vehicle array becomes a JSON string holding JSON. commit writes
     * synchronously, so the data is in place before the widget reads it. The greeting template
     * holds {{nombre}}, which the widget fills.
     */
    void guardar(String nombre, String vehiculos) {
        Gson gson = new Gson();
        app.getSharedPreferences("NativeStorage", 0).edit().putString("nombre", gson.toJson(nombre))
                .putString("saludo", gson.toJson("Hola {{nombre}}. Tienes vehículos."))
                .putString("textoPorDefecto", gson.toJson("Inicia sesión"))
                .putString("vehiculos", gson.toJson(vehiculos.replace('\'', '"'))).commit();
    }

    /**
     * createWidget instantiates the provider for this layout and runs its update, so the returned
     * id already has views to inspect.
     */
    int widget() {
        return widgets.createWidget(MiDgtWidgetPermisosAppWidgetProvider.class, R.layout.midgt_widget_permisos);
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Each row of the list as "plate model image", the image being the drawable id or - when hidden. */
    List<String> filas() {
        // A new service and factory are built on every call. onDataSetChanged runs before
        // getCount, as a widget host would call it, so the rows come from the current preferences.
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(MiDgtWidgetPermisosService.class).onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates the RemoteViews into a real View, so the text and the image's
            // visibility can be read.
            View fila = factory.getViewAt(i).apply(app, null);
            ImageView imagen = fila.findViewById(R.id.midgt_widget_permisos_imagebutton_tipovehiculo);
            // getCreatedFromResId returns the drawable's resource id. A row with its image visible
            // reads, for example, "X9 Z" followed by the lista_vacio id; a row with the image
            // hidden ends in "-".
            filas.add(texto(fila, R.id.midgt_widget_vehiculo_item_matricula) + " " + texto(fila, R.id.midgt_widget_vehiculo_item_modelo) + " "
                    + (imagen.getVisibility() == View.VISIBLE ? shadowOf(imagen.getDrawable()).getCreatedFromResId() : "-"));
        }
        return filas;
    }

    /**
     * Clicks the header text and returns the next activity intent recorded by the shadow
     * application, or null if the click started nothing.
     */
    Intent pulsar(View widget) {
        widget.findViewById(R.id.midgt_widget_permisos_textview).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * With no width options set yet, the header shows only the first sentence of the filled
     * greeting, "Hola Ana.", and the rows hide their images. The plate 1234ABC is shown as
     * 1*****C, while the two-character X9 stays intact.
     */
    @Test
    public void updateShowsShortGreetingListAndOpensApp() {
        guardar("Ana", DOS);
        int id = widget();
        View w = widgets.getViewFor(id);
        assertEquals("Hola Ana.", texto(w, R.id.midgt_widget_permisos_textview));
        assertEquals(List.of("1*****C Ibiza -", "X9 Z -"), filas());
        Intent abre = pulsar(w);
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals("Ana", abre.getStringExtra("permiso-conduccion"));
        // The list view's tag holds a PendingIntent. Its saved intent must carry this widget's id;
        // -1 is only the fallback used if the extra is missing.
        PendingIntent fila = (PendingIntent) w.findViewById(R.id.midgt_widget_permisos_listview).getTag();
        assertEquals(id, shadowOf(fila).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void tapAfterAChangeOfUserCarriesTheNewName() throws Exception {
        guardar("Iñaki", DOS);
        int id = widget();
        guardar("Marta", "[]");
        // The plugin runs first and onUpdate redraws afterwards. The click must then carry Marta,
        // not the name that was stored when the widget was created.
        AppHost.plugin(AppHost.start(), "MiDgtWidgetPermisosCordovaPlugin").execute("actualizar-permisos", new JSONArray(), new AppHost.Results());
        widgets.getAppWidgetProviderFor(id).onUpdate(app, awm, new int[] {id});
        View w = widgets.getViewFor(id);
        assertEquals("Hola Marta.", texto(w, R.id.midgt_widget_permisos_textview));
        assertEquals("Marta", pulsar(w).getStringExtra("permiso-conduccion"));
    }

    @Test
    public void withoutNameShowsSignInText() {
        // Both an empty name and the literal string "null" count as no user. The header falls back
        // to textoPorDefecto and the click still opens MainActivity.
        for (String nombre : new String[]{"", "null"}) {
            guardar(nombre, DOS);
            View w = widgets.getViewFor(widget());
            assertEquals("Inicia sesión", texto(w, R.id.midgt_widget_permisos_textview));
            assertEquals(MainActivity.class.getName(), pulsar(w).getComponent().getClassName());
        }
    }

    @Test
    public void widthShowsOrHidesImages() {
        guardar("Ana", DOS);
        int id = widget();
        MiDgtWidgetPermisosAppWidgetProvider.dni = null; // the first change rereads the preferences
        String largo = "Hola Ana. Tienes vehículos.";
        List<String> con = List.of("1*****C Ibiza " + R.drawable.lista_coche, "X9 Z " + R.drawable.lista_vacio);
        // Each case is min width, max width, expected header and expected rows. Either a min of
        // 160 or a max of 260 brings back the images and the full greeting, while 140 with 240
        // gives the short greeting and hidden images.
        Object[][] casos = {{160, 240, largo, con}, {140, 240, "Hola Ana.", List.of("1*****C Ibiza -", "X9 Z -")}, {140, 260, largo, con}};
        for (Object[] caso : casos) {
            Bundle opciones = new Bundle();
            opciones.putInt(OPTION_APPWIDGET_MIN_WIDTH, (int) caso[0]);
            opciones.putInt(OPTION_APPWIDGET_MAX_WIDTH, (int) caso[1]);
            // The provider is called directly with the new options, as a launcher would on a
            // resize.
            widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, awm, id, opciones);
            assertEquals(caso[2], texto(widgets.getViewFor(id), R.id.midgt_widget_permisos_textview));
            assertEquals(caso[3], filas());
        }
        // A periodic update keeps the wide widget's images and long greeting.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, awm, new int[] {id});
        assertEquals(largo, texto(widgets.getViewFor(id), R.id.midgt_widget_permisos_textview));
        assertEquals(con, filas());
    }

    @Test
    public void pluginBringsNewVehiclesOrFails() throws Exception {
        guardar("Ana", "[]");
        widget();
        MainActivity activity = AppHost.start();
        AppHost.Results results = new AppHost.Results();
        guardar("Ana", "[{'matricula':'5678XYZ','modelo':'Leon','tipo':'coche'}]");
        // After the vehicle list is changed, the action alone updates the rows, and results stays
        // empty, so success sends nothing back.
        AppHost.plugin(activity, "MiDgtWidgetPermisosCordovaPlugin").execute("actualizar-permisos", new JSONArray(), results);
        assertEquals(List.of("5*****Z Leon -"), filas());
        assertEquals(0, results.results.size());
        // Truncated JSON makes the action report an ERROR status as the first entry in results.
        guardar("Ana", "[{'matricula':");
        AppHost.plugin(activity, "MiDgtWidgetPermisosCordovaPlugin").execute("actualizar-permisos", new JSONArray(), results);
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.results.get(0).getStatus());
        // Before the web layer stores any vehicles, the name and greeting still arrive.
        guardar("Luis", "[]");
        app.getSharedPreferences("NativeStorage", 0).edit().remove("vehiculos").commit();
        AppHost.plugin(activity, "MiDgtWidgetPermisosCordovaPlugin").execute("actualizar-permisos", new JSONArray(), results);
        // Still one entry: a missing vehicles key is not an error, and the provider's static dni
        // now holds the new name.
        assertEquals(1, results.results.size());
        assertEquals("Luis", MiDgtWidgetPermisosAppWidgetProvider.dni);
    }
}
