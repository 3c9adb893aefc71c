/*
 * Runs the health service over a real local gRPC server and checks each way of building a client:
 * by address or by channel, with or without a Dispatcher, and with plain, header-context or
 * tracing bindings. Each test starts its own server on a free port through withServer, so no
 * statuses carry over between tests. failureOf turns a gRPC failure into its status code for the
 * assertions.
 */
package higherkindness.mu.rpc.healthcheck.unary

import java.net.ServerSocket
import java.util.concurrent.{ConcurrentLinkedQueue, TimeUnit}
import scala.jdk.CollectionConverters._
import cats.data.Kleisli
import cats.effect.{IO, Ref, Resource}
import cats.effect.std.Dispatcher
import cats.effect.unsafe.implicits.global
import cats.syntax.all._
import io.grpc.{ManagedChannel, Metadata, ServerServiceDefinition, Status, StatusRuntimeException}
import natchez.Span
import natchez.recording.RecordingEntryPoint
import org.junit.Assert._
import org.junit.Test
import higherkindness.mu.rpc.ChannelForAddress
import higherkindness.mu.rpc.channel.{ManagedChannelInterpreter, UsePlaintext}
import higherkindness.mu.rpc.healthcheck.unary.handler._
import higherkindness.mu.rpc.healthcheck.unary.serviceUnary.HealthCheckServiceUnary
import higherkindness.mu.rpc.healthcheck.unary.serviceUnary.HealthCheckServiceUnary._
import higherkindness.mu.rpc.internal.context.{ClientContext, ServerContext}
import higherkindness.mu.rpc.internal.encoders.pbd.healthStatusMarshaller
import higherkindness.mu.rpc.protocol.Empty

class HealthCheckServiceUnaryTest {
  val db         = HealthCheck("db")
  val cache      = HealthCheck("cache")
  val serving    = ServerStatus("SERVING")
  val notServing = ServerStatus("NOT_SERVING")
  val unknown    = ServerStatus("UNKNOWN")

  def healthService: Resource[IO, ServerServiceDefinition] =
    // Every use builds a fresh Ref, so each server starts with no statuses.
    Resource.eval(HealthService.buildInstance[IO]).flatMap(bindService[IO](IO.asyncForIO, _))

  /** The health service lifted into Kleisli, as a program hands it to the context bindings. */
  def kleisliHealth[C]: Resource[IO, HealthCheckServiceUnary[Kleisli[IO, C, *]]] =
    Resource.eval(Ref.of[IO, Map[String, ServerStatus]](Map.empty)).map { statuses =>
      // Kleisli.liftK makes each Ref operation ignore the context value, so the stored statuses
      // behave as they do in the IO service.
      new HealthServiceUnaryImpl[Kleisli[IO, C, *]](statuses.mapK(Kleisli.liftK))
    }

  def withServer[A](service: Resource[IO, ServerServiceDefinition])(test: ChannelForAddress => IO[A]): A =
    // Runs the test against a fresh server and blocks for its result; the server is shut down
    // before the result is returned.
    Example.serve(service).use(server => test(ChannelForAddress("localhost", server.getPort))).unsafeRunSync()

  def channelTo(address: ChannelForAddress): IO[ManagedChannel] =
    // The server built in Example.serve has no TLS, so the channel must use plaintext.
    new ManagedChannelInterpreter[IO](address, List(UsePlaintext())).build

  def ownedChannel(address: ChannelForAddress): Resource[IO, ManagedChannel] =
    // Unlike channelTo, this channel is shut down when the resource is released.
    Resource.make(channelTo(address))(channel => IO(channel.shutdown()).void)

  def failureOf(call: IO[_]): IO[Option[Status.Code]] =
    // Success and errors other than StatusRuntimeException both give None.
    call.attempt.map(_.left.toOption.collect { case error: StatusRuntimeException => error.getStatus.getCode })

  @Test def setCheckClearAndListStatuses(): Unit = withServer(healthService) { address =>
    client[IO](address).use { client =>
      for {
        _        <- client.setStatus(HealthStatus(db, serving))
        _        <- client.setStatus(HealthStatus(cache, notServing))
        checked  <- List(db, HealthCheck("never-set")).traverse(client.check)
        all      <- client.checkAll(Empty)
        _        <- client.clearStatus(db)
        cleared  <- List(db, cache).traverse(client.check)
        _        <- client.cleanAll(Empty)
        allAfter <- client.checkAll(Empty)
      } yield {
        // never-set reads as UNKNOWN, and clearing db leaves cache's NOT_SERVING untouched.
        assertEquals(List(serving, unknown), checked)
        // Compared as sets because checkAll lists entries in the Map's iteration order.
        assertEquals(Set(HealthStatus(db, serving), HealthStatus(cache, notServing)), all.all.toSet)
        assertEquals(List(unknown, notServing), cleared)
        assertEquals(Nil, allAfter.all)
      }
    }
  }

  @Test def clientsFromAnAddress(): Unit = withServer(healthService) { address =>
    for {
      released <- client[IO](address).use(client => client.setStatus(HealthStatus(db, serving)).as(client))
      checked  <- Dispatcher.parallel[IO].use(unsafeClient[IO](address, List(UsePlaintext()), _).check(db))
      // released was closed when its use block ended, so a call on it fails with UNAVAILABLE.
      failure  <- failureOf(released.check(db))
    } yield {
      assertEquals(serving, checked)
      assertEquals(Some(Status.Code.UNAVAILABLE), failure)
    }
  }

  @Test def clientsFromAChannel(): Unit = withServer(healthService) { address =>
    (Resource.eval(channelTo(address)), ownedChannel(address)).tupled.use { case (owned, given) =>
      for {
        _            <- clientFromChannel[IO](IO.pure(owned)).use(_.setStatus(HealthStatus(db, serving)))
        checked      <- unsafeClientFromChannel[IO](given).check(db)
        withDeadline <- new Client[IO, Unit](given).withDeadlineAfter(5, TimeUnit.SECONDS).check(db)
      } yield {
        assertEquals(List(serving, serving), List(checked, withDeadline))
        // clientFromChannel shut owned down on release, while the clients built on given left it
        // open.
        assertTrue(owned.isShutdown)
        assertFalse(given.isShutdown)
      }
    }
  }

  @Test def contextReachesTheServerThroughHeaders(): Unit = {
    val user = Metadata.Key.of("user", Metadata.ASCII_STRING_MARSHALLER)
    val seen = new ConcurrentLinkedQueue[String]()
    // The client sends the context string as a user header, and the server records it in a
    // concurrent queue because it runs on gRPC's threads.
    implicit val clientContext: ClientContext[IO, String] = (_, name) =>
      Resource.pure { val headers = new Metadata(); headers.put(user, name); headers }
    implicit val serverContext: ServerContext[IO, String] = (_, headers) =>
      Resource.eval(IO(headers.get(user)).flatTap(name => IO(seen.add(name))))
    withServer(kleisliHealth[String].flatMap(implicit algebra => bindContextService[IO, String])) { address =>
      // The four client builders send user0 to user3 by index; traverse_ runs them one after
      // another, so the queue keeps that order.
      List(
        contextClient[IO, String](address),
        contextClientFromChannel[IO, String](channelTo(address)),
        Dispatcher.parallel[IO].map(unsafeContextClient[IO, String](address, List(UsePlaintext()), _)),
        ownedChannel(address).map(unsafeContextClientFromChannel[IO, String](_))
      ).zipWithIndex.traverse_ { case (client, i) => client.use(_.setStatus(HealthStatus(db, serving)).run(s"user$i")) }
    }
    assertEquals(List("user0", "user1", "user2", "user3"), seen.asScala.toList)
  }

  @Test def tracingContinuesTheClientsTrace(): Unit = {
    val entryPoint = new RecordingEntryPoint[IO]
    withServer(kleisliHealth[Span[IO]].flatMap(implicit algebra => bindTracingService[IO](entryPoint))) { address =>
      // Each client call runs under a root span named caller; the client opens a child span named
      // after the method and sends its kernel, and the server continues that trace.
      List(
        tracingClient[IO](address),
        tracingClientFromChannel[IO](channelTo(address)),
        Dispatcher.parallel[IO].map(unsafeTracingClient[IO](address, List(UsePlaintext()), _)),
        ownedChannel(address).map(unsafeTracingClientFromChannel[IO](_))
      ).traverse_(client => client.use(client => entryPoint.root("caller").use(client.check(db).run)))
    }
    val spans = entryPoint.spans.asScala.toList
    val check = "HealthCheckServiceUnary/check"
    // Four calls, each recorded as caller, client span and server span, in that order.
    assertEquals(List.fill(4)(List("caller", check, check)).flatten, spans.map(_.name))
    // Within each group of three, all spans share one trace id, and the four groups have four
    // different ones.
    assertEquals(List.fill(4)(1), spans.grouped(3).map(_.map(_.traceId).distinct.size).toList)
    assertEquals(4, spans.map(_.traceId).distinct.size)
  }

  @Test def failuresReachTheClientAsErrorStatuses(): Unit = {
    // Binding port 0 and closing it again gives a port that was just free; with no server there,
    // the call fails with UNAVAILABLE, as asserted.
    val free = new ServerSocket(0)
    free.close()
    val unreachable = failureOf(client[IO](ChannelForAddress("localhost", free.getLocalPort)).use(_.check(db)))
    assertEquals(Some(Status.Code.UNAVAILABLE), unreachable.unsafeRunSync())
    // Only check fails; the other methods still use the Ref, showing that one failed call leaves
    // the server serving.
    val failing = new HealthServiceUnaryImpl[IO](Ref.unsafe(Map.empty)) {
      override def check(service: HealthCheck): IO[ServerStatus] = IO.raiseError(new IllegalStateException("down"))
    }
    withServer(bindService[IO](IO.asyncForIO, failing)) { address =>
      client[IO](address).use { client =>
        (failureOf(client.check(db)), client.setStatus(HealthStatus(db, serving)) >> client.checkAll(Empty)).tupled
      }
    } match {
      case (failure, all) =>
        // An exception that is not a gRPC status reaches the client as UNKNOWN.
        assertEquals(Some(Status.Code.UNKNOWN), failure)
        assertEquals(List(HealthStatus(db, serving)), all.all)
    }
  }

  @Test def messagesUseTheProtobufWireFormat(): Unit = {
    val status = HealthStatus(db, serving)
    // Expected bytes of HealthStatus(db, serving) as lowercase hex, two digits per byte.
    val wire   = "0a040a02646212090a0753455256494e47"
    assertEquals(wire, healthStatusMarshaller.toBytes(status).map("%02x".format(_)).mkString)
    // field 3, which the message does not have, is skipped
    val withUnknownField = wire.grouped(2).map(Integer.parseInt(_, 16).toByte).toArray ++ Array[Byte](24, 1)
    // Decoding must ignore the extra trailing bytes and return the same value that was encoded.
    assertEquals(status, healthStatusMarshaller.fromBytes(withUnknownField))
  }
}
