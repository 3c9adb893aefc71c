// Stand-in for a tracing backend, none of which is served here: a natchez EntryPoint and Span kept
// in memory, recording the name and trace id of each span opened. A span's kernel carries its trace
// id, which continue picks up; without one it starts a root.
package natchez.recording

import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import cats.effect.{Resource, Sync}
import natchez.{EntryPoint, Kernel, Span, TraceValue}
import org.typelevel.ci._

final case class Recorded(name: String, traceId: String)

class RecordingEntryPoint[F[_]](implicit F: Sync[F]) extends EntryPoint[F] {
  val spans = new ConcurrentLinkedQueue[Recorded]()

  def open(name: String, traceId: String): Resource[F, Span[F]] =
    Resource.eval(F.delay { spans.add(Recorded(name, traceId)); new RecordingSpan(this, traceId) })

  def root(name: String, options: Span.Options): Resource[F, Span[F]] =
    open(name, UUID.randomUUID().toString)

  def continue(name: String, kernel: Kernel, options: Span.Options): Resource[F, Span[F]] =
    continueOrElseRoot(name, kernel, options)

  def continueOrElseRoot(name: String, kernel: Kernel, options: Span.Options): Resource[F, Span[F]] =
    kernel.toHeaders.get(ci"trace-id").fold(root(name, options))(open(name, _))
}

class RecordingSpan[F[_]](entryPoint: RecordingEntryPoint[F], trace: String)(implicit F: Sync[F])
    extends Span[F] {
  def put(fields: (String, TraceValue)*): F[Unit] = F.unit
  def log(fields: (String, TraceValue)*): F[Unit] = F.unit
  def log(event: String): F[Unit] = F.unit
  def attachError(err: Throwable, fields: (String, TraceValue)*): F[Unit] = F.unit
  def kernel: F[Kernel] = F.pure(Kernel(Map(ci"trace-id" -> trace)))
  def span(name: String, options: Span.Options): Resource[F, Span[F]] = entryPoint.open(name, trace)
  def traceId: F[Option[String]] = F.pure(Some(trace))
  def spanId: F[Option[String]] = F.pure(None)
  def traceUri: F[Option[URI]] = F.pure(None)
}
