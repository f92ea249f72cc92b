package core.extension.browser.api.script

/**
 * 页面 JavaScript 可调用的对象，其方法用 @JavascriptInterface 标注
 */
interface ScriptBridge
