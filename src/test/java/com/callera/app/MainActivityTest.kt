/*
 * Exercises MainActivity under Robolectric by building it and then calling its WebView client,
 * Chrome client, back dispatcher and refresh listener directly, since no real page runs. Helpers
 * supply the built activity, its WebView, a PermissionRequest that records its answer and a
 * simulated system reply to a camera prompt. Shadows let each test read what was loaded, started,
 * requested or evaluated. Cookies and shared preferences carry over between launches within one
 * test, which the update and notification tests rely on.
 */
package com.callera.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The portal address comes from the app_url resource, so the assertions follow whatever that
     * resource holds.
     */
    private val application = RuntimeEnvironment.getApplication()
    private val adresse = application.getString(R.string.app_url)

    /**
     * setup() takes the activity through create, start, post-create, resume and visible, so each
     * test starts from a shown screen.
     */
    private fun lancer() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun webView(activite: Activity) = activite.findViewById<WebView>(R.id.webview)

    /** Une demande de la page (caméra, micro…), qui retient la réponse. */
    private class Demande(private vararg val ressources: String) : PermissionRequest() {
        // Stays null until grant is called, and refusee flips on deny, so a test can tell granted,
        // denied and unanswered requests apart.
        var accordees: Array<String>? = null
        var refusee = false
        override fun getOrigin(): Uri = Uri.EMPTY
        override fun getResources() = ressources
        override fun grant(resources: Array<String>) { accordees = resources }
        override fun deny() { refusee = true }
    }

    /** Répond, comme le système, à la demande de permission CAMERA en cours. */
    private fun repondreCamera(activite: Activity, resultat: Int) {
        // Robolectric delivers runtime permission prompts as an activity started for result, so
        // replying to that intent with the permission name and a result array stands in for the
        // user's choice.
        shadowOf(activite).receiveResult(shadowOf(activite).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(CAMERA))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(resultat)))
    }

    @Test
    fun lancementChargeLePortail() {
        val webView = webView(lancer())

        assertEquals(adresse, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun miseAJourSupprimeLesCookies() {
        // The stored version code drives cookie clearing: a launch that finds the same value keeps
        // cookies, and a launch that finds a different value wipes them.
        val prefs = application.getSharedPreferences("callera_prefs", 0)
        val cookies = CookieManager.getInstance()
        lancer()
        // The first launch is expected to store version code 1.
        assertEquals(1L, prefs.getLong("derniere_version_code", -1L))

        cookies.setCookie(adresse, "session=a")
        lancer()
        assertEquals("session=a", cookies.getCookie(adresse))

        // Forcing the stored value to 0 makes the next launch see a different version, so the
        // session cookie must be gone afterwards.
        prefs.edit().putLong("derniere_version_code", 0L).commit()
        lancer()
        assertNull(cookies.getCookie(adresse))
    }

    @Test
    fun permissionNotificationsDemandeeSiNonAccordee() {
        // Without POST_NOTIFICATIONS the launch asks for it, and once the permission is granted a
        // second launch asks for nothing.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(lancer()).lastRequestedPermission.requestedPermissions)
        shadowOf(application).grantPermissions(POST_NOTIFICATIONS)
        assertNull(shadowOf(lancer()).lastRequestedPermission)
    }

    @Test
    fun liensSortentOuRestentSelonLeurHote() {
        val activite = lancer()
        shadowOf(activite).clearNextStartedActivities()
        val webView = webView(activite)
        // Builds a main-frame GET with a user gesture, so only the URL varies from one case to the
        // next.
        fun ouvrir(lien: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(lien)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Each of these links is expected to be consumed (true) and handed to the system as an
        // ACTION_VIEW intent carrying the same URI.
        for (lien in listOf("https://orangemoneysn.page.link/payer", "https://api.whatsapp.com/send", "tel:771234567")) {
            assertTrue(ouvrir(lien))
            val intent = shadowOf(activite).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(lien, intent.dataString)
        }
        // A link outside that set stays in the WebView: the call returns false and no activity is
        // started.
        assertFalse(ouvrir("https://portail.example/compte"))
        assertNull(shadowOf(activite).nextStartedActivity)

        // With activity checking on, Robolectric throws when no app resolves the intent, and the
        // test expects the client to return false in that case rather than fail.
        shadowOf(application).checkActivities(true)
        assertFalse(ouvrir("https://sugu.orange-sonatel.com/payer"))
    }

    @Test
    fun progressionDeLaPage() {
        val activite = lancer()
        val webView = webView(activite)
        val progress = activite.findViewById<ProgressBar>(R.id.progress)
        val swipe = activite.findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.isRefreshing = true

        shadowOf(webView).webViewClient.onPageFinished(webView, adresse)
        assertEquals(View.GONE, progress.visibility)
        assertFalse(swipe.isRefreshing)

        // Starting a load shows the bar again, and a Chrome progress value of 40 is copied to the
        // bar unchanged.
        shadowOf(webView).webViewClient.onPageStarted(webView, adresse, null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertEquals(40, progress.progress)
    }

    @Test
    fun cameraPourLaPage() {
        // Android ne traite qu'une demande de permission à la fois : pas de demande de notifications.
        shadowOf(application).grantPermissions(POST_NOTIFICATIONS)
        val activite = lancer()
        val chrome = shadowOf(webView(activite)).webChromeClient

        // A request without video capture is denied at once, with no prompt.
        val sansCamera = Demande(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(sansCamera)
        assertTrue(sansCamera.refusee)

        val refusee = Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(refusee)
        // Video capture without the CAMERA permission triggers a system prompt, and the page's
        // request waits for the answer.
        assertArrayEquals(arrayOf(CAMERA), shadowOf(activite).lastRequestedPermission.requestedPermissions)
        repondreCamera(activite, PERMISSION_DENIED)
        assertTrue(refusee.refusee)

        val accordee = Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(accordee)
        // On a granted answer, the request is granted exactly the resources it asked for.
        repondreCamera(activite, PERMISSION_GRANTED)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), accordee.accordees)

        // Once CAMERA is held, the request is granted immediately without any prompt.
        shadowOf(application).grantPermissions(CAMERA)
        val dejaAccordee = Demande(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(dejaAccordee)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), dejaAccordee.accordees)
    }

    @Test
    fun choixDeFichier() {
        val activite = lancer()
        val webView = webView(activite)
        val chrome = shadowOf(webView).webChromeClient
        val recus = mutableListOf<List<Uri>?>()
        // Records each callback value and maps a null array to null, so cancelled or dropped
        // choices show up in the list.
        val rappel = ValueCallback<Array<Uri>> { recus += it?.toList() }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val fichier = Uri.parse("content://photos/1")

        // Returning true means the app took the callback and launched the chooser intent built
        // from params.
        assertTrue(chrome.onShowFileChooser(webView, rappel, params))
        val choix = shadowOf(activite).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, choix.action)
        shadowOf(activite).receiveResult(choix, Activity.RESULT_OK, Intent().setData(fichier))

        chrome.onShowFileChooser(webView, rappel, params)
        shadowOf(activite).receiveResult(choix, Activity.RESULT_CANCELED, null)

        // This call arrives while the previous chooser is still pending, and the expected list
        // shows that pending callback being answered with null.
        chrome.onShowFileChooser(webView, rappel, params)
        chrome.onShowFileChooser(webView, rappel, params)
        // There are three answers for four calls because the last chooser is never answered.
        assertEquals(listOf(listOf(fichier), null, null), recus)
    }

    @Test
    fun geolocalisationRefusee() {
        var reponse: Pair<Boolean, Boolean>? = null
        shadowOf(webView(lancer())).webChromeClient.onGeolocationPermissionsShowPrompt(adresse,
            GeolocationPermissions.Callback { _, permise, retenue -> reponse = permise to retenue })
        assertEquals(false to false, reponse)
    }

    @Test
    fun tirerPourRafraichirRechargeLaPage() {
        val activite = lancer()
        val swipe = activite.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Reads the refresh listener by reflection from the private mListener field; calling it
        // stands in for a pull gesture.
        val ecouteur = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (ecouteur.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView(activite)).reloadInvocations)
    }

    @Test
    fun rotationRestaureLeWebView() {
        val controleur = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The history entry pushed on the old WebView must be the URL loaded after recreate(),
        // which shows that WebView state survives recreation.
        shadowOf(webView(controleur.get())).pushEntryToHistory("$adresse/compte")
        assertEquals("$adresse/compte", shadowOf(webView(controleur.recreate().get())).lastLoadedUrl)
    }

    @Test
    fun retourRevientDansLHistoriqueOuQuitte() {
        val activite = lancer()
        // With history available, back goes back one page and keeps the activity; without history,
        // back finishes the activity.
        shadowOf(webView(activite)).setCanGoBack(true)
        activite.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView(activite)).goBackInvocations)
        assertFalse(activite.isFinishing)

        shadowOf(webView(activite)).setCanGoBack(false)
        activite.onBackPressedDispatcher.onBackPressed()
        assertTrue(activite.isFinishing)
    }

    @Test
    fun arrierePlanVerrouilleLaSession() {
        // Pausing and then stopping should evaluate a beacon to the portal's lock path. The
        // try/catch in the expected script keeps a missing sendBeacon from raising a page error.
        val controleur = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        assertEquals("try{navigator.sendBeacon('$adresse/verrou/lock')}catch(e){}",
            shadowOf(webView(controleur.get())).lastEvaluatedJavascript)
    }
}
