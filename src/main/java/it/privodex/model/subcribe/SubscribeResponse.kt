/*
 * Holds a single token string, which is empty by default.
 */
package it.privodex.model.subcribe

class SubscribeResponse(
    var token: String = ""
)
