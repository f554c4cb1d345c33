// Stand-in for the ZBar scanner's Java API (net.sourceforge.zbar), whose real classes need
// Android-only native libraries. Only the members that FragmentScan calls.
package net.sourceforge.zbar

object Config {
    const val ENABLE = 0
    const val X_DENSITY = 256
    const val Y_DENSITY = 257
}
