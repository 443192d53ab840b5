/*
 * Shows either a musician or an ad as swipeable pages with matching action-bar tabs, chosen from
 * the parcelable extra the launching intent carries. A musician gets profile and chat pages. An ad
 * gets its own page plus pages chosen by its tipo. Pages and tabs are added in the same order, so
 * a tab's position equals its pager index, and listeners keep the two in step in both directions.
 * The domain, musician and ad from the intent are held in fields and exposed through public
 * getters.
 */
package com.peltelor.peltelor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.peltelor.peltelor.util.Adaptador_pagerAdapter;

public class Activity_interactiva extends ActionBarActivity {

    ActionBar actionBar;
    ViewPager pager;
    Adaptador_pagerAdapter adapter;

    /**
     * At most one of these is expected to be set; if both or neither are set, no pages or tabs are
     * added.
     */
    entidadMusico musico;
    entidadAnuncio anuncio;

    String dominio;

    public String getDominio() {
        return dominio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interactiva);

        dominio = getIntent().getStringExtra("dominio");

        try {
            // getExtras() returns null when the intent has no extras; the resulting exception is
            // caught, leaving the field null.
            musico = getIntent().getExtras().getParcelable("musico");
        } catch (Exception e) {
            Log.d("Debug activity interactiva", "No se trata de un músico");
        }
        try {
            anuncio = getIntent().getExtras().getParcelable("anuncio");
        } catch (Exception e) {
            Log.d("Debug activity interactiva", "No se trata de un anuncio");
        }

        actionBar = getSupportActionBar();
        actionBar.setTitle("Peltelor");

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pager = (ViewPager) findViewById(R.id.contenedor);
        adapter = new Adaptador_pagerAdapter(getSupportFragmentManager());

        // Selecting a tab moves the pager to the same index, which relies on tabs and fragments
        // being added in the same order.
        ActionBar.TabListener tabListener= new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            }
        };

        // Swiping pages selects the matching tab, so the tab bar follows the pager as well.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Establecemos el tab de la página.
                actionBar.setSelectedNavigationItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if ((musico != null) && (anuncio == null)) {
            adapter.addFragment(new activity_fragment_musico());

            adapter.addFragment(new activity_fragment_chat());

            actionBar.addTab(actionBar.newTab()
                .setText(getResources().getString(R.string.perfil))
                .setTabListener(tabListener));

            actionBar.addTab(actionBar.newTab()
                    .setText(getResources().getString(R.string.chat))
                    .setTabListener(tabListener));

        } else if ((musico == null) && (anuncio != null)) {

            adapter.addFragment(new activity_fragment_anuncio());
            actionBar.addTab(actionBar.newTab()
                    .setText(getResources().getString(R.string.anuncio))
                    .setTabListener(tabListener));

            // Ad tipo 2 adds an events page, 3 adds map and offers, and 4 adds map and events; any
            // other tipo leaves only the ad page.
            if (anuncio.getTipo() == 2) {

                adapter.addFragment(new activity_fragment_lista_eventos());
                actionBar.addTab(actionBar.newTab()
                        .setText(getResources().getString(R.string.eventos))
                        .setTabListener(tabListener));
            } else if (anuncio.getTipo() == 3) {
                adapter.addFragment(new activity_fragment_mapa());
                adapter.addFragment(new activity_fragment_lista_ofertas());

                actionBar.addTab(actionBar.newTab()
                        .setText(getResources().getString(R.string.mapa))
                        .setTabListener(tabListener));
                actionBar.addTab(actionBar.newTab()
                        .setText(getResources().getString(R.string.ofertas))
                        .setTabListener(tabListener));
            } else if (anuncio.getTipo() == 4) {
                adapter.addFragment(new activity_fragment_mapa());
                adapter.addFragment(new activity_fragment_lista_eventos());

                actionBar.addTab(actionBar.newTab()
                        .setText(getResources().getString(R.string.mapa))
                        .setTabListener(tabListener));
                actionBar.addTab(actionBar.newTab()
                        .setText(getResources().getString(R.string.eventos))
                        .setTabListener(tabListener));
            }
        }


        // The adapter is attached only after every fragment has been added.
        pager.setAdapter(adapter);

        try {
            // Obtenemos el parámetro que se encargará de saber si se debe cargar la
            // pestaña del chat o no.

            int cargarChat = getIntent().getIntExtra("chat", 0);

            // An intent extra "chat" equal to 1 opens page 1, which is the chat tab for a
            // musician; for an ad it opens that ad's second page, and if there is only one page
            // the pager's range limits the request.
            if (cargarChat == 1)
                pager.setCurrentItem(1);
        } catch (Exception e) {
            Log.d("Error", "No se ha podido acceder al valor Chat del intent de la actividad principal");
        }

    }

    public entidadMusico getMusico() {
        return musico;
    }
    public entidadAnuncio getAnuncio() {
        return anuncio;
    }
}
