package servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.peltelor.peltelor.PruebaBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

// Reglas del servidor sustituto en las que se apoyan las búsquedas de la app
public class ServidorRestTest extends PruebaBase {

    // Puerta del Sol, Madrid
    private static final String SOL = "40.4168/-3.7038/";

    @Before
    public void prepara() throws Exception {
        // Como lo envía Activity_Registro: instrumentos numéricos, coordenadas en texto
        musico("ana@x.es", "Getafe", "Madrid", "40.3057", "-3.7329", 2, 1, 1, 1, 1);
        musico("blas@x.es", "Alcalá de Henares", "Madrid", "40.4820", "-3.3635", 5, 7, 8, 2, 1);
        musico("carla@x.es", "Madrid", "Madrid", "40.42", "-3.70", 3, 4, 1, 1, 2);
        musico("dani@x.es", "Barcelona", "Barcelona", "41.3874", "2.1686", 2, 1, 1, 1, 1);
        musico("eva@x.es", "Madrid", "Madrid", "40.43", "-3.69", 6, 1, 1, 1, 1);
    }

    private void musico(String email, String localidad, String provincia, String lat, String lng, int... ins) throws Exception {
        JSONObject m = new JSONObject().put("email", email).put("nombre", "N" + email).put("apellidos", "A")
                .put("direccion", "Calle 1").put("cp", "28001").put("localidad", localidad).put("provincia", provincia)
                .put("latitud", lat).put("longitud", lng);
        for (int i = 0; i < 5; i++) m.put("instrumento" + (i == 0 ? "" : Integer.toString(i + 1)), (long) ins[i]);
        assertEquals(true, new JSONObject(pide("POST", "musicosv2", m.toString())).getBoolean("estado"));
    }

    private String pide(String metodo, String ruta, String cuerpo) throws Exception {
        return pideServidor(metodo, "/restapi/index.php/" + ruta, cuerpo);
    }

    private String emails(JSONArray a) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length(); i++) sb.append(a.getJSONObject(i).getString("email")).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void buscaPorInstrumentoDentroDelLimiteYMasCercanoPrimero() throws Exception {
        // Guitarra (2): carla la lleva en el hueco 5, blas en el 4; dani está en Barcelona; eva no la toca
        JSONArray r = new JSONArray(pide("GET", "buscaMusicoInstrumentov3/" + SOL + "40/2/fr", null));
        assertEquals("carla@x.es ana@x.es blas@x.es", emails(r));
        JSONObject carla = r.getJSONObject(0);
        assertEquals(0, carla.getInt("distance"));
        assertEquals("Guitare électrique", carla.getString("Instrumento"));
        assertEquals("", carla.getString("Instrumento3"));
        assertEquals("Guitare", carla.getString("Instrumento5"));
        assertEquals(2, carla.getInt("idInstrumento5"));
        assertEquals(1, carla.getInt("idInstrumento3"));
        assertEquals("", carla.getString("imagen"));
        assertEquals(13, r.getJSONObject(1).getInt("distance"));
        assertEquals(30, r.getJSONObject(2).getInt("distance"));
        // Con 20 km queda fuera blas; un idioma desconocido da los nombres en inglés
        r = new JSONArray(pide("GET", "buscaMusicoInstrumentov3/" + SOL + "20/2/de", null));
        assertEquals("carla@x.es ana@x.es", emails(r));
        assertEquals("Guitar", r.getJSONObject(1).getString("Instrumento"));
        // Un correo ya dado de alta no se registra dos veces
        assertFalse(new JSONObject(pide("POST", "musicosv2", "{\"email\":\"ana@x.es\"}")).getBoolean("estado"));
    }

    @Test
    public void buscaPorLugarConCeroComoCualquiera() throws Exception {
        JSONArray r = new JSONArray(pide("GET", "buscaMusicoInstrumentoProvinciaLocalidadv3/madrid/0/2/es", null));
        assertEquals("ana@x.es blas@x.es carla@x.es", emails(r));
        assertEquals(0, r.getJSONObject(1).getInt("distance"));
        assertEquals("Guitarra", r.getJSONObject(1).getString("Instrumento4"));
        r = new JSONArray(pide("GET", "buscaMusicoInstrumentoProvinciaLocalidadv3/0/alcal%C3%A1%20de%20henares/2/es", null));
        assertEquals("blas@x.es", emails(r));
        r = new JSONArray(pide("GET", "buscaMusicoInstrumentoProvinciaLocalidadv3/0/BARCELONA/2/ca", null));
        assertEquals("dani@x.es", emails(r));
        assertEquals(0, new JSONArray(pide("GET", "buscaMusicoInstrumentoProvinciaLocalidadv3/0/0/17/es", null)).length());
    }
}
