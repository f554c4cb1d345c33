// Stand-in for the ZBar scanner's Java API (net.sourceforge.zbar), whose real classes need
// Android-only native libraries. Only the members that FragmentScan calls.
package net.sourceforge.zbar

/** One decoded code: its text. */
class Symbol(val data: String) {
    companion object {
        const val QRCODE = 64
    }
}
