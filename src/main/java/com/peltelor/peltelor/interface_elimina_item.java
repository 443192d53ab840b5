/*
 * Callback that receives a selected menu item and returns a boolean result.
 */
package com.peltelor.peltelor;

import android.view.MenuItem;

public interface interface_elimina_item {
    public boolean eliminaItem(MenuItem item);
}
