package fr.valneren.app;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Les taches de l'application, a travers l'activite telle que Robolectric la demarre.
 * Le test joue la page (pontBible, reponses du JavaScript) et le systeme (insets, barres).
 * Densite 3 (xxhdpi) : 3 px = 1 dp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class PrincipaleTest {

    private static final int MASQUEES = SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN;

    private final ActivityController<Principale> controleur =
            Robolectric.buildActivity(Principale.class).setup();
    private final Principale activite = controleur.get();
    private final View decor = activite.getWindow().getDecorView();
    private final WebView vue = vue(activite);
    private final ShadowWebView ombre = shadowOf(vue);
    private final Pont pont = (Pont) ombre.getJavascriptInterface("pontBible");

    private static WebView vue(Principale activite) {
        return (WebView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void attendre(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean barresMasquees() {
        return (decor.getSystemUiVisibility() & MASQUEES) == MASQUEES;
    }

    /** Le systeme remontre les barres (l'app l'entend au prochain tour de boucle). */
    private void montrerBarres() {
        decor.setSystemUiVisibility(0);
        attendre(0);
    }

    /** Insets : barre d'etat (stable et systeme) et encoche (marge sure du haut, zone du haut). */
    private void insets(int stable, int systeme, int encoche, Rect zone) {
        WindowInsets.Builder b = new WindowInsets.Builder()
                .setStableInsets(Insets.of(0, stable, 0, 0))
                .setSystemWindowInsets(Insets.of(0, systeme, 0, 0));
        if (zone != null) {
            b.setDisplayCutout(new DisplayCutout(Insets.of(0, encoche, 0, 0), null, zone, null, null));
        }
        decor.dispatchApplyWindowInsets(b.build());
    }

    // 1. Demarrage

    @Test
    public void demarrePleinEcranSurLaPage() throws Exception {
        assertEquals("file:///android_asset/index.html", ombre.getLastLoadedUrl());
        activite.getAssets().open("index.html").close();
        assertTrue(pont != null);
        Window fenetre = activite.getWindow();
        assertEquals(Color.TRANSPARENT, fenetre.getStatusBarColor());
        assertEquals(0xFFF3EACB, fenetre.getNavigationBarColor());
        assertEquals(1, fenetre.getAttributes().layoutInDisplayCutoutMode);
        int immersif = MASQUEES | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersif, decor.getSystemUiVisibility() & immersif);
    }

    // 2. Version

    @Test
    public void versionDuManifeste() {
        assertEquals("1.0", pont.version());
    }

    // 3. Cache

    @Test
    public void cacheVideUneFoisParVersion() {
        assertTrue(ombre.wasClearCacheCalled());
        assertEquals("1.0", activite.getSharedPreferences("bible", Context.MODE_PRIVATE)
                .getString("version", null));
        Principale seconde = Robolectric.buildActivity(Principale.class).setup().get();
        assertFalse(shadowOf(vue(seconde)).wasClearCacheCalled());
    }
}
