/*
 * Runs a single TOTP-gated approval of a movement intent for the JavaScript side. confirm checks
 * the id, claims the shared confirming flag, fetches the intent over the transport, and parses and
 * checks the body. It then hands off to present on the UI queue thread, which builds a themed
 * dialog showing the amount, destination, fee and total, plus a six-digit code field. Approve
 * posts the code, and the reply either resolves the promise, lets the user retry, or rejects.
 * Every exit path clears confirming so the next confirm call can proceed.
 */
package com.torvotec.app.custody

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.facebook.fbreact.specs.NativeMovementConfirmationSpec
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.torvotec.app.R
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

@ReactModule(name = "NativeMovementConfirmation")
class MovementConfirmationModule(
  private val context: ReactApplicationContext,
) : NativeMovementConfirmationSpec(context) {

  /**
   * Built from the application context, not an activity, so it lives as long as the module; the
   * transport below is constructed over this same instance.
   */
  private val store = SessionCustodyStore(context.applicationContext)
  private val transport = SessionCustodyTransport(store)
  /**
   * Claimed at the start of confirm and cleared on every exit: by finishRejected before a dialog
   * exists, and by present's resolve or reject after. While it is set, a second confirm call is
   * rejected with already_confirming.
   */
  private val confirming = AtomicBoolean(false)

  /**
   * Volatile because setLocale and strings can run on different threads. Null means string
   * resources come from the activity's own configuration.
   */
  @Volatile private var localeTag: String? = null

  override fun setLocale(locale: String) {
    // A blank tag is stored as null, so strings falls back to the activity's locale.
    localeTag = locale.ifBlank { null }
  }

  /**
   * Returns a context whose resources resolve strings in the chosen locale. For example, "de"
   * yields a copy of the activity configuration set to German. An ill-formed tag parses to a
   * locale with an empty language, so the activity itself is returned.
   */
  private fun strings(activity: Activity): Context {
    val tag = localeTag ?: return activity
    val locale = Locale.forLanguageTag(tag)
    if (locale.language.isEmpty()) return activity
    // The configuration is copied so the activity's own resources are left unchanged.
    val config = Configuration(activity.resources.configuration)
    config.setLocale(locale)
    return activity.createConfigurationContext(config)
  }

  override fun confirm(intentId: String, promise: Promise) {
    // The id is checked before the flag is claimed, so a bad id never blocks later calls.
    if (!validIntentId(intentId)) {
      promise.reject("invalid_intent", "confirmation is unavailable")
      return
    }
    // compareAndSet claims the slot atomically; of two overlapping calls, only one gets past this
    // point.
    if (!confirming.compareAndSet(false, true)) {
      promise.reject("already_confirming", "a confirmation is already open")
      return
    }
    // A failed Result means no response arrived. A non-200 status, or a body that parseIntent
    // refuses, both end as intent_unavailable. Each goes through finishRejected, so the flag is
    // released.
    transport.send("GET", "/v1/movement-intents/$intentId", null, emptyMap()) { response ->
      if (response.isFailure) {
        finishRejected(promise, "network_error", "could not reach the server")
        return@send
      }
      val outcome = response.getOrThrow()
      if (outcome.status != 200) {
        finishRejected(promise, "intent_unavailable", "this confirmation is no longer valid")
        return@send
      }
      // parseIntent also refuses a body whose intentId differs from the one requested.
      val intent = parseIntent(intentId, outcome.body)
      if (intent == null) {
        finishRejected(promise, "intent_unavailable", "this confirmation is no longer valid")
        return@send
      }
      // From here on, only present's resolve or reject, or its own early failure, release the
      // flag.
      context.runOnUiQueueThread { present(intent, promise) }
    }
  }

  // Secure approval isn't offered on Android; always rejects.
  override fun decide(intentId: String, promise: Promise) {
    promise.reject("unavailable", "secure approval is not available on this build")
  }

  // Secure address book confirmation isn't offered on Android; always rejects.
  override fun confirmAddressBook(intentId: String, promise: Promise) {
    Log.i("ABNATIVE", "confirmAddressBook called on android; rejecting unavailable")
    promise.reject(
      "unavailable",
      "secure address book confirmation is not available on this build",
    )
  }

  /**
   * Builds and shows the dialog. The local resolve and reject share the decided flag, so the
   * promise settles exactly once. For example, a cancel tap followed by onHostDestroy only
   * resolves false, and the later reject is ignored.
   */
  private fun present(intent: MovementIntent, promise: Promise) {
    val activity = context.currentActivity
    // No live activity to host the dialog, so the call is rejected and the flag cleared.
    if (activity == null || activity.isFinishing || activity.isDestroyed) {
      finishRejected(promise, "presentation_error", "confirmation is unavailable")
      return
    }

    val decided = AtomicBoolean(false)
    // Both are lateinit because resolve and reject refer to them before they are assigned. Every
    // caller of those functions runs only after listener and dialog are set below.
    lateinit var dialog: AlertDialog
    lateinit var listener: LifecycleEventListener
    fun resolve(value: Boolean) {
      if (!decided.compareAndSet(false, true)) return
      confirming.set(false)
      context.removeLifecycleEventListener(listener)
      dialog.dismiss()
      promise.resolve(value)
    }
    fun reject(code: String, message: String) {
      if (!decided.compareAndSet(false, true)) return
      confirming.set(false)
      context.removeLifecycleEventListener(listener)
      dialog.dismiss()
      promise.reject(code, message)
    }

    val density = activity.resources.displayMetrics.density
    // Converts dp to pixels by truncation: at density 2.75, dp(24) is 66 and dp(1) is 2.
    val dp: (Int) -> Int = { (it * density).toInt() }

    val root = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(24), dp(24), dp(24), dp(22))
      background = rounded(dp, CARD, 24, BORDER)
    }

    root.addView(
      label(activity, strings(activity).getString(R.string.confirm_eyebrow), 11f, ACCENT, Typeface.BOLD).apply {
        letterSpacing = 0.14f
        gravity = Gravity.CENTER_HORIZONTAL
      },
    )
    root.addView(
      label(activity, strings(activity).getString(if (intent.mode == "withdraw") R.string.confirm_title_withdraw else R.string.confirm_title_transfer), 23f, TEXT, Typeface.BOLD).apply {
        gravity = Gravity.CENTER_HORIZONTAL
      }.withTop(dp(10)),
    )
    root.addView(
      label(activity, strings(activity).getString(R.string.confirm_subtitle), 13f, MUTED).apply {
        gravity = Gravity.CENTER_HORIZONTAL
      }.withTop(dp(7)),
    )

    val panel = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(18), dp(18), dp(18), dp(18))
      background = rounded(dp, SURFACE, 18, BORDER)
    }
    panel.addView(
      label(activity, strings(activity).getString(R.string.confirm_amount_label), 10f, MUTED, Typeface.BOLD).apply {
        letterSpacing = 0.12f
      },
    )
    panel.addView(
      label(activity, intent.amountText, 29f, ACCENT, Typeface.BOLD).withTop(dp(7)),
    )
    panel.addView(
      label(activity, strings(activity).getString(if (intent.mode == "withdraw") R.string.confirm_destination_address else R.string.confirm_destination_account), 10f, MUTED, Typeface.BOLD).apply {
        letterSpacing = 0.12f
      }.withTop(dp(18)),
    )
    // The account name is server-sent; it never replaces the address,
    // which is always shown separately.
    intent.destinationLabel?.takeIf { it.isNotBlank() }?.let { name ->
      panel.addView(
        label(activity, name, 15f, ACCENT, Typeface.BOLD).withTop(dp(7)),
      )
    }
    // The address is always shown in full, even when a label was shown above it.
    panel.addView(
      highlightedAddress(activity, intent.destinationText).withTop(dp(7)),
    )
    panel.addView(
      label(activity, strings(activity).getString(R.string.confirm_address_check), 11f, MUTED).withTop(dp(8)),
    )
    // optionalString turns absent or blank values into null, so these rows appear only when the
    // server sent text.
    intent.feeText?.let { fee ->
      panel.addView(
        label(activity, strings(activity).getString(R.string.confirm_network_fee), 12f, MUTED).withTop(dp(18)),
      )
      panel.addView(label(activity, fee, 14f, TEXT, Typeface.BOLD).withTop(dp(4)))
    }
    intent.totalText?.let { total ->
      panel.addView(
        label(activity, strings(activity).getString(R.string.confirm_total), 12f, MUTED).withTop(dp(12)),
      )
      panel.addView(label(activity, total, 16f, TEXT, Typeface.BOLD).withTop(dp(4)))
    }
    root.addView(
      panel,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(20) },
    )

    root.addView(
      label(activity, strings(activity).getString(R.string.confirm_totp_label), 10f, MUTED, Typeface.BOLD).apply {
        letterSpacing = 0.12f
      }.withTop(dp(20)),
    )
    // The numeric password variation masks the digits, and LengthFilter caps typed or pasted input
    // at 6 characters.
    val code = EditText(activity).apply {
      inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
      filters = arrayOf(InputFilter.LengthFilter(6))
      hint = "••••••"
      textSize = 22f
      gravity = Gravity.CENTER
      letterSpacing = 0.32f
      setTextColor(TEXT)
      setHintTextColor(MUTED)
      setSingleLine(true)
      setPadding(dp(16), 0, dp(16), 0)
      background = rounded(dp, INPUT, 14, BORDER)
    }
    root.addView(
      code,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        dp(58),
      ).apply { topMargin = dp(9) },
    )
    code.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

      // Only hides the keyboard; approval still needs a tap on the approve button.
      override fun afterTextChanged(s: Editable?) {
        // Hide the keyboard once a full 6-digit code is entered.
        if (s != null && s.length == 6 && s.all { it.isDigit() }) {
          val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
          imm?.hideSoftInputFromWindow(code.windowToken, 0)
        }
      }
    })

    // Starts GONE, so it takes no space until a format, network or rejection message is shown.
    val error = label(activity, "", 12f, DANGER, Typeface.BOLD).apply {
      visibility = View.GONE
      gravity = Gravity.CENTER_HORIZONTAL
    }
    root.addView(error.withTop(dp(9)))

    val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    val cancel = actionButton(activity, dp, strings(activity).getString(R.string.confirm_cancel), SURFACE, TEXT)
    val approve = actionButton(activity, dp, strings(activity).getString(R.string.confirm_approve), SUCCESS, DARK_TEXT)
    actions.addView(
      cancel,
      LinearLayout.LayoutParams(0, dp(52), 1f).apply { marginEnd = dp(6) },
    )
    // Both widths are 0, so the weights split the row: approve gets 1.35 of 2.35, about 57%, and
    // cancel the rest.
    actions.addView(
      approve,
      LinearLayout.LayoutParams(0, dp(52), 1.35f).apply { marginStart = dp(6) },
    )
    root.addView(
      actions,
      LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = dp(18) },
    )

    root.addView(
      label(activity, strings(activity).getString(R.string.confirm_footer), 10f, MUTED).apply {
        gravity = Gravity.CENTER_HORIZONTAL
      }.withTop(dp(14)),
    )

    // Re-checks the clipboard for a code when the host comes back to the foreground. A destroyed
    // host takes the dialog with it, so the call is rejected and the flag cleared.
    listener = object : LifecycleEventListener {
      override fun onHostResume() {
        autofillFromClipboard(code, activity)
      }
      override fun onHostPause() {}
      // Goes through reject's decided guard, so this does nothing if the dialog was already
      // resolved.
      override fun onHostDestroy() {
        reject("presentation_error", "confirmation is unavailable")
      }
    }

    // The cancel listener fires on back press but not on dismiss(), so the dismiss inside resolve
    // or reject does not re-enter here.
    dialog = AlertDialog.Builder(activity)
      .setView(root)
      .setOnCancelListener { resolve(false) }
      .create()
    // Outside taps are ignored. Back still cancels, which resolves false, except while an approval
    // is in flight.
    dialog.setCanceledOnTouchOutside(false)

    // Same result as back: the promise resolves false rather than rejecting.
    cancel.setOnClickListener { resolve(false) }
    approve.setOnClickListener {
      // Trimmed and matched in full: "12345" or "12a456" shows the format error, while " 123456 "
      // proceeds as "123456".
      val code6 = code.text.toString().trim()
      if (!Regex("^[0-9]{6}$").matches(code6)) {
        error.text = strings(activity).getString(R.string.confirm_error_totp_format)
        error.visibility = View.VISIBLE
        return@setOnClickListener
      }
      error.visibility = View.GONE
      // Inputs stay disabled and back is ignored while the approval is in flight. This blocks a
      // second approval or a cancel mid-request, and it makes the clipboard autofill skip the field.
      dialog.setCancelable(false)
      code.isEnabled = false
      cancel.isEnabled = false
      approve.isEnabled = false
      // A fresh Idempotency-Key is made on each tap, so a retry after a rejected code is a new
      // request.
      transport.send(
        "POST",
        "/v1/movement-intents/${intent.intentId}/approval",
        "{}",
        mapOf("x-totp-code" to code6, "Idempotency-Key" to UUID.randomUUID().toString()),
        replaySafe = false,
        // A 401 here refuses the code, not the session, which must stay for the next try.
        clearSessionOnUnauthorized = false,
      ) { response ->
        context.runOnUiQueueThread {
          // With no response, everything is re-enabled and the typed code is kept for another try.
          if (response.isFailure) {
            dialog.setCancelable(true)
            code.isEnabled = true
            cancel.isEnabled = true
            approve.isEnabled = true
            error.text = strings(activity).getString(R.string.confirm_error_unreachable)
            error.visibility = View.VISIBLE
            return@runOnUiQueueThread
          }
          // 200 resolves true. 401, 403 and 429 keep the dialog open for a new code. Any other
          // status, such as 404 or 500, rejects the call and closes the dialog.
          when (response.getOrThrow().status) {
            200 -> resolve(true)
            401, 403, 429 -> {
              // The server rejected this code: clear it and let the user
              // try again.
              code.text.clear()
              dialog.setCancelable(true)
              code.isEnabled = true
              cancel.isEnabled = true
              approve.isEnabled = true
              error.text = strings(activity).getString(R.string.confirm_error_totp_rejected)
              error.visibility = View.VISIBLE
              code.requestFocus()
            }
            else -> reject("intent_unavailable", "this confirmation is no longer valid")
          }
        }
      }
    }

    // Runs once the window exists. The transparent background lets the rounded card show, and the
    // width is 92% of the screen: 1080 px gives 993.
    dialog.setOnShowListener {
      val window = dialog.window
      if (window != null) {
        window.setBackgroundDrawableResource(android.R.color.transparent)
        // Keep the code off the recents screen too.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val width = (activity.resources.displayMetrics.widthPixels * 0.92f).toInt()
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
      }
    }
    dialog.show()
    // The listener is added only after show. The clipboard is then checked once right away, and
    // again on each resume.
    context.addLifecycleEventListener(listener)
    autofillFromClipboard(code, activity)
  }

  /**
   * Prefills the TOTP field when the clipboard holds exactly 6 digits.
   */
  private fun autofillFromClipboard(code: EditText, activity: Activity) {
    // A disabled field means an approval is in flight, so the clipboard must not change the code
    // being sent.
    if (!code.isEnabled) return
    val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = manager.primaryClip
      ?.takeIf { it.itemCount > 0 }
      ?.getItemAt(0)
      ?.coerceToText(activity)
      ?.toString()
      ?.trim()
    // coerceToText also handles non-text clips. After trimming, " 123456\n" qualifies, but "12345"
    // or "12345a" is ignored.
    if (clip == null || clip.length != 6 || clip.any { !it.isDigit() }) return
    // Equal text is not set again, so the cursor is not moved needlessly.
    if (code.text.toString() != clip) {
      code.setText(clip)
      code.setSelection(clip.length)
    }
  }

  /**
   * Renders the address monospace with the first 4 and last 4 characters
   * highlighted.
   */
  private fun highlightedAddress(activity: Activity, address: String): TextView {
    return label(activity, address, 14f, TEXT, Typeface.BOLD).apply {
      val spannable = SpannableString(address)
      // Both spans are applied only from 8 characters up, so the two ranges never overlap. For a
      // 10-character address, the spans cover 0–4 and 6–10; for exactly 8, they cover the whole
      // string.
      if (address.length >= 8) {
        listOf(0 to 4, address.length - 4 to address.length).forEach { (start, end) ->
          spannable.setSpan(ForegroundColorSpan(ACCENT), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          spannable.setSpan(BackgroundColorSpan(ACCENT_SURFACE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
          spannable.setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
      }
      setText(spannable)
      typeface = Typeface.MONOSPACE
      setTextIsSelectable(true)
      setLineSpacing(0f, 1.14f)
      // Spaces between characters make accessibility services receive the address one character at
      // a time.
      contentDescription = address.toCharArray().joinToString(" ")
    }
  }

  /**
   * Shared text factory. setTypeface keeps the current family and applies only the style, and font
   * padding is dropped so the withTop margins set the spacing.
   */
  private fun label(
    activity: Activity,
    text: String,
    sizeSp: Float,
    color: Int,
    style: Int = Typeface.NORMAL,
  ): TextView = TextView(activity).apply {
    this.text = text
    textSize = sizeSp
    setTextColor(color)
    setTypeface(typeface, style)
    includeFontPadding = false
  }

  /**
   * The tint and the rounded drawable both use the fill color. Only the SURFACE-filled button,
   * cancel, gets a border. Clearing stateListAnimator removes the default press elevation.
   */
  private fun actionButton(
    activity: Activity,
    dp: (Int) -> Int,
    text: String,
    fill: Int,
    foreground: Int,
  ): Button = Button(activity).apply {
    this.text = text
    isAllCaps = false
    textSize = 14f
    setTypeface(typeface, Typeface.BOLD)
    setTextColor(foreground)
    backgroundTintList = ColorStateList.valueOf(fill)
    background = rounded(dp, fill, 14, if (fill == SURFACE) BORDER else null)
    minHeight = 0
    minWidth = 0
    stateListAnimator = null
  }

  /**
   * A stroke is drawn 1 dp wide only when a stroke color is passed.
   */
  private fun rounded(dp: (Int) -> Int, fill: Int, radiusDp: Int, stroke: Int? = null): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      setColor(fill)
      cornerRadius = dp(radiusDp).toFloat()
      stroke?.let { setStroke(dp(1), it) }
    }

  /**
   * Replaces any existing layout params with full-width ones, so call it last on a view.
   */
  private fun TextView.withTop(top: Int): TextView = apply {
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = top }
  }

  /**
   * Any malformed JSON or missing required field throws and yields null. So does a mismatched
   * intentId, or a mode other than withdraw or transfer. Callers treat null as intent_unavailable.
   */
  private fun parseIntent(expectedId: String, body: String): MovementIntent? {
    return try {
      val json = JSONObject(body)
      val display = json.getJSONObject("display")
      val intentId = json.getString("intentId")
      if (intentId != expectedId) return null
      val parsed = MovementIntent(
        intentId = intentId,
        mode = display.getString("mode"),
        amountText = display.getString("amountText"),
        destinationText = display.getString("destinationText"),
        destinationLabel = display.optionalString("destinationLabel"),
        feeText = display.optionalString("feeText"),
        totalText = display.optionalString("totalText"),
      )
      if (parsed.mode !in setOf("withdraw", "transfer")) null else parsed
    } catch (_: Exception) {
      null
    }
  }

  /**
   * isNull is true for a missing key as well as JSON null. A present but blank value, such as
   * "feeText": "  ", also becomes null, so no empty row is drawn.
   */
  private fun JSONObject.optionalString(name: String): String? {
    if (isNull(name)) return null
    return optString(name).ifBlank { null }
  }

  /**
   * Used for failures before a dialog exists. The flag is cleared before rejecting, so JS can call
   * confirm again as soon as the rejection arrives.
   */
  private fun finishRejected(promise: Promise, code: String, message: String) {
    Log.i("ABNATIVE", "reject $code")
    confirming.set(false)
    promise.reject(code, message)
  }

  /**
   * Accepts 16 to 128 characters made of letters, digits, '-' or '_'. A 36-character UUID passes;
   * "abc" or any id containing '/' fails. isLetterOrDigit is Unicode-aware, so non-ASCII letters
   * also pass.
   */
  private fun validIntentId(value: String): Boolean =
    value.length in 16..128 && value.all { it.isLetterOrDigit() || it == '-' || it == '_' }

  companion object {
    /**
     * The hex literals exceed Int.MAX_VALUE and are typed Long, so toInt() turns them into the
     * packed ARGB ints that views expect.
     */
    private const val TEXT = 0xFFF2E9DD.toInt()
    private const val MUTED = 0xFF9C8F7F.toInt()
    private const val DARK_TEXT = 0xFF100D0B.toInt()
    private const val ACCENT = 0xFFE8B98F.toInt()
    private const val ACCENT_SURFACE = 0xFF2B2018.toInt()
    private const val DANGER = 0xFFFF0000.toInt()
    private const val SUCCESS = 0xFF63D6A4.toInt()
    private const val CARD = 0xFF17140F.toInt()
    private const val SURFACE = 0xFF241A11.toInt()
    private const val INPUT = 0xFF100D0B.toInt()
    private const val BORDER = 0xFF3A3025.toInt()
  }

  /**
   * Built only by parseIntent: mode is "withdraw" or "transfer", and each nullable field is either
   * null or non-blank.
   */
  private data class MovementIntent(
    val intentId: String,
    val mode: String,
    val amountText: String,
    val destinationText: String,
    val destinationLabel: String?,
    val feeText: String?,
    val totalText: String?,
  )
}
