/*
 * Starts the health service on a Netty server, builds a client to it and runs a fixed script of
 * calls, printing each result.
 */
package higherkindness.mu.rpc.healthcheck.unary

import java.net.InetSocketAddress
import cats.effect.{IO, Resource}
import cats.effect.unsafe.implicits.global
import cats.syntax.all._
import io.grpc.{Server, ServerServiceDefinition}
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import higherkindness.mu.rpc.ChannelForAddress
import higherkindness.mu.rpc.healthcheck.unary.handler._
import higherkindness.mu.rpc.healthcheck.unary.serviceUnary.HealthCheckServiceUnary
import higherkindness.mu.rpc.protocol.Empty

/** Serves the health check on a free localhost port and calls it: `name=STATUS` arguments. */
object Example {

  def serve(service: Resource[IO, ServerServiceDefinition]): Resource[IO, Server] =
    service.flatMap { definition =>
      val builder = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0)).addService(definition)
      // Port 0 lets the OS pick a free port, which the client reads back from server.getPort;
      // release shuts the server down at once.
      Resource.make(IO(builder.build().start()))(server => IO(server.shutdownNow()).void)
    }

  def main(args: Array[String]): Unit = {
    // Splitting happens at the first = only, so "a=b=c" gives name a and status b=c; arguments
    // without = are dropped.
    val statuses = args.toList.map(_.split("=", 2)).collect { case Array(name, status) =>
      HealthStatus(HealthCheck(name), ServerStatus(status))
    }
    def check(service: HealthCheck)(client: HealthCheckServiceUnary[IO]) =
      client.check(service).flatMap(status => IO.println(s"${service.name}: ${status.status}"))
    // Resources release in reverse order, so the client closes before the server stops.
    val program = for {
      health <- Resource.eval(HealthService.buildInstance[IO])
      server <- serve(HealthCheckServiceUnary.bindService[IO](IO.asyncForIO, health))
      client <- HealthCheckServiceUnary.client[IO](ChannelForAddress("localhost", server.getPort))
    } yield client
    program.use { client =>
      // After clearStatus, the first name's check prints UNKNOWN, and after cleanAll the last list
      // is empty.
      statuses.traverse_(client.setStatus) >>
        statuses.traverse_(status => check(status.hc)(client)) >>
        client.checkAll(Empty).flatMap(IO.println) >>
        statuses.headOption.traverse_(first => client.clearStatus(first.hc) >> check(first.hc)(client)) >>
        client.cleanAll(Empty) >> client.checkAll(Empty).flatMap(IO.println)
    }.unsafeRunSync()
  }
}
