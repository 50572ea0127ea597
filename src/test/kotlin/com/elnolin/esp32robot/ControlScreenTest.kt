/*
 * Drives the whole control screen end to end through MainActivity against the robot and backend
 * processes run from the stubs directory, checking results in their shared log file. Each test
 * stores a session and the selected robot 一号车, launches the activity, waits until it shows the
 * robot online at ::1, performs taps, drags, key presses or motion events, and then polls the log
 * for the lines those actions should produce. The log offset taken when the test instance is
 * created limits every check to lines written since then that mention this robot's device id. The
 * video tests register a decoder through Robolectric's MediaCodec shadows and count the buffers it
 * processes.
 */
package com.elnolin.esp32robot

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast

/** 控制页的各项工作，经 MainActivity 对着替身小车（一号车）做。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+h1200dp")
class ControlScreenTest {
    // 界面协程排队到主线程上跑（如同真机的主线程调度），不在 UDP 收包线程里就地执行：弹 toast 需要主线程。
    @get:Rule
    @OptIn(ExperimentalTestApi::class)
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * JUnit creates a new instance for every test method, so this offset is taken afresh when each
     * test starts.
     */
    private val log = File("stubs/run/standins.log")
    private val from = log.length().toInt()

    /**
     * Passwords follow the user-name-plus-123 pattern; launching only returns once the screen
     * shows both the online label and the ::1 address, so every test starts against a connected
     * robot.
     */
    private fun open(user: String): ActivityScenario<MainActivity> {
        storeSession(user, "${user}123")
        BackendClient.saveSelected(appContext, SelectedRobot("246f28a1b201", "24:6F:28:A1:B2:01", "一号车"))
        return ActivityScenario.launch(MainActivity::class.java).also {
            rule.waitForText("在线")
            rule.waitForText("地址 ::1", substring = true)
        }
    }

    /**
     * ActivityScenario is closeable, so the activity is closed after the block, even when an
     * assertion inside it fails.
     */
    private fun robot(user: String = "alice", block: (ActivityScenario<MainActivity>) -> Unit) = open(user).use(block)

    /** 等替身打印出（本测试开始后、关于一号车的）依次含 [parts] 的行。 */
    private fun lines() = log.readBytes().let { String(it, from, it.size - from) }.lines().filter { "246f28a1b201" in it }

    /**
     * One iterator is shared across the parts, so each part must be found on a line after the
     * previous part's match; awaitLog("udp drive", "udp stop") needs a stop logged after a drive,
     * not just both somewhere. Every call starts again from the test's first line, so lines
     * already matched by an earlier call count again.
     */
    private fun awaitLog(vararg parts: String) = rule.waitUntil(20_000) {
        // Idling between polls lets the UI coroutines queued on the main thread run, otherwise the
        // commands being waited for might never be sent.
        rule.waitForIdle()
        val lines = lines().iterator()
        parts.all { p -> lines.asSequence().any { p in it } }
    }

    /** 等小车收下一帧带 token（最近一次取得的）的命令：此后 client 已用上这个 token。 */
    private fun awaitTokenInUse() = rule.waitUntil(20_000) {
        rule.waitForIdle()
        // Only lines after the most recent token fetch are searched, for one that was not refused
        // and carries a quoted value of word characters or hyphens.
        lines().takeLastWhile { "backend token" !in it }.any { "refused" !in it && Regex("\"\": \"[\\w-]+\"").containsMatchIn(it) }
    }

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performClick()

    /**
     * Returns a counter of the buffers the registered decoder processes, so callers can wait for
     * decoded video.
     */
    private fun startVideo(s: ActivityScenario<MainActivity>): AtomicInteger {
        val frames = AtomicInteger()
        // 解码器与它的 MediaCodecInfo（H264StreamView 会查低延迟支持）。
        val caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 960, 720))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatSurface)).setProfileLevels(arrayOf()).build()
        // The codec info is registered with the surface colour format and a 960×720 AVC format, so
        // a lookup for an AVC decoder finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(caps).build())
        // The input and output buffers are 512 KiB each, and the callback counts one per processed
        // buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024) { _, _ -> frames.incrementAndGet() })
        // Searches the view tree depth first; the !! below fails the test if no H264StreamView
        // exists on screen.
        fun View.video(): H264StreamView? = this as? H264StreamView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.video() }
        // The texture callback is invoked directly, with the same 960×720 size as the registered
        // format.
        s.onActivity { it.window.decorView.video()!!.onSurfaceTextureAvailable(SurfaceTexture(0), 960, 720) }
        return frames
    }

    @Test
    fun wiringShowsStatusAndKeepsBinding() = robot {
        rule.waitForText("俯仰", substring = true)
        rule.onNodeWithText("刷新").performClick()
        // Refreshing lists the second robot, 246f28a1b202, as online at ::1, and the binding saved
        // for the selected robot holds ::1 and port 47182.
        rule.waitForText("246f28a1b202  在线  ::1")
        assertEquals("::1" to 47182, loadBinding(appContext).let { it.ipAddress to it.streamPort })
        awaitLog("backend heartbeat alice")
        awaitLog("backend token alice")
    }

    @Test
    fun sticksFireGearAndStop() = robot {
        // Drags up by 40 then 10 and releases, which should log a drive command followed by a
        // stop; the turret stick below is dragged right in the same way.
        rule.onNodeWithTag("drive_stick").performTouchInput { down(center); moveBy(Offset(0f, -40f)); moveBy(Offset(0f, -10f)); up() }
        awaitLog("udp drive", "udp stop")
        rule.onNodeWithTag("turret_stick").performTouchInput { down(center); moveBy(Offset(40f, 0f)); moveBy(Offset(10f, 0f)); up() }
        awaitLog("udp drive", "udp stop", "udp turret", "udp stop")
        tap("fire")
        // The turret line can match the one logged by the earlier turret drag, because each
        // awaitLog call starts over from the test's first line.
        awaitLog("udp turret", "mqtt {\"type\":\"fire\"")
        tap("gear_2")
        rule.waitForText("档位 2")
        tap("gear_1")
        tap("stop")
        // Gear 2 and then gear 1 must reach the robot in that order, followed by the stop.
        awaitLog("\"level\": 2}", "\"level\": 1}", "udp stop")
        awaitLog("\"level\": 1}", "mqtt {\"type\":\"voice\"")
    }

    @Test
    fun keyboardAndGamepad() = robot { s ->
        fun key(code: Int, action: Int) = s.onActivity { it.dispatchKeyEvent(KeyEvent(action, code)) }
        // Each key is paired with the log line its key down should produce.
        listOf(KeyEvent.KEYCODE_W to "drive {\"type\": \"drive\", \"\": 1}", KeyEvent.KEYCODE_S to "drive {\"type\": \"drive\", \"\": -1}",
            KeyEvent.KEYCODE_A to "udp drive", KeyEvent.KEYCODE_DPAD_UP to "turret {\"type\": \"turret\", \"\": 1}").forEach { (code, line) ->
            key(code, KeyEvent.ACTION_DOWN)
            awaitLog(line)
            // Counting stops before the release lets the wait below tell this key's stop apart
            // from the ones already logged.
            val stops = lines().count { "udp stop" in it }
            key(code, KeyEvent.ACTION_UP)
            // 松键与下一次按键各在自己的后台任务里发出，等松键的停止到了再按下一个。
            rule.waitUntil(20_000) { lines().count { "udp stop" in it } > stops }
        }
        // Builds a one-pointer joystick MOVE event from the given axes, leaving unset axes at 0,
        // and asserts that the activity reports it as handled.
        fun pad(vararg axes: Pair<Int, Float>) = s.onActivity {
            val coords = MotionEvent.PointerCoords().apply { axes.forEach { (a, v) -> setAxisValue(a, v) } }
            val props = MotionEvent.PointerProperties().apply { id = 0 }
            assertTrue(it.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)))
        }
        pad(MotionEvent.AXIS_Y to -0.5f)
        awaitLog("drive {\"type\": \"drive\", \"\": 0.5}")
        // An event with no axes set centres the stick, which should produce a stop.
        pad()
        awaitLog("drive {\"type\": \"drive\", \"\": 0.5}", "udp stop")
        // 右摇杆纵轴只报 RY 的手柄：向上推，炮塔同样向上。
        pad(MotionEvent.AXIS_RY to -0.5f)
        awaitLog("turret {\"type\": \"turret\", \"\": 0.5}")
        pad()
    }

    @Test
    fun intercomStartsAndStops() {
        // The permission is granted before the activity launches.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 像真麦克风一样每 20 ms 给一帧。
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Returns the full requested size after 20 ms, so the recorder never runs dry.
                 */
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(20) }
            }
        }
        robot {
            awaitLog("backend token alice")
            // The voice button toggles: the first tap should log a talk start, the second a stop
            // after it.
            tap("voice")
            rule.waitForText("结束对讲")
            awaitLog("talk start from port")
            tap("voice")
            rule.waitForText("对讲")
            awaitLog("talk start from port", "talk stop after")
        }
    }

    @Test
    fun liveVideoReachesDecoder() = robot { s ->
        val frames = startVideo(s)
        // The stream is requested with quality 2 when nothing else has been saved; the test then
        // waits until more than five buffers have been decoded.
        awaitLog("h264 /h264?quality=2")
        rule.waitUntil(20_000) { frames.get() > 5 }
    }

    @Test
    fun qualityReachesStreamAndIsKept() = robot { s ->
        startVideo(s)
        awaitLog("h264 /h264?quality=2")
        rule.onNodeWithText("设置").performClick()
        tap("quality_3")
        rule.onNodeWithText("保存画质").performClick()
        // Saving quality 3 must open a new stream with quality=3 after the quality=2 one, and the
        // choice is persisted.
        awaitLog("h264 /h264?quality=2", "h264 /h264?quality=3")
        assertEquals(3, loadQuality(appContext))
    }

    @Test
    fun stickTuningReachesRobotAndIsKept() = robot {
        rule.onNodeWithText("设置").performClick()
        // SetProgress sets the slider value directly, without a drag gesture.
        fun slide(tag: String, v: Float) = rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
        slide("drive_sens", 0.25f)
        slide("turn_rate", 247f)
        slide("pitch_rate", 333f)
        rule.onNodeWithText("保存手感").performClick()
        // Same snapping as in the rule tests: drive 0.25 gives expo 0.75, 247 becomes 240 and 333
        // becomes 350.
        awaitLog("\"drive_expo\": 0.75, \"turn_rate\": 240, \"pitch_rate\": 350")
        rule.onNodeWithText("恢复默认").performClick()
        rule.onNodeWithText("保存手感").performClick()
        // After restoring defaults, the saved rates are 180 and 250, and that turn rate is also
        // what is persisted.
        awaitLog("\"turn_rate\": 240", "\"turn_rate\": 180, \"pitch_rate\": 250")
        assertEquals(StickTuning.Default.turnRate, loadStickTuning(appContext)?.turnRate)
    }

    @Test
    fun remappedKeyFires() = robot { s ->
        rule.onNodeWithText("按键映射").performClick()
        rule.onNodeWithText("开火").performClick()
        rule.waitForText("请按下「开火」的新按键")
        s.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F)) }
        // The learned key is shown by its KeyEvent name and persisted in the mapping; after going
        // back, pressing F must fire.
        rule.waitForText(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F))
        assertEquals(KeyEvent.KEYCODE_F, loadMapping(appContext).keyFor(RobotAction.开火))
        rule.onNodeWithText("返回").performClick()
        s.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F)) }
        awaitLog("mqtt {\"type\":\"fire\"")
    }

    @Test
    fun layoutIsAppliedAndKept() = robot { s ->
        rule.onNodeWithText("控件布局").performClick()
        tap("show_turret")
        tap("edit_positions")
        rule.onNodeWithText("关闭").performClick()
        fun fireAt() = rule.onNodeWithTag("fire").fetchSemanticsNode().positionInRoot
        val before = fireAt()
        // The drag totals (80, −30), so the fire button must move more than 40 right and more than
        // 20 up.
        rule.onNodeWithTag("move_faceButtons").performTouchInput { down(center); moveBy(Offset(40f, 0f)); moveBy(Offset(40f, -30f)); up() }
        val moved = fireAt()
        assertTrue(moved.x - before.x > 40f && moved.y - before.y < -20f)
        rule.onNodeWithText("完成调整").performClick()
        val kept = fireAt()
        // Recreation rebuilds the screen from saved settings, so an unchanged position and the
        // missing turret stick show that both were persisted.
        s.recreate()
        rule.waitForText("在线")
        assertEquals(kept, fireAt())
        rule.onNodeWithTag("turret_stick").assertDoesNotExist()
        rule.onNodeWithTag("drive_stick").assertExists()
    }

    @Test
    fun compassCalibrationRunsToDoneAndStops() = robot("admin") {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("指南针校准").performClick()
        rule.onNodeWithText("开始校准").performClick()
        rule.waitForText("校准中", substring = true)
        rule.waitForText("校准已完成")
        rule.onNodeWithText("开始校准").performClick()
        // 新一轮校准在进行（每 0.5 s 进一格，只等某一格会错过）。
        rule.waitUntil(20_000) { (1..7).any { rule.onAllNodesWithText("覆盖 $it/8").fetchSemanticsNodes().isNotEmpty() } }
        tap("cal_stop")
        rule.waitForText("已停止")
        rule.waitForText("未在校准")
        // Two calibration commands must be logged before the stop action, one for each run.
        awaitLog("(compass calibration)", "(compass calibration)", "\"action\": \"stop\"}")
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("指南针校准").assertDoesNotExist()
    }

    @Test
    fun compassCalibrationWithoutDebugIsRefused() = robot {
        // Waiting until a valid token is in use means the refusal that follows is about
        // permission, not about the token.
        awaitTokenInUse()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("指南针校准").performClick()
        rule.onNodeWithText("开始校准").performClick()
        awaitLog("udp refused (no_permission)")
        // The refusal reaches the user as a toast, which can only be shown from the main thread
        // that the rule's dispatcher provides.
        rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast()?.contains("没有对应权限") == true }
    }

    @Test
    fun renewedBindingFetchesNewToken() = robot {
        awaitTokenInUse()
        val session = BackendClient.loadSession(appContext)!!
        // Unbinding and binding again invalidates the token held by the app, so the next command
        // must be refused with token_invalid and a new token fetched.
        BackendClient.unbind(appContext, session, "246f28a1b201")
        BackendClient.bind(appContext, session, "246f28a1b201")
        tap("gear_2")
        awaitLog("backend token alice", "udp refused (token_invalid)", "backend token alice")
        awaitTokenInUse()
        tap("gear_3")
        rule.waitForText("档位 3")
        // Gear 3 reaches the robot only after the refusal, using the new token.
        awaitLog("udp refused (token_invalid)", "\"level\": 3}")
    }

    @Test
    fun voiceAssistantTalksToRobot() {
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first 64-character hex string in stubs/PINS.txt is stored under the device id before
        // launch, so the app starts already paired for direct requests.
        val pin = Regex("[0-9a-f]{64}").find(File("stubs/PINS.txt").readText())!!.value
        appContext.getSharedPreferences("ir_direct_pins", Context.MODE_PRIVATE).edit().putString("246f28a1b201", pin).commit()
        robot {
            awaitLog("backend token alice")
            tap("voice_mode")
            tap("voice")
            rule.waitForText("已连接，请按住说话")
            // Holding the talk button starts listening; the release goes to the node by its new
            // label, because the label changes while speech is being sent.
            rule.onNodeWithText("按住说话").performTouchInput { down(center) }
            rule.waitForText("正在听…")
            rule.onNodeWithText("正在说话…").performTouchInput { up() }
            rule.waitForText("播放完毕，请按住说话")
            awaitLog("https /xiaozhi/open", "https /xiaozhi/talk")
        }
    }
}
