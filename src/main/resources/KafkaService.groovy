import org.galvirio.ccs.camera.kafka.avro.KafkaBridge
import org.galvirio.ccs.subsystem.ocsbridge.KafkaService

// The telemetry republisher: the routed values of the agents go to the camera's SAL topics on Kafka
main (KafkaService) {
    salKafkaBridge (KafkaBridge)
}
