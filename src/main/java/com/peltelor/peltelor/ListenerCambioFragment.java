/*
 * Two callbacks, each handing a Fragment to the implementing class.
 */
package com.peltelor.peltelor;

import android.support.v4.app.Fragment;

public interface ListenerCambioFragment {

    void cambioFragmentTablon(Fragment fragment);
    void cambioFragmentBusqueda(Fragment fragment);
}
