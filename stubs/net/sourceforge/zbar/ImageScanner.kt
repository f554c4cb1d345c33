// Stand-in for the ZBar scanner's Java API (net.sourceforge.zbar), whose real classes need
// Android-only native libraries. Only the members that FragmentScan calls. The decoding is handed
// to ZXing (com.google.zxing:core), which reads QR codes only; the density settings are kept for
// the API's sake and do not change how ZXing scans.
package net.sourceforge.zbar

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class ImageScanner {
    // Symbologies enabled by setConfig(symbology, Config.ENABLE, 1); symbology 0 means all of them
    private var allEnabled = true
    private val enabled = HashSet<Int>()

    var results: SymbolSet = SymbolSet(emptyList())
        private set

    fun setConfig(symbology: Int, config: Int, value: Int) {
        if (config != Config.ENABLE) return
        if (symbology == 0) {
            allEnabled = value != 0
            enabled.clear()
        } else if (value != 0) {
            enabled.add(symbology)
        } else {
            enabled.remove(symbology)
        }
    }

    /**
     * Looks for a QR code in a Y800 image.
     *
     * @return the number of codes found; they are then in results
     */
    fun scanImage(image: Image): Int {
        results = SymbolSet(emptyList())
        val data = image.data ?: return 0
        if (!allEnabled && Symbol.QRCODE !in enabled) return 0
        val source = PlanarYUVLuminanceSource(data, image.width, image.height, 0, 0, image.width, image.height, false)
        try {
            val result = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))
            results = SymbolSet(listOf(Symbol(result.text)))
        } catch (e: ReaderException) {
            return 0
        }
        return results.size
    }
}
