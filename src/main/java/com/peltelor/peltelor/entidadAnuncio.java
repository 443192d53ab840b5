/*
 * Holds one advert's data and moves it between Android components as a Parcelable. Values come
 * either from the full constructor or from a Parcel, and readFromParcel reads the fields back in
 * exactly the order writeToParcel wrote them. The CREATOR field is what the framework uses to
 * rebuild single instances and arrays. The two dates are the only fields that need converting,
 * since Parcel has no Date type.
 */
package com.peltelor.peltelor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class entidadAnuncio implements Parcelable {
    /**
     * Fields are package-private, so code in the same package can read or change them without
     * going through the getters.
     */
    int idAnuncio, tipo, subtipo, distance;
    String musico, nombre, direccion, localidad, provincia, cp, telefono, descripcion, latitud, longitud;
    Date fechaInicio, fechaFin;

    public entidadAnuncio(int idAnuncio, String musico, int tipo, int subtipo, String nombre, String direccion
            , String localidad, String provincia, String cp, String telefono, String descripcion, String latitud
            , String longitud, int distance, Date fechaInicio, Date fechaFin) {

        this.idAnuncio = idAnuncio;
        this.musico = musico;
        this.tipo = tipo;
        this.subtipo = subtipo;
        this.nombre = nombre;
        this.direccion = direccion;
        this.localidad = localidad;
        this.provincia = provincia;
        this.cp = cp;
        this.telefono = telefono;
        this.descripcion = descripcion;
        this.latitud = latitud;
        this.longitud = longitud;
        this.distance = distance;
        this.fechaInicio = fechaInicio;
        this.fechaFin = fechaFin;
    }

    /**
     * Leaves every field to readFromParcel, so the Parcel must have been filled by writeToParcel
     * of this class and be positioned at its start.
     */
    public entidadAnuncio(Parcel in) {
        readFromParcel(in);
    }

    public int getIdAnuncio() {return idAnuncio;}

    public String getMusico() {return musico;}

    public int getTipo() {return tipo;}

    public int getSubtipo() {return subtipo;}

    public String getNombre() {return nombre;}

    public String getDireccion() {return direccion;}

    public String getLocalidad() {return localidad;}

    public String getProvincia() {return provincia;}

    public String getCp() {return cp;}

    public String getTelefono() {return telefono;}

    public String getDescripcion() {return descripcion;}

    public String getLatitud() {return latitud;}

    public String getLongitud() {return longitud;}

    public int getDistance() {return distance;}

    public Date getFechaInicio() {return fechaInicio;}

    public Date getFechaFin() {return fechaFin;}

    /**
     * Zero means the flattened form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The sequence of writes is the wire format: readFromParcel must read the same types in the
     * same order. Adding, removing or reordering a field here needs the same change there. Null
     * strings are allowed, because writeString and readString carry null.
     */
    public void writeToParcel(Parcel to, int flags) {
        to.writeInt(idAnuncio);
        to.writeString(musico);
        to.writeInt(tipo);
        to.writeInt(subtipo);
        to.writeString(nombre);
        to.writeString(direccion);
        to.writeString(localidad);
        to.writeString(provincia);
        to.writeString(cp);
        to.writeString(telefono);
        to.writeString(descripcion);
        to.writeString(latitud);
        to.writeString(longitud);
        to.writeInt(distance);
        // Las fechas van como milisegundos; -1 si no hay fecha.
        to.writeLong(fechaInicio != null ? fechaInicio.getTime() : -1);
        to.writeLong(fechaFin != null ? fechaFin.getTime() : -1);
    }

    /**
     * The framework finds this public static field by name when unparcelling, for example from an
     * Intent extra or a Bundle.
     */
    public static final Parcelable.Creator<entidadAnuncio> CREATOR =
            new Parcelable.Creator<entidadAnuncio>() {
                public entidadAnuncio createFromParcel(Parcel from) {
                    return new entidadAnuncio(from);
                }

                public entidadAnuncio[] newArray(int size) {
                    return new entidadAnuncio[size];
                }
            };

    public void readFromParcel(Parcel from) {
        this.idAnuncio = from.readInt();
        this.musico = from.readString();
        this.tipo = from.readInt();
        this.subtipo = from.readInt();
        this.nombre = from.readString();
        this.direccion = from.readString();
        this.localidad = from.readString();
        this.provincia = from.readString();
        this.cp = from.readString();
        this.telefono = from.readString();
        this.descripcion = from.readString();
        this.latitud = from.readString();
        this.longitud = from.readString();
        this.distance = from.readInt();
        // Both longs are read before either Date is built, and -1 maps back to null. As a result a
        // Date one millisecond before the epoch, new Date(-1), is written as -1 and also comes
        // back as null.
        long inicio = from.readLong();
        long fin = from.readLong();
        this.fechaInicio = inicio != -1 ? new Date(inicio) : null;
        this.fechaFin = fin != -1 ? new Date(fin) : null;
    }
}
