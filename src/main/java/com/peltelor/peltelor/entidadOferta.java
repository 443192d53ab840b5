/*
 * Carries one offer tied to an advert through Parcels. readFromParcel rebuilds it from the same
 * sequence of ints, strings and a double that writeToParcel writes. The CREATOR field lets the
 * framework build single instances and arrays.
 */
package com.peltelor.peltelor;

import android.os.Parcel;
import android.os.Parcelable;

public class entidadOferta implements Parcelable {
    int idOferta, idAnuncio;
    String titulo, anunciante, descripcion;
    double precio;

    // anunciante: el nombre del anuncio que publica la oferta.
    public entidadOferta(int idOferta, int idAnuncio, String titulo, String anunciante, double precio, String descripcion) {

        this.idOferta = idOferta;
        this.idAnuncio = idAnuncio;
        this.titulo = titulo;
        this.anunciante = anunciante;
        this.precio = precio;
        this.descripcion = descripcion;
    }

    /**
     * The Parcel must be positioned at data written by writeToParcel of this class.
     */
    public entidadOferta(Parcel in) {
        readFromParcel(in);
    }

    public int getIdOferta() {return idOferta;}

    public int getIdAnuncio() {return idAnuncio;}

    public String getTitulo() {return titulo;}

    public String getAnunciante() {return anunciante;}

    public double getPrecio() {return precio;}

    public String getDescripcion() {return descripcion;}

    public int describeContents() {
        return 0;
    }

    /**
     * precio sits between two strings as a double, so the reader must call readDouble at that same
     * step. Reading it with another type or at another point would shift every later field.
     */
    public void writeToParcel(Parcel to, int flags) {
        to.writeInt(idOferta);
        to.writeInt(idAnuncio);
        to.writeString(titulo);
        to.writeString(anunciante);
        to.writeDouble(precio);
        to.writeString(descripcion);
    }

    public static final Parcelable.Creator<entidadOferta> CREATOR =
            new Parcelable.Creator<entidadOferta>() {
                public entidadOferta createFromParcel(Parcel from) {
                    return new entidadOferta(from);
                }

                public entidadOferta[] newArray(int size) {
                    return new entidadOferta[size];
                }
            };

    /**
     * Mirrors writeToParcel exactly: two ints, two strings, one double, then one string.
     */
    public void readFromParcel(Parcel from) {
        this.idOferta = from.readInt();
        this.idAnuncio = from.readInt();
        this.titulo = from.readString();
        this.anunciante = from.readString();
        this.precio = from.readDouble();
        this.descripcion = from.readString();
    }
}
