// Sustituto de com.google.android.gms.ads.doubleclick.PublisherAdView (SDK de anuncios de Google Play
// services), que ningún repositorio sirve en la versión que usa el código: una vista vacía.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.view.View;

public class PublisherAdView extends View {

    public PublisherAdView(Context context) {
        super(context);
    }
}
