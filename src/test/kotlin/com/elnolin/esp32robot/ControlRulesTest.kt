/*
 * Checks the rules behind the control screen one small object at a time: touch axis locking,
 * motion state building, key learning and mapping, the live H.264 frame queue, online status and
 * compass naming, stick tuning, control layout offsets and compass calibration phases. Each test
 * builds its object directly, feeds it fixed inputs or timestamps and asserts exact results, with
 * no activity launched. Robolectric supplies the Android KeyEvent, MotionEvent and Compose state
 * types these objects take. Only the input controller test creates an MQTT client, and it
 * disconnects it before finishing.
 */
package com.elnolin.esp32robot

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 控制页所依的规则。 */
@RunWith(RobolectricTestRunner::class)
class ControlRulesTest {
    @Test
    fun touchAxisLockKeepsTheDominantAxisUntilReset() {
        val lock = TouchAxisLock()
        // Expected trace: neither (0.2, 0.1) nor (0.4, 0.3) locks an axis, (0.4, 0.2) locks X, and
        // from then on even a mostly vertical (0.1, 0.9) passes only its X part.
        assertEquals(0f to 0f, lock.filter(0.2f, 0.1f))
        assertEquals(0f to 0f, lock.filter(0.4f, 0.3f))
        assertEquals(0.4f to 0f, lock.filter(0.4f, 0.2f))
        assertEquals(0.1f to 0f, lock.filter(0.1f, 0.9f))
        // reset clears the lock, so the same (0.1, 0.9) input now locks Y instead.
        lock.reset()
        assertEquals(0f to 0.9f, lock.filter(0.1f, 0.9f))
    }

    @Test
    fun realtimeMotionStateZeroesInactiveGroups() {
        // With both flags false there is nothing to send and the result is null; otherwise the
        // pair of axes after a false flag is zeroed while the pair after a true flag passes
        // through unchanged.
        assertNull(RealtimeMotionState.fromAxes(false, 0.5f, 0.5f, false, 0.3f, 0.5f))
        assertEquals(RealtimeMotionState(0.5f, -1f, 0f, 0f), RealtimeMotionState.fromAxes(true, 0.5f, -1f, false, 0.3f, 0.5f))
        assertEquals(RealtimeMotionState(0f, 0f, 0.3f, 0.5f), RealtimeMotionState.fromAxes(false, 0.5f, -1f, true, 0.3f, 0.5f))
    }

    @Test
    fun peripheralInputLearnsMapsAndFallsBackToGamepadButtons() {
        val client = RobotMqttClient("24:6F:28:A1:B2:01")
        val learning = mutableStateOf<RobotAction?>(RobotAction.开火)
        val learned = mutableListOf<Pair<RobotAction, Int>>()
        // Dispatchers.Unconfined runs launched work on the calling thread until its first
        // suspension, so sends begin inside handleKey itself; the learn callback records the pair
        // and clears learning, so only the first key down is learned.
        val input = PeripheralInputController(ControlMapping.Default, client, CoroutineScope(Dispatchers.Unconfined), { learning.value }) { a, k ->
            learned += a to k
            learning.value = null
        }
        fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) = input.handleKey(KeyEvent(0, 0, action, code, repeat))
        // While an action is being learned, the F key down is consumed and bound to it.
        assertTrue(key(KeyEvent.KEYCODE_F))
        assertEquals(listOf(RobotAction.开火 to KeyEvent.KEYCODE_F), learned)
        assertFalse(key(KeyEvent.KEYCODE_F, KeyEvent.ACTION_UP)) // 学习只取按下；F 不在映射里
        // A repeated key down of a mapped key is still reported as handled.
        assertTrue(key(KeyEvent.KEYCODE_W, repeat = 1))
        assertTrue(key(KeyEvent.KEYCODE_W) && key(KeyEvent.KEYCODE_W, KeyEvent.ACTION_UP))
        // The gamepad A, B and Y buttons are expected to be consumed through the fallback, while
        // Q, which nothing maps, is passed on.
        assertTrue(key(KeyEvent.KEYCODE_BUTTON_A) && key(KeyEvent.KEYCODE_BUTTON_B) && key(KeyEvent.KEYCODE_BUTTON_Y))
        assertFalse(key(KeyEvent.KEYCODE_Q))
        // Only the source and the action vary; the coordinates stay at zero.
        fun motion(source: Int, action: Int = MotionEvent.ACTION_MOVE) = input.handleMotion(MotionEvent.obtain(0, 0, action, 0f, 0f, 0).apply { this.source = source })
        assertTrue(motion(InputDevice.SOURCE_JOYSTICK) && motion(InputDevice.SOURCE_GAMEPAD))
        // Touchscreen motion, and joystick actions other than MOVE, are left unhandled.
        assertFalse(motion(InputDevice.SOURCE_TOUCHSCREEN) || motion(InputDevice.SOURCE_JOYSTICK, MotionEvent.ACTION_DOWN))
        client.disconnect()
    }

    @Test
    fun frameQueueResyncsOnKeyFramesAndDropsStaleFrames() {
        // 0,0,0,1 is the Annex B start code; the NAL header bytes 0x67, 0x68, 0x65 and 0x41 mark
        // SPS, PPS, IDR slice and non-IDR slice in standard H.264.
        val sc = byteArrayOf(0, 0, 0, 1)
        val sps = sc + byteArrayOf(0x67, 0x42, 0x1e)
        val pps = sc + byteArrayOf(0x68, 0x2e)
        // As built here, the key frame starts with a 0 byte and the delta frame with a 1 byte,
        // ahead of their NAL units.
        val key = byteArrayOf(0) + sps + pps + sc + byteArrayOf(0x65, 0x11)
        val delta = byteArrayOf(1) + sc + byteArrayOf(0x41, 0x22)
        // The queue holds at most two frames and treats frames older than 250 ms as stale.
        val q = LiveVideoFrameQueue(maxPendingFrames = 2, maxFrameAgeMs = 250)
        // A delta frame arriving before any key frame is refused.
        assertFalse(q.offer(delta, 0))
        assertFalse(q.offer(byteArrayOf(0) + sc + byteArrayOf(0x65, 0x11), 0)) // 关键帧但还没有 SPS/PPS
        assertTrue(q.offer(key, 0) && q.offer(delta, 10))
        val first = q.poll(20)!!
        // The first frame polled after a key frame carries the SPS and PPS, start codes included,
        // as codec config; the delta that follows carries none.
        assertArrayEquals(sps + pps, first.codecConfig)
        assertNull(q.poll(20)!!.codecConfig)
        assertTrue(q.offer(delta, 30) && q.offer(delta, 40))
        assertFalse(q.offer(delta, 50)) // 满了：清空，等下一个关键帧
        // After the flush at t=50, a frame polled earlier no longer counts as current.
        assertFalse(q.isCurrent(first, 50))
        assertEquals(LiveVideoFrameQueue.Stats(0, 5, 1, true), q.stats())
        assertTrue(q.offer(key, 100))
        // Worked number: the key frame offered at 100 is 351 − 100 = 251 ms old at the poll, over
        // the 250 ms limit.
        assertNull(q.poll(351)) // 过期的队头清空整个队列
        assertTrue(q.offer(key, 400))
        val held = q.poll(400)!!
        // Held at 400, the frame is current at 650 (age 250) but not at 651, so the age limit is
        // inclusive.
        assertTrue(q.isCurrent(held, 650))
        assertFalse(q.isCurrent(held, 651))
        assertTrue(q.stats().waitingForIdr)
    }

    @Test
    fun deviceStatusOnlineAndCompassNames() {
        val now = System.currentTimeMillis()
        // Only the retained flag and the timestamp vary between calls.
        fun status(retained: Boolean, at: Long) = DeviceStatus("id", "::1", 47182, 81, 8208, 8209, "", 0, 0, retained, at)
        // A status is online only when it is not retained and is at most 90 s old; 90 001 ms back
        // already counts as offline.
        assertTrue(status(false, now).isOnline())
        assertFalse(status(true, now).isOnline())
        assertFalse(status(false, now - 90_001).isOnline())
        // Headings wrap around: −10, 350 and 725 (725 − 720 = 5) all read 北, and −90 reads 西. The
        // boundary 22.5 already falls in 东北, while 22.4 stays 北.
        assertEquals(listOf("北", "北", "东北", "东", "南", "西", "西北", "北", "北"),
            listOf(-10.0, 22.4, 22.5, 90.0, 180.0, -90.0, 315.0, 350.0, 725.0).map { ImuSample.compassName(it) })
        // Pitch and roll are shown with one decimal, the heading as a whole number followed by its
        // compass name, and an uncalibrated magnetometer adds a suffix.
        assertEquals("俯仰1.0° 横滚2.0° 航向90° 东（未校准）", ImuSample(1.0, 2.0, 0.0, hdg = 90.0, magCalibrated = false).attitudeText)
    }

    @Test
    fun stickTuningClampsAndSaveSnapsToSteps() {
        // Each field is pulled into its range: 1.5 → 1, 20 → 100, −1 → 0 and 999 → 360, and the
        // defaults are already inside those ranges.
        assertEquals(StickTuning(1f, 100, 0f, 360), StickTuning(1.5f, 20, -1f, 999).clamped())
        assertEquals(StickTuning.Default, StickTuning.Default.clamped())
        val drive = mutableFloatStateOf(0.25f)
        val pitch = mutableFloatStateOf(333f)
        val pitchSens = mutableFloatStateOf(0.4f)
        val turn = mutableFloatStateOf(87f)
        val saved = mutableListOf<StickTuning>()
        // The save reads the four slider states each time it is invoked and hands the resulting
        // StickTuning to the callback.
        val save = StickTuningSave({ saved += it }, drive, pitch, pitchSens, turn)
        save()
        pitch.floatValue = 1237f
        turn.floatValue = 30f
        save()
        ResetStickTuning(drive, turn, pitch, pitchSens)()
        save()
        // Worked numbers: drive slider 0.25 saves as expo 0.75 and pitch sensitivity 0.4 as 0.6;
        // pitch 333 snaps to 350 and turn 87 to 80, while pitch 1237 and turn 30 come out as 700
        // and 60.
        assertEquals(listOf(StickTuning(0.75f, 350, 0.6f, 80), StickTuning(0.75f, 700, 0.6f, 60)), saved.take(2))
        // After a reset, the rates saved equal the defaults; the two expo fields are taken from
        // the saved value, and the drive expo is then checked on its own as 0.7.
        assertEquals(StickTuning.Default.copy(driveExpo = saved[2].driveExpo, pitchExpo = saved[2].pitchExpo), saved[2])
        assertEquals(0.7f, saved[2].driveExpo, 1e-6f)
    }

    @Test
    fun mappingAndPositions() {
        // A mapping built from an empty map still answers the default keys, so 开火 resolves to
        // SPACE.
        val mapping = ControlMapping(emptyMap()).withKey(RobotAction.停止, KeyEvent.KEYCODE_W)
        assertEquals(KeyEvent.KEYCODE_SPACE, mapping.keyFor(RobotAction.开火))
        assertEquals(KeyEvent.KEYCODE_W, mapping.keyFor(RobotAction.停止))
        assertEquals(KeyEvent.KEYCODE_W, mapping.keyFor(RobotAction.DriveForward)) // 不查重
        assertEquals(KeyEvent.KEYCODE_F, ControlMapping.Default.withKey(RobotAction.开火, KeyEvent.KEYCODE_F).keyFor(RobotAction.开火))
        // Shifts add up: (10, 5) plus (−3, 2) gives (7, 7), and items never shifted keep a zero
        // offset.
        val moved = ControlPositions.Default.shifted(ControlItem.FaceButtons, 10f, 5f).shifted(ControlItem.FaceButtons, -3f, 2f)
        assertEquals(ControlOffset(7f, 7f), moved.offsetFor(ControlItem.FaceButtons))
        assertEquals(ControlOffset(), moved.offsetFor(ControlItem.MoveJoystick))
    }

    @Test
    fun magCalPhasesFollowOnlyDoneAndFailed() {
        val coverage = mutableStateOf(0)
        val reason = mutableStateOf("")
        val phase = mutableStateOf("")
        val handler = MagCalStateHandler(coverage, reason, phase)
        MagCalRunningAction(phase)()
        handler("running", 6, "转动小车")
        assertEquals(Triple(6, "转动小车", "running"), Triple(coverage.value, reason.value, phase.value))
        // Six of eight sectors covered gives the fraction 0.75.
        assertEquals(0.75f, MagCalCoverageFraction(coverage)(), 0f)
        handler("stopped", 3, null)
        // A stopped report updates the coverage only: the phase stays running and a null reason
        // keeps the previous reason.
        assertEquals(Triple(3, "转动小车", "running"), Triple(coverage.value, reason.value, phase.value))
        handler("done", 8, null)
        assertEquals("done", phase.value)
        handler("failed", 2, "干扰太大")
        // A failed report replaces coverage, reason and phase together.
        assertEquals(Triple(2, "干扰太大", "failed"), Triple(coverage.value, reason.value, phase.value))
    }
}
