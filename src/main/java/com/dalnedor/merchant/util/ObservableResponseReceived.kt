package com.dalnedor.merchant.util

import java.util.Observable

/**
 * Tells the observing fragments that the web service answered, with the text to show, if any.
 */
class ObservableResponseReceived : Observable() {
    fun responseReceived(data: Any?) {
        setChanged()
        notifyObservers(data)
    }
}
