/*
 * Each constant carries one fixed Int, read through value.
 */
package com.jaltato.xiaohacar.views

/** Row types of CarSetView beside its numbered ones; the value is the layout's carSetType. */
enum class ItemType(val value: Int) {
    CAR_SET_SET_DCF(19),
    APP_SET_TRUN_SWITCH(20)
}
