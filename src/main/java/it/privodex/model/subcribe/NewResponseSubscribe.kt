package it.privodex.model.subcribe

/**
 * The push-subscribe service answers the recipient in SubscribeModel's shape.
 */
typealias NewResponseSubscribe = SubscribeModel
