package com.dalvoza.androidsdk.signing

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.dalvoza.androidsdk.TestSdk
import com.dalvoza.androidsdk.listeners.DSCaptiveSigningListener
import com.dalvoza.androidsdk.exceptions.DSSigningException
import com.dalvoza.androidsdk.ui.R
import com.dalvoza.androidsdk.ui.fragments.OnlineSigningFragment
import com.dalvoza.standin.DocumentSpec
import com.dalvoza.standin.RoleSpec
import com.dalvoza.standin.StandInPdf
import com.dalvoza.standin.StandInUser
import com.dalvoza.standin.TabSpec
import com.dalvoza.standin.TemplateSpec
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the signing tests share: a sent envelope on the stand-in, a recording listener, and the page's side of a signing screen. */
internal object SigningFixture {

    fun signer(name: String = "Ann Buyer", email: String = "ann@example.com", routingOrder: Int = 1, note: String? = null) =
        RoleSpec("Buyer $routingOrder", name = name, email = email, routingOrder = routingOrder,
            tabs = listOf(TabSpec("signHere")), note = note)

    /** Sends an envelope made from a new template with [roles], as the sender [user]; [clientUserIds] by role name. */
    fun sentEnvelope(user: StandInUser, roles: List<RoleSpec>, clientUserIds: Map<String, String> = emptyMap()): String {
        val templateId = TestSdk.server.addTemplate(user.accounts[0].accountId, TemplateSpec("Purchase",
            listOf(DocumentSpec("Contract", StandInPdf.pdf("contract"))), roles))
        return restPost(user, "envelopes", mapOf("templateId" to templateId, "status" to "sent",
            "templateRoles" to clientUserIds.map { (role, id) -> mapOf("roleName" to role, "clientUserId" to id) }))
            .get("envelopeId").asString
    }

    /** POSTs [body] as JSON to the stand-in's REST API at accounts/{the user's account}/[path], as an app's server would. */
    fun restPost(user: StandInUser, path: String, body: Map<String, Any>): JsonObject {
        val response = OkHttpClient().newCall(Request.Builder()
            .url("${TestSdk.server.address}/restapi/v2.1/accounts/${user.accounts[0].accountId}/$path")
            .header("Authorization", "Bearer ${TestSdk.server.issueAccessToken(user.userId)}")
            .post(RequestBody.create(MediaType.parse("application/json"), Gson().toJson(body))).build()).execute()
        return Gson().fromJson(response.body()!!.string(), JsonObject::class.java)
    }

    /** Records what a signing listener hears, e.g. "start", "recipientSuccess 1", "success", "cancel 1", "error <message>". */
    class Events : DSCaptiveSigningListener {
        val heard = mutableListOf<String>()
        override fun onCancel(envelopeId: String, recipientId: String) { heard += "cancel $recipientId" }
        override fun onError(envelopeId: String?, exception: DSSigningException) { heard += "error ${exception.message}" }
        override fun onSuccess(envelopeId: String) { heard += "success" }
        override fun onStart(envelopeId: String) { heard += "start" }
        override fun onRecipientSigningSuccess(envelopeId: String, recipientId: String) { heard += "recipientSuccess $recipientId" }
        override fun onRecipientSigningError(envelopeId: String, recipientId: String, exception: DSSigningException) {
            heard += "recipientError $recipientId"
        }
    }

    /** An app's screen, the context the signing calls start their screens from. */
    fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Lets the main thread run what is due. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Clicks a view and lets the main thread run what follows. */
    fun click(view: View) {
        assertTrue(view.performClick())
        idle()
    }

    /** Draws a stroke across a signature pad, from (20, 20) down to the right. */
    fun drawStroke(pad: View) {
        val start = SystemClock.uptimeMillis()
        (0..8).forEach { i ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 8 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(start, start + 20L * i, action, 20f + 25 * i, 20f + 15 * i, 0))
        }
    }

    /** The dialog of the dialog fragment shown under [tag], once it is there. */
    fun FragmentManager.dialog(tag: String): Dialog {
        TestSdk.awaitMain { (findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (findFragmentByTag(tag) as DialogFragment).requireDialog()
    }

    /** The intent with which [from] started a [type] screen (other starts, such as permission requests, are passed over). */
    fun startedIntent(from: Activity, type: Class<*>): Intent {
        var intent: Intent? = null
        TestSdk.awaitMain { shadowOf(from).nextStartedActivity?.also { intent = it }?.component?.className == type.name }
        return intent!!
    }

    /** Builds the activity that [from] started. */
    fun <T : FragmentActivity> startedActivity(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, startedIntent(from, type)).setup().get()

    /** The signing page in a screen's WebView, once the recipient view is open; the test plays the page. */
    class Page(val activity: FragmentActivity) {
        init {
            TestSdk.awaitMain { activity.supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG)?.view != null }
        }
        val fragment = activity.supportFragmentManager.findFragmentByTag(OnlineSigningFragment.TAG) as OnlineSigningFragment
        val webView: WebView = fragment.requireView().findViewById(R.id.ds_online_signing_web_view)
        private val shadow = shadowOf(webView)
        val url: String get() = shadow.lastLoadedUrl

        /** The page finished loading and has its DSSigning object. */
        fun loaded() {
            shadow.webViewClient.onPageFinished(webView, url)
            answer("window.DSSigning != null", "true")
        }

        /** The page posts a message to the app. */
        fun send(messageId: String, data: String = "") {
            (shadow.getJavascriptInterface("DSSigningApplication") as OnlineSigningFragment.SigningEventInterface)
                .receiveMessage(messageId, data)
            idle()
        }

        /** The page answers the script the app ran last, which must contain [script]. */
        fun answer(script: String, value: String) {
            assertTrue(shadow.lastEvaluatedJavascript, shadow.lastEvaluatedJavascript.contains(script))
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(value)
            idle()
        }

        val lastScript: String get() = shadow.lastEvaluatedJavascript

        /** The page navigates, e.g. to the return URL with an event. */
        fun navigate(url: String) {
            shadow.webViewClient.shouldOverrideUrlLoading(webView, url)
            idle()
        }
    }
}
