/*
 * Runs a unary gRPC call as an F effect, optionally first turning a context value into headers
 * attached to that one call.
 */
package higherkindness.mu.rpc.internal.client

import cats.data.Kleisli
import cats.effect.Async
import io.grpc.{CallOptions, Channel, ClientInterceptors, MethodDescriptor}
import io.grpc.stub.{ClientCalls, MetadataUtils, StreamObserver}
import higherkindness.mu.rpc.internal.context.ClientContext

object calls {

  def unary[F[_], Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions
  )(implicit F: Async[F]): F[Res] =
    // The callback gets the response from onNext or the error from onError; onCompleted needs no
    // action because the response has already arrived.
    F.async_ { cb =>
      ClientCalls.asyncUnaryCall(
        channel.newCall(descriptor, options),
        request,
        new StreamObserver[Res] {
          def onNext(response: Res): Unit = cb(Right(response))
          def onError(error: Throwable): Unit = cb(Left(error))
          def onCompleted(): Unit = ()
        }
      )
    }

  def contextUnary[F[_]: Async, C, Req, Res](
      request: Req,
      descriptor: MethodDescriptor[Req, Res],
      channel: Channel,
      options: CallOptions
  )(implicit clientContext: ClientContext[F, C]): Kleisli[F, C, Res] =
    Kleisli { context =>
      // The header resource stays open until the call finishes and is released afterwards, whether
      // the call succeeds or fails.
      clientContext(descriptor, context).use { headers =>
        val withHeaders = ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers))
        unary(request, descriptor, withHeaders, options)
      }
    }
}
