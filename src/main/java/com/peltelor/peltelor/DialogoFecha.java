/*
 * Shows a date picker that opens on today's date and reports the chosen date to the listener given
 * to devuelveFecha. That listener must be set before the dialog is created, because it is passed
 * in when the picker is built.
 */
package com.peltelor.peltelor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

public class DialogoFecha extends DialogFragment{

    DatePickerDialog.OnDateSetListener listener;

    public void devuelveFecha(DatePickerDialog.OnDateSetListener listener){
        this.listener = listener;
    }


    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstaceState) {

        // Obtenemos el día actual.
        Calendar calendario = Calendar.getInstance();
        int anyo = calendario.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero (January is 0), which is the same form DatePickerDialog
        // takes, so it is passed on unchanged.
        int mes = calendario.get(Calendar.MONTH);
        int dia = calendario.get(Calendar.DAY_OF_MONTH);

        // Ahora construimos el dialogo con el fragmento en concreto.
        DatePickerDialog dialogo = new DatePickerDialog(getActivity(),
                                                        listener,
                                                        anyo,
                                                        mes,
                                                        dia);

        // Deshabilitamos el panel de selección de fecha.
        dialogo.getDatePicker().setCalendarViewShown(false);
        // Back presses and outside touches won't close the dialog, so only its own buttons end it.
        dialogo.setCancelable(false);

        return dialogo;
    }
}
