// Stand-in for the ZBar scanner's Java API (net.sourceforge.zbar), whose real classes need
// Android-only native libraries. Only the members that FragmentScan calls.
package net.sourceforge.zbar

/** A camera frame; "Y800" is one 8-bit luminance byte per pixel, row by row. */
class Image(val width: Int, val height: Int, val format: String) {
    var data: ByteArray? = null
}
