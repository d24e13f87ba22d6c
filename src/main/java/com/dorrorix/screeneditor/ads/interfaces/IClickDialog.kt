package com.dorrorix.screeneditor.ads.interfaces

interface IClickDialog {
    fun onclick(check: Boolean)

    fun onclickString(check: String?)
}
