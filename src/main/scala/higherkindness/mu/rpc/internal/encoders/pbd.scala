/*
 * Encodes and decodes the health check messages by hand with protobuf's coded streams. Each
 * message type gets a marshaller built from a writer and a reader, and nested messages are written
 * as length-delimited bytes made by the inner marshaller. Every reader loops over tags through
 * readFields, so unknown fields are skipped.
 */
package higherkindness.mu.rpc.internal.encoders

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}
import scala.collection.mutable.ListBuffer
import com.google.protobuf.{CodedInputStream, CodedOutputStream}
import io.grpc.MethodDescriptor.Marshaller
import higherkindness.mu.rpc.healthcheck.unary.handler.{AllStatus, HealthCheck, HealthStatus, ServerStatus}
import higherkindness.mu.rpc.protocol.Empty

/** Marshallers in the protobuf wire format; field 1 of each message has tag 10, field 2 tag 18. */
object pbd {

  final class PBDMarshaller[A](write: (A, CodedOutputStream) => Unit, read: CodedInputStream => A)
      extends Marshaller[A] {

    def toBytes(value: A): Array[Byte] = {
      val bytes  = new ByteArrayOutputStream()
      val output = CodedOutputStream.newInstance(bytes)
      write(value, output)
      // CodedOutputStream buffers its writes, so without flush the returned array would be missing
      // bytes.
      output.flush()
      bytes.toByteArray
    }

    def fromBytes(bytes: Array[Byte]): A = read(CodedInputStream.newInstance(bytes))

    def stream(value: A): InputStream = new ByteArrayInputStream(toBytes(value))

    def parse(stream: InputStream): A = read(CodedInputStream.newInstance(stream))
  }

  /** Reads each field to the end of the input; the fields that `field` does not take are skipped. */
  private def readFields(input: CodedInputStream)(field: PartialFunction[Int, Unit]): Unit = {
    // readTag returns 0 at the end of input, which ends the loop.
    var tag = input.readTag()
    while (tag != 0) {
      field.applyOrElse(tag, input.skipField(_: Int))
      tag = input.readTag()
    }
  }

  private def emptyMessage[A](value: A): PBDMarshaller[A] =
    // Writes no fields and, when reading, skips whatever fields arrive before returning the fixed
    // value.
    new PBDMarshaller[A]((_, _) => (), input => { readFields(input)(PartialFunction.empty); value })

  private def stringMessage[A](get: A => String, make: String => A): PBDMarshaller[A] =
    new PBDMarshaller[A](
      (value, output) => output.writeString(1, get(value)),
      input => {
        var value = ""
        // If field 1 appears more than once, the last value wins; if it is absent, make gets the
        // initial value.
        readFields(input) { case 10 => value = input.readString() }
        make(value)
      }
    )

  implicit val unitMarshaller: PBDMarshaller[Unit] = emptyMessage(())

  implicit val emptyMarshaller: PBDMarshaller[Empty.type] = emptyMessage(Empty)

  implicit val healthCheckMarshaller: PBDMarshaller[HealthCheck] = stringMessage(_.name, HealthCheck)

  implicit val serverStatusMarshaller: PBDMarshaller[ServerStatus] = stringMessage(_.status, ServerStatus)

  implicit val healthStatusMarshaller: PBDMarshaller[HealthStatus] = new PBDMarshaller[HealthStatus](
    (value, output) => {
      // Example: HealthStatus(db, serving) writes db's HealthCheck bytes under field 1, then the
      // SERVING ServerStatus bytes under field 2.
      output.writeByteArray(1, healthCheckMarshaller.toBytes(value.hc))
      output.writeByteArray(2, serverStatusMarshaller.toBytes(value.status))
    },
    input => {
      var hc     = HealthCheck("")
      var status = ServerStatus("")
      readFields(input) {
        case 10 => hc = healthCheckMarshaller.fromBytes(input.readByteArray())
        case 18 => status = serverStatusMarshaller.fromBytes(input.readByteArray())
      }
      HealthStatus(hc, status)
    }
  )

  /**
   * Each element is one occurrence of repeated field 1; an empty list writes nothing and reads
   * back as Nil.
   */
  implicit val allStatusMarshaller: PBDMarshaller[AllStatus] = new PBDMarshaller[AllStatus](
    (value, output) => value.all.foreach(status => output.writeByteArray(1, healthStatusMarshaller.toBytes(status))),
    input => {
      val all = ListBuffer.empty[HealthStatus]
      // Elements are appended in the order they arrive, so the list keeps the writer's order.
      readFields(input) { case 10 => all += healthStatusMarshaller.fromBytes(input.readByteArray()) }
      AllStatus(all.toList)
    }
  )
}
