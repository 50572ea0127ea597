/*
 * Builds the robot control page: it creates one MQTT client per selected robot, wires that
 * client's callbacks into Compose state, fetches a token, and reports heartbeats. Stick, fire,
 * gear and stop commands go through send, which queues each one on a single-thread IO dispatcher
 * in the order it was submitted. Which dialog is open is held in one string state, and the key
 * mapping page replaces the whole screen. Controls sit in a fixed-height box at saved offsets, and
 * edit mode lets the user drag them and store the new positions.
 */
package com.elnolin.esp32robot

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val TAG = "ControlScreen"

/** 控制页：连上所选小车，显示状态与视频，摇杆、按键、语音、外设与设置。 */
@Composable
fun ControlScreen(session: UserSession, robot: SelectedRobot, onBack: () -> Unit) {
    val context = LocalContext.current
    // Throws if the context is not a MainActivity; the activity is needed to install
    // peripheralInput below.
    val activity = context as MainActivity
    val scope = rememberCoroutineScope()
    // 发给小车的命令依次在一条后台线程上执行：UDP 不能在主线程发，且松杆不能跑到推杆前面。
    val io = remember { @OptIn(ExperimentalCoroutinesApi::class) Dispatchers.IO.limitedParallelism(1) }
    // send never waits: it launches and returns at once, so main-thread callers do not block, and
    // order is kept by the dispatcher with parallelism 1.
    val send: (suspend () -> Unit) -> Unit = { block -> scope.launch(io) { block() } }
    // Keyed on robot, so choosing another robot builds a new client and restarts every effect
    // keyed on client.
    val client = remember(robot) { RobotMqttClient(robot.mac) }
    val binding = remember(robot) {
        // The saved binding is used only if its MAC matches this robot; otherwise an empty binding
        // that carries this robot's id and MAC is used.
        mutableStateOf(loadBinding(context).takeIf { it.macAddress == robot.mac }
            ?: RobotBinding.Empty.copy(robotId = robot.deviceId, macAddress = robot.mac))
    }
    // 收到小车状态前视为离线（保留快照不算在线）。
    val deviceStatus = remember(robot) {
        mutableStateOf(DeviceStatus(robot.deviceId, "", binding.value.streamPort, 81, 8208, 8209, robot.mac, 0, 0, true))
    }
    val discovered = remember(robot) { mutableStateOf(emptyMap<String, DeviceStatus>()) }
    val imu = remember(robot) { mutableStateOf<ImuSample?>(null) }
    // 0 means no gear has been reported; the status text shows it as unknown.
    val gear = remember(robot) { mutableStateOf(0) }
    val talkActive = remember(robot) { mutableStateOf(false) }
    // Passed to the auth-error callback; any change to it reruns the token fetch below.
    val tokenRefresh = remember(robot) { mutableStateOf(0) }
    val pendingUpdate = remember { mutableStateOf<AppUpdate?>(null) }
    var token by remember(robot) { mutableStateOf<String?>(null) }
    // Callbacks and the saved stick tuning are set before connect(), then the saved IPv6 endpoint
    // is applied.
    DisposableEffect(client) {
        client.onStatus = RobotStatusCallback(AcApplyMemo(), context, binding, deviceStatus, discovered)
        client.onImu = ImuSampleCallback(imu)
        client.onGear = RobotControllerGearCallback(gear)
        client.onAuthError = CommandRejectedCallback(scope, context, tokenRefresh)
        client.onTalkState = TalkStateCallback(talkActive, context)
        client.onUpdateManifest = MqttManifestCallback(context, scope, pendingUpdate)
        loadStickTuning(context)?.let { client.stickTuning = it }
        client.connect()
        client.useSavedEndpoint(binding.value.ipv6Address)
        RobotClientDisposable(client)
    }
    // Reruns whenever tokenRefresh changes. A BackendException is only logged, so the previous
    // token stays, or the token stays null if the first fetch fails.
    LaunchedEffect(client, tokenRefresh.value) {
        try {
            val fetched = withContext(Dispatchers.IO) { fetchRobotToken(context, session, robot) }
            token = fetched.token
            client.token = fetched.token
        } catch (e: BackendException) {
            Log.w(TAG, "token failed", e)
        }
    }
    var tick by remember { mutableIntStateOf(0) }
    // 每次心跳后 tick++：没有新状态时也按时间重新判断在线。
    LaunchedEffect(robot) { reportHeartbeats(context, session, robot.deviceId) { tick++ } }
    val mapping = remember { mutableStateOf(loadMapping(context)) }
    val learning = remember { mutableStateOf<RobotAction?>(null) }
    // mapping is a key here: each remap rebuilds the PeripheralInputController, and leaving the
    // screen removes it from the activity.
    DisposableEffect(client, mapping.value) {
        activity.peripheralInput = PeripheralInputController(
            mapping.value, client, scope, LearningActionProvider(learning), LearnKeyCallback(context, mapping, learning),
        )
        onDispose { activity.peripheralInput = null }
    }
    var layout by remember { mutableStateOf(loadLayout(context)) }
    var positions by remember { mutableStateOf(loadPositions(context)) }
    var editing by remember { mutableStateOf(false) }
    var quality by remember { mutableIntStateOf(loadQuality(context)) }
    var voiceMode by remember { mutableStateOf(VoiceControlMode.Intercom) }
    var videoRatio by remember { mutableFloatStateOf(4f / 3f) }
    var dialog by remember { mutableStateOf("") }
    // Reset when a drive-stick drag starts; it filters every drive sample before that sample is
    // queued.
    val axisLock = remember { TouchAxisLock() }
    // The permission result is ignored: startTalk runs either way.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // 未授权时 startTalk 自己提示“需要麦克风权限”。
        client.startTalk(context)
    }
    // Rebuilt on every recomposition, so talkActive, voiceMode and dialog are read fresh each
    // time.
    val callbacks = ControlCallbacks(
        onOpenSettings = { dialog = "settings" },
        onOpenMapping = { dialog = "mapping" },
        onOpenLayout = { dialog = "layout" },
        onDrive = { x, y ->
            val (lx, ly) = axisLock.filter(x, y)
            send { sendDrive(client, lx, ly) }
        },
        onTurret = { x, y -> send { sendTurret(client, x, y) } },
        onDriveRelease = { send { sendReleaseDrive(client) } },
        onTurretRelease = { send { sendReleaseTurret(client) } },
        onFire = { send { sendFire(client) } },
        talkActive = talkActive.value,
        xiaozhiActive = dialog == "xiaozhi",
        voiceMode = voiceMode,
        onPrimaryVoice = {
            when {
                // Order matters: Xiaozhi mode always opens its dialog; otherwise a running talk is
                // stopped; otherwise talk starts if the microphone is granted; otherwise
                // permission is requested first.
                voiceMode == VoiceControlMode.Xiaozhi -> dialog = "xiaozhi"
                // Only stopTalk goes through the command queue; startTalk is called directly on
                // the calling thread.
                talkActive.value -> send { client.stopTalk() }
                ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED -> client.startTalk(context)
                else -> micLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        onToggleVoiceMode = {
            voiceMode = if (voiceMode == VoiceControlMode.Intercom) VoiceControlMode.Xiaozhi else VoiceControlMode.Intercom
        },
        onXiaozhi = { dialog = "xiaozhi" },
        onStop = { send { voiceThenStop(client) } },
    )
    val b = binding.value
    val close = { dialog = "" }
    // Only one dialog shows at a time, and an empty or unknown value shows none. For Xiaozhi the
    // address is empty when no IPv6 is known; otherwise it is the bracketed IPv6 plus the stream
    // port, e.g. 2001:db8::5 and port 81 give [2001:db8::5]:81.
    when (dialog) {
        "settings" -> ControlSettingsDialog(client, quality, { quality = it; saveQuality(context, it) }, { dialog = "calibration" }, close)
        "calibration" -> CompassCalDialog(client, send, close)
        "layout" -> ControlLayoutDialog(layout, editing, { layout = it; saveLayout(context, it) }, { editing = it }, close)
        "xiaozhi" -> PhoneXiaozhiDialog(
            robot.deviceId, if (b.ipv6Address.isBlank()) "" else "[${b.ipv6Address}]:${b.streamPort}", token.orEmpty(), close,
        )
        "ir" -> IrRemoteDialog(client, robot.deviceId, b.ipv6Address, b.streamPort, token, close)
    }
    // The update dialog can appear on top of any other dialog; dismissing it clears pendingUpdate.
    pendingUpdate.value?.let { OnlineUpdateDialog(it) { pendingUpdate.value = null } }
    if (dialog == "mapping") {
        // Leaving the mapping page clears learning, so later key presses stop being treated as new
        // bindings.
        KeyMappingPage(mapping.value, learning) { learning.value = null; close() }
        // Returning early skips the controls below, while the state and effects declared above
        // keep running.
        return
    }
    @Composable
    fun BoxScope.placed(item: ControlItem, alignment: Alignment, content: @Composable () -> Unit) {
        // Each control sits at its alignment plus its saved offset in dp.
        val o = positions.offsetFor(item)
        Box(Modifier.align(alignment).offset(o.x.dp, o.y.dp)) {
            content()
            // 编辑模式下盖一层拖动把手，拖动只挪位置，不触发控件。
            if (editing) Box(
                Modifier.matchParentSize().testTag("move_${item.key}").background(Color(0x552196F3)).pointerInput(item) {
                    // Drag deltas arrive in pixels, and dividing by density stores dp to match
                    // offset(o.x.dp): a 30 px drag at density 3 moves the control 10 dp. Positions
                    // are written to preferences once, when the drag ends.
                    detectDragGestures(onDragEnd = { savePositions(context, positions) }) { change, drag ->
                        change.consume()
                        positions = positions.shifted(item, drag.x / density, drag.y / density)
                    }
                },
            )
        }
    }
    val status = deviceStatus.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回") }
            Text(robot.title, fontWeight = FontWeight.Bold)
            // Keyed on status and tick, so online is recomputed for each new status or heartbeat
            // tick, not on every recomposition.
            Text(if (remember(status, tick) { status.isOnline() }) "在线" else "离线", Modifier.padding(start = 12.dp))
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            TextButton(onClick = callbacks.onOpenSettings) { Text("设置") }
            TextButton(onClick = callbacks.onOpenMapping) { Text("按键映射") }
            TextButton(onClick = callbacks.onOpenLayout) { Text("控件布局") }
            TextButton(onClick = { dialog = "ir" }, Modifier.testTag("open_ir")) { Text("红外遥控") }
        }
        // Quality is added as a query parameter, e.g. quality 3 gives url?quality=3; a blank
        // stream URL stays empty.
        val streamUrl = b.streamUrl.takeIf { it.isNotBlank() }?.let { "$it?quality=$quality" }.orEmpty()
        // factory runs once. update pushes the URL on each recomposition, and the reported video
        // size replaces the default 4:3 ratio, e.g. 1280×720 gives about 1.78.
        AndroidView(
            factory = { H264StreamView(it).apply { onVideoSizeChanged = { w, h -> videoRatio = w.toFloat() / h } } },
            update = { it.setStreamUrl(streamUrl) },
            modifier = Modifier.fillMaxWidth().aspectRatio(videoRatio).background(Color.Black),
        )
        if (editing) Button(onClick = { editing = false }) { Text("完成调整") }
        // A fixed height gives the aligned controls and their offsets a stable frame.
        Box(Modifier.fillMaxWidth().height(340.dp)) {
            if (layout.showMoveJoystick) placed(ControlItem.MoveJoystick, Alignment.BottomStart) {
                // Only the drive stick resets the axis lock when a drag starts; the turret stick
                // does nothing on start.
                Stick("移动", "drive_stick", axisLock::reset, callbacks.onDrive, callbacks.onDriveRelease)
            }
            if (layout.showTurretJoystick) placed(ControlItem.TurretJoystick, Alignment.BottomEnd) {
                Stick("视角", "turret_stick", {}, callbacks.onTurret, callbacks.onTurretRelease)
            }
            // Fire and voice share one movable item, which is shown if either one is enabled.
            if (layout.showFireButton || layout.showVoiceButton) placed(ControlItem.FaceButtons, Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (layout.showFireButton) PadButton("开火", "fire", callbacks.onFire)
                    if (layout.showVoiceButton) PadButton(
                        when {
                            callbacks.voiceMode == VoiceControlMode.Xiaozhi -> "小智"
                            callbacks.talkActive -> "结束对讲"
                            else -> "对讲"
                        },
                        "voice", callbacks.onPrimaryVoice,
                    )
                }
            }
            placed(ControlItem.SystemButtons, Alignment.TopCenter) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Gear buttons 1 to 3 are each queued through send together with the context.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        (1..3).forEach { n -> PadButton("$n 档", "gear_$n") { send { sendGear(client, n, context) } } }
                        PadButton("停止", "stop", callbacks.onStop)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        PadButton(if (callbacks.voiceMode == VoiceControlMode.Intercom) "语音：对讲" else "语音：小智", "voice_mode", callbacks.onToggleVoiceMode)
                        PadButton("手机小智", "xiaozhi", callbacks.onXiaozhi)
                    }
                }
            }
            // The shoulder buttons and system buttons are always shown; the layout has no switch
            // for them.
            placed(ControlItem.LeftShoulder, Alignment.CenterStart) { PadButton("L", "left_shoulder", ShoulderButtonAction) }
            placed(ControlItem.RightShoulder, Alignment.CenterEnd) { PadButton("R", "right_shoulder", ShoulderButtonAction) }
        }
        // The stream port comes from the binding, while the control and audio ports come from the
        // latest status.
        Text("地址 ${b.ipv6Address.ifBlank { "未知" }}  视频端口 ${b.streamPort}  控制端口 ${status.ctrlPort}  音频端口 ${status.audioPort}")
        // Battery parts are left out while their values are null.
        Text("运行 ${status.uptimeS} 秒  空闲内存 ${status.freeHeap} 字节" +
            status.batPct?.let { "  电量 $it%" }.orEmpty() + status.batMv?.let { "  电池 $it mV" }.orEmpty())
        Text(imu.value?.attitudeText ?: "姿态未知")
        Text("档位 ${gear.value.takeIf { it > 0 } ?: "未知"}")
        // These fields come from RobotStatus.Default, not from deviceStatus.
        RobotStatus.Default.run {
            Text("坐标 $coordinate  姿态 $attitude")
            Text("生命 $health  弹药 $ammo  受损 $damage  异常 $abnormal")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("MQTT 上的小车")
            TextButton(onClick = { client.refreshDeviceList() }) { Text("刷新") }
        }
        // Filled by the status callback; Refresh asks the client for the device list again.
        discovered.value.values.forEach {
            Text("${it.robotId}  ${if (it.isOnline()) "在线" else "离线"}  ${it.ipv6}")
        }
    }
}

@Composable
private fun PadButton(label: String, tag: String, onClick: () -> Unit) =
    Button(onClick = onClick, Modifier.testTag(tag), contentPadding = PaddingValues(horizontal = 10.dp)) { Text(label) }

/** 屏幕摇杆：拖动时按半径归一化（上为正），松手回中。 */
@Composable
private fun Stick(label: String, tag: String, onStart: () -> Unit, onMove: (Float, Float) -> Unit, onRelease: () -> Unit) {
    // Knob offset from the centre, in pixels.
    var knob by remember { mutableStateOf(Offset.Zero) }
    Box(
        Modifier.size(120.dp).testTag(tag).background(Color(0x33808080), CircleShape).pointerInput(Unit) {
            // Radius in pixels is half the box width.
            val radius = size.width / 2f
            fun end() {
                knob = Offset.Zero
                onRelease()
            }
            // A drag start re-centres the knob; both a normal end and a cancel re-centre it and
            // call onRelease.
            detectDragGestures(onDragStart = { knob = Offset.Zero; onStart() }, onDragEnd = ::end, onDragCancel = ::end) { change, drag ->
                change.consume()
                // Clamped to the circle: a point beyond the radius is scaled back onto the rim, so
                // with radius 150 px a knob at (300, 0) becomes (150, 0).
                knob = (knob + drag).let { if (it.getDistance() > radius) it * (radius / it.getDistance()) else it }
                // Each axis is in -1..1 with up positive, because screen y grows downward: a knob
                // at (0, -75) with radius 150 sends (0, 0.5).
                onMove(knob.x / radius, -knob.y / radius)
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.offset { IntOffset(knob.x.roundToInt(), knob.y.roundToInt()) }.size(44.dp).background(Color(0x99808080), CircleShape))
        Text(label)
    }
}
