/*
 * Checks that an EditorInfo filled through the helper reflects a later change made to the MIME
 * array passed to it.
 */
package androidx.tracing

import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiModelOutlineTest {

    @Test
    fun typesMimeGardesSansCopie() {
        val info = EditorInfo()
        val types = arrayOf("image/png")
        `Trace$$ExternalSyntheticApiModelOutline0`.m(info, types)
        // If the array had been copied, contentMimeTypes would still read image/png here.
        types[0] = "image/gif"
        assertArrayEquals(arrayOf("image/gif"), info.contentMimeTypes)
    }
}
