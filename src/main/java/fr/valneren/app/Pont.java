package fr.valneren.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Le "pont" Java <-> JavaScript : le HTML peut poser des questions ici (voir
 * la version, la marge, la camera de l'encoche) en appelant
 * window.pontBible.machin().
 *
 * IMPORTANT : la classe et ses methodes doivent rester accessibles (publiques)
 * et "annotees" @JavascriptInterface, sinon la page ne peut plus rien demander.
 */
public class Pont {

    private final Principale activite;
    private final WebView vue;

    Pont(Principale activite, WebView vue) {
        this.activite = activite;
        this.vue = vue;
    }

    /** Lit le numero de version de l'application (sert a vider le cache). */
    static String lireVersion(Context c) {
        // A failed package lookup returns an empty string instead of throwing, so this can be
        // called from JavaScript and from the cache check.
        try {
            PackageInfo info = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    @JavascriptInterface
    public String version() {
        return lireVersion(activite);
    }

    @JavascriptInterface
    public int margeHaut() {
        // Called on a WebView thread; margeHaut is volatile in Principale, so the value last set
        // on the UI thread is the one read here.
        return activite.margeHaut();
    }

    @JavascriptInterface
    public String camera() {
        return activite.camera();
    }

    /**
     * Appele par le JavaScript : enCours = true quand un champ de saisie a le
     * focus, false quand il le perd.
     *
     * Cette methode est invoquee dans un thread interne de WebView, pas sur
     * le thread UI : on redonne la main au thread UI (via view.post) avant de
     * toucher aux vues Android.
     */
    @JavascriptInterface
    public void saisie(final boolean enCours) {
        // enCours is final so the Runnable can capture it; post queues the call onto the view's UI
        // thread.
        vue.post(new Runnable() {
            public void run() {
                activite.quandSaisie(enCours);
            }
        });
    }
}
