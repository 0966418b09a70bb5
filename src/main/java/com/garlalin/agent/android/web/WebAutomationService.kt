/*
 * Declares the browser-control contract and builds the JavaScript strings that carry out each page
 * action. Click, type and select scripts start from a shared prelude that opens a function, and
 * each then adds its own body and the closing call. Elements are addressed by their position in
 * one shared CSS-selector list, so the indexes shown in a snapshot pick the same elements in later
 * scripts. Every action script returns a JSON string, such as {ok:true} or {ok:false,error}, and
 * the snapshot script returns url, title and dom fields.
 */
package com.garlalin.agent.android.web

import kotlinx.serialization.json.Json

interface WebAutomationService {
    suspend fun open(url: String): BrowserAutomationState
    suspend fun click(index: Int): BrowserAutomationState
    suspend fun type(index: Int, text: String): BrowserAutomationState
    suspend fun select(index: Int, option: String): BrowserAutomationState
    suspend fun scroll(direction: String): BrowserAutomationState
    suspend fun state(withScreenshot: Boolean = true): BrowserAutomationState
    suspend fun runJavaScript(code: String): String
    suspend fun close()
    fun isOpen(): Boolean
}

private const val WEB_VIEW_WIDTH = 1080

private const val WEB_VIEW_HEIGHT = 1920

/**
 * ignoreUnknownKeys lets decoding skip JSON fields that the target class does not declare, so
 * extra keys from a script do not cause an error.
 */
internal val WEB_AUTOMATION_JSON: Json = Json { ignoreUnknownKeys = true }

/**
 * The prelude leaves its function open, so this body must end with "})();". Index 3 means the
 * fourth match of the prelude's selector in document order, which is the "[3]" label that
 * snapshotScript prints. Pointer and mouse events are sent before el.click() for pages that listen
 * to them, and a failed dispatch is ignored.
 */
internal fun clickScript(index: Int): String =
    """
        ${baseAutomationPrelude()}
          var elements = interactiveElements();
          var el = elements[$index];
          if (!el) return JSON.stringify({ ok: false, error: 'Element [$index] not found' });
          el.focus();
          ['pointerdown', 'mousedown', 'mouseup'].forEach(function(name) {
            try { el.dispatchEvent(new MouseEvent(name, { bubbles: true, cancelable: true, view: window })); } catch (e) {}
          });
          if (typeof el.click === 'function') el.click();
          return JSON.stringify({ ok: true });
        })();
    """.trimIndent()

internal fun typeScript(
    index: Int,
    text: String,
): String {
    // Backslashes are escaped first so that the backslashes added later are not doubled. For
    // example, "it's" becomes it\'s and stays valid inside the single-quoted JS literal.
    val escaped = text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
    return """
        ${baseAutomationPrelude()}
          var elements = interactiveElements();
          var el = elements[$index];
          if (!el) return JSON.stringify({ ok: false, error: 'Element [$index] not found' });
          if (!('value' in el)) return JSON.stringify({ ok: false, error: 'Element [$index] does not accept text input' });
          el.focus();
          setElementValue(el, '$escaped');
          return JSON.stringify({ ok: true });
        })();
    """.trimIndent()
}

/**
 * Option text is trimmed and lower-cased and compared for an exact match first. Only if none is
 * found does a substring match run. Target "york" finds no exact match against "New York" but then
 * matches it in the second pass. The first matching option wins.
 */
internal fun selectScript(
    index: Int,
    option: String,
): String {
    // Same escaping as typeScript. The escaped value is also placed in the single-quoted error
    // message.
    val escaped = option.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
    return """
        ${baseAutomationPrelude()}
          var elements = interactiveElements();
          var el = elements[$index];
          if (!el) return JSON.stringify({ ok: false, error: 'Element [$index] not found' });
          if (!el.options) return JSON.stringify({ ok: false, error: 'Element [$index] is not a select element' });
          var target = '${escaped}'.toLowerCase();
          var optionIndex = Array.from(el.options).findIndex(function(item) {
            return (item.text || item.label || item.value || '').trim().toLowerCase() === target;
          });
          if (optionIndex < 0) optionIndex = Array.from(el.options).findIndex(function(item) {
            var text = (item.text || item.label || item.value || '').trim().toLowerCase();
            return text.indexOf(target) >= 0;
          });
          if (optionIndex < 0) return JSON.stringify({ ok: false, error: 'Option not found: $escaped' });
          el.selectedIndex = optionIndex;
          el.dispatchEvent(new Event('input', { bubbles: true }));
          el.dispatchEvent(new Event('change', { bubbles: true }));
          return JSON.stringify({ ok: true });
        })();
    """.trimIndent()
}

/**
 * Any direction other than "up" scrolls down. The distance is the larger of 85% of the viewport
 * height and 480 px, so an 800 px viewport moves 680 px and a 500 px viewport moves 480 px.
 */
internal fun scrollScript(direction: String): String {
    val delta = if (direction == "up") -1 else 1
    return """
        (function() {
          window.scrollBy({ top: ${delta} * Math.max(window.innerHeight * 0.85, 480), left: 0, behavior: 'instant' });
          return JSON.stringify({ ok: true });
        })();
    """.trimIndent()
}

/**
 * Errors are caught and returned as a "JS error: …" string, not thrown. Undefined becomes an empty
 * string, strings pass through unchanged, and any other value is JSON-encoded.
 */
internal fun jsExecutionScript(code: String): String {
    // Escaping backslash, backtick and $ keeps the code inside the template literal intact and
    // stops ${…} inside it from being interpolated before eval runs.
    val escaped = code.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$")
    return """
        (function() {
          try {
            var result = eval(`${escaped}`);
            if (typeof result === 'undefined') return '';
            if (typeof result === 'string') return result;
            return JSON.stringify(result);
          } catch (error) {
            return 'JS error: ' + (error && error.message ? error.message : String(error));
          }
        })();
    """.trimIndent()
}

/**
 * Labels come from the full element list, not the visible subset. If only elements 4 and 7
 * intersect the viewport, the lines read [4] and [7], matching the indexes that the action scripts
 * use. Each element's text is cut to 120 characters and the page text to 3200.
 */
internal fun snapshotScript(): String =
    """
    (function() {
      function interactiveElements() {
        return Array.from(document.querySelectorAll('a[href], button, input, textarea, select, [role="button"], [onclick], [tabindex]'));
      }
      function attrs(el) {
        var parts = [];
        if (el.id) parts.push('id="' + el.id + '"');
        if (el.name) parts.push('name="' + el.name + '"');
        if (el.type) parts.push('type="' + el.type + '"');
        if (el.placeholder) parts.push('placeholder="' + el.placeholder + '"');
        if (el.href) parts.push('href="' + el.href + '"');
        if (el.getAttribute('aria-label')) parts.push('aria-label="' + el.getAttribute('aria-label') + '"');
        return parts.length ? ' ' + parts.join(' ') : '';
      }
      function visibleText(el) {
        var text = (el.innerText || el.textContent || el.value || '').trim().replace(/\s+/g, ' ');
        return text.substring(0, 120);
      }
      var all = interactiveElements();
      var visible = all.filter(function(el) {
        var rect = el.getBoundingClientRect();
        return rect.bottom >= 0 && rect.top <= window.innerHeight;
      });
      var lines = visible.map(function(el) {
        var idx = all.indexOf(el);
        return '[' + idx + ']<' + el.tagName.toLowerCase() + attrs(el) + '>' + visibleText(el) + ' />';
      });
      var bodyText = ((document.body && document.body.innerText) || '').trim().replace(/\s+/g, ' ').substring(0, 3200);
      return JSON.stringify({
        url: location.href,
        title: document.title || '',
        dom: '--- Visible Interactive Elements ---\n' + lines.join('\n') + '\n\n--- Page Text ---\n' + bodyText
      });
    })();
    """.trimIndent()

/**
 * The selector here must stay identical to snapshotScript's, or indexes would point to different
 * elements. setElementValue calls the value setter from the element's prototype, which bypasses
 * any setter defined on the instance itself, and then fires input and change events.
 */
private fun baseAutomationPrelude(): String =
    """
    (function() {
      function interactiveElements() {
        return Array.from(document.querySelectorAll('a[href], button, input, textarea, select, [role="button"], [onclick], [tabindex]'));
      }
      function attrs(el) {
        var parts = [];
        if (el.id) parts.push('id="' + el.id + '"');
        if (el.name) parts.push('name="' + el.name + '"');
        if (el.type) parts.push('type="' + el.type + '"');
        if (el.placeholder) parts.push('placeholder="' + el.placeholder + '"');
        if (el.href) parts.push('href="' + el.href + '"');
        if (el.getAttribute('aria-label')) parts.push('aria-label="' + el.getAttribute('aria-label') + '"');
        return parts.length ? ' ' + parts.join(' ') : '';
      }
      function visibleText(el) {
        var text = (el.innerText || el.textContent || el.value || '').trim().replace(/\s+/g, ' ');
        return text.substring(0, 120);
      }
      function setElementValue(el, value) {
        var proto = Object.getPrototypeOf(el);
        var descriptor = proto && Object.getOwnPropertyDescriptor(proto, 'value');
        if (descriptor && descriptor.set) descriptor.set.call(el, value);
        else el.value = value;
        el.dispatchEvent(new Event('input', { bubbles: true }));
        el.dispatchEvent(new Event('change', { bubbles: true }));
      }
    """.trimIndent()
