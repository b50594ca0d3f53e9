/*
 * Checks push token registration against a local portal stub that is started before each test and
 * stopped after it, with FirebaseMessaging shadowed to return the same random token throughout a
 * run. Sessions are opened on the stub's own page through ouvrirSession. Each test then polls the
 * stub's token set or the log for up to 5 seconds until the expected state appears.
 */
package com.callera.app

import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import bouchons.PortailBouchon
import bouchons.ShadowFirebaseMessaging
import bouchons.chargerPage
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseMessaging::class], instrumentedPackages = ["com.google.firebase.messaging"])
class PushTokenRegistrarTest {

    private val contexte = RuntimeEnvironment.getApplication()
    private val adresse = contexte.getString(R.string.app_url)
    private lateinit var portail: PortailBouchon

    @Before
    fun demarrerPortail() {
        portail = PortailBouchon(adresse)
    }

    @After
    fun arreterPortail() = portail.arreter()

    /** Ouvre une session au portail et en met le cookie dans le CookieManager du WebView. */
    private fun ouvrirSession(): MutableSet<String> {
        // The stub answers with "session=<uuid>; Path=/", so cutting after "session=" and before
        // ";" gives the key of that session's token set; getValue throws if the key is absent.
        val cookie = chargerPage(adresse)
        CookieManager.getInstance().setCookie(adresse, cookie)
        return portail.jetons.getValue(cookie.substringAfter("session=").substringBefore(';'))
    }

    private fun attendre(condition: () -> Boolean) {
        // Checks every 20 ms and fails with the delay message once 5 seconds have passed.
        val fin = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < fin) { "délai dépassé" }
            Thread.sleep(20)
        }
    }

    private fun journalContient(texte: String) =
        ShadowLog.getLogsForTag("PortailPush").any { it.msg.contains(texte) }

    @Test
    fun nouveauJetonDuServiceEstEnregistre() {
        val jetons = ouvrirSession()
        Robolectric.buildService(CalleraFirebaseMessagingService::class.java).create().get()
            .onNewToken("jeton-nouveau")
        // The returned set is the stub's live set, so the new token appears in it once the request
        // lands.
        attendre { "jeton-nouveau" in jetons }
    }

    @Test
    fun finDeChargementEnregistreLeJetonActuel() {
        val jetons = ouvrirSession()
        val activite = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activite.findViewById<WebView>(R.id.webview)
        shadowOf(webView).webViewClient.onPageFinished(webView, adresse)
        shadowOf(Looper.getMainLooper()).idle()
        val jeton = FirebaseMessaging.getInstance().token.result
        attendre { jeton in jetons }
    }

    @Test
    fun desenregistrerRetireLeJeton() {
        val jetons = ouvrirSession()
        // Seeded directly so that unregistering has a token to remove and the stub answers 200
        // rather than 404.
        jetons += "jeton-ancien"
        PushTokenRegistrar.desenregistrer(contexte, "jeton-ancien")
        attendre { jetons.isEmpty() }
        // drop(1) skips the GET / made by chargerPage.
        assertEquals(listOf("POST /push/desenregistrer -> 200"), portail.appels.drop(1))
    }

    @Test
    fun sansSessionRienNestEnvoye() {
        PushTokenRegistrar.enregistrer(contexte, "jeton")
        attendre { journalContient("pas de session active") }
        // With no session cookie set in this test, the stub must record no call at all, not even a
        // 401.
        assertTrue(portail.appels.isEmpty())
    }

    @Test
    fun jetonAvecGuillemetEtBarreArriveIntact() {
        val jetons = ouvrirSession()
        PushTokenRegistrar.enregistrer(contexte, "a\"b\\c")
        // Set equality shows that the quote and the backslash arrived unchanged and that nothing
        // else was stored.
        attendre { jetons == setOf("a\"b\\c") }
    }

    @Test
    fun reponseNon200EstSignalee() {
        // A session id the stub never issued makes it answer 401, and that status is expected in
        // the log.
        CookieManager.getInstance().setCookie(adresse, "session=inconnue")
        PushTokenRegistrar.enregistrer(contexte, "jeton")
        attendre { journalContient("reponse serveur inattendue : HTTP 401") }
    }
}
