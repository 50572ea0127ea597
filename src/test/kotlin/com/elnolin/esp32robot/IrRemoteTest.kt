/*
 * Exercises the IR remote page end to end: adding library devices, power-button matching, air
 * conditioner protocol cards, direct sends to a paired robot and learning a button. Before each
 * test a session and robot R1 are stored, the log length is marked, MainActivity is launched and
 * the IR page opened; the scenario is closed after each test. Checks either wait for on-screen
 * text, read the saved devices back from IrLibrary, or wait for a log line that contains every
 * given fragment. Expected pulse strings are computed from the bundled library through pattern(),
 * so they follow the library data rather than fixed numbers.
 */
package com.elnolin.esp32robot

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 红外遥控（jobs 20–24）：从控制页的“红外遥控”进入，对着机器人替身发送。 */
@RunWith(RobolectricTestRunner::class)
class IrRemoteTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val log = File("stubs/run/standins.log")
    private var mark = 0L

    @Before
    fun openIr() {
        storeSession()
        BackendClient.saveSelected(appContext, SelectedRobot(R1, "24:6F:28:A1:B2:01", "一号车"))
        // The mark is taken before launch, so lines written during startup are searched as well.
        mark = log.length()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithTag("open_ir").performClick()
    }

    @After
    fun close() = scenario.close()

    /**
     * Matches the first clickable node whose text contains the given string, and scrolls to it
     * first because the lists can run off screen.
     */
    private fun tap(text: String) = rule.onNode(hasText(text, substring = true) and hasClickAction()).performScrollTo().performClick()
    private fun tag(t: String) = rule.onNodeWithTag(t).performScrollTo().performClick()

    /** 等到替身日志里出现一行新记录，同时含有所有片段（去掉空格后比较）。 */
    private fun robotLogs(vararg parts: String) = rule.waitUntil(20_000) {
        // Spaces are removed from the log lines but not from the parts, so parts must be written
        // without spaces; one line has to hold all the parts at once.
        log.readBytes().let { it.copyOfRange(mark.toInt(), it.size) }.decodeToString().lines().any { l -> l.replace(" ", "").let { s -> parts.all { it in s } } }
    }

    /**
     * Takes brand and model by index within the category and the first button with the label,
     * joined with commas to match the log; first throws if no button has that label.
     */
    private fun pattern(cat: String, brand: Int, model: Int, label: String) =
        IrLibrary.brands(appContext, cat)[brand].models[model].buttons.first { it.label == label }.pulseList().joinToString(",")

    @Test
    fun addTvFromLibraryPressAndDelete() {
        tag("ir_add"); tap("电视"); tap("海信"); tap("CN3A57")
        // The button sends a signal while the model is still being previewed, before the device is
        // saved.
        tap("电源")
        robotLogs("ir_send", pattern("tv", 0, 0, "电源"))
        tag("ir_save")
        rule.waitForText("海信 Hisense 电视", substring = true)
        tap("音量+")
        robotLogs("ir_send", pattern("tv", 0, 0, "音量+"))
        assertEquals("CN3A57", IrLibrary.loadDevices(appContext).single().model)
        tag("ir_delete")
        rule.waitForText("还没有设备")
        assertEquals(0, IrLibrary.loadDevices(appContext).size)
    }

    @Test
    fun matchFanByPowerButtons() {
        tag("ir_add"); tap("风扇"); tap("美的"); tap("一键匹配")
        robotLogs("ir_send", pattern("fan", 0, 0, "电源"))
        // Answering no moves on to the brand's second model; yes accepts it and opens that model's
        // button page.
        tag("ir_match_no")
        robotLogs("ir_send", pattern("fan", 0, 1, "电源"))
        tag("ir_match_yes")
        rule.waitForText("美的 Midea FS40-B：按键试发")
    }

    @Test
    fun acFromLibraryAndProtocolCardSyncsWithRobot() {
        tag("ir_add"); tap("空调"); tap("格力 Gree"); tap("YB0F2"); tag("ir_save")
        rule.waitForText("格力协议：制冷 26° · 自动风")
        rule.onNodeWithTag("ir_back").performClick()
        tag("ir_add"); tap("空调"); tap("按协议添加：美的协议（R05D）")
        rule.waitForText("美的协议（R05D）：制冷 26° · 自动风")
        // Six presses from 26° end at 30°, so the setpoint stops there.
        repeat(6) { tag("ac_up") }
        rule.waitForText("设定温度 30°C")
        robotLogs("ac_sync", "\"name\":\"美的空调\"", "\"codec\":\"coolix:B2\"", "\"state\":\"1,COOL,30,AUTO,0\"")
        tag("ac_fan")
        robotLogs("ac_sync", "\"state\":\"1,COOL,30,LOW,0\"")
        tag("ac_mode")
        // After the mode change the fan control is disabled; the state logged below shows the mode
        // as DRY with the LOW fan kept.
        rule.onNodeWithTag("ac_fan").assertIsNotEnabled()
        tag("ac_swing")
        // The swing button sends the codec's swing-toggle pulses as an ordinary IR send.
        robotLogs("ir_send", CoolixCodec().swingTogglePulses().joinToString(","))
        tag("ac_power")
        robotLogs("ac_sync", "\"state\":\"0,DRY,30,LOW,1\"")
        rule.waitForText("美的协议（R05D）：关机")
        // 机器人推送的状态（5 秒本地窗口已过）经 RobotStatusCallback 显示出来。
        IrLibrary.lastLocalAcChangeMillis = 0
        // The callback is invoked directly with a status carrying a robot AC sync, as if the robot
        // had pushed it.
        RobotStatusCallback(AcApplyMemo(), appContext, mutableStateOf(RobotBinding.Empty.copy(macAddress = "24:6F:28:A1:B2:01")),
            mutableStateOf(status()), mutableStateOf(emptyMap()))
            .invoke(status(RobotAcSync("美的空调", "coolix:B2", "1,HEAT,28,HIGH,0")))
        rule.waitForText("美的协议（R05D）：制热 28° · 高风")
    }

    @Test
    fun pairedRobotSendsTfLinkedButtonDirectly() {
        val pin = File("stubs/PINS.txt").readText().let { Regex("[0-9a-f]{64}").find(it)!!.value }
        // The pin is entered in upper case, yet the stored value equals the lower-case original.
        rule.onNodeWithTag("ir_pin").performTextReplacement(pin.uppercase())
        tag("ir_pin_save")
        rule.waitForText("已保存小车证书配对")
        assertEquals(pin, appContext.getSharedPreferences("ir_direct_pins", Context.MODE_PRIVATE).getString(R1, null))
        tag("ir_add"); tap("电视"); tap("海信"); tap("CN3A57"); tag("ir_save")
        tap("音量+")
        rule.waitForText("小车已发送「音量+」")
        // With the pin saved, a button linked to a TF model goes over the direct /ir/send request
        // with the model id and a button index.
        robotLogs("/ir/send", "\"model\":\"5f1c2a3b4d5e6f7081920a1b\",\"button\":0")
    }

    @Test
    fun learnButtonFromRobotPattern() {
        tag("ir_custom")
        rule.onNodeWithTag("ir_learn_name").performTextReplacement("投影开关")
        tag("ir_learn")
        var sent = 0L
        rule.waitUntil(20_000) {
            // 小车上报的红外波形（QoS 0，订阅就绪前可能丢失，故隔几秒重发）。
            if (System.currentTimeMillis() - sent > 3000) {
                sent = System.currentTimeMillis()
                ProcessBuilder("mosquitto_pub", "-V", "mqttv5", "-h", "127.0.0.1", "-p", "8883", "--cafile", "stubs/ca.pem",
                    "--insecure", "-t", "robot/$R1/ir", "-m", """{"pattern":[9000,4500,560,1690,560]}""").start().waitFor()
            }
            // The loop ends once the single saved device has a button; single throws if there is
            // not exactly one device.
            IrLibrary.loadDevices(appContext).single().buttons.isNotEmpty()
        }
        rule.waitForText("已学会「投影开关」")
        tap("投影开关")
        // The learned button replays exactly the pulses that were published.
        robotLogs("ir_send", "[9000,4500,560,1690,560]")
    }

    /**
     * A status for R1 at ::1 that is not retained, with an optional AC sync attached.
     */
    private fun status(ac: RobotAcSync? = null) =
        DeviceStatus(R1, "::1", 47182, 81, 8208, 8209, "24:6F:28:A1:B2:01", 1, 1, false, ac = ac)

    /**
     * The device id is the robot's MAC address without colons, in lower case.
     */
    private companion object { const val R1 = "246f28a1b201" }
}
