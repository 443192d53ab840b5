// Sustituto de com.tappx.TAPPXAdBanner (SDK de anuncios de Tappx), que ningún repositorio sirve:
// pone un PublisherAdView vacío al principio del LinearLayout; Resume y Pause no hacen nada.
package com.tappx;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class TAPPXAdBanner {

    public static PublisherAdView ConfigureAndShowInLinearLayoutAtFirst(Activity actividad, int idLayout,
                                                                        PublisherAdView banner, String clave) {
        LinearLayout layout = (LinearLayout) actividad.findViewById(idLayout);
        if (banner == null) {
            banner = new PublisherAdView(actividad);
        }
        layout.addView(banner, 0);
        return banner;
    }

    public static void Resume(PublisherAdView banner) {
    }

    public static void Pause(PublisherAdView banner) {
    }
}
