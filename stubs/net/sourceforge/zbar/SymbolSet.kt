// Stand-in for the ZBar scanner's Java API (net.sourceforge.zbar), whose real classes need
// Android-only native libraries. Only the members that FragmentScan calls.
package net.sourceforge.zbar

/** The codes found by the last ImageScanner.scanImage. */
class SymbolSet(private val symbols: List<Symbol>) : AbstractCollection<Symbol>() {
    override val size: Int
        get() = symbols.size

    override fun iterator(): Iterator<Symbol> = symbols.iterator()
}
