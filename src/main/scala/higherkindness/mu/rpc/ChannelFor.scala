/*
 * Names the address a client channel connects to: a host and port.
 */
package higherkindness.mu.rpc

sealed trait ChannelFor

final case class ChannelForAddress(host: String, port: Int) extends ChannelFor
