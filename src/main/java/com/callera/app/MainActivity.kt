package com.callera.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * MainActivity — héberge un WebView plein écran qui charge l'URL de l'application.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar

    // Callback pour la sélection de fichiers (<input type="file">)
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    // Handler des requêtes caméra WebRTC en attente de la permission Android.
    private var pendingCameraRequest: PermissionRequest? = null

    private val cameraPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val req = pendingCameraRequest
        pendingCameraRequest = null
        if (req != null) {
            if (granted) req.grant(req.resources) else req.deny()
        }
    }

    // Launcher Android 13+ pour demander la permission notifications.
    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = fileCallback
        fileCallback = null
        if (cb != null) {
            cb.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
        }
    }

    /* ---------- Cycle de vie ---------- */

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true            // localStorage → login persistant
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.allowFileAccess = true
        s.javaScriptCanOpenWindowsAutomatically = true

        // Cookies de session — indispensable pour rester connecte.
        val cookieMgr = CookieManager.getInstance()
        cookieMgr.setAcceptCookie(true)
        cookieMgr.setAcceptThirdPartyCookies(webView, true)

        // Si la version de l'app vient de changer, on force une reconnexion
        // en supprimant les cookies de session.
        forcerReconnexionSiMiseAJour()

        // --- Notifications push (Android 13+) ---
        // Demande la permission native d'afficher les notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // Préchauffage des liens de paiement Orange Money : vérification de la
        // résolution des intents d'app externes.
        prechaufferLiensExternes()

        // --- Comportement du WebView ---
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                val host = request.url.host ?: ""

                // Liens ouverts directement dans l'app externe correspondante
                val isLienAppExterne = host.contains("orangemoneysn.page.link") || host.contains("sugu.orange-sonatel.com") || host.contains("whatsapp.com")
                if (isLienAppExterne) {
                    return try { startActivity(Intent(Intent.ACTION_VIEW, request.url)); true }
                    catch (_: Exception) { false }
                }

                // Le reste : HTTP(S) autorise → WebView, sinon → apps externes
                val isHostAutorise =
                    host == "portail.example" || host.endsWith(".portail.example") ||
                    host == "" || host.endsWith("")

                if ((url.startsWith("http://") || url.startsWith("https://")) && isHostAutorise) {
                    return false
                }
                return try {
                    val uri = if (url.startsWith("http")) request.url else Uri.parse(url)
                    startActivity(Intent(Intent.ACTION_VIEW, uri)); true
                } catch (_: Exception) { false }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progress.visibility = View.GONE
                swipe.isRefreshing = false

                // Enregistre automatiquement le jeton FCM au backend des le
                // chargement de la page. Ainsi, meme si l'utilisateur etait
                // deja connecte a l'app, il recoit des push sans avoir a se
                // deconnecter/reconnecter.
                PushTokenRegistrar.enregistrerJetonActuel(this@MainActivity)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Si la page demande la caméra, on demande d'abord la
                // permission Android puis on accorde. Sinon on refuse.
                runOnUiThread {
                    if (request.resources.any { it == PermissionRequest.RESOURCE_VIDEO_CAPTURE }) {
                        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED) {
                            request.grant(request.resources)
                        } else {
                            pendingCameraRequest = request
                            cameraPermLauncher.launch(Manifest.permission.CAMERA)
                        }
                    } else {
                        request.deny()
                    }
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
            }

            // Nécessaire pour <input type="file">
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                return try {
                    fileChooserLauncher.launch(fileChooserParams?.createIntent())
                    true
                } catch (e: Exception) {
                    fileCallback = null
                    false
                }
            }

            // on n'utilise pas la géolocalisation — refuser proprement évite les popups surprises
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: android.webkit.GeolocationPermissions.Callback?
            ) {
                callback?.invoke(origin, false, false)
            }
        }

        // tirer pour rafraîchir
        swipe.setOnRefreshListener { webView.reload() }

        // --- Charger la page ---
        if (savedInstanceState == null) {
            webView.loadUrl(getString(R.string.app_url))
        } else {
            webView.restoreState(savedInstanceState)
        }

        // Intercepter le bouton Retour : page précédente, puis quitter l'app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    /** Sauvegarder l'état du WebView (rotation d'écran, etc.) */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /** Persister les cookies quand l'app passe en arrière-plan. */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
    }

    /** Verrouille la session dès la mise en arrière-plan de l'application. */
    override fun onStop() {
        super.onStop()
        try {
            val base = getString(R.string.app_url).trimEnd('/')
            val url = "$base/verrou/lock"
            webView.evaluateJavascript(
                "try{navigator.sendBeacon('$url')}catch(e){}", null
            )
        } catch (_: Exception) {
            // Silencieux.
        }
    }

    /* ------------------------------------------------------------------
     * Helpers internes.
     * ------------------------------------------------------------------ */

    /**
     * Compare le versionCode courant à celui stocké, et supprime tous
     * les cookies si la version a changé (= première ouverture après
     * une mise à jour). Cela force l'utilisateur à se reconnecter une fois.
     */
    private fun forcerReconnexionSiMiseAJour() {
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            val courant = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION") info.versionCode.toLong()
            }

            val prefs = getSharedPreferences("callera_prefs", MODE_PRIVATE)
            val precedent = prefs.getLong("derniere_version_code", -1L)
            if (precedent != -1L && precedent != courant) {
                // Mise à jour détectée : on supprime tous les cookies.
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            }
            prefs.edit().putLong("derniere_version_code", courant).apply()
        } catch (_: Exception) {
            // Silencieux — au pire les cookies d'origine seront conservés.
        }
    }

    /**
     * Préchauffe les liens de paiement Orange Money en résolvant, en
     * arrière-plan, l'intent de chaque lien.
     *
     * Best-effort : toute erreur est ignorée silencieusement.
     */
    private fun prechaufferLiensExternes() {
        Thread {
            try {
                val cibles = listOf(
                    "https://orangemoneysn.page.link/",
                    "https://sugu.orange-sonatel.com/",
                )
                for (url in cibles) {
                    // Vérifie qu'une app peut résoudre le lien.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    packageManager.queryIntentActivities(intent, 0)
                }
            } catch (_: Exception) { /* silencieux */ }
        }.start()
    }
}
