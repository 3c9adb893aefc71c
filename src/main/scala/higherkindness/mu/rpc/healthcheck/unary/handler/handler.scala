/*
 * Keeps service health statuses in a shared Ref keyed by service name and serves them through the
 * unary health check methods. Every method reads or updates that one map, so a status set by one
 * call is seen by the next.
 */
package higherkindness.mu.rpc.healthcheck.unary.handler

import cats.Functor
import cats.effect.{Ref, Sync}
import cats.syntax.all._
import higherkindness.mu.rpc.healthcheck.unary.serviceUnary.HealthCheckServiceUnary
import higherkindness.mu.rpc.protocol.Empty

final case class HealthCheck(name: String)

final case class ServerStatus(status: String)

final case class HealthStatus(hc: HealthCheck, status: ServerStatus)

final case class AllStatus(all: List[HealthStatus])

/** The health service: the status of each service name, kept in a Ref. */
class HealthServiceUnaryImpl[F[_]: Functor](statuses: Ref[F, Map[String, ServerStatus]])
    extends HealthCheckServiceUnary[F] {

  def setStatus(newStatus: HealthStatus): F[Unit] =
    statuses.update(_ + (newStatus.hc.name -> newStatus.status))

  def check(service: HealthCheck): F[ServerStatus] =
    // A name that was never set, or was cleared, reads as UNKNOWN rather than failing.
    statuses.get.map(_.getOrElse(service.name, ServerStatus("UNKNOWN")))

  def clearStatus(service: HealthCheck): F[Unit] = statuses.update(_ - service.name)

  def checkAll(empty: Empty.type): F[AllStatus] =
    statuses.get.map(all => AllStatus(all.toList.map { case (name, status) => HealthStatus(HealthCheck(name), status) }))

  def cleanAll(empty: Empty.type): F[Unit] = statuses.set(Map.empty)
}

object HealthService {

  def buildInstance[F[_]: Sync]: F[HealthCheckServiceUnary[F]] =
    // Each call allocates a fresh Ref, so separate instances never share statuses.
    Ref.of[F, Map[String, ServerStatus]](Map.empty).map(new HealthServiceUnaryImpl[F](_))
}
