package higherkindness.mu.rpc.internal.tracing

import scala.jdk.CollectionConverters._
import io.grpc.Metadata
import io.grpc.Metadata.{ASCII_STRING_MARSHALLER, BINARY_HEADER_SUFFIX}
import natchez.{EntryPoint, Kernel, Span}
import org.typelevel.ci.CIString
import higherkindness.mu.rpc.internal.context.{ClientContext, ServerContext}

object implicits {

  /** Each call runs in a child span of the caller's span, whose kernel goes out as the call's headers. */
  def clientContext[F[_]]: ClientContext[F, Span[F]] =
    (descriptor, span) =>
      span.span(descriptor.getFullMethodName).evalMap(_.kernel).map { kernel =>
        val headers = new Metadata()
        kernel.toHeaders.foreach { case (name, value) =>
          headers.put(Metadata.Key.of(name.toString, ASCII_STRING_MARSHALLER), value)
        }
        headers
      }

  /** Each call continues the trace that its headers carry, or starts a root where they carry none. */
  def serverContext[F[_]](entrypoint: EntryPoint[F]): ServerContext[F, Span[F]] =
    (descriptor, headers) => {
      val kernel = headers.keys.asScala.collect {
        case name if !name.endsWith(BINARY_HEADER_SUFFIX) =>
          CIString(name) -> headers.get(Metadata.Key.of(name, ASCII_STRING_MARSHALLER))
      }
      entrypoint.continueOrElseRoot(descriptor.getFullMethodName, Kernel(kernel.toMap))
    }
}
