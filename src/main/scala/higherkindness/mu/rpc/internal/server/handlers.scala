/*
 * Adapts an F-returning function to a gRPC unary ServerCallHandler. unary ignores the call's
 * headers, while contextUnary builds a context from them with ServerContext and runs the Kleisli
 * in it; both go through handler.
 */
package higherkindness.mu.rpc.internal.server

import cats.data.Kleisli
import cats.effect.Async
import cats.effect.std.Dispatcher
import cats.syntax.all._
import io.grpc.{Metadata, MethodDescriptor, ServerCallHandler}
import io.grpc.stub.ServerCalls
import higherkindness.mu.rpc.internal.context.ServerContext
import higherkindness.mu.rpc.protocol.Identity

object handlers {

  // Identity is gRPC's default, so the compression needs no setting on the call.
  def unary[F[_]: Async, Req, Res](
      f: Req => F[Res],
      compression: Identity.type,
      disp: Dispatcher[F]
  ): ServerCallHandler[Req, Res] =
    handler[F, Req, Res]((request, _) => f(request), disp)

  def contextUnary[F[_]: Async, C, Req, Res](
      f: Req => Kleisli[F, C, Res],
      descriptor: MethodDescriptor[Req, Res],
      compression: Identity.type,
      disp: Dispatcher[F]
  )(implicit serverContext: ServerContext[F, C]): ServerCallHandler[Req, Res] =
    // The context resource is held while the call's effect runs and is released when it ends.
    handler[F, Req, Res]((request, headers) => serverContext(descriptor, headers).use(f(request).run), disp)

  private def handler[F[_]: Async, Req, Res](
      run: (Req, Metadata) => F[Res],
      disp: Dispatcher[F]
  ): ServerCallHandler[Req, Res] =
    (call, headers) =>
      ServerCalls
        .asyncUnaryCall[Req, Res] { (request, observer) =>
          // unsafeRunAndForget keeps the gRPC thread from blocking; attempt turns a failure into
          // onError, so a raised exception reaches the client as an error status.
          disp.unsafeRunAndForget(run(request, headers).attempt.map {
            case Right(response) => observer.onNext(response); observer.onCompleted()
            case Left(error)     => observer.onError(error)
          })
        }
        .startCall(call, headers)
}
