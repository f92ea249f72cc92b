/*
 * Implementers expose a ScriptBridge to page JavaScript under a name, then run script text that
 * can call it.
 */
package core.extension.browser.api

import core.extension.browser.api.script.ScriptBridge

/**
 * 承载网页的容器：注册脚本桥，执行脚本
 */
interface WebContainer {
    fun addBridge(bridge: String, script: ScriptBridge)
    fun evaluateScript(script: String)
}
