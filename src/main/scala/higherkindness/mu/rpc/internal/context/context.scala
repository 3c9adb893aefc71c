package higherkindness.mu.rpc.internal.context

import cats.effect.Resource
import io.grpc.{Metadata, MethodDescriptor}

/** Turns the Context that a client call is run with into the headers sent with that call. */
trait ClientContext[F[_], C] {
  def apply(descriptor: MethodDescriptor[_, _], context: C): Resource[F, Metadata]
}

/** Builds the Context of one server call from the headers that came with it. */
trait ServerContext[F[_], C] {
  def apply(descriptor: MethodDescriptor[_, _], headers: Metadata): Resource[F, C]
}
