package fr.valneren.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Activite principale : elle heberge la page (WebView), plein ecran.
 */
public class Principale extends Activity {

    private WebView vue;
    // Minuteur pour remasquer les barres du systeme...
    private final Handler minuteur = new Handler(Looper.getMainLooper());
    // ...sauf si un champ de saisie est ouvert (clavier a l'ecran).
    private boolean saisie = false;
    // Marge du haut a donner a la page, en dp (barre d'etat ou encoche).
    // On retient sa valeur pour n'envoyer au JavaScript que les changements.
    private volatile int margeHaut = 0;
    // Camera (encoche) centree en haut, en dp : "x,y,taille"
    // (chaine vide s'il n'y en a pas). Retenue, comme margeHaut, pour n'envoyer
    // au JavaScript que les changements.
    private volatile String camera = "";

    // Drapeaux d'affichage sous les barres du systeme (mise en page stable,
    // plein ecran, barre d'etat claire).
    private static final int SOUS_LES_BARRES = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    // Couleur "papier" de la page, reprise pour la barre de navigation.
    private static final int PAPIER = 0xFFF3EACB;

    /**
     * Skipped while a text field has focus, so hiding the bars does not get in the way of the
     * on-screen keyboard.
     */
    private final Runnable masquer = new Runnable() {
        @Override public void run() {
            if (!saisie) {
                masquerNavigation();
            }
        }
    };

    /** Masque les barres du systeme (mode immersif, page sous les barres). */
    private void masquerNavigation() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** Appele par le pont quand un champ de saisie ouvre/ferme le clavier. */
    void quandSaisie(boolean enCours) {
        saisie = enCours;
        // Any pending hide is cancelled first, so a field that gains focus is never interrupted by
        // an older timer.
        minuteur.removeCallbacks(masquer);
        if (!enCours) {
            // After the field loses focus, the bars are hidden 600 ms later.
            minuteur.postDelayed(masquer, 600);
        }
    }

    /**
     * Marge du haut a donner a la page, en pixels "CSS" (dp) : la plus haute
     * de la barre d'etat et de l'encoche.
     */
    int margeHaut() {
        return margeHaut;
    }

    /**
     * Camera (encoche) a donner a la page, en pixels "CSS" (dp) :
     * "x,y,taille" ; chaine vide s'il n'y a pas de camera centree en haut.
     */
    String camera() {
        return camera;
    }

    /** Repose la camera dans la page si elle a change. */
    private void poserCamera(Rect rect) {
        // Stays empty when rect is null; only a value that differs from the last one reaches the
        // page.
        String valeur = "";
        if (rect != null) {
            float densite = getResources().getDisplayMetrics().density;
            // A zero or negative density would break the px to dp division, so 1 is used instead.
            if (densite <= 0f) {
                densite = 1f;
            }
            // The camera size is the smaller side. For example, 80 x 80 px at density 2.75 gives
            // 29.0909, which is sent as 29.1.
            float taille = Math.min(rect.width(), rect.height()) / densite;
            valeur = dixieme(rect.exactCenterX() / densite) + ","
                    + dixieme(rect.exactCenterY() / densite) + ","
                    + dixieme(taille);
        }
        if (!valeur.equals(camera)) {
            camera = valeur;
            if (vue != null) {
                vue.evaluateJavascript("window.poserCamera && poserCamera('"
                        + valeur + "')",
                        null);
            }
        }
    }

    /** Arrondit au dixieme. */
    private static String dixieme(float f) {
        // Example: 196.36 becomes 1963.6, rounds to 1964, and is divided back to 196.4. Whole
        // values come out as "30.0".
        return String.valueOf(Math.round(f * 10f) / 10f);
    }

    /**
     * Repose la marge du haut dans la page si elle a change. Sans valeur
     * positive, on prend la hauteur de la barre d'etat declaree par le systeme.
     */
    private void poserMargeHaut(int candidate) {
        // With no positive value, the status bar height resource is used. If that resource is
        // absent, candidate keeps its value.
        if (candidate <= 0) {
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                candidate = getResources().getDimensionPixelSize(id);
            }
        }
        float densite = getResources().getDisplayMetrics().density;
        // Example: 96 px at density 2.75 gives 34.9, which rounds to 35 dp.
        int marge = Math.round(candidate / (densite > 0f ? densite : 1f));
        if (marge != margeHaut) {
            margeHaut = marge;
            if (vue != null) {
                vue.evaluateJavascript("window.poserMargeHaut && poserMargeHaut("
                        + marge + ")",
                        null);
            }
        }
    }

    /** Hauteur de l'encoche en haut de l'ecran, en pixels (0 si aucune). */
    private static int hauteurEncoche(WindowInsets insets) {
        try {
            Object c = decoupe(insets);
            // The call goes through reflection, so this compiles against SDKs without
            // DisplayCutout; any failure counts as no cutout.
            return c == null ? 0 : (Integer) c.getClass()
                    .getMethod("getSafeInsetTop").invoke(c);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Zone de l'encoche en haut, centree a 12 % de la largeur pres ; null sinon. */
    private static Rect cameraAuMilieu(WindowInsets insets, int largeur) {
        try {
            Object cutout = decoupe(insets);
            if (cutout == null || largeur <= 0) return null;
            Iterable<?> rects = (Iterable<?>) cutout.getClass()
                    .getMethod("getBoundingRects").invoke(cutout);
            for (Object o : rects) {
                Rect r = (Rect) o;
                // r.top <= r.height() keeps only rects that touch the top edge. At a width of 1080
                // px the tolerance is 129.6 px, so the centre must fall strictly between 410.4 and
                // 669.6.
                if (!r.isEmpty() && r.top <= r.height()
                        && Math.abs(r.exactCenterX() - largeur / 2f)
                            < largeur * 0.12f) {
                    return r;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Decoupe de l'ecran (DisplayCutout), lue par reflexion a partir de l'API 28. */
    private static Object decoupe(WindowInsets insets) throws Exception {
        // Below API 28 there is no cutout, and callers treat null as none.
        if (Build.VERSION.SDK_INT < 28) return null;
        return insets.getClass().getMethod("getDisplayCutout").invoke(insets);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);

        Window fenetre = getWindow();

        // La page peut s'etendre dans la zone de l'encoche
        // (LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = 1), a partir de l'API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            // If this reflection fails, it is ignored and the page simply stays out of the cutout
            // area.
            try {
                WindowManager.LayoutParams params = fenetre.getAttributes();
                params.getClass()
                      .getField("layoutInDisplayCutoutMode")
                      .setInt(params, 1);
                fenetre.setAttributes(params);
            } catch (Exception ignore) {
            }
        }
        // The flag must be cleared and the system bar backgrounds enabled, or setStatusBarColor
        // has no effect.
        fenetre.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        fenetre.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        fenetre.setStatusBarColor(Color.TRANSPARENT);
        // Barre de navigation couleur papier.
        fenetre.setNavigationBarColor(PAPIER);

        vue = new WebView(this);
        vue.setBackgroundColor(PAPIER); // fond papier
        // Pas d'ascenseur visible.
        vue.setVerticalScrollBarEnabled(false);
        vue.setHorizontalScrollBarEnabled(false);
        vue.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        vue.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings w = vue.getSettings();
        w.setJavaScriptEnabled(true);
        w.setDomStorageEnabled(true);          // stockage local
        w.setAllowFileAccess(true);
        w.setAllowFileAccessFromFileURLs(false);
        w.setAllowUniversalAccessFromFileURLs(false);
        w.setLoadWithOverviewMode(false);
        w.setUseWideViewPort(true);            // respecter le viewport
        w.setSupportZoom(false);
        w.setBuiltInZoomControls(false);
        // Text zoom is fixed at 100 so the system font scale does not resize the page text.
        w.setTextZoom(100);
        w.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Les liens hors de l'application s'ouvrent a l'exterieur.
        vue.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning true stops the WebView from loading the URL itself.
                return dehors(url);
            }
        });

        // Le "pont" que le HTML appelle (window.pontBible).
        vue.addJavascriptInterface(new Pont(this, vue), "pontBible");

        // Apres une mise a jour, le WebView peut garder un ancien HTML en cache :
        // on l'efface si la version a change.
        viderCacheSiNouvelleVersion();

        // Must run after the cache check so a stale cached index.html is not shown.
        vue.loadUrl("file:///android_asset/index.html");
        setContentView(vue, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        View decor = fenetre.getDecorView();
        // A chaque changement d'insets : marge du haut (barre d'etat ou encoche)
        // et camera centree en haut.
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Stable insets still count the status bar while it is hidden in immersive mode,
                // so the margin does not jump.
                int barre = Math.max(insets.getStableInsetTop(),
                                     insets.getSystemWindowInsetTop());
                poserMargeHaut(Math.max(barre, hauteurEncoche(insets)));
                // Before the first layout the width is 0, so the display width is used.
                int largeur = v.getWidth() > 0 ? v.getWidth()
                        : getResources().getDisplayMetrics().widthPixels;
                poserCamera(cameraAuMilieu(insets, largeur));
                return v.onApplyWindowInsets(insets);
            }
        });
        // Si les barres reapparaissent, on les remasque apres un delai.
        decor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibilite) {
                int masquees = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                // If either hide flag is cleared, the bars are hidden again after 2.5 s. Removing
                // the callback first keeps only one timer pending.
                if ((visibilite & masquees) != masquees) {
                    minuteur.removeCallbacks(masquer);
                    minuteur.postDelayed(masquer, 2500);
                }
            }
        });
        // Passing 0 sets a status bar margin from the resource before any insets callback has
        // arrived.
        poserMargeHaut(0);
        masquerNavigation();
    }

    @SuppressWarnings("deprecation")
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !saisie) {
            masquerNavigation();
        }
    }

    /** Efface le cache si la version de l'application a change (sinon vieux HTML). */
    @SuppressWarnings("deprecation")
    private void viderCacheSiNouvelleVersion() {
        String version = Pont.lireVersion(this);
        SharedPreferences prefs = getSharedPreferences("bible", MODE_PRIVATE);
        String precedente = prefs.getString("version", "");
        if (!version.equals(precedente)) {
            // Clears the cache only when the stored version differs, then records the current
            // version.
            vue.clearCache(true);
            prefs.edit().putString("version", version).apply();
        }
    }

    /** Un lien autre que file:// : on l'ouvre a l'exterieur, pas dans l'application. */
    private boolean dehors(String url) {
        if (url == null || url.startsWith("file://")) return false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception ignore) {
        }
        // Returns true even if no app can open the link, so the WebView never navigates away.
        return true;
    }

    /** Le bouton Retour : d'abord refermer/revenir dans la page, sinon quitter. */
    @Override
    public void onBackPressed() {
        vue.evaluateJavascript(
            "window.retourTelephone ? retourTelephone() : false",
            new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    // The result arrives JSON-encoded. Only a literal true keeps the activity; a
                    // missing function yields "false" and Back behaves normally.
                    if (!"true".equals(v)) {
                        Principale.super.onBackPressed();
                    }
                }
            });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending hide is cancelled while the activity is in the background.
        minuteur.removeCallbacks(masquer);
        // On previent la page qu'elle passe en arriere-plan.
        vue.evaluateJavascript(
            "window.quandDepart && quandDepart()", null);
        // The page is told it is leaving before the WebView is paused; on resume, it is told after
        // the WebView is resumed.
        vue.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vue.onResume();
        // On previent la page du retour au premier plan.
        vue.evaluateJavascript(
            "window.quandRetour && quandRetour()", null);
    }

}
