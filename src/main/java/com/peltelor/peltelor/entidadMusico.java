/*
 * Carries a musician profile between screens as a Parcelable. It holds contact data, up to five
 * instrument names with matching numeric ids, address fields, a distance and a registration id.
 * One constructor fills the numeric ids and the distance and leaves regId null. The other, used
 * when parsing the profile API response, fills regId and leaves the ids and the distance at 0.
 * writeToParcel and readFromParcel walk the same twenty fields in the same order, and CREATOR
 * rebuilds instances through the Parcel constructor.
 */
package com.peltelor.peltelor;

import android.os.Parcel;
import android.os.Parcelable;

public class entidadMusico implements Parcelable {
    String imagen, email, nombre, apellidos, instrumento, instrumento2, instrumento3,
            instrumento4, instrumento5, direccion, cp, localidad, provincia, regId;
    /**
     * All six stay 0 when an object is built with the all-string constructor.
     */
    int idInstrumento, idInstrumento2, idInstrumento3, idInstrumento4, idInstrumento5, distancia;

    /**
     * Leaves regId null; writeString and readString accept null, so the parcel round trip still
     * works.
     */
    public entidadMusico(String email, String imagen, String nombre, String apellidos, int idInstrumento, int idInstrumento2
            , int idInstrumento3, int idInstrumento4, int idInstrumento5, int distancia, String instrumento, String instrumento2
            , String instrumento3, String instrumento4, String instrumento5, String direccion, String cp
    , String localidad, String provincia){

        this.imagen = imagen;
        this.email = email;
        this.nombre = nombre;
        this.apellidos = apellidos;
        this.idInstrumento = idInstrumento;
        this.idInstrumento2 = idInstrumento2;
        this.idInstrumento3 = idInstrumento3;
        this.idInstrumento4 = idInstrumento4;
        this.idInstrumento5 = idInstrumento5;
        this.distancia = distancia;
        this.instrumento = instrumento;
        this.instrumento2 = instrumento2;
        this.instrumento3 = instrumento3;
        this.instrumento4 = instrumento4;
        this.instrumento5 = instrumento5;
        this.direccion = direccion;
        this.cp = cp;
        this.localidad = localidad;
        this.provincia = provincia;
    }

    /**
     * The five instrument ids and distancia keep Java's default 0 here.
     */
    public entidadMusico(String email, String imagen, String nombre, String apellidos, String instrumento, String instrumento2
            , String instrumento3, String instrumento4, String instrumento5, String direccion, String cp
            , String localidad, String provincia, String regId){

        this.imagen = imagen;
        this.email = email;
        this.nombre = nombre;
        this.apellidos = apellidos;
        this.instrumento = instrumento;
        this.instrumento2 = instrumento2;
        this.instrumento3 = instrumento3;
        this.instrumento4 = instrumento4;
        this.instrumento5 = instrumento5;
        this.direccion = direccion;
        this.cp = cp;
        this.localidad = localidad;
        this.provincia = provincia;
        this.regId = regId;
    }



    public String getEmail() {return email;}

    public void setEmail(String email){this.email = email;}

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen){
        this.imagen = imagen;
    }

    /**
     * Called from CREATOR; it relies on readFromParcel reading fields in exactly the order
     * writeToParcel wrote them.
     */
    public entidadMusico(Parcel in) {
        readFromParcel(in);
    }

    public String getNombre() {return nombre;}

    public void setNombre(String s) {nombre = s;}

    public String getApellidos() {return apellidos;}

    public void setApellidos(String s) {apellidos = s;}

    public int getDistancia() {return distancia;}

    public void setDistancia(int i) {distancia = i;}

    public String getInstrumento() {return instrumento;}

    public void setInstrumento(String i) {instrumento = i;}

    public int getIdInstrumento() {return idInstrumento;}

    public void setIdInstrumento(int i) {idInstrumento = i;}

    public int getIdInstrumento2() {
        return idInstrumento2;
    }

    public void setIdInstrumento2(int idInstrumento2) {
        this.idInstrumento2 = idInstrumento2;
    }

    public int getIdInstrumento3() {
        return idInstrumento3;
    }

    public void setIdInstrumento3(int idInstrumento3) {
        this.idInstrumento3 = idInstrumento3;
    }

    public int getIdInstrumento4() {
        return idInstrumento4;
    }

    public void setIdInstrumento4(int idInstrumento4) {
        this.idInstrumento4 = idInstrumento4;
    }

    public int getIdInstrumento5() {
        return idInstrumento5;
    }

    public void setIdInstrumento5(int idInstrumento5) {
        this.idInstrumento5 = idInstrumento5;
    }

    public String getInstrumento2() {
        return instrumento2;
    }

    public void setInstrumento2(String instrumento2) {
        this.instrumento2 = instrumento2;
    }

    public String getInstrumento3() {
        return instrumento3;
    }

    public void setInstrumento3(String instrumento3) {
        this.instrumento3 = instrumento3;
    }

    public String getInstrumento4() {
        return instrumento4;
    }

    public void setInstrumento4(String instrumento4) {
        this.instrumento4 = instrumento4;
    }

    public String getInstrumento5() {
        return instrumento5;
    }

    public void setInstrumento5(String instrumento5) {
        this.instrumento5 = instrumento5;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getCp() {
        return cp;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public String getLocalidad() {
        return localidad;
    }

    public void setLocalidad(String localidad) {
        this.localidad = localidad;
    }

    public String getProvincia() {
        return provincia;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public String getRegId(){
        return this.regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }
    /**
     * No file descriptors are written, so no special content flags are reported.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes four strings, six ints, nine strings, then regId. Any change here must be mirrored
     * field for field in readFromParcel, or values land in the wrong fields. flags is not used.
     */
    public void writeToParcel(Parcel to, int flags) {
        to.writeString(imagen);
        to.writeString(email);
        to.writeString(nombre);
        to.writeString(apellidos);
        to.writeInt(idInstrumento);
        to.writeInt(idInstrumento2);
        to.writeInt(idInstrumento3);
        to.writeInt(idInstrumento4);
        to.writeInt(idInstrumento5);
        to.writeInt(distancia);
        to.writeString(instrumento);
        to.writeString(instrumento2);
        to.writeString(instrumento3);
        to.writeString(instrumento4);
        to.writeString(instrumento5);
        to.writeString(direccion);
        to.writeString(cp);
        to.writeString(localidad);
        to.writeString(provincia);
        to.writeString(regId);
    }

    /**
     * Android looks up this static field by name to rebuild the object, e.g. when
     * getParcelable("musico") reads a bundle.
     */
    public static final Parcelable.Creator<entidadMusico> CREATOR =
            new Parcelable.Creator<entidadMusico>() {
                public entidadMusico createFromParcel(Parcel from) {

                    return new entidadMusico(from);
                }

                // Lets the framework allocate typed arrays when unparcelling several profiles.
                public entidadMusico[] newArray(int size) {
                    return new entidadMusico[size];
                }
            };

    /**
     * Public, so an existing instance can be refilled; it must stay in lockstep with
     * writeToParcel.
     */
    public void readFromParcel(Parcel from) {
        this.imagen = from.readString();
        this.email = from.readString();
        this.nombre = from.readString();
        this.apellidos = from.readString();
        this.idInstrumento = from.readInt();
        this.idInstrumento2 = from.readInt();
        this.idInstrumento3 = from.readInt();
        this.idInstrumento4 = from.readInt();
        this.idInstrumento5 = from.readInt();
        this.distancia = from.readInt();
        this.instrumento = from.readString();
        this.instrumento2 = from.readString();
        this.instrumento3 = from.readString();
        this.instrumento4 = from.readString();
        this.instrumento5 = from.readString();
        this.direccion = from.readString();
        this.cp = from.readString();
        this.localidad = from.readString();
        this.provincia = from.readString();
        this.regId = from.readString();


    }
}
