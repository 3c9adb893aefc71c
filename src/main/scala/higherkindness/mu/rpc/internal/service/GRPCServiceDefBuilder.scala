/*
 * Collects method descriptors with their handlers, each pair with its own request and response
 * types, into one gRPC service definition under the given name, built inside F.
 */
package higherkindness.mu.rpc.internal.service

import scala.language.existentials
import cats.effect.Sync
import io.grpc.{MethodDescriptor, ServerCallHandler, ServerServiceDefinition}

object GRPCServiceDefBuilder {

  def build[F[_]: Sync](
      name: String,
      calls: ((MethodDescriptor[Req, Res], ServerCallHandler[Req, Res]) forSome { type Req; type Res })*
  ): F[ServerServiceDefinition] =
    Sync[F].delay {
      calls
        .foldLeft(ServerServiceDefinition.builder(name)) { case (builder, (descriptor, handler)) =>
          builder.addMethod(descriptor, handler)
        }
        .build()
    }
}
