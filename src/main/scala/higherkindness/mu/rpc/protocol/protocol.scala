package higherkindness.mu.rpc.protocol

/** The request or response of a method that carries no data. */
case object Empty

/** No compression: the only compression the handlers are given. */
case object Identity
