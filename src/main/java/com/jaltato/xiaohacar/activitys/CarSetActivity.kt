/*
 * Runs the car settings screen: it loads the stored card configuration into the app object, draws
 * switches and rows whose visibility follows the device's function bytes, and turns user actions
 * into BLE commands through BleCTools. BLE events come back through bleListener. A header message
 * calls refreshSettings, which re-syncs switches, rows and pairing dialogs. Two timeouts are
 * posted to mainHandler (messages 1 and 2); the matching success or failure events remove them.
 * The firmware update runs check, confirm, download and upgrade in that order through UpdateManage
 * and OtaUpdater. progressDialogView and otaUpdater are shared between that flow and
 * upgradeCallback. The static ProgressDialogView.buttonType, set before each stage, picks the
 * branch taken by progressClickListener. onCreate registers the listener and onDestroy removes it
 * under the same class-name key.
 */
package com.jaltato.xiaohacar.activitys

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.h
import com.jaltato.xiaohacar.R
import com.jaltato.xiaohacar.ble.BleCTools
import com.jaltato.xiaohacar.http.HttpManager
import com.jaltato.xiaohacar.http.interfaces.HttpResultListener
import com.jaltato.xiaohacar.log.LogUtils
import com.jaltato.xiaohacar.update.OtaUpdater
import com.jaltato.xiaohacar.update.UpdateManage
import com.jaltato.xiaohacar.utils.BtModeSelector
import com.jaltato.xiaohacar.utils.ToastUtils
import com.jaltato.xiaohacar.views.CarSetView
import com.jaltato.xiaohacar.views.CustomBindDialog
import com.jaltato.xiaohacar.views.CustomDialog
import com.jaltato.xiaohacar.views.CustomPromissDialog
import com.jaltato.xiaohacar.views.DialogView
import com.jaltato.xiaohacar.views.LoadingDialog
import com.jaltato.xiaohacar.views.ProgressDialogView
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.i.b_2
import org.json.JSONObject
import java.io.File

class CarSetActivity : BaseActivity() {

    /**
     * Parsed copy of the sp_json_type preference, rebuilt in both onCreate and onResume. It stays
     * null while that preference still holds the "default" marker or fails to parse.
     */
    private var configJson: JSONObject? = null
    /**
     * Closed in two places. The delayed message 2 on mainHandler closes it, and so does a state 29
     * BLE event whose newStatus is not 1. Both paths show the same failure toast.
     */
    private var stateDialog: CustomDialog? = null
    private var pendingText: String? = null
    /**
     * Created on first use by showHidBindDialog and then reused. refreshSettings calls with source
     * 0, so an open dialog can move to state 3 or close once hidPaired reports 1.
     */
    private var hidBindDialog: CustomBindDialog? = null
    /**
     * Created by showSppBindDialog when called with source 1. listenConnectedBtDevices and later
     * source 0 calls move it to state 3, or reset and close it.
     */
    private var sppBindDialog: CustomBindDialog? = null

    /**
     * Built by requestStoragePermission. onRequestPermissionsResult dereferences it for request
     * codes 32 to 35, so those results expect this instance to exist already.
     */
    private var permissionDialog: CustomPromissDialog? = null
    /**
     * Shared by the manual update click, startAutoOta and upgradeCallback. It is created lazily,
     * then released and set to null in onStopOTA, so the next upgrade always starts from a new
     * instance.
     */
    private var otaUpdater: OtaUpdater? = null
    private var passwordDialog: CustomDialog? = null
    /**
     * Singleton obtained in onCreate. Its updateInfo is cleared before each check, and onStopOTA
     * reads it again to find the downloaded firmware file.
     */
    private var updateManage: UpdateManage? = null
    /**
     * One progress dialog reused across checking, downloading, upgrading, finishing and error.
     * Every callback that touches it creates it first if it is still null.
     */
    private var progressDialogView: ProgressDialogView? = null

    /**
     * The first argument selects the stage. Values 0, 1 and 2 match the
     * ProgressDialogView.buttonType values this activity sets before each stage. Typical path: the
     * check finds a version (0, confirm), then the user presses upgrade (2, download and flash),
     * then the upgrade ends (1, leave). A retry after onError also uses 2.
     */
    private val progressClickListener =
        ProgressDialogView.ClickListenerInterface { buttonType, _ ->
            if (buttonType == 1) {
                if (progressDialogView != null && progressDialogView!!.isShowing) {
                    progressDialogView!!.dismiss()
                }
                // Pressed on the finished dialog that onStopOTA sets up, so completing an upgrade
                // also closes the settings screen.
                finish()
            } else if (buttonType == 0) {
                // Confirm was pressed on the new-version prompt. The dialog switches to the
                // upgrade button and buttonType 2, so the next press falls through to the download
                // branch below.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        progressDialogView!!.setTitleText("")
                        progressDialogView!!.setProgressState(-2, null)
                        ProgressDialogView.buttonType = 2
                        progressDialogView!!.setButtonText("升级")
                        if (!progressDialogView!!.isShowing) {
                            progressDialogView!!.show()
                        }
                    }
                })
            } else {
                // Reached for the upgrade button and for the retry button from onError. prepare
                // runs before the download starts, so startOTA later works on a prepared updater.
                otaUpdater!!.prepare()
                progressDialogView!!.setTitleText("正在下载更新软件")
                progressDialogView!!.setProgressState(-1, null)
                progressDialogView!!.setButtonText(null)
                if (!progressDialogView!!.isShowing) {
                    progressDialogView!!.show()
                }
                // updateState 1 delivers the downloaded file path and -1 reports failure. Any
                // other value changes nothing. The trailing 1 is the same argument that
                // checkUpdate receives.
                updateManage!!.download(object :UpdateManage.UPdateLissenner{
                    override fun updateState(updateState: Int, path: String?) {
                        if (updateState == 1){
                            runOnUiThread(object :Runnable{
                                override fun run() {
                                    progressDialogView!!.setTitleText("下载成功,开始升级")
                                    progressDialogView!!.setProgressState(-1, null)
                                    progressDialogView!!.setButtonText(null)
                                    if (!progressDialogView!!.isShowing) {
                                        progressDialogView!!.show()
                                    }
                                }
                            })
                            // The file path is handed to the OTA config's r before startOTA. The
                            // upgrade is started with upgradeCallback, which drives the dialog
                            // from here on. The UI text above is only posted, so it may appear
                            // after these calls begin.
                            otaUpdater!!.getOtaConfig().r(path)
                            Thread.sleep(1000)
                            otaUpdater!!.startOTA(upgradeCallback)
                        }else if (updateState == -1){
                            runOnUiThread(object :Runnable{
                                override fun run() {
                                    progressDialogView!!.setTitleText("下载失败")
                                    progressDialogView!!.setProgressState(-1, null)
                                    progressDialogView!!.setButtonText(null)
                                    if (progressDialogView!!.isShowing){
                                        progressDialogView!!.dismiss()
                                    }
                                    // A failed download only dismisses the dialog and shows a
                                    // toast. The user must press the OTA row again to run a new
                                    // check.
                                    app?.let { ToastUtils.show(it,"下载失败",Gravity.CENTER) }
                                }
                            })
                        }
                    }
                },1);
            }
        }
    /**
     * Timeout and delay handler on the main looper. Message 0 reconnects BLE three seconds after
     * onStopOTA. Message 1 is the five-second password timeout from showPasswordDialog. Message 2
     * closes stateDialog with a failure toast. Each arm runs after the default dispatch.
     */
    private val mainHandler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            when (msg.what) {
                0 -> {
                    // Reconnects to the MAC stored in mUserInfo.btMac. The OTA finish handler
                    // schedules this, so the car link comes back after the firmware restarts the
                    // connection.
                    app?.let { it.getBleCTools().reconnect(it.mUserInfo.btMac) }
                }

                1 -> {
                    // Fires only if no state 12 common message removed it first, so reaching here
                    // means the password reply never came within five seconds.
                    if (passwordDialog != null && passwordDialog!!.isShowing) {
                        passwordDialog!!.dismiss()
                    }
                    ToastUtils.show(this@CarSetActivity,"设置失败", Gravity.CENTER)
                }

                2 ->{
                    // Same timeout pattern as message 1, for stateDialog. The state 29 branch of
                    // bleListener removes this message when it handles the failure itself.
                    if (stateDialog != null && stateDialog!!.isShowing) {
                        stateDialog!!.dismiss()
                    }
                    ToastUtils.show(this@CarSetActivity,"设置失败", Gravity.CENTER)
                }
            }
        }
    }
    private var loadingDialog: LoadingDialog? = null
    private var passwordInputDialog: DialogView? = null
    /**
     * Registered in onCreate and removed in onDestroy under getLocalClassName, so both calls must
     * use the same key. UI work is posted with runOnUiThread because these callbacks are not
     * assumed to arrive on the main thread.
     */
    private val bleListener: BleCTools.BleLissenner = object : BleCTools.BleLissenner {
        override fun onBleState(state: Int, newStatus: Int) {
            // onResume writes state 29 with value 1 through setBleState. A later state 29 event
            // carrying any other newStatus is treated as a failed setting.
            if (state == 29 && newStatus != 1) {
                runOnUiThread(Runnable {
                    if (stateDialog != null && stateDialog!!.isShowing) {
                        stateDialog!!.dismiss()
                    }
                    // Removing message 2 stops the pending timeout from showing a second failure
                    // toast for the same attempt.
                    mainHandler.removeMessages(2)
                    ToastUtils.show(this@CarSetActivity, "设置失败", Gravity.CENTER)
                })
            }
        }

        override fun onBleMsg(state: Int, data: String) {
        }

        override fun getdate(dates: ByteArray, len: Int) {
        }

        // Each header message re-runs refreshSettings, which re-reads every switch and row from
        // BleCTools and closes the loading dialog opened in onCreate.
        override fun onBleHealderMsg() {
            runOnUiThread { refreshSettings() }
        }

        override fun onBleCommonMsg(state: Int) {
            // State 12 completes a password change. Removing message 1 cancels the five-second
            // timeout that showPasswordDialog posted, so only the success toast appears.
            if (state == 12){
                runOnUiThread {
                    if (passwordDialog != null && passwordDialog!!.isShowing) {
                        passwordDialog!!.dismiss()
                    }
                    mainHandler.removeMessages(1)
                    ToastUtils.show(this@CarSetActivity, "设置成功", Gravity.CENTER)
                }
            }
        }
    }

    /**
     * Maps the popup choice to a command: far sends 2, middle sends 1, near sends 0. The success
     * toast is shown before the command is sent, with no reply awaited. Returning false leaves the
     * click unconsumed, as the listener contract allows.
     */
    private val distanceMenuListener = PopupMenu.OnMenuItemClickListener {
        when (it.itemId) {
            R.id.menu_far -> {
                ToastUtils.show(this@CarSetActivity, "设置成功", Gravity.CENTER)
                app.getBleCTools().sendCommand(2)
            }
            R.id.menu_mid -> {
                ToastUtils.show(this@CarSetActivity, "设置成功", Gravity.CENTER)
                app.getBleCTools().sendCommand(1);
            }
            R.id.menu_near -> {
                ToastUtils.show(this@CarSetActivity, "设置成功", Gravity.CENTER)
                app.getBleCTools().sendCommand(0)
            }
        }
        false
    }

    /**
     * Order matters here. The config is loaded before setUpSwitch, whose visibility rules read the
     * card fields. The BLE listener is added before queryCarInfo, so callbacks caused by the query
     * can reach this screen.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_set)
        h.X2(this).O0()
        updateManage = UpdateManage.getInstance(
            applicationContext
        )
        // "default" is the fallback marker for a missing preference, and parsing is skipped while
        // it is present. A parse error is only logged and leaves the app fields as they were.
        val json = app.getSpHelper().getString("sp_json_type", "default")
        if (json != "default") {
            try {
                configJson = JSONObject(json)
                // Absent keys fall back to 1 for autoFlame, warnType, carFindType and startType
                // here. onResume re-reads the same string with 0 as the fallback, so after
                // onResume an absent key reads as 0.
                app.cardJsonVersion = configJson!!.optInt("card_jsonversion", 0)
                app.cardAutoFlame = configJson!!.optInt("card_autoFlame", 1)
                app.cardWarnType = configJson!!.optInt("card_warnType", 1)
                app.cardCarFindType = configJson!!.optInt("card_carFindType", 1)
                app.cardCarBtConnect = configJson!!.optInt("card_carbtConnect", 0)
                app.cardStartType = configJson!!.optInt("card_startType", 1)
                LogUtils.print("CarSet", "-----mjsonUpdate---- " + configJson);
            } catch (e: Exception) {
                LogUtils.i("CarSet", "-----mjsonUpdate----" + e.message)
            }
        }
        app.getBleCTools().addBleListener(bleListener, getLocalClassName())
        app.getBleCTools().queryCarInfo()
        setUpSwitch()
        initView()
        // The isota extra starts the upgrade at once from the file path stored in
        // mUserInfo.otaPath, skipping the update check.
        if (intent.getBooleanExtra("isota", false)) {
            startAutoOta(app.mUserInfo.otaPath)
        } else {
            // The loading dialog appears only while connected and before any car info has arrived
            // (infoCount 0). refreshSettings closes it when the first header message comes in.
            if (app.getBleCTools().infoCount < 1 && app.getBleCTools().isConnected()) {
                showLoading(1, this@CarSetActivity, "加载中")
            }
        }
    }

    private fun initView() {
        // Long press on this label opens HID pairing. It needs a live BLE connection and function
        // bit 5 of byte 11. Returning false in every case leaves the long press unconsumed.
        findViewById<TextView>(R.id.text_jiange).setOnLongClickListener(object :
            View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                val tools = app?.getBleCTools()
                // If BleCTools itself is null the connection check is skipped and the function-bit
                // check still runs.
                if (tools != null && !tools.isConnected()) {
                    ToastUtils.show(app,"车辆蓝牙未连接，请到车况界面刷新蓝牙连接", Gravity.CENTER)
                    return false
                }
                if (app?.getFunctionBit(11, 5) == 1) {
                    showHidBindDialog(1)
                } else {
                    ToastUtils.show(app,"该版本不支持此功能", Gravity.CENTER)
                }
                return false
            }
        })
        // A non-zero function byte 9 hides the auto-ignition row. The version prefix check below
        // can show it again.
        if (app!!.getFunctionByte(9) > 0) {
            findViewById<View>(R.id.lin_auto_flame).setVisibility(View.GONE)
        }
        findViewById<View>(R.id.lin_auto_lock).setVisibility(View.VISIBLE)
        val version = app.GetDevices()
        // For example, a device string starting "B2-003" shows the auto-ignition row with the APP
        // sensing label even if byte 9 hid it. Any other string keeps byte 9's choice unless byte
        // 8 equals 1.
        if (version.startsWith("B2-001") || version.startsWith("B2-002") ||
            version.startsWith("B2-003") || version.startsWith("B2-004") ||
            version.startsWith("B2-005")
        ) {
            findViewById<View>(R.id.lin_auto_flame).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.app_auto_switch_txt).text ="APP感应开关"
        } else {
            // Byte 8 equal to 1 relabels the switch as hands-free control and hides both the hint
            // and the auto-ignition row.
            if (app!!.getFunctionByte(8) == 1) {
                findViewById<TextView>(R.id.app_auto_switch_txt).text ="无感控车"
                findViewById<View>(R.id.app_autotxt_hini).setVisibility(View.GONE)
                findViewById<View>(R.id.lin_auto_flame).setVisibility(View.GONE)
            }
        }
        // Sends command 9 straight away. Unlike the distance row, this performs no connection
        // check first.
        findViewById<ImageView>(R.id.imag_betery_lock).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                app?.getBleCTools()?.sendCommand(9)
            }
        })
        findViewById<RelativeLayout>(R.id.lin_lock_distance).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                showDistanceMenu(findViewById<TextView>(R.id.txt_lock_distance))
            }
        })
        findViewById<LinearLayout>(R.id.lin_btpower).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@CarSetActivity, BtSetActivity::class.java)
                startActivity(intent)
            }
        })
        //ota
        if (!app!!.isOtaEnabled()) {
            // The whole OTA row is gone when OTA is disabled, so none of the update flow below can
            // start in that case.
            findViewById<View?>(R.id.lin_btota).visibility = View.GONE
        } else {
            findViewById<TextView?>(R.id.txt_ota_version).text = app.GetDevices()
            // Asks for storage permission as soon as the screen opens with OTA enabled. The prompt
            // explains the permission is for updates.
            requestStoragePermission()
            findViewById<View?>(R.id.lin_btota).setOnClickListener {
                // Upgrading needs a bound user and a live BLE connection. Otherwise only a toast
                // asking to check the connection or binding is shown.
                if (app!!.mUserInfo.isBind && app.getBleCTools().isConnected()) {
                    // The ignition requirement is applied only once car info has arrived
                    // (infoCount of 1 or more). Before that, an unknown ignition state does not
                    // block the check.
                    if (app.getBleCTools().ignitionState != 1) {
                        if (app.getBleCTools().infoCount >= 1) {
                            app?.let { ToastUtils.show(it,"升级请先将车辆点火，在点火状态下升级", Gravity.CENTER) }
                            return@setOnClickListener
                        }
                    }
                    if (otaUpdater == null) {
                        otaUpdater = OtaUpdater(this@CarSetActivity)
                    }
                    if (otaUpdater != null) {
                        // onStopOTA chooses which file to delete based on whether updateInfo is
                        // null. Clearing it here keeps an earlier check's info out of that choice
                        // unless checkUpdate sets it again.
                        updateManage!!.updateInfo=null
                        if (progressDialogView == null) {
                            progressDialogView = ProgressDialogView(this@CarSetActivity)
                        }
                        progressDialogView!!.setTitleText("检测中")
                        progressDialogView!!.setProgressState(-1, null)
                        if (!progressDialogView!!.isShowing) {
                            progressDialogView!!.show()
                        }
                        // Result 1 means a new version, 0 means none needed, and 2 keeps the
                        // checking display. Anything else shows an update error. Every UI change
                        // is posted to the main thread.
                        updateManage!!.checkUpdate(object : UpdateManage.UPdateChekLissenner{
                            override fun updateChekResult(updateChekResult: Int, data: String?) {
                                if (updateChekResult == 1) {
                                    runOnUiThread(object :Runnable{
                                        override fun run() {
                                            progressDialogView!!.setTitleText("检测到新版本，确认升级")
                                            progressDialogView!!.setProgressState(-1, null)
                                            progressDialogView!!.setButtonText("确认")
                                            // buttonType 0 together with the confirm button sends
                                            // the next press to the confirm branch of
                                            // progressClickListener, which leads on to the upgrade
                                            // button.
                                            ProgressDialogView.buttonType = 0
                                            progressDialogView!!.setClickListener(progressClickListener)
                                            if (!progressDialogView!!.isShowing) {
                                                progressDialogView!!.show()
                                            }
                                        }
                                    })
                                } else if (updateChekResult == 0){
                                    runOnUiThread(object :Runnable{
                                        override fun run() {
                                            if (progressDialogView!!.isShowing) {
                                                progressDialogView!!.dismiss()
                                            }
                                            app?.let { ToastUtils.show(it,"无需更新", Gravity.BOTTOM) }
                                        }
                                    })
                                } else if (updateChekResult == 2){
                                    runOnUiThread(object :Runnable{
                                        override fun run() {
                                            progressDialogView!!.setTitleText("检测中")
                                            progressDialogView!!.setProgressState(-1, null)
                                            if (!progressDialogView!!.isShowing) {
                                                progressDialogView!!.show()
                                            }                                        }
                                    })
                                }else{
                                    runOnUiThread(object :Runnable{
                                        override fun run() {
                                            if (progressDialogView!!.isShowing) {
                                                progressDialogView!!.dismiss()
                                            }
                                            app?.let { ToastUtils.show(it,"更新异常", Gravity.BOTTOM) }
                                        }
                                    })
                                }

                            }
                        },1)
                    } else {
                        app?.let { ToastUtils.show(it,"升级失败，连接失败", Gravity.CENTER) }
                    }
                } else {
                    app?.let { ToastUtils.show(it,"请先检查蓝牙连接或者设备是否绑定成功", Gravity.CENTER) }
                }
            }
        }
    }

    /**
     * Releases the updater if one exists and detaches bleListener with the same key used in
     * onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        otaUpdater?.release()
        app.getBleCTools().removeBleListener(bleListener, getLocalClassName())
        // Leaves no HID pairing flag set after this screen closes. showHidBindDialog with source 0
        // returns early while this flag is false.
        app.getBleCTools().hidBinding = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Codes 32 to 35 are passed to the permission dialog as 1 when the first result is granted
        // and 0 otherwise. An empty result array, as for a cancelled request, counts as denied.
        // Other codes go to the superclass.
        if (requestCode == 32) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.onPermissionResult(32, 1)
            } else {
                permissionDialog!!.onPermissionResult(32, 0)
            }
        } else if (requestCode == 35) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.onPermissionResult(35, 1)
            } else {
                permissionDialog!!.onPermissionResult(35, 0)
            }
        } else if (requestCode == 34) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.onPermissionResult(34, 1)
            } else {
                permissionDialog!!.onPermissionResult(34, 0)
            }
        } else if (requestCode == 33) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionDialog!!.onPermissionResult(33, 1)
            } else {
                permissionDialog!!.onPermissionResult(33, 0)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Runs on every return to the screen, so config changes made elsewhere show up. Fallbacks here
     * are 0 rather than the 1 used in onCreate.
     */
    override fun onResume() {
        super.onResume()
        val json = app.getSpHelper().getString("sp_json_type", "default")
        if (json != "default") {
            try {
                configJson = JSONObject(json)
                app.cardJsonVersion = configJson!!.optInt("card_jsonversion", 0)
                app.cardAutoFlame = configJson!!.optInt("card_autoFlame", 0)
                app.cardWarnType = configJson!!.optInt("card_warnType", 0)
                // The barrel-lock value is taken from the config only while the app field is still
                // 0, so a non-zero value already set is kept.
                if (app.cardCarBarrelLock == 0) {
                    app.cardCarBarrelLock = configJson!!.optInt("card_carBarrellock", 0)
                }
                app.cardCarBtConnect = configJson!!.optInt("card_carbtConnect", 0)
                app.cardStartType = configJson!!.optInt("card_startType", 0)
                app.cardSpeedWarnSwitch = configJson!!.optInt("card_carspeedWarnSwitch", 0)
                LogUtils.print("CarSet", "-----mjsonUpdate---- " + configJson)
            } catch (e: Exception) {
                LogUtils.i("CarSet", "-----mjsonUpdate----" + e.message)
            }
        }
        // HID-only devices force warnType to 0. The later check for warnType equal to 1 then
        // fails, and the warning row is not shown for them.
        if (app?.isHidOnly() == true) {
            app.cardWarnType = 0
        }
        // Re-checks permissions after the user may have changed them in system settings while the
        // screen was paused.
        if (permissionDialog != null && permissionDialog!!.isShowing) {
            permissionDialog!!.refreshPermissions()
        }
        // Writes state 29 with value 1. bleListener treats a later state 29 event with any other
        // value as a failed setting.
        app.getBleCTools()?.setBleState(29, 1)
    }

    /**
     * Asks BleCTools for a Bluetooth profile proxy. Once connected, it checks whether the car's
     * classic Bluetooth device is among the connected devices. A match completes audio pairing:
     * the flag is saved, the SPP dialog moves to state 3 and startSetCar runs.
     */
    private fun listenConnectedBtDevices() {
        app?.getBleCTools()?.getProfileProxy(object : BluetoothProfile.ServiceListener {
            // Reading a BluetoothDevice name needs the Bluetooth connect permission on newer
            // Android versions. The suppression assumes that permission was granted before this
            // point.
            @SuppressLint("MissingPermission")
            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                val connectedDevices: List<BluetoothDevice>? = proxy.connectedDevices
                if (connectedDevices != null && connectedDevices.size > 0) {
                    var found = false
                    for (i in 0 until connectedDevices.size) {
                        val name = connectedDevices[i].name
                        // Matching is by exact, case-sensitive name against getCarBtName. Devices
                        // with an empty or null name are skipped.
                        if (!TextUtils.isEmpty(name) && name == app.getCarBtName()) {
                            found = true
                            break
                        }
                    }
                    // Nothing happens when no match is found, so the dialog stays in its current
                    // state until a later refresh.
                    if (found) {
                        app.getSpHelper().putInt("sp_location_carbt_bind", 1)
                        sppBindDialog?.setState(3)
                        app.getBleCTools().startSetCar()
                    }
                }
            }

            override fun onServiceDisconnected(profile: Int) {
            }
        })
    }

    /**
     * Only API 23 and above use runtime permissions. Below that nothing is requested, because the
     * permission is granted at install time.
     */
    private fun requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hasReadPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            if (hasReadPermission != PackageManager.PERMISSION_GRANTED) {
                if (permissionDialog == null) {
                    permissionDialog = CustomPromissDialog(this)
                }
                // The dialog is reused, so its permission list is cleared first. Repeated calls
                // then show one entry instead of adding duplicates.
                permissionDialog!!.clearPermissions()
                permissionDialog!!.setTitleText("储存权限申请")
                permissionDialog!!.setCancelable(true)
                permissionDialog!!.setMode(1)
                permissionDialog!!.setMessageText(
                    resources.getString(R.string.app_name) + "需要储存权限才能使用相关功能"
                )
                // Request code 33 is the one onRequestPermissionsResult forwards back to this
                // dialog with 1 or 0.
                permissionDialog!!.addPermission(
                    "储存权限", "用于更新和升级--始终允许",
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 33,
                    0
                )
                permissionDialog!!.showDialog()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun setUpSwitch() {
        // Initial checked states are set before the listeners are attached, so filling the
        // switches from BleCTools sends no commands.
        findViewById<Switch>(R.id.switch_auto_flame).isChecked =
            app.getBleCTools().autoFlameState == 0
        findViewById<Switch>(R.id.switch_auto_flame)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                    LogUtils.i("xhd", "isChecked = $isChecked")
                    // Checked sends 4 and unchecked sends 3. Note that the switch shows checked
                    // when autoFlameState is 0.
                    if (isChecked) {
                        app?.getBleCTools()?.sendCommand(4)
                    } else {
                        app?.getBleCTools()?.sendCommand(3)
                    }
                }
            })
        // The dealer mode row checks activation for mUserInfo.btSn over HTTP. Success opens the
        // advanced password dialog.
        findViewById<RelativeLayout>(R.id.jxs_mode).setOnClickListener {
            val client = HttpManager.getInstance(this@CarSetActivity.app)
            client.checkActivation(
                this@CarSetActivity.app?.mUserInfo?.btSn,
                object : HttpResultListener.HttpRemoteControlListener {
                    override fun success() {
                        showAdvancedDialog()
                    }

                    override fun fail(error: String?) {
                        // Only the exact not-activated error text opens the unauthorized dialog.
                        // Other error text is shown as is, and a null error gets a generic
                        // unknown-error toast.
                        if (error == "未激活") {
                            showUnauthorizedDialog()
                        } else if (error != null) {
                            ToastUtils.show(this@CarSetActivity, error, Gravity.CENTER)
                        } else {
                            ToastUtils.show(this@CarSetActivity, "未知错误", Gravity.CENTER)
                        }
                    }
                })
        }
        // Opens the controller settings screen in a new task.
        findViewById<RelativeLayout>(R.id.contor_mode).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@CarSetActivity, EcuSetActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        })

        // HID-only devices go straight to HID pairing. Others choose a mode first, and both
        // choices call the dialogs with source 1, which always builds and shows them.
        findViewById<ImageView>(R.id.bt_set_item_img).setOnClickListener {
            if (app?.isHidOnly() == true) {
                showHidBindDialog(1)
            } else {
                BtModeSelector.getInstance().showModeDialog(this@CarSetActivity,
                    RadioGroup.OnCheckedChangeListener { buttonView, isChecked ->
                        when (isChecked) {
                            R.id.car_set_radiobtn_hid -> showHidBindDialog(1)
                            R.id.car_set_radiobtn_spp -> showSppBindDialog(1)
                        }
                    },this@CarSetActivity.app)
            }
        }
        // HID pairing takes priority: hidPaired 1 wins even when audioPairState is also 0. Neither
        // condition gives the unpaired label.
        if (app.hidPaired == 1) {
            findViewById<TextView>(R.id.text_ganying_mode)?.text = "HID感应"
        } else if (app.audioPairState == 0) {
            findViewById<TextView>(R.id.text_ganying_mode)?.text = "音频感应"
        } else {
            findViewById<TextView>(R.id.text_ganying_mode)?.text = "未配对"
        }

        // Inverted mapping: the switch is checked when voiceLockState is 0. Unchecking sends 12
        // and checking sends 13.
        findViewById<Switch>(R.id.switch_bt_voice_lock).isChecked =
            app.getBleCTools().voiceLockState == 0
        findViewById<Switch>(R.id.switch_bt_voice_lock)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                    if (!isChecked) {
                        app?.getBleCTools()?.sendCommand(12)
                    } else {
                        app?.getBleCTools()?.sendCommand(13)
                    }
                }
            })

        // Checked when autoLockState is 1. Checking sends 10 and unchecking sends 11.
        findViewById<Switch>(R.id.switch_bt_auto_lock).isChecked =
            app.getBleCTools().autoLockState == 1
        findViewById<Switch>(R.id.switch_bt_auto_lock)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        app?.getBleCTools()?.sendCommand(10)
                    } else {
                        app?.getBleCTools()?.sendCommand(11)
                    }
                }
            })

        // Checked when toneState is 1. Checking sends 7 and unchecking sends 8.
        findViewById<Switch>(R.id.switch_bt_tone).isChecked =
            app.getBleCTools().toneState == 1
        findViewById<Switch>(R.id.switch_bt_tone)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        app?.getBleCTools()?.sendCommand(7)
                    } else {
                        app?.getBleCTools()?.sendCommand(8)
                    }
                }
            })
        findViewById<TextView>(R.id.title_black_bar).text = "车辆设置"
        findViewById<ImageView>(R.id.black_title_bar_goback).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardAutoFlame != 0) {
        }
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardCarBtConnect != 0) {
        }
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardStartType != 0) {
        }
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardCarFindType != 0) {
        }
        // The warning row appears only when the app's config version is at least card_jsonversion
        // and warnType is 1. For example, config 3 with JSON 2 and warnType 1 shows it, while JSON
        // 4 keeps it hidden.
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardWarnType == 1) {
            findViewById<CarSetView>(R.id.set_card_warnType).visibility = View.VISIBLE
        }
        // getFunctionBit takes a byte index and a bit index. Some rules only show a row and others
        // only hide it, so a row's final state depends on the layout default plus these checks in
        // order.
        if (app?.getFunctionBit(10, 0) == 1) {
            findViewById<CarSetView>(R.id.set_card_carKeyStarType).visibility = View.VISIBLE
            app.cardCarKeyStarType = 1
        }

        if (app?.getFunctionBit(10, 1) == 0) {
            findViewById<CarSetView>(R.id.set_carnaviSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 2) == 0) {
            findViewById<CarSetView>(R.id.set_cartimeSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 3) == 0) {
            findViewById<CarSetView>(R.id.set_card_carspeedWarnSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 4) == 0) {
            findViewById<CarSetView>(R.id.set_cardaymodeSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 6) == 0) {
        }

        if (app?.getFunctionBit(10, 7) == 1) {
            findViewById<CarSetView>(R.id.set_card_nfc_433).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(11, 1) == 0) {
        }

        if (app?.getFunctionBit(11, 2) == 1) {
            findViewById<CarSetView>(R.id.set_card_btcall).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(11, 6) == 1) {
            findViewById<CarSetView>(R.id.set_card_password).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(9, 2) == 1) {
            findViewById<RelativeLayout>(R.id.set_sos_phone).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(11, 7) == 0) {
        }

        if (app?.getFunctionBit(13, 4) == 1) {
            findViewById<RelativeLayout>(R.id.jxs_mode).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(13, 5) == 1) {
            findViewById<RelativeLayout>(R.id.contor_mode).visibility = View.VISIBLE
        }

        // Runs after the bit 0 of byte 10 rule. When both bits are set, the key start-type row is
        // shown first and then hidden again in favour of the keydcf row.
        if (app?.getFunctionBit(13, 7) == 1) {
            findViewById<CarSetView>(R.id.set_card_keydcf).visibility = View.VISIBLE
            findViewById<CarSetView>(R.id.set_card_carKeyStarType).visibility = View.GONE
        }

        // Car types 1 and 2 hide the auto-lock row and its hint.
        if (app?.getCarType() == 2 || app?.getCarType() == 1) {
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rela_updown_hini).visibility = View.GONE
        }

        // Placed last, so for HID-only devices it overrides earlier rules. The warning row is
        // hidden even if shown above, and the speed warning row is shown even if bit 3 of byte 10
        // hid it.
        if (app?.isHidOnly() == true) {
            findViewById<CarSetView>(R.id.set_card_yingxiao).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_warnType).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_carspeedWarnSwitch).visibility = View.VISIBLE
        }

        findViewById<CarSetView>(R.id.set_card_wugankongche).visibility = View.VISIBLE

        // A CarSetView click reporting 1 opens HID pairing with source 1.
        findViewById<CarSetView>(R.id.set_card_wugankongche).setOnCarsetViewClickListener {
            if (it == 1){
                showHidBindDialog(1)
            }
        }
        findViewById<CarSetView>(R.id.set_card_carKeyStarType).setOnCarsetViewClickListener {
            if (it == 1){
                showHidBindDialog(1)
            }
        }
        findViewById<CarSetView>(R.id.set_card_password)
            .setOnClickListener { showPasswordDialog(this@CarSetActivity)}
        findViewById<RelativeLayout>(R.id.set_sos_phone)
            .setOnClickListener {
                showEmptyDialog(this@CarSetActivity)
            }
    }

    /**
     * Informational only. The single button just closes the dialog.
     */
    private fun showUnauthorizedDialog() {
        AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle("设备未授权")
            .setMessage("车辆未开通高级功能,如需使用高级功能,请联系经销商开通")
            .setNegativeButton(
                "确定"
            ) { _, _ ->
            }
            .show()
    }

    /**
     * Gate shared with showSppBindDialog. True blocks source 0 calls from building a new SPP
     * dialog. A source 1 call clears it, then it is set true again once the dialog is built.
     */
    private var bindDialogPending=true
    /**
     * Source 1 always builds and shows the dialog unless it is already open. Source 0 comes from
     * refreshSettings: it does nothing unless the dialog exists and hidBinding is set, and then it
     * advances or closes an open dialog.
     */
    private fun showHidBindDialog(source: Int) {
        // If BleCTools is null the hidBinding check is skipped. A source 0 call with an existing
        // but hidden dialog falls through and shows it again.
        if (source == 0) {
            if (hidBindDialog == null) {
                return
            }
            val tools = app?.getBleCTools()
            if (tools != null && !tools.hidBinding) {
                return ;
            }
        }
        // Open dialog with the pairing confirmed: state 1 moves to 3. Any other state resets to 0
        // and closes. Without confirmation the open dialog is left untouched.
        if (hidBindDialog != null && hidBindDialog!!.isShowing) {
            if (app.hidPaired == 1) {
                if (hidBindDialog!!.getState() == 1) {
                    hidBindDialog!!.setState(3)
                } else {
                    hidBindDialog!!.setState(0)
                    if (hidBindDialog!!.isShowing) {
                        hidBindDialog!!.dismiss()
                    }
                }
            }
            return
        }
        // Texts, state 0 and the outside-touch setting are reapplied on every show. Mode 1 is set
        // only when the dialog is first created.
        val name = app.getHidBtName()
        if (hidBindDialog == null) {
            hidBindDialog = CustomBindDialog(this)
            hidBindDialog!!.setMode(1)
        }
        hidBindDialog!!.setTitleText("HID感应连接")
        hidBindDialog!!.setCanceledOnTouchOutside(false)
        hidBindDialog!!.setState(0)
        hidBindDialog!!.setMessageText("是否配对HID感应车辆:$name,配对后解绑车辆请同步清除手机蓝牙的配对")
        hidBindDialog!!.setConfirmText("下一步")
        hidBindDialog!!.setCancelText("取消")
        // Exceptions from show are caught and only logged, so a dialog shown while the window is
        // gone does not crash the screen.
        try {
            if (!hidBindDialog!!.isShowing) {
                hidBindDialog!!.show()
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i("mDialogHIDBT", "---bt showBtHIDdialog erorr---" + e.message)
        }
    }

    /**
     * Source 1 comes from the mode selector and source 0 from refreshSettings. With source 0 and
     * no dialog yet, it returns at once unless BindingDeviceActivity.isBinding is set.
     */
    private fun showSppBindDialog(source: Int?) {
        if (source == 0 && sppBindDialog == null) {
            if (!BindingDeviceActivity.isBinding) {
                return
            }
        }
        // Clearing the gate first means a user request never takes the update branch below. For
        // example, source 1 with an existing dialog and audioPairState 0 rebuilds and reshows the
        // dialog.
        if (source == 1){
            bindDialogPending = false;
        }
        // Update branch: the dialog exists, audio pairing reports 0, and the gate is set. After it
        // runs, the method returns.
        if (sppBindDialog != null && app.audioPairState == 0 && bindDialogPending == true) {
            // State 1 is the step after confirm. Outside binding, the state moves straight to 3
            // and startSetCar runs. During binding, the connected classic Bluetooth devices are
            // checked first.
            if (sppBindDialog!!.getState() == 1) {
            if (!BindingDeviceActivity.isBinding){
                sppBindDialog?.setState(3)
                app.getBleCTools().startSetCar()
            }else{
                listenConnectedBtDevices()
            }
            }else{
                // Outside binding, a dialog at state 3 is reset to 0 and closed. Other states stay
                // open.
                if (!BindingDeviceActivity.isBinding){
                    if (sppBindDialog?.getState()==3){
                        sppBindDialog?.setState(0)
                        if (sppBindDialog?.isShowing!!) {
                            sppBindDialog?.dismiss()
                        }
                    }
                }
            }
            return
        }
        // Source 0 reaches here only with the gate set, so refreshes never build a new SPP dialog.
        if (bindDialogPending) {
            return
        }
        // Setting the gate again lets the next source 0 refresh use the update branch for this
        // dialog.
        bindDialogPending = true
        val name = app?.getCarBtName()
        if (sppBindDialog == null) {
            sppBindDialog = CustomBindDialog(this)
        }
        sppBindDialog?.setTitleText("音频感应")
        sppBindDialog?.setCanceledOnTouchOutside(false)
        sppBindDialog?.setState(0)
        sppBindDialog?.setMessageText("切换音频感应需要连接车辆蓝牙:$name,取消HID配对,是否进行设置？")
        sppBindDialog?.setConfirmText("下一步")
        sppBindDialog?.setCancelText("取消")
        try {
            if (sppBindDialog!=null&&!sppBindDialog!!.isShowing) {
                sppBindDialog?.show()
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i(" mDialogBT_SPP?", "---bt showBtHinidialog erorr---" + e.message)
        }
    }

    /**
     * A new dialog is built on each call unless one is already open. The password goes to the car
     * via setPassword. Success or timeout is reported through bleListener state 12 or mainHandler
     * message 1.
     */
    private fun showPasswordDialog(activity: Activity) {
        if (passwordDialog != null && passwordDialog!!.isShowing) {
            return
        }
        passwordDialog = CustomDialog(activity)
        passwordDialog!!.setMode(1)
        passwordDialog!!.setCanceledOnTouchOutside(true)
        passwordDialog!!.setButtonMode(2)
        // Enables text input with a hint asking for a three-digit password.
        passwordDialog!!.setInputEnabled(true,"请输入3位数密码")
        passwordDialog!!.setOnDialogActionClickListener(object : CustomDialog.OnDialogActionClickListener {
            override fun onCancelClick() {
                passwordDialog?.dismiss()
            }

            override fun onConfirmClick() {
                val password = passwordDialog?.getInputText()?.trim()
                if (TextUtils.isEmpty(password)) {
                    ToastUtils.show(activity, "密码不能为空", Gravity.CENTER)
                    return
                }
                // After trimming, the text must be exactly three characters. For example, " 123 "
                // passes as "123", while "1234" is rejected.
                if (password!!.length != 3) {
                    ToastUtils.show(activity, "密码只支持3位数", Gravity.CENTER)
                    return
                }
                // With exactly three characters this rejects only "000".
                if (password.startsWith("000")) {
                    ToastUtils.show(activity, "密码太过于简单", Gravity.CENTER)
                    return
                }
                try {
                    // Non-digit input such as "12a" throws here and is reported as a format error.
                    // "012" becomes 12 before reaching setPassword.
                    val intpwd = password.toInt()
                    app.getBleCTools()?.setPassword(intpwd)
                    passwordDialog?.setMessageText("设置中...")
                    // Removing first keeps a single five-second timeout even when confirm is
                    // pressed repeatedly.
                    mainHandler.removeMessages(1)
                    mainHandler.sendEmptyMessageDelayed(1, 5000)
                } catch (e: Exception) {
                    LogUtils.i("xhd", "---bt showCostomDialog_password erorr---" + e.message)
                    ToastUtils.show(activity, "设置格式出错" + e.message, Gravity.CENTER)
                }
            }

            override fun onTextTitleClick() {
            }
        })
        passwordDialog!!.setTitleText("修改密码")
        passwordDialog!!.setMessageText("修改密码后,可以通过一键启动输入密码开机")
        passwordDialog!!.setConfirmText("确定")
        passwordDialog!!.setCancelText("取消")
        try {
            if (passwordDialog!=null&&!passwordDialog!!.isShowing) {
                passwordDialog!!.show()
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i("costom_dialog", "---bt dialog erorr---" + e.message)
        }
    }

    private fun showEmptyDialog(activity: Activity){
    }

    /**
     * Action 1 creates the dialog if needed and shows it. A null msg keeps the previous text.
     * Action 0 closes it if it is open. Any other action does nothing.
     */
    private fun showLoading(action: Int, activity: Activity, msg:String?) {
        if (action == 1) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog(activity)
            }
            if (msg != null) {
                loadingDialog!!.setLoadingText(msg)
            }
            loadingDialog!!.setCanceledOnTouchOutside(false)
            if (!loadingDialog!!.isShowing) {
                loadingDialog!!.show()
            }
        } else if (action == 0){
            if (loadingDialog!=null&&loadingDialog!!.isShowing ){
               loadingDialog?.dismiss()
            }
        }
    }
    private var distanceMenu: PopupMenu? = null
    /**
     * Shows the distance menu only while BLE is connected. Otherwise a not-connected toast
     * appears.
     */
    private fun showDistanceMenu(anchor: View) {
        if (!app.getBleCTools().isConnected()) {
            ToastUtils.show(this@CarSetActivity,"蓝牙未连接", Gravity.CENTER)
        } else {
            var menu = distanceMenu
            // The menu is built once and anchored to the first view passed in. Later calls reuse
            // it and ignore a different anchor.
            if (menu == null) {
                menu = PopupMenu(this@CarSetActivity, anchor)
                distanceMenu = menu
                menu
                    .menuInflater
                    .inflate(R.menu.distance_menu, menu.getMenu())
                menu.setOnMenuItemClickListener(distanceMenuListener)
            }
            menu.show()
        }
    }

    /**
     * The dialog is built once and reused. Button 0 checks the typed password and, when it matches
     * and BLE is connected, opens the dealer settings screen.
     */
    private fun showAdvancedDialog() {
        if (passwordInputDialog == null) {
            passwordInputDialog = DialogView(this@CarSetActivity)
            passwordInputDialog?.setTitleText("高级设置")
            passwordInputDialog?.setHintText("请输入密码")
            passwordInputDialog?.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
            passwordInputDialog?.setClickListener { i, s1 ->
                if (i == 0) {
                    var passwordStr: String
                    // The expected password is read from the set_psw_ preference keyed by btSn.
                    // The default "0" is shorter than three characters, so it falls through to the
                    // serial rule below.
                    if (!TextUtils.isEmpty(app.mUserInfo.btSn)) {
                        passwordStr = app.getSpHelper().getString(
                            "set_psw_" + app.mUserInfo.btSn,
                            "0"
                        )
                        // A missing or too short stored password is replaced by the last six
                        // characters of btSn. For example, serial "AB12345678" gives "345678".
                        if (TextUtils.isEmpty(passwordStr) || passwordStr.length < 3) {
                            passwordStr = app.mUserInfo.btSn.substring(app.mUserInfo.btSn.length - 6)
                        }
                    } else {
                        // Without a serial, a fixed fallback string is expected instead.
                        passwordStr = "123456"
                    }
                    // Comparison ignores case, so letters in a serial-derived password can be
                    // typed in either case.
                    if (!TextUtils.isEmpty(s1)
                        && s1.equals(passwordStr, ignoreCase = true)
                    ) {
                        if (app.getBleCTools().isConnected()) {
                            val intent = Intent(
                                this@CarSetActivity,
                                JinXiaoShangSetActivity::class.java
                            )
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                        } else {
                            Toast.makeText(
                                app,
                                "蓝牙未连接，请检查蓝牙连接",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        Toast.makeText(app, "密码不对", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        passwordInputDialog?.show()
    }
    /**
     * Used for the isota extra. The updater is prepared, and after a one-second pause the file at
     * path is checked. A file that exists is handed to the OTA config and the upgrade starts with
     * upgradeCallback. Exceptions are only logged.
     */
    private fun startAutoOta(path: String) {
        if (otaUpdater == null) {
            otaUpdater = OtaUpdater(this@CarSetActivity)
        }
        otaUpdater!!.prepare()
        LogUtils.i("xhd", "----ota fail file----$path")
        try {
            Thread.sleep(1000)
            val file = File(path)
            LogUtils.print("xhd", "----ota fail file----" + file.absolutePath)
            // Only an existing regular file starts the upgrade. A directory or missing path takes
            // the other branch.
            if (file.exists() && file.isFile) {
                ToastUtils.show(this@CarSetActivity, "开始更新固件", Gravity.CENTER)
                otaUpdater!!.getOtaConfig().r(path)
                Thread.sleep(1000)
                otaUpdater!!.startOTA(upgradeCallback)
            } else {
                // A missing firmware file also resets sp_location_ota_path to "0", the same value
                // onStopOTA writes when an upgrade finishes.
                ToastUtils.show(this@CarSetActivity, "固件已删除,无法更新", Gravity.CENTER)
                //恢复标志
                app?.getSpHelper()?.putString("sp_location_ota_path", "0")
            }
        } catch (e: java.lang.Exception) {
            LogUtils.i("xhd", "----statrAutoOTA erorr----" + e.message)
        }
    }
    /**
     * Called on the UI thread for each BLE header message. It re-evaluates both pairing dialogs
     * with source 0, re-syncs the switches and rows, and re-applies the visibility rules from
     * setUpSwitch. In addition, HID-only devices hide the up-down hint here.
     */
    private fun refreshSettings() {
        showHidBindDialog(0)
        showSppBindDialog(0)
        // The loading dialog is left alone while the password dialog is open. Otherwise the first
        // header message closes it.
        if (passwordDialog == null || !passwordDialog!!.isShowing){
            showLoading(0, this@CarSetActivity, null)
        }
        // Uses the same mappings as setUpSwitch: voice lock checked when 0, auto lock and tone
        // checked when 1.
        findViewById<Switch>(R.id.switch_bt_voice_lock).isChecked = app.getBleCTools().voiceLockState == 0
        findViewById<Switch>(R.id.switch_bt_auto_lock).isChecked = app.getBleCTools().autoLockState == 1
        findViewById<Switch>(R.id.switch_bt_tone).isChecked = app.getBleCTools().toneState == 1
        findViewById<CarSetView>(R.id.set_card_autoFlame).refresh()
        findViewById<CarSetView>(R.id.set_card_carKeyStarType).refresh()
        findViewById<CarSetView>(R.id.set_card_warnType).refresh()
        findViewById<CarSetView>(R.id.set_card_carspeedWarnSwitch).refresh()
        findViewById<CarSetView>(R.id.set_cardaymodeSwitch).refresh()
        findViewById<CarSetView>(R.id.set_card_wugankongche).refresh()
        findViewById<CarSetView>(R.id.set_card_autolock).refresh()
        findViewById<CarSetView>(R.id.set_card_btcall).refresh()
        findViewById<CarSetView>(R.id.set_card_distance).refresh()
        findViewById<CarSetView>(R.id.set_card_keydcf).refresh()
        if (app.hidPaired == 1) {
            findViewById<TextView>(R.id.text_ganying_mode)?.text = "HID感应"
        } else if (app.audioPairState == 0) {
            findViewById<TextView>(R.id.text_ganying_mode)?.text = "音频感应"
        } else {
            findViewById<TextView>(R.id.text_ganying_mode)?.text = "未配对"
        }

        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardStartType != 0) {
        }
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardCarFindType != 0) {
        }
        // The visibility rules here only show or only hide each row. For example, a warning row
        // shown on an earlier refresh stays visible even if warnType later changes.
        if (app.getConfigVersion() >= app.cardJsonVersion && app.cardWarnType == 1) {
            findViewById<CarSetView>(R.id.set_card_warnType).visibility = View.VISIBLE
        }
        if (app?.getFunctionBit(10, 0) == 1) {
            findViewById<CarSetView>(R.id.set_card_carKeyStarType).visibility = View.VISIBLE
            app.cardCarKeyStarType = 1
        }

        if (app?.getFunctionBit(10, 1) == 0) {
            findViewById<CarSetView>(R.id.set_carnaviSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 2) == 0) {
            findViewById<CarSetView>(R.id.set_cartimeSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 3) == 0) {
            findViewById<CarSetView>(R.id.set_card_carspeedWarnSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 4) == 0) {
            findViewById<CarSetView>(R.id.set_cardaymodeSwitch).visibility = View.GONE
        }

        if (app?.getFunctionBit(10, 6) == 0) {
        }

        if (app?.getFunctionBit(10, 7) == 1) {
            findViewById<CarSetView>(R.id.set_card_nfc_433).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(11, 1) == 0) {
        }

        if (app?.getFunctionBit(11, 2) == 1) {
            findViewById<CarSetView>(R.id.set_card_btcall).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(11, 6) == 1) {
            findViewById<CarSetView>(R.id.set_card_password).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(9, 2) == 1) {
            findViewById<RelativeLayout>(R.id.set_sos_phone).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(11, 7) == 0) {
        }

        if (app?.getFunctionBit(13, 4) == 1) {
            findViewById<RelativeLayout>(R.id.jxs_mode).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(13, 5) == 1) {
            findViewById<RelativeLayout>(R.id.contor_mode).visibility = View.VISIBLE
        }

        if (app?.getFunctionBit(13, 7) == 1) {
            findViewById<CarSetView>(R.id.set_card_keydcf).visibility = View.VISIBLE
            findViewById<CarSetView>(R.id.set_card_carKeyStarType).visibility = View.GONE
        }

        if (app?.getCarType() == 2 || app?.getCarType() == 1) {
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rela_updown_hini).visibility = View.GONE
        }

        // Kept last so HID-only devices end with the same layout as in setUpSwitch whatever the
        // function bits said above.
        if (app?.isHidOnly() == true) {
            findViewById<CarSetView>(R.id.set_card_yingxiao).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_warnType).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rela_updown_hini).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_autolock).visibility = View.GONE
            findViewById<CarSetView>(R.id.set_card_carspeedWarnSwitch).visibility = View.VISIBLE

        }

        findViewById<CarSetView>(R.id.set_card_wugankongche).visibility = View.VISIBLE
    }

    /**
     * Upgrade events from OtaUpdater. Start, progress, stop and error each post an update to
     * progressDialogView on the main thread, creating it if needed. Stop and start also maintain
     * the sp_location_ota_path preference.
     */
    private val upgradeCallback: IUpgradeCallback = object : IUpgradeCallback {
        override fun onStartOTA() {
            //开始ota升级
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (progressDialogView == null) {
                        progressDialogView = ProgressDialogView(this@CarSetActivity)
                    }
                    progressDialogView!!.setTitleText("开始固件更新")
                    progressDialogView!!.setButtonText(null)
                    if (!progressDialogView!!.isShowing) {
                        progressDialogView!!.show()
                    }
                }
            })
            // The value from the OTA config's e is written outside runOnUiThread. It is replaced
            // by "0" when the upgrade stops, and startAutoOta also writes "0" when the file is
            // gone.
            app?.getSpHelper()?.putString("sp_location_ota_path", otaUpdater!!.getOtaConfig().e())
        }

        override fun onStopOTA() {
            // 停止OTA后回调
            runOnUiThread(Runnable {
                if (progressDialogView == null) {
                    progressDialogView = ProgressDialogView(this@CarSetActivity)
                }
                progressDialogView!!.setTitleText("更新完成")
                // buttonType 1 with the return button makes the next press close this screen
                // through progressClickListener.
                ProgressDialogView.buttonType = 1
                progressDialogView!!.setProgressState(-3, null)
                progressDialogView!!.setButtonText("返回")
                app?.let { ToastUtils.show(it, "更新完成", Gravity.CENTER) }
                // With update info from a check, the file removed is the cache directory's parent
                // plus /Update/ plus ota_version, for example <cache parent>/Update/<version>.
                // Without it, the path from the OTA config's e is removed instead.
                if ( UpdateManage.getInstance(app).updateInfo!=null){
                    val version = UpdateManage.getInstance(app).updateInfo.optString("ota_version")
                    if (!TextUtils.isEmpty(version)) {
                        val firmwarePath =
                            app!!.externalCacheDir?.parent + "/Update/" + version
                        val file = File(firmwarePath)
                        if (file.exists() && file.isFile) {
                            file.delete()
                        }
                    }
                }else{
                    if (!TextUtils.isEmpty(otaUpdater!!.getOtaConfig().e())) {
                        val path = otaUpdater!!.getOtaConfig().e()
                        val file = File(path)
                        if (file.exists() && file.isFile) {
                            file.delete()
                        }
                    }
                }
                // Release and null together make the next manual or automatic upgrade create a
                // fresh OtaUpdater.
                otaUpdater!!.release()
                otaUpdater = null
                System.gc()
                // Removing first keeps a single pending reconnect. It fires three seconds later
                // through message 0.
                mainHandler.removeMessages(0)
                mainHandler.sendEmptyMessageDelayed(0, 3000)
                app?.getSpHelper()?.putString("sp_location_ota_path", "0")
            } )
        }

        override fun onCancelOTA() {
            //OTA升级取消后回调
        }

        override fun onNeedReconnect(
            address: String?,
            isRemiandAndRemoveBefore: Boolean
        ) {
            //OTA升级需要重连设备回调
        }

        override fun onProgress(type: Int, progress: Float) {
            //OTA升级过程进度回调
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (progressDialogView == null) {
                        progressDialogView = ProgressDialogView(this@CarSetActivity)
                    }
                    // Type 0 shows the verification title and any other type shows the upgrading
                    // title. Both use the same progress display.
                    if (type == 0) {
                        progressDialogView!!.setTitleText("文件校验中")
                        progressDialogView!!.setButtonText(null)
                        // The float progress is truncated, not rounded. For example, 57.9 shows as
                        // 57.
                        progressDialogView!!.setProgressState(progress.toInt(), null)
                        if (!progressDialogView!!.isShowing) {
                            progressDialogView!!.show()
                        }
                    } else {
                        //固件更新中
                        progressDialogView!!.setTitleText("固件升级中")
                        progressDialogView!!.setButtonText(null)
                        progressDialogView!!.setProgressState(progress.toInt(), null)
                        if (!progressDialogView!!.isShowing) {
                            progressDialogView!!.show()
                        }
                    }
                }
            })
        }

        override fun onError(error: b_2) {
            LogUtils.i(OtaUpdater.TAG, "---onError----$error")
            when (error.a()) {
                16385, 16387, 16388, 16389, 16391, 16393, 16396 -> {
                }

                else -> {
                }
            }
            runOnUiThread(object : Runnable {
                override fun run() {
                    if (progressDialogView == null) {
                        progressDialogView = ProgressDialogView(this@CarSetActivity)
                    }
                    progressDialogView!!.setTitleText("")
                    // buttonType 2 with the retry button makes the next press go to the download
                    // branch of progressClickListener, which downloads again and restarts the
                    // upgrade.
                    ProgressDialogView.buttonType = 2
                    progressDialogView!!.setButtonText("重新升级")
                    // State -4 carries the multi-line error message. The toast after it appends
                    // the error's b value after a "--" prefix.
                    progressDialogView!!.setProgressState(
                        -4,
                        "升级出错\n请不要解绑车辆，重新升级。\n若一直升级不成功，请断开空开电源30s后重新升级或联系客服"
                    )
                    if (!progressDialogView!!.isShowing) {
                        progressDialogView!!.show()
                    }
                    app?.let { ToastUtils.show(it, "--" + error.b(), Gravity.BOTTOM) }
                }
            } )
        }
    }

}
