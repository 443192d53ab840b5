/*
 * Sustituto (para las pruebas) del servidor de Peltelor: hace las veces del servidor REST en PHP
 * (/restapi/index.php/...) y de las carpetas de imágenes /imagesM, /imagesO, /imagesE, /imagesA (con su upload.php).
 * Escucha en el puerto 80 de la dirección que stubs/hosts da a los nombres del servidor (127.0.0.1) y guarda en memoria lo que envía la app. Los instrumentos y las provincias
 * salen de stubs/servidor/instrumentos.json y stubs/servidor/provincias.json (rutas relativas a la raíz del proyecto).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorRest {

    private static final String REST = "/restapi/index.php/";
    // Campos "tipo:clave del cuerpo:clave guardada" (s texto, i entero, d decimal)
    private static final String[] MUSICO = {"s:email:email", "s:nombre:Nombre", "s:apellidos:Apellidos",
            "i:instrumento:Instrumento", "i:instrumento2:Instrumento2", "i:instrumento3:Instrumento3",
            "i:instrumento4:Instrumento4", "i:instrumento5:Instrumento5", "s:direccion:Direccion", "s:cp:CP",
            "s:localidad:Localidad", "s:provincia:Provincia", "d:latitud:latitud", "d:longitud:longitud"};
    private static final String[] ANUNCIO = {"s:musico:musico", "i:tipo:tipo", "i:subtipo:subtipo", "s:nombre:Nombre",
            "s:direccion:Direccion", "s:localidad:Localidad", "s:provincia:Provincia", "s:cp:CP", "s:telefono:Telefono",
            "s:descripcion:Descripcion", "d:latitud:latitud", "d:longitud:longitud", "s:fechaInicio:fechaInicio",
            "s:fechaFin:fechaFin"};
    private static final String[] OFERTA = {"i:idAnuncio:idAnuncio", "s:titulo:Titulo", "d:precio:Precio", "s:descripcion:Descripcion"};
    private static final String[] EVENTO = {"i:idAnuncio:idAnuncio", "s:titulo:Titulo", "s:descripcion:Descripcion", "s:fecha:Fecha"};
    private static final String[] TABLON = {"s:email:email", "s:titulo:titulo", "s:descripcion:descripcion", "s:fecha:fecha"};

    private static HttpServer servidor;
    private static JSONArray instrumentos, provincias;
    private static final Map<String, JSONObject> musicos = new LinkedHashMap<>();
    private static final Map<Integer, JSONObject> anuncios = new LinkedHashMap<>(), ofertas = new LinkedHashMap<>(),
            eventos = new LinkedHashMap<>(), tablones = new LinkedHashMap<>();
    private static final List<JSONObject> mensajes = new ArrayList<>();
    private static final Map<String, byte[]> imagenes = new HashMap<>();

    // Arranca el servidor una sola vez por JVM
    public static synchronized void iniciar() {
        if (servidor != null) return;
        try {
            instrumentos = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/servidor/instrumentos.json")), UTF_8));
            provincias = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/servidor/provincias.json")), UTF_8));
            servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("www.banda-app.example"), 80), 0);
            servidor.createContext("/", ServidorRest::atender);
            servidor.setExecutor(Executors.newFixedThreadPool(4));
            servidor.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Olvida todo lo guardado
    public static synchronized void vaciar() {
        musicos.clear(); anuncios.clear(); ofertas.clear(); eventos.clear(); tablones.clear();
        mensajes.clear(); imagenes.clear();
    }

    // Mensajes de chat recibidos (POST mensaje), que el servidor real reenvía por GCM
    public static synchronized List<JSONObject> mensajes() {
        List<JSONObject> r = new ArrayList<>();
        try {
            for (JSONObject m : mensajes)
                r.add(new JSONObject(m.toString()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return r;
    }

    private static void atender(HttpExchange t) throws IOException {
        int codigo = 200;
        String tipo = "application/json; charset=utf-8";
        byte[] salida;
        try {
            String ruta = t.getRequestURI().getRawPath();
            byte[] cuerpo = t.getRequestBody().readAllBytes();
            if (ruta.startsWith(REST)) {
                salida = rest(t.getRequestMethod(), ruta.substring(REST.length()), new String(cuerpo, UTF_8)).getBytes(UTF_8);
            } else if (ruta.endsWith("/upload.php")) {
                subir(ruta.substring(1, ruta.indexOf('/', 1)), t.getRequestHeaders().getFirst("Content-Type"), cuerpo);
                salida = "OK".getBytes(UTF_8);
                tipo = "text/plain";
            } else {
                salida = imagen(URLDecoder.decode(ruta.substring(1), "UTF-8"));
                tipo = "image/jpeg";
                if (salida == null) codigo = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            codigo = 500;
            salida = "[]".getBytes(UTF_8);
        }
        t.getResponseHeaders().set("Content-Type", tipo);
        t.sendResponseHeaders(codigo, salida == null ? -1 : salida.length);
        if (salida != null) t.getResponseBody().write(salida);
        t.close();
    }

    private static synchronized String rest(String metodo, String ruta, String texto) throws Exception {
        String[] s = ruta.split("/");
        for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i].replace("+", "%2B"), "UTF-8");
        JSONObject c = texto.trim().isEmpty() ? new JSONObject() : new JSONObject(texto);
        List<JSONObject> l = new ArrayList<>();
        JSONObject o;
        int id;
        switch (metodo + " " + s[0] + (s.length > 1 ? "/" : "")) {
            case "GET instrumentos": return instrumentos.toString();
            case "GET provincias": return provincias.toString();
            case "GET musico/":
                if ((o = musicos.get(s[1])) != null) l.add(new JSONObject(o, campos(MUSICO)));
                break;
            case "GET datosMusicov3/":
                if ((o = musicos.get(s[1])) != null) l.add(ficha(o, s[2], -1));
                break;
            case "GET buscaMusicoInstrumentov3/":
            case "GET buscaMusicoInstrumentoProvinciaLocalidadv3/":
                boolean porLugar = s.length == 5;
                int instrumento = Integer.parseInt(s[s.length - 2]);
                for (JSONObject m : musicos.values()) {
                    int d = alcance(m, s, porLugar);
                    boolean toca = false;
                    for (int i = 1; i <= 5; i++) toca |= m.getInt("Instrumento" + sufijo(i)) == instrumento;
                    if (toca && d >= 0) l.add(ficha(m, s[s.length - 1], d));
                }
                break;
            case "GET anuncios/":
                for (JSONObject a : anuncios.values())
                    if (a.getString("musico").equals(s[1]))
                        l.add(new JSONObject(a, new String[]{"idAnuncio", "Nombre", "fechaInicio", "fechaFin"}));
                break;
            case "GET datosAnuncio/":
                if ((o = anuncios.get(Integer.parseInt(s[1]))) != null) l.add(o);
                break;
            case "GET buscaAnunciosLatLong/":
            case "GET buscaAnunciosProvinciaLocalidad/":
                porLugar = s.length == 5;
                int tipo = Integer.parseInt(s[s.length - 2]), subtipo = Integer.parseInt(s[s.length - 1]);
                for (JSONObject a : anuncios.values()) {
                    int d = alcance(a, s, porLugar);
                    if (d >= 0 && a.getInt("tipo") == tipo && (tipo != 2 || subtipo == 0 || a.getInt("subtipo") == subtipo))
                        l.add(new JSONObject(a.toString()).put("distance", d));
                }
                break;
            case "GET ofertas": case "GET ofertas/": case "GET eventos": case "GET eventos/":
                for (JSONObject x : (s[0].equals("ofertas") ? ofertas : eventos).values())
                    if (s.length == 1 || x.getInt("idAnuncio") == Integer.parseInt(s[1]))
                        l.add(new JSONObject(x.toString()).put("Nombre", anuncios.containsKey(x.getInt("idAnuncio"))
                                ? anuncios.get(x.getInt("idAnuncio")).getString("Nombre") : ""));
                if (s[0].equals("eventos")) l.sort(Comparator.comparing(x -> x.optString("Fecha")));
                return new JSONArray(l).toString();
            case "GET oferta/":
                if ((o = ofertas.get(Integer.parseInt(s[1]))) != null)
                    l.add(new JSONObject(o.toString()).put("Nombre", anuncios.containsKey(o.getInt("idAnuncio"))
                            ? anuncios.get(o.getInt("idAnuncio")).getString("Nombre") : ""));
                break;
            case "GET evento/":
                if ((o = eventos.get(Integer.parseInt(s[1]))) != null) l.add(o);
                break;
            case "GET tablones":
                for (JSONObject x : tablones.values())
                    l.add(new JSONObject(x, new String[]{"id", "email", "titulo", "descripcion", "estado"}));
                break;
            case "GET tablon/":
                if ((o = tablones.get(Integer.parseInt(s[1]))) != null) {
                    JSONObject m = musicos.containsKey(o.getString("email")) ? musicos.get(o.getString("email")) : new JSONObject();
                    l.add(new JSONObject(o, new String[]{"id", "email", "estado"}).put("regId", m.optString("regId", ""))
                            .put("Titulo", o.getString("titulo")).put("Descripcion", o.getString("descripcion"))
                            .put("Nombre", m.optString("Nombre", "")).put("Apellidos", m.optString("Apellidos", "")));
                }
                break;
            case "POST musicosv2":
                if (musicos.containsKey(c.optString("email"))) return estado(false, 0);
                musicos.put(c.optString("email"), rellenar(new JSONObject().put("regId", ""), c, MUSICO, true));
                return estado(true, 0);
            case "PUT musicosv2": case "PUT musicosGcm":
                if ((o = musicos.get(c.optString("email"))) == null) return estado(false, 0);
                if (s[0].equals("musicosGcm")) o.put("regId", c.optString("regId", ""));
                else rellenar(o, c, MUSICO, false);
                return estado(true, 0);
            case "POST anuncio": return crear(anuncios, "idAnuncio", c, ANUNCIO);
            case "POST oferta": return crear(ofertas, "idOferta", c, OFERTA);
            case "POST evento": return crear(eventos, "idEvento", c, EVENTO);
            case "POST tablon": return crear(tablones, "id", c, TABLON);
            case "PUT anuncio": return cambiar(anuncios, c.optInt("idAnuncio"), c, ANUNCIO);
            case "PUT oferta": return cambiar(ofertas, c.optInt("idOferta"), c, OFERTA);
            case "PUT evento": return cambiar(eventos, c.optInt("idEvento"), c, EVENTO);
            case "PUT tablon": return cambiar(tablones, c.optInt("id"), c, TABLON);
            case "POST mensaje":
                mensajes.add(c);
                return estado(true, 0);
        }
        if (s[0].startsWith("busca")) l.sort(Comparator.comparingInt(x -> x.optInt("distance")));
        return new JSONArray(l).toString();
    }

    private static String crear(Map<Integer, JSONObject> tabla, String clave, JSONObject c, String[] campos) throws JSONException {
        int id = tabla.size() + 1;
        JSONObject o = rellenar(new JSONObject().put(clave, id), c, campos, true);
        if (tabla == tablones) o.put("estado", 1);
        tabla.put(id, o);
        return estado(true, id);
    }

    private static String cambiar(Map<Integer, JSONObject> tabla, int id, JSONObject c, String[] campos) throws JSONException {
        if (!tabla.containsKey(id)) return estado(false, 0);
        rellenar(tabla.get(id), c, campos, false);
        return estado(true, 0);
    }

    private static String estado(boolean ok, int id) throws JSONException {
        JSONObject r = new JSONObject().put("estado", ok);
        return (id > 0 ? r.put("id", id) : r).toString();
    }

    // Copia los campos del cuerpo (los que trae; todos si es nuevo) con su tipo; los tipos del cuerpo varían
    private static JSONObject rellenar(JSONObject destino, JSONObject c, String[] campos, boolean nuevo) throws JSONException {
        for (String campo : campos) {
            String[] p = campo.split(":");
            if (!nuevo && !c.has(p[1])) continue;
            if (p[0].equals("s")) destino.put(p[2], c.optString(p[1], ""));
            else if (p[0].equals("i")) destino.put(p[2], c.optInt(p[1], 0));
            else destino.put(p[2], c.optDouble(p[1], 0));
        }
        return destino;
    }

    private static String[] campos(String[] campos) {
        String[] r = new String[campos.length];
        for (int i = 0; i < campos.length; i++) r[i] = campos[i].split(":")[2];
        return r;
    }

    private static String sufijo(int i) {
        return i == 1 ? "" : Integer.toString(i);
    }

    // Ficha del músico: con distancia para las búsquedas (distancia >= 0), con regId para datosMusicov3
    private static JSONObject ficha(JSONObject m, String lang, int distancia) throws JSONException {
        JSONObject o = new JSONObject(m, new String[]{"email", "Nombre", "Apellidos", "Direccion", "CP", "Localidad", "Provincia"});
        String avatar = "Avatar-" + m.getString("email").split("@")[0] + ".jpg";
        o.put("imagen", imagenes.containsKey("imagesM/" + avatar) ? avatar : "");
        String col = Arrays.asList("es", "ca", "en", "it", "fr").contains(lang) ? lang : "en";
        for (int i = 1; i <= 5; i++) {
            int id = m.getInt("Instrumento" + sufijo(i));
            String nombre = "";
            for (int j = 0; j < instrumentos.length(); j++)
                if (id != 1 && instrumentos.getJSONObject(j).getInt("idInstrumento") == id)
                    nombre = instrumentos.getJSONObject(j).getString("Instrumento_" + col);
            o.put("Instrumento" + sufijo(i), nombre);
            if (distancia >= 0) o.put("idInstrumento" + sufijo(i), id);
        }
        return distancia >= 0 ? o.put("distance", distancia) : o.put("regId", m.getString("regId"));
    }

    // Por lugar: 0 si coinciden provincia y localidad (0 = cualquiera). Por coordenadas: km enteros
    // (haversine) al punto pedido si no pasa del límite. -1 si queda fuera.
    private static int alcance(JSONObject o, String[] s, boolean porLugar) {
        if (porLugar)
            return (s[1].equals("0") || s[1].equalsIgnoreCase(o.optString("Provincia")))
                    && (s[2].equals("0") || s[2].equalsIgnoreCase(o.optString("Localidad"))) ? 0 : -1;
        double la1 = Math.toRadians(Double.parseDouble(s[1])), la2 = Math.toRadians(o.optDouble("latitud"));
        double dlo = Math.toRadians(o.optDouble("longitud") - Double.parseDouble(s[2]));
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        int d = (int) Math.round(2 * 6371 * Math.asin(Math.sqrt(a)));
        return d <= Double.parseDouble(s[3]) ? d : -1;
    }

    // Guarda el fichero de un multipart/form-data con su nombre base, en su carpeta
    private static synchronized void subir(String carpeta, String tipo, byte[] cuerpo) {
        String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
        for (String parte : new String(cuerpo, ISO_8859_1).split(Pattern.quote(limite))) {
            int fin = parte.indexOf("\r\n\r\n"), f = parte.indexOf("filename=\"");
            if (fin < 0 || f < 0 || f > fin) continue;
            String nombre = parte.substring(f + 10, parte.indexOf('"', f + 10));
            nombre = nombre.substring(Math.max(nombre.lastIndexOf('/'), nombre.lastIndexOf('\\')) + 1);
            imagenes.put(carpeta + "/" + nombre, parte.substring(fin + 4, parte.length() - 2).getBytes(ISO_8859_1));
        }
    }

    private static synchronized byte[] imagen(String ruta) {
        return imagenes.get(ruta);
    }
}
