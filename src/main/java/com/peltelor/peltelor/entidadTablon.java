/*
 * Carries one board entry through Parcels, keeping an id, email, regId, title, description and
 * estado. The getters cover only id, email, titulo and descripcion. regId and estado travel in the
 * Parcel but are reachable only through the package-private fields.
 */
package com.peltelor.peltelor;

import android.os.Parcel;
import android.os.Parcelable;

public class entidadTablon implements Parcelable {
    int id, estado;
    String email, regId, titulo, descripcion;

    /**
     * Leaves regId null; the six-argument constructor chains here and then sets it.
     */
    public entidadTablon(int id, String email, String titulo, String descripcion, int estado) {

        this.id = id;
        this.email = email;
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.estado = estado;
    }

    public entidadTablon(int id, String email, String regId, String titulo, String descripcion, int estado) {

        this(id, email, titulo, descripcion, estado);
        this.regId = regId;
    }

    /**
     * Fields are filled only by readFromParcel, in the order writeToParcel writes them.
     */
    public entidadTablon(Parcel in) {
        readFromParcel(in);
    }

    public int getId() {return id;}

    public String getEmail() {return email;}

    public String getTitulo() {return titulo;}

    public String getDescripcion() {return descripcion;}

    public int describeContents() {
        return 0;
    }

    /**
     * regId is written even when null, and readString returns it as null. This keeps the layout,
     * an int, four strings and a final int, aligned with readFromParcel.
     */
    public void writeToParcel(Parcel to, int flags) {
        to.writeInt(id);
        to.writeString(email);
        to.writeString(regId);
        to.writeString(titulo);
        to.writeString(descripcion);
        to.writeInt(estado);
    }

    public static final Parcelable.Creator<entidadTablon> CREATOR =
            new Parcelable.Creator<entidadTablon>() {
                public entidadTablon createFromParcel(Parcel from) {
                    return new entidadTablon(from);
                }

                public entidadTablon[] newArray(int size) {
                    return new entidadTablon[size];
                }
            };

    public void readFromParcel(Parcel from) {
        this.id = from.readInt();
        this.email = from.readString();
        this.regId = from.readString();
        this.titulo = from.readString();
        this.descripcion = from.readString();
        this.estado = from.readInt();
    }
}
