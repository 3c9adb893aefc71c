/*
 * Turns a target address and a list of options into a gRPC ManagedChannel, either suspended in F
 * or run at once through a Dispatcher.
 */
package higherkindness.mu.rpc.channel

import cats.effect.Sync
import cats.effect.std.Dispatcher
import io.grpc.{ManagedChannel, ManagedChannelBuilder}
import higherkindness.mu.rpc.{ChannelFor, ChannelForAddress}

sealed trait ManagedChannelConfig

final case class UsePlaintext() extends ManagedChannelConfig

class ManagedChannelInterpreter[F[_]](
    channelFor: ChannelFor,
    channelConfigList: List[ManagedChannelConfig]
)(implicit F: Sync[F]) {

  def build: F[ManagedChannel] = F.delay {
    val builder = channelFor match {
      case ChannelForAddress(host, port) => ManagedChannelBuilder.forAddress(host, port)
    }
    // Options are applied in list order; UsePlaintext turns off TLS, which a server without
    // transport security needs.
    channelConfigList.foreach { case UsePlaintext() => builder.usePlaintext() }
    builder.build()
  }

  def unsafeBuild(disp: Dispatcher[F]): ManagedChannel = disp.unsafeRunSync(build)
}
