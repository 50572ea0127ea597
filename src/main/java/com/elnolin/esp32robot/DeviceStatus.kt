/*
 * Holds one robot status report, with its ports, identity, health and optional battery, AC, gear
 * and signal readings, stamped with the local receive time.
 */
package com.elnolin.esp32robot

data class DeviceStatus(
  val robotId: String,
  val ipv6: String,
  val h264Port: Int,
  val mjpegPort: Int,
  val ctrlPort: Int,
  val audioPort: Int,
  val mac: String,
  val uptimeS: Long,
  val freeHeap: Long,
  val retainedSnapshot: Boolean,
  val receivedAtMillis: Long = System.currentTimeMillis(),
  val batMv: Int? = null,
  val batPct: Int? = null,
  val ac: RobotAcSync? = null,
  val gear: Int? = null,
  val rssi: Int? = null,
) {
  /**
   * Online only for a live, non-retained report under 90 s old; one received 89 s ago counts, 90 s
   * does not.
   */
  fun isOnline(): Boolean = !retainedSnapshot && System.currentTimeMillis() - receivedAtMillis < 90_000L
}
