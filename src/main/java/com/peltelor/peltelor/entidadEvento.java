/*
 * Carries one event of an advert through Parcels, with its title, text and date kept as plain
 * strings. The Parcel constructor and readFromParcel rebuild it field by field, in the order
 * writeToParcel writes them.
 */
package com.peltelor.peltelor;

import android.os.Parcel;
import android.os.Parcelable;

public class entidadEvento implements Parcelable {
    int idEvento, idAnuncio;
    String titulo, anunciante, descripcion, fecha;

    /**
     * Leaves anunciante null; the six-argument constructor fills it afterwards.
     */
    public entidadEvento(int idEvento, int idAnuncio, String titulo, String descripcion, String fecha) {

        this.idEvento = idEvento;
        this.idAnuncio = idAnuncio;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.fecha = fecha;
    }

    // anunciante: el nombre del anuncio que publica el evento.
    public entidadEvento(int idEvento, int idAnuncio, String titulo, String anunciante, String descripcion, String fecha) {

        // Chaining keeps the shared assignments in one place, so only anunciante is set here.
        this(idEvento, idAnuncio, titulo, descripcion, fecha);
        this.anunciante = anunciante;
    }

    /**
     * Expects a Parcel written by writeToParcel of this class, read from its current position.
     */
    public entidadEvento(Parcel in) {
        readFromParcel(in);
    }

    public int getIdEvento() {return idEvento;}

    public int getIdAnuncio() {return idAnuncio;}

    public String getTitulo() {return titulo;}

    public String getAnunciante() {return anunciante;}

    public String getDescripcion() {return descripcion;}

    public String getFecha() {return fecha;}

    public int describeContents() {
        return 0;
    }

    /**
     * anunciante is written even when null, because writeString accepts null and readString
     * returns it as null. readFromParcel must follow this same order: two ints, then four strings.
     */
    public void writeToParcel(Parcel to, int flags) {
        to.writeInt(idEvento);
        to.writeInt(idAnuncio);
        to.writeString(titulo);
        to.writeString(anunciante);
        to.writeString(descripcion);
        to.writeString(fecha);
    }

    public static final Parcelable.Creator<entidadEvento> CREATOR =
            new Parcelable.Creator<entidadEvento>() {
                public entidadEvento createFromParcel(Parcel from) {
                    return new entidadEvento(from);
                }

                public entidadEvento[] newArray(int size) {
                    return new entidadEvento[size];
                }
            };

    public void readFromParcel(Parcel from) {
        this.idEvento = from.readInt();
        this.idAnuncio = from.readInt();
        this.titulo = from.readString();
        this.anunciante = from.readString();
        this.descripcion = from.readString();
        this.fecha = from.readString();
    }
}
