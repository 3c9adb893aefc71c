/*
 * Defines a unary gRPC health-check service as a tagless-final trait with five operations, plus
 * everything needed to serve it and call it. Each operation gets a UNARY MethodDescriptor
 * marshalled through the pbdirect encoders. It is built once and cached in a `_methodDescriptor`
 * val, and both sides share it. The server binders pair each descriptor with a handler that runs
 * the algebra through a Dispatcher, while the client classes send each call over a Channel using
 * the same descriptor. Context variants thread a per-call value through Kleisli, and tracing
 * variants fix that value to a natchez Span; Resource constructors shut the channel down on
 * release, while the unsafe ones leave its lifetime to the caller.
 */
package higherkindness.mu.rpc.healthcheck
package unary

import cats.data.Kleisli
import cats.effect.{Async, Resource}
import cats.effect.std.Dispatcher
import io.grpc.{CallOptions, Channel, ManagedChannel, MethodDescriptor, ServerServiceDefinition}
import io.grpc.stub.AbstractStub
import higherkindness.mu.rpc.ChannelFor
import higherkindness.mu.rpc.channel.{ManagedChannelConfig, ManagedChannelInterpreter, UsePlaintext}
import higherkindness.mu.rpc.internal.server.handlers
import higherkindness.mu.rpc.internal.service.GRPCServiceDefBuilder
import higherkindness.mu.rpc.internal.context.{ClientContext, ServerContext}
import higherkindness.mu.rpc.internal.client.calls
import higherkindness.mu.rpc.internal.encoders.pbd._
import higherkindness.mu.rpc.internal.tracing.implicits._
import higherkindness.mu.rpc.healthcheck.unary.handler.{HealthCheck, HealthStatus, ServerStatus}
import higherkindness.mu.rpc.protocol.Empty
import natchez.EntryPoint

import higherkindness.mu.rpc.protocol.Identity

object serviceUnary {

  /**
   * The operations of the service, abstract over the effect F. Servers supply an implementation,
   * and `Client`/`ContextClient` implement it too by forwarding each method as a remote call, so
   * callers can use either interchangeably.
   */
  trait HealthCheckServiceUnary[F[_]] {
    def setStatus(newStatus: handler.HealthStatus): F[Unit]

    def check(service: handler.HealthCheck): F[handler.ServerStatus]

    def clearStatus(service: handler.HealthCheck): F[Unit]

    def checkAll(empty: Empty.type): F[handler.AllStatus]

    def cleanAll(empty: Empty.type): F[Unit]
  }

  object HealthCheckServiceUnary {
    // Method descriptors, marshalled with pbdirect
    object setStatusMethodDescriptor {
      /**
       * The request and response marshallers are found implicitly, here from the pbdirect import.
       * `generateFullMethodName` joins service and method with a slash, giving
       * "HealthCheckServiceUnary/setStatus"; server and client must build the same name or calls
       * fail to route.
       */
      def methodDescriptor(implicit
          ReqM: MethodDescriptor.Marshaller[HealthStatus],
          RespM: MethodDescriptor.Marshaller[Unit]
      ): MethodDescriptor[HealthStatus, Unit] =
        MethodDescriptor
          .newBuilder(ReqM, RespM)
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(
            MethodDescriptor.generateFullMethodName("HealthCheckServiceUnary", "setStatus")
          )
          .build()

      /**
       * Evaluated once, when the enclosing object is first touched, so every handler and client
       * call reuses this single descriptor instead of rebuilding marshallers per request.
       */
      val _methodDescriptor: MethodDescriptor[HealthStatus, Unit] = methodDescriptor
    }

    object checkMethodDescriptor {
      /**
       * Same pattern as setStatus, carrying HealthCheck in and ServerStatus out under the method
       * name "check".
       */
      def methodDescriptor(implicit
          ReqM: MethodDescriptor.Marshaller[HealthCheck],
          RespM: MethodDescriptor.Marshaller[ServerStatus]
      ): MethodDescriptor[HealthCheck, ServerStatus] =
        MethodDescriptor
          .newBuilder(ReqM, RespM)
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(
            MethodDescriptor.generateFullMethodName("HealthCheckServiceUnary", "check")
          )
          .build()

      val _methodDescriptor: MethodDescriptor[HealthCheck, ServerStatus] = methodDescriptor
    }

    object clearStatusMethodDescriptor {
      /**
       * Same pattern, with HealthCheck in and Unit out under the method name "clearStatus".
       */
      def methodDescriptor(implicit
          ReqM: MethodDescriptor.Marshaller[HealthCheck],
          RespM: MethodDescriptor.Marshaller[Unit]
      ): MethodDescriptor[HealthCheck, Unit] =
        MethodDescriptor
          .newBuilder(ReqM, RespM)
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(
            MethodDescriptor.generateFullMethodName("HealthCheckServiceUnary", "clearStatus")
          )
          .build()

      val _methodDescriptor: MethodDescriptor[HealthCheck, Unit] = methodDescriptor
    }

    object checkAllMethodDescriptor {
      /**
       * Takes the Empty singleton as request, since checkAll needs no input, and returns
       * AllStatus.
       */
      def methodDescriptor(implicit
          ReqM: MethodDescriptor.Marshaller[Empty.type],
          RespM: MethodDescriptor.Marshaller[handler.AllStatus]
      ): MethodDescriptor[Empty.type, handler.AllStatus] =
        MethodDescriptor
          .newBuilder(ReqM, RespM)
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(
            MethodDescriptor.generateFullMethodName("HealthCheckServiceUnary", "checkAll")
          )
          .build()

      val _methodDescriptor: MethodDescriptor[Empty.type, handler.AllStatus] = methodDescriptor
    }

    object cleanAllMethodDescriptor {
      /**
       * Same as checkAll's request side, but with a Unit response, under the method name
       * "cleanAll".
       */
      def methodDescriptor(implicit
          ReqM: MethodDescriptor.Marshaller[Empty.type],
          RespM: MethodDescriptor.Marshaller[Unit]
      ): MethodDescriptor[Empty.type, Unit] =
        MethodDescriptor
          .newBuilder(ReqM, RespM)
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(
            MethodDescriptor.generateFullMethodName("HealthCheckServiceUnary", "cleanAll")
          )
          .build()

      val _methodDescriptor: MethodDescriptor[Empty.type, Unit] = methodDescriptor
    }

    //Server
    def bindService[F[_]](implicit
        CE: Async[F],
        algebra: HealthCheckServiceUnary[F]
    ): Resource[F, ServerServiceDefinition] =
      // The Dispatcher lives exactly as long as the returned Resource. The handlers use it to run
      // F effects from gRPC's non-effectful callbacks, so the definition must not be served after
      // the Resource is released.
      Dispatcher[F].evalMap { disp =>
        // The service name given here has to equal the one used in every descriptor's full method
        // name, otherwise the registry rejects or misroutes the methods. Each handler just
        // delegates to the matching algebra method.
        GRPCServiceDefBuilder.build[F](
          "HealthCheckServiceUnary",
          setStatusMethodDescriptor._methodDescriptor -> handlers.unary[F, HealthStatus, Unit](
            algebra.setStatus,
            Identity,
            disp
          ),
          checkMethodDescriptor._methodDescriptor -> handlers.unary[F, HealthCheck, ServerStatus](
            algebra.check,
            Identity,
            disp
          ),
          clearStatusMethodDescriptor._methodDescriptor -> handlers.unary[F, HealthCheck, Unit](
            algebra.clearStatus,
            Identity,
            disp
          ),
          checkAllMethodDescriptor._methodDescriptor -> handlers
            .unary[F, Empty.type, handler.AllStatus](algebra.checkAll, Identity, disp),
          cleanAllMethodDescriptor._methodDescriptor -> handlers.unary[F, Empty.type, Unit](
            algebra.cleanAll,
            Identity,
            disp
          )
        )
      }

    /**
     * Like `bindService`, but each method of the algebra needs a Context. `handlers.contextUnary`
     * also receives the method's descriptor and uses the implicit ServerContext to produce that
     * Context per call before running the Kleisli.
     */
    def bindContextService[F[_], Context](implicit
        CE: Async[F],
        serverContext: ServerContext[F, Context],
        algebra: HealthCheckServiceUnary[Kleisli[F, Context, *]]
    ): Resource[F, ServerServiceDefinition] =
      Dispatcher[F].evalMap { disp =>
        GRPCServiceDefBuilder.build[F](
          "HealthCheckServiceUnary",
          setStatusMethodDescriptor._methodDescriptor -> handlers
            .contextUnary[F, Context, HealthStatus, Unit](
              algebra.setStatus,
              setStatusMethodDescriptor._methodDescriptor,
              Identity,
              disp
            ),
          checkMethodDescriptor._methodDescriptor -> handlers
            .contextUnary[F, Context, HealthCheck, ServerStatus](
              algebra.check,
              checkMethodDescriptor._methodDescriptor,
              Identity,
              disp
            ),
          clearStatusMethodDescriptor._methodDescriptor -> handlers
            .contextUnary[F, Context, HealthCheck, Unit](
              algebra.clearStatus,
              clearStatusMethodDescriptor._methodDescriptor,
              Identity,
              disp
            ),
          checkAllMethodDescriptor._methodDescriptor -> handlers
            .contextUnary[F, Context, Empty.type, handler.AllStatus](
              algebra.checkAll,
              checkAllMethodDescriptor._methodDescriptor,
              Identity,
              disp
            ),
          cleanAllMethodDescriptor._methodDescriptor -> handlers
            .contextUnary[F, Context, Empty.type, Unit](
              algebra.cleanAll,
              cleanAllMethodDescriptor._methodDescriptor,
              Identity,
              disp
            )
        )
      }

    /**
     * Tracing is the context case with Context fixed to natchez.Span[F].
     */
    def bindTracingService[F[_]](
        entrypoint: EntryPoint[F]
    )(implicit
        CE: Async[F],
        algebra: HealthCheckServiceUnary[Kleisli[F, natchez.Span[F], *]]
    ): Resource[F, ServerServiceDefinition] = {
      // Derives the ServerContext from the entry point via the tracing implicits, so each incoming
      // call gets its own Span; then reuses the generic context binding unchanged.
      implicit val SC: ServerContext[F, natchez.Span[F]] = serverContext(entrypoint)
      bindContextService[F, natchez.Span[F]]
    }

    //Client
    class Client[F[_], Context](
        channel: Channel,
        options: CallOptions = CallOptions.DEFAULT
    )(implicit val CE: Async[F])
        extends AbstractStub[Client[F, Context]](channel, options)
        with HealthCheckServiceUnary[F] {

      /**
       * AbstractStub calls `build` to make copies whenever options change (for example a
       * deadline). Returning a new Client keeps the copy usable as the same algebra, and the
       * implicit Async carries over from scope.
       */
      override def build(channel: Channel, options: CallOptions): Client[F, Context] =
        new Client(channel, options)

      /**
       * Every method sends the constructor's channel and options, so options configured on a
       * copied stub apply to its calls. Failures surface in F as raised errors from `calls.unary`.
       */
      override def setStatus(input: HealthStatus): F[Unit] =
        calls.unary[F, HealthStatus, Unit](input, setStatusMethodDescriptor._methodDescriptor, channel, options)

      override def check(input: HealthCheck): F[ServerStatus] =
        calls.unary[F, HealthCheck, ServerStatus](input, checkMethodDescriptor._methodDescriptor, channel, options)

      override def clearStatus(input: HealthCheck): F[Unit] =
        calls.unary[F, HealthCheck, Unit](input, clearStatusMethodDescriptor._methodDescriptor, channel, options)

      /**
       * Callers pass the Empty singleton, matching the descriptor's request type.
       */
      override def checkAll(input: Empty.type): F[handler.AllStatus] =
        calls.unary[F, Empty.type, handler.AllStatus](input, checkAllMethodDescriptor._methodDescriptor, channel, options)

      override def cleanAll(input: Empty.type): F[Unit] =
        calls.unary[F, Empty.type, Unit](input, cleanAllMethodDescriptor._methodDescriptor, channel, options)
    }

    /**
     * The channel is acquired first and released last. On release `shutdown` lets in-flight calls
     * finish rather than cancelling them. The Client itself has a no-op finalizer, so all cleanup
     * belongs to the channel.
     */
    def client[F[_]](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): Resource[F, HealthCheckServiceUnary[F]] =
      Resource
        .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
          Async[F].void(Async[F].delay(channel.shutdown()))
        )
        .flatMap { ch =>
          Resource.make[F, HealthCheckServiceUnary[F]](Async[F].delay(new Client(ch, options)))(_ =>
            Async[F].unit
          )
        }

    /**
     * The caller provides an F that creates the channel; this Resource takes ownership and shuts
     * the channel down on release, whatever created it.
     */
    def clientFromChannel[F[_]](
        channel: F[ManagedChannel],
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): Resource[F, HealthCheckServiceUnary[F]] =
      Resource.make(channel)(ch => Async[F].void(Async[F].delay(ch.shutdown()))).evalMap { ch =>
        Async[F].delay(new Client(ch, options))
      }

    /**
     * Builds the channel eagerly through the given Dispatcher, outside any Resource. Nothing here
     * ever shuts it down, so the caller must keep the Dispatcher alive and close the channel
     * themselves.
     */
    def unsafeClient[F[_]](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        disp: Dispatcher[F],
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): HealthCheckServiceUnary[F] = {
      val managedChannel =
        new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
      new Client(managedChannel, options)
    }

    /**
     * Wraps an existing channel with no lifecycle handling; its owner stays responsible for
     * closing it.
     */
    def unsafeClientFromChannel[F[_]](
        channel: Channel,
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): HealthCheckServiceUnary[F] = new Client(channel, options)

    /**
     * Context-aware counterpart of Client. Each method returns a Kleisli, so no request is sent
     * until a Context value is supplied; the implicit ClientContext decides how that value shapes
     * the call.
     */
    class ContextClient[F[_], Context](
        channel: Channel,
        options: CallOptions = CallOptions.DEFAULT
    )(implicit
        val CE: Async[F],
        val clientContext: ClientContext[F, Context]
    ) extends AbstractStub[ContextClient[F, Context]](channel, options)
        with HealthCheckServiceUnary[Kleisli[F, Context, *]] {

      /**
       * Same role as Client.build; the implicit ClientContext is picked up again from the class's
       * own vals.
       */
      override def build(channel: Channel, options: CallOptions): ContextClient[F, Context] =
        new ContextClient(channel, options)

      /**
       * `calls.contextUnary` yields a function of Context. Running it with, say, a particular Span
       * sends one request carrying whatever the ClientContext derives from that value.
       */
      override def setStatus(input: HealthStatus): Kleisli[F, Context, Unit] =
        calls
          .contextUnary[F, Context, HealthStatus, Unit](
            input,
            setStatusMethodDescriptor._methodDescriptor,
            channel,
            options
          )

      override def check(input: HealthCheck): Kleisli[F, Context, ServerStatus] =
        calls
          .contextUnary[F, Context, HealthCheck, ServerStatus](
            input,
            checkMethodDescriptor._methodDescriptor,
            channel,
            options
          )

      /**
       * Like the other methods, this one only builds the Kleisli; running it twice sends two
       * independent requests.
       */
      override def clearStatus(input: HealthCheck): Kleisli[F, Context, Unit] =
        calls
          .contextUnary[F, Context, HealthCheck, Unit](
            input,
            clearStatusMethodDescriptor._methodDescriptor,
            channel,
            options
          )

      override def checkAll(input: Empty.type): Kleisli[F, Context, handler.AllStatus] =
        calls
          .contextUnary[F, Context, Empty.type, handler.AllStatus](
            input,
            checkAllMethodDescriptor._methodDescriptor,
            channel,
            options
          )

      /**
       * The Empty request is fixed by the descriptor, so callers always pass the singleton.
       */
      override def cleanAll(input: Empty.type): Kleisli[F, Context, Unit] =
        calls
          .contextUnary[F, Context, Empty.type, Unit](input, cleanAllMethodDescriptor._methodDescriptor, channel, options)
    }

    /**
     * Same resource ordering as `client`: channel shutdown runs after the ContextClient's no-op
     * release.
     */
    def contextClient[F[_], Context](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        options: CallOptions = CallOptions.DEFAULT
    )(implicit
        CE: Async[F],
        clientContext: ClientContext[F, Context]
    ): Resource[F, HealthCheckServiceUnary[Kleisli[F, Context, *]]] =
      Resource
        .make(new ManagedChannelInterpreter[F](channelFor, channelConfigList).build)(channel =>
          Async[F].void(Async[F].delay(channel.shutdown()))
        )
        .flatMap { ch =>
          Resource
            .make[F, HealthCheckServiceUnary[Kleisli[F, Context, *]]](
              Async[F].delay(new ContextClient[F, Context](ch, options))
            )(_ => Async[F].unit)
        }

    /**
     * Caller-supplied channel effect, owned and shut down by this Resource. Unlike
     * `clientFromChannel`, this wraps construction in `Resource.make` with a no-op finalizer,
     * which releases the same way.
     */
    def contextClientFromChannel[F[_], Context](
        channel: F[ManagedChannel],
        options: CallOptions = CallOptions.DEFAULT
    )(implicit
        CE: Async[F],
        clientContext: ClientContext[F, Context]
    ): Resource[F, HealthCheckServiceUnary[Kleisli[F, Context, *]]] =
      Resource
        .make(channel)(ch => Async[F].void(Async[F].delay(ch.shutdown())))
        .flatMap { ch =>
          Resource
            .make[F, HealthCheckServiceUnary[Kleisli[F, Context, *]]](
              Async[F].delay(new ContextClient[F, Context](ch, options))
            )(_ => Async[F].unit)
        }

    /**
     * The channel is built via the Dispatcher with no finalizer, so closing it is the caller's
     * job.
     */
    def unsafeContextClient[F[_], Context](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        disp: Dispatcher[F],
        options: CallOptions = CallOptions.DEFAULT
    )(implicit
        CE: Async[F],
        clientContext: ClientContext[F, Context]
    ): HealthCheckServiceUnary[Kleisli[F, Context, *]] = {
      val managedChannel =
        new ManagedChannelInterpreter[F](channelFor, channelConfigList).unsafeBuild(disp)
      new ContextClient[F, Context](managedChannel, options)
    }

    /**
     * Plain wrapper around an existing channel; no ownership is taken.
     */
    def unsafeContextClientFromChannel[F[_], Context](
        channel: Channel,
        options: CallOptions = CallOptions.DEFAULT
    )(implicit
        CE: Async[F],
        clientContext: ClientContext[F, Context]
    ): HealthCheckServiceUnary[Kleisli[F, Context, *]] =
      new ContextClient[F, Context](channel, options)

    /**
     * Tracing clients are context clients whose Context is natchez.Span[F].
     */
    def tracingClient[F[_]](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): Resource[F, HealthCheckServiceUnary[Kleisli[F, natchez.Span[F], *]]] = {
      // This ClientContext comes from the tracing implicits and shapes each outgoing call from the
      // Span it is given, before delegating to `contextClient`.
      implicit val CC: ClientContext[F, natchez.Span[F]] = clientContext[F]
      contextClient[F, natchez.Span[F]](channelFor, channelConfigList, options)
    }

    def tracingClientFromChannel[F[_]](
        channel: F[ManagedChannel],
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): Resource[F, HealthCheckServiceUnary[Kleisli[F, natchez.Span[F], *]]] = {
      // Same derivation, with channel ownership handled as in `contextClientFromChannel`.
      implicit val CC: ClientContext[F, natchez.Span[F]] = clientContext[F]
      contextClientFromChannel[F, natchez.Span[F]](channel, options)
    }

    def unsafeTracingClient[F[_]](
        channelFor: ChannelFor,
        channelConfigList: List[ManagedChannelConfig] = List(UsePlaintext()),
        disp: Dispatcher[F],
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): HealthCheckServiceUnary[Kleisli[F, natchez.Span[F], *]] = {
      // Unsafe variant: the Dispatcher and channel lifetime remain the caller's responsibility.
      implicit val CC: ClientContext[F, natchez.Span[F]] = clientContext[F]
      unsafeContextClient[F, natchez.Span[F]](channelFor, channelConfigList, disp, options)
    }

    def unsafeTracingClientFromChannel[F[_]](
        channel: Channel,
        options: CallOptions = CallOptions.DEFAULT
    )(implicit CE: Async[F]): HealthCheckServiceUnary[Kleisli[F, natchez.Span[F], *]] = {
      // Constructs the ContextClient directly instead of going through
      // `unsafeContextClientFromChannel`, with the same result and no channel ownership.
      implicit val CC: ClientContext[F, natchez.Span[F]] = clientContext[F]
      new ContextClient[F, natchez.Span[F]](channel, options)
    }
  }
}
