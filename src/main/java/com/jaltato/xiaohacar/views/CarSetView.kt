/*
 * Shows a settings row with a title and a switch, bound through its carSetType layout attribute to
 * one value kept on the PhoneApplication. refresh copies the stored value into the switch. When
 * the user toggles the switch, SwitchCheckedListener usually updates that value, sends it to the
 * device through getBleCTools, and then reports 1 or 0 to the callback set with
 * setOnCarsetViewClickListener. For type 12, refresh posts a message to TimeHandler, which writes
 * the remaining minutes into the row's message text.
 */
package com.jaltato.xiaohacar.views

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.jaltato.xiaohacar.PhoneApplication
import com.jaltato.xiaohacar.R
import com.jaltato.xiaohacar.utils.DialogUtils

class CarSetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {
    private var timeHandler: TimeHandler? = null
    private var checkedListener: SwitchCheckedListener? = null
    /**
     * Stays null when the layout gives no carSetType. The hasValue check keeps that case apart
     * from an explicit 0. A null type makes refresh return early and matches no branch in the
     * listener.
     */
    private var type: Int? = null
    private var onCarsetClick: ((Int) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_carset, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.CarSetView)
        if (a.hasValue(R.styleable.CarSetView_carSetType)) {
            type = a.getInt(R.styleable.CarSetView_carSetType, 0)
        }
        // The title comes from the carSetTitle attribute. If the attribute is missing, getString
        // returns null and the title is left empty.
        findViewById<TextView>(R.id.carset_txt_title).text = a.getString(R.styleable.CarSetView_carSetTitle)
        // Recycled only after both attributes have been read, because the typed array cannot be
        // used afterwards.
        a.recycle()
        // Binds the handler to the current thread's Looper. The view must therefore be built on a
        // thread that has one, such as the main thread, or the !! throws.
        timeHandler = TimeHandler(Looper.myLooper()!!)
        checkedListener = SwitchCheckedListener()
        // This listener also fires when refresh sets isChecked from code. The isPressed check in
        // onCheckedChanged is what keeps those calls from resending settings.
        findViewById<Switch>(R.id.carset_switch).setOnCheckedChangeListener(checkedListener)
    }

    /** Sets the switch from the value that this row's type stores. */
    fun refresh() {
        val app = app ?: return
        // Each type maps to the stored field that the listener writes for the same type. For
        // example, type 7 is checked when setting2 is 1. Types with no entry here, such as 16, or
        // a null type, leave the switch as it is.
        val checked = when (carSetType) {
            1 -> app.state == 0
            3 -> app.setting6 == 1
            7 -> app.setting2 == 1
            8 -> app.timeSync == 1
            9 -> app.naviSync == 1
            10 -> app.setting3 == 1
            // Checked means connectMode 0, the mode that type 11 sets when it is turned on.
            // Turning it off sets mode 1.
            11 -> app.getBleCTools().connectMode == 0
            // Type 12 reads as on for any positive minute count, for example 3 after the user
            // turns it on.
            12 -> app.timeMinutes > 0
            13 -> app.setting8 == 1
            14 -> app.getSetting(9, 0) == 1
            18 -> app.getSetting(14, 0) == 1
            ItemType.CAR_SET_SET_DCF.value -> app.setting57 == 1
            ItemType.APP_SET_TRUN_SWITCH.value -> app.turnSwitch == 1
            else -> return
        }
        findViewById<Switch>(R.id.carset_switch).isChecked = checked
        // Only type 12 has a message text to update. It goes through the handler so the text is
        // set on the view's looper thread.
        if (carSetType == 12) {
            timeHandler?.sendEmptyMessage(getTimeMsgWhat())
        }
    }

    /** The listener hears 1 when the row's switch is turned on by the user, 0 when off. */
    fun setOnCarsetViewClickListener(listener: (Int) -> Unit) {
        // Replaces any earlier listener. Only one callback is kept.
        onCarsetClick = listener
    }

    private fun disconnect() {
        app?.getBleCTools()?.disconnect()
    }

    private fun showCloseTip() {
        Toast.makeText(context, "该功能暂不能关闭", Toast.LENGTH_SHORT).show()
    }

    private fun getTimeMsgWhat(): Int {
        return PhoneApplication.MSG_DEVICE_TIME_STATE_TO_UI
    }

    /**
     * Assumes the application class is PhoneApplication. The plain cast would throw for any other
     * type rather than give null.
     */
    private val app: PhoneApplication?
        get() = (context.applicationContext as PhoneApplication?)

    private val carSetType: Int?
        get() = type

    /**
     * Walks the chain of wrapped contexts until it finds an Activity. If it reaches a context that
     * is neither an Activity nor a wrapper, it returns null.
     */
    private val activity: Activity?
        get() {
            var context = this.context
            while (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                context = context.baseContext
            }
            return null
        }

    private fun showLocationTip() {
        context.startActivity(Intent(context, TipLocationActivity::class.java))
    }

    // Shows the remaining minutes (or "closed") when the time state message arrives
    inner class TimeHandler(looper: Looper) : Handler(looper) {
        override fun dispatchMessage(msg: Message) {
            // The base dispatch runs first, so the text update is added on top of normal message
            // handling.
            super.dispatchMessage(msg)
            if (msg.what == getTimeMsgWhat()) {
                // Zero minutes shows the fixed "closed" text. Otherwise the count is followed by a
                // fixed suffix; for example, 3 gives "3" plus that suffix.
                if (app != null && app!!.timeMinutes == 0) {
                    findViewById<TextView>(R.id.carset_txt_msg).text = "\u5173\u95ed"
                } else {
                    findViewById<TextView>(R.id.carset_txt_msg).text = "${app?.timeMinutes}\u5206\u949f"
                }
            }
        }
    }

    inner class SwitchCheckedListener : CompoundButton.OnCheckedChangeListener {
        /**
         * Picks the action from carSetType, the row's own type from its carSetType attribute in
         * the layout. Most branches store the new value on app and then send that stored value
         * with the matching parameter number.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Only react to changes made by the user
            if (!buttonView.isPressed) {
                return
            }
            if (carSetType != null && carSetType == 1) {
                if (isChecked) {
                    // Turning the row on sends state 0, the value refresh reads as checked for
                    // type 1. Turning it off does not store a state; it only disconnects.
                    app?.state = 0
                    app?.getBleCTools()?.sendState(0)
                } else {
                    disconnect()
                }
            } else if (carSetType != null && carSetType == 7) {
                if (isChecked) {
                    if (app != null) {
                        app!!.setting2 = 1
                    }
                } else {
                    if (app != null) {
                        app!!.setting2 = 0
                    }
                }
                app?.getBleCTools()?.sendParam(2, app!!.setting2)
            } else if (carSetType != null && carSetType == 3) {
                if (isChecked) {
                    if (app != null) {
                        // When deviceState is 1, turning the row on only opens the location tip.
                        // setting6 is then neither changed nor sent.
                        if (app!!.deviceState == 1) {
                            showLocationTip()
                        } else {
                            app!!.setting6 = 1
                            app!!.getBleCTools()?.sendParam(6, app!!.setting6)
                        }
                    }
                } else {
                    if (app != null) {
                        // Turning the row off is allowed only when setting 10 is nonzero.
                        // Otherwise the toast is shown and setting6 keeps its old value.
                        if (app!!.getSetting(10, 0) != 0) {
                            app!!.setting6 = 0
                        } else {
                            showCloseTip()
                        }
                    }
                    // Sends whatever setting6 now holds. When turning off was refused, this
                    // resends the previous value.
                    app?.getBleCTools()?.sendParam(6, app!!.setting6)
                }
            } else if (carSetType != null && carSetType == ItemType.CAR_SET_SET_DCF.value) {
                if (isChecked) {
                    app?.setting57 = 1
                    app?.getBleCTools()?.sendParam(57, app!!.setting57)
                } else {
                    app?.setting57 = 0
                    app?.getBleCTools()?.sendParam(57, app!!.setting57)
                }
            } else if (carSetType != null && carSetType == 8) {
                if (isChecked) {
                    app?.timeSync = 1
                    // Also saved to the preferences helper so the choice is kept outside the app
                    // object. Turning the row on additionally asks the device to sync the time.
                    app!!.spHelper.putInt("sp_time_yb_sync", 1)
                    app?.getBleCTools()?.syncTime()
                } else {
                    app?.timeSync = 0
                    app!!.spHelper.putInt("sp_time_yb_sync", 0)
                }
                // Type 8 stores its value as timeSync but sends it with parameter number 7.
                app?.getBleCTools()?.sendParam(7, app!!.timeSync)
            } else if (carSetType != null && carSetType == 9) {
                if (isChecked) {
                    app?.naviSync = 1
                    app!!.spHelper.putInt("sp_navi_yb_sync", 1)
                } else {
                    app?.naviSync = 0
                    app!!.spHelper.putInt("sp_navi_yb_sync", 0)
                }
            } else if (carSetType != null && carSetType == 10) {
                if (isChecked) {
                    if (app != null) {
                        app!!.setting3 = 1
                    }
                } else {
                    if (app != null) {
                        app!!.setting3 = 0
                    }
                }
                app?.getBleCTools()?.sendParam(3, app!!.setting3)
            } else if (carSetType != null && carSetType == 11) {
                if (isChecked) {
                    // The first time the row is turned on, only the tip dialog is shown and the
                    // flag is set, so the mode is left unchanged. Later attempts go on to the
                    // location check or the mode change.
                    if (!app!!.hasShownTip) {
                        app!!.hasShownTip = true
                        DialogUtils.getInstance()
                                ?.showWebTip(activity!!, "http://tips.example:8099/notice.html", "我已知晓")
                    } else {
                        if (app!!.deviceState == 1) {
                            showLocationTip()
                        } else {
                            // Sets connectMode 0 and sends mode 4, then sets the timer to 3
                            // minutes and sends state 0.
                            app!!.getBleCTools()?.connectMode = 0
                            app!!.getBleCTools()?.sendMode(4)
                            app!!.timeMinutes = 3
                            app!!.getBleCTools()?.sendState(0)
                        }
                    }
                } else {
                    // Turning off sets connectMode 1 and sends mode 3, with no tip or location
                    // check.
                    app?.getBleCTools()?.connectMode = 1
                    app?.getBleCTools()?.sendMode(3)
                }
            } else if (carSetType != null && carSetType == 12) {
                if (isChecked) {
                    if (app != null) {
                        app!!.timeMinutes = 3
                    }
                } else {
                    if (app != null) {
                        app!!.timeMinutes = 0
                    }
                }

                // State 0 is sent in both directions. The device is told about the change through
                // the state message, with no parameter value attached.
                app?.getBleCTools()?.sendState(0)

                if (isChecked) {
                    findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
                } else {
                    findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
                }
            } else if (carSetType != null && carSetType == 13) {
                if (isChecked) {
                    app?.setting8 = 1
                } else {
                    app?.setting8 = 0
                }
                app?.getBleCTools()?.sendParam(8, app!!.setting8)
            } else if (carSetType != null && carSetType == 14) {
                if (isChecked) {
                    // Type 14 sends its value directly and stores nothing. refresh reads it back
                    // with getSetting(9, 0) and treats only 1 as on.
                    app?.getBleCTools()?.sendParam(9, 1)
                } else {
                    app?.getBleCTools()?.sendParam(9, 16)
                }
            } else if (carSetType != null && carSetType == 16) {
                // Nothing to send for this item
            } else if (carSetType != null && carSetType == 18) {
                if (isChecked) {
                    app?.getBleCTools()?.sendParam(14, 1)
                    // Pauses the calling thread for 300 ms after sending parameter 14 and before
                    // reconnecting to the currently connected device.
                    Thread.sleep(300)
                    app?.getBleCTools()?.connect(app?.getBleCTools()?.connectedDevice)
                } else {
                    app?.getBleCTools()?.sendParam(14, 0)
                }
            } else if (carSetType != null && carSetType == ItemType.APP_SET_TRUN_SWITCH.value) {
                if (isChecked) {
                    // Sends parameter 0x3e before storing turnSwitch. The order is the reverse of
                    // the other branches.
                    app?.getBleCTools()?.sendParam(0x3e, 1)
                    app?.turnSwitch = 1
                } else {
                    app?.getBleCTools()?.sendParam(0x3e, 0)
                    app?.turnSwitch = 0
                }
            }
            // Runs for every user toggle, including type 16, unmatched types and a refused
            // turn-off for type 3. It reports the switch position, not the stored value.
            onCarsetClick?.invoke(if (isChecked) 1 else 0)
        }
    }
}
