/*
 * Callback contract that supplies an auxiliary location as an array of strings.
 */
package com.peltelor.peltelor;

public interface iface_update_lat_long {
            public String[] locationAuxiliar();
}
