/*
 * Drives the movement confirmation dialog end to end. Each test signs in through the custody
 * module, creates a withdrawal intent through authorizedFetch, calls confirm, and works the dialog
 * by finding its views by their text. The confirm promise resolves true on approval and false on
 * cancel or back. It rejects with a code for a bad id, an unknown intent, a second open dialog, a
 * destroyed host or a failed request. Codes come from WalletStandIn.totp, using the shared secret
 * and the current time.
 */
package com.torvotec.app.custody

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.torvotec.app.Harness
import com.torvotec.app.standin.WalletStandIn
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MovementConfirmationTest {
  private lateinit var harness: Harness
  private lateinit var confirmation: MovementConfirmationModule
  /**
   * The address is mixed-case. The first test checks that it is shown verbatim and that its
   * highlight spans start only at offset 0 and at the last four characters.
   */
  private val address = "0xAbCd000000000000000000000000000000009f3E"

  @Before
  fun setUp() {
    // Touched first so the shared WalletStandIn exists before any module call.
    Harness.standIn
    harness = Harness()
    confirmation = harness.module("NativeMovementConfirmation")
    val custody = harness.module<SessionCustodyModule>("NativeSessionCustody")
    // Every test starts signed in, using a random id token.
    harness.call { custody.exchangeGoogleIdentity(UUID.randomUUID().toString(), it) }
  }

  /** Creates an intent as JS does, through authorizedFetch, and returns its id. */
  private fun createIntent(fee: String? = "0.50"): String {
    val custody = harness.module<SessionCustodyModule>("NativeSessionCustody")
    val request = JSONObject().put("mode", "withdraw").put("amount", "125.50").put("destination", address)
      .put("destinationLabel", "Savings").put("fee", fee ?: JSONObject.NULL)
    val reply = harness.call { custody.authorizedFetch("POST", "/v1/movement-intents", request.toString(), null, it) }.json
    // The reply wraps the HTTP answer, and its body is itself JSON text that holds intentId.
    return JSONObject(reply.getString("body")).getString("intentId")
  }

  /**
   * Calls confirm directly rather than through harness.call, because the promise stays open while
   * the dialog shows. The wait stops at whichever comes first, a settle or a visible dialog, so a
   * rejection returns without waiting for a dialog.
   */
  private fun open(intentId: String): Pair<Harness.Settled, Dialog> {
    val settled = Harness.Settled()
    confirmation.confirm(intentId, settled)
    Harness.idleUntil { settled.done || ShadowDialog.getLatestDialog()?.isShowing == true }
    return settled to ShadowDialog.getLatestDialog()
  }

  private fun Dialog.views(): List<View> {
    // Walks depth-first from the window's decor view, parent before children, so texts and buttons
    // are found wherever the layout nests them.
    fun all(view: View): List<View> =
      listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())
    return all(window!!.decorView)
  }

  /**
   * EditText extends TextView, so the code field is filtered out to keep only the displayed
   * labels.
   */
  private fun Dialog.texts() = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

  /**
   * single fails unless exactly one button carries this label. A locale change that leaves two
   * matching buttons, or none, breaks the test here.
   */
  private fun Dialog.button(text: String) = views().filterIsInstance<Button>().single { it.text == text }

  private fun Dialog.approveWith(code: String, approve: String = "Approve") {
    views().filterIsInstance<EditText>().single().setText(code)
    button(approve).performClick()
    // Waits until the dialog closes or its code field is enabled again.
    Harness.idleUntil { !isShowing || views().filterIsInstance<EditText>().single().isEnabled }
  }

  /**
   * Recomputed on each call from the shared secret and the wall clock, so each test takes it right
   * before use.
   */
  private fun currentCode() = WalletStandIn.totp(Harness.totpSecret, System.currentTimeMillis())

  @Test
  fun confirmShowsTheIntentInTheChosenLocaleAndApprovesWithTheClipboardCode() {
    val id = createIntent()
    // The locale is set before confirm, so the dialog shows Portuguese labels such as "Confirmar
    // saque", "Taxa de rede" and the "Aprovar" button.
    confirmation.setLocale("pt-BR")
    val clipboard = harness.activity.get().getSystemService(ClipboardManager::class.java)!!
    // The current code goes on the clipboard, and the test never types a code before pressing
    // Aprovar.
    clipboard.setPrimaryClip(ClipData.newPlainText("code", currentCode()))
    val (settled, dialog) = open(id)

    val texts = dialog.texts()
    // 126.00 is the amount plus the fee: 125.50 + 0.50.
    for (shown in listOf("Confirmar saque", "125.50", "Savings", address, "Taxa de rede", "0.50", "126.00")) {
      assertTrue(shown, shown in texts)
    }
    val highlighted = dialog.views().filterIsInstance<TextView>().single { it.text.toString() == address }.text as Spanned
    // Collects the start offset of every foreground span on the address. distinct() leaves exactly
    // two: the start of the text and the start of its last four characters.
    assertEquals(listOf(0, address.length - 4), highlighted.getSpans(0, address.length, ForegroundColorSpan::class.java).map { highlighted.getSpanStart(it) }.distinct())

    dialog.button("Aprovar").performClick()
    Harness.idleUntil { settled.done }
    assertEquals(true, settled.value)
    assertFalse(dialog.isShowing)
  }

  @Test
  fun cancelAndBackResolveFalse() {
    val id = createIntent(fee = null)
    val (cancelled, dialog) = open(id)
    assertFalse("Network fee" in dialog.texts())
    dialog.button("Cancel").performClick()
    Harness.idleUntil { cancelled.done }
    assertEquals(false, cancelled.value)

    // The same intent can be confirmed again after a cancel. cancel() here acts as back and must
    // also resolve false, not reject.
    val (backed, again) = open(id)
    again.cancel()
    Harness.idleUntil { backed.done }
    assertEquals(false, backed.value)
  }

  @Test
  fun backWhileTheApprovalIsInFlightKeepsTheServersAnswer() {
    val (settled, dialog) = open(createIntent())
    dialog.views().filterIsInstance<EditText>().single().setText(currentCode())
    dialog.button("Approve").performClick()
    // Back arrives after Approve was clicked but before the looper ran. The promise still resolves
    // true, so the approval in flight is not turned into a cancel.
    dialog.onBackPressed()
    Harness.idleUntil { settled.done }
    assertEquals(true, settled.value)
  }

  @Test
  fun destroyingTheHostSettlesAnOpenConfirmation() {
    val (settled, dialog) = open(createIntent())
    // onHostDestroy settles the promise synchronously, which is why the code is checked without
    // idling the looper.
    harness.context.onHostDestroy()
    assertEquals("presentation_error", settled.code)
    assertFalse(dialog.isShowing)
    harness.context.onHostResume(harness.activity.get())
    // After the host resumes, a new confirm opens a dialog again instead of rejecting at once.
    assertFalse(open(createIntent()).first.done)
  }

  @Test
  fun aRefusedCodeKeepsTheDialogOpenForAnotherTry() {
    val (settled, dialog) = open(createIntent())
    dialog.approveWith("12")
    // A two-digit entry is refused in the dialog with a message, and no x-totp-code header is
    // recorded by WalletStandIn.
    assertTrue("Enter the 6-digit code." in dialog.texts())
    assertEquals(null, Harness.standIn.lastHeaders.getFirst("x-totp-code"))
    // Picks a six-digit code that differs from the current one, so the server refuses it.
    dialog.approveWith(if (currentCode() == "000000") "111111" else "000000")
    assertTrue("That code was not accepted. Try a new one." in dialog.texts())
    assertFalse(settled.done)
    assertTrue(dialog.isShowing)

    dialog.approveWith(currentCode())
    Harness.idleUntil { settled.done }
    assertEquals(true, settled.value)
  }

  @Test
  fun confirmRejectsBadIdsUnknownIntentsAndASecondConfirmation() {
    // An id with a slash and dots is rejected as invalid_intent. A well-formed 24-character id
    // that no intent has gives intent_unavailable.
    assertEquals("invalid_intent", harness.call { confirmation.confirm("short/../id", it) }.code)
    assertEquals("intent_unavailable", harness.call { confirmation.confirm("a".repeat(24), it) }.code)

    val (first, dialog) = open(createIntent())
    // While one dialog is open, a second confirm rejects at once. Cancelling the first dialog then
    // resolves it false without idling the looper.
    assertEquals("already_confirming", harness.call { confirmation.confirm(createIntent(), it) }.code)
    dialog.button("Cancel").performClick()
    assertEquals(false, first.value)

    val id = createIntent()
    // Clearing the session makes the intent lookup fail, and that failure surfaces as
    // network_error.
    harness.call { harness.module<SessionCustodyModule>("NativeSessionCustody").clear(it) }
    assertEquals("network_error", harness.call { confirmation.confirm(id, it) }.code)
  }

  @Test
  fun decideAndAddressBookAreUnavailableOnAndroid() {
    // Both methods reject with unavailable even for a well-formed id.
    assertEquals("unavailable", harness.call { confirmation.decide("a".repeat(24), it) }.code)
    assertEquals("unavailable", harness.call { confirmation.confirmAddressBook("a".repeat(24), it) }.code)
  }
}
