package bouchons

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Bouchon du moteur WebView de l'appareil, que Robolectric n'a pas : FileChooserParams.parseResult
 * y est confié au moteur. Ici, une ombre Robolectric (déclarée dans robolectric.properties) qui
 * lit le résultat du sélecteur : le fichier choisi si l'activité a réussi, sinon null.
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
