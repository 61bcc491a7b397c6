/*
 * Robolectric tests that drive the Principale activity at 3 px per dp, acting as both the web page
 * and the system. JUnit builds a fresh instance for each test, so the field initializers set up a
 * new activity every time. Each test then reaches its WebView, whose shadow gives the last loaded
 * URL, the last evaluated script and the "pontBible" bridge object. The tests feed in insets,
 * system UI visibility, focus, back presses and pause. They check the scripts the activity
 * evaluates and what the bridge returns, and they advance the paused main looper by exact
 * milliseconds to check timed steps.
 */
package fr.valneren.app;

import static android.view.View.SYSTEM_UI_FLAG_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
import static android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

    /**
     * Both flags together mean the bars are hidden. barresMasquees needs both of them, so a single
     * flag still counts as shown.
     */
    private static final int MASQUEES = SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * setup() takes the activity through create, start and resume to visible, so the page load and
     * the first insets have already happened when a test begins.
     */
    private final ActivityController<Principale> controleur =
            Robolectric.buildActivity(Principale.class).setup();
    private final Principale activite = controleur.get();
    private final View decor = activite.getWindow().getDecorView();
    /**
     * This depends on activite above, so the fields must keep this order. The WebView is taken as
     * the first child of the content view.
     */
    private final WebView vue = vue(activite);
    private final ShadowWebView ombre = shadowOf(vue);
    /**
     * The cast yields null if no interface is registered under that name, which
     * demarrePleinEcranSurLaPage checks.
     */
    private final Pont pont = (Pont) ombre.getJavascriptInterface("pontBible");

    private static WebView vue(Principale activite) {
        return (WebView) ((ViewGroup) activite.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void attendre(long ms) {
        // Advances the main looper clock by ms and runs every task due by then. With 0 it only
        // runs tasks already posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean barresMasquees() {
        return (decor.getSystemUiVisibility() & MASQUEES) == MASQUEES;
    }

    /** Le systeme remontre les barres (l'app l'entend au prochain tour de boucle). */
    private void montrerBarres() {
        // Clearing every flag stands for the system showing the bars. The looper turn after it
        // delivers the change to the activity.
        decor.setSystemUiVisibility(0);
        attendre(0);
    }

    /** Insets : barre d'etat (stable et systeme) et encoche (marge sure du haut, zone du haut). */
    private void insets(int stable, int systeme, int encoche, Rect zone) {
        WindowInsets.Builder b = new WindowInsets.Builder()
                .setStableInsets(Insets.of(0, stable, 0, 0))
                .setSystemWindowInsets(Insets.of(0, systeme, 0, 0));
        // With no zone the insets carry no cutout, so only the status bar heights count.
        if (zone != null) {
            // The safe inset only covers the top, with encoche in px. zone is given as the
            // bounding rect of the top edge only.
            b.setDisplayCutout(new DisplayCutout(Insets.of(0, encoche, 0, 0), null, zone, null, null));
        }
        decor.dispatchApplyWindowInsets(b.build());
    }

    // 1. Demarrage

    @Test
    public void demarrePleinEcranSurLaPage() throws Exception {
        assertEquals("file:///android_asset/index.html", ombre.getLastLoadedUrl());
        activite.getAssets().open("index.html").close();
        assertNotNull(pont);
        Window fenetre = activite.getWindow();
        assertEquals(Color.TRANSPARENT, fenetre.getStatusBarColor());
        assertEquals(0xFFF3EACB, fenetre.getNavigationBarColor());
        // 1 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, so the page may draw under the notch.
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
        // SharedPreferences already holds "1.0" from the first activity, so this second start of
        // the same version skips the clear.
        Principale seconde = Robolectric.buildActivity(Principale.class).setup().get();
        assertFalse(shadowOf(vue(seconde)).wasClearCacheCalled());
    }

    // 4. Marge du haut

    @Test
    public void margeHautEnDpAuChangement() {
        // Avant tout insets (creee, pas encore affichee) : la barre d'etat du systeme, 72 px.
        assertEquals(24, Robolectric.buildActivity(Principale.class).create().get().margeHaut());
        // 84 px / 3 = 28 dp, a value new to the page, so it is pushed to the page.
        insets(84, 0, 0, null);
        assertEquals("window.poserMargeHaut && poserMargeHaut(28)", ombre.getLastEvaluatedJavascript());
        assertEquals(28, pont.margeHaut());
        // Memes insets : rien de nouveau pour la page.
        vue.evaluateJavascript("repere", null);
        insets(84, 0, 0, null);
        assertEquals("repere", ombre.getLastEvaluatedJavascript());
        // Une encoche plus haute que la barre d'etat l'emporte.
        insets(84, 0, 120, new Rect(0, 0, 60, 120));
        assertEquals(40, pont.margeHaut());
    }

    // 5. Camera

    @Test
    public void cameraCentreeEnHaut() {
        // A 60 px wide rect centred on this x counts as a centred camera. On a 1080 px wide screen
        // the first field would be 540 / 3 = 180.0.
        int milieu = activite.getResources().getDisplayMetrics().widthPixels / 2;
        insets(72, 72, 60, new Rect(milieu - 30, 0, milieu + 30, 60));
        // 10.0 and 20.0 are 30 px and 60 px at 3 px per dp.
        String camera = (milieu / 3f) + ",10.0,20.0";
        assertEquals("window.poserCamera && poserCamera('" + camera + "')",
                ombre.getLastEvaluatedJavascript());
        assertEquals(camera, pont.camera());
        // Encoche hors du milieu : plus de camera.
        insets(72, 72, 60, new Rect(0, 0, 60, 60));
        assertEquals("window.poserCamera && poserCamera('')", ombre.getLastEvaluatedJavascript());
        assertEquals("", pont.camera());
    }

    // 6. Saisie

    @Test
    public void barresAfficheesPendantLaSaisie() {
        pont.saisie(true);
        montrerBarres();
        // Even 2500 ms and a regained focus do not hide the bars while input is active.
        attendre(2500);
        activite.onWindowFocusChanged(true);
        assertFalse(barresMasquees());
        pont.saisie(false);
        // After input ends the bars hide 600 ms later, so 599 ms is one short.
        attendre(599);
        assertFalse(barresMasquees());
        attendre(1);
        assertTrue(barresMasquees());
    }

    // 7. Barres qui reviennent

    @Test
    public void barresRemasquees() {
        montrerBarres();
        // Shown bars are hidden again 2500 ms later, tested at one ms before and exactly at the
        // limit.
        attendre(2499);
        assertFalse(barresMasquees());
        attendre(1);
        assertTrue(barresMasquees());
        // Retour du focus : masquees tout de suite.
        decor.setSystemUiVisibility(0);
        activite.onWindowFocusChanged(true);
        assertTrue(barresMasquees());
    }

    // 8. Liens

    @Test
    public void lienExterieurHorsDeLApplication() {
        // A true result means the WebView does not load the URL itself. The link leaves in an
        // ACTION_VIEW intent with NEW_TASK, and the loaded page stays index.html.
        assertTrue(ombre.getWebViewClient().shouldOverrideUrlLoading(vue, "https://exemple.fr/"));
        Intent lancee = shadowOf(activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, lancee.getAction());
        assertEquals(Uri.parse("https://exemple.fr/"), lancee.getData());
        assertTrue((lancee.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("file:///android_asset/index.html", ombre.getLastLoadedUrl());
        // Un fichier de l'application reste dans le WebView.
        assertFalse(ombre.getWebViewClient().shouldOverrideUrlLoading(vue, "file:///android_asset/a.html"));
        assertNull(shadowOf(activite).getNextStartedActivity());
    }

    // 9. Retour

    @Test
    public void retourDemandeALaPage() {
        // Back is handed to the page. Its answer, returned as a JavaScript string, decides whether
        // the activity finishes.
        activite.onBackPressed();
        assertEquals("window.retourTelephone ? retourTelephone() : false",
                ombre.getLastEvaluatedJavascript());
        // A "true" from the page means it handled back itself.
        ombre.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activite.isFinishing());
        activite.onBackPressed();
        ombre.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activite.isFinishing());
    }

    // 10. Pause et reprise

    @Test
    public void pageAvertieDeLaPauseEtDeLaReprise() {
        montrerBarres();
        // Pausing tells the page and pauses the WebView. It also cancels the 2500 ms hide that
        // montrerBarres set up, so the bars stay shown.
        controleur.pause();
        assertEquals("window.quandDepart && quandDepart()", ombre.getLastEvaluatedJavascript());
        assertTrue(ombre.wasOnPauseCalled());
        // Le masquage en attente a la pause ne vient pas.
        attendre(2500);
        assertFalse(barresMasquees());
        controleur.resume();
        assertEquals("window.quandRetour && quandRetour()", ombre.getLastEvaluatedJavascript());
    }
}
